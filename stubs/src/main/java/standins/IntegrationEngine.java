/*
 * Stand-in for the SDE Integration Engine: it takes the update-data POSTs at the three URLs of
 * apsde.open.properties, prints and keeps each with its URL, and answers "OK".
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Serves the three URL settings on one HttpServer per port, keeps each POST whose body begins with
 * update-data= as its URL plus the decoded value for posts() to copy out, and answers 400 to any
 * other body.
 */
public class IntegrationEngine {

	private static final String[] URL_SETTINGS = { "SDE_INTEGRATION_ENGINE_CLOSE_INCIDENT_POST",
			"SDE_INTEGRATION_ENGINE_ASSIGN_INCIDENT_POST", "SDE_INTEGRATION_ENGINE_INCIDENT_DETAILS_POST" };

	private static final String DATA_TAG = "update-data=";

	/**
	 * Each post kept, as its URL, a space and its XML.
	 */
	private final List<String> posts = new ArrayList<String>();

	private final Map<Integer, HttpServer> servers = new HashMap<Integer, HttpServer>();

	public void start(Properties openSettings) throws IOException {
		for (String setting : URL_SETTINGS) {
			URL url = new URL(openSettings.getProperty(setting).trim());
			int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
			HttpServer server = servers.get(port);
			if (server == null) {
				server = HttpServer.create(new InetSocketAddress(port), 0);
				server.start();
				servers.put(port, server);
			}
			server.createContext(url.getPath(), exchange -> receive(url, exchange));
		}
	}

	public void stop() {
		for (HttpServer server : servers.values()) {
			server.stop(0);
		}
		servers.clear();
	}

	public synchronized List<String> posts() {
		return new ArrayList<String>(posts);
	}

	public synchronized void reset() {
		posts.clear();
	}

	private void receive(URL url, HttpExchange exchange) throws IOException {
		String body = HTTP.body(exchange);
		if (!body.startsWith(DATA_TAG)) {
			HTTP.answer(exchange, 400, "update-data is missing");
			return;
		}
		String post = url + " " + URLDecoder.decode(body.substring(DATA_TAG.length()), StandardCharsets.UTF_8);
		synchronized (this) {
			posts.add(post);
		}
		System.out.println("Integration Engine stand-in: " + post);
		HTTP.answer(exchange, 200, "OK");
	}
}
