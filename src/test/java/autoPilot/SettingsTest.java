/*
 * Drives AutoPilot through Harness from its start to the end of the command loop: each test writes
 * an ini with Harness.ini, starts a Harness, waits for a named pause ("pauseGUIparam" while the
 * parameter tab waits for OK, "pauseGUI" while the command loop waits), then presses buttons,
 * types commands and checks window fields, the frame title and the feedback text. Field edits go
 * through SwingUtilities.invokeAndWait so they are done on the event thread before the next press
 * reads them.
 */
package autoPilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, log on, parameters, the end of the command loop and the feedback area.
 */
public class SettingsTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.startStandIn(60);
	}

	@Test
	public void withoutArgumentTheIniIsChosenAndRacesListed() throws Exception {
		Path ini = Harness.ini("chosen.ini", "recoveryTime=9");
		Harness ap = new Harness();
		// This Harness gets no ini path, so the file is picked through Harness.choose, and its
		// recoveryTime=9 line must then show in the parameter field.
		Harness.choose(ini.toFile());
		ap.awaitWait("pauseGUIparam");
		assertEquals("9", ap.window.recoveryTime.getText());
		// Two races are listed; picking the second fills race_id with 2.
		assertEquals(2, ap.window.racelist.getItemCount());
		SwingUtilities.invokeAndWait(() -> ap.window.racelist.setSelectedIndex(1));
		assertEquals("2", ap.window.race_id.getText());
	}

	@Test
	public void wrongPasswordAsksAgainThenLogsOn() throws Exception {
		Harness ap = new Harness(Harness.ini("password.ini", "password=wrong").toString());
		ap.press("paramButtonOK");
		// After the refused log-on the program returns to the parameter pause on tab 0, so the
		// password can be corrected and OK pressed again.
		ap.awaitFeedback("Could not log on as sol to race 1");
		ap.awaitWait("pauseGUIparam");
		assertEquals(0, ap.window.tabs.getSelectedIndex());
		SwingUtilities.invokeAndWait(() -> ap.window.password.setText("sol"));
		ap.press("paramButtonOK");
		ap.awaitWait("pauseGUI");
		assertEquals("AutoPilot  Boat: sol   Race: Stand-in Race One   Race ID: 1", ap.window.frame.getTitle());
	}

	@Test
	public void editedParametersAreSavedAndReadAtNextStart() throws Exception {
		Path ini = Harness.ini("saved.ini");
		Harness ap = new Harness(ini.toString());
		ap.awaitWait("pauseGUIparam");
		SwingUtilities.invokeAndWait(() -> {
			ap.window.recoveryTime.setText("7");
			ap.window.feedBackMaxRowCount.setText("321");
			ap.window.performanceLossThreshold.setText("90");
		});
		// OK saves the edited fields to the ini and X ends the loop, both before the second
		// Harness reads the same file.
		ap.press("paramButtonOK");
		ap.command("X");
		Harness next = new Harness(ini.toString());
		next.awaitWait("pauseGUIparam");
		assertEquals("7", next.window.recoveryTime.getText());
		assertEquals("321", next.window.feedBackMaxRowCount.getText());
		assertEquals(321, next.window.maxRowCount);
		// Parsed before comparing, so the saved threshold passes whether it is written as 90 or
		// 90.0.
		assertEquals(90.0, Double.parseDouble(next.window.performanceLossThreshold.getText()), 1e-9);
	}

	@Test
	public void npLogsOnToAnotherRaceAndRpChangesParameters() throws Exception {
		Harness ap = Harness.logOn(Harness.ini("np.ini"));
		ap.command("NP");
		ap.awaitWait("pauseGUIparam");
		SwingUtilities.invokeAndWait(() -> ap.window.racelist.setSelectedIndex(1));
		ap.press("paramButtonOK");
		ap.awaitWait("pauseGUI");
		assertTrue(ap.window.frame.getTitle().endsWith("Race: Stand-in Race Two   Race ID: 2"));
		// Steering now reads the new race's boat, which sails on port
		ap.command("MU");
		ap.awaitFeedback("No P or S parameter provided. Staying on port");
		ap.command("RP");
		ap.awaitWait("pauseGUIparam");
		// Never created, so WP must report it missing and load nothing.
		String missing = new File(Harness.dir.toFile(), "missing.wpt").toString();
		SwingUtilities.invokeAndWait(() -> ap.window.wayPointFile.setText(missing));
		ap.press("paramButtonOK");
		ap.command("WP");
		ap.awaitFeedback("ERROR: Waypoint file" + missing + " not found.");
		ap.awaitFeedback("No waypoints loaded. Nothing done");
	}

	@Test
	public void xEndsTheLoopAndUnknownCommandsAreIgnored() throws Exception {
		Harness ap = Harness.logOn(Harness.ini("exit.ini"));
		ap.command("ZZ");
		ap.awaitFeedback("ZZ not recognised. Ignored");
		ap.command("X");
		// Polls until the closing line appears; a failed read of the feedback counts as not yet.
		Harness.waitFor("end", () -> {
			try {
				return ap.feedback().contains("... End of autoPilot.AutoPilot");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void feedbackIsTrimmedAndMenusCopyAndPaste() throws Exception {
		Harness ap = Harness.logOn(Harness.ini("rows.ini", "maxRowCount=5"));
		// With maxRowCount 5, the four refusals and the earlier lines exceed five rows, so the
		// area must be trimmed to exactly five.
		for (int i = 0; i < 4; i++) {
			ap.command("ZZ" + i);
		}
		ap.awaitFeedback("ZZ3 not recognised");
		assertEquals(5, ap.feedback().split("\n").length);

		JPopupMenu menu = ap.window.DCArea.getComponentPopupMenu();
		// Select All and Copy take "abc"; with the caret at 3 (the end) Paste appends it, giving
		// "abcabc".
		SwingUtilities.invokeAndWait(() -> {
			ap.window.DCArea.setText("abc");
			menu.show(ap.window.DCArea, 5, 5);
			item(menu, "Select All").doClick();
			menu.show(ap.window.DCArea, 5, 5);
			item(menu, "Copy").doClick();
			ap.window.DCArea.setCaretPosition(3);
			menu.show(ap.window.DCArea, 5, 5);
			item(menu, "Paste").doClick();
		});
		assertEquals("abcabc", ap.window.DCArea.getText());
		// Cut with everything selected must leave the area empty.
		SwingUtilities.invokeAndWait(() -> {
			ap.window.DCArea.selectAll();
			menu.show(ap.window.DCArea, 5, 5);
			item(menu, "Cut").doClick();
		});
		assertEquals("", ap.window.DCArea.getText());
	}

	/**
	 * Finds the popup item by its label and fails with that label if none matches.
	 */
	static JMenuItem item(JPopupMenu menu, String text) {
		for (java.awt.Component c : menu.getComponents()) {
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text)) {
				return (JMenuItem) c;
			}
		}
		throw new AssertionError(text);
	}
}
