/*
 * Stand-in for WSTeamObject of the AP web-services client library, which is not served: the team
 * of an AP group, with its members set by APWSTeamUtil.setMembersOnTeam.
 */
package com.invoqsystems.integration.util.wsobjects;

import com.invoqsystems.integration.util.APWSTeamUtil;

public class WSTeamObject extends WSObject {

	public WSTeamObject(APWSTeamUtil teamUtil) {
	}

	public void setName(String name) {
		set("name", name);
	}

	public void setGroup(String group) {
		set("group", group);
	}

	public void setExternallyOwned(boolean externallyOwned) {
		set("externallyOwned", String.valueOf(externallyOwned));
	}
}
