/*
 * Shows a modal open-file dialog limited to the given extensions, starting in the working
 * directory with defaultFile preselected. It returns the chosen file, or null when the dialog is
 * cancelled. A temporary frame acts as the dialog's parent and is disposed once the dialog closes.
 */
package autoPilot;

import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MyFileChooser {



	public static File chooseFile(String title,String fileExtenstionDescription,String extensions[],String defaultFile){
		
		File selectedFile=new File(defaultFile);
		JFrame mainFrame = new JFrame(title);
		   
		      mainFrame.setSize(400, 400);
		      mainFrame.setLayout(new GridLayout(3, 1));
		      mainFrame.addWindowListener(new WindowAdapter() {
		         @Override
		         public void windowClosing(WindowEvent windowEvent){
		            // Closing this parent frame ends the whole program.
		            System.exit(0);
		         }        
		      });
		      FileNameExtensionFilter filter = new FileNameExtensionFilter(fileExtenstionDescription, extensions);
		      JFileChooser fileChooser = new JFileChooser();
		      fileChooser.setDialogTitle(title);
		      fileChooser.setSelectedFile(selectedFile); 
		      fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
		      fileChooser.addChoosableFileFilter(filter);
		      // Removes the "all files" choice, so only the given extensions are listed.
		      fileChooser.setAcceptAllFileFilterUsed(false);

		      int result = fileChooser.showOpenDialog(mainFrame); 
		      mainFrame.dispose();
		      if (result == JFileChooser.APPROVE_OPTION){
		            selectedFile = fileChooser.getSelectedFile();
		      	}else{
			 selectedFile=null;
		      }
		return selectedFile;
	}
}
