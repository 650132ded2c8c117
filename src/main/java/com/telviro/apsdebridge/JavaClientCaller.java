/*
 * Runs an external command-line client once for each notification. Each notification is built into
 * an XML transaction, written to a uniquely named file under spool/out and passed to the client
 * with --submit-file, and the client's exit code is collected as that notification's result.
 * initialize must run before sending, because it supplies the executable path, the client id and
 * the timeout. While the process runs, two reader threads copy its stdout and stderr to the debug
 * log, and a Timer task destroys the process if it outlives the timeout. Exit codes and local
 * failures map through codeMap to LogMessages constants, whose names become the result text.
 */
package com.telviro.apsdebridge;

import com.invoqsystems.foundation.FoundationObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class JavaClientCaller extends FoundationObject {

	/**
	 * Timeout in seconds, used when APJC_TIMEOUT is missing, is not an integer, or is below 1.
	 */
	private static final int DEFAULT_TIMEOUT = 30;

	/**
	 * Exit codes of the client process; the constructor maps each one to the LogMessages constant
	 * of the same name.
	 */
	private static final int APCLIENT_SUCCESS = 0; // success
	private static final int APCLIENT_SOCKET_ERROR = 10; // Socket communications error (could not establish a connection)
	private static final int APCLIENT_COMMAND_ERROR = 20; // Error parsing the command line parameters
	private static final int APCLIENT_FILE_ERROR = 30; // File-related error (e.g., a submit file could not be opened)
	private static final int APCLIENT_RAM_ERROR = 40; // Not enough available RAM to continue operation
	private static final int APCLIENT_REQUEST_ERROR = 50; // Error with the request
	// Custom Errors - 100 or greater
	private static final int APCLIENT_CONNECTION_ERROR = 100; // Couldn't reach or run APClient
	/**
	 * sendNotification sets this code itself when the timer kill has run or when waitFor is
	 * interrupted.
	 */
	private static final int APCLIENT_TIMEOUT_ERROR = 101; // Timed out waiting for APClient
	/**
	 * Its LogMessages counterpart is also the fallback text for any unmapped code in
	 * getJavaClientResult.
	 */
	private static final int APCLIENT_UNKNOWN_ERROR = 250; // Unexpected error occurred

	/**
	 * The spaces on both sides matter, because the command is built by plain concatenation: path,
	 * then this text, then the spool file path.
	 */
	private static final String AP_SEND_FILE = " --submit-file ";

	/**
	 * A relative path, so it resolves against the JVM's working directory; it must already exist,
	 * since writeNotifToSpoolOut creates no directories and FileWriter then throws an IOException.
	 */
	private static final String outSpoolDirName = "spool" + File.separatorChar + "out";

	// Apxml elements
	private static final String ELEMENT_TRANSACTION = "transaction";

	/**
	 * The header always carries method "add" and subclass "action".
	 */
	private static final String ELEMENT_HEADER		= "header";
	private static final String ELEMENT_METHOD		= "method";
	private static final String ELEMENT_SUBCLASS	= "subclass";

	/**
	 * data holds, in order: the ini client id, the person-or-group id, and then one element per
	 * notification data entry.
	 */
	private static final String ELEMENT_DATA		= "data";
	private static final String ELEMENT_AGENT		= "agent_client_id";
	private static final String ELEMENT_PERSON_OR_GROUP_ID		= "person_or_group_id";

	public enum StreamType {OUT, ERR}

	// instance variables from Ini
	private String apjcPath;
	/**
	 * Seconds; at least 1 after initialize. The kill timer's delay is this value times 1000 ms.
	 */
	private int apjcTimeout;
	private String apjcClientId;

	/**
	 * Filled once per instance in the constructor and read by logErrorForCode and
	 * getJavaClientResult.
	 */
	private HashMap<Integer, LogMessages> codeMap =
		new HashMap<Integer, LogMessages>();

	public JavaClientCaller() {
		codeMap.put(APCLIENT_SUCCESS, LogMessages.APCLIENT_SUCCESS);
		codeMap.put(APCLIENT_SOCKET_ERROR, LogMessages.APCLIENT_SOCKET_ERROR);
		codeMap.put(APCLIENT_COMMAND_ERROR, LogMessages.APCLIENT_COMMAND_ERROR);
		codeMap.put(APCLIENT_FILE_ERROR, LogMessages.APCLIENT_FILE_ERROR);
		codeMap.put(APCLIENT_RAM_ERROR, LogMessages.APCLIENT_RAM_ERROR);
		codeMap.put(APCLIENT_REQUEST_ERROR, LogMessages.APCLIENT_REQUEST_ERROR);
		codeMap.put(APCLIENT_CONNECTION_ERROR, LogMessages.APCLIENT_CONNECTION_ERROR);
		codeMap.put(APCLIENT_TIMEOUT_ERROR, LogMessages.APCLIENT_TIMEOUT_ERROR);
		codeMap.put(APCLIENT_UNKNOWN_ERROR, LogMessages.APCLIENT_UNKNOWN_ERROR);
	}

	/**
	 * "45" is kept as 45. "0", "abc" or a missing value log WARN_WITH_INI and fall back to 30,
	 * because Integer.parseInt(null) also throws NumberFormatException.
	 */
	public void initialize(IniProperties iniProperties) {
		setApjcClientId(iniProperties.getOpenProperty(IniProperties.PropertyType.APJC_CLIENTID));
		setApjcPath(iniProperties.getOpenProperty(IniProperties.PropertyType.APJC_PATH));
		String apjcTimeoutString = iniProperties.getOpenProperty(IniProperties.PropertyType.APJC_TIMEOUT);
		try {
			apjcTimeout = Integer.parseInt(apjcTimeoutString);
			if (apjcTimeout < 1) {
				logWarn(LogMessages.WARN_WITH_INI, new Object[]{apjcTimeoutString, DEFAULT_TIMEOUT});
				apjcTimeout = DEFAULT_TIMEOUT;
			}
		} catch (NumberFormatException e) {
			apjcTimeout = DEFAULT_TIMEOUT;
			logWarn(LogMessages.WARN_WITH_INI, new Object[]{apjcTimeoutString, DEFAULT_TIMEOUT});
		}
	}

	/**
	 * Reads one stream of the child process line by line, so the process does not block on a full
	 * pipe while it writes output.
	 */
	private class APJCStreamReader extends Thread 
	{

		InputStream is;
		StreamType type;

		APJCStreamReader(InputStream is, StreamType type)
		{
			this.is = is;
			this.type = type;
		}

		public void run() 
		{
			try
			{
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				boolean readMore = true;
				while (readMore) 
				{
					// readLine returns null once the process closes this stream, and that ends the
					// thread.
					line = br.readLine();

					if (line == null) {
						readMore = false;
					} else {
						line = line.trim();

						// Lines that are empty or one character long after trimming are dropped,
						// so a lone "." is not logged.
						if (line.length() > 1){
							if (this.type == StreamType.OUT) {
								logDebug(LogMessages.APCLIENT_OUT, new Object[]{line});
							} else {
								logDebug(LogMessages.APCLIENT_ERR, new Object[]{line});
							}
						}
					}
				}
			} catch (IOException ioe) {
				// A read failure only logs and ends this thread; the exit code that
				// sendNotification returns is unaffected.
				logError(LogMessages.APCLIENT_UNKNOWN_ERROR, new Object[]{});
			}
		}
	}

	/**
	 * Sends one at a time in list order. Each result pairs the notification's sequence number and
	 * incident id with the numeric code and its text. An empty list gives an empty result.
	 * IOException and InterruptedException are caught inside sendNotification, so they do not stop
	 * the remaining notifications.
	 */
	public List<APSDENotificationResult> sendNotifications(List<APSDENotification> notifs)
	{
		List<APSDENotificationResult> results = new ArrayList<APSDENotificationResult>();

		int result;
		// send each notification and collect its result
		for (APSDENotification notif : notifs) {
			result = sendNotification(notif);

			long sequenceNum = notif.getSequenceNum();
			long incidentId = notif.getIncidentId();

			results.add(new APSDENotificationResult(sequenceNum, incidentId, result, getJavaClientResult(result)));
		}

		return results;
	}

	/**
	 * Scheduled to fire after the timeout. destroy() makes the pending waitFor return, and the
	 * result is then the timeout code.
	 */
	private class KillProcess extends TimerTask {
		/**
		 * The child process that the timer destroys when it fires.
		 */
		private Process process;

		public KillProcess(Process proc) {
			this.process = proc;
		}

		public void run() {
			logError(LogMessages.DEBUG_APCLIENT_TIMEOUT, new Object[]{});
			process.destroy();
		}
	}

	/**
	 * Returns the process exit code, 100 when the spool file cannot be written or the process
	 * cannot start, or 101 on timeout or interruption.
	 */
	private int sendNotification(APSDENotification notif)
	{
		int result = -1;

		// Stays empty when writing the spool file fails, so the cleanup below finds no written
		// file to remove.
		String filePath = "";
		APJCStreamReader outputReader = null;
		APJCStreamReader errorReader = null;

		try
		{
			filePath = writeNotifToSpoolOut(notif);

			String execString = getApjcPath() + AP_SEND_FILE + filePath;
			logDebug(LogMessages.DEBUG_EXECUTE_APJC, new Object []{execString});

			Process proc = Runtime.getRuntime().exec(execString);

			// Both readers start before waitFor, so the output is consumed while the process is
			// still running.
			InputStream es = proc.getErrorStream();
			if (es != null) {
				errorReader = new APJCStreamReader(es, StreamType.ERR);
			}

			/* this should always be not null - but just in case let's check there */
			InputStream is = proc.getInputStream();
			if (is != null) {
				outputReader = new APJCStreamReader(is, StreamType.OUT);
			}

			if (errorReader != null) {
				errorReader.start();
			}

			if (outputReader != null) {
				outputReader.start();
			}

			Timer timer = new Timer();
			KillProcess kill = new KillProcess(proc);
			// For example, a timeout of 30 schedules the kill after 30000 ms.
			timer.schedule(kill, getApjcTimeout() * 1000);

			result = proc.waitFor();
			// cancel() is false once the kill has run.
			if (!kill.cancel()) {
				result = APCLIENT_TIMEOUT_ERROR;
			}

			// Ends this call's own Timer thread, because every call creates a new Timer.
			timer.cancel();

			if (errorReader != null) {
				// The reader threads are not joined, so some output lines may be logged after this
				// method has returned.
				errorReader.interrupt();
			}

			if (outputReader != null) {
				outputReader.interrupt();
			}
		}
		catch (IOException e)
		{
			// Covers both a failed spool write and a failed process start.
			result = APCLIENT_CONNECTION_ERROR;
			logErrorForCode(APCLIENT_CONNECTION_ERROR);
			logDebug(LogMessages.DEBUG, new Object []{ e.toString() });
		}
		catch (InterruptedException e)
		{
			// If the calling thread is interrupted during waitFor, this is reported as a timeout.
			result = APCLIENT_TIMEOUT_ERROR;
			logErrorForCode(APCLIENT_TIMEOUT_ERROR);
			logDebug(LogMessages.DEBUG, new Object []{ e.toString() });
		}

		// clean up
		File tempFile = new File(filePath);
		// Runs after success and after both caught failures, so spool files for sent notifications
		// do not pile up.
		if(tempFile.exists()){
			tempFile.delete();
		}

		return result;
	}

	/**
	 * The file name is APSDE-NOTIF-<current millis>-<random value 0..999999>, placed under
	 * spool/out.
	 */
	private String writeNotifToSpoolOut(APSDENotification notif) throws IOException {
		long epochTime = new Date().getTime();

		Random  generator = new Random(epochTime);
		int randomTo1000000 = generator.nextInt(1000000);

		StringBuffer fileName =  new StringBuffer("APSDE-NOTIF-");
		fileName.append(epochTime);
		fileName.append("-");
		fileName.append(randomTo1000000);

		String filePath = outSpoolDirName + File.separatorChar + fileName.toString();

		// create a new XMLWriter object for each update put into the spool directory
		Document apxmlDoc= createDocument(fileName.toString(), notif);
		// Logs the whole document before it is written to disk.
		logDebug(LogMessages.DEBUG_SEND_NOTIF, new Object []{apxmlDoc.asXML()});

		BufferedWriter out = new BufferedWriter(new FileWriter(filePath));

		// The compact format puts the transaction on one line, with no newline after the XML
		// declaration.
		OutputFormat format = OutputFormat.createCompactFormat();
		format.setNewLineAfterDeclaration(false);
		XMLWriter writer = new XMLWriter(out, format);
		// Writes each newline's entity as its reference, keeping the transaction on one line.
		writer.setResolveEntityRefs(false);

		writer.write(apxmlDoc);

		writer.close();
		out.close();

		return filePath;
	}

	/**
	 * Builds transaction(id = incident id) > header(method, subclass) + data(agent_client_id,
	 * person_or_group_id, one element per data entry).
	 */
	public Document createDocument(String fileName, APSDENotification notif) {

		// Create a document and a root element
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(ELEMENT_TRANSACTION);
		root.addAttribute("id", String.valueOf(notif.getIncidentId()));

		// Add an APxml header
		Element header = root.addElement(ELEMENT_HEADER);
		header.addElement(ELEMENT_METHOD).addText("add");
		header.addElement(ELEMENT_SUBCLASS).addText("action");

		// Add an APxml data element
		Element data = root.addElement(ELEMENT_DATA);

		data.addElement(ELEMENT_AGENT).addText(getApjcClientId());
		
		data.addElement(ELEMENT_PERSON_OR_GROUP_ID).addText(notif.getPersonOrGroupId());

		// Elements are added in the order the iterator returns the entries.
		Iterator<Map.Entry<APSDENotification.SDEParam, String>> iter = notif.getNotificationData();
		while(iter.hasNext()) {
			Map.Entry<APSDENotification.SDEParam, String> notifData = iter.next();

			// add the notificationData to the APXML
			String value = notifData.getValue();
			// Each element name is the SDEParam key's toString(). A null value throws
			// NullPointerException here. Each newline goes out as the character reference &#xA;.
			Element element = data.addElement(notifData.getKey().toString());
			// A limit of -1 keeps trailing empty pieces: "a\nb\n" gives ["a","b",""], which
			// produces a, entity, b, entity, so the number of newlines is kept.
			String[] lines = value.split("\n", -1);
			for (int i = 0; i < lines.length; i++) {
				if (i > 0) {
					// The reference goes before every piece except the first, so n pieces get n−1
					// references.
					element.addEntity("#xA", "\n");
				}
				element.addText(lines[i]);
			}

		}

		return document;
	}

	/**
	 * Logs the mapped message with no arguments, or logs APCLIENT_UNKNOWN_ERROR_CODE with the raw
	 * code when the code is not mapped.
	 */
	private void logErrorForCode(int errorCode) {
		LogMessages result = codeMap.get(errorCode);

		if(result != null){
			logError(result, new Object []{});
		} else {
			logError(LogMessages.APCLIENT_UNKNOWN_ERROR_CODE, new Object []{errorCode});
		}
	}

	/**
	 * Returns the constant's name, because LogMessages does not override toString. For example,
	 * 101 gives "APCLIENT_TIMEOUT_ERROR", and -1 or 7 gives "APCLIENT_UNKNOWN_ERROR".
	 */
	public String getJavaClientResult(int returnCode) {
		LogMessages result = codeMap.get(returnCode);

		if(result == null){
			result = LogMessages.APCLIENT_UNKNOWN_ERROR;
		}
		
		return result.toString();
	}

	public String getApjcClientId() {
		return apjcClientId;
	}
	public void setApjcClientId(String apjcClientId) {
		this.apjcClientId = apjcClientId;
	}

	public String getApjcPath() {
		return apjcPath;
	}
	public void setApjcPath(String apjcPath) {
		this.apjcPath = apjcPath;
	}

	public int getApjcTimeout() {
		return apjcTimeout;
	}
	/**
	 * Unlike initialize, this setter does not enforce the minimum of 1.
	 */
	public void setApjcTimeout(int apjcTimeout) {
		this.apjcTimeout = apjcTimeout;
	}
}
