package autoPilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

/**
 * Waypoint steering with WP and in waypoint mode, on the stand-in's boat in race 1 (wind from
 * the south-west, the boat sailing east at about 10 knots).
 */
public class WaypointTest {

	/** A new stand-in for each test, so each starts with the boat under way. */
	@Before
	public void start() throws Exception {
		Harness.startStandIn(60);
	}

	/**
	 * W1 about 120 m east of the boat, W2 about 100 m north of W1, then STOP, the TWA 0 name.
	 */
	static Path route(String name) throws Exception {
		currentBoatInfo boat = Harness.boat(1);
		double east = 120.0 / (1852 * 60 * Math.cos(Math.toRadians(boat.lat)));
		double north = 100.0 / (1852 * 60);
		return Files.writeString(Harness.dir.resolve(name), String.format("W1,%.6f,%.6f%nW2,%.6f,%.6f%nSTOP,%.6f,%.6f%n",
				boat.lat, boat.lon + east, boat.lat + north, boat.lon + east, boat.lat + 3 * north, boat.lon + east));
	}

	static void awaitStopped() {
		Harness.waitFor("TWA 0", () -> {
			try {
				return Harness.boat(1).twa == 0 && Harness.boat(1).sog == 0;
			} catch (Exception e) {
				return false;
			}
		}, 120);
	}

	@Test
	public void wpSteersThroughTheWaypoints() throws Exception {
		Path route = route("route.wpt");
		Harness ap = Harness.logOn(Harness.ini("wp.ini", "confirmWPlist=true"));
		ap.command("WP");
		ap.awaitFeedback("W2,  ");
		// An empty answer confirms the list
		ap.command("");
		ap.awaitFeedback("Got WP : W2");
		awaitStopped();
		ap.awaitFeedback("Last waypoint processed with TWA 0 request");
		List<String> passed = Files.readAllLines(route);
		assertTrue(passed.get(0).startsWith("W1,") && passed.get(0).endsWith(",true"));
		assertTrue(passed.get(1).startsWith("W2,") && passed.get(1).endsWith(",true"));
		assertTrue(passed.get(2).endsWith(",false"));
	}

	@Test
	public void waypointModeStartsAtStartTimeAndKeepsLogging() throws Exception {
		Path log = Paths.get(System.getProperty("user.dir"), "autoPilot_1_sol.log");
		Files.deleteIfExists(log);
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Path route = route("mode.wpt");
		Harness ap = Harness.logOn(Harness.ini("mode.ini", "commandDriven=false", "logging=true", "wayPointFile=" + route,
				"startTime=" + format.format(new Date(System.currentTimeMillis() + 5000))));
		ap.awaitFeedback("Waiting. 0 minutes to start of autoPilot");
		ap.awaitWait("pauseGUI");
		long linesAtEnd = Files.readAllLines(log).size();
		awaitStopped();
		// main has closed its part of the run; the thread's boat lines still reach the log
		assertTrue(Files.readAllLines(log).size() > linesAtEnd);
		assertEquals(3, Files.readAllLines(route).size());
	}
}
