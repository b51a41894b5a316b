package autoPilot;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * One dashboard (delay) command, and the calls that list, send and delete them on the server.
 * The Delay Commands area and DC files hold one command a line, in the form
 * yyyy/MM/dd HH:mm:ss,cc|twa,degrees (UTC, as startTime).
 */
public class DCFactory {
	/**
	 * When the command is due, in epoch milliseconds.
	 */
	long timeStamp;
	/**
	 * cc (course) or twa.
	 */
	String command;
	/**
	 * Course or TWA in radians.
	 */
	double value;

	static final String DC_URL = "http://www.sailonline.org/webclient/";
	static final String DC_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/**
	 * The server's list of the commands still to come, or null when it cannot be read.
	 */
	public static Document getDCList(String token) {
		try {
			return SOLConnection.getDocument(new URL(DC_URL + "dcs.xml?token=" + token).openConnection());
		} catch (IOException | ParserConfigurationException | SAXException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the server's list and shows it in the Delay Commands area.
	 */
	public static ArrayList<DCFactory> loadDCArray(String token, Gui window) {
		ArrayList<DCFactory> DClist = new ArrayList<DCFactory>();
		Document doc = getDCList(token);
		if (doc == null) {
			window.addOutputLine("Could not read the delay commands");
			return DClist;
		}
		String[] commands = SOLConnection.getElementList(doc, "cmd", "type");
		String[] values = SOLConnection.getElementList(doc, "cmd", "value");
		String[] times = SOLConnection.getElementList(doc, "cmd", "time");
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < commands.length; i++) {
			DCFactory dc = new DCFactory();
			dc.command = commands[i];
			dc.value = Double.parseDouble(values[i]);
			dc.timeStamp = (long) (Double.parseDouble(times[i]) * 1000);
			DClist.add(dc);
			text.append(new SimpleDateFormat(DC_FORMAT).format(new Date(dc.timeStamp)) + "," + dc.command + ","
					+ String.format(Locale.ROOT, "%.3f", Math.toDegrees(dc.value)) + System.getProperty("line.separator"));
		}
		window.addDCLine(text.toString(), false);
		window.addOutputLine(DClist.size() + " delay commands loaded");
		return DClist;
	}

	/**
	 * Sends the first n commands, each delay[i] hours from now (0 or less means now), and sleeps
	 * sleepMs[i] after each where it is above 0. An interrupt during a sleep is thrown.
	 */
	public static void setDCList(String token, String[] command, double[] value, double[] delay, int n, long[] sleepMs, Gui window) throws Exception {
		for (int i = 0; i < n; i++) {
			String result = post("command.xml", token, "type=" + command[i] + "&value=" + String.format(Locale.ROOT, "%.6f", value[i])
					+ "&delay=" + String.format(Locale.ROOT, "%.6f", delay[i]));
			window.addOutputLine("DC " + command[i] + " " + String.format("%.3f", Math.toDegrees(value[i])) + " in "
					+ String.format("%.4f", delay[i]) + " hours : " + result);
			if (sleepMs[i] > 0) {
				Thread.sleep(sleepMs[i]);
			}
		}
	}

	public static void deleteDClist(String token, String[] ids, Gui window) throws Exception {
		for (String id : ids) {
			window.addOutputLine("DC " + id + " deleted : " + post("command_delete.xml", token, "id=" + id));
		}
	}

	/**
	 * Reads the commands typed in the Delay Commands area.
	 */
	public static ArrayList<DCFactory> loadDCTextArea(Gui window) {
		return parseLines(Arrays.asList(window.DCArea.getText().split("\\R")), window);
	}

	/**
	 * Reads the commands of a DC file chosen by the user; none when the choice is cancelled.
	 */
	public static ArrayList<DCFactory> loadDC(Gui window) {
		File selectedFile = MyFileChooser.chooseFile("AutoPilot - Select a delay command file", "Delay Command Files", new String[] {"txt"}, "");
		if (selectedFile == null) {
			return new ArrayList<DCFactory>();
		}
		try {
			window.addOutputLine("Reading delay commands from " + selectedFile);
			return parseLines(Files.readAllLines(selectedFile.toPath()), window);
		} catch (IOException e) {
			window.addOutputLine("Cannot read " + selectedFile);
			return new ArrayList<DCFactory>();
		}
	}

	/**
	 * Blank lines are passed over; a line that cannot be read is reported and skipped.
	 */
	private static ArrayList<DCFactory> parseLines(List<String> lines, Gui window) {
		ArrayList<DCFactory> DClist = new ArrayList<DCFactory>();
		for (String line : lines) {
			if (line.isBlank()) {
				continue;
			}
			String[] fields = line.split(",");
			try {
				if (fields.length != 3 || !fields[1].trim().matches("cc|twa")) {
					throw new ParseException(line, 0);
				}
				DCFactory dc = new DCFactory();
				dc.timeStamp = new SimpleDateFormat(DC_FORMAT).parse(fields[0].trim()).getTime();
				dc.command = fields[1].trim();
				dc.value = Math.toRadians(Double.parseDouble(fields[2].trim()));
				DClist.add(dc);
			} catch (ParseException | NumberFormatException e) {
				window.addOutputLine("Delay command not understood, skipped : " + line);
			}
		}
		return DClist;
	}

	private static String post(String page, String token, String body) throws IOException, ParserConfigurationException, SAXException {
		HttpURLConnection connection = (HttpURLConnection) new URL(DC_URL + page + "?token=" + token).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return SOLConnection.getDocument(connection).getDocumentElement().getTextContent();
	}
}
