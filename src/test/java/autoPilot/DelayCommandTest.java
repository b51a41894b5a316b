/*
 * Each test posts commands with its own token, starts AutoPilot through Harness with dc.ini, and
 * checks the Delay Commands area, the feedback or the boat's course. The server process is started
 * once for the class. All tests share race 1's command list on it.
 */
package autoPilot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Delay commands: the list in its area, Refresh, Set, DL from a file and DD, against the
 * stand-in's boat in race 1.
 */
public class DelayCommandTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.startStandIn(60);
	}

	/**
	 * Formats a UTC time in the DC line format; for example, -0.01 hours is 36 seconds ago, so
	 * that command is already due.
	 */
	static String at(double hoursFromNow) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() + (long) (hoursFromNow * 3600000)));
	}

	static Harness logOn() throws Exception {
		Harness ap = Harness.logOn(Harness.ini("dc.ini"));
		ap.awaitWait("pauseGUI");
		return ap;
	}

	@Test
	public void listShownAtStartAndRefreshed() throws Exception {
		Harness.postCommand(1, "cc", 123, 2);
		Harness ap = logOn();
		// Values are shown in degrees with three decimals, so 123 appears as 123.000.
		assertTrue(ap.window.DCArea.getText().contains(",cc,123.000"));
		Harness.postCommand(1, "twa", -45, 3);
		ap.click("DCRefresh");
		Harness.waitFor("refreshed list", () -> ap.window.DCArea.getText().contains(",twa,-45.000"));
	}

	@Test
	public void setButtonReplacesTheServersCommands() throws Exception {
		Harness.postCommand(1, "cc", 55, 2);
		Harness ap = logOn();
		// The first line is due at once and turns the boat to 77. The middle line is reported and
		// skipped, and the third stays on the list.
		ap.window.DCArea.setText(at(-0.01) + ",cc,77\nnot a command\n" + at(2) + ",twa,-88\n");
		ap.click("DCbutton");
		ap.awaitFeedback("Delay command not understood, skipped : not a command");
		Harness.awaitCourse(1, 77);
		String list = ap.window.DCArea.getText();
		assertTrue(list.contains(",twa,-88.000"));
		assertFalse(list.contains(",cc,55.000"));
	}

	@Test
	public void dlSetsTheCommandsOfAChosenFile() throws Exception {
		Path file = Files.writeString(Harness.dir.resolve("commands.txt"), at(-0.01) + ",cc,66\n" + at(1) + ",cc,99\n");
		Harness ap = logOn();
		// DL opens a file chooser, so main never reaches the next wait until a file is picked, and
		// command would wait for nothing.
		ap.send("DL");
		Harness.choose(file.toFile());
		ap.awaitWait("pauseGUI");
		Harness.awaitCourse(1, 66);
		assertTrue(ap.window.DCArea.getText().contains(",cc,99.000"));
	}

	@Test
	public void ddDeletesAllCommands() throws Exception {
		Harness.postCommand(1, "cc", 10, 1);
		Harness.postCommand(1, "twa", 20, 2);
		Harness ap = logOn();
		assertTrue(ap.window.DCArea.getText().contains(",twa,20.000"));
		ap.command("DD");
		ap.awaitFeedback("DC delete complete");
		assertTrue(ap.window.DCArea.getText().isBlank());
		// A fresh read from the server confirms the deletion beyond the area.
		assertTrue(DCFactory.loadDCArray(Harness.token(1), ap.window).isEmpty());
	}
}
