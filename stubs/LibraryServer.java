/*
 * Stand-in for the library's server, which cannot be reached from here: a small working
 * replacement of the services that the app calls (patroninfo/, loansandholds/, Renewloan/ under
 * DorraTiaApp.URL_BASE, and the sign-in page at DorraTiaApp.URL_LOGIN), serving the patrons, loans
 * and holds of a data file on a loopback port.
 *
 * Run: java stubs/LibraryServer.java PORT [stubs/library.txt]
 * Then URL_BASE is http://127.0.0.1:PORT/alephservice/ and URL_LOGIN http://127.0.0.1:PORT/login
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LibraryServer {

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
	static final int RENEWAL_DAYS = 14;

	static class Patron {
		String user, password, profile, serialKey, name, patronId, solisId;
		List<Loan> loans = new ArrayList<>();
		List<String[]> holds = new ArrayList<>();
	}

	static class Loan {
		String loanId, title, authors, bibsys, adm, fine;
		LocalDate due;
		boolean renewable;
	}

	final Map<String, Patron> byUser = new LinkedHashMap<>();
	final Map<String, Patron> byProfile = new HashMap<>();

	LibraryServer(Path data) throws IOException {
		LocalDate today = LocalDate.now();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("patron")) {
				Patron p = new Patron();
				p.user = f[1]; p.password = f[2]; p.profile = f[3]; p.serialKey = f[4];
				p.name = f[5]; p.patronId = f[6]; p.solisId = f[7];
				byUser.put(p.user, p);
				byProfile.put(p.profile, p);
			} else if (f[0].equals("loan")) {
				Loan l = new Loan();
				l.loanId = f[2]; l.title = f[3]; l.authors = f[4]; l.bibsys = f[5]; l.adm = f[6];
				l.due = today.plusDays(Integer.parseInt(f[7]));
				l.fine = f[8];
				l.renewable = f[9].equals("Y");
				byUser.get(f[1]).loans.add(l);
			} else if (f[0].equals("hold")) {
				byUser.get(f[1]).holds.add(Arrays.copyOfRange(f, 2, f.length));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		LibraryServer library = new LibraryServer(Path.of(args.length > 1 ? args[1] : "stubs/library.txt"));
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("LibraryServer listening on http://127.0.0.1:" + port + "/");
			while (true)
				try (Socket socket = server.accept()) {
					library.handle(new Exchange(socket));
				} catch (IOException | RuntimeException e) {
					System.err.println("LibraryServer: " + e);
				}
		}
	}

	/**
	 * One HTTP/1.1 request and its answer on a connection that closes after it. (The JDK's own
	 * server changes the case of header names, and the app looks for AuthStatus as written.)
	 */
	static class Exchange {
		final Socket socket;
		String method;
		URI uri;
		byte[] body;
		final Map<String, String> responseHeaders = new LinkedHashMap<>();

		Exchange(Socket socket) throws IOException {
			this.socket = socket;
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] requestLine = readLine(in).split(" ");
			method = requestLine[0];
			uri = URI.create(requestLine[1]);
			int length = 0;
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
				if (line.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(line.substring(15).trim());
			body = in.readNBytes(length);
		}

		static String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
				if (c != '\r')
					line.write(c);
			return line.toString(StandardCharsets.ISO_8859_1);
		}

		void respond(int code, byte[] bytes) throws IOException {
			StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n");
			responseHeaders.put("Content-Length", String.valueOf(bytes.length));
			responseHeaders.put("Connection", "close");
			responseHeaders.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
			OutputStream out = socket.getOutputStream();
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(bytes);
			out.flush();
		}
	}

	void handle(Exchange exchange) throws IOException {
		try {
			String path = exchange.uri.getPath();
			Map<String, String> query = parse(exchange.uri.getRawQuery());
			Map<String, String> body = parse(new String(exchange.body, StandardCharsets.UTF_8));
			if (path.equals("/login")) {
				signIn(exchange, body);
				return;
			}
			Patron patron = byProfile.get(query.get("profile"));
			if (patron == null) {
				refuse(exchange, 12, "Unknown profile");
			} else if (!signed(patron, query) || (exchange.method.equals("POST") && !signedBody(query, body))) {
				refuse(exchange, 2, "Invalid signature");
			} else if (path.endsWith("/patroninfo/")) {
				send(exchange, 200, "application/json", "{\"name\":" + q(patron.name) + ",\"patronid\":" + q(patron.patronId)
						+ ",\"solisid\":" + q(patron.solisId) + "}");
			} else if (path.endsWith("/loansandholds/")) {
				send(exchange, 200, "application/json", loansAndHolds(patron));
			} else if (path.endsWith("/Renewloan/")) {
				send(exchange, 200, "application/json", renew(patron, body.getOrDefault("loanstring", "")));
			} else {
				send(exchange, 404, "text/plain", "Not found");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", "Server error");
		}
	}

	/**
	 * The signature is Base64 of AES/ECB, zero padded, of the JSON of the clear values, under the
	 * first 32 characters of the patron's serial key.
	 */
	static boolean signed(Patron patron, Map<String, String> values) {
		String json = "{\"profile\":\"" + values.get("profile") + "\",\"expires\":\"" + values.get("expires")
				+ "\",\"nonce\":\"" + values.get("nonce") + "\",\"appid\":\"" + values.get("appid")
				+ "\",\"appversion\":\"" + values.get("appversion") + "\"}";
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(patron.serialKey.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"));
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			bytes = Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16);
			String expected = Base64.getEncoder().encodeToString(cipher.doFinal(bytes));
			return expected.equals(values.get("signature"));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A POST repeats the signed values in its body, as form fields.
	 */
	static boolean signedBody(Map<String, String> query, Map<String, String> body) {
		for (String name : new String[] { "signature", "profile", "expires", "nonce", "appid", "appversion" })
			if (!String.valueOf(query.get(name)).equals(body.get(name)))
				return false;
		return true;
	}

	String loansAndHolds(Patron patron) {
		StringBuilder json = new StringBuilder("{\"loans\":[");
		for (Loan l : patron.loans) {
			if (json.charAt(json.length() - 1) != '[')
				json.append(',');
			json.append("{\"loanid\":").append(q(l.loanId)).append(",\"title\":").append(q(l.title))
					.append(",\"authors\":").append(q(l.authors)).append(",\"bibsysnumber\":").append(q(l.bibsys))
					.append(",\"admnumber\":").append(q(l.adm)).append(",\"duedate\":").append(q(l.due.format(DATE)))
					.append(",\"fine\":").append(q(l.fine)).append(",\"renew\":").append(q(l.renewable ? "Y" : "N")).append('}');
		}
		json.append("],\"holds\":[");
		LocalDate today = LocalDate.now();
		for (String[] h : patron.holds) {
			if (json.charAt(json.length() - 1) != '[')
				json.append(',');
			String endHold = h[7].equals("00000000") ? h[7] : today.plusDays(Integer.parseInt(h[7])).format(DATE);
			json.append("{\"title\":").append(q(h[0])).append(",\"authors\":").append(q(h[1]))
					.append(",\"bibsysnumber\":").append(q(h[2])).append(",\"admnumber\":").append(q(h[3]))
					.append(",\"pickuplocation\":").append(q(h[4])).append(",\"status\":").append(q(h[5]))
					.append(",\"endrequestdate\":").append(q(today.plusDays(Integer.parseInt(h[6])).format(DATE)))
					.append(",\"endholddate\":").append(q(endHold)).append('}');
		}
		return json.append("]}").toString();
	}

	/**
	 * loanstring is "0=LOANID_BIBSYS&1=...". A renewable loan of this patron is due RENEWAL_DAYS
	 * later than it was, and stays so; any other is refused with reply code 0101.
	 */
	String renew(Patron patron, String loanstring) {
		StringBuilder json = new StringBuilder("[");
		for (String entry : loanstring.split("&")) {
			int eq = entry.indexOf('='), us = entry.indexOf('_');
			if (eq < 0 || us < eq)
				continue;
			String loanId = entry.substring(eq + 1, us), bibsys = entry.substring(us + 1);
			Loan loan = null;
			for (Loan l : patron.loans)
				if (l.loanId.equals(loanId) && l.bibsys.equals(bibsys))
					loan = l;
			String reply = "0101", newDue = "";
			if (loan != null && loan.renewable) {
				loan.due = loan.due.plusDays(RENEWAL_DAYS);
				reply = "0000";
				newDue = loan.due.format(DATE);
			}
			if (json.length() > 1)
				json.append(',');
			json.append("{\"bibsysnumber\":").append(q(bibsys)).append(",\"result\":{\"replycode\":").append(q(reply))
					.append(",\"newduedate\":").append(q(newDue)).append("}}");
		}
		return json.append(']').toString();
	}

	/**
	 * A plain stand-in of the sign-in service: a form; the right user and password get the page
	 * with the serial key and profile between root tags.
	 */
	void signIn(Exchange exchange, Map<String, String> form) throws IOException {
		String message = "";
		if (exchange.method.equals("POST")) {
			Patron patron = byUser.get(form.get("user"));
			if (patron != null && patron.password.equals(form.get("password"))) {
				send(exchange, 200, "text/html", "<html><body><root>{\"status\":\"ok\",\"sk\":\"" + patron.serialKey
						+ "\",\"profile\":\"" + patron.profile + "\"}</root></body></html>");
				return;
			}
			message = "<p class=\"error\">Wrong user name or password.</p>";
		}
		send(exchange, 200, "text/html", "<html><body><h1>Sign in</h1>" + message
				+ "<form method=\"post\" action=\"/login\"><input name=\"user\"><input name=\"password\" type=\"password\">"
				+ "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
	}

	static void refuse(Exchange exchange, int status, String comment) throws IOException {
		exchange.responseHeaders.put("AuthStatus", String.valueOf(status));
		exchange.responseHeaders.put("AuthCommentEN", comment);
		send(exchange, 401, "application/json", "{\"AuthStatus\":\"" + status + "\"}");
	}

	static void send(Exchange exchange, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.responseHeaders.put("Content-Type", type + "; charset=utf-8");
		exchange.respond(code, bytes);
	}

	static Map<String, String> parse(String raw) {
		Map<String, String> values = new HashMap<>();
		if (raw != null && !raw.isEmpty())
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return values;
	}

	static String q(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
