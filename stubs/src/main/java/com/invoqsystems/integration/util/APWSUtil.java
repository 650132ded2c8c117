/*
 * Part of the stand-in for the AP web-services client library: what the utils share, the bridge,
 * the AP credentials sent with every call, and the reading of the answers.
 */
package com.invoqsystems.integration.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.axis2.AxisFault;

abstract class APWSUtil {

	/**
	 * The names under which every call carries the AP credentials
	 */
	private static final String APWS_USER = "apwsUser";

	private static final String APWS_PASS = "apwsPass";

	private final APWSBridge bridge;

	private final String user;

	private final String pass;

	APWSUtil(APWSBridge bridge, String user, String pass) throws AxisFault {
		bridge.checkAddress();
		this.bridge = bridge;
		this.user = user;
		this.pass = pass;
	}

	/**
	 * Makes the fields of a call from names and values; a null value is left out.
	 */
	static Map<String, String> fields(String... namesAndValues) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			if (namesAndValues[i + 1] != null) {
				fields.put(namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		return fields;
	}

	Properties call(String operation, Map<String, String> fields) throws AxisFault {
		Map<String, String> request = fields(APWS_USER, user, APWS_PASS, pass);
		request.putAll(fields);
		return bridge.call(operation, request);
	}

	String result(String operation, Map<String, String> fields) throws AxisFault {
		return call(operation, fields).getProperty("result");
	}

	boolean isTrue(String operation, Map<String, String> fields) throws AxisFault {
		return Boolean.parseBoolean(result(operation, fields));
	}

	/**
	 * Returns the fields of the queried object; an object the server lacks is an AxisFault.
	 */
	Map<String, String> query(String operation, Map<String, String> fields) throws AxisFault {
		Properties answer = call(operation, fields);
		String result = (String) answer.remove("result");
		if (!"OK".equals(result)) {
			throw new AxisFault(result);
		}
		Map<String, String> object = new LinkedHashMap<String, String>();
		for (String name : answer.stringPropertyNames()) {
			object.put(name, answer.getProperty(name));
		}
		return object;
	}
}
