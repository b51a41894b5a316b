/*
 * Builds a two-tab Swing window: a Parameters tab with rows of autopilot settings above a feedback
 * log, and an AP Area tab with an editable delay-command area, a feedback log, a read-only command
 * list and a command input line. The button listeners do no work themselves; each one sets its own
 * boolean flag and guiAction, which are package-visible and are not cleared anywhere in this
 * class. Text reaches the window through addOutputLine, addCommandLine and addDCLine.
 * addOutputLine writes each line to both feedback logs and trims them to maxRowCount lines.
 * Choosing a race in the combo box copies its id into the race_id field.
 */
package autoPilot;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;

@SuppressWarnings("serial")
public class Gui extends JFrame {

	/**
	 * display is the AP Area feedback log and commandArea the list of available commands; the user
	 * cannot edit either.
	 */
	private JTextArea display,commandArea;
	
	/**
	 * Editable text of delay commands, left package-visible so other code can read what the user
	 * typed once the Set button flag is raised.
	 */
	JTextArea DCArea;
	JFrame frame;
	private JPanel middlePanel, rightPanel, topPanel, mainPanel, bottomPanel,DCPanel;
	JTextField inPutArea;
	JButton button;
	/**
	 * Each listener sets one of these flags together with guiAction, so one check of guiAction
	 * shows whether any button was clicked since the flags were last reset.
	 */
	boolean buttonPressed, DCbuttonPressed,paramOKPressed,paramCancelPressed,guiAction;
	boolean sleepRequired;
	boolean confirmWP;
	private JButton DCbutton, selectWPFile,DCRefresh;
	boolean DCRefreshPressed;
	private JPanel DCButtonPanel;
	
	JTextField username,password,race_id;
	private JButton paramButton;
	JRadioButton usePerformanceLoss;
	JTextField performanceLossThreshold;
	private JPanel paramPanel1;
	private JPanel paramPanel2;
	JTextField recoveryTime;
	JRadioButton commandDriven;
	JRadioButton confirmWPlist;
	
	private JPanel paramPanel3;
	JTextField startTime,extraSpeed,extraDelay;
	
	private JPanel paramPanel4;
	private JPanel paramPanel6;
	
	JTextField twa0WapointName;
	JRadioButton chooseFile, boatStats, logging,debug;
	JTextField wayPointFile;
	private JPanel paramPanel5;
	private JButton paramButtonOK;
	private JButton paramButtonCancel;
	JTabbedPane tabs = new JTabbedPane();

	JComboBox racelist;
	/**
	 * racenames and race_id_list are parallel arrays: entry i of the combo box belongs to race id
	 * race_id_list[i].
	 */
	String[] racenames;
	Integer[] race_id_list;
	JRadioButton boatData;
	JTextField boatDataFrequency;
	JTextField boatDataCSV;
	private JPanel paramPanel7;
	private JPanel paramFeedback;
	private JTextArea paramDisplay;
	private JPanel paramPanelGrid;
	private JPanel paramPanel;
	
	/**
	 * rowCount counts every call to addOutputLine and is never decreased. maxRowCount defaults to
	 * zero, so it must be set before any output is kept.
	 */
	private int rowCount=0;
	int maxRowCount;
	JTextField feedBackMaxRowCount;
	
	/**
	 * The DefaultEditorKit actions act on whichever text component has focus, so one Edit menu
	 * serves every text area and field.
	 */
	private Action[] textActions = new Action[] {
		      new DefaultEditorKit.CutAction(),
		      new DefaultEditorKit.CopyAction(),
		      new DefaultEditorKit.PasteAction()};
	
    /**
     * Lays out every panel, fills the race combo box in the iteration order of races, and shows
     * the window as the last step. An empty collection gives an empty combo box.
     */
    public Gui(String title, Collection<Race> races) {
    	
    	Font font = new Font("Consolas", Font.PLAIN, 14);

    	mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        
        // Two rows: the grid of parameter rows on top and the feedback log below.
        paramPanel = new JPanel(new GridLayout(2, 1));
        
        // Seven rows, one for each of paramPanel1 to paramPanel6 plus the OK/Cancel row
        // paramPanel7, added in that order. GridLayout ignores the BorderLayout constraints passed
        // to add below.
        paramPanelGrid = new JPanel(new GridLayout(7,1));
        
        tabs.addTab("Parameters", paramPanel);
        tabs.addTab("AP Area", mainPanel);
        
        
        topPanel = new JPanel();
        topPanel.setBorder(new TitledBorder(new EtchedBorder(), "AP Feedback"));
        topPanel.setLayout(new BorderLayout());
        display = new JTextArea(20, 90); //rows, columns
        display.setEditable(false);
        display.setFont(font);
        
		// The same context menu is later attached to paramDisplay as well.
		DefaultContextMenu contextMenu = new DefaultContextMenu();
		contextMenu.add(display);
    
        JScrollPane scroll = new JScrollPane(display);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        topPanel.add(scroll);
        
        middlePanel = new JPanel();
        middlePanel.setBorder(new TitledBorder(new EtchedBorder(), "Available AP Commands"));
        commandArea = new JTextArea(5, 90); //rows, columns
        commandArea.setFont(font);
        commandArea.setEditable(false);
        middlePanel.add(commandArea);

        
        bottomPanel = new JPanel();
        bottomPanel.setBorder(new TitledBorder(new EtchedBorder(), "Command Input"));
        inPutArea = new JTextField(90);
        inPutArea.setEditable(true);
        inPutArea.setFont(font);
        bottomPanel.add(inPutArea);
        button = new JButton("OK");
        button.addActionListener(new ButtonListener());
        // OK is also made the frame's default button further down, so Enter in any field triggers
        // ButtonListener.
        bottomPanel.add(button,BorderLayout.WEST);
        
        DCPanel = new JPanel();
        DCPanel.setBorder(new TitledBorder(new EtchedBorder(), "Delay Commands"));
        DCPanel.setLayout(new BorderLayout());
        DCArea = new JTextArea(15,90);
        DCArea.setEditable(true);
        DCArea.setFont(font);
        
		DefaultContextMenu DCcontextMenu = new DefaultContextMenu();
		DCcontextMenu.add(DCArea);
			        
        JScrollPane DCscroll = new JScrollPane(DCArea);
        DCscroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        DCPanel.add(DCscroll);
        
        DCButtonPanel = new JPanel();
        DCbutton = new JButton("Set");
        DCbutton.addActionListener(new DCButtonListener());
        // DCButtonPanel keeps the JPanel default FlowLayout, so the BorderLayout.SOUTH constraint
        // has no effect. Set and Refresh simply sit side by side in the order they are added.
        DCButtonPanel.add(DCbutton, BorderLayout.SOUTH);
        
        DCRefresh = new JButton("Refresh");
        DCRefresh.addActionListener(new DCRefreshListener());
        DCButtonPanel.add(DCRefresh, BorderLayout.SOUTH);
               
        // BoxLayout on the Y axis stacks the panels top to bottom in the order they are added.
        mainPanel.add(DCPanel);
        mainPanel.add(DCButtonPanel);
        mainPanel.add(topPanel);
        mainPanel.add(middlePanel);
        mainPanel.add(bottomPanel);
        
        paramPanelGrid.setFont(font);
        
        paramPanel1	= new JPanel();
        paramPanel.setBorder(new TitledBorder(new EtchedBorder(), "Auto Pilot Parameters"));
    	username = new JTextField(10);
        JLabel usernameL = new JLabel("User Name");
        // paramPanel1 also uses FlowLayout, so each label sits directly before its field in add
        // order and the EAST constraint is ignored.
        paramPanel1.add(usernameL,BorderLayout.EAST);
        paramPanel1.add(username,BorderLayout.EAST);
    	
    	// A JPasswordField masks what is typed, while the field's declared type stays JTextField.
    	password = new JPasswordField(10);
        JLabel passwordL = new JLabel("Password");
        paramPanel1.add(passwordL,BorderLayout.EAST);
        paramPanel1.add(password,BorderLayout.EAST);
      
        // Walks the collection once and fills both arrays at the same index, keeping names and ids
        // aligned for raceListener.
        Iterator<Race> ir = races.iterator();
        racenames = new String[races.size()];
        race_id_list = new Integer[races.size()];
        
        int i=0;
        
        while (ir.hasNext()){
        	Race rc = ir.next();
        	racenames[i] = rc.race_name;
        	race_id_list[i] = rc.race_id;
        	i++;
        }
        
        // JComboBox preselects the first name, but the listener is added afterwards, so race_id
        // stays empty until the user makes a selection.
        racelist = new JComboBox(racenames);
        racelist.addActionListener(new raceListener());
        
    	race_id = new JTextField(4);
        JLabel race_idL = new JLabel(" Race");
        paramPanel1.add(race_idL,BorderLayout.EAST);
        paramPanel1.add(race_id,BorderLayout.EAST);
        paramPanel1.add(racelist,BorderLayout.EAST);
      
    	paramPanelGrid.add(paramPanel1,BorderLayout.EAST);
    	
        paramPanel2	= new JPanel();
    	commandDriven = new JRadioButton();

        JLabel commandDrivenL = new JLabel("Use AP Command Driver");
        paramPanel2.add(commandDrivenL,BorderLayout.EAST);
        paramPanel2.add(commandDriven,BorderLayout.EAST);
    		
    	usePerformanceLoss = new JRadioButton();

        JLabel usePerformanceLossL = new JLabel(" Use Performance Loss");
        paramPanel2.add(usePerformanceLossL,BorderLayout.EAST);
        paramPanel2.add(usePerformanceLoss,BorderLayout.EAST);
    	
    	performanceLossThreshold = new JTextField(6);
        JLabel performanceLossThresholdL = new JLabel(" PL Threshold (%)");
        paramPanel2.add(performanceLossThresholdL,BorderLayout.EAST);
        paramPanel2.add(performanceLossThreshold,BorderLayout.EAST);
    	
    	recoveryTime = new JTextField(6);
        JLabel recoveryTimeL = new JLabel(" Server Recovery Time (s)");
        paramPanel2.add(recoveryTimeL,BorderLayout.EAST);
        paramPanel2.add(recoveryTime,BorderLayout.EAST);
    	
    	paramPanelGrid.add(paramPanel2,BorderLayout.EAST);

    	paramPanel3	= new JPanel();
    	startTime = new JTextField(15);
        JLabel startTimeL = new JLabel("AP UTC Start Time (YYYY/MM/DD HH:MM:SS)");
        paramPanel3.add(startTimeL,BorderLayout.EAST);
        paramPanel3.add(startTime,BorderLayout.EAST);
    	
        extraSpeed = new JTextField(6);
        JLabel extraSpeedL = new JLabel("Extra Speed");
        paramPanel3.add(extraSpeedL,BorderLayout.EAST);
        paramPanel3.add(extraSpeed,BorderLayout.EAST);
    	
        extraDelay = new JTextField(6);
        JLabel extraDelayL = new JLabel("Extra Delay (ms)");
        paramPanel3.add(extraDelayL,BorderLayout.EAST);
        paramPanel3.add(extraDelay,BorderLayout.EAST);
    	
    	paramPanelGrid.add(paramPanel3,BorderLayout.EAST);

    	paramPanel4	= new JPanel();
       	twa0WapointName = new JTextField(5);
        JLabel twa0WapointNameL = new JLabel("TWA 0 Last WP Name");
        paramPanel4.add(twa0WapointNameL,BorderLayout.EAST);
        paramPanel4.add(twa0WapointName,BorderLayout.EAST);
    	
        chooseFile = new JRadioButton();

        JLabel chooseFileL = new JLabel("Choose WP File");
        paramPanel4.add(chooseFileL,BorderLayout.EAST);
        paramPanel4.add(chooseFile,BorderLayout.EAST);
    	
        confirmWPlist = new JRadioButton();

        JLabel confirmWPlistL = new JLabel("Confirm WP List");
        paramPanel4.add(confirmWPlistL,BorderLayout.EAST);
        paramPanel4.add(confirmWPlist,BorderLayout.EAST);
    	
    	wayPointFile = new JTextField(15);
        JLabel wayPointFileL = new JLabel("WP File Name");
        paramPanel4.add(wayPointFileL,BorderLayout.EAST);
        paramPanel4.add(wayPointFile,BorderLayout.EAST);
    	
		// The icon is loaded from the classpath, so the image must be packaged under /png.
		ImageIcon iReport = new ImageIcon(this.getClass().getResource("/png/document-open-2.png"));
        selectWPFile = new JButton(iReport);
        selectWPFile.addActionListener(new selectWPfile());
        paramPanel4.add(selectWPFile,BorderLayout.EAST);
    	
    	paramPanelGrid.add(paramPanel4,BorderLayout.CENTER);

    	paramPanel5	= new JPanel();
    	boatData = new JRadioButton();

        JLabel boatDataL = new JLabel("Create Boat Data CSV");
        paramPanel5.add(boatDataL,BorderLayout.EAST);
        paramPanel5.add(boatData,BorderLayout.EAST);
    	
    	boatDataFrequency = new JTextField(3);
        JLabel boatDataFrequencyL = new JLabel("Update Frequency (s)");
        paramPanel5.add(boatDataFrequencyL,BorderLayout.EAST);
        paramPanel5.add(boatDataFrequency,BorderLayout.EAST);
    	
    	boatDataCSV = new JTextField(15);
        JLabel boatDataCSVL = new JLabel("Boat Data CSV File Name");
        paramPanel5.add(boatDataCSVL,BorderLayout.EAST);
        paramPanel5.add(boatDataCSV,BorderLayout.EAST);
    	
    	paramPanelGrid.add(paramPanel5,BorderLayout.CENTER);

    	paramPanel6	= new JPanel();
    	feedBackMaxRowCount = new JTextField(5);
        JLabel feedBackMaxRowCountL = new JLabel("Feedback Max Rows");
        paramPanel6.add(feedBackMaxRowCountL,BorderLayout.EAST);
        paramPanel6.add(feedBackMaxRowCount,BorderLayout.EAST);

    	boatStats = new JRadioButton();

        JLabel boatStatsL = new JLabel("Feedback Boat Stats");
        paramPanel6.add(boatStatsL,BorderLayout.EAST);
        paramPanel6.add(boatStats,BorderLayout.EAST);
    	
    	logging = new JRadioButton();

        JLabel loggingL = new JLabel("Create Log File");
        paramPanel6.add(loggingL,BorderLayout.EAST);
        paramPanel6.add(logging,BorderLayout.EAST);
    	
    	debug = new JRadioButton();

        JLabel debugL = new JLabel("Debug level feedback");
        paramPanel6.add(debugL,BorderLayout.EAST);
        paramPanel6.add(debug,BorderLayout.EAST);
    	
    	paramPanelGrid.add(paramPanel6,BorderLayout.CENTER);
    	
    	paramPanel7 = new JPanel();
        paramButtonOK = new JButton("OK");
        paramButtonOK.addActionListener(new paramButtonOKListener());
        paramButtonCancel = new JButton("Cancel");
        paramButtonCancel.addActionListener(new paramButtonCancelListener());
        paramPanel7.add(paramButtonCancel, BorderLayout.CENTER);
        paramPanel7.add(paramButtonOK, BorderLayout.CENTER);
        paramPanelGrid.add(paramPanel7,BorderLayout.CENTER);
        paramPanel.add(paramPanelGrid,BorderLayout.NORTH);
        
        paramFeedback = new JPanel();
        paramFeedback.setBorder(new TitledBorder(new EtchedBorder(), "AP Feedback"));
        paramFeedback.setLayout(new BorderLayout());
        paramDisplay = new JTextArea(20, 100); //rows, columns
        paramDisplay.setEditable(false);
        paramDisplay.setFont(font);
            
        contextMenu.add(paramDisplay);

        JScrollPane paramscroll = new JScrollPane(paramDisplay);
        paramscroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        paramscroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        paramFeedback.add(paramscroll);
        
        paramPanel.add(paramFeedback,BorderLayout.SOUTH);
        
         // The window that is shown is this separate frame, not the Gui instance itself; all
         // content goes into it.
         frame = new JFrame();

        JMenu menu = new JMenu("Edit");
		for (Action a : textActions) {
			menu.add(new JMenuItem(a));
		}

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		frame.setJMenuBar(menuBar);

        frame.setTitle(title);
        // Closing the window ends the whole JVM, not just the window.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(tabs);
        frame.getRootPane().setDefaultButton(button);
        // pack sizes the frame to its components' preferred sizes, and a null argument to
        // setLocationRelativeTo centres it on the screen.
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
    
    /**
     * Appends s plus the platform line separator to both feedback logs, so the Parameters tab and
     * the AP Area tab show the same history. The check runs after appending, so the logs hold at
     * most maxRowCount lines.
     */
    public void addOutputLine(String s){   	
    	display.append(s + System.getProperty("line.separator"));
    	paramDisplay.append(s + System.getProperty("line.separator"));
    	if (rowCount >= maxRowCount){
    		int end = 0;
    		try {
    				// getLineEndOffset(0) includes the first line's separator, so removing 0..end
    				// drops exactly one whole line from each log.
    				end = display.getLineEndOffset(0);
    				display.replaceRange("",0, end);
    				end = paramDisplay.getLineEndOffset(0);
    				paramDisplay.replaceRange("",0, end);
    	      } catch (BadLocationException e) {
    	        e.printStackTrace();
    	      }
     	}
    	// Moving the caret to the end scrolls both logs to the newest line.
    	display.setCaretPosition(display.getDocument().getLength());
    	paramDisplay.setCaretPosition(paramDisplay.getDocument().getLength());
      	rowCount++;
    }
    
    /**
     * With append true, moves the caret to the end and adds s as a new line. With append false,
     * replaces all text with s and adds no trailing separator, so a following appended line joins
     * onto the end of s.
     */
    public void addCommandLine(String s, boolean append){
    	if (append){
    		commandArea.setCaretPosition(commandArea.getDocument().getLength());
    		commandArea.append(s + System.getProperty("line.separator"));
    	}
    	else{
    		commandArea.setText(s);
    	}
    	
    }
    
    /**
     * Empties the command input line after a command has been taken from it.
     */
    public void clearInputArea(){
    	inPutArea.setText("");
    	inPutArea.setCaretPosition(0);
    }
    
    /**
     * Records a press of the command OK button, or Enter through the default button, for code that
     * polls buttonPressed.
     */
    private class ButtonListener implements ActionListener{

		@Override
		public void actionPerformed(ActionEvent e) {

			buttonPressed = true;
			guiAction=true;
		}
    	
    }
    
    /**
     * Opens the chooser for .wpt files, starting from the name already in wayPointFile. A null
     * result means nothing was chosen, and the field is left as it was.
     */
    private class selectWPfile implements ActionListener{
		@Override
		public void actionPerformed(ActionEvent e) {
			File selectedFile = MyFileChooser.chooseFile("AutoPilot - Select a waypoint file", "Waypoint Files", new String[] {"wpt"},wayPointFile.getText());
			if (selectedFile != null){
				// Only the file name is stored, without its directory.
				wayPointFile.setText(selectedFile.getName());
			}
		}
    }
    
    /**
     * Raised by the Set button so polling code knows to read the edited DCArea text.
     */
    private class DCButtonListener implements ActionListener{

		@Override
		public void actionPerformed(ActionEvent e) {

			DCbuttonPressed = true;
			guiAction=true;
		}
    }
    
    /**
     * Raised by the Refresh button for delay commands.
     */
    private class DCRefreshListener implements ActionListener{

		@Override
		public void actionPerformed(ActionEvent e) {
			DCRefreshPressed = true;
			guiAction=true;
		}
    }
    
    /**
     * Raised when the user confirms the parameter fields.
     */
    private class paramButtonOKListener implements ActionListener{

		@Override
		public void actionPerformed(ActionEvent e) {
			paramOKPressed = true;
			guiAction = true;
		}
    }
    
    /**
     * Raised when the user cancels the parameter tab.
     */
    private class paramButtonCancelListener implements ActionListener{

		@Override
		public void actionPerformed(ActionEvent e) {
			paramCancelPressed = true;
			guiAction=true;
		}
    }
    
    
    /**
     * Works like addCommandLine but on the delay-command area: append true adds a new line at the
     * end, append false replaces everything with s.
     */
    public void addDCLine(String s, boolean append){
    	
      	if (append){
    		DCArea.setCaretPosition(DCArea.getDocument().getLength());
    		DCArea.append(s + System.getProperty("line.separator"));
    	}
    	else{
    		DCArea.setText(s);

    	}
    }
    
    /**
     * Shows the id of the chosen race as a plain decimal, using the selected index into the array
     * filled in the constructor.
     */
    private class raceListener implements ActionListener{
    	@Override
		public void actionPerformed(ActionEvent e) {
    		race_id.setText(String.format("%d", race_id_list[racelist.getSelectedIndex()]));
    	}
    }
}
