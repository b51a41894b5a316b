/*
 * SolStandIn: a plain stand-in for the SOL sailing server's web API and for the brainaid grib
 * converter, so that AutoPilot and renvoRa can run on this machine. It is not the game: it keeps
 * two races with one boat each and one account, and moves the boats by a simple rule.
 *
 *   java stubs/SolStandIn.java [port [forecast interval in seconds]]   (defaults 8088 and 60)
 *
 * The programs reach it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so every URL in
 * their code stays as it is: it answers each request by its path, whatever host the URL names,
 * and prints one line for each request it receives. Angles on the wire are radians, sog knots,
 * tws m/s, times UTC.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class SolStandIn {

	static final String USERNAME = "sol";
	static final String PASSWORD = "sol";
	/** Wind speeds of the polar, m/s. */
	static final double[] POLAR_TWS = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 25, 30};
	/** Efficiency regained per second after a turn. */
	static final double RECOVERY_PER_SECOND = 0.002;

	static long started;
	static long forecastMillis;
	static final Map<Integer, Race> races = new HashMap<>();
	static final Map<String, Race> tokens = new HashMap<>();
	static int nextCommandId = 1;

	static class Race {
		int id;
		String name;
		Boat boat;

		Race(int id, String name, Boat boat) {
			this.id = id;
			this.name = name;
			this.boat = boat;
		}
	}

	static class Command {
		int id;
		String type;
		double value;
		double time;
	}

	static class Boat {
		double lat, lon, cog, twa, tws, twd, eff = 1.0, time;
		final List<Command> commands = new ArrayList<>();

		Boat(double lat, double lon, double cogDegrees, double twdDegrees, double tws) {
			this.lat = lat;
			this.lon = lon;
			this.tws = tws;
			twd = Math.toRadians(twdDegrees);
			cog = Math.toRadians(cogDegrees);
			twa = fold(twd - cog);
			time = now();
		}

		double sog() {
			return speed(Math.toDegrees(Math.abs(twa)), tws) * eff;
		}

		/** Applies the commands due by t in time order, moving the boat between them. */
		void advance(double t) {
			commands.sort(Comparator.comparingDouble(c -> c.time));
			while (!commands.isEmpty() && commands.get(0).time <= t) {
				Command c = commands.remove(0);
				move(c.time);
				apply(c);
			}
			move(t);
		}

		void move(double t) {
			double dt = t - time;
			if (dt <= 0) {
				return;
			}
			double arc = sog() * dt / 3600.0 / 60.0; // nautical miles to degrees of latitude
			lat += arc * Math.cos(cog);
			lon += arc * Math.sin(cog) / Math.cos(Math.toRadians(lat));
			eff = Math.min(1.0, eff + RECOVERY_PER_SECOND * dt);
			time = t;
		}

		/** cc sets the course, twa the TWA; a turn costs efficiency as the client's model says. */
		void apply(Command c) {
			double oldTwa = twa;
			if (c.type.equals("cc")) {
				cog = normalise(c.value);
				twa = fold(twd - cog);
			} else {
				twa = fold(c.value);
				cog = normalise(twd - twa);
			}
			double drop = Math.abs(fold(twa - oldTwa)) / 25.0;
			if (Math.signum(twa) != Math.signum(oldTwa)) {
				drop += speed(Math.toDegrees(Math.abs(twa)), tws) / 200.0;
			}
			eff = Math.max(0.0, eff - drop);
		}
	}

	/** Boat speed in knots: one hump per wind speed, highest at TWA 110, zero head to wind. */
	static double speed(double twaDegrees, double tws) {
		return 16.0 * (1.0 - Math.exp(-tws / 8.0)) * Math.sin(Math.PI * twaDegrees / 220.0);
	}

	/** Folds an angle into (-pi, pi]. */
	static double fold(double a) {
		a = normalise(a);
		return a > Math.PI ? a - 2 * Math.PI : a;
	}

	/** Puts an angle into [0, 2 pi). */
	static double normalise(double a) {
		a %= 2 * Math.PI;
		return a < 0 ? a + 2 * Math.PI : a;
	}

	static double now() {
		return System.currentTimeMillis() / 1000.0;
	}

	static String number(double x) {
		return String.format(Locale.ROOT, "%.6f", x);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		forecastMillis = (args.length > 1 ? Integer.parseInt(args[1]) : 60) * 1000L;
		started = System.currentTimeMillis();
		races.put(1, new Race(1, "Stand-in Race One", new Boat(50.0, -1.0, 90, 225, 9.0)));
		races.put(2, new Race(2, "Stand-in Race Two", new Boat(43.0, 5.0, 60, 0, 6.0)));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", SolStandIn::handle);
		server.start();
		System.out.println("SOL stand-in on port " + port + ", a new forecast every " + forecastMillis / 1000 + " s");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery(), "[;&]");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = parameters(body, "&");
		System.out.println("stand-in: " + exchange.getRequestMethod() + " " + path + " " + query + (body.isEmpty() ? "" : " " + form));
		String answer;
		Race race = tokens.get(query.get("token"));
		if (race != null) {
			race.boat.advance(now());
		}
		if (path.equals("/webclient/races.xml")) {
			answer = racesXml();
		} else if (path.equals("/webclient/authenticate.xml")) {
			answer = authenticate(query);
		} else if (path.equals("/sailonline/toolbox/download-grib.php")) {
			answer = "GRIB placeholder from the SOL stand-in for forecast " + query.get("url") + "\n";
		} else if (race == null) {
			answer = "<error>unknown token</error>";
		} else if (path.equals("/webclient/webclient/auth_raceinfo_" + race.id + ".xml")) {
			answer = raceInfo(race);
		} else if (path.equals("/webclient/boat_" + race.id + ".xml")) {
			Boat b = race.boat;
			answer = "<boat><lat>" + number(b.lat) + "</lat><lon>" + number(b.lon) + "</lon><cog>" + number(b.cog)
					+ "</cog><sog>" + number(b.sog()) + "</sog><twa>" + number(b.twa) + "</twa><tws>" + number(b.tws)
					+ "</tws><twd>" + number(b.twd) + "</twd><efficiency>" + number(b.eff) + "</efficiency></boat>";
		} else if (path.equals("/webclient/weatherinfo_" + race.id + ".xml")) {
			answer = weatherInfo(race);
		} else if (path.equals("/webclient/dcs.xml")) {
			StringBuilder xml = new StringBuilder("<dcs>");
			for (Command c : race.boat.commands) {
				xml.append("<cmd><id>" + c.id + "</id><type>" + c.type + "</type><value>" + number(c.value) + "</value><time>"
						+ number(c.time) + "</time></cmd>");
			}
			answer = xml.append("</dcs>").toString();
		} else if (path.equals("/webclient/command.xml")) {
			answer = addCommand(race.boat, form);
		} else if (path.equals("/webclient/command_delete.xml")) {
			boolean removed = race.boat.commands.removeIf(c -> String.valueOf(c.id).equals(form.get("id")));
			answer = removed ? "<result>ok</result>" : "<error>no command " + form.get("id") + "</error>";
		} else {
			answer = "<error>unknown request " + path + "</error>";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> parameters(String text, String separator) {
		Map<String, String> map = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split(separator)) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	static String racesXml() {
		StringBuilder xml = new StringBuilder("<races>");
		for (Race r : races.values()) {
			xml.append("<race><id>" + r.id + "</id><name>" + r.name + "</name></race>");
		}
		return xml.append("</races>").toString();
	}

	static String authenticate(Map<String, String> query) {
		Race race = null;
		try {
			race = races.get(Integer.parseInt(query.getOrDefault("race_id", "")));
		} catch (NumberFormatException e) {
			// no such race
		}
		if (race == null || !USERNAME.equals(query.get("username")) || !PASSWORD.equals(query.get("password"))) {
			return "<auth><error>wrong username, password or race</error></auth>";
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, race);
		return "<auth><token>" + token + "</token></auth>";
	}

	static String raceInfo(Race race) {
		StringBuilder twa = new StringBuilder();
		StringBuilder bs = new StringBuilder();
		for (int a = 0; a <= 180; a++) {
			twa.append(a == 0 ? "" : " ").append(a);
			bs.append(a == 0 ? "" : ";");
			for (int w = 0; w < POLAR_TWS.length; w++) {
				bs.append(w == 0 ? "" : " ").append(String.format(Locale.ROOT, "%.3f", speed(a, POLAR_TWS[w])));
			}
		}
		StringBuilder tws = new StringBuilder();
		for (int w = 0; w < POLAR_TWS.length; w++) {
			tws.append(w == 0 ? "" : " ").append(String.format(Locale.ROOT, "%.1f", POLAR_TWS[w]));
		}
		return "<raceinfo><id>" + race.id + "</id><name>" + race.name + "</name><boaturl>/webclient/boat_" + race.id
				+ ".xml</boaturl><weatherurl>/webclient/weatherinfo_" + race.id + ".xml</weatherurl><twa_splined>" + twa
				+ "</twa_splined><tws_splined>" + tws + "</tws_splined><bs_splined>" + bs + "</bs_splined></raceinfo>";
	}

	/** The first forecast is dated 7 hours before the start; then one each interval. */
	static String weatherInfo(Race race) {
		long k = (System.currentTimeMillis() - started) / forecastMillis;
		Date date = new Date(k == 0 ? started - 7 * 3600 * 1000L : started + k * forecastMillis);
		SimpleDateFormat shown = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		SimpleDateFormat name = new SimpleDateFormat("yyyyMMddHHmmss");
		shown.setTimeZone(TimeZone.getTimeZone("UTC"));
		name.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "<weatherinfo><last_updated>" + shown.format(date) + "</last_updated><url>http://www.sailonline.org/webclient/weather/weather_"
				+ race.id + "_" + name.format(date) + ".xml</url></weatherinfo>";
	}

	static String addCommand(Boat boat, Map<String, String> form) {
		Command c = new Command();
		c.type = form.get("type");
		try {
			c.value = Double.parseDouble(form.get("value"));
			c.time = now() + Math.max(0.0, Double.parseDouble(form.get("delay"))) * 3600.0;
		} catch (NullPointerException | NumberFormatException e) {
			return "<error>bad value or delay</error>";
		}
		if (!"cc".equals(c.type) && !"twa".equals(c.type)) {
			return "<error>unknown command type " + c.type + "</error>";
		}
		c.id = nextCommandId++;
		boat.commands.add(c);
		boat.advance(now());
		return "<result>ok</result>";
	}
}
