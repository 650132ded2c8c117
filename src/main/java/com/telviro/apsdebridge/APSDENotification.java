package com.telviro.apsdebridge;

import com.invoqsystems.foundation.FoundationObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each notification is put in an internal object for processing 
 * 
 *
 */
public class APSDENotification extends FoundationObject{

	/**
	 * Keys of the notification meta data, given as key=value pairs
	 * separated by DELIMITER
	 */
	public static enum SDEParam {
		
	    assignee_group ,
	    assignee_person ,
	    category ,
	    client_first_name ,
	    client_id ,
	    client_last_name ,
	    client_phone_number ,
	    company_id ,
	    company_name ,
	    description ,
	    due_date ,
	    incident_id ,
	    opened_date ,
	    resolution ,
	    status ,
	    subject ,
	    urgency
	
	};
	
	/**
	 * Matched as literal text through indexOf, so the brackets are not treated as regex syntax.
	 */
	public static final String DELIMITER = "[~AP~]";
	
	/**
	 * Map of data for this notification
	 */
	private Map<APSDENotification.SDEParam, String> paramMap = null;
	
	/**
	 * Sequence num from the table.
	 */
	private long sequenceNum;
	
	
	/**
	 * Constructor
	 * 
	 * @param sequenceNum - sequence number from the notification table
	 * @param metaData
	 */
	public APSDENotification(long sequenceNum, String metaData){
		
		// record sequence number
		setSequenceNum(sequenceNum);
		// Create the map of data for this record
		paramMap = new HashMap<APSDENotification.SDEParam, String>();
		
		// Parse the meta data
		boolean shouldContinue = true;
		int nextDelimiterIndex = 0;
		int lastDelimiterIndex = 0;
		int equalsIndex = 0;
		
		logDebug(LogMessages.DEBUG, new Object[]{"AP_MetaData=" +metaData});
		
		while(shouldContinue){
			try{
				nextDelimiterIndex = metaData.indexOf(DELIMITER,lastDelimiterIndex);
				
				// The first '=' after the segment start ends the label, so a value may itself
				// contain '='.
				equalsIndex = metaData.indexOf('=',lastDelimiterIndex);
	
				if(equalsIndex >= 0){
				
					String label = metaData.substring(lastDelimiterIndex, equalsIndex);
					
					// strip out whitespace
					StringBuffer newLabel = new StringBuffer();
					for(int i = 0; i < label.length(); i++){
						char c = label.charAt(i);
						if(c == '\n' || c == '\r' || c == '\t' || c == ' ')
							continue;
						newLabel.append(c);
					}
					
					// After whitespace is stripped, the label must match an SDEParam name exactly.
					// Otherwise valueOf throws, the error is logged and parsing stops, keeping the
					// pairs already read.
					SDEParam key = SDEParam.valueOf(newLabel.toString());
					// The last value may run to the end of the metadata, with no delimiter after it.
					String value = metaData.substring(equalsIndex + 1, nextDelimiterIndex < 0 ? metaData.length() : nextDelimiterIndex);
				
					// If a label repeats, the later value replaces the earlier one.
					paramMap.put(key, value);		
				}
							
				if(nextDelimiterIndex < 0){
					shouldContinue = false;
					continue;
				}
				
				// Skips the whole delimiter so the next label starts right after it.
				lastDelimiterIndex = nextDelimiterIndex + DELIMITER.length();
			
			}catch(Exception e){
				logError ( LogMessages.ERROR_INVALID_METADATA, new Object[] { e.getMessage() } );
				shouldContinue = false;
			}
		}
	}
	
	
	
	public String getData(APSDENotification.SDEParam key){
		return paramMap.get(key);
	}
	
	public Iterator<Map.Entry<SDEParam,String>> getNotificationData(){
		return paramMap.entrySet().iterator();
	}
	
	/**
	 * Returns 0 when incident_id is missing or not a number, after logging the bad value.
	 */
	public long getIncidentId(){
		String incidentIdStr = "";
		try{
			incidentIdStr = getData(APSDENotification.SDEParam.incident_id);
			return Long.parseLong(incidentIdStr);
		} catch(Exception e){
			logError ( LogMessages.ERROR_INVALID_INCIDENT_ID , new Object[]{incidentIdStr } );
		}
		return 0;
	}
	
	/**
	 * assignee_person is used unless it is null or blank. Then assignee_group is used, and "" if
	 * both are missing.
	 */
	public String getPersonOrGroupId(){
		String recipient = getData(APSDENotification.SDEParam.assignee_person);
		if(recipient == null || recipient.trim().length() == 0){
			recipient = getData(SDEParam.assignee_group);
		}
		//cant have null, so return empty string
		if (recipient == null){
			recipient = "";
		}
		return recipient;
	}
	
	public long getSequenceNum() {
		return sequenceNum;
	}



	public void setSequenceNum(long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}
}
