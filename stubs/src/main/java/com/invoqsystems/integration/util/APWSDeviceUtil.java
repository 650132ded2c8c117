/*
 * Stand-in for APWSDeviceUtil of the AP web-services client library, which is not served: the
 * calls on the devices of AP users, each named by its user's target name and its device name,
 * answered by the AP stand-in.
 */
package com.invoqsystems.integration.util;

import com.invoqsystems.integration.util.wsobjects.WSObject;
import com.invoqsystems.integration.util.wsobjects.devices.WSEmailDeviceObject;
import com.invoqsystems.integration.util.wsobjects.devices.WSVoiceDeviceObject;

import java.util.Map;

import org.apache.axis2.AxisFault;

public class APWSDeviceUtil extends APWSUtil {

	public APWSDeviceUtil(APWSBridge bridge, String user, String pass) throws AxisFault {
		super(bridge, user, pass);
	}

	public boolean isDeviceExists(String targetName, String deviceName) throws AxisFault {
		return isTrue("isDeviceExists", fields("targetName", targetName, "deviceName", deviceName));
	}

	public String addEmailDevice(String targetName, String deviceName, String address, String pin,
			String description) throws AxisFault {
		return result("addDevice", fields("targetName", targetName, "deviceName", deviceName, "kind", "EMAIL",
				"address", address, "pin", pin, "description", description));
	}

	public String addVoiceDevice(String targetName, String deviceName, String areaCode, String countryCode,
			String extension, String number, String pin, String description) throws AxisFault {
		return result("addDevice", fields("targetName", targetName, "deviceName", deviceName, "kind", "VOICE",
				"areaCode", areaCode, "countryCode", countryCode, "extension", extension, "number", number, "pin", pin,
				"description", description));
	}

	public WSEmailDeviceObject queryEmailDevice(String targetName, String deviceName) throws AxisFault {
		return new WSEmailDeviceObject(queryDevice(targetName, deviceName));
	}

	public WSVoiceDeviceObject queryVoiceDevice(String targetName, String deviceName) throws AxisFault {
		return new WSVoiceDeviceObject(queryDevice(targetName, deviceName));
	}

	public String updateDevice(String targetName, String deviceName, WSEmailDeviceObject device) throws AxisFault {
		return update(targetName, deviceName, device);
	}

	public String updateDevice(String targetName, String deviceName, WSVoiceDeviceObject device) throws AxisFault {
		return update(targetName, deviceName, device);
	}

	public String deleteDevice(String targetName, String deviceName) throws AxisFault {
		return result("deleteDevice", fields("targetName", targetName, "deviceName", deviceName));
	}

	private Map<String, String> queryDevice(String targetName, String deviceName) throws AxisFault {
		return query("queryDevice", fields("targetName", targetName, "deviceName", deviceName));
	}

	private String update(String targetName, String deviceName, WSObject device) throws AxisFault {
		Map<String, String> fields = fields();
		fields.putAll(device.getFields());
		fields.putAll(fields("targetName", targetName, "deviceName", deviceName));
		return result("updateDevice", fields);
	}
}
