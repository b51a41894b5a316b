package autoPilot;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The boat's state as the server reports it. Position in degrees, angles in radians, sog in
 * knots, tws in m/s, eff the efficiency from 0 to 1. A negative twa is port tack.
 */
public class currentBoatInfo {
	double lat, lon, cog, sog, twa, tws, twd, eff;
	/**
	 * Distance loss of the manoeuvre last planned by BoatPolar.perfLoss.
	 */
	double dist_loss;

	/**
	 * Reads the boat from the boat URL of the race information. On a failure the values read
	 * before are kept.
	 */
	public void getBoatInfo(String boatURL, double timeStamp, String token) {
		try {
			Document doc = SOLConnection.getDocument(new URL("http://www.sailonline.org" + boatURL + "?token=" + token).openConnection());
			lat = Double.parseDouble(SOLConnection.getElements(doc, "lat"));
			lon = Double.parseDouble(SOLConnection.getElements(doc, "lon"));
			cog = Double.parseDouble(SOLConnection.getElements(doc, "cog"));
			sog = Double.parseDouble(SOLConnection.getElements(doc, "sog"));
			twa = Double.parseDouble(SOLConnection.getElements(doc, "twa"));
			tws = Double.parseDouble(SOLConnection.getElements(doc, "tws"));
			twd = Double.parseDouble(SOLConnection.getElements(doc, "twd"));
			eff = Double.parseDouble(SOLConnection.getElements(doc, "efficiency"));
		} catch (IOException | ParserConfigurationException | SAXException | NullPointerException e) {
			e.printStackTrace();
		}
	}
}
