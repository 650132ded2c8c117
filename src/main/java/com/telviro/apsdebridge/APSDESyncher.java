package com.telviro.apsdebridge;

import com.invoqsystems.foundation.FoundationObject;
import com.invoqsystems.integration.util.APWSBridge;
import com.invoqsystems.integration.util.APWSCoverageUtil;
import com.invoqsystems.integration.util.APWSDeviceUtil;
import com.invoqsystems.integration.util.APWSGroupUtil;
import com.invoqsystems.integration.util.APWSTeamUtil;
import com.invoqsystems.integration.util.APWSUserUtil;
import com.invoqsystems.integration.util.wsobjects.WSCoverageObject;
import com.invoqsystems.integration.util.wsobjects.WSGroupObject;
import com.invoqsystems.integration.util.wsobjects.WSTeamObject;
import com.invoqsystems.integration.util.wsobjects.WSUserObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axis2.AxisFault;

/**
 * Keeps the AP side, reached through web services, in line with the SDE database: users and
 * devices, then groups, teams and coverage. initialize must return true before runSynch or
 * runResynch, because every util field stays null until then.
 */
public class APSDESyncher extends FoundationObject {
	
	private SDEDatabase db = null;
	private APSDEDeviceSyncher devSyncher = null;
	private HashMap<Long, SDEUser> users = null;
	private ArrayList<SDEGroup> groups = null;
	private APWSUserUtil userUtil = null;
	private APWSGroupUtil groupUtil = null;
	private APWSTeamUtil teamUtil = null;
	private APWSCoverageUtil cvgUtil = null;
	private APWSBridge apwsBridge = null;
	
	private String wsProto = null;
	private String wsHost = null;
	private String wsPort = null;
	private String wsUser = null;
	private String wsPass = null;
	
	/**
	 * Initialize this class -- user a populated SDEDatabase object
	 * Initialize both the Web Services connection and other helper classes
	 * @param db
	 * @param props
	 * @return
	 */
	public boolean initialize(SDEDatabase db, IniProperties props) {
		// The db is stored before any connection work. On an AxisFault this returns false, but any
		// utils built before the fault stay assigned.
		this.db = db;
		
		// Get all the APWS settings 
		wsProto = props.getEncryptedProperty(IniProperties.EncryptedPropertyType.APWS_PROTO);
		// getEncryptedProperty returns "" for a missing key, so the bridge and utils get empty
		// strings rather than nulls.
		wsHost = props.getEncryptedProperty(IniProperties.EncryptedPropertyType.APWS_HOST);
		wsPort = props.getEncryptedProperty(IniProperties.EncryptedPropertyType.APWS_PORT);
		wsUser = props.getEncryptedProperty(IniProperties.EncryptedPropertyType.APWS_USER);
		wsPass = props.getEncryptedProperty(IniProperties.EncryptedPropertyType.APWS_PASS);

		// Initialize our web services bridge
		apwsBridge = new APWSBridge(wsHost, wsPort, wsProto);
		
		// Jump into our try-catch
		try {
			// Initialize our web services objects
			userUtil = new APWSUserUtil(apwsBridge, wsUser, wsPass);
			// All utils share the one bridge and the same credentials.
			groupUtil = new APWSGroupUtil(apwsBridge, wsUser, wsPass);
			teamUtil = new APWSTeamUtil(apwsBridge, wsUser, wsPass);
			cvgUtil = new APWSCoverageUtil(apwsBridge, wsUser, wsPass);
			
			// Initialize our device syncher using a Device Util object
			devSyncher = new APSDEDeviceSyncher(new APWSDeviceUtil(apwsBridge, wsUser, wsPass));
			
		} catch (AxisFault e) {
			logInfo(LogMessages.ERROR_APWSBRIDGE_INIT, new Object[]{e.getMessage()});
			return false;
		}
		
		// Return all intialized and good
		return true;
	}
	
	/**
	 * Run this method when first syncing APS users and groups with SDE
	 */
	public void runSynch() {
		// We should synch the users first
		synchUsersAndDevices();
		
		// Perform the group synch
		synchGroups();
	}
	
	/**
	 * Run this method to 're-sync' APS and SDE with the pending user and group changes
	 */
	public void runResynch() {
		// We should synch the users and devices first
		resynchUsersAndDevices();
		
		// Perform the group re-synch
		resynchGroups();
	}
	
	/**
	 * Gets a list of changed and updated groups and group details
	 * Loops through all groups and performs the delete, add, update logic as appropriate
	 */
	@SuppressWarnings("unchecked")
	private void resynchGroups() {

		// Load a list of the pending group changes
		List<SDEUserGroupUpdate> changedGroups = db.loadPendingGroupChanges(); 
		// Load a list of the pending group details changes
		List<SDEUserGroupUpdate> changedGroupsDetails = db.loadPendingDetailsChanges();

		// Re-Synch the changed groups
		for (Iterator<SDEUserGroupUpdate> it = changedGroups.iterator(); it.hasNext();) {
			// Each update is applied on its own. updateGroups catches its own AxisFaults, so one
			// bad group does not stop the loop; an update that faulted stays for the next pass.
			SDEUserGroupUpdate groupUpdate = it.next();
			// Call updateGroups with logic to handle all cases
			if (!updateGroups(groupUpdate)) {
				it.remove();
			}
		} // End is the for in the loop
		
		// Clean out any items actually acted on (since we loop through all regardless)
		db.cleanUserGroupUpdates(changedGroups);

		// Re-Synch the changed group details
		for (Iterator<SDEUserGroupUpdate> it = changedGroupsDetails.iterator(); it.hasNext();) {
			// Detail changes run after the group changes, so a rename from the first list is
			// already in AP when the details are applied.
			SDEUserGroupUpdate groupUpdate = it.next();
			// Call updateGroups with logic to handle all cases
			if (!updateGroups(groupUpdate)) {
				it.remove();
			}
		} // End is the for in the loop		
		
		// Clean out any items actually acted on (since we loop through all regardless)
		db.cleanUserGroupUpdates(changedGroupsDetails);		
		
		
	}
	
	/**
	 * Gets a list of changed and updated users
	 * Loops through all users and performs the delete, add, update logic as appropriate.
	 * When applicable, this modifies any updated devices as well.
	 */
	@SuppressWarnings("unchecked")
	private void resynchUsersAndDevices() { 
		// Make SDEUserGroupUpdate object for users that have been additions or changes
		List<SDEUserGroupUpdate> changedUsers = db.loadPendingUserChanges();
		
		// Loop and see what we got here!
		for (Iterator<SDEUserGroupUpdate> it = changedUsers.iterator(); it.hasNext();) {
			// Every loaded update is passed to cleanUserGroupUpdates afterwards, unless an AP call
			// of this loop faulted, which keeps it for the next pass. A user is added only when AP
			// lacks it and the update's result name equals the SDE target name. Every other case,
			// including a missing user under a different name, goes down the update path.
			SDEUserGroupUpdate userUpdate = it.next();
			
			// Check if we're deleting this user
			if(userUpdate.isDeleted()) {
				// Try to delete the user!
				try {
					// A delete uses only the update's result name; the SDE row is not looked up.
					userUtil.deleteUser(userUpdate.getResultName());
				} catch (AxisFault e) {
					e.printStackTrace();
					it.remove();
				}
				
			} else {  // Nope, so get the SDE user and start processing
				
				// First get the updated user's information
				SDEUser user = db.getUserWithSequenceNum(userUpdate.getResultSequence());
				
				// Check if that user exists in SDE
				if(user != null) {
					// TODO: Handle edge cases of having a down SDE, getting rows processed (not erroring), deleting rows and then trying to process updates in the APS_Changes table...
					try {
						// Does the AP user exist?
						boolean exists = userUtil.isUserExists(user.getTargetName());
						
						// No user in AP....but what are we doing here, then?
						if (!exists && userUpdate.getResultName().equals(user.getTargetName())) {
							// Add the user
							addUserToAP(user);
							// Make sure we add the required devices as well
							devSyncher.addDevices(user);
						} else {  // user does exist -- update information and devices
							// Update the user information
							updateUserInAP(user, userUpdate);
							// Update any devices
							devSyncher.updateDevices(user);
						} // End if for checking if the user in AP exists or not
						
					} catch (AxisFault e) {
						// A fault from any AP call skips the rest of this user's work, and the
						// update stays for the next pass.
						e.printStackTrace();
						it.remove();
					}
				} 
			}
		}
		
		// Clean up any pending user changes that we acted on
		db.cleanUserGroupUpdates(changedUsers);
		
		
	}
	
	/**
	 * Check if the AP user 'sdefailsafe' exist, add it if it doesn't, otherwise leave it alone!
	 * Load all the users from the SDE database into an HashMap (keyed off the Long Sequence Number)
	 * 
	 * Loops through the HashMap checking to see if the users exist in AP
	 * If the user already exists, leaves it alone.
	 * If the user does not exist, add it to the AP database
	 * TODO: Discuss the scenario where where the data in AP is slightly different from the SDE data
	 */
	@SuppressWarnings("unchecked")
	private void synchUsersAndDevices() {
		// exists starts false, so a faulted check below still leads to an add attempt.
		boolean exists = false;
		
		// Check if the failsafe user exists
		try {
			// Teams with no members fall back to "sdefailsafe", and runSynch syncs users before
			// groups, so this user exists before any team refers to it.
			exists = userUtil.isUserExists("sdefailsafe");
		
		} catch (AxisFault e) {
			e.printStackTrace();
			logInfo(LogMessages.WARN_FAILSAFE_USER_EXISTS, new Object[]{e.getMessage()});
		}
		
		// Add it if it doesn't exist and leave if it's already there
		if(!exists) {
			addFailsafeUser();
		}
		
		// Get the users from the APS database
		users = db.getUsers();
		
		// Check for an empty result set
		if(users.isEmpty()) {
			// Log and return
			logInfo(LogMessages.INFO_NO_USERS, new Object[]{});
			// An empty SDE user map returns here, after the failsafe user has been handled.
			return;
		}
		
		// Cool, got some users -- loop through and see if they exist in AP or not
		for(Iterator<Map.Entry<Long, SDEUser>> it = users.entrySet().iterator(); it.hasNext();) {
			// users is keyed by sequence number, and HashMap iteration order is not defined.
			Map.Entry<Long, SDEUser> entryData = it.next();
			SDEUser sdeUser = entryData.getValue();
			
			// Check if this user exists
			try {
				// Users already in AP are left untouched; the first sync never updates them.
				exists = userUtil.isUserExists(sdeUser.getTargetName());
				
				// Check if the user is in the Web Services DB or not
				if(!exists) {
					// Nope, so add it!
					addUserToAP(sdeUser);
					// Add their devices too
					devSyncher.addDevices(sdeUser);
				} // end if
			} catch (AxisFault e) {
				// A fault is logged and the loop moves on to the next user.
				logInfo(LogMessages.ERROR_SYNCH_USERS, new Object[]{e.getMessage()});
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * First, check if SDE Failsafe group exists in AP.  Add it if it's not, simply leave it if it is there.
	 * Retrieves a list of groups from SDE database and populate into an ArrayList
	 * Loops through all groups in the array list performing the AP service via Web Services API
	 * We perform two loops to make sure all groups are in place for Teams to be added -- AP will only add Team
	 * information for a group it knows about
	 */
	@SuppressWarnings("unchecked")
	private void synchGroups() {
		boolean exists = false;
		
		// Check if the failsafe group exists
		try {
			// As with the user, a faulted check leaves exists false, so the group add is
			// attempted.
			exists = groupUtil.isGroupExist("SDE_Failsafe");
		
		} catch (AxisFault e) {
			e.printStackTrace();
			logInfo(LogMessages.WARN_FAILSAFE_GRP_EXISTS, new Object[]{e.getMessage()});
		}
		
		// Add it if it doesn't exist and leave if it's already there
		if(!exists) {
			// The failsafe team gets "sdefailsafe" as its member, which synchUsersAndDevices has
			// already added.
			addFailsafeGroup();
		}
		
		// Get the groups from the APS database
		groups = db.getGroups();
		
		// Check to see if we got a null or not
		if(groups == null) {
			// Only null stops here. An empty list passes and both loops below do nothing.
			logInfo(LogMessages.INFO_NO_GROUPS, new Object[]{});
			return;
		}
		
		// Cool, loop through all the groups and check if they exist in AP or not
		Iterator<SDEGroup> it;
		// The first pass creates every missing group before any team is added, so each team's
		// group already exists.
		for(it = groups.iterator(); it.hasNext(); ) {
			SDEGroup group = it.next();
			
			// Check if this group exists
			try {
				exists = groupUtil.isGroupExist(group.getName());

				// Should we add this group or not?
				if(!exists) {
					// Add this group!
					addGroupToAP(group);
				} // End if for the !exists check
				
			} catch (AxisFault e) {
				logInfo(LogMessages.ERROR_SYNCH_GROUPS, new Object[]{e.getMessage()});
				e.printStackTrace();
			}
		} // End of the for loop
		
		// Reset the iterator
		it = groups.iterator();
		
		// Loop through the groups one more time, this time adding the Team and Coverage information
		for(;it.hasNext();) {
			// The second pass runs for every group, not only those added in the first pass. Any
			// reply other than "OK" is logged.
			SDEGroup group = it.next();
			
			// Add the Team and Coverage information to AP
			addTeamToAP(group);
			// The coverage is keyed by the team name, which equals the group name, so the team is
			// added first.
			addCoverageToAP(group);
		}
	}
	
	/**
	 * Takes a previously updated SDEUserGroupUpdate object and attempts to apply add, updates
	 * and/or group deletions to AP as applicable.  Retrieves the current group that has the updated sequence number 
	 * and if it exists in AP, updates it, otherwise simply add it.
	 * @param groupUpdate
	 * @return false if an AP call of this method faulted
	 */
	private boolean updateGroups(SDEUserGroupUpdate groupUpdate) {
		
		// A group delete uses only the result name.
		if(groupUpdate.isDeleted()) {
			// Deleting a group
			try {
				groupUtil.deleteGroup(groupUpdate.getResultName());
			} catch (AxisFault e) {
				e.printStackTrace();
				return false;
			}
			
		} else {  // Nope, so get the SDE group and start processing it
			// If no SDE group has this sequence number, nothing is done.
			SDEGroup group = db.getGroupWithSequenceNum(groupUpdate.getResultSequence());
			
			// Check if the group has an updated sequence number
			if(group != null) {
				// Does the group exist in APS?
				try {
					
					// Does the AP group exist?
					boolean exists = groupUtil.isGroupExist(group.getName());
					
					// No, the group does not exist in AP -- so weird we're here -- simply add it!
					if (!exists && groupUpdate.getResultName().equals(group.getName())) {
						// The add path runs only when AP lacks the group and the name is
						// unchanged. A missing group whose result name differs is skipped. An
						// existing group gets a group update, then a team update.
						addGroupToAP(group);
						// Make sure we add the Team and Coverage information here too
						addTeamToAP(group);
						addCoverageToAP(group);
					} else if(exists){  // the group does exist in AP -- update it
						
						// The AP group is looked up under the SDE name and renamed to the update's
						// result name.
						updateGroupInAP(group, groupUpdate);
						// The team keeps the SDE group name and is updated in the group's new name.
						updateTeamInAP(group, groupUpdate);
					} // End if for checking if the group in AP exists or not
					
				} catch (AxisFault e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Adds the SDE group into AP for the given SDEGroup object
	 * @param sdeGroup
	 */
	private void addGroupToAP(SDEGroup sdeGroup) {
		try {
			
			// A reply other than "OK" is logged, not thrown. An AxisFault is only printed.
			String ret = groupUtil.addGroup(true, sdeGroup.getName(), sdeGroup.getDescription(), 
					"US/Pacific", false, true, false, true, "sdeadmin");  // TODO: Set to zero for date limit?
			if(!ret.equals("OK")) {
				logInfo(LogMessages.ERROR_ADD_GROUP, new Object[]{sdeGroup.getName(), ret});
			}
				
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Adds an Team into AP for a given SDEGroup
	 * @param sdeGroup 
	 */
	private void addTeamToAP(SDEGroup sdeGroup) {
		String ret = null;
		String[] userList = null;
		String[] typeList = null;
		
		System.out.println("In addTeamToAP with Group " + sdeGroup.getName());
		
		// The team and its group are both named after the SDE group.
		WSTeamObject team = new WSTeamObject(teamUtil);
		
		team.setName(sdeGroup.getName());
		team.setGroup(sdeGroup.getName());
		
		// Make sure we add in our failsafe user and don't add members to that group yet
		if(!sdeGroup.getName().equals("SDE_Failsafe")) {
			// Get the list of members!
			APSDEMemberList apsdeMemberList = db.getMemberList(sdeGroup.getName());
			// Members and types are parallel arrays taken from the member list. Only a null member
			// array triggers the fallback below; an empty array is sent as it is.
			userList = apsdeMemberList.getMembers();
			typeList = apsdeMemberList.getTypes();
			
			// Check that we got some users; if not, set it up with our failsafe user!
			if(userList == null) {
				// A null member list becomes the single PERSON "sdefailsafe".
				userList = new String[1];
				userList[0] = "sdefailsafe";
				typeList = new String[1];
				typeList[0] = "PERSON";
			}
		} else {  // It is part of our failsafe group, so use our failsafe user...have fun!
			// The failsafe group never reads a member list.
			userList = new String[1];
			userList[0] = "sdefailsafe";
			
			typeList = new String[1];
			typeList[0] = "PERSON";
		}
		
		// Finish up the Team object and try to add it to the AP instance
		teamUtil.setMembersOnTeam(team, userList, typeList);
		team.setExternallyOwned(false);	
		
		try {
			ret = teamUtil.addTeam(team);
			if(!ret.equals("OK")) {
				logInfo(LogMessages.ERROR_ADD_TEAM, new Object[]{sdeGroup.getName(), ret});
			} 
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the required Team information and updates it in the AP instance via Web Services
	 * @param sdeGroup
	 * @param groupUpdate
	 */
	private void updateTeamInAP(SDEGroup sdeGroup, SDEUserGroupUpdate groupUpdate) {
		// Same member fallback as addTeamToAP, but with no special case for the failsafe group.
		String ret = null;
		
				
		WSTeamObject team = new WSTeamObject(teamUtil);
		
		team.setName(sdeGroup.getName());
		team.setGroup(groupUpdate.getResultName());
		
		// Get the list of members!
		APSDEMemberList apsdeMemberList = db.getMemberList(sdeGroup.getName());
		String[] userList = apsdeMemberList.getMembers();
		String[] typeList = apsdeMemberList.getTypes();
		
		// Check that we got some users; if not, set it up with our failsafe user!
		if(userList == null) {
			userList = new String[1];
			userList[0] = "sdefailsafe";
			typeList = new String[1];
			typeList[0] = "PERSON";
		} 

		// Finish up the Team object and try to update it in the AP instance
		teamUtil.setMembersOnTeam(team, userList, typeList);
		team.setExternallyOwned(false);	

		
		try {
			ret = teamUtil.updateTeam(team);
			if(!ret.equals("OK")) {
				logInfo(LogMessages.ERROR_UPDATE_TEAM, new Object[]{sdeGroup.getName(), ret});
			}
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add a Coverage definition into AP for the given SDE group.
	 * Simply use the sdeGroup name when creating the WSCoverageObject
	 * @param sdeGroup
	 */
	private void addCoverageToAP(SDEGroup sdeGroup) {
		String ret = null;
		
	
		// The coverage names its team by the group name, matching the team added in addTeamToAP.
		WSCoverageObject cvg = new WSCoverageObject(cvgUtil);
		cvg.setTeamName(sdeGroup.getName());
		
		try {
			ret = cvgUtil.addCoverage(cvg, sdeGroup.getName());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
		
		// ret stays null when the call faulted
		if(ret != null && !ret.equals("OK")) {
			logInfo(LogMessages.ERROR_ADD_COVERAGE, new Object[]{sdeGroup.getName(), ret});
		}
	}	
	
	/**
	 * Updates the description and name of an existing AP group from the SDE group and its update
	 * @param sdeGroup
	 * @param update
	 */
	private void updateGroupInAP(SDEGroup sdeGroup, SDEUserGroupUpdate update) {
		try {
			// The lookup uses the SDE group name, the same name the exists check used in
			// updateGroups.
			WSGroupObject grp = groupUtil.queryGroup(sdeGroup.getName());
			
			// We only support renaming a group when coming in from SDE
			// Update the Group object with a new description and with a new Name
			grp.setDescription(sdeGroup.getDescription());
			grp.setName(update.getResultName());
			
			// Update the SDE object in AP
			String ret = groupUtil.updateGroup(grp);
			
			// Got to double check that everything worked
			if(!ret.equals("OK")) {
				logInfo(LogMessages.ERROR_UPDATE_GROUP, new Object[]{sdeGroup.getName(), ret});
			}
			
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the given SDE user to the AP instance
	 * @param sdeUser
	 */
	private void addUserToAP(SDEUser sdeUser) {
		
		// The site and "sdeadmin" are fixed, and the target name fills both of the last two
		// arguments.
		try {
			//TODO: Figure out what to do with SDE Site concept
			String ret = userUtil.addUser("Default Site", "sdeadmin",
					sdeUser.getFirstName(), sdeUser.getLastName(), sdeUser.getTargetName(), 
					sdeUser.getTargetName());
			
			// Check that the add was successful
			if(!ret.equals("OK")){
				logInfo(LogMessages.ERROR_ADD_USER, new Object[]{sdeUser.getTargetName(), ret});
			}
			
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs a query user from AP, populates and updates the WSUserObject with the last name and first name
	 * from the SDEUser object
	 * @param sdeUser
	 * @param userUpdate
	 */
	private void updateUserInAP(SDEUser sdeUser, SDEUserGroupUpdate userUpdate) {
		String ret = null;
		
		try {
			// The user is queried and saved under the update's result name.
			WSUserObject apUser = userUtil.queryUser(userUpdate.getResultName());
			
			// Update the firstName and lastName
			apUser.setFirstName(sdeUser.getFirstName());
			apUser.setLastName(sdeUser.getLastName());
			
			// The updateUser method needs the source (i.e., original) username
			ret = userUtil.updateUser(userUpdate.getResultName(), apUser);
			
			// Check the return status
			if(!ret.equals("OK")) {
				logInfo(LogMessages.ERROR_UPDATE_USER, new Object[]{sdeUser.getTargetName(), ret});
			}
			
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	

	/**
	 * Adds the SDE Failsafe group, if it doesn't already exist
	 */
	private void addFailsafeGroup() {
		// Sequence 0, with name and description both "SDE_Failsafe". The name must match the
		// checks in synchGroups and addTeamToAP.
		SDEGroup failsafe = new SDEGroup(0L, "SDE_Failsafe", "SDE_Failsafe");
		addGroupToAP(failsafe);
		addTeamToAP(failsafe);
		addCoverageToAP(failsafe);
		this.logInfo(LogMessages.INFO_ADD_FAILSAFE_GRP, new Object[]{});
	}
	
	/** 
	 * Adds the SDE Failsafe user to APS
	 */
	private void addFailsafeUser() {
		// The remaining fields are null. addUserToAP reads only the first, last and target names,
		// and no devices are added for this user.
		SDEUser failsafe = new SDEUser("sdefailsafe", "SDE", "Failsafe", null, null, null);
		addUserToAP(failsafe);
		this.logInfo(LogMessages.INFO_ADD_FAILSAFE_USER, new Object[]{});
	}
}
