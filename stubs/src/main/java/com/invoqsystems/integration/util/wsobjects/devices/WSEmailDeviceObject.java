/*
 * Stand-in for WSEmailDeviceObject of the AP web-services client library, which is not served: an
 * e-mail device of an AP user, as queried from the AP stand-in.
 */
package com.invoqsystems.integration.util.wsobjects.devices;

import com.invoqsystems.integration.util.wsobjects.WSObject;

import java.util.Map;

public class WSEmailDeviceObject extends WSObject {

	public WSEmailDeviceObject(Map<String, String> fields) {
		super(fields);
	}

	public String getAddress() {
		return get("address");
	}

	public void setAddress(String address) {
		set("address", address);
	}
}
