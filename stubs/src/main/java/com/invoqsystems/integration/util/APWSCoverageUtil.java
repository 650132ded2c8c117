/*
 * Stand-in for APWSCoverageUtil of the AP web-services client library, which is not served: the
 * calls on the coverages of AP teams, answered by the AP stand-in.
 */
package com.invoqsystems.integration.util;

import com.invoqsystems.integration.util.wsobjects.WSCoverageObject;

import java.util.Map;

import org.apache.axis2.AxisFault;

public class APWSCoverageUtil extends APWSUtil {

	public APWSCoverageUtil(APWSBridge bridge, String user, String pass) throws AxisFault {
		super(bridge, user, pass);
	}

	public String addCoverage(WSCoverageObject coverage, String groupName) throws AxisFault {
		Map<String, String> fields = fields("groupName", groupName);
		fields.putAll(coverage.getFields());
		return result("addCoverage", fields);
	}
}
