/*
 * Downloads the current SOL weather forecast as a local .grb file and, when init.waitForGrib is
 * set, keeps waiting for and downloading each newer one. Each pass of run reads the race info XML
 * to learn the weather path and stores it in init.weatherURL, where weatherInfo.getWeatherURL
 * needs it to fetch the full forecast URL and its last-updated stamp. run then names the local
 * file after that URL and passes the URL to downloadGribFile. waitForGrib sleeps until the next
 * expected release and polls weatherInfo until the stamp and URL change. The loop ends only by a
 * return or an exception.
 */
package renvoRa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class getGribFile implements Runnable {
	
	/**
	 * fileStem, filePath and inFileName are written by both run and waitForGrib.
	 */
	String fileStem;
	String filePath;
	String inFileName;
	String token;
	URLConnection url;
	String URLString;
	/**
	 * The forecast URL percent-encoded, ready to go into the query string of downloadGribFile.
	 */
	String BrainaidURL;
	initialise init;
	Gui window;

	/**
	 * The token is sent with the race info request; weatherInfo reads init.token, not this field.
	 */
	public getGribFile(initialise init, String token, Gui window) {
		this.init = init;
		this.token = token;
		this.window = window;
	}

	@Override
	public void run() {
		// Installs a JVM-wide cookie store that accepts every cookie, so later URL connections
		// from any class send back cookies the servers set.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		
		weatherInfo wi = new weatherInfo();
		
		try {
			while (true) {
				String weatherURL = "error";
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs from the downloaded XML
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				URLString = "http://www.sailonline.org/webclient/webclient/auth_raceinfo_" + init.race_id
						+ ".xml?token=" + token;
				url = new URL(URLString).openConnection();
				
				window.addOutputLine("Getting race information " + init.username + " for race " + init.race_id);
				
				Document doc = db.parse(url.getInputStream());
				NodeList xml = doc.getDocumentElement().getElementsByTagName("weatherurl");
				// Without a weatherurl element there is nothing to download, so run ends instead
				// of looping.
				if (xml.getLength() == 0) {
					window.addOutputLine("No weather information for race " + init.race_id);
					return;
				}
	
				Node n = xml.item(0);
				NodeList nodes = n.getChildNodes();
				// An empty weatherurl element has no child, so item(0) is null and getNodeValue
				// throws NullPointerException.
				weatherURL = nodes.item(0).getNodeValue();
				
				// getWeatherURL builds its request from init.weatherURL, so this must be stored
				// before that call.
				init.weatherURL = weatherURL;
				String lastUpdated = " ";
				String fullWeatherURL = " ";
							
				// Also fills wi.lastUpdated and wi.fullWeatherURL; after a failed fetch these
				// still hold the earlier values, or null on the first pass.
				fullWeatherURL = wi.getWeatherURL(init,window);
								
				lastUpdated = wi.lastUpdated;
				init.lastUpdated = wi.lastUpdated;
				
				BrainaidURL = URLEncoder.encode(fullWeatherURL,"UTF-8");
				URI uri = new URI(fullWeatherURL);
                
                // The local name is the last path segment up to its first dot: a path ending in
                // /abc123.grb gives abc123.grb in the working directory. A segment with no dot
                // makes indexOf return -1 and substring throw StringIndexOutOfBoundsException,
                // which the catch below does not list.
                String[] segments = uri.getPath().split("/");
				
                fileStem = segments[segments.length-1];
                fileStem = fileStem.substring(0,fileStem.indexOf('.'));
                
                init.GribFileName = fileStem;
                                
				filePath = System.getProperty("user.dir");
		
				inFileName = filePath + System.getProperty("file.separator") + fileStem + ".grb";
				File f = new File (inFileName);
				
				
				// An existing file of that name counts as already downloaded, so a forecast is
				// fetched once even though the loop returns here after every wait.
				if (!f.exists())
				{
					init.lastUpdated = lastUpdated;
					// The settings, including the new lastUpdated, are saved before the download
					// starts.
					init.writeValues(window);	
	
					if (!downloadGribFile(BrainaidURL, inFileName, window))
					{
						// Failed to download Grib file
						inFileName = null;
						init.GribFileName = null;
						return;
					}
				
				}
				else
				{
			     	window.addOutputLine("Grib file " + inFileName + " exists. Not downloaded.");
					init.lastUpdated = lastUpdated;
				}
				
				init.writeValues(window);
				
				// With waitForGrib false the loop repeats at once, with no pause.
				if (init.waitForGrib )
				{
					// Wait for the next SOL Grib file and download it
					inFileName = waitForGrib(init, fullWeatherURL, wi, window);
					
					// Null means the wait was interrupted or a date or URL could not be parsed.
					if (inFileName == null) {
						init.GribFileName = null;
						return;
					}
					
					// Download the new forecast, not the one before it
					BrainaidURL = URLEncoder.encode(wi.fullWeatherURL, "UTF-8");
					if (!downloadGribFile(BrainaidURL, inFileName, window))
					{
						// Failed to download Grib file
						inFileName = null;
						init.GribFileName = null;
						return;
					}
				}
			}
		} catch (SAXException | ParserConfigurationException | IOException | URISyntaxException e) {
			// Only these checked exceptions are caught; unchecked ones leave run uncaught.
			e.printStackTrace();
			inFileName = null;
			return;
		}

	}

	/**
	 * Blocks until SOL publishes a forecast newer than init.lastUpdated whose URL differs from
	 * LastfullWeatherURL, then returns its local .grb path, or null on interrupt or parse failure.
	 * It leaves wi holding the new URL and stamp, which run downloads next.
	 */
	public String waitForGrib(initialise init, String LastfullWeatherURL, weatherInfo wi, Gui window) {

		// Routine to wait for new grib file to be generated
		TimeZone tz = TimeZone.getTimeZone("GMT + 0");
		
		// setDefault changes the time zone for the whole JVM, including Calendar.getInstance and
		// the SimpleDateFormat created next.
		TimeZone.setDefault(tz);
		Calendar last = new GregorianCalendar(tz);
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date dateLast = null;
		Date dateNext = new Date();
		String lastUpdated = " ";
		String fullWeatherURL = " ";
		boolean waitingFinished = false;
		// Hours of the daily forecast releases in ascending order; the search below depends on
		// that order.
		int[] downLoadHour = { 4, 10, 16, 22 };

		try {
			// Last downloaded Grib file
			dateLast = df.parse(init.lastUpdated);
			// time now
			Date now = Calendar.getInstance().getTime();
			last.setTime(dateLast);
			
			int downloadIndex = 0;
			int currentHour=last.get(Calendar.HOUR);
			// Work out the expected hour which will trigger a download when waiting for next downloaded grib file.
			if (currentHour < (downLoadHour[3]))
			{
				for (int i = 0;i<3; i++) {
					if ((currentHour>=downLoadHour[i])&&(currentHour<downLoadHour[i+1]))
					{
						downloadIndex = i + 1 ;
					}
				
				}
			}
			else
			{
				downloadIndex = 0;
			}

			last.set(Calendar.HOUR, downLoadHour[downloadIndex]);
			// Release times are 24 minutes past the hour
			last.set(Calendar.MINUTE,24);
			last.set(Calendar.SECOND, 0);

			window.addOutputLine("Expecting Grib at : " + last.getTime());

			dateNext = last.getTime();

			// Milliseconds until the expected release; if already past, the sleeping loop is
			// skipped.
			long timeDifference = dateNext.getTime() - now.getTime();
			long timeLeft = timeDifference;
			init.writeValues(window);

			if (timeLeft < 0)
			{
				waitingFinished = true;
			}
			
			// One-minute sleeps allow progress reports: a timeLeft of 150000 prints 2 minutes, and
			// after three sleeps it is -30000 and waiting ends.
			int delay = 60000;

			while (!waitingFinished) {
				
				window.addOutputLine("Waiting for next Grib - expected in " + timeLeft / delay
						+ " minutes. " + Calendar.getInstance().getTime());
				
				try {
					TimeUnit.MILLISECONDS.sleep(delay);
				} catch (InterruptedException e) {
					inFileName = null;
					return null;
				}
				timeLeft -= delay;
				if (timeLeft < 0) {
					waitingFinished = true;
				}

			}
			// Next file should be available, so now check every 30 seconds to
			// see if last updated has changed
			delay = 30000;
			waitingFinished = false;
			
			while (!waitingFinished) {
					
				// Refetches the weather XML each poll; if the fetch fails wi keeps its old values,
				// so no change is seen.
				fullWeatherURL = wi.getWeatherURL(init, window);
					dateLast = df.parse(init.lastUpdated);
					// get the last updated date from the read values
					Date dateRead = df.parse(wi.lastUpdated);

					// Negative when the fetched stamp is later than the stored one; a newer stamp
					// with the same URL keeps polling.
					timeDifference = dateLast.getTime() - dateRead.getTime();
					// should be < 0 if a new file is available
					// and the file is different
					if (timeDifference < 0 & !fullWeatherURL.equals(LastfullWeatherURL)) {
						waitingFinished = true;
					} else {
						window.addOutputLine("New grib has not arrived. Checking again in " + delay / 1000 + " seconds. "
								+ Calendar.getInstance().getTime());
						try {
							TimeUnit.MILLISECONDS.sleep(delay);
						} catch (InterruptedException e) {
							inFileName = null;
							return null;
						}
					} 
				}
			
			URI uri = new URI(fullWeatherURL);
			String[] segments = uri.getPath().split("/");
			fileStem = segments[segments.length - 1];
			fileStem = fileStem.substring(0,fileStem.indexOf('.'));
							
			filePath = System.getProperty("user.dir");
			inFileName = filePath + System.getProperty("file.separator") + fileStem + ".grb";
		} catch ( URISyntaxException | ParseException e) {
			e.printStackTrace();
			// On failure the settings are reloaded from the ini file and lastUpdated is then
			// overwritten with a single space.
			init.readValues(init.iniFileName, window);
			init.lastUpdated = lastUpdated;
			inFileName = null;
			
			return null;
		}
		// Need to assign the weather URl last updated back to the initialise class
		init.lastUpdated = wi.lastUpdated;
		
		return inFileName;
	}
	
	/**
	 * Fetches the file through the download service, which takes the encoded SOL forecast URL as
	 * its url parameter, and writes the body to inFileName, replacing any file there.
	 */
	public static boolean downloadGribFile (String BrainaidURL, String inFileName, Gui window) {
	
	try {
	         String URLString = "http://sol.brainaid.de/sailonline/toolbox/download-grib.php?url="+BrainaidURL;
	         
			 URLConnection url = new URL(URLString).openConnection();
			 window.addOutputLine("Downloading grib "+inFileName);
		     window.addOutputLine("Using URL "+URLString);
		     // transferTo passes a broken transfer on, where the channel copy kept what it had
		     try (InputStream in = url.getInputStream();
		          FileOutputStream fos = new FileOutputStream(inFileName)) {
		         in.transferTo(fos);
		         fos.flush();
		     }
		     return true;
			} catch (IOException e) {
				// The try-with-resources block has already closed the output stream here; if the
				// file was never created, delete just returns false.
				e.printStackTrace();
				// A part-written file would pass for a downloaded one at the next run
				new File(inFileName).delete();
				return false;
			}
	}
}
