package com.telviro.apsdebridge;

import java.util.ArrayList;

/**
 * This class maps users we get back from the database and translates them
 * to the appropriate user names for targets in APS
 *
 */
public class SDEUser {
	

	/**
	 * First name of user
	 */
	private String fname = null;
	
	/**
	 * Last name of user
	 */
	private String lname = null;
	
	/**
	 * Login ID of user. This should be the same as the APS target name
	 */ 
	private String loginID = null;
	
	/**
	 * Phone number
	 */
	private String phone = null;
	
	/**
	 * Phone extension
	 */
	private String ext = null;
	
	/**
	 * Email address
	 */
	private String email = null;
	
	
	/**
	 * List of groups user belongs to
	 */
	private ArrayList<String> groups = null;	
	
	/**
	 * Constructor
	 * @param loginID
	 * @param fname
	 * @param lname
	 * @param phone
	 * @param ext
	 * @param email
	 */
	public SDEUser(String loginID, String fname, String lname, String phone, String ext, String email) {
		super();
		this.loginID = loginID;
		this.fname = fname;
		this.lname = lname;
		this.phone = phone;
		this.ext = ext;
		this.email = email;
		
		// Groups start empty, so getNumGroups is 0 and isInGroup is false until addGroup is
		// called.
		this.groups = new ArrayList<String>();
	}
	
	/**
	 * Returns First Name
	 * @return
	 */
	public String getFirstName() {
		return this.fname;
	}
	
	/**
	 * Returns Last Name
	 * @return
	 */
	public String getLastName() {
		return this.lname;
	}
	
	/**
	 * Returns target name
	 * @return
	 */
	public String getTargetName() {
		return this.loginID;
	}
	
	/**
	 * Returns phone number
	 * @return
	 */
	public String getPhone() {
		return this.phone;
	}
	

	/**
	 * Returns extension
	 * @return
	 */
	public String getExt() {
		return this.ext;
	}

	
	/**
	 * Returns email
	 * @return
	 */
	public String getEmail() {
		return this.email;
	}
	
	/**
	 * Adds a group to the user's group list 
	 * @param gid
	 */
	public void addGroup(final String gid) {
		// A null gid throws NullPointerException here; duplicates are not checked, so adding a
		// group twice counts it twice.
		String groupName = new String(gid);
		this.groups.add(groupName);
	}
	
	/**
	 * Returns number of groups user belongs to
	 * @return
	 */
	public int getNumGroups() {
		return this.groups.size();
	}
	
	/**
	 * Determines if user belongs to a specific group
	 * @param gid
	 * @return
	 */
	public boolean isInGroup(final String gid) {
		// Matching uses String.equals, so it is exact and case-sensitive.
		return this.groups.contains(gid);
	}
	
	/**
	 * Returns all groups the user belongs to
	 * @return
	 */
	public ArrayList<String> getGroupList() {
		// This is the user's own list, not a copy; changing it changes this user's groups.
		return this.groups;
	}
	
	/**
	 * Overrides toString() function. This is mostly used for debugging purposes
	 */
	@Override
	public String toString() {
		return "\n\nUSER First Name = " + fname + 
		"\nLast Name = "		+ lname + 
		"\nLogin ID = "	+ loginID + 
		"\nPhone = " 		+ phone +
		"\nExt = " 		+ ext + 
		"\nEmail = " 		+ email +
		" Groups=" + this.groups.toString();
	}
	
	/**
	 * Determines if user has email address
	 * @return
	 */
	public boolean hasEmail() {
		// Only null counts as missing; an empty string still returns true.
		if(this.email != null) {
			return true;
		}else {
			return false;
		}
	}
	/**
	 * Determines if user has phone number
	 * @return
	 */
	public boolean hasPhone() {
		// As with hasEmail, an empty phone string counts as present.
		if(this.phone != null) {
			return true;
		}else {
			return false;
		}
	}
}
