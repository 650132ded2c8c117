/*
 * Stand-in for WSGroupObject of the AP web-services client library, which is not served: an AP
 * group as queried from the AP stand-in, which knows it by its id, so that it can be renamed.
 */
package com.invoqsystems.integration.util.wsobjects;

import java.util.Map;

public class WSGroupObject extends WSObject {

	public WSGroupObject(Map<String, String> fields) {
		super(fields);
	}

	public void setName(String name) {
		set("name", name);
	}

	public void setDescription(String description) {
		set("description", description);
	}
}
