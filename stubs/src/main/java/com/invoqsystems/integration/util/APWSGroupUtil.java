/*
 * Stand-in for APWSGroupUtil of the AP web-services client library, which is not served: the calls
 * on AP groups, answered by the AP stand-in.
 */
package com.invoqsystems.integration.util;

import com.invoqsystems.integration.util.wsobjects.WSGroupObject;

import org.apache.axis2.AxisFault;

public class APWSGroupUtil extends APWSUtil {

	public APWSGroupUtil(APWSBridge bridge, String user, String pass) throws AxisFault {
		super(bridge, user, pass);
	}

	public boolean isGroupExist(String name) throws AxisFault {
		return isTrue("isGroupExist", fields("name", name));
	}

	public String addGroup(boolean active, String name, String description, String timeZone, boolean externallyOwned,
			boolean allowNotifications, boolean dateLimited, boolean visible, String owner) throws AxisFault {
		return result("addGroup", fields("active", String.valueOf(active), "name", name, "description", description,
				"timeZone", timeZone, "externallyOwned", String.valueOf(externallyOwned), "allowNotifications",
				String.valueOf(allowNotifications), "dateLimited", String.valueOf(dateLimited), "visible",
				String.valueOf(visible), "owner", owner));
	}

	public WSGroupObject queryGroup(String name) throws AxisFault {
		return new WSGroupObject(query("queryGroup", fields("name", name)));
	}

	/**
	 * Stores the object's fields on the group of the object's id, renaming it when the name
	 * changed.
	 */
	public String updateGroup(WSGroupObject group) throws AxisFault {
		return result("updateGroup", group.getFields());
	}

	public String deleteGroup(String name) throws AxisFault {
		return result("deleteGroup", fields("name", name));
	}
}
