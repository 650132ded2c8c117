/*
 * Stand-in for WSCoverageObject of the AP web-services client library, which is not served: the
 * coverage of an AP team.
 */
package com.invoqsystems.integration.util.wsobjects;

import com.invoqsystems.integration.util.APWSCoverageUtil;

public class WSCoverageObject extends WSObject {

	public WSCoverageObject(APWSCoverageUtil coverageUtil) {
	}

	public void setTeamName(String teamName) {
		set("teamName", teamName);
	}
}
