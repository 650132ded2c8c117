package com.telviro.apsdebridge;

import com.invoqsystems.foundation.FoundationObject;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Posts XML requests to the three SDE Integration Engine URLs. initialize must return true first,
 * since it creates the poster and parses the URLs.
 */
public class SDEUpdater extends FoundationObject {

	public static final String DATA_TAG = "update-data";

	public static final String ELEMENT_DATA = "data";

	public static final String ELEMENT_DESCRIPTION = "description";

	public static final String ELEMENT_INCIDENT = "incident";

	public static final String ELEMENT_ASSIGNEE = "assignee";

	public static final String ELEMENT_CLOSED_BY = "closed_by";

	public static final String ELEMENT_NOTE = "note";

	/**
	 * The default is used when the property is empty or outside 0 to 60000.
	 */
	private int pauseTimeInMS = 3000;

	private URL sdeIntegrationCloseIncidentURL;

	private URL sdeIntegrationAssignIncidentURL;

	private URL sdeIntegrationIncidentDetailsURL;

	HTTPPoster poster;

	public SDEUpdater() {
	}

	/**
	 * Returns false at the first malformed URL or unparseable pause, leaving the earlier fields
	 * set. An empty pause keeps the default. "abc" fails, while "90000" is ignored and 3000 is
	 * kept.
	 */
	public boolean initialize(IniProperties iniProperties) {

		poster = new HTTPPoster();

		String urlCloseIncident = iniProperties.getOpenProperty(IniProperties.PropertyType.SDE_INTEGRATION_ENGINE_CLOSE_INCIDENT_POST);
		String urlAssignIncident = iniProperties.getOpenProperty(IniProperties.PropertyType.SDE_INTEGRATION_ENGINE_ASSIGN_INCIDENT_POST);
		String urlIncidentDetails = iniProperties.getOpenProperty(IniProperties.PropertyType.SDE_INTEGRATION_ENGINE_INCIDENT_DETAILS_POST);
		String pauseTime = iniProperties.getOpenProperty(IniProperties.PropertyType.SDE_INTEGRATION_ENGINE_CHANGE_PAUSE_IN_MS);

		try {
			sdeIntegrationCloseIncidentURL = new URL(urlCloseIncident);
		} catch (Exception e) {
			logError(LogMessages.ERROR_URL_MALFORMNED, new Object[] { urlCloseIncident });
			return false;
		}
		try {
			sdeIntegrationAssignIncidentURL = new URL(urlAssignIncident);
		} catch (Exception e) {
			logError(LogMessages.ERROR_URL_MALFORMNED, new Object[] { urlAssignIncident });
			return false;
		}
		try {
			sdeIntegrationIncidentDetailsURL = new URL(urlIncidentDetails);
		} catch (Exception e) {
			logError(LogMessages.ERROR_URL_MALFORMNED, new Object[] { urlIncidentDetails });
			return false;
		}

		try {
			if (pauseTime.length() > 0) {
				// Values outside 0..60000 ms keep the default pause.
				int pause = Integer.parseInt(pauseTime);
				if (pause >= 0 && pause <= 60000) {
					pauseTimeInMS = pause;
				}
			}
		} catch (Exception e) {
			logError(LogMessages.ERROR_PAUSE_TIME, new Object[] { pauseTime });
			return false;
		}

		return true;
	}

	/**
	 * Posts each update request to the SDE Integration Engine according to
	 * its type.
	 * 
	 * @param requests
	 *            the update requests to process.
	 */
	public void processRequests(List<UpdateRequest> requests) {
		logInfo(LogMessages.INFO_PROCESSING_REQUESTS, new Object[] { requests.size() });

		Iterator<UpdateRequest> iter = requests.iterator();
		while (iter.hasNext()) {
			UpdateRequest request = iter.next();
			switch (request.getType()) {
			case ASSIGN:
				processAssignRequest(request);
				break;
			case CLOSE:
				processCloseRequest(request);
				break;
			case IGNORE:
				processIgnoreRequest(request);
				break;
			case NOTE:
				processNoteRequest(request);
				break;
			// Types not listed here are skipped without a post or a log entry.
			default:
				break;
			}
		}
	}

	private void processNoteRequest(UpdateRequest request) {
		String xmlData = buildAddIncidentNoteRequest(request);
		poster.postURL(DATA_TAG, xmlData, sdeIntegrationIncidentDetailsURL);
	}

	/**
	 * This posts the same note as a NOTE request, but the description carries this request's own
	 * type string.
	 */
	private void processIgnoreRequest(UpdateRequest request) {
		String xmlData = buildAddIncidentNoteRequest(request);
		poster.postURL(DATA_TAG, xmlData, sdeIntegrationIncidentDetailsURL);
	}

	private void processCloseRequest(UpdateRequest request) {
		// getOptionalMessage must not return null, because trim is called on it. The note is
		// posted before the close.
		if (request.getOptionalMessage().trim().length() > 0) {
			String noteXML = buildAddIncidentNoteRequest(request);
			poster.postURL(DATA_TAG, noteXML, sdeIntegrationIncidentDetailsURL);
		}
		// Runs even when no note was posted, so each close request is delayed by pauseTimeInMS. At
		// the default, ten close requests take at least 30 seconds.
		pause();
		String closeXML = buildCloseIncidentRequest(request);
		poster.postURL(DATA_TAG, closeXML, sdeIntegrationCloseIncidentURL);
	}

	private void processAssignRequest(UpdateRequest request) {
		if (request.getOptionalMessage().trim().length() > 0) {
			String noteXML = buildAddIncidentNoteRequest(request);
			poster.postURL(DATA_TAG, noteXML, sdeIntegrationIncidentDetailsURL);
		}
		// This has the same pause as a close, separating the optional note from the assignment
		// post.
		pause();
		String assignXML = buildAssignIncidentRequest(request);
		poster.postURL(DATA_TAG, assignXML, sdeIntegrationAssignIncidentURL);
	}

	/**
	 * Adds the notes of each result with a positive result code to its
	 * incident, using the NOTE type as description. <br>
	 * <br>
	 * The format of the outgoing request is depicted below: <br>
	 * <br>
	 * &lt;data&gt;
	 * &lt;incident&gt;Incident ID&lt;/incident&gt;
	 * &lt;description&gt;NOTE&lt;/description&gt;
	 * &lt;note&gt;Result notes&lt;/note&gt;
	 * &lt;/data&gt;
	 * 
	 * @param resultCodes
	 *            the results obtained from the TelviRo API Dispatcher.
	 */
	public void addNegativeResultsToIncidentNotes(List<APSDENotificationResult> resultCodes) {

		Iterator<APSDENotificationResult> iter = resultCodes.iterator();
		while (iter.hasNext()) {
			APSDENotificationResult result = iter.next();
			long incidentId = result.getIncidentId();
			String resultNotes = result.getNotes();
			String xmlData = buildAddIncidentNoteRequest(String.valueOf(incidentId), UpdateRequest.UpdateType.NOTE.toString(), resultNotes);
			// Only positive codes are posted. Code 0 marks a notification that cleanUpSucesses
			// deletes, and negative codes add no note.
			if (result.getResultCode() > 0) {
				poster.postURL(DATA_TAG, xmlData, sdeIntegrationIncidentDetailsURL);
			}
		}
	}

	/**
	 * Builds the XML request that tells the SDE Integration Engine to close
	 * an incident.
	 *  
	 * @param request
	 *            the close request holding the incident and the user name.
	 * @return the XML string for the SDE Integration Engine.
	 */
	public String buildCloseIncidentRequest(UpdateRequest request) {
		
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(ELEMENT_DATA);
		root.addElement(ELEMENT_INCIDENT).addText(request.getIncidentId());
		root.addElement(ELEMENT_CLOSED_BY).addText(request.getUserName());
		
		return document.asXML();
	}

	/**
	 * Builds the XML request that tells the SDE Integration Engine to assign
	 * an incident.
	 * 
	 * @param request
	 *            the assign request holding the incident and the user name.
	 * @return the XML string for the SDE Integration Engine.
	 */
	public String buildAssignIncidentRequest(UpdateRequest request) {
		
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(ELEMENT_DATA);
		root.addElement(ELEMENT_INCIDENT).addText(request.getIncidentId());
		root.addElement(ELEMENT_ASSIGNEE).addText(request.getUserName());
		
		return document.asXML();
	}

	/**
	 * Builds the XML request that adds a note to an incident, using the
	 * request type as description and its optional message as note.
	 * 
	 * @param request
	 *            the request holding the incident and the message.
	 * @return the XML string for the SDE Integration Engine.
	 */
	public String buildAddIncidentNoteRequest(UpdateRequest request) {
		
		
		String incidentId = request.getIncidentId(); 
		String description = request.getType().toString();
		String note = request.getOptionalMessage();
		
		return buildAddIncidentNoteRequest(incidentId, description, note);
	}

	
	/**
	 * Builds the XML request that adds a note to an incident.
	 * 
	 * @param incidentId
	 *            the incident to add the note to.
	 * @param description
	 *            the description of the note.
	 * @param note
	 *            the note text.
	 * @return the XML string for the SDE Integration Engine.
	 */
	public String buildAddIncidentNoteRequest(String incidentId, String description, String note) {
		
		// The elements are always written in the order incident, description, note.
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(ELEMENT_DATA);
		root.addElement(ELEMENT_INCIDENT).addText(incidentId);
		root.addElement(ELEMENT_DESCRIPTION).addText(description);
		root.addElement(ELEMENT_NOTE).addText(note);
		
		return document.asXML();
	}
	
	private void pause() {
		try {
			Thread.sleep(pauseTimeInMS);
		} catch (InterruptedException e) {
			// An interruption just ends the pause early.
		}
	}

}
