package com.welrato.fb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.welrato.fb.flash.convertor.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * For the tests and the start example: pages on 127.0.0.1, the conversion stand-in from stubs/,
 * and waiting while the app's threads post to the main looper.
 */
public class TestSupport {

	/** Serves each path of pages ("/a.html" -> bytes) on 127.0.0.1; gives "http://127.0.0.1:port". */
	public static String serve(final Map<String, byte[]> pages) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = pages.get(ex.getRequestURI().getPath());
			String path = ex.getRequestURI().getPath();
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html"
					: path.endsWith(".swf") ? "application/x-shockwave-flash" : "application/octet-stream");
			boolean head = ex.getRequestMethod().equals("HEAD");
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
			if (body != null && !head) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Starts stubs/ConversionServer.java on the port of Utility.URL; each line it prints is added
	 * to lines. Returns once it serves.
	 */
	public static Process startStandIn(final List<String> lines) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process process = new ProcessBuilder(java, "stubs/ConversionServer.java",
				"" + new URL(Utility.URL).getPort()).redirectErrorStream(true).start();
		new Thread() {
			public void run() {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					for (String line; (line = in.readLine()) != null;)
						lines.add(line);
				} catch (Exception e) {
				}
			}
		}.start();
		for (int i = 0; i < 600 && lines.isEmpty(); i++)
			Thread.sleep(100);
		if (lines.isEmpty() || !process.isAlive()) {
			process.destroy();
			throw new IllegalStateException("stand-in did not start: " + lines);
		}
		return process;
	}

	/** Runs the main looper until done answers true; fails after the given seconds. */
	public static void waitFor(Callable<Boolean> done, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("not done after " + seconds + " s");
			Thread.sleep(50);
		}
	}
}
