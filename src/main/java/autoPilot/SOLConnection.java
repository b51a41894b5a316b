/*
 * Talks to the SOL web client over HTTP and parses its XML replies with DOM parsers that have
 * external entity resolution switched off. getSOLToken logs in and keeps the token on this object
 * and on Initialise. getRaceInfo builds its request from that stored token, so it must come after
 * getSOLToken on the same instance. The static helpers read the text of named tags. getRaces keeps
 * a race list shared by all instances and fetches it again at most every five minutes.
 */
package autoPilot;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SOLConnection {
	String fileStem;
	String filePath;
	String inFileName;
	String token;
	URLConnection  url;
	String URLString;
	/**
	 * The static race list cache, replaced as a whole only after a successful read.
	 */
	protected static Collection<Race> races = new ArrayList<>();
	/**
	 * Starting at 0 makes the first getRaces call always fetch.
	 */
	protected static long lastRacelistUpdate = 0;
	protected final static long updateDelay = 5*1000*60; // 5 mins
	protected final static long boatUpdateDelay = 10*1000; // 10 secs




	/**
	 * Returns the token text, or "error" if the reply has no token element or the request or parse
	 * fails. A token element with no text child gives a null child and a NullPointerException,
	 * which is caught. init.token is set only when a token is found.
	 */
	public String getSOLToken(Initialise init,Gui window){
		String URLString="http://www.sailonline.org/webclient/authenticate.xml?username="+URLEncoder.encode(init.username,StandardCharsets.UTF_8)+";password="+URLEncoder.encode(init.password,StandardCharsets.UTF_8)+";race_id="+init.race_id;
		StringBuilder Sb1;
		// Preset so that every early return still gives a defined value.
		token="error";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in downloaded XML
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();    			
			url = new URL(URLString).openConnection(); 
			window.addOutputLine("Logging on and getting token as "+ init.username);   
			Document doc = db.parse(url.getInputStream());
			NodeList xml = doc.getDocumentElement().getElementsByTagName("token");
			if (xml.getLength() > 0) {
			    Node n = xml.item(0);
			    NodeList nodes = n.getChildNodes();
			    // The token is the first child node of the first token element, i.e. its text.
			    token = nodes.item(0).getNodeValue();
			    init.token=token;
			}
			Sb1 = new StringBuilder();
			Sb1.append("Token is ");
			Sb1.append(token);
			window.addOutputLine(Sb1.toString());
		} catch (IOException | ParserConfigurationException | SAXException | NullPointerException e) {
			e.printStackTrace();
			return token;
		}
		return token;
	}

	/**
	 * Uses the token field that getSOLToken stored; before that call it is null and the request
	 * carries "token=null". Returns the parsed reply, or null on any failure.
	 */
	public Document getRaceInfo(Initialise init,Gui window){
		StringBuilder Sb1;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities in downloaded XML
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();   
			URLString="http://www.sailonline.org/webclient/webclient/auth_raceinfo_"+init.race_id+".xml?token="+token;
			url = new URL(URLString).openConnection();
		    Sb1 = new StringBuilder();
	    	Sb1.append("Getting race information ");
			Sb1.append(init.username);	
			Sb1.append(" for race ");
			Sb1.append(init.race_id);
			window.addOutputLine(Sb1.toString()); 
		    Document doc = db.parse(url.getInputStream());
		    return doc;
		} catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
		return null; 
		}
	}

	/**
	 * Text of the first boaturl element, or null when there is none.
	 */
	public String getBoatURL(Document doc){
		String boatURL = null;
		NodeList xml = doc.getDocumentElement().getElementsByTagName("boaturl");
		if (xml.getLength() > 0) {
		    Node n = xml.item(0);
		    NodeList nodes = n.getChildNodes();
		    boatURL = nodes.item(0).getNodeValue();
		}
		return boatURL;
	}
	/**
	 * Counts the space-separated values in the first element named tag; returns 0 when no such
	 * element exists.
	 */
	public Integer getNumElements(Document doc,String tag){
		int numElements=0;
		String tagVal;
		NodeList xml = doc.getDocumentElement().getElementsByTagName(tag);
		if (xml.getLength() > 0) {
		    Node n = xml.item(0);
		    NodeList nodes = n.getChildNodes();
		    tagVal = nodes.item(0).getNodeValue();
		    // Spaces + 1: for "10 20 30" the length is 8 and without spaces it is 6, so 8-6+1 = 3.
		    // Each space counts, so "10  20" gives 3.
		    numElements=tagVal.length()-tagVal.replaceAll(" ", "" ).length()+1;
		}
		return numElements;
	}
	/**
	 * Reads the connection's answer as XML, without resolving external entities.
	 */
	public static Document getDocument(URLConnection connection) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder().parse(connection.getInputStream());
	}
	/**
	 * Text of the first element named tag, or null when there is none.
	 */
	public static String getElements(Document doc,String tag){
		String tagVal=null;
		NodeList xml = doc.getDocumentElement().getElementsByTagName(tag);
		if (xml.getLength() > 0) {
		    Node n = xml.item(0);
		    NodeList nodes = n.getChildNodes();
		    tagVal = nodes.item(0).getNodeValue();
		}
		return tagVal;
	}
	/**
	 * One slot per tag element; slot i gets the text of its child named node. If there are several
	 * such children the last one wins, and the slot stays null if there are none.
	 */
	public static String[] getElementList(Document doc,String tag,String node){
		String[] tagVal;
		NodeList xml = doc.getDocumentElement().getElementsByTagName(tag);
		tagVal= new String[xml.getLength()];
		for(int i = 0; i < xml.getLength(); i++) {
		    Node n = xml.item(i);
		    if(n.getNodeType() == Node.ELEMENT_NODE) {
			    NodeList nodes = n.getChildNodes();	
				for(int j = 0; j < nodes.getLength(); j++) {	
				    if (node.equals(nodes.item(j).getNodeName()))
				    	tagVal[i]=nodes.item(j).getChildNodes().item(0).getNodeValue();
				}
			}
		}
		return tagVal;
	}

	
	public static Collection<Race> getRaces() {
		// Refetches only when the cache is older than updateDelay: after a fetch at time t, calls
		// return the cached list until t+300000 ms.
		if(lastRacelistUpdate+updateDelay<System.currentTimeMillis()){
			// The list is built apart, so a failed read keeps the previous one
			Collection<Race> raceList = new ArrayList<>();
			try {

				URL url = new URL("http://www.sailonline.org/webclient/races.xml?filter=active");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// do not resolve external entities in downloaded XML
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();                    
				Document doc = db.parse(url.openStream());

				NodeList xmlRaces = doc.getDocumentElement().getElementsByTagName("race");
				for(int i = 0; i < xmlRaces.getLength(); i++) {
					Node n = xmlRaces.item(i);
					// Kept when a race has no id or name child, so such a race is still added with
					// 0 or "error".
					int raceid = 0;
					String racename = "error";
					if(n.getNodeType() == Node.ELEMENT_NODE) {
						NodeList nodes = n.getChildNodes();
						for(int j = 0; j < nodes.getLength(); j++) {
							
							if("id".equals(nodes.item(j).getNodeName())) {
								raceid = Integer.parseInt(nodes.item(j).getChildNodes().item(0).getNodeValue());
							}
							if("name".equals(nodes.item(j).getNodeName())) {
								racename = nodes.item(j).getChildNodes().item(0).getNodeValue();
							}

						}
					}
					raceList.add(new Race(raceid,racename));
				}
				races = raceList;
				// Set only on success, so after a failure the next call tries again at once.
				lastRacelistUpdate = System.currentTimeMillis();
			} catch (SAXException | ParserConfigurationException | IOException e) {
				e.printStackTrace();
			}
	

		}
		return races;
	}
	

}
