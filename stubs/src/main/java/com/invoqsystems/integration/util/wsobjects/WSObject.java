/*
 * Part of the stand-in for the AP web-services client library: the fields of an object that AP
 * holds, as sent to the AP stand-in and read back from it. A field AP has no value for reads as "".
 */
package com.invoqsystems.integration.util.wsobjects;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class WSObject {

	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	protected WSObject() {
	}

	protected WSObject(Map<String, String> fields) {
		this.fields.putAll(fields);
	}

	protected String get(String name) {
		String value = fields.get(name);
		return value == null ? "" : value;
	}

	protected void set(String name, String value) {
		if (value == null) {
			fields.remove(name);
		} else {
			fields.put(name, value);
		}
	}

	public Map<String, String> getFields() {
		return fields;
	}
}
