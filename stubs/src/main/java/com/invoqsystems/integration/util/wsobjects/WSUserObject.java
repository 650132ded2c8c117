/*
 * Stand-in for WSUserObject of the AP web-services client library, which is not served: an AP user
 * as queried from the AP stand-in.
 */
package com.invoqsystems.integration.util.wsobjects;

import java.util.Map;

public class WSUserObject extends WSObject {

	public WSUserObject(Map<String, String> fields) {
		super(fields);
	}

	public void setFirstName(String firstName) {
		set("firstName", firstName);
	}

	public void setLastName(String lastName) {
		set("lastName", lastName);
	}
}
