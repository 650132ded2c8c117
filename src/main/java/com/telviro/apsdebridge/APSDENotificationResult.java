package com.telviro.apsdebridge;

/**
 * The outcome of handing one notification to APClient: the TelviRo row it came from, its
 * incident, the APClient exit code and the name of the LogMessages constant for that code.
 */
public class APSDENotificationResult {

	/**
	 * Sequence of the TelviRo row, used to delete the row when the send succeeded.
	 */
	private long sequence;

	/**
	 * Incident that a failed send is noted on.
	 */
	private long incidentId;

	/**
	 * APClient exit code, or one of the codes of 100 and up that JavaClientCaller assigns.
	 */
	private int resultCode;

	/**
	 * The APCLIENT_* constant name for the result code.
	 */
	private String notes;

	public APSDENotificationResult(long sequence, long incidentId, int resultCode, String notes) {
		this.sequence = sequence;
		this.incidentId = incidentId;
		this.resultCode = resultCode;
		this.notes = notes;
	}

	public long getSequence() {
		return sequence;
	}

	public long getIncidentId() {
		return incidentId;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getNotes() {
		return notes;
	}
}
