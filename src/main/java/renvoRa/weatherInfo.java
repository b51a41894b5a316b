/*
 * Fetches the SOL weather XML for the path in init.weatherURL, using init.token, and keeps the
 * text of the first last_updated and url elements in its fields for getGribFile. A missing element
 * or failed request leaves the matching field as it was, null before any successful read, so
 * callers may get the previous values.
 */
package renvoRa;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class weatherInfo {
	
	String fullWeatherURL;
	String lastUpdated;
	
	
	public String getWeatherURL(initialise init, Gui window) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try {
			// Do not resolve external entities or DTDs from the downloaded XML
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// init.weatherURL is a path taken from the race info XML, so it is appended straight
			// to the host.
			String URLString = "http://www.sailonline.org" + init.weatherURL + "?token=" + init.token;
			window.addOutputLine("Getting weather information");
			URLConnection url = new URL(URLString).openConnection();
			Document doc = db.parse(url.getInputStream());
			
			NodeList xml = doc.getDocumentElement().getElementsByTagName("last_updated");
			
			if (xml.getLength() > 0) {
				Node n = xml.item(0);
				NodeList nodes = n.getChildNodes();
				// An empty element has no child node, so item(0) is null and getNodeValue throws
				// NullPointerException, which the catch does not list.
				lastUpdated = nodes.item(0).getNodeValue();
			}

			
			xml = doc.getDocumentElement().getElementsByTagName("url");
			if (xml.getLength() > 0) {
				Node n = xml.item(0);
				NodeList nodes = n.getChildNodes();
				fullWeatherURL = nodes.item(0).getNodeValue();
			}
			
			
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
		}
		
		return fullWeatherURL;
	}
}
