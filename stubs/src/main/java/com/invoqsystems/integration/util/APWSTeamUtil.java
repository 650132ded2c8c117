/*
 * Stand-in for APWSTeamUtil of the AP web-services client library, which is not served: the calls
 * on the teams of AP groups, answered by the AP stand-in.
 */
package com.invoqsystems.integration.util;

import com.invoqsystems.integration.util.wsobjects.WSTeamObject;

import org.apache.axis2.AxisFault;

public class APWSTeamUtil extends APWSUtil {

	public APWSTeamUtil(APWSBridge bridge, String user, String pass) throws AxisFault {
		super(bridge, user, pass);
	}

	/**
	 * Sets the members of the team and their types ("PERSON" or "GROUP"), index by index.
	 */
	public void setMembersOnTeam(WSTeamObject team, String[] members, String[] types) {
		team.getFields().put("members", String.join(",", members));
		team.getFields().put("types", String.join(",", types));
	}

	public String addTeam(WSTeamObject team) throws AxisFault {
		return result("addTeam", team.getFields());
	}

	public String updateTeam(WSTeamObject team) throws AxisFault {
		return result("updateTeam", team.getFields());
	}
}
