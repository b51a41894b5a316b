package renvoRa;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A grib download that breaks off: the converter here is a socket of the test's own that sends
 * part of the file and then resets the connection.
 */
public class GribDownloadTest {

	@Test
	public void brokenDownloadLeavesNoFile() throws Exception {
		File grib = new File(Files.createTempDirectory("grib").toFile(), "weather_1_part.grb");
		try (ServerSocket server = new ServerSocket(0)) {
			Thread converter = new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getInputStream().read(new byte[8192]);
					OutputStream out = socket.getOutputStream();
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.write(new byte[5000]);
					out.flush();
					Thread.sleep(500);
					socket.setSoLinger(true, 0);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			converter.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.getLocalPort());
			assertFalse(getGribFile.downloadGribFile("forecast", grib.toString(), new Gui("renvoRa")));
			converter.join();
		}
		// The next run would take a part-written file for the forecast and not download it again
		assertFalse(grib.exists());
	}
}
