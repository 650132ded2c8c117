/*
 * Holds a team name with two parallel lists, members and their types; each getter copies its list
 * into an array, so entry i of getMembers pairs with entry i of getTypes.
 */
package com.telviro.apsdebridge;

import java.util.ArrayList;
import java.util.Iterator;

public class APSDEMemberList {
	
	String teamName = null;
	
	ArrayList<String> members = new ArrayList<String>();
	ArrayList<String> types = new ArrayList<String>();
	
	public APSDEMemberList( String teamName ) {
		this.teamName = teamName;
	}
	
	/**
	 * Adding to both lists in one call keeps them the same length, which that pairing needs.
	 */
	public void addMember (String m, String t) {
		members.add( m );
		types.add( t );
	}
	
	public String[] getMembers() {
		if ( !members.isEmpty() ) {
			String[] memberList = new String[members.size()];
			int i = 0;
			Iterator<String> iter = members.iterator();
			while ( iter.hasNext() ) {
				memberList[i] = iter.next();
				i++;
			}
			return memberList;
		} else {
			// With no members added, callers get null, not an empty array.
			return null;
		}
	}
	
	public String[] getTypes() {
		if ( !types.isEmpty() ) {
			String[] typeList = new String[types.size()];
			int i = 0;
			Iterator<String> iter = types.iterator();
			while ( iter.hasNext() ) {
				typeList[i] = iter.next();
				i++;
			}
			return typeList;
		} else {
			return null;
		}
	}

}
