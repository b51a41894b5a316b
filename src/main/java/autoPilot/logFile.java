package autoPilot;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * The log file of boat lines and the debug file. Each line is flushed as it is written, and a
 * null writer (no file open) is passed over.
 */
public class logFile {

	static final String BOAT_HEADER = "time,lat,lon,cog,sog,twa,tws,twd,efficiency";

	/**
	 * Opens autoPilot_RACE_BOAT.log, or autoPilot_RACE_BOAT_debug.log, in the working folder for
	 * appending. Returns null when it cannot be opened.
	 */
	public static FileWriter createLogFile(Initialise init, boolean debug) {
		String fileName = "autoPilot_" + init.race_id + "_" + init.username + (debug ? "_debug" : "") + ".log";
		try {
			FileWriter FW = new FileWriter(fileName, true);
			writeLine(FW, new Date() + " " + (debug ? "Debug" : "Log") + " started for " + init.username + " in race " + init.race_id);
			if (!debug) {
				writeLine(FW, BOAT_HEADER);
			}
			return FW;
		} catch (IOException e) {
			System.out.println("Cannot Open File " + fileName);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * One line of boat values: time, lat, lon, cog (degrees), sog (knots), twa (degrees), tws
	 * (knots), twd (degrees), efficiency.
	 */
	static String boatLine(currentBoatInfo boat, Date now, BoatPolar bp) {
		return now + "," + String.format("%.6f,%.6f,%.3f,%.3f,%.3f,%.3f,%.3f,%.4f", boat.lat, boat.lon,
				Math.toDegrees(boat.cog), boat.sog, Math.toDegrees(boat.twa), boat.tws * bp.MS_TO_KTS,
				Math.toDegrees(boat.twd), boat.eff);
	}

	public static void logBoat(currentBoatInfo boat, FileWriter FW, Date now, BoatPolar bp) {
		writeLine(FW, boatLine(boat, now, bp));
	}

	public static void writeLine(FileWriter FW, String s) {
		if (FW == null) {
			return;
		}
		try {
			FW.write(s + "\n");
			FW.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void flushFile(FileWriter FW) {
		if (FW == null) {
			return;
		}
		try {
			FW.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void closeFile(FileWriter FW) {
		if (FW == null) {
			return;
		}
		try {
			FW.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
