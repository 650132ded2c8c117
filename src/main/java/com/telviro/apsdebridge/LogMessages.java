/*
 * Holds the bridge's fixed log and result texts as enum constants. The private constructor gives
 * each constant one message template, which getLogMessage returns. Templates use numbered
 * placeholders such as {0} and {1}, and callers such as JavaClientCaller pass an Object[] whose
 * entries line up with them; for example, APCLIENT_OUT receives the trimmed output line. The
 * constant names also serve as result codes, because getJavaClientResult returns the name rather
 * than the template.
 */
package com.telviro.apsdebridge;

/**
 * Implements the foundation library interface that has the same simple name, which is why that
 * type is written fully qualified here.
 */
public enum LogMessages implements com.invoqsystems.foundation.log.LogMessages {
	/**
	 * The placeholder count sets what callers must pass: DEBUG and INFO take one value,
	 * INFO_SPACER takes none, and ERROR_READING_INI takes the file and then the error. The
	 * [error:N] tags are plain text only; JavaClientCaller's codeMap links numbers to constants by
	 * name, not by these tags. WARN_WITH_INI receives the rejected timeout string and the default,
	 * for example "abc" and 30.
	 */
	APCLIENT_ERR("APClient Error Output:{0}"), APCLIENT_OUT("APClient Output:{0}"), APCLIENT_SUCCESS("APClient: Execution succesful"), APCLIENT_SOCKET_ERROR("APClient: Socket communications error (could not establish a connection) [error:10]"), APCLIENT_COMMAND_ERROR("APClient: Error parsing the command line parameters [error:20]"), APCLIENT_RAM_ERROR("APClient: Not enough available RAM to continue operation [error:30]"), APCLIENT_FILE_ERROR("APClient: File-related error (e.g., a submit file could not be opened) [error:40]"), APCLIENT_REQUEST_ERROR("APClient: Error with the request [error:50]"), APCLIENT_UNKNOWN_ERROR("APClient: Unexpected error occurred [error:250]"), APCLIENT_CONNECTION_ERROR("Couldn't reach APClient [error:100]"), APCLIENT_TIMEOUT_ERROR("Timed out waiting for APClient [error:101]"), APCLIENT_UNKNOWN_ERROR_CODE("APClient: Unexpected error return code : {0}"), DEBUG("{0}"), DEBUG_APCLIENT_TIMEOUT("Timed out waiting for APClient - trying to kill the process..."), DEBUG_SEND_NOTIF("Sending notification: {0}"), DEBUG_UPDATE_FROM_AP("Loaded update from AP: {0}"), DEBUG_EXECUTE_APJC("Executing APJC with command: {0}"), DEBUG_HTTP_REQUEST("HTTP Request to URL {0} with data {1}"), DEBUG_HTTP_RESPONSE("HTTP Response: {0}"), INFO("{0}"), INFO_SPACER(""), INFO_APP_INITIALIZE("Initializing APSDEBridge"), INFO_APP_INITIALIZED("Initialization of APSDEBridge Complete"), INFO_APP_READING_OPEN_INI("Reading Open Ini File:{0}"), INFO_APP_READING_ENCRYPTED_INI("Reading Encrypted Ini File:{0}"), INFO_APP_START("Starting Processing"), INFO_APP_END("Ending Processing"), INFO_SYNCH_START("Starting Synching"), INFO_SYNCH_END("Ending Synching"), INFO_NO_USERS("No Users to Synch"), INFO_NO_GROUPS("No Groups to Synch"), INFO_DB_CLOSE("Closing Connection to SDE DB"), INFO_DB_CLOSED("Closed Connection to SDE DB"), INFO_DB_OPEN("Opening Connection to {0} on {1}"), INFO_DB_OPENED("Opened Connection to {0} on {1}"), INFO_LOADED_INI("Loaded Ini File: {0}"), INFO_NEW_REQUEST("New Request loaded from spool: {0}"), INFO_PROCESSING_REQUESTS("Processing {0} update requests."), INFO_PENDING_NOTIFS("{0} pending notification(s) loaded from the SDE DB"), INFO_NOTIF_DELETED("Deleted pending notification in DB for sequence {0} because it was successful."), INFO_SPOOL_LOADED_FILES("Loaded {0} files from the Spool Directory"), INFO_FAILURE_NOTED("Updated incident {0} to record the send failure."), INFO_LOAD_PENDING_USERS("Check for new/updated users."), INFO_LOAD_PENDING_GROUPS("Check for new/updated groups."), INFO_LOAD_PENDING_CHANGES("Loaded {0} changes."), INFO_LOAD_PENDING_DETAILS("Check for new/updated user/group details."), INFO_ADD_FAILSAFE_GRP("Added SDE Failsafe group to TelviRo"), INFO_ADD_FAILSAFE_USER("Added SDE Failsafe user to TelviRo"), ERROR_DB_DRIVER("Could not load the database driver: {0}"), ERROR_DB_CONNECTION_SQL_EXCEPTION("Could not connect to DB URL: {0}, error was:{1}"), ERROR_DB_SQL_EXCEPTION("DB Error: {0}"), ERROR_DB_CONNECTION_EXCEPTION("Unknown error connecting to the database: {0}"), ERROR_INITIALIZING_JACOZOOM("Error initializing JacoZoom:{0}"), ERROR_INVALID_INCIDENT_ID("Invalid Incident Id :{0}."), ERROR_INVALID_SPOOL_FILE("Invalid Spool File:{0}"), ERROR_INVALID_REQUEST_TYPE("Invalid Request Type:{0}. Valid values are: IGNORE, CLOSE, ASSIGN, and NOTE."), ERROR_INVALID_METADATA("Invalid Metadata :{0}."), ERROR_MISSING_SPOOL_DIRECTORY("Cannot find Spool Directory: {0}"), ERROR_MISSING_SPOOL_FILE("Cannot find Spool File:{0}"), ERROR_MISSING_INI("Cannot find ini file:{0}"), ERROR_PROCESSING_SPOOL("Error processing spool file:{0}"), ERROR_POSTING_HTTP("Error posting HTTP update to the SDE Integration Engine: {0}"), ERROR_READING_INI("Cannot read from ini file:{0} - got error: {1}"), ERROR_URL_MALFORMNED("Error with SDE Integration Engine URL: {0}"), ERROR_PAUSE_TIME("Error with ini file, SDE_INTEGRATION_ENGINE_CHANGE_PAUSE_IN_MS should be an integer."), ERROR_WITH_INI("Ini file {0} is missing value for {1}"), ERROR_LOADING_PROPERTY("Cannot load property for {1}"), ERROR_PHONE_FORMAT("Error processing phone number: {0}"), ERROR_APWSBRIDGE_INIT("Error initializing Web Services Connection: {0}"), ERROR_ADD_USER("Could not add user to TelviRo: {0}"), ERROR_ADD_EMAIL("Error adding email device for user {0} - Response was: {1}"), ERROR_ADD_PHONE("Error adding phone device for user {0} - Response was: {1}"), ERROR_ADD_GROUP("Error adding group {0} - Response was: {1}"), ERROR_ADD_TEAM("Error adding team {0} - Response was: {1}"), ERROR_ADD_COVERAGE("Error adding coverage {0} - Response was: {1}"), ERROR_SYNCH_USERS("Error Synchronizing Users and Devices: {0}"), ERROR_SYNCH_GROUPS("Error Synchronizing Groups: {0}"), ERROR_INIT_SYNCH("Error initializing Web Services synchronization: {0}"), ERROR_UPDATE_USER("Error updating user {0} - Response was: {1}"), ERROR_UPDATE_EMAIL("Error updating email device for user {0} - Response was: {1}"), ERROR_DELETE_EMAIL("Error deleting email device for user {0} - Response was: {1}"), ERROR_UPDATE_PHONE("Error updating phone device for user {0} - Response was: {1}"), ERROR_DELETE_PHONE("Error deleting phone device for user {0} - Response was: {1}"), ERROR_UPDATE_GROUP("Error updating group {0} - Response was: {1}"), ERROR_UPDATE_TEAM("Error updating team {0} - Response was: {1}"), ERROR_DELETE_LAST_DEV("Error: Cannot delete last device for user {0}"), ERROR_TIMEOUT_POSTING_TO_SDE("Error: Timed out while posting to the SDE Integration Engine. {0}"), WARN_INCIDENT_NOT_FOUND("Tried to update incident {0}, but it was not found in the DB."), WARN_WITH_INI("{0} is not a valid APJC_TIMOUT, using {1} seconds."), WARN_FAILSAFE_GRP_EXISTS("SDE Failsafe Group already existed, not adding."), WARN_FAILSAFE_USER_EXISTS("SDE Failsafe User already existed, not adding."), FATAL_ERROR("Fatal Error - Shutting Down...");

	/**
	 * Set once for each constant. There is no public setter, so the text changes only by editing
	 * the constant list.
	 */
	private String logMessage;

    private LogMessages(String logMessage) {
        setLogMessage(logMessage);
    }

	/**
	 * Returns the raw template with its placeholders unfilled, while toString on a constant gives
	 * the constant's name.
	 */
	public String getLogMessage() {
		return logMessage;
	}

	private void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
	}
}
