package com.telviro.apsdebridge;

import com.invoqsystems.foundation.FoundationObject;

public class SDEUserGroupUpdate extends FoundationObject {

	/**
	 * SpoolReader keeps its own copy of this separator, so the two values must stay equal.
	 */
	public static final String DELIMITER = "[~AP~]";
	// APS sequence number
	private long apSequence;
	
	
	// sequence number to help us with the update. Can be change or generated
	private long resultSequence;
	
	// name of the item that was changed or the name of the item to be deleted
	private String resultName;
	
	// flag to determine if this object was deleted
	private boolean isDeleted;
	
	
	public boolean isDeleted() {
		return isDeleted;
	}
	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
	public String getResultName() {
		return resultName;
	}
	public void setResultName(String resultName) {
		this.resultName = resultName;
	}
	public SDEUserGroupUpdate(long sequenceNum, String type, String metaData) {
		super();
		this.setApSequence(sequenceNum);
		
		// meta data passed back to us like this:
		//
		//		For changes
		//		<Group or User Sequence>[~AP~]
		//		<Group name or user name. Blank if item was deleted>[~AP~]
		//		<Sequence that this Group or User used to have. This would b different than above if a change was made>[~AP~]
		//		<Name of group or item before it was change if an update was made.>[~AP~]
		//		
		// For deletes
		//		<Group or User sequence>[~AP~]
		//		<Blank>[~AP~]
		//		<Group or user sequence being deleted>[~AP~]
		//		<Name of group or item being deleted>
		//		
		// For details
		//		<Group or User Sequence>[~AP~]
		//		<Group name or user name>[~AP~]
		int nextDelimiterIndex = 0;
		int lastDelimiterIndex = 0;
	
		logDebug(LogMessages.DEBUG, new Object[] {"AP_MetaData=" + metaData});
		
		// The first two delimiters are required; the third and fourth may be left out at the end
		// of the metadata, which leaves the missing fields blank. If one of the first two is
		// missing, indexOf returns -1, substring throws, and the catch only logs, leaving
		// resultSequence 0, resultName null and isDeleted false.
		try {
			
			// get 1st delimiter
			nextDelimiterIndex = metaData.indexOf(SDEUserGroupUpdate.DELIMITER, 0);
			String value = metaData.substring(lastDelimiterIndex, nextDelimiterIndex);
			// cleanValue strips every space, tab, CR and LF, not just at the ends, so "Team A" is
			// read as "TeamA".
			String sequence = cleanValue(value);
			
			// get 2nd delimiter
			lastDelimiterIndex = nextDelimiterIndex + SDEUserGroupUpdate.DELIMITER.length();
			nextDelimiterIndex = metaData.indexOf(SDEUserGroupUpdate.DELIMITER, lastDelimiterIndex);
			value = metaData.substring(lastDelimiterIndex, nextDelimiterIndex);
			String name = cleanValue(value);
			
			// get 3rd delimiter
			lastDelimiterIndex = nextDelimiterIndex + SDEUserGroupUpdate.DELIMITER.length();
			nextDelimiterIndex = metaData.indexOf(SDEUserGroupUpdate.DELIMITER, lastDelimiterIndex);
			if(nextDelimiterIndex < 0) {
				nextDelimiterIndex = metaData.length();
			}
			value = metaData.substring(lastDelimiterIndex, nextDelimiterIndex);
			String oldSequence = cleanValue(value);
			
			
			// get 4th delimiter
			lastDelimiterIndex = Math.min(nextDelimiterIndex + SDEUserGroupUpdate.DELIMITER.length(), metaData.length());
			nextDelimiterIndex = metaData.indexOf(SDEUserGroupUpdate.DELIMITER, lastDelimiterIndex);
			if(nextDelimiterIndex < 0) {
				nextDelimiterIndex = metaData.length();
			}
			value = metaData.substring(lastDelimiterIndex, nextDelimiterIndex);
			String oldName = cleanValue(value);
	
			
			// We have a deletion. name is blank
			if(name.length() == 0 && !type.equals("DETAILS")) {
		
				this.setDeleted(true);
		
				// value before the deletion
				this.setResultSequence(Long.decode(oldSequence));
			
				// user name before the deletion
				this.setResultName(oldName);
		
			}else {
				if(type.equals("DETAILS")) {
					// For DETAILS the first name and sequence are used; the old pair is used only
					// when the first name is blank.
					if(name != null && name.length() > 0) {
						this.setResultSequence(Long.decode(sequence));
						this.setResultName(name);
					}else {
						this.setResultSequence(Long.decode(oldSequence));
						this.setResultName(oldName);
					}
				}else {
					this.setResultSequence(Long.decode(sequence));
					this.setResultName(name);
				}
		
			}
		
		}catch(Exception e) {
			logError(LogMessages.ERROR_INVALID_METADATA, new Object[] {e.getMessage()});
		}
	}
	public long getApSequence() {
		return apSequence;
	}
	public void setApSequence(long apSequence) {
		this.apSequence = apSequence;
	}
	public long getResultSequence() {
		return resultSequence;
	}
	public void setResultSequence(long resultSequence) {
		this.resultSequence = resultSequence;
	}
	@Override
	public String toString() {
		return "SDEUserGroupUpdate: apSequence = " + apSequence +
		", resultSequence = " + resultSequence + 
		", resultName = " + resultName;
	}
	
	
	/*
	 * This function removes junk from the groups and items passed back to us if needed
	 * @param value group or item name
	 * @return cleanValue clean group or item name
	 * 
	 */
	private String cleanValue(final String value) {
		
		StringBuffer newLabel = new StringBuffer();
		
		for(int i = 0; i < value.length(); i++) {
			
			char c = value.charAt(i);
			
			if(c != '\n' && c != '\r' && c != '\t' && c != ' ') {
				newLabel.append(c);	
			}
		}
		
		return newLabel.toString();
	}
	
}
