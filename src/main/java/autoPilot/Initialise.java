/*
 * Holds the autopilot settings with their defaults, mirrors them into the matching Gui controls,
 * loads them from an ini file and saves them back. readValues first pushes every default into the
 * Gui, then reads the file as key=value lines and, for each key it recognises, updates both the
 * field and its Gui control; lines it does not recognise are skipped. writeValues writes all
 * settings, each under a '#' comment line, to iniFileName, the path that readValues records or
 * picks. Passing an empty name to readValues opens a file chooser, and cancelling it ends the
 * program.
 */
package autoPilot;

import com.opencsv.CSVReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Initialise {
	public String GribFileName;
	public String race_id="0";
	public String username="sol";
	public String password="sol";
	public String token;
	public String delay=" ";
	public String wayPointFile=" ";
	/**
	 * Left empty until readValues runs; an empty name there means the user is asked to pick a
	 * file.
	 */
	public String iniFileName = new String();
	/**
	 * Null until set from the file, so writeValues would then write the line "startTime=null".
	 */
	public String  startTime;  // time 
	public String twa0WapointName=" ";
	public String race_name=" ";
	public String boatDataCSV="currentBoatInfo.csv";
	public boolean success;
	public boolean logging=false;
	public boolean practice=false;
	public boolean chooseFile=true;
	public boolean usePerformanceLoss=true;
	public boolean debug=false;
	public boolean commandDriven=true;
	public boolean boatData=true;
	public boolean confirmWPlist=true;
	public boolean boatStats=true;
	public int extraDelay=1000;
	public int recoveryTime=15;  // recovery time for performance loss in seconds
	public int boatDataFrequency=15;
	public double extraSpeed;
	/**
	 * Kept as a fraction but shown in the Gui as a percentage; it is 0.0 unless the file sets it.
	 */
	public double performanceLossThreshold;
	/**
	 * Copied to both window.maxRowCount and the feedback row count text field, so the two stay
	 * equal.
	 */
	public int maxRowCount=1000;
	/**
	 * Returns true only when the file was opened, read to the end and closed; returns false when
	 * it is not found (defaults stay in place and on screen) or when reading or closing fails.
	 */
	public boolean readValues(String inFileName,Gui window){
		int i=0;
		iniFileName=inFileName;
		File selectedFile=null;
		StringBuilder Sb1;
		// set up Gui window fields
		window.username.setText(username);
		window.race_id.setText(race_id);
		window.wayPointFile.setText(wayPointFile);
		window.chooseFile.setSelected(chooseFile);
		window.logging.setSelected(logging);
		window.usePerformanceLoss.setSelected(usePerformanceLoss);
		window.extraDelay.setText(String.format("%d", extraDelay));
		window.startTime.setText(startTime);
		window.recoveryTime.setText(String.format("%d", recoveryTime));
		// The fraction is scaled to a percentage; for example 0.9 is shown as "90.000000", since
		// %f gives six decimals.
		window.performanceLossThreshold.setText(String.format("%f", performanceLossThreshold*100.0));
		window.extraSpeed.setText(String.format("%f", extraSpeed));
		window.debug.setSelected(debug);
		window.commandDriven.setSelected(commandDriven);
		window.twa0WapointName.setText(twa0WapointName);
		window.boatData.setSelected(boatData);
		window.boatDataCSV.setText(boatDataCSV);
		window.boatDataFrequency.setText(String.format("%d", boatDataFrequency));
		window.confirmWPlist.setSelected(confirmWPlist);
		window.boatStats.setSelected(boatStats);
		window.maxRowCount=maxRowCount;
		window.feedBackMaxRowCount.setText(String.format("%d", maxRowCount));
		if(iniFileName.length()==0){
			// Offers only .ini files and proposes autoPilot.ini in the working directory.
			selectedFile=MyFileChooser.chooseFile("AutoPilot - Select an initialisation file", "Initialisation Files",  new String[]{"ini"},"autoPilot.ini");
			if(selectedFile==null){
				// A null result means the dialog was cancelled, and the whole process stops.
				System.exit(0);
			}
			iniFileName=selectedFile.getAbsolutePath();
		}
	    FileReader filein;
	    try {
			filein = new FileReader(iniFileName);
		} catch (FileNotFoundException e) {
			Sb1=new StringBuilder();
			Sb1.append("ini file ");
			Sb1.append(iniFileName);
			Sb1.append(" not found. Using defaults");
			window.addOutputLine(Sb1.toString());
			return false;		
		}
		Sb1=new StringBuilder();
		Sb1.append("Reading values from Initialisation file ");
		Sb1.append(iniFileName);	
		window.addOutputLine(Sb1.toString());
		// '=' is the separator, so "race_id=123" splits into ["race_id","123"]; the '#' comment
		// lines and blank lines that writeValues produces match no case and are skipped.
		CSVReader reader= new CSVReader(filein,'=');
	    String [] nextLine;
	    try {
			while ((nextLine = reader.readNext()) != null) {
				// Keys must match exactly, case included; if a key appears twice, the later line
				// wins because it overwrites the field.
				switch (nextLine[0]) {
				case "race_id":
					race_id=nextLine[1];
					window.race_id.setText(race_id);
					break;
				case "username":
					username=nextLine[1];
					window.username.setText(username);
					break;
				case "password":
					password=nextLine[1];
					window.password.setText(password);
					break;
				case "delay":
					// Stored only; delay has no Gui control.
					delay=nextLine[1];
					break;
				case "extraDelay":
					extraDelay=Integer.valueOf(nextLine[1]);
					window.extraDelay.setText(nextLine[1]);
					break;
				case "logging":
					// Boolean.valueOf gives true only for "true" in any letter case, so any other
					// text turns the option off.
					logging=Boolean.valueOf(nextLine[1]);
					window.logging.setSelected(logging);
					break;
				case "wayPointFile":
					wayPointFile=nextLine[1];
					window.wayPointFile.setText(wayPointFile);
					break;
				case "chooseFile":
					chooseFile=Boolean.valueOf(nextLine[1]);
					window.chooseFile.setSelected(chooseFile);
					break;
				case "usePerformanceLoss":
					usePerformanceLoss=Boolean.valueOf(nextLine[1]);
					window.usePerformanceLoss.setSelected(usePerformanceLoss);
					break;
				case "startTime":
					startTime=nextLine[1];
					window.startTime.setText(startTime);
					break;
				case "extraSpeed":
					extraSpeed=Double.valueOf(nextLine[1]);
					window.extraSpeed.setText(nextLine[1]);
					break;
				case "recoveryTime":
					recoveryTime=Integer.valueOf(nextLine[1]);
					window.recoveryTime.setText(nextLine[1]);
					break;
				case "performanceLossThreshold":
					performanceLossThreshold=Double.valueOf(nextLine[1]);
					// Unlike the other numeric keys, whose raw text goes to the Gui, this one is
					// re-formatted as a percentage to match the default display.
					window.performanceLossThreshold.setText(String.format("%f",performanceLossThreshold*100.0));
					break;
				case "debug":
					debug=Boolean.valueOf(nextLine[1]);
					window.debug.setSelected(debug);
					break;
				case "commandDriven":	
					commandDriven=Boolean.valueOf(nextLine[1]);
					window.commandDriven.setSelected(commandDriven);
					break;
				case "twa0WapointName":	
					twa0WapointName=nextLine[1];
					window.twa0WapointName.setText(twa0WapointName);
					break;
				case "boatData":	
					boatData=Boolean.valueOf(nextLine[1]);
					window.boatData.setSelected(boatData);
					break;
				case "boatDataCSV":	
					boatDataCSV=nextLine[1];
					window.boatDataCSV.setText(boatDataCSV);
					break;
				case "confirmWPlist":	
					confirmWPlist=Boolean.valueOf(nextLine[1]);
					window.confirmWPlist.setSelected(confirmWPlist);
					break;
				case "boatStats":	
					boatStats=Boolean.valueOf(nextLine[1]);
					window.boatStats.setSelected(boatStats);
					break;
				case "boatDataFrequency":	
					boatDataFrequency=Integer.valueOf(nextLine[1]);
					window.boatDataFrequency.setText(nextLine[1]);
					break;
				case "maxRowCount":
					maxRowCount=Integer.valueOf(nextLine[1]);
					window.maxRowCount=maxRowCount;
					window.feedBackMaxRowCount.setText(nextLine[1]);
					break;
				}
			}
	    }  catch (IOException e1) {
			Sb1=new StringBuilder();
			Sb1.append("Error reading line ");
			Sb1.append(i);
			Sb1.append(" from file ");
			Sb1.append(inFileName);			
			window.addOutputLine(Sb1.toString());
			// The reader is closed before returning so the file handle is released.
			success=false;
			try {
				reader.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return false; 
		}
	    try {
			// Both closes happen only after the last line has been read; a failure here is
			// reported and gives false even though every value was already loaded.
			filein.close();
			reader.close(); 
		} catch (IOException e) {
			window.addOutputLine("Error Closing File");
			e.printStackTrace();
			success=false;
			return false; 
		}
			return true;
	}
	/**
	 * Replaces the whole contents of iniFileName in the key=value layout that readValues parses,
	 * with CRLF line endings. Returns false if the file cannot be opened, written or closed.
	 */
	public boolean writeValues()  {
		String lineContent;
		FileWriter fileout;
		try {
			// FileWriter truncates an existing file, so everything in it is replaced.
			fileout = new FileWriter(iniFileName);
		} catch (IOException e) {
			System.out.println("Cannot write " + iniFileName);
			e.printStackTrace();
			return false;
		}
	    BufferedWriter bw = new BufferedWriter(fileout);	   
	    try {
	    	lineContent="# Is a comment line";
	    	bw.write(lineContent+"\r\n");
	    	lineContent="# Current SOL race id for weather download";
	    	bw.write(lineContent+"\r\n");
	    	lineContent="race_id="+race_id;
			// The extra CRLF leaves a blank line after each setting; readValues skips blank lines.
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# SOL Boat Name";
			bw.write(lineContent+"\r\n");
			lineContent="username="+username;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# SOL password";
			bw.write(lineContent+"\r\n");
			lineContent="password="+password;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Invoke command interface, or just use waypoint file";
			bw.write(lineContent+"\r\n");
			lineContent="commandDriven="+commandDriven;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Choose waypoint file interactively";
			bw.write(lineContent+"\r\n");
			lineContent="chooseFile="+chooseFile;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Confirm waypoint list before setting?";
			bw.write(lineContent+"\r\n");
			lineContent="confirmWPlist="+confirmWPlist;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Waypoint file";
			bw.write(lineContent+"\r\n");
			lineContent="wayPointFile="+wayPointFile;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# The time to start the run. It will wait until then. In this format 2016/02/05 04:26:11";
			bw.write(lineContent+"\r\n");
			lineContent="startTime="+startTime;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Use performance loss in mark roundings? If true, the performance loss model will be applied";
			bw.write(lineContent+"\r\n");
			lineContent="usePerformanceLoss="+usePerformanceLoss;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Performance loss threshold to check against for PL model (less than 0.93";
			bw.write(lineContent+"\r\n");
			// Written as the stored fraction (e.g. 0.9), not as the percentage the Gui shows, so
			// it reads back unchanged.
			lineContent="performanceLossThreshold="+performanceLossThreshold;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Recovery time in seconds for performance loss";
			bw.write(lineContent+"\r\n");
			lineContent="recoveryTime="+recoveryTime;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Extra speed over 14 kts to allow for recovery before next command executes";
			bw.write(lineContent+"\r\n");
			lineContent="extraSpeed="+extraSpeed;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Extra delay in MS to make sure the mark is rounded";
			bw.write(lineContent+"\r\n");
			lineContent="extraDelay="+extraDelay;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Log boat data";
			bw.write(lineContent+"\r\n");
			lineContent="logging="+logging;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Wapoint name that will cause boat to be set TWA 0. Must be the last WP";
			bw.write(lineContent+"\r\n");
			lineContent="twa0WapointName="+twa0WapointName;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Create boat data at a regular frequency";
			bw.write(lineContent+"\r\n");
			lineContent="boatData="+boatData;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Output boat stats to feedback window";
			bw.write(lineContent+"\r\n");
			lineContent="boatStats="+boatStats;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Boat data CSV file name";
			bw.write(lineContent+"\r\n");
			lineContent="boatDataCSV="+boatDataCSV;
			bw.write(lineContent+"\r\n\r\n"); 
			lineContent="# Boat data logging frequency in seconds";
			bw.write(lineContent+"\r\n");
			lineContent="boatDataFrequency="+boatDataFrequency;
			bw.write(lineContent+"\r\n\r\n"); 
			lineContent="# debug feedback";
			bw.write(lineContent+"\r\n");
			lineContent="debug="+debug;
			bw.write(lineContent+"\r\n\r\n");
			lineContent="# Maximum number of rows to display in AP Feedback window";
			bw.write(lineContent+"\r\n");
			lineContent="maxRowCount="+maxRowCount;
			bw.write(lineContent+"\r\n\r\n");
			try {
				// Closing the BufferedWriter flushes the buffered text to the file; without it the
				// file could be left short or empty.
				bw.close();
				fileout.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				return false;
			}					
	    }  catch (IOException e) {
	    	System.out.println("Cannot write " + iniFileName);
	    	e.printStackTrace();
	    	try {
	    		bw.close();
	    	} catch (IOException e1) {
	    		e1.printStackTrace();
	    	}
	    	return false;
		}
	  return true;
	}

}
