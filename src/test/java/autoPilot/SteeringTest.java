/*
 * Checks the steering commands on race 2's boat, all through one Harness logged on once with
 * performance loss, boat data, boat stats, logging and debug turned on. Each test types commands
 * and then polls the boat state from Harness.boat(2) until the true wind angle or course comes
 * into a range, so a test passes only once the server's boat has really turned. The tests share
 * that one boat and so start from wherever the one before left it.
 */
package autoPilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The steering commands, typed in AutoPilot's window, checked on the stand-in's boat (race 2,
 * wind from the north). Boat data, boat stats, log and debug files are on.
 */
public class SteeringTest {
	static Harness ap;
	/**
	 * The log and debug file names carry the race id and the user name, and they sit in the
	 * working folder.
	 */
	static Path log = Paths.get(System.getProperty("user.dir"), "autoPilot_2_sol.log");
	static Path debugLog = Paths.get(System.getProperty("user.dir"), "autoPilot_2_sol_debug.log");

	@BeforeClass
	public static void start() throws Exception {
		// Both files are deleted before the run, so the log checks see only this run's lines.
		Files.deleteIfExists(log);
		Files.deleteIfExists(debugLog);
		Harness.startStandIn(60);
		ap = Harness.logOn(Harness.ini("steer.ini", "race_id=2", "usePerformanceLoss=true", "boatData=true", "boatStats=true",
				"logging=true", "debug=true"));
		ap.awaitWait("pauseGUI");
	}

	static double twa() throws Exception {
		// The boat's TWA arrives in radians; in degrees, port is negative and starboard positive.
		return Math.toDegrees(Harness.boat(2).twa);
	}

	static void awaitTwa(double from, double to) {
		Harness.waitFor("TWA between " + from + " and " + to, () -> {
			try {
				return twa() > from && twa() < to;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void maxVmgHoldsTheGivenOrCurrentTack() throws Exception {
		ap.command("MU,P");
		// The range of -50 to -42 is the upwind max-VMG angle on port.
		awaitTwa(-50, -42);
		ap.command("MD");
		ap.awaitFeedback("No P or S parameter provided. Staying on port");
		// MD with no tack given stays on port, so the TWA goes to the downwind range on the
		// negative side.
		awaitTwa(-160, -145);
		ap.command("MU,S");
		awaitTwa(42, 50);
	}

	@Test
	public void tackAndGybeOntoMaxVmg() throws Exception {
		ap.command("TT,-60");
		awaitTwa(-61, -59);
		// TM tacks onto upwind max VMG on starboard; GM then gybes onto downwind max VMG on port.
		ap.command("TM");
		awaitTwa(42, 50);
		ap.command("GM");
		awaitTwa(-160, -145);
	}

	@Test
	public void courseAndTwaChange() throws Exception {
		ap.command("CC,80");
		Harness.awaitCourse(2, 80);
		ap.command("TT,-100");
		// The band is only 0.02 degrees wide because TT asks for one exact TWA.
		awaitTwa(-100.01, -99.99);
		// A value that is not a number is refused and the loop takes the next command
		ap.command("CC,abc");
		ap.awaitFeedback("CC command invalid. For input string: \"abc\"");
		ap.command("CC");
		ap.awaitFeedback("CC command invalid. Missing paramater");
		ap.command("TT");
		ap.awaitFeedback("TT command invalid. Missing paramater");
	}

	@Test
	public void performanceLossPlan() throws Exception {
		// CP and TP change course or TWA with the performance-loss plan, and each reports that
		// before turning.
		ap.command("CP,220");
		ap.awaitFeedback("Using performance loss for change of course cc 220");
		Harness.awaitCourse(2, 220);
		ap.command("TP,-120");
		ap.awaitFeedback("Using performance loss for change of course twa -120");
		awaitTwa(-120.01, -119.99);
	}

	@Test
	public void markOnStarboardAndPortMaxVmg() throws Exception {
		currentBoatInfo boat = Harness.boat(2);
		// A mark 2 nm upwind, a little east of north of the boat
		double lat = boat.lat + 2.0 / 60.0;
		double lon = boat.lon + 0.3 / 60.0;
		ap.command("+M," + lat + "," + lon);
		awaitTwa(42, 50);
		ap.command("-M," + lat + "," + lon);
		awaitTwa(-50, -42);
	}

	@Test
	public void stopEndsTheSteeringThread() throws Exception {
		ap.command("MU,S");
		// The thread is detected by its stack: any live thread with a frame in a class whose name
		// starts "autoPilot.steer".
		Harness.waitFor("steering thread", () -> steering());
		ap.command("PS");
		ap.awaitFeedback("Processing threads stopped");
		Harness.waitFor("no steering thread", () -> !steering());
	}

	static boolean steering() {
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> stack.length > 0
				&& java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("autoPilot.steer")));
	}

	@Test
	public void boatDataCsvAndStats() throws Exception {
		Path csv = Harness.dir.resolve("boat.csv");
		// Row 1 of the CSV is waited on until it changes, so the values compared were written
		// after the test began; column 1 is the latitude and column 7 the TWD in degrees.
		Harness.waitFor("boat data CSV", () -> Files.exists(csv));
		String first = Files.readAllLines(csv).get(1);
		Harness.waitFor("a newer boat line", () -> {
			try {
				return !Files.readAllLines(csv).get(1).equals(first);
			} catch (Exception e) {
				return false;
			}
		});
		String[] values = Files.readAllLines(csv).get(1).split(",");
		currentBoatInfo boat = Harness.boat(2);
		assertEquals(boat.lat, Double.parseDouble(values[1]), 0.01);
		assertEquals(Math.toDegrees(boat.twd), Double.parseDouble(values[7]), 0.01);
		ap.awaitFeedback("***** BOAT STATS *****");
	}

	@Test
	public void logAndDebugFiles() throws Exception {
		ap.command("MD,S");
		Harness.waitFor("boat lines in the log", () -> {
			try {
				return Files.readAllLines(log).size() > 2;
			} catch (Exception e) {
				return false;
			}
		});
		// The second line of the log must be the boat header.
		assertEquals(logFile.BOAT_HEADER, Files.readAllLines(log).get(1));
		assertTrue(Files.readString(debugLog).contains("Debug started for sol in race 2"));
	}
}
