// STAND-IN for the conversion server that the app talks to (Utility.URL, set with
// -Dfbrowserapp.url). It serves the same pages on 127.0.0.1 and works from the requests it gets,
// but it does not transcode: a "converted" video is the flash file's own bytes, fetched from its
// url and served back as video/x-flv.
//
// Start: java stubs/ConversionServer.java [PORT]   (default 8089; pages under /fbrowserapp/)
// It prints one line for each request it handles.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps every flash in memory, keyed by mid and then flashid, so a repeated flashid replaces the
 * earlier entry and all of it is lost when the process ends. flashurlan.php stores each flash
 * element of the posted XML, and answers 0_invalid if that XML does not parse.
 * flashconverteran.php fetches the flash's url during that same request, which sets its status to
 * 2, or to 3 when nothing comes back. downloadflashwm.php lists each entry not yet acknowledged,
 * giving a converted url only for status 2. ackdownloadflash.php hides an entry from later lists
 * and answers 1_success even for an unknown flashid.
 */
public class ConversionServer {
	static final String BASE = "/fbrowserapp/";

	static class Flash {
		String url;
		int status = 1; // 1 waiting, 2 converted, 3 not convertible
		boolean acknowledged;
		byte[] video;
	}

	// mid -> flashid -> flash
	static final Map<String, Map<String, Flash>> flashes = new LinkedHashMap<>();
	static final List<String> reports = new ArrayList<>();
	static int port;

	public static void main(String[] args) throws IOException {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(BASE, ConversionServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("conversion stand-in at http://127.0.0.1:" + port + BASE);
	}

	static void handle(HttpExchange ex) throws IOException {
		String page = ex.getRequestURI().getPath().substring(BASE.length());
		Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String mid = form.getOrDefault("mid", "");
		String answer;
		switch (page) {
		case "flashurlan.php": {
			// The list is read as XML: one that doesn't parse is refused whole.
			NodeList list;
			try {
				list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(form.getOrDefault("content", ""))))
						.getElementsByTagName("flash");
			} catch (Exception e) {
				answer = "0_invalid";
				log(page, "mid=" + mid + " refused: " + e.getMessage());
				break;
			}
			String size = "";
			for (int i = 0; i < list.getLength(); i++) {
				Element flash = (Element) list.item(i);
				Flash f = new Flash();
				f.url = text(flash, "url");
				flashesOf(mid).put(text(flash, "flashid"), f);
				size = " width=" + text(flash, "width") + " height=" + text(flash, "height");
			}
			answer = "1_success";
			log(page, "mid=" + mid + " stored " + list.getLength() + " flash(es)" + size);
			break;
		}
		case "flashconverteran.php": {
			Flash f = flashesOf(mid).get(form.get("flashid"));
			if (f == null) {
				answer = "0_unknown";
			} else {
				f.video = fetch(f.url);
				f.status = f.video == null ? 3 : 2;
				answer = "1_success";
			}
			log(page, "mid=" + mid + " flashid=" + form.get("flashid") + " -> "
					+ (f == null ? "unknown" : "status " + f.status));
			break;
		}
		case "downloadflashwm.php": {
			StringBuilder xml = new StringBuilder("<flashs>");
			int count = 0;
			synchronized (flashes) {
				for (Map.Entry<String, Flash> e : flashesOf(mid).entrySet()) {
					Flash f = e.getValue();
					if (f.acknowledged)
						continue;
					xml.append("<flash><flashid>").append(e.getKey()).append("</flashid><flashurl>")
							.append(f.status == 2 ? videoUrl(mid, e.getKey(), f.url) : "")
							.append("</flashurl><flashsize>").append(f.status == 2 ? f.video.length : 0)
							.append("</flashsize><status>").append(f.status).append("</status></flash>");
					count++;
				}
			}
			answer = xml.append("</flashs>").toString();
			log(page, "mid=" + mid + " answered " + count + " flash(es)");
			break;
		}
		case "ackdownloadflash.php": {
			Flash f = flashesOf(mid).get(form.get("flashid"));
			if (f != null)
				f.acknowledged = true;
			answer = "1_success";
			log(page, "mid=" + mid + " flashid=" + form.get("flashid") + (f == null ? " unknown" : " acknowledged"));
			break;
		}
		case "flashnotfoundreport.php": {
			synchronized (reports) {
				reports.add(form.get("url"));
			}
			answer = "1_success";
			log(page, "deviceid=" + form.get("deviceid") + " devicetype=" + form.get("devicetype") + " url="
					+ form.get("url"));
			break;
		}
		default: {
			// converted/<mid>/<flashid>/<name>.flv
			String[] parts = page.split("/");
			Flash f = parts.length == 4 && parts[0].equals("converted")
					? flashesOf(URLDecoder.decode(parts[1], StandardCharsets.UTF_8)).get(parts[2]) : null;
			if (f == null || f.video == null) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				log(page, "not found");
				return;
			}
			log(page, ex.getRequestMethod() + " " + f.video.length + " bytes");
			ex.getResponseHeaders().set("Content-Type", "video/x-flv");
			if (ex.getRequestMethod().equals("HEAD")) {
				ex.sendResponseHeaders(200, -1);
			} else {
				ex.sendResponseHeaders(200, f.video.length);
				ex.getResponseBody().write(f.video);
			}
			ex.close();
			return;
		}
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	static Map<String, Flash> flashesOf(String mid) {
		synchronized (flashes) {
			return flashes.computeIfAbsent(mid, k -> new java.util.concurrent.ConcurrentHashMap<>());
		}
	}

	static String videoUrl(String mid, String flashid, String flashUrl) {
		String name = flashUrl.substring(flashUrl.lastIndexOf('/') + 1);
		name = name.replaceAll("(?i)\\.swf.*$", "").replaceAll("[^A-Za-z0-9_.-]", "_");
		return "http://127.0.0.1:" + port + BASE + "converted/" + URLEncoder.encode(mid, StandardCharsets.UTF_8)
				+ "/" + flashid + "/" + (name.isEmpty() ? "video" : name) + ".flv";
	}

	// The flash file's bytes, or null when its url does not give them.
	static byte[] fetch(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != 200)
				return null;
			try (InputStream in = conn.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	static void log(String page, String what) {
		System.out.println(page + " " + what);
		System.out.flush();
	}
}
