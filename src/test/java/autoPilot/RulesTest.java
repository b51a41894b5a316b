package autoPilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The rules the steering jobs rest on: the polar tables, max VMG, the performance-loss plan, the
 * angle folding, the geometry and the waypoint file. The boat is the stand-in's in race 1: wind
 * 9 m/s from 225 degrees, sailing 90 degrees at TWA +135 with full efficiency.
 */
public class RulesTest {
	static Gui window;
	static BoatPolar bp = new BoatPolar();
	static String token;
	static int nTWA, nTWS;

	@BeforeClass
	public static void start() throws Exception {
		Harness.startStandIn(60);
		window = new Gui("rules", new ArrayList<Race>());
		window.maxRowCount = 1000;
		token = Harness.token(1);
		Document raceInfo = SOLConnection.getDocument(new URL("http://www.sailonline.org/webclient/webclient/auth_raceinfo_1.xml?token=" + token).openConnection());
		SOLConnection SOL = new SOLConnection();
		nTWA = SOL.getNumElements(raceInfo, "twa_splined");
		nTWS = SOL.getNumElements(raceInfo, "tws_splined");
		bp.loadPolar(raceInfo, nTWA, nTWS, window);
	}

	@Test
	public void polarTablesAndMaxVmg() {
		assertEquals(181, nTWA);
		// Each speed is found at the angles where the polar column crosses it, either side of the hump
		int tws = 4; // 8 m/s
		int bs = 80; // 8.0 knots, between the speed at TWA 180 and the top of the hump
		assertTrue(bp.twa_0[bs][tws] < bp.twa_1[bs][tws]);
		assertEquals(8.0, utils.Interpolate(bp.twa, bp.tws_ms, bp.sPD, bp.twa_0[bs][tws], bp.tws_ms[tws]), 0.01);
		assertEquals(8.0, utils.Interpolate(bp.twa, bp.tws_ms, bp.sPD, bp.twa_1[bs][tws], bp.tws_ms[tws]), 0.01);
		// Max VMG against a search of the polar itself, degree by degree
		double up = 0, down = 0, best = 0, worst = 0;
		for (int a = 0; a <= 180; a++) {
			double vmg = bp.sPD[a][tws] * Math.cos(Math.toRadians(a));
			if (vmg > best) {
				best = vmg;
				up = a;
			}
			if (vmg < worst) {
				worst = vmg;
				down = a;
			}
		}
		assertEquals(up, bp.getMaxVMG(8.0, true), 1.0);
		assertEquals(down, bp.getMaxVMG(8.0, false), 1.0);
		// A speed crossed only between the last two entries is found too
		TWAtab last = utils.InterpLinearMultiMode(new double[] {1, 2, 3, 4}, new double[] {0, 10, 20, 30}, 3.5);
		assertEquals(1, last.nval);
		assertEquals(25.0, last.TWA[0], 1e-9);
	}

	/** Plans a turn to the TWA (degrees) from the stand-in's boat; returns the commands. */
	static List<String> plan(double newTWA, double threshold) {
		Initialise init = new Initialise();
		init.performanceLossThreshold = threshold;
		String[] command = new String[2];
		double[] value = new double[2];
		double[] delay = new double[2];
		double newBearing = utils.twa2Bearing(Math.toRadians(225), Math.toRadians(newTWA));
		int n = bp.perfLoss("/webclient/boat_1.xml", token, command, value, delay, newBearing, init, null, false, window);
		List<String> plan = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			plan.add(command[i] + " " + Math.round(Math.toDegrees(value[i])));
		}
		return plan;
	}

	@Test
	public void performanceLossPlan() {
		// A small turn on the same tack stays above the threshold: straight to the new course
		assertEquals(List.of("cc 105"), plan(120, 0.93));
		// Heading up 115 degrees would lose more: first head up as far as the margin allows (7 % =
		// 100 degrees), then the course
		assertEquals(List.of("cc 190", "cc 205"), plan(20, 0.93));
		// A gybe with speed to spare: bear away by the margin (2 % = 29 degrees) on this side, then the course
		assertEquals(List.of("twa 164", "cc 360"), plan(-135, 0.98));
		// A gybe without the exit speed to spare: straight to the new course
		assertEquals(List.of("cc 360"), plan(-135, 0.93));
	}

	@Test
	public void anglesFoldTheShortWayRound() {
		assertEquals(0.183, utils.bearing2twa(0.1, 6.2), 0.001);
		assertEquals(-0.183, utils.bearing2twa(6.2, 0.1), 0.001);
		assertEquals(2 * Math.PI - 0.4, utils.twa2Bearing(0.1, 0.5), 1e-9);
		assertEquals(0.183, utils.bearingDiff2(0.1, 6.2), 0.001);
		assertEquals(0.183, utils.bearingDiff2(6.2, 0.1), 0.001);
	}

	@Test
	public void distanceAndBearing() {
		assertEquals(1853.2, distance.distFrom(50, -1, 50 + 1.0 / 60, -1), 0.1);
		assertEquals(0.0, distance.azimuthFromGeo(50, -1, 51, -1, false), 1e-6);
		assertEquals(90.0, distance.azimuthFromGeo(0, 0, 0, 1, false), 1e-6);
		assertEquals(270.0, distance.azimuthFromGeo(0, 1, 0, 0, false), 1e-6);
		assertEquals(1852.0, 3600 * distance.KTS_TO_MS, 1e-9);
		assertEquals(1.0, 1852 * distance.KM_TO_NM / 1000, 1e-9);
	}

	@Test
	public void waypointFileRows() throws Exception {
		Path file = Files.writeString(Harness.dir.resolve("rows.wpt"), "+A,50.1,-1.1\n-B,50.2,-1.2,TRUE\nC,50.3,0\nD,50.4,-1.4,false\n");
		ArrayList<waypoints> list = waypoints.Load(file.toString(), window);
		assertEquals(3, list.size());
		assertTrue(list.get(0).maxVMG);
		assertEquals(1, list.get(0).twaSign);
		assertEquals(-1, list.get(1).twaSign);
		assertTrue(list.get(1).passed);
		assertFalse(list.get(2).maxVMG);
		list.get(0).passed = true;
		waypoints current = waypoints.getCurrentWaypoint(list, window);
		assertEquals("D", current.name);
		assertTrue(current.lastWP);
		assertArrayEquals(new Object[0], waypoints.Load(Harness.dir.resolve("none.wpt").toString(), window).toArray());
	}
}
