package autoPilot;

import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Test helper: the stand-in in-process on a free port, AutoPilot started as from the command
 * line, and its window driven as a user would drive it.
 */
public class Harness {
	public static Path dir;

	final Thread main;
	final Gui window;

	/**
	 * Starts the stand-in and points Java's HTTP proxy setting at it, as the README's commands do.
	 */
	public static void startStandIn(int forecastSeconds) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Class.forName("SolStandIn").getMethod("main", String[].class).invoke(null, (Object) new String[] {"" + port, "" + forecastSeconds});
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		dir = Files.createTempDirectory("autoPilotTest");
	}

	/**
	 * An ini file of the test defaults with the given key=value lines replacing them.
	 */
	public static Path ini(String name, String... lines) throws Exception {
		Map<String, String> values = new LinkedHashMap<>();
		for (String line : ("race_id=1,username=sol,password=sol,commandDriven=true,chooseFile=false,confirmWPlist=false,"
				+ "startTime=2020/01/01 00:00:00,usePerformanceLoss=false,performanceLossThreshold=0.93,recoveryTime=1,"
				+ "extraSpeed=0.0,extraDelay=1000,logging=false,twa0WapointName=STOP,boatData=false,boatStats=false,"
				+ "boatDataFrequency=1,debug=false,maxRowCount=1000").split(",")) {
			values.put(line.split("=")[0], line.split("=")[1]);
		}
		values.put("wayPointFile", dir.resolve("route.wpt").toString());
		values.put("boatDataCSV", dir.resolve("boat.csv").toString());
		for (String line : lines) {
			values.put(line.split("=")[0], line.substring(line.indexOf('=') + 1));
		}
		StringBuilder text = new StringBuilder();
		values.forEach((key, value) -> text.append(key + "=" + value + "\n"));
		return Files.writeString(dir.resolve(name), text);
	}

	/** A token of the test's own for the race. */
	public static String token(int race) throws Exception {
		return SOLConnection.getElements(SOLConnection.getDocument(new URL("http://www.sailonline.org/webclient/authenticate.xml?username=sol;password=sol;race_id=" + race).openConnection()), "token");
	}

	/** The boat as the server has it now. */
	static currentBoatInfo boat(int race) throws Exception {
		currentBoatInfo boat = new currentBoatInfo();
		boat.getBoatInfo("/webclient/boat_" + race + ".xml", 0, token(race));
		return boat;
	}

	static void awaitCourse(int race, double degrees) {
		waitFor("course " + degrees, () -> {
			try {
				return Math.abs(Math.toDegrees(boat(race).cog) - degrees) < 0.01;
			} catch (Exception e) {
				return false;
			}
		});
	}

	/**
	 * Runs AutoPilot's main with the arguments on a thread of its own and finds its window.
	 */
	Harness(String... args) throws Exception {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		main = new Thread(() -> AutoPilot.main(args));
		main.setDaemon(true);
		main.start();
		Gui found = null;
		while (found == null) {
			Thread.sleep(100);
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof Gui && !before.contains(frame)) {
					found = (Gui) frame;
				}
			}
		}
		window = found;
	}

	/** Starts AutoPilot with the ini and presses OK on the Parameters tab. */
	static Harness logOn(Path ini) throws Exception {
		Harness ap = new Harness(ini.toString());
		ap.click("paramButtonOK");
		return ap;
	}

	/**
	 * Waits until main is waiting in the brP method of that name: its flags are cleared by then.
	 */
	void awaitWait(String method) {
		waitFor("main waiting in " + method, () -> main.getState() == Thread.State.TIMED_WAITING
				&& Arrays.stream(main.getStackTrace()).anyMatch(f -> f.getMethodName().equals(method)));
	}

	/**
	 * Presses one of the window's buttons once main waits for it: paramButtonOK or
	 * paramButtonCancel on the Parameters tab, button, DCbutton or DCRefresh on the AP Area.
	 */
	void press(String buttonField) throws Exception {
		awaitWait(buttonField.startsWith("param") ? "pauseGUIparam" : "pauseGUI");
		Field field = Gui.class.getDeclaredField(buttonField);
		field.setAccessible(true);
		AbstractButton button = (AbstractButton) field.get(window);
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** Presses the button and, on the AP Area, returns once main has taken the command. */
	void click(String buttonField) throws Exception {
		press(buttonField);
		if (!buttonField.startsWith("param")) {
			// The next wait clears the flags, unless main now waits on the Parameters tab
			waitFor("command taken", () -> !(window.buttonPressed || window.DCbuttonPressed || window.DCRefreshPressed)
					|| Arrays.stream(main.getStackTrace()).anyMatch(f -> f.getMethodName().equals("pauseGUIparam")));
		}
	}

	/** Types the command and presses OK without waiting for it to be processed. */
	void send(String text) throws Exception {
		awaitWait("pauseGUI");
		SwingUtilities.invokeAndWait(() -> window.inPutArea.setText(text));
		press("button");
	}

	/** Types the command and presses OK; returns once it has been processed. */
	void command(String text) throws Exception {
		awaitWait("pauseGUI");
		SwingUtilities.invokeAndWait(() -> window.inPutArea.setText(text));
		click("button");
	}

	/** Sends a delay command to the server with the test's own token. */
	static void postCommand(int race, String type, double degrees, double hours) throws Exception {
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL("http://www.sailonline.org/webclient/command.xml?token=" + token(race)).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write(("type=" + type + "&value=" + Math.toRadians(degrees) + "&delay=" + hours).getBytes());
		connection.getInputStream().readAllBytes();
	}

	String feedback() throws Exception {
		Field field = Gui.class.getDeclaredField("display");
		field.setAccessible(true);
		return ((javax.swing.JTextArea) field.get(window)).getText();
	}

	void awaitFeedback(String text) {
		waitFor("feedback " + text, () -> {
			try {
				return feedback().contains(text);
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Picks the file in the file chooser that is open. */
	public static void choose(File file) throws Exception {
		JFileChooser[] chooser = new JFileChooser[1];
		waitFor("file chooser", () -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof javax.swing.JDialog) {
					chooser[0] = find(((javax.swing.JDialog) w).getContentPane());
				}
			}
			return chooser[0] != null;
		});
		SwingUtilities.invokeAndWait(() -> {
			chooser[0].setSelectedFile(file);
			chooser[0].approveSelection();
		});
	}

	static JFileChooser find(java.awt.Container container) {
		for (java.awt.Component c : container.getComponents()) {
			if (c instanceof JFileChooser) {
				return (JFileChooser) c;
			}
		}
		return null;
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 60);
	}

	public static void waitFor(String what, BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				fail("interrupted");
			}
		}
	}
}
