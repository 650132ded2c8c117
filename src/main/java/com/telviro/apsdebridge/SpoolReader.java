/*
 * Turns files in the spool/in directory, relative to the working directory, into UpdateRequest
 * objects. initialize must succeed before getNewRequests, which passes each regular file there to
 * processFile and returns the shared request list. processFile reads a file, lets processContents
 * split it on the [~AP~] delimiter, and then deletes the file.
 */
package com.telviro.apsdebridge;

import com.invoqsystems.foundation.FoundationObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFileFilter;

public class SpoolReader extends FoundationObject {
	
	/**
	 * Delim used to split incoming file spools
	 */
	private static final String DELIMITER = "[~AP~]";
	
	/**
	 * Reused across calls: getNewRequests clears it and returns this same instance, so a list kept
	 * from an earlier call is emptied by the next call.
	 */
	private List<UpdateRequest> requestList = null;
	
	private IniProperties properties = null;
	
	private File spoolDir = null;
	
	/**
	 * Name of in spool directory
	 */
	public static final String inSpoolDirName	= "spool" + File.separatorChar + "in";
		
	public SpoolReader() {
		this.requestList = new ArrayList<UpdateRequest>();
	}
	
	/**
	 * Must be called before getNewRequests, which reads spoolDir; logs and returns false when
	 * spool/in is absent or is not a directory.
	 */
	public boolean initialize(IniProperties properties) {
		
		this.setProperties(properties);
		
		this.spoolDir = new File(inSpoolDirName);
		if(!spoolDir.exists() || !spoolDir.isDirectory()) {
			logError(LogMessages.ERROR_MISSING_SPOOL_DIRECTORY, new Object[] {spoolDir});
			return false;
		}
		return true;
	}
	
	public List<UpdateRequest> getNewRequests() {
		requestList.clear();
		
		// get files in spool dir
		String[] files = spoolDir.list(FileFileFilter.FILE);
		logInfo(LogMessages.INFO_SPOOL_LOADED_FILES, new Object[] { files.length });
		
		// process each file individually
		for(int i = 0; i < files.length; i++) {

			// Builds the path relative to the working directory, matching the relative File set in
			// initialize.
			String fullFileWithPath = "." + File.separatorChar + SpoolReader.inSpoolDirName + File.separatorChar + files[i];
			processFile(fullFileWithPath);			
		}
		
		return requestList;
	}
	
	public void processFile(final String fileName) {
		// get the file for the spool dir
		File file = new File(fileName);
		
		if(!file.exists()){
			logWarn(LogMessages.ERROR_MISSING_SPOOL_FILE, new Object[] { fileName } );
			return;
		}
		
		// read file contents and process
		try {
			// The delete runs after processContents, which catches its own parse errors, so
			// malformed files are logged and removed; an IOException here skips the delete and
			// leaves the file for the next pass.
			String fileContents = FileUtils.readFileToString(file);
			this.logDebug(LogMessages.DEBUG_UPDATE_FROM_AP, new Object[] { fileContents });
			
			processContents(fileContents);
			
			// finished processing, so delete
			FileUtils.forceDelete(file);			
		} catch (IOException e) {
			logError(LogMessages.ERROR_PROCESSING_SPOOL, new Object[] { e.getMessage() } );
		} 		
	}
	
	private void processContents(final String fileContents) {
		UpdateRequest request = new UpdateRequest();
		int delimPos = 0;
		int oldDelimPos = 0;
		try {
			// get first field
			delimPos = fileContents.indexOf(DELIMITER);
			if (delimPos < 0) throw new Exception(LogMessages.ERROR_INVALID_SPOOL_FILE.toString());
			// The first field must match an UpdateType constant name exactly, so
			// "NOTE[~AP~]INC42[~AP~]jdoe[~AP~]call back" gives type NOTE, incident INC42, user
			// jdoe and note "call back"; an unknown name makes valueOf throw, and the request is
			// dropped.
			String requestType = fileContents.substring(0, delimPos);
			// determine which update type we are processing
			request.setType(UpdateRequest.UpdateType.valueOf(requestType));
			logInfo(LogMessages.INFO_NEW_REQUEST, new Object[] { requestType });
			
			// get second field
			oldDelimPos = delimPos + DELIMITER.length();
			delimPos = fileContents.indexOf(DELIMITER, oldDelimPos);
			if (delimPos < 0) throw new Exception(LogMessages.ERROR_INVALID_SPOOL_FILE.toString());
			String incidentId = fileContents.substring(oldDelimPos, delimPos);
			request.setIncidentId(incidentId);

			// get third field
			oldDelimPos = delimPos + DELIMITER.length();
			delimPos = fileContents.indexOf(DELIMITER, oldDelimPos);
			if (delimPos < 0) throw new Exception(LogMessages.ERROR_INVALID_SPOOL_FILE.toString());
			String userName = fileContents.substring(oldDelimPos, delimPos);
			request.setUserName(userName);

			// get last field
			oldDelimPos = delimPos + DELIMITER.length();
			// Everything after the third delimiter becomes the note, including any further
			// delimiters; a file that ends right at that delimiter yields an empty note.
			String note = "";
			if (oldDelimPos < fileContents.length()) {
				note = fileContents.substring(oldDelimPos, fileContents.length());
			}
			request.setOptionalMessage(note);
			
			requestList.add(request);
		} catch (Exception e) {
			logError(LogMessages.ERROR_INVALID_SPOOL_FILE, new Object[]{ fileContents });
		}		
	}
	
	public IniProperties getProperties() {
		return properties;
	}

	public void setProperties(IniProperties properties) {
		this.properties = properties;
	}
}
