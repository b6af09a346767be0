/*
 * RefillServer: the small working replacement for Rx 2 Go's servers, which can't be had here
 * (iphone.order-service.example, updates.pharmacy.example, pharmacy-api.example, iphone.refill-service.example
 * and each pharmacy's <nabp>.refill-service.example). It serves HTTPS on 127.0.0.1:443 under those names
 * (hosts beside it maps them here), with a self-signed certificate from the PKCS12 key store it is given.
 * Every answer is computed from its own data (data.txt beside it) and the request; orders and new web
 * accounts change that data in memory while it runs.
 * Run: java stubs/RefillServer.java stubs/data.txt <key store>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RefillServer {
	static final List<Map<String, String>> records = new ArrayList<>();
	static Path drugImage;

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\|");
			Map<String, String> record = new LinkedHashMap<>();
			record.put("type", parts[0]);
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				record.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
			records.add(record);
		}
		drugImage = Path.of(args[0]).resolveSibling("images/drug.png");

		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(args[1]), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", RefillServer::handle);
		server.start();
		System.out.println("RefillServer: listening on 127.0.0.1:443");
	}

	static void handle(HttpExchange exchange) {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			String reply;
			switch (path) {
			case "/sdiphone": reply = order(q.get("n"), q.get("d")); break;
			case "/usiphone": reply = pharmacies(q.get("n")); break;
			case "/pharmupdateiphone": reply = pharmacies(q.get("nabp")); break;
			case "/pharmlocateiphone": reply = locate(q); break;
			case "/setupAcctiphone": reply = setupAccount(host.split("\\.")[0], body.split("%7C", -1)); break;
			case "/loginiphone": reply = login(host.split("\\.")[0], body.split("%7C", -1)); break;
			case "/viewimage.aspx":
				if (find("rx", "image", q.getOrDefault("img", "")) != null) {
					exchange.getResponseHeaders().set("Content-Type", "image/png");
					send(exchange, 200, Files.readAllBytes(drugImage));
					return;
				}
				reply = null;
				break;
			default: reply = null;
			}
			System.out.println("RefillServer: " + host + path + " -> " + reply);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			send(exchange, reply == null ? 404 : 200, ((reply == null ? "not found" : reply) + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static void send(HttpExchange exchange, int status, byte[] data) throws Exception {
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	static Map<String, String> find(String type, String key, String value) {
		return all(type, key, value).stream().findFirst().orElse(null);
	}

	static List<Map<String, String>> all(String type, String key, String value) {
		return records.stream().filter(r -> r.get("type").equals(type) && value.equalsIgnoreCase(r.get(key))).collect(Collectors.toList());
	}

	static String field(Map<String, String> record, String key) {
		String value = record.getOrDefault(key, "~");
		return value.equals("~") ? "" : value;
	}

	// d: b|uuid|name|rx1^1|rx2|rx3|||#note|method~ (typed) or B|uuid|rx^1|#note|method~ (scanned); ^2: fill today
	static String order(String nabp, String d) {
		int hash = d.indexOf('#');
		String[] f = d.substring(0, hash).split("\\|", -1);
		String tail = d.substring(hash + 1);
		String note = tail.substring(0, tail.lastIndexOf('|'));
		String method = tail.substring(tail.lastIndexOf('|') + 1).replace("~", "");
		boolean typed = f[0].equals("b");
		List<String> rxs = typed ? List.of(f[3], f[4], f[5]) : List.of(f[2]);
		boolean today = rxs.get(0).endsWith("^2");
		List<String> codes = new ArrayList<>();
		for (String rx : rxs) {
			codes.add(refill(nabp, rx.replaceAll("\\^\\d$", "").trim(), typed ? f[2].trim() : null, today, note, method));
		}
		return String.join("|", codes);
	}

	// 1 accepted, 2<date> already queued, 3 expired, 4 no refills left, 0 unknown Rx, other pharmacy or wrong name
	static String refill(String nabp, String number, String name, boolean today, String note, String method) {
		Map<String, String> rx = number.isEmpty() ? null : find("rx", "rx", number);
		if (rx == null || !rx.get("nabp").equals(nabp)) {
			return "0";
		}
		if (name != null && !name.equalsIgnoreCase(find("patient", "id", rx.get("patient")).get("last"))) {
			return "0";
		}
		if (rx.get("expired").equals("1")) {
			return "3";
		}
		if (!field(rx, "queued").isEmpty()) {
			if (!today) {
				return "2" + rx.get("queued");
			}
		} else {
			int refills = Integer.parseInt(rx.get("refills"));
			if (refills < 1) {
				return "4";
			}
			rx.put("refills", String.valueOf(refills - 1));
		}
		rx.put("queued", new SimpleDateFormat("M/d/yyyy").format(new Date()));
		System.out.println("RefillServer: order at " + nabp + ": Rx " + number + ", method " + method + ", note " + note);
		return "1";
	}

	static String pharmacies(String nabps) {
		List<Map<String, String>> found = new ArrayList<>();
		for (String nabp : nabps.split("~")) {
			found.addAll(all("pharmacy", "nabp", nabp.trim()));
		}
		return found.isEmpty() ? "no store found" : json(found);
	}

	static String locate(Map<String, String> q) {
		double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
		double dist = Double.parseDouble(q.get("dist"));
		List<Map<String, String>> found = all("pharmacy", "chainKey", q.get("key")).stream()
				.filter(p -> miles(lat, lon, Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude"))) <= dist)
				.collect(Collectors.toList());
		return found.isEmpty() ? "none in range" : json(found);
	}

	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String json(List<Map<String, String>> list) {
		return list.stream().map(r -> r.entrySet().stream().filter(e -> !e.getKey().equals("type"))
				.map(e -> quote(e.getKey()) + ":" + quote(e.getValue())).collect(Collectors.joining(",", "{", "}")))
				.collect(Collectors.joining(",", "[", "]"));
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	// uuid, email, password, M/D/YYYY, spouse, children, first name, last name
	static String setupAccount(String nabp, String[] f) {
		if (f.length < 8) {
			return "The account information is incomplete.";
		}
		Map<String, String> patient = all("patient", "nabp", nabp).stream()
				.filter(p -> p.get("first").equalsIgnoreCase(f[6].trim()) && p.get("last").equalsIgnoreCase(f[7].trim()) && p.get("dob").equals(f[3]))
				.findFirst().orElse(null);
		if (patient == null) {
			return "No patient with that name and date of birth was found at this pharmacy.";
		}
		if (find("account", "email", f[1]) != null) {
			return "That E-Mail address is already in use.";
		}
		records.add(new HashMap<>(Map.of("type", "account", "email", f[1], "password", f[2], "patient", patient.get("id"))));
		return "1";
	}

	// uuid, email, password: the patient's fields joined by |, in the order PocketProfile reads them
	static String login(String nabp, String[] f) {
		if (f.length < 3 || f[1].isEmpty() || f[2].isEmpty()) {
			return "Please enter your E-Mail address and password.";
		}
		Map<String, String> account = find("account", "email", f[1]);
		if (account == null || !account.get("password").equals(f[2])) {
			return "The E-Mail address or password is incorrect.";
		}
		Map<String, String> patient = find("patient", "id", account.get("patient"));
		if (!patient.get("nabp").equals(nabp)) {
			return "This account is not registered at this pharmacy.";
		}
		String meds = all("rx", "patient", patient.get("id")).stream()
				.map(rx -> rx.get("drug") + ";" + rx.get("directions") + ";" + rx.get("image")).collect(Collectors.joining("~"));
		String doctors = all("doctor", "patient", patient.get("id")).stream()
				.map(d -> d.get("last") + "," + d.get("first") + "," + d.get("phone")).collect(Collectors.joining("~"));
		return String.join("|", patient.get("first") + " " + patient.get("last"), field(find("pharmacy", "nabp", nabp), "fax"),
				field(patient, "insurance"), field(patient, "bin"), field(patient, "pcn"), field(patient, "group"), field(patient, "insId"),
				field(patient, "allergies"), meds, doctors, field(patient, "icd"), field(patient, "phone"), field(patient, "cell"),
				patient.get("dob")) + "~";
	}
}
