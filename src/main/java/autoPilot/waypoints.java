package autoPilot;

import com.opencsv.CSVReader;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One row of the waypoint file plus the steering flags derived from its name.
 */
public class waypoints {
	// Define the waypoint class
	double lat, lon, bearing;
	String name;
	int id;
	int twaSign; 
	boolean passed, lastWP, wpLoaded;
	boolean maxVMG, up;
	boolean useMaxVMG;
	
	public static ArrayList<waypoints> Load(String inFileName, Gui window){
		/*----------------------------------------------------------------------
		 * Load in the waypoints from the waypoint filename
		 * Column 0 = Waypoint name
		 * Column 1 = Latitude (Decimal)
		 * Column 2 = Longitude (Decimal)
		 * Column 3 = Passed (BOOL - TRUE means we have passed it)
		 * 
		 * Create a new wplist and then load all waypoints from the file
		------------------------------------------------------------------------*/
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		// A blank name or a missing file gives an empty list.
		if(inFileName.length()<=1){
			window.addOutputLine("ERROR: Waypoint filename is blank");
			return wplist;
		}
		FileReader filein;
		try {
			filein = new FileReader(inFileName);
		} catch (FileNotFoundException e) {
			window.addOutputLine("ERROR: Waypoint file" + inFileName + " not found.");
			return wplist;
		}

		
		window.addOutputLine("Reading waypoints from " + inFileName );
		CSVReader reader = new CSVReader(filein,',');
		String[] nextLine;		
		int i=0;
		try {
			while((nextLine=reader.readNext())!=null){
				// Initialise the waypoint class
				waypoints wp = new waypoints();
				// Rows with any other column count leave lon at 0 and are dropped below. A
				// non-numeric latitude or longitude throws NumberFormatException out of Load.
				switch (nextLine.length){
				case 3:
					// No passed field
					wp.name = nextLine[0];
					checkWPType(wp);
					if(wp.maxVMG){
						window.addOutputLine("Waypoint " + wp.name + " is a maxVMG waypoint with TWA sign " + wp.twaSign);
					}
					wp.lat = Double.parseDouble(nextLine[1]);
					wp.lon = Double.parseDouble(nextLine[2]);
					wp.passed = false;
					break;
				
				case 4:
					// Assume there is a passed field
					wp.name = nextLine[0];
					checkWPType(wp);
					if(wp.maxVMG){
						window.addOutputLine("Waypoint " + wp.name + " is a maxVMG waypoint with TWA sign " + wp.twaSign);
					}
					// Anything other than "true" (any case) reads as not passed.
					wp.passed = Boolean.parseBoolean(nextLine[3]);			
					wp.lat = Double.parseDouble(nextLine[1]);
					wp.lon = Double.parseDouble(nextLine[2]);
					break;			

				}
				// Only add it if there is a valid longitude
				if(wp.lon !=0){
					wplist.add(wp);
				}
			}

		} catch (IOException e1) {
			window.addOutputLine("Error reading line " + i + " from file " + inFileName);
			e1.printStackTrace();
		}
		try {
			filein.close();
			reader.close();
		} catch (IOException e) {
			window.addOutputLine("Error Closing File " + inFileName);
			e.printStackTrace();
		}
		return wplist;
		}
	
	// Check to see if this is a VMG/-VMG waypoint
	private static void checkWPType(waypoints wp) {
		wp.maxVMG = false;
		wp.twaSign = 1;  // Default to positive (starboard tack)
		// An empty name throws here. A leading "+" or "-" marks a max-VMG waypoint and its tack;
		// the sign stays part of the name.
		String twaSign = wp.name.substring(0,1);
		switch(twaSign){
		case "+":
			wp.maxVMG = true;
			wp.twaSign = 1;
			break;
			
		case "-":
			wp.maxVMG = true;
			wp.twaSign = -1;
			break;			
		}
	}
	
	/**
	 * Sets id to the list index of each entry visited. If every waypoint is passed, the last entry
	 * is returned with lastWP left as it was; an empty list gives a new waypoint with lastWP true.
	 */
	public static waypoints getCurrentWaypoint(ArrayList<waypoints> wplist, Gui window){
		// Return the first unpassed waypoint from wplist 
		waypoints wp = new waypoints();
		wp.lastWP = true;
		
		for(int i = 0; i < wplist.size(); i++){
			wp = wplist.get(i);
			wp.id = i;
			if(wp.passed==false){
				window.addOutputLine("Got WP : " + wp.name + " size : " + wplist.size() + " index : " + i);

				if (i == wplist.size()-1){
					wp.lastWP = true;
					window.addOutputLine("Got WP : " + wp.name + " size : " + wplist.size() + " index : " + i + " LW : " + wp.lastWP);
					wp.lastWP = true;
				}
				else{
					wp.lastWP = false;
					window.addOutputLine("Got WP : " + wp.name + " size : " + wplist.size() + " index : " + i + " LW : " + wp.lastWP);					
				}
				return wp;
			}
		}
		return wp;		
	}
	
	public static boolean Dump(Initialise init, ArrayList<waypoints> wplist){
		/*----------------------------------------------------------------------
		 * Dump the waypoint to a file
		 * Column 0 = Waypoint name
		 * Column 1 = Latitude (Decimal)
		 * Column 2 = Longitude (Decimal)
		 * Column 3 = Passed (BOOL - TRUE means we have passed it)
		------------------------------------------------------------------------*/
		String outFileName = init.wayPointFile;
		// Overwrites init.wayPointFile. The four columns written here match what Load reads
		// back, including passed.
		try (FileWriter fileout = new FileWriter(outFileName);
			BufferedWriter bw = new BufferedWriter(fileout)){
			int i = 0;
			for(i = 0; i < wplist.size(); i++){
				waypoints wp = wplist.get(i);
				String lineContent =  wp.name + "," + String.format("%.6f,",wp.lat) + String.format("%.6f,",wp.lon) + wp.passed;
				bw.write(lineContent + "\r\n");
			}
			try {
				bw.close();
				fileout.close();
				return true;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}catch (IOException e) {
			System.out.println("Cannot write " + outFileName);
			e.printStackTrace();
			return false;
		}
		return false;
		
		
	}
}
