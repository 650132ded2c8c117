/*
 * Stand-in for APWSBridge of the AP web-services client library, which is not served: it holds
 * the address of the AP server and carries each web-service call there over HTTP, as a properties
 * text in each direction (the AP stand-in, standins.APServer, answers it). A call that cannot
 * reach the server throws an AxisFault.
 */
package com.invoqsystems.integration.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Properties;

import org.apache.axis2.AxisFault;

public class APWSBridge {

	private final String address;

	public APWSBridge(String host, String port, String proto) {
		address = proto + "://" + host + ":" + port + "/ws/";
	}

	/**
	 * Checks that the address is a URL, as each util does when it is made.
	 */
	void checkAddress() throws AxisFault {
		try {
			new URL(address);
		} catch (IOException e) {
			throw new AxisFault(e.toString());
		}
	}

	/**
	 * Posts the operation with its fields, and returns the server's answer: a "result" of "OK",
	 * "true", "false" or a reason, and the fields of a queried object.
	 */
	Properties call(String operation, Map<String, String> fields) throws AxisFault {
		Properties request = new Properties();
		request.putAll(fields);
		try {
			URLConnection connection = new URL(address + operation).openConnection();
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				request.store(out, null);
			}
			Properties answer = new Properties();
			try (InputStream in = connection.getInputStream()) {
				answer.load(in);
			}
			return answer;
		} catch (IOException e) {
			throw new AxisFault(e.toString());
		}
	}
}
