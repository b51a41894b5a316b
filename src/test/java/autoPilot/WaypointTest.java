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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		// At W1 the course to W2 (due north) is sent at once, without performance loss too
		assertTrue(ap.feedback().contains("***Setting tackNow to false" + System.lineSeparator() + "DC cc 0.000 in"));

		// A command the server does not take ends the steering with a message
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // nothing listens there
		try {
			ap.command("WP");
			ap.command("");
			ap.awaitFeedback("Steering stopped. Command not sent : java.net.ConnectException");
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void lastWaypointKeepsTheCourse() throws Exception {
		// END, not the TWA 0 name, 45 m east of the boat: reached within the first check
		currentBoatInfo boat = Harness.boat(1);
		Path route = Files.writeString(Harness.dir.resolve("end.wpt"),
				String.format("END,%.6f,%.6f%n", boat.lat, boat.lon + 45.0 / (1852 * 60 * Math.cos(Math.toRadians(boat.lat)))));
		Harness ap = Harness.logOn(Harness.ini("end.ini", "wayPointFile=" + route));
		ap.command("WP");
		ap.awaitFeedback("Last waypoint processed. You are now in control");
		// No course toward 0,0 or back to the waypoint passed: every course sent is east
		Matcher course = Pattern.compile("DC cc (\\S+) in").matcher(ap.feedback());
		while (course.find()) {
			assertEquals(90.0, Double.parseDouble(course.group(1)), 1.0);
		}
		assertEquals(90.0, Math.toDegrees(Harness.boat(1).cog), 1.0);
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
