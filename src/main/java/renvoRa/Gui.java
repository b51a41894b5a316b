/*
 * Builds the whole window and shows it in the constructor, so it is on screen as soon as it is
 * created. A caller then polls okPressed and reads the text fields. ButtonListener sets the flag
 * on the Swing event thread when OK is clicked or Enter is pressed. Feedback text reaches the
 * private display only through addOutputLine.
 */
package renvoRa;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * renvoRa's window: log on fields, the download switch, a feedback area and OK. okPressed is set
 * by OK and cleared by whoever waits for it.
 */
@SuppressWarnings("serial")
public class Gui extends JFrame {

	JTextField username, password, race_id;
	JRadioButton renvoRa;
	JButton button;
	boolean okPressed;
	private JTextArea display;

	public Gui(String title) {
		Font font = new Font("Consolas", Font.PLAIN, 14);

		JPanel paramPanel = new JPanel();
		username = new JTextField(10);
		paramPanel.add(new JLabel("User Name"));
		paramPanel.add(username);
		// A JPasswordField held as a JTextField, so getText returns the typed password as a plain
		// String.
		password = new JPasswordField(10);
		paramPanel.add(new JLabel("Password"));
		paramPanel.add(password);
		race_id = new JTextField(4);
		paramPanel.add(new JLabel("Race"));
		paramPanel.add(race_id);
		renvoRa = new JRadioButton("Download grib files");
		paramPanel.add(renvoRa);
		button = new JButton("OK");
		button.addActionListener(new ButtonListener());
		paramPanel.add(button);

		JPanel feedbackPanel = new JPanel(new BorderLayout());
		feedbackPanel.setBorder(new TitledBorder(new EtchedBorder(), "renvoRa Feedback"));
		display = new JTextArea(20, 90);
		display.setEditable(false);
		display.setFont(font);
		feedbackPanel.add(new JScrollPane(display));

		setTitle(title);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		add(paramPanel, BorderLayout.NORTH);
		add(feedbackPanel, BorderLayout.CENTER);
		// Enter in any field presses OK, the same as a click.
		getRootPane().setDefaultButton(button);
		// Sizing comes first so that centring uses the final size of the frame.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public void addOutputLine(String s) {
		display.append(s + System.getProperty("line.separator"));
		// Moving the caret to the end makes the scroll pane follow the newest line.
		display.setCaretPosition(display.getDocument().getLength());
	}

	private class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			okPressed = true;
		}
	}
}
