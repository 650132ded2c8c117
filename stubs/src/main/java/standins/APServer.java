/*
 * Stand-in for the AP notification server: it holds in memory the users with their devices, the
 * groups, teams and coverages that its web services are told of (through the stand-in client
 * library's APWSBridge), and the notifications that APJC hands it, printing each change. Each
 * answer comes from what it holds: "OK", "true" or "false", or the reason for a refusal.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class APServer {

	/**
	 * What AP holds, by kind (user, device, group, team, coverage) and key. A device's key is its
	 * user's target name, "/" and its device name.
	 */
	private final Map<String, Map<String, Map<String, String>>> held = new TreeMap<String, Map<String, Map<String, String>>>();

	private final List<String> notifications = new ArrayList<String>();

	private int lastGroupId = 0;

	private HttpServer server;

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/ws/", this::webService);
		server.createContext("/apjc", this::transaction);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Returns a copy of the object of that kind and key, or null when AP lacks it.
	 */
	public synchronized Map<String, String> find(String kind, String key) {
		Map<String, String> object = held(kind).get(key);
		return object == null ? null : new TreeMap<String, String>(object);
	}

	public synchronized List<String> notifications() {
		return new ArrayList<String>(notifications);
	}

	public synchronized void reset() {
		held.clear();
		notifications.clear();
	}

	private void webService(HttpExchange exchange) throws IOException {
		Properties request = new Properties();
		request.load(exchange.getRequestBody());
		Map<String, String> fields = new TreeMap<String, String>();
		for (String name : request.stringPropertyNames()) {
			fields.put(name, request.getProperty(name));
		}
		fields.remove("apwsUser");
		fields.remove("apwsPass");
		String operation = exchange.getRequestURI().getPath().substring("/ws/".length());
		Properties answer = new Properties();
		synchronized (this) {
			answer.setProperty("result", answer(operation, fields, answer));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		answer.store(body, null);
		HTTP.answer(exchange, 200, body.toString("ISO-8859-1"));
	}

	private String answer(String operation, Map<String, String> fields, Properties answer) {
		String user = fields.get("targetName");
		String device = user + "/" + fields.get("deviceName");
		String name = fields.get("name");
		switch (operation) {
		case "isUserExists":
			return String.valueOf(held("user").containsKey(user));
		case "addUser":
			return add("user", user, fields);
		case "queryUser":
			return query("user", user, answer);
		case "updateUser":
			return update("user", user, fields);
		case "deleteUser":
			held("device").keySet().removeIf(key -> key.startsWith(user + "/"));
			return delete("user", user);
		case "isDeviceExists":
			return String.valueOf(held("device").containsKey(device));
		case "addDevice":
			return held("user").containsKey(user) ? add("device", device, fields) : "USER_NOT_FOUND";
		case "queryDevice":
			return query("device", device, answer);
		case "updateDevice":
			return update("device", device, fields);
		case "deleteDevice":
			if (held("device").containsKey(device)
					&& held("device").keySet().stream().filter(key -> key.startsWith(user + "/")).count() == 1) {
				return "LAST_DEFAULT_DEVICE";
			}
			return delete("device", device);
		case "isGroupExist":
			return String.valueOf(held("group").containsKey(name));
		case "addGroup":
			fields.put("id", String.valueOf(++lastGroupId));
			return add("group", name, fields);
		case "queryGroup":
			return query("group", name, answer);
		case "updateGroup":
			return updateGroup(fields);
		case "deleteGroup":
			for (Map.Entry<String, Map<String, String>> team : new ArrayList<Map.Entry<String, Map<String, String>>>(held("team").entrySet())) {
				if (team.getValue().get("group").equals(name)) {
					delete("team", team.getKey());
					delete("coverage", team.getKey());
				}
			}
			return delete("group", name);
		case "addTeam":
			return held("group").containsKey(fields.get("group")) ? add("team", name, fields) : "GROUP_NOT_FOUND";
		case "updateTeam":
			return held("group").containsKey(fields.get("group")) ? update("team", name, fields) : "GROUP_NOT_FOUND";
		case "addCoverage":
			String team = fields.get("teamName");
			return held("team").containsKey(team) ? add("coverage", team, fields) : "TEAM_NOT_FOUND";
		default:
			return "UNKNOWN_OPERATION";
		}
	}

	private Map<String, Map<String, String>> held(String kind) {
		return held.computeIfAbsent(kind, k -> new TreeMap<String, Map<String, String>>());
	}

	private String add(String kind, String key, Map<String, String> fields) {
		if (held(kind).containsKey(key)) {
			return kind.toUpperCase() + "_EXISTS";
		}
		held(kind).put(key, fields);
		print("added " + kind + " " + key + " " + fields);
		return "OK";
	}

	private String query(String kind, String key, Properties answer) {
		Map<String, String> object = held(kind).get(key);
		if (object == null) {
			return kind.toUpperCase() + "_NOT_FOUND";
		}
		answer.putAll(object);
		return "OK";
	}

	private String update(String kind, String key, Map<String, String> fields) {
		Map<String, String> object = held(kind).get(key);
		if (object == null) {
			return kind.toUpperCase() + "_NOT_FOUND";
		}
		object.putAll(fields);
		print("updated " + kind + " " + key + " " + object);
		return "OK";
	}

	private String delete(String kind, String key) {
		if (held(kind).remove(key) == null) {
			return kind.toUpperCase() + "_NOT_FOUND";
		}
		print("deleted " + kind + " " + key);
		return "OK";
	}

	/**
	 * Finds the group by its id, so that a new name renames it, and its teams with it.
	 */
	private String updateGroup(Map<String, String> fields) {
		String oldName = null;
		for (Map.Entry<String, Map<String, String>> group : held("group").entrySet()) {
			if (group.getValue().get("id").equals(fields.get("id"))) {
				oldName = group.getKey();
			}
		}
		String name = fields.get("name");
		if (oldName == null) {
			return "GROUP_NOT_FOUND";
		}
		if (!name.equals(oldName) && held("group").containsKey(name)) {
			return "GROUP_EXISTS";
		}
		Map<String, String> group = held("group").remove(oldName);
		group.putAll(fields);
		held("group").put(name, group);
		for (Map<String, String> team : held("team").values()) {
			if (team.get("group").equals(oldName)) {
				team.put("group", name);
			}
		}
		print("updated group " + oldName + " " + group);
		return "OK";
	}

	private void transaction(HttpExchange exchange) throws IOException {
		String transaction = HTTP.body(exchange);
		String answer;
		synchronized (this) {
			answer = receive(transaction);
		}
		HTTP.answer(exchange, 200, answer);
	}

	/**
	 * Takes a transaction whose person_or_group_id names a user or a group that AP holds.
	 */
	private String receive(String transaction) {
		String recipient;
		try {
			recipient = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(transaction)))
					.getElementsByTagName("person_or_group_id").item(0).getTextContent();
		} catch (Exception e) {
			return "REFUSED: not a transaction: " + e;
		}
		if (!held("user").containsKey(recipient) && !held("group").containsKey(recipient)) {
			return "REFUSED: AP holds no user or group " + recipient;
		}
		notifications.add(transaction);
		print("notification for " + recipient + ": " + transaction);
		return "OK";
	}

	private static void print(String change) {
		System.out.println("AP stand-in: " + change);
	}
}
