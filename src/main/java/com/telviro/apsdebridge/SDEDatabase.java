package com.telviro.apsdebridge;

import com.invoqsystems.foundation.FoundationObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

/**
 * Reads pending TelviRo rows by AP_Type and deletes them by Sequence, and reads support staff
 * and groups. Query methods log SQLExceptions and return whatever they gathered before the error.
 */
public class SDEDatabase extends FoundationObject {

	private static final String SQLSERVER_DRIVER = "net.sourceforge.jtds.jdbc.Driver";

	private static final String SQLSERVER_URL_PREFIX = "jdbc:jtds:sqlserver://";

	private static final String SQLSERVER_URL_PORT = ":1433/";

	// Select notifications
	private static final String SELECT_NOTIF_QUERY = "select Sequence, AP_MetaData from _SMDBA_.TelviRo WHERE AP_Type = 'NOTIFICATION';";

	// Select users
	private static final String SELECT_USER_QUERY = "select Sequence, AP_MetaData from _SMDBA_.TelviRo WHERE AP_Type = 'USER';";

	// Select groups
	private static final String SELECT_GROUP_QUERY = "select Sequence, AP_MetaData from _SMDBA_.TelviRo WHERE AP_Type = 'GROUP';";

	// Select details
	private static final String SELECT_DETAILS_QUERY = "select Sequence, AP_MetaData from _SMDBA_.TelviRo WHERE AP_Type = 'DETAILS';";

	// Delete updates
	private static final String DELETE_QUERY = "delete from _SMDBA_.TelviRo WHERE Sequence = ?;";
	
	// Get all users 
	private static final String SELECT_USERS_QUERY = "select Sequence, \"Login ID\", \"First Name\", \"Last Name\", Phone, Ext, \"EMail Address\" from _SMDBA_.\"Support Staff\";";
	
	// Get all group mappings with users
	private static final String SELECT_USER_GROUP_MAPPINGS = "SELECT [Support Staff ID] UserName FROM _SMDBA_.[Groups Details] WHERE [Group ID]=?";
	
	// Get all groups
	private static final String SELECT_GROUPS_QUERY = "select sequence, code, Comments, [Seq.Parent], (select code FROM _SMDBA_.[Groups] g where g.[Sequence] = _SMDBA_.[Groups].[Seq.Parent]) AS ParentName FROM _SMDBA_.[Groups]";

	// Get all group sub mapppings
	private static final String SELECT_GROUP_MAPPINGS = "SELECT [Code] GroupName, [Parent Group Name] ParentName FROM _SMDBA_.[Groups] where _SMDBA_.[Groups].[Parent Group Name]=?";
	
	// Select 1 user 
	private static final String SELECT_ONE_USER_QUERY = "select Sequence, \"Login ID\", \"First Name\", \"Last Name\", Phone, Ext, \"EMail Address\" from _SMDBA_.\"Support Staff\" WHERE Sequence = ?;";
	
	// Select 1 group 
	private static final String SELECT_ONE_GROUP_QUERY = "select sequence, code, Comments, [Seq.Parent], (select code FROM _SMDBA_.[Groups] g where g.[Sequence] = _SMDBA_.[Groups].[Seq.Parent]) AS ParentName FROM _SMDBA_.[Groups] where Sequence = ?;"; 

	
	/**
	 * Holds the single connection every query method uses. It stays null until initialize
	 * succeeds, and the other methods catch only SQLException, so calling them first ends in a
	 * NullPointerException.
	 */
	private Connection connection = null;

	/**
	 * Connects to the SDE database.
	 * 
	 * @param iniProperties
	 *            the {@link IniProperties} holding the database user,
	 *            password, name and host.
	 * @return <code>true</code> if the connection was opened,
	 *         <code>false</code> otherwise.
	 */
	public boolean initialize(IniProperties iniProperties) {
		boolean success = false;

		// Load values from properties
		String userName = iniProperties.getEncryptedProperty(IniProperties.EncryptedPropertyType.DATABASE_USER);
		String passWord = iniProperties.getEncryptedProperty(IniProperties.EncryptedPropertyType.DATABASE_PASS);
		String dbName = iniProperties.getEncryptedProperty(IniProperties.EncryptedPropertyType.DATABASE_NAME);
		String dbHost = iniProperties.getEncryptedProperty(IniProperties.EncryptedPropertyType.DATABASE_HOST);

		logInfo(LogMessages.INFO_DB_OPEN, new Object[] { dbName, dbHost });

		// Starts empty so the catch blocks below have a value to log even when the failure comes
		// before the URL is built.
		String url = "";

		// Build the jdbc url from the properties
		try {
			// Load the jdbc driver
			Class.forName(SQLSERVER_DRIVER);
			url = SQLSERVER_URL_PREFIX + dbHost + SQLSERVER_URL_PORT + dbName;

			// Connect to the database
			connection = DriverManager.getConnection(url, userName, passWord);
			success = true;

			// Display message that the database has been opened
			logInfo(LogMessages.INFO_DB_OPENED, new Object[] { dbName, dbHost });

		} catch (ClassNotFoundException e) {
			logError(LogMessages.ERROR_DB_DRIVER, new Object[] { e.getMessage() });
			success = false;
		} catch (SQLException e) {

			logError(LogMessages.ERROR_DB_CONNECTION_SQL_EXCEPTION, new Object[] { url, e.getMessage() });
			success = false;
		} catch (Exception e) {

			// Any other failure also yields false instead of propagating to the caller.
			logError(LogMessages.ERROR_DB_CONNECTION_EXCEPTION, new Object[] { url, e.getMessage() });
			success = false;
		} finally {
			// Only a connection left from an earlier call can be non-null here, because a failing
			// getConnection never assigns the field. That older connection is closed when this
			// attempt fails.
			if (!success && connection != null) {
				shutdown();
			}
		}

		return success;

	}

	/**
	 * Closes the database connection.
	 */
	public void shutdown() {
		try {
			logInfo(LogMessages.INFO_DB_CLOSE, new Object[0]);

			// DbUtils.close ignores a null connection, so shutdown may run before or after a
			// failed initialize without throwing.
			DbUtils.close(connection);

			logInfo(LogMessages.INFO_DB_CLOSED, new Object[0]);
		} catch (SQLException e) {
			logError(LogMessages.ERROR_DB_SQL_EXCEPTION, new Object[] { e.getMessage() });
		}
	}

	/**
	 * Retrieves the pending notification records from the TelviRo table
	 * of the SDE database.
	 * 
	 * @return the pending notifications; empty if the query fails.
	 */
	public List<APSDENotification> loadPendingNotifications() {

		// If the query fails partway, the rows read so far are still returned. Rows are removed
		// only later, by cleanUpSucesses.
		List<APSDENotification> notifs = new ArrayList<APSDENotification>();

		try {

			Statement statement = connection.createStatement();

			// Retrieve all of the pending records from the datasource.
			ResultSet resultSet = statement.executeQuery(SELECT_NOTIF_QUERY);

			int counter = 0;

			// Loop through each of the records that are pending and add it to
			// the list of pending notifications.
			while (resultSet.next()) {
				counter++;
				long sequence = resultSet.getLong(1);
				String metaData = resultSet.getString(2);
				// This sequence is the row key that DELETE_QUERY later uses to remove the record.
				APSDENotification notification = new APSDENotification(sequence, metaData);
				notifs.add(notification);
			}

			// CLEAN UP RESOURCES
			resultSet.close();
			statement.close();

			// Write informational message indicating how many records are waiting
			// to be processed that were retrieved from the datasource.
			logInfo(LogMessages.INFO_PENDING_NOTIFS, new Object[] { counter });

		} catch (SQLException e) {
			e.printStackTrace();
			logError(LogMessages.ERROR_DB_SQL_EXCEPTION, new Object[] { e.getMessage() });
		}

		return notifs;
	}

	/**
	 * Retrieves the pending user update records from the TelviRo table
	 * of the SDE database.
	 * 
	 * @return the pending user updates; empty if the query fails.
	 */
	public List<SDEUserGroupUpdate> loadPendingUserChanges() {
		logInfo(LogMessages.INFO_LOAD_PENDING_USERS, new Object[0]);
		return loadPendingChanges(SELECT_USER_QUERY);
	}

	/**
	 * Retrieves the pending group update records from the TelviRo table
	 * of the SDE database.
	 * 
	 * @return the pending group updates; empty if the query fails.
	 */
	public List<SDEUserGroupUpdate> loadPendingGroupChanges() {
		logInfo(LogMessages.INFO_LOAD_PENDING_GROUPS, new Object[0]);
		return loadPendingChanges(SELECT_GROUP_QUERY);
	}

	/**
	 * Retrieves the pending details update records from the TelviRo table
	 * of the SDE database.
	 * 
	 * @return the pending details updates; empty if the query fails.
	 */
	public List<SDEUserGroupUpdate> loadPendingDetailsChanges() {
		logInfo(LogMessages.INFO_LOAD_PENDING_DETAILS, new Object[0]);
		List<SDEUserGroupUpdate> results = new ArrayList<SDEUserGroupUpdate>();

		try {

			Statement statement = connection.createStatement();

			// Retrieve all of the pending records from the datasource.
			ResultSet resultSet = statement.executeQuery(SELECT_DETAILS_QUERY);

			int counter = 0;

			// Loop through each of the records that are pending and add it to
			// the list of pending updates.
			while (resultSet.next()) {
				counter++;
				long apSequence = resultSet.getLong(1);
				String metaData = resultSet.getString(2);
				// Only details rows get a type here. loadPendingChanges gives user and group rows
				// an empty type, so those callers know the kind from which method they called.
				SDEUserGroupUpdate seqResult = new SDEUserGroupUpdate(apSequence, "DETAILS", metaData);
				results.add(seqResult);
			}

			// CLEAN UP RESOURCES
			resultSet.close();
			statement.close();

			// Write informational message indicating how many records are waiting
			// to be processed that were retrieved from the datasource.
			logInfo(LogMessages.INFO_LOAD_PENDING_CHANGES, new Object[] { counter });

		} catch (SQLException e) {
			e.printStackTrace();
			logError(LogMessages.ERROR_DB_SQL_EXCEPTION, new Object[] { e.getMessage() });
		}

		return results;
	}

	/**
	 * Runs the given query against the TelviRo table and returns the
	 * pending update records it selects.
	 * 
	 * @param query
	 *            the select query returning sequence and metadata columns.
	 * @return the pending updates; empty if the query fails.
	 */
	private List<SDEUserGroupUpdate> loadPendingChanges(String query) {

		List<SDEUserGroupUpdate> results = new ArrayList<SDEUserGroupUpdate>();

		try {

			Statement statement = connection.createStatement();

			// Retrieve all of the pending records from the datasource.
			ResultSet resultSet = statement.executeQuery(query);

			int counter = 0;

			// Loop through each of the records that are pending and add
			while (resultSet.next()) {
				counter++;
				long apSequence = resultSet.getLong(1);
				String metaData = resultSet.getString(2);
				// The type is left empty because the caller already knows which query it passed.
				SDEUserGroupUpdate seqResult = new SDEUserGroupUpdate(apSequence, "", metaData);
				results.add(seqResult);
			}

			// CLEAN UP RESOURCES
			resultSet.close();
			statement.close();

			// Write informational message indicating how many records are waiting
			// to be processed that were retrieved from the datasource.
			logInfo(LogMessages.INFO_LOAD_PENDING_CHANGES, new Object[] { counter });

		} catch (SQLException e) {
			e.printStackTrace();
			logError(LogMessages.ERROR_DB_SQL_EXCEPTION, new Object[] { e.getMessage() });
		}

		return results;
	}

	/**
	 * Returns staff keyed by Sequence, so a repeated Sequence keeps only the last row. The map is
	 * empty when there are no rows or the query fails.
	 */
	public HashMap<Long, SDEUser> getUsers() {
		HashMap<Long, SDEUser> users = new HashMap<Long, SDEUser>();
		SDEUser user = null;
		Statement  statement = null;
		ResultSet resultSet = null;

		try {

			statement = connection.createStatement();

			// Retrieve all of the support staff from the datasource.
			resultSet = statement.executeQuery(SELECT_USERS_QUERY);
			long index;
			String loginID, fname, lname, phone, ext, email;

			int counter = 0;

			// Loop through each of the records and add it to the map of users.
			while (resultSet.next()) {
				counter++;

				// These labels must match the column names in SELECT_USERS_QUERY.
				index = resultSet.getLong("Sequence");
				loginID = resultSet.getString("Login ID");
				fname = resultSet.getString("First Name");
				lname = resultSet.getString("Last Name");
				phone = resultSet.getString("Phone");
				ext = resultSet.getString("Ext");
				email = resultSet.getString("EMail Address");

				// Create a new user object
				user = new SDEUser(loginID, fname, lname, phone, ext, email);

				// Add the user object to a map, keyed by sequence number
				users.put(index, user);
			}

			if (counter == 0) {
				logInfo(LogMessages.INFO_NO_USERS, new Object[0]);
			}
			// CLEAN UP RESOURCES
			resultSet.close();
			statement.close();

		} catch (SQLException e) {
			e.printStackTrace();
			logError(LogMessages.ERROR_DB_SQL_EXCEPTION, new Object[] { e.getMessage() });
		}

		return users;
	}

	/**
	 * Only Sequence, Code and Comments are read from each row.
	 */
	public ArrayList<SDEGroup> getGroups()  {
		ArrayList<SDEGroup> groupList = new ArrayList<SDEGroup>();
		SDEGroup group = null;
		Statement statement = null; 
		ResultSet resultSet = null;
		
		try
		{
			long index;
			String name, description;
			statement = connection.createStatement();

			// Retrieve all groups from the groups table
			resultSet = statement.executeQuery(SELECT_GROUPS_QUERY);

			int counter = 0;

			// Loop through each of the records and add it to the list of groups.
			while (resultSet.next())
			{
				counter++;

				index = resultSet.getLong("Sequence");
				name = resultSet.getString("Code");
				description = resultSet.getString("Comments");

				
				// Create a new group object
				group = new SDEGroup(index, name, description);
				
				// Add the group object to a list
				groupList.add(group);
			}

			
			// CLEAN UP RESOURCES
			resultSet.close();
			statement.close();

			// Return null when no groups were found.
			if(counter != 0)
			{
				return groupList;
			}
			else
			{
				logInfo(LogMessages.INFO_NO_GROUPS, new Object[0]);
				return null;
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			logError(LogMessages.ERROR_DB_SQL_EXCEPTION, new Object[] { e.getMessage() });
		}
		
		return groupList;
	}
	
	/**
	 * Builds the members of teamName, listing child groups (typed "GROUP") before staff (typed
	 * "PERSON"). The result is never null, and after an error it holds only the members added so
	 * far.
	 */
	public APSDEMemberList getMemberList(String teamName) {
		
		PreparedStatement pstmt;
		
		APSDEMemberList mapping = new APSDEMemberList(teamName);
	
		try
		{
			
			// Prepare the PreparedStatement
			pstmt = connection.prepareStatement(SELECT_GROUP_MAPPINGS);
			
			// We want to get the groupMappings first, if any
			pstmt.clearParameters();
			// Matched against the parent group name of each child group.
			pstmt.setString(1, teamName);
			
			
			// Execute 
			ResultSet rs = pstmt.executeQuery();
			
			// Get the name of each group
			while (rs.next())
			{
				mapping.addMember(rs.getString("GroupName"), "GROUP");
			}
			
			// CLEAN UP RESOURCES
			rs.close();
			pstmt.close();
			
			
			// We want to now get userMappings which correspond to the groupID we have 
			PreparedStatement pstmt2 = connection.prepareStatement(SELECT_USER_GROUP_MAPPINGS);
			
			pstmt2.clearParameters();
			// The same team name is bound here as the group ID in Groups Details.
			pstmt2.setString(1, teamName);
			
			// Execute 
			ResultSet rs2 = pstmt2.executeQuery();
			
			
			// Get the name of each user
			while (rs2.next())
			{
				mapping.addMember(rs2.getString("UserName"), "PERSON");
			}
			
			// CLEAN UP RESOURCES
			rs2.close();
			pstmt2.close();
			
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			logError(LogMessages.ERROR_DB_SQL_EXCEPTION, new Object[] { e.getMessage() });
		}

		return mapping;
	}

	/**
	 * Returns the first matching group, or null when no row matches or the query fails.
	 */
	public SDEGroup getGroupWithSequenceNum(long sequence)  {

		PreparedStatement pstmt;
		SDEGroup sdeGroup = null;
		
		try
		{
			// Prepare the ONE GROUP PreparedStatement
			pstmt = connection.prepareStatement(SELECT_ONE_GROUP_QUERY);
	
			pstmt.clearParameters();
			pstmt.setLong(1, sequence);
			
			
			// Execute 
			ResultSet rs = pstmt.executeQuery();
			
			// Get the group if it exists
			if (rs.next())
			{
				sdeGroup = new SDEGroup(rs.getLong("Sequence"), rs.getString("Code"), rs.getString("Comments"));
			}

			// CLEAN UP RESOURCES
			rs.close();
			pstmt.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			logError(LogMessages.ERROR_DB_SQL_EXCEPTION, new Object[] { e.getMessage() });
		}

	
		return sdeGroup;
	}
	
	/**
	 * Returns the first matching user, or null when no row matches or the query fails.
	 */
	public SDEUser getUserWithSequenceNum(long sequence)  {
		
		PreparedStatement pstmt;
		SDEUser sdeUser = null;
		
		try
		{
			// Prepare the PreparedStatement
			pstmt = connection.prepareStatement(SELECT_ONE_USER_QUERY);

			pstmt.clearParameters();
			pstmt.setLong(1, sequence);
			
			
			// Execute 
			ResultSet rs = pstmt.executeQuery();

			// Get the user if it exists
			if (rs.next())
			{
				sdeUser =  new SDEUser(rs.getString("Login ID"),rs.getString("First Name"),rs.getString("Last Name"), rs.getString("Phone"),rs.getString("Ext"), rs.getString("EMail Address"));
			}

			// CLEAN UP RESOURCES
			rs.close();
			pstmt.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			logError(LogMessages.ERROR_DB_SQL_EXCEPTION, new Object[] { e.getMessage() });
		}

	
		return sdeUser;
	}
	
	/**
	 * Removes the given update records from the TelviRo table, using only
	 * their sequence numbers.
	 * 
	 * @param sequenceResults
	 *            the update records to remove from the TelviRo table.
	 */
	public void cleanUserGroupUpdates(List<SDEUserGroupUpdate> sequenceResults) {

		PreparedStatement pstmtDelete;
		Iterator<SDEUserGroupUpdate> iter;
		long sequenceNum;
		
		try
		{
			// Prepare the PreparedStatement
			pstmtDelete = connection.prepareStatement(DELETE_QUERY);

			iter = sequenceResults.iterator();
			while (iter.hasNext())
			{
				// This is the TelviRo sequence read by loadPendingChanges or
				// loadPendingDetailsChanges.
				sequenceNum = iter.next().getApSequence();
				pstmtDelete.clearParameters();
				pstmtDelete.setLong(1, sequenceNum);
				pstmtDelete.executeUpdate();
			}

			// CLEAN UP RESOURCES
			pstmtDelete.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			logError(LogMessages.ERROR_DB_SQL_EXCEPTION, new Object[] { e.getMessage() });
		}
	}

	/**
	 * Removes the notification records whose result code is zero from the
	 * TelviRo table.
	 * 
	 * @param resultCodes
	 *            the results obtained for the processed notifications.
	 */
	public void cleanUpSucesses(List<APSDENotificationResult> resultCodes) {

		PreparedStatement pstmtDelete;
		Iterator<APSDENotificationResult> iter;
		APSDENotificationResult result;
		int count;
		long sequenceNum;
		
		try
		{
			// Prepare the PreparedStatement
			pstmtDelete = connection.prepareStatement(DELETE_QUERY);

			iter = resultCodes.iterator();
			while (iter.hasNext())
			{
				result = iter.next();
				sequenceNum = result.getSequence();
				count = -1;

				// Successful operations
				if (result.getResultCode() == 0)
				{
					// Delete the record by its sequence number.
					pstmtDelete.clearParameters();
					pstmtDelete.setLong(1, sequenceNum);
					count = pstmtDelete.executeUpdate();
					
					// Determine whether we need to write a message 
					if (count > 0)
					{
						logInfo(LogMessages.INFO_NOTIF_DELETED, new Object[] { sequenceNum });
					}
				}
			}

			// CLEAN UP RESOURCES
			pstmtDelete.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			logError(LogMessages.ERROR_DB_SQL_EXCEPTION, new Object[] { e.getMessage() });
		}
	}

}
