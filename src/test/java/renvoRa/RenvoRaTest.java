package renvoRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import autoPilot.Harness;

/**
 * renvoRa started as from the command line against the stand-in, which publishes a new forecast
 * every 20 seconds. The grib files land in the working folder.
 */
public class RenvoRaTest {
	static Gui window;
	static Thread main;
	static Path ini;
	static File work = new File(System.getProperty("user.dir"));

	@BeforeClass
	public static void start() throws Exception {
		for (File grib : gribs()) {
			grib.delete();
		}
		Harness.startStandIn(20);
		ini = Files.writeString(Harness.dir.resolve("renvoRa.ini"), "race_id=1\nusername=sol\npassword=wrong\nrenvoRa=true\n");
		main = new Thread(() -> {
			try {
				RenvoRa.main(new String[] {ini.toString()});
			} catch (InterruptedException e) {
				// ends the test's run
			}
		});
		main.setDaemon(true);
		main.start();
		Harness.waitFor("renvoRa window", () -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof Gui) {
					window = (Gui) frame;
				}
			}
			return window != null;
		});
		pressOK();
		Harness.waitFor("log on refused", () -> feedback().contains("Could not log on as sol to race 1"));
		SwingUtilities.invokeAndWait(() -> window.password.setText("sol"));
		pressOK();
	}

	/** Presses OK once main waits for it. */
	static void pressOK() throws Exception {
		Harness.waitFor("main waiting for OK", () -> main.getState() == Thread.State.TIMED_WAITING);
		SwingUtilities.invokeAndWait(window.button::doClick);
		Harness.waitFor("OK taken", () -> !window.okPressed || !main.isAlive());
	}

	static File[] gribs() {
		return work.listFiles((folder, name) -> name.startsWith("weather_1_") && name.endsWith(".grb"));
	}

	static String feedback() {
		try {
			Field display = Gui.class.getDeclaredField("display");
			display.setAccessible(true);
			return ((JTextArea) display.get(window)).getText();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The placeholder names the forecast it was made from: it must be the file's own. */
	static void assertOwnForecast(File grib) throws Exception {
		String stem = grib.getName().replace(".grb", "");
		assertTrue(Files.readString(grib.toPath()).contains("/webclient/weather/" + stem + ".xml"));
	}

	@Test
	public void logsOnAndDownloadsTheCurrentForecast() throws Exception {
		Harness.waitFor("first grib", () -> gribs().length > 0);
		File grib = gribs()[0];
		assertOwnForecast(grib);
		// The ini names the forecast last downloaded
		Harness.waitFor("ini saved", () -> {
			try {
				String saved = Files.readString(ini);
				return saved.matches("(?s).*lastUpdated=\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d.*")
						&& new File(work, saved.replaceAll("(?s).*GribFileName=(\\S+).*", "$1") + ".grb").exists();
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void waitsForTheNextForecastAndDownloadsIt() throws Exception {
		Harness.waitFor("second grib", () -> gribs().length > 1, 120);
		for (File grib : gribs()) {
			Harness.waitFor("grib written", () -> grib.length() > 0);
			assertOwnForecast(grib);
		}
		// The run starts again with the forecast it has: it is not downloaded twice
		Harness.waitFor("existing file kept", () -> feedback().contains("exists. Not downloaded."));
		assertEquals(2, gribs().length);
	}
}
