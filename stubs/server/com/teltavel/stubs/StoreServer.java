/*
 * Stand-in for the comics store's server, which can't be had here: a small working replacement on the
 * JDK's com.sun.net.httpserver, listening on 127.0.0.1 on a free port. It serves every endpoint that
 * the app calls, under sitecore/php_main/ and items/, computing each answer from the request and its
 * own sample data in stubs/server/data (categories, comics, one seeded user, page images and book
 * XML). Sign-in checks only the users it keeps in memory. Billing (mob_orderstart) is a plain
 * stand-in that always answers unpaid.
 */
package com.teltavel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class StoreServer {
	static final Path DATA = Paths.get("stubs/server/data");
	static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	final HttpServer http;
	final List<Map<String, String>> categories = table("categories.txt");
	final List<Map<String, String>> comics = table("comics.txt");
	final List<Map<String, String>> users = table("users.txt");
	final Set<String> codes = ConcurrentHashMap.newKeySet();
	final SecureRandom random = new SecureRandom();
	/** Request paths that answer 404 once, as a dropped connection would; only a test's own call adds them. */
	public final Set<String> failOnce = ConcurrentHashMap.newKeySet();

	public StoreServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** The base URL that TeltavelConstants.baseUrl is pointed at. */
	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	static List<Map<String, String>> table(String name) {
		try {
			List<String> lines = Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8);
			String[] head = lines.get(0).split(";");
			List<Map<String, String>> rows = new ArrayList<>();
			for (String line : lines.subList(1, lines.size())) {
				String[] cells = line.split(";", -1);
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 0; i < head.length; i++)
					row.put(head[i], cells[i]);
				rows.add(row);
			}
			return rows;
		} catch (IOException e) {
			throw new IllegalStateException("sample data missing: " + name, e);
		}
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		byte[] body = null;
		String type = "text/plain; charset=UTF-8";
		if (path.startsWith("/items/")) {
			Path file = DATA.resolve(path.substring(1)).normalize();
			if (file.startsWith(DATA.resolve("items")) && Files.isRegularFile(file))
				body = Files.readAllBytes(file);
			type = file.toString().endsWith(".xml") ? "text/xml; charset=UTF-8" : "image/png";
		} else if (path.equals("/sitecore/php_main/mob_image.php")) {
			if (codes.contains(q.get("param1")))
				body = codeImage(q.get("param1"));
			type = "image/png";
		} else if (path.equals("/sitecore/php_main/mob_get_static_content.php")) {
			Path file = DATA.resolve("static").resolve(q.getOrDefault("id", "") + ".html");
			if (q.getOrDefault("id", "").matches("\\d+") && Files.isRegularFile(file))
				body = Files.readAllBytes(file);
			type = "text/html; charset=UTF-8";
		} else if (path.equals("/sitecore/php_main/mob_orderstart.php")) {
			Map<String, String> comic = comic(q.get("param1"));
			String what = comic == null ? "this comic" : comic.get("title");
			body = ("<html><body><h1>Order</h1><p>The order for " + what + " is not paid."
					+ " Payments can't be taken here.</p></body></html>").getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=UTF-8";
		} else if (path.startsWith("/sitecore/php_main/") && path.endsWith(".php")) {
			String answer = answer(path.substring("/sitecore/php_main/".length(), path.length() - 4), q);
			if (answer != null)
				body = answer.getBytes(StandardCharsets.UTF_8);
		}
		if (failOnce.remove(path))
			body = null;
		if (body == null)
			send(ex, 404, "text/plain", new byte[0]);
		else
			send(ex, 200, type, body);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The plain-text answer of one endpoint, or null for an unknown one. */
	synchronized String answer(String name, Map<String, String> q) {
		String param = unquote(q.getOrDefault("param1", ""));
		Map<String, String> user = user(q.get("logon_name"), q.get("logon_pass"));
		switch (name) {
		case "mob_categorylist":
		case "mob_categorylist_nev":
			return categories.stream().filter(c -> c.get("parent").equals(param))
					.map(c -> c.get("id") + ";" + c.get("url") + ";" + c.get("title")).collect(Collectors.joining(";"));
		case "mob_comics_load":
			return list(c -> c.get("sub").equals(param));
		case "mob_comics_free_load":
			return list(StoreServer::isFree);
		case "mob_comics_search":
			String text = param.toLowerCase();
			return list(c -> c.get("title").toLowerCase().contains(text) || c.get("description").toLowerCase().contains(text));
		case "mob_home":
			return String.join(";", pairs(comics.stream().sorted(by("added").reversed()).limit(4), "#"),
					pairs(comics.stream().filter(c -> c.get("pick").equals("1")), "#"),
					pairs(comics.stream().filter(StoreServer::isFree), "#"),
					pairs(comics.stream().sorted(Comparator.comparingInt((Map<String, String> c) -> Integer.parseInt(c.get("sold"))).reversed()).limit(4), "#"));
		case "mob_book_load":
			Map<String, String> comic = comic(param);
			return comic == null ? "" : bookRecord(comic);
		case "mob_other_issue":
			return pairs(comics.stream().filter(c -> !param.isEmpty() && c.get("series").equals(param)).sorted(by("issue_no")), ";");
		case "mob_logon":
			return user != null ? user.get("id") : "Wrong e-mail address or password!";
		case "mob_addtomybooks":
			if (user == null || comic(param) == null)
				return "0";
			if (!owned(user).contains(param))
				user.put("books", (user.get("books").isEmpty() ? "" : user.get("books") + ",") + param);
			return "1";
		case "mob_mybooks":
			if (user == null)
				return "";
			return owned(user).stream().map(this::comic).map(c -> String.join(";", c.get("id"), c.get("thumb"), c.get("title"),
					c.get("volume_no"), c.get("issue_no"), "", c.get("volume"), c.get("issue"), "0", c.get("chapter"),
					c.get("description"))).collect(Collectors.joining(";"));
		case "mob_mybook_download":
			return user != null && owned(user).contains(param) ? downloadList(param) : "";
		case "mob_gen_seccode":
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 5; i++)
				code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
			codes.add(code.toString());
			return code.toString();
		case "mob_register":
			String email = q.getOrDefault("regemail", "");
			if (!codeMatches(q) || !email.contains("@") || q.getOrDefault("regpass", "").isEmpty())
				return "1";
			if (byEmail(email) != null)
				return "2";
			Map<String, String> added = new LinkedHashMap<>();
			added.put("id", String.valueOf(users.stream().mapToInt(u -> Integer.parseInt(u.get("id"))).max().orElse(0) + 1));
			added.put("email", email);
			added.put("password", q.get("regpass"));
			added.put("name", q.getOrDefault("billing_name", ""));
			added.put("address", q.getOrDefault("billing_address", ""));
			added.put("newsletter", q.getOrDefault("regnewletter", "0"));
			added.put("books", "");
			users.add(added);
			return "0";
		case "mob_reset_password":
			if (!codeMatches(q))
				return "1";
			return byEmail(q.getOrDefault("regemail", "")) == null ? "2" : "0";
		case "mob_get_settings":
			return user == null ? "" : user.get("name") + ";" + user.get("address") + ";" + user.get("newsletter");
		case "mob_save_settings":
			if (user == null)
				return "0";
			user.put("name", q.getOrDefault("billing_name", ""));
			user.put("address", q.getOrDefault("billing_address", ""));
			user.put("newsletter", q.getOrDefault("newsletter", "0"));
			return "1";
		case "mob_change_pass":
			Map<String, String> changing = user(q.get("logon_name"), q.get("old_pass"));
			String fresh = q.getOrDefault("new_pass", "");
			if (changing == null || fresh.isEmpty() || !fresh.equals(q.get("confirm_pass")))
				return "0";
			changing.put("password", fresh);
			return "1";
		default:
			return null;
		}
	}

	static String unquote(String s) {
		return s.startsWith("'") && s.endsWith("'") && s.length() > 1 ? s.substring(1, s.length() - 1) : s;
	}

	static boolean isFree(Map<String, String> c) {
		return c.get("price").equals("0.00");
	}

	static Comparator<Map<String, String>> by(String key) {
		return Comparator.comparing(c -> c.get(key));
	}

	Map<String, String> comic(String id) {
		return comics.stream().filter(c -> c.get("id").equals(id)).findFirst().orElse(null);
	}

	Map<String, String> byEmail(String email) {
		return users.stream().filter(u -> u.get("email").equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	Map<String, String> user(String email, String password) {
		Map<String, String> u = email == null ? null : byEmail(email);
		return u != null && u.get("password").equals(password) ? u : null;
	}

	static List<String> owned(Map<String, String> user) {
		List<String> books = new ArrayList<>();
		for (String id : user.get("books").split(","))
			if (!id.isEmpty())
				books.add(id);
		return books;
	}

	/** Both codes given, equal, and one that this server made. */
	boolean codeMatches(Map<String, String> q) {
		String code = q.getOrDefault("security_code", "");
		return code.equalsIgnoreCase(q.getOrDefault("security_code2", "")) && codes.contains(code.toUpperCase());
	}

	/** Comic list records: id;thumb;price;price;title;description;costType;age. */
	String list(Predicate<Map<String, String>> which) {
		return comics.stream().filter(which).map(c -> String.join(";", c.get("id"), c.get("thumb"), c.get("price"),
				c.get("price"), c.get("title"), c.get("description"), isFree(c) ? "FREE" : "PAID", c.get("age")))
				.collect(Collectors.joining(";"));
	}

	static String pairs(Stream<Map<String, String>> which, String sep) {
		return which.map(c -> c.get("id") + sep + c.get("thumb")).collect(Collectors.joining(sep));
	}

	String bookRecord(Map<String, String> c) {
		String[] f = new String[37];
		java.util.Arrays.fill(f, "");
		f[0] = c.get("id");
		f[3] = c.get("title");
		f[4] = c.get("thumb");
		f[5] = c.get("price");
		f[6] = c.get("sale");
		f[7] = c.get("added");
		f[8] = c.get("previews");
		f[11] = c.get("volume");
		f[13] = c.get("issue");
		f[14] = c.get("series");
		f[16] = c.get("translator");
		f[17] = c.get("publisher");
		f[21] = c.get("released");
		f[22] = c.get("description");
		f[24] = c.get("issue_no");
		Map<String, String> sub = categories.stream().filter(k -> k.get("id").equals(c.get("sub"))).findFirst().get();
		f[25] = categories.stream().filter(k -> k.get("id").equals(sub.get("parent"))).findFirst().get().get("title");
		f[26] = c.get("volume_no");
		f[27] = isFree(c) ? "FREE" : "PAID";
		f[28] = c.get("artists");
		f[29] = c.get("colors");
		f[30] = c.get("writers");
		f[31] = c.get("languages");
		f[32] = c.get("other_languages");
		f[33] = c.get("pages");
		f[34] = c.get("age");
		f[36] = c.get("chapter");
		return String.join(";", f);
	}

	/** The book's XML path, then its pages in the order that the XML names them. */
	static String downloadList(String id) {
		Path xmlDir = DATA.resolve("items").resolve(id).resolve("xml");
		if (!id.matches("\\d+") || !Files.isDirectory(xmlDir))
			return "";
		try (Stream<Path> files = Files.list(xmlDir)) {
			Path xml = files.filter(p -> p.toString().endsWith(".xml")).findFirst().orElse(null);
			if (xml == null)
				return "";
			List<String> paths = new ArrayList<>();
			paths.add(id + "/xml/" + xml.getFileName());
			Matcher m = Pattern.compile("<page [^>]*filename=\"([^\"]+)\"").matcher(Files.readString(xml));
			while (m.find())
				paths.add(id + "/pages/" + m.group(1));
			return String.join(";", paths);
		} catch (IOException e) {
			return "";
		}
	}

	static byte[] codeImage(String code) throws IOException {
		BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 150, 50);
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
		g.drawString(code, 12, 36);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
