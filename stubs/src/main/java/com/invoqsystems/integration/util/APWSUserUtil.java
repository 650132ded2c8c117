/*
 * Stand-in for APWSUserUtil of the AP web-services client library, which is not served: the calls
 * on AP users, answered by the AP stand-in.
 */
package com.invoqsystems.integration.util;

import com.invoqsystems.integration.util.wsobjects.WSUserObject;

import java.util.Map;

import org.apache.axis2.AxisFault;

public class APWSUserUtil extends APWSUtil {

	public APWSUserUtil(APWSBridge bridge, String user, String pass) throws AxisFault {
		super(bridge, user, pass);
	}

	public boolean isUserExists(String targetName) throws AxisFault {
		return isTrue("isUserExists", fields("targetName", targetName));
	}

	public String addUser(String site, String owner, String firstName, String lastName, String targetName,
			String loginName) throws AxisFault {
		return result("addUser", fields("site", site, "owner", owner, "firstName", firstName, "lastName", lastName,
				"targetName", targetName, "loginName", loginName));
	}

	public WSUserObject queryUser(String targetName) throws AxisFault {
		return new WSUserObject(query("queryUser", fields("targetName", targetName)));
	}

	/**
	 * Stores the object's fields on the user of the given target name, which keeps that name.
	 */
	public String updateUser(String targetName, WSUserObject user) throws AxisFault {
		Map<String, String> fields = fields();
		fields.putAll(user.getFields());
		fields.put("targetName", targetName);
		return result("updateUser", fields);
	}

	public String deleteUser(String targetName) throws AxisFault {
		return result("deleteUser", fields("targetName", targetName));
	}
}
