package renvoRa;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import autoPilot.SOLConnection;

/**
 * Starts renvoRa: reads the ini (the argument, else renvoRa.ini), logs on to the race when OK is
 * pressed and, with the download switch on, downloads the race's grib files on their own thread.
 */
public class RenvoRa {

	public static void main(String[] args) throws InterruptedException {
		Gui window = new Gui("renvoRa");
		initialise init = new initialise();
		init.readValues(args.length > 0 ? args[0] : "", window);

		String token = null;
		while (token == null) {
			window.okPressed = false;
			while (!window.okPressed) {
				Thread.sleep(100);
			}
			init.username = window.username.getText();
			init.password = window.password.getText();
			init.race_id = window.race_id.getText().trim();
			init.renvoRa = window.renvoRa.isSelected();
			token = getToken(init, window);
			if (token == null) {
				window.addOutputLine("Could not log on as " + init.username + " to race " + init.race_id + ". Check race_id, username and password");
			}
		}
		init.token = token;
		if (init.renvoRa) {
			new Thread(new getGribFile(init, token, window)).start();
		}
	}

	/**
	 * Returns the token the server gives for the boat and race, or null.
	 */
	static String getToken(initialise init, Gui window) {
		window.addOutputLine("Logging on and getting token as " + init.username);
		try {
			return SOLConnection.getElements(SOLConnection.getDocument(new URL("http://www.sailonline.org/webclient/authenticate.xml?username="
					+ URLEncoder.encode(init.username, StandardCharsets.UTF_8) + ";password=" + URLEncoder.encode(init.password, StandardCharsets.UTF_8)
					+ ";race_id=" + init.race_id).openConnection()), "token");
		} catch (IOException | ParserConfigurationException | SAXException e) {
			e.printStackTrace();
			return null;
		}
	}
}
