/*
 * Holds the program's settings and run state in public fields shared with getGribFile, weatherInfo
 * and the Gui, and stores them in an ini file of key=value lines. readValues sets the ini file
 * name, shows the current values in the Gui, then overwrites fields from the file. writeValues
 * rewrites the whole file from the fields, using the iniFileName that readValues set.
 */
package renvoRa;

import com.opencsv.CSVReader;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class initialise {
	
	public String GribFileName;
	public String race_id = "0";
	public String race_name = " ";
	public String username = "sol";
	public String password = "sol";
	
	public String lastUpdated = " ";
	
	/**
	 * Token for the request in weatherInfo; it is neither read from nor written to the ini file.
	 */
	public String token;
	public String weatherURL = " ";
	public String iniFileName = new String();
	public boolean renvoRa=true;
	public boolean waitForGrib = true;
	
	// success - don't really use at the moment
	public boolean success;
	
	// server wait time in seconds
	public int serverWaitTime = 120;

	/**
	 * Returns true only when the file was found, read and closed without IOException; a missing
	 * file leaves every field unchanged and returns false.
	 */
	public boolean readValues(String inFileName, Gui window) {
		// Sets iniFileName and updates class attributes from data file

		this.iniFileName = inFileName;
		
		// Put information in the login information box
		window.username.setText(username);
		window.race_id.setText(race_id);
		window.password.setText(password);
		
		window.renvoRa.setSelected(renvoRa);
		
		FileReader filein;
				
		// The field is set before this default applies, so an empty argument makes renvoRa.ini the
		// file later writeValues calls write too.
		if (iniFileName.length() == 0) {
			iniFileName = "renvoRa.ini";
		}

		try {
			filein = new FileReader(iniFileName);

		} catch (FileNotFoundException e) {
			// ini file not found - setting to default values.
			window.addOutputLine("ini file " + iniFileName + " not found. Using defaults");

			return false;
		}
		
		window.addOutputLine("Reading values from " + iniFileName);
		// Lines are of the form key=value
		CSVReader reader = new CSVReader(filein, '=');

		String[] nextLine;
		int i = 0;
		try {
			
			// load up the variables associated with the input parameters
			
			while ((nextLine = reader.readNext()) != null) {
				// nextLine[] is an array of values from the line
				
				switch (nextLine[0]) {
				// Only nextLine[1] is used, so password=a=b stores a. Comment lines, blank lines
				// and unknown keys match no case and are skipped; a known key without = has no
				// nextLine[1] and throws ArrayIndexOutOfBoundsException.
				case "race_id":	this.race_id = nextLine[1];
								window.race_id.setText(race_id);
								break;
				case "username":	this.username = nextLine[1];
								 	window.username.setText(username);
								 	break;
				case "password":	this.password = nextLine[1];
								 	window.password.setText(password);
								 	break;
				// A non-numeric value throws NumberFormatException, which is not an IOException
				// and leaves readValues uncaught.
				case "serverWaitTime":	this.serverWaitTime = Integer.parseInt(nextLine[1]);
								 	break;
				case "lastUpdated":	this.lastUpdated = nextLine[1];
									break;
				// The text null, as written for an unset name, is read back as that string.
				case "GribFileName":this.GribFileName = nextLine[1];
									break;
				
				// parseBoolean gives true only for true in any letter case; any other text turns
				// the option off.
				case "renvoRa":this.renvoRa = Boolean.parseBoolean(nextLine[1]);
									 window.renvoRa.setSelected(renvoRa);
				}
				
			}
			
		} catch (IOException e1) {
			window.addOutputLine("Error reading line " + i + " from file " + inFileName);

			e1.printStackTrace();
			success = false;
			try {
				reader.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return false;
		}
		// Try to close things down cleanly.
		try {
			filein.close();
			reader.close();	
			return true;
		} catch (IOException e) {
			window.addOutputLine("Error Closing File");
			e.printStackTrace();
			success = false;
			return false;
		}
		

	}
			
	/**
	 * Truncates and rewrites iniFileName with each setting under a # line, CRLF line ends. The
	 * keys match the cases in readValues, so a written file reads back. Returns false if the file
	 * cannot be opened, written or closed.
	 */
	public boolean writeValues( Gui window) {
		FileWriter fileout;
		try {
			fileout = new FileWriter(iniFileName);
			BufferedWriter bw = new BufferedWriter(fileout);

			// Build ini file.

			String lineContent = "# Is a comment line";
			
			bw.write(lineContent + "\r\n");
			lineContent = "# Current SOL race id for weather download";
			bw.write(lineContent + "\r\n");

			lineContent = "race_id=" + race_id;
			bw.write(lineContent + "\r\n\r\n");

			lineContent = "# SOL Boat Name";
			bw.write(lineContent + "\r\n");
			lineContent = "username=" + username;
			bw.write(lineContent + "\r\n\r\n");
			lineContent = "# SOL password";
			bw.write(lineContent + "\r\n");
			lineContent = "password=" + password;
			bw.write(lineContent + "\r\n\r\n");
			
			lineContent = "# Wait time in seconds to make sure that the has been written to the server "; 
			bw.write(lineContent + "\r\n");
			lineContent = "serverWaitTime=" + serverWaitTime;
			bw.write(lineContent + "\r\n\r\n");
			
			lineContent = "# Current weather last updated - used to check if there is a new weather file and download it";
			bw.write(lineContent + "\r\n");
			lineContent = "lastUpdated=" + lastUpdated;
			bw.write(lineContent + "\r\n\r\n");

			lineContent = "# Default Grib file name";
			bw.write(lineContent + "\r\n"); 
			// A null GribFileName is written as GribFileName=null.
			lineContent = "GribFileName=" + GribFileName;
			bw.write(lineContent + "\r\n\r\n");
			
			lineContent = "# Automatically download SOL grib file?";
			bw.write(lineContent + "\r\n"); 
			lineContent = "renvoRa=" + renvoRa;
			bw.write(lineContent + "\r\n\r\n");
			
			
			try {
				bw.close();
				fileout.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				window.addOutputLine("Cannot write " + iniFileName);
				return false;
			}
		} catch (IOException e) {
			window.addOutputLine("Cannot write " + iniFileName);
			e.printStackTrace();

			return false;
		}

		return true;

	}
}
