/*
 * Holds one parsed spool request: its type, incident id, user name and note, each set through a
 * plain setter.
 */
package com.telviro.apsdebridge;

public class UpdateRequest {

	public enum UpdateType {
		IGNORE, CLOSE, ASSIGN, NOTE
	}
	
	private UpdateType type;
	
	private String incidentId;
	
	private String userName;
	
	public String getIncidentId() {
		return incidentId;
	}

	public void setIncidentId(String incidentId) {
		this.incidentId = incidentId;
	}

	public String getOptionalMessage() {
		return optionalMessage;
	}

	public void setOptionalMessage(String optionalMessage) {
		this.optionalMessage = optionalMessage;
	}

	/**
	 * Starts empty rather than null, so a request whose note is never set still returns a usable
	 * string.
	 */
	private String optionalMessage = "";
	
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public UpdateType getType() {
		return type;
	}

	public void setType(UpdateType type) {
		this.type = type;
	}
}
