/*
 * Stand-in for WSVoiceDeviceObject of the AP web-services client library, which is not served: a
 * phone device of an AP user, as queried from the AP stand-in.
 */
package com.invoqsystems.integration.util.wsobjects.devices;

import com.invoqsystems.integration.util.wsobjects.WSObject;

import java.util.Map;

public class WSVoiceDeviceObject extends WSObject {

	public WSVoiceDeviceObject(Map<String, String> fields) {
		super(fields);
	}

	public String getAreaCode() {
		return get("areaCode");
	}

	public void setAreaCode(String areaCode) {
		set("areaCode", areaCode);
	}

	public String getNumber() {
		return get("number");
	}

	public void setNumber(String number) {
		set("number", number);
	}

	public String getExtension() {
		return get("extension");
	}

	public void setExtension(String extension) {
		set("extension", extension);
	}
}
