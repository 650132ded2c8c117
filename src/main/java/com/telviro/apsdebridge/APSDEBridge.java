package com.telviro.apsdebridge;

import com.invoqsystems.foundation.FoundationObject;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.List;

/**
 * Batch entry point. Each launch runs one pass, either the full cycle or the synch only, and holds
 * a port lock so only one instance runs at a time.
 */
public class APSDEBridge extends FoundationObject
{
	private IniProperties properties = null;
	private SDEDatabase database = null;
	private SpoolReader spoolReader = null;
	private JavaClientCaller javaClientCaller = null;
	private SDEUpdater sdeUpdater = null;
	private APSDESyncher apsdeSyncher = null;
	/**
	 * All instances must use this same port, or the single-instance lock in setLock no longer
	 * works.
	 */
	private static final int LOCK_SOCKET_PORT = 42743;
	/**
	 * Kept in a field so the port stays bound until the process exits.
	 */
	ServerSocket ss;
		
	/**
	 * Constructor
	 */
	public APSDEBridge()
	{
		database = new SDEDatabase();
		spoolReader = new SpoolReader();
		javaClientCaller = new JavaClientCaller();
		properties = new IniProperties();
		sdeUpdater = new SDEUpdater();
		apsdeSyncher = new APSDESyncher(); 
	}
	
	/**
	 * Initialize the application
	 * 
	 * @return boolean
	 */
	public boolean initialize(){
		logInfo ( LogMessages.INFO_SPACER );
		logInfo ( LogMessages.INFO_SPACER );
		
		logInfo(LogMessages.INFO_APP_INITIALIZE);
		
		// Properties load first because every later component is initialized from them. The first
		// failure returns false, and main then exits with code 1.
		if (!properties.initialize()){
			return false;
		}
		
		// Open the database
		if (!database.initialize(properties)) {
			return false;
		}
		
		// Init the spool reader which will scan for new events
		if (!spoolReader.initialize(properties)) {
			return false;
		}
		
		// init the sd updater which will do the file to call work
		if (!sdeUpdater.initialize(properties)) {
			return false;
		}
		
		javaClientCaller.initialize(properties);
		
		apsdeSyncher.initialize(database, properties);
		
		logInfo(LogMessages.INFO_APP_INITIALIZED);
		
		return true;
	}

	
	/**
	 * Main processing pass.
	 * 
	 */
	public void run()
	{
		logInfo(LogMessages.INFO_APP_START);
		
		// The send results feed both the cleanup and the incident notes, so both steps must come
		// after sendNotifications.
		List<APSDENotification> notifs = database.loadPendingNotifications();

		List<APSDENotificationResult> resultCodes = javaClientCaller.sendNotifications(notifs);
		
		// Delete the records from the notification tables that were sent successfully 
		database.cleanUpSucesses(resultCodes);
		
		// Take the negative results and add a note to the incident notes for these failures
		sdeUpdater.addNegativeResultsToIncidentNotes(resultCodes);
		
		// spool directory complement from spooler to call work folder (scanned xmls from the spooler get sent to SDE )
		List<UpdateRequest> requests = spoolReader.getNewRequests();
		
		sdeUpdater.processRequests(requests );
		
		// perform synchronization tasks between APSDE and the SDE system 
		apsdeSyncher.runResynch();
		
		// The database is closed only after the resynch, which was given this same database in
		// initialize.
		database.shutdown();
		
		logInfo(LogMessages.INFO_APP_END);
	}
	
	
	/**
	 * Runs synch only
	 * 
	 */
	private void runSynch()
	{
		logInfo(LogMessages.INFO_SYNCH_START);
		
		// perform synchronization tasks between APSDE and the SDE system 	
		apsdeSyncher.runSynch();

		logInfo(LogMessages.INFO_SYNCH_END);
	}
	
	
	/**
	 * The main entry point.
	 */
	public static void main ( String[] args )
	{
		try
		{
			APSDEBridge mainClass = new APSDEBridge();
			// The lock is taken before initialization, so a second launch exits with code 1 before
			// opening the database.
			mainClass.setLock();
			
			
			// Normal use
			if (args.length == 0) {
				boolean success = mainClass.initialize();
				if (!success) {
					mainClass.logError ( LogMessages.FATAL_ERROR );
					System.exit(1);
				}
				mainClass.run();
			}
			// Run Sync optional
			else if (args.length == 1) {
				// The only single argument accepted is "-runSynch". Anything else prints usage and
				// exits with code 1.
				if(!args[0].equals("-runSynch")) {
					System.err.println("Usage: java APSDEBridge [-runSynch]");
					System.exit(1);
				}
			
				boolean success = mainClass.initialize();
				if (!success) {
					mainClass.logError ( LogMessages.FATAL_ERROR );
					System.exit(1);
				}
				
				mainClass.runSynch();
			}
			else {
				System.err.println("Usage: java APSDEBridge [-runSynch]");
				System.exit(1);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace( System.err );
			System.exit(1);
		}
		
		// Exit code 0 is reached only when no Throwable escaped. Any Throwable exits with code 1.
		System.exit(0);
	}

	/***This will ensure that only one instance of the APSDEBridge is ever running at one time,
	 by holding a server socket on a fixed port.
	 **/
	
	private void setLock() {
		try {
			ss = new ServerSocket(LOCK_SOCKET_PORT);
		} catch (BindException ex) {
			System.err.println ( "ERROR: APSDEBridge is already running." );
			System.exit(1);
		} catch (IOException ex) {
			ex.printStackTrace();
			System.exit ( 1 );
		}
	}
}
