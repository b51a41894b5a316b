package autoPilot;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Runnable that reads the boat every init.boatDataFrequency seconds, writes it to the boat data
 * CSV (a header and the latest line) and, while init.boatStats is on, reports it in the feedback
 * area. It ends when interrupted.
 */
public class boatData implements Runnable {
	private String boatURL;
	private Initialise init;
	private BoatPolar bp;
	private Gui window;

	public boatData(String boatURL, Initialise init, BoatPolar bp, Gui window) {
		this.boatURL = boatURL;
		this.init = init;
		this.bp = bp;
		this.window = window;
	}

	public void run() {
		currentBoatInfo boat = new currentBoatInfo();
		try {
			while (true) {
				Date now = Calendar.getInstance().getTime();
				// The token is read each time, as NP can log on again.
				boat.getBoatInfo(boatURL, now.getTime() / 1000.0, init.token);
				try (FileWriter csv = new FileWriter(init.boatDataCSV)) {
					csv.write(logFile.BOAT_HEADER + "\n" + logFile.boatLine(boat, now, bp) + "\n");
				} catch (IOException e) {
					window.addOutputLine("Cannot write " + init.boatDataCSV);
				}
				if (init.boatStats) {
					reportBoatStats(boat, now, bp, window);
				}
				Thread.sleep(init.boatDataFrequency * 1000L);
			}
		} catch (InterruptedException e) {
			return;
		}
	}

	/**
	 * Writes the boat's values and its max-VMG angles for the current wind to the feedback area.
	 */
	public static void reportBoatStats(currentBoatInfo boat, Date now, BoatPolar bp, Gui window) {
		window.addOutputLine("***** BOAT STATS ***** " + now);
		window.addOutputLine("LAT,LON : " + String.format("%.4f,%.4f", boat.lat, boat.lon));
		window.addOutputLine("COG     : " + String.format("%.3f", Math.toDegrees(boat.cog)) + "  SOG : " + String.format("%.3f", boat.sog) + " kts");
		window.addOutputLine("TWA     : " + String.format("%.3f", Math.toDegrees(boat.twa)) + "  TWD : " + String.format("%.3f", Math.toDegrees(boat.twd)) + "  TWS : " + String.format("%.3f", boat.tws * bp.MS_TO_KTS) + " kts");
		window.addOutputLine("PERF    : " + String.format("%.2f", boat.eff * 100) + " %  Max VMG TWA up : " + String.format("%.2f", bp.getMaxVMG(boat.tws, true)) + "  down : " + String.format("%.2f", bp.getMaxVMG(boat.tws, false)));
	}
}
