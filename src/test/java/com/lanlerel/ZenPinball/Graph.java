/*
 * URL.setURLStreamHandlerFactory can be called only once per JVM, so the factory is set on the
 * first install. Later installs only clear the static replies and requests shared with the tests.
 * Each connection looks up its reply when it connects and returns it with status 200, or returns
 * status 400 with an error body when nothing matches.
 */
package com.lanlerel.ZenPinball;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Facebook's servers played in-process: every https request is answered with the reply set for
 * the end of its path (else a Graph error) and recorded as "METHOD path?query" (decoded). Other
 * protocols keep the JDK's handlers.
 */
class Graph extends URLStreamHandler implements URLStreamHandlerFactory {
	static final Map<String, byte[]> replies = new ConcurrentHashMap<String, byte[]>();
	static final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * A second setURLStreamHandlerFactory call would throw an Error, so this flag keeps later
	 * tests from making one.
	 */
	private static boolean installed;

	static synchronized void install() {
		if (!installed)
			URL.setURLStreamHandlerFactory(new Graph());
		installed = true;
		replies.clear();
		requests.clear();
	}

	static void reply(String path, String json) {
		replies.put(path, json.getBytes());
	}

	public URLStreamHandler createURLStreamHandler(String protocol) {
		// Returning null lets URL fall back to its built-in handlers for every other protocol.
		return "https".equals(protocol) ? this : null;
	}

	protected URLConnection openConnection(final URL url) {
		return new HttpURLConnection(url) {
			byte[] reply;

			public void connect() {
				// getResponseCode and getInputStream both call connect, so this guard records each
				// request only once.
				if (connected)
					return;
				connected = true;
				requests.add(method + " " + URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8));
				// Any key that ends the path matches. If several keys match, the one iterated last
				// wins, and ConcurrentHashMap does not define that order.
				for (Map.Entry<String, byte[]> e : replies.entrySet())
					if (url.getPath().endsWith(e.getKey()))
						reply = e.getValue();
			}

			public int getResponseCode() {
				connect();
				// Status 400 for a missing reply makes the SDK read the error stream and treat the
				// call as a Graph error.
				return reply == null ? 400 : 200;
			}

			public InputStream getInputStream() {
				connect();
				return new ByteArrayInputStream(reply != null ? reply
						: "{\"error\":{\"message\":\"no reply\",\"code\":100}}".getBytes());
			}

			public InputStream getErrorStream() {
				// The error stream gives the same body as the input stream, so a 400 delivers the
				// error JSON.
				return getInputStream();
			}

			public OutputStream getOutputStream() {
				// Request bodies are accepted and thrown away; only the method and the decoded
				// path and query are recorded.
				return new ByteArrayOutputStream();
			}

			public void disconnect() {
			}

			public boolean usingProxy() {
				return false;
			}
		};
	}
}
