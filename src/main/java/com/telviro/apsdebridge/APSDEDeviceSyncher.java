package com.telviro.apsdebridge;

import com.invoqsystems.foundation.FoundationObject;
import com.invoqsystems.integration.util.APWSDeviceUtil;
import com.invoqsystems.integration.util.wsobjects.devices.WSEmailDeviceObject;
import com.invoqsystems.integration.util.wsobjects.devices.WSVoiceDeviceObject;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.axis2.AxisFault;

/**
 * Keeps a user's "Work Email" and "Work Phone" devices in line with the SDE table data. AxisFaults
 * are printed and non-OK results are logged. Neither is rethrown to the caller.
 */
public class APSDEDeviceSyncher extends FoundationObject {

	private APWSDeviceUtil devUtil = null;
	
	public APSDEDeviceSyncher(APWSDeviceUtil devUtil){
		this.devUtil = devUtil;
	}
	
	/**
	 * Adds the email and phone devices the user has data for
	 * 
	 * @param sdeUser
	 */
	public void addDevices(SDEUser sdeUser) {
		
		if (sdeUser.hasEmail()) {
			addEmailDevice(sdeUser);
		}
		if (sdeUser.hasPhone()) {
			addPhoneDevice(sdeUser);
		}
	}
	
	/**
	 * Updates the current user devices with the information from the table
	 * 
	 * @param sdeUser
	 */
	public void updateDevices( SDEUser sdeUser ) {
		
		// If the existence query throws, both flags stay false. The user is then treated as having
		// neither device, so adds are tried and deletes are skipped.
		boolean email = false, phone = false;
		
		try {
			// check to see if the devices already exist
			email = devUtil.isDeviceExists ( sdeUser.getTargetName(), "Work Email" );
			phone = devUtil.isDeviceExists ( sdeUser.getTargetName(), "Work Phone" );
		} catch (AxisFault AF ) {
			AF.printStackTrace();
		}
		
		// if device not there, but data from table is, add the device
		if (!email && sdeUser.hasEmail()) {
			addEmailDevice ( sdeUser );
		}
		// if device there and data from table is, and if they are different, replace
		else if (email && sdeUser.hasEmail()) {
			updateEmailDevice ( sdeUser );
		}
		
		// if device not there, but data from table is, add the device
		if (!phone && sdeUser.hasPhone()) {
			addPhoneDevice ( sdeUser );
		}
		// if device there and data from table is, and if they are different, replace
		else if (phone && sdeUser.hasPhone()) {
			updatePhoneDeviceInAP ( sdeUser );
		}
		
		// if device was there but is not anymore, delete it
		if (email && !sdeUser.hasEmail() ) {
			deleteEmailDevice ( sdeUser );
		}
		if (phone && !sdeUser.hasPhone() ) {
			deletePhoneDevice ( sdeUser );
		}
	}
	
	/**
	 * Takes a SDEUser and adds an email device to the AP instance
	 * 
	 * @param sdeUser
	 */
	private void addEmailDevice( SDEUser sdeUser ) {
		
		String ret = null;
		
		// if the user has email add it
		if ( sdeUser.getEmail() != null )  {
			String email = processSDEEmail( sdeUser.getEmail() );
			try {
				ret = devUtil.addEmailDevice ( sdeUser.getTargetName(), "Work Email", email, null, null );
				if ( !ret.equals ( "OK" ) ) {
					logInfo ( LogMessages.ERROR_ADD_EMAIL, new Object[] { sdeUser.getTargetName(), ret });
				}
			} catch ( AxisFault e ) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Compares the SDEUser object against the one found in the current AP instance.  If they differ
	 * we update the one in the AP instance
	 * 
	 * @param sdeUser
	 */
	private void updateEmailDevice( SDEUser sdeUser ) {
		
		String ret = null;
		WSEmailDeviceObject dev = null;
		
		// if the user has email
		if ( sdeUser.getEmail() != null )  {
			String email = processSDEEmail( sdeUser.getEmail() );
			try {
				dev = devUtil.queryEmailDevice(sdeUser.getTargetName(), "Work Email");
				// if the AP email differs from the one in the sde table
				if ( dev != null && !dev.getAddress().equals( email ) ) {
					dev.setAddress( email );
					ret = devUtil.updateDevice(sdeUser.getTargetName(), "Work Email", dev);
					if ( !ret.equals ( "OK" ) ) {
						logInfo ( LogMessages.ERROR_UPDATE_EMAIL, new Object [] { sdeUser.getTargetName(), ret } );
					} 
				} 
			} catch ( AxisFault e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Remove the e-mail device from the user.
	 * 
	 * @param sdeUser
	 */
	private void deleteEmailDevice( SDEUser sdeUser ) {
		
		String ret = null;

		try {
			ret = devUtil.deleteDevice(sdeUser.getTargetName(), "Work Email");
			// LAST_DEFAULT_DEVICE gets its own message. Any other non-OK result is logged together
			// with its code.
			if (ret.equals("LAST_DEFAULT_DEVICE")){
				logInfo ( LogMessages.ERROR_DELETE_LAST_DEV, new Object [] { sdeUser.getTargetName() } );
			} else if (!ret.equals("OK")){
				logInfo ( LogMessages.ERROR_DELETE_EMAIL, new Object []{ sdeUser.getTargetName(),  ret } );
			} 
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the phone device to the user, based off the values in the sdeUser object
	 * 
	 * @param sdeUser
	 */
	private void addPhoneDevice ( SDEUser sdeUser ) {
		
		String ret = null;
		
		if ( sdeUser.getPhone() != null ) {
			ArrayList<String> phone = processPhoneNumber ( sdeUser.getPhone() );
			if ( phone.isEmpty() ) return;
			try {
				// Index 0 is the area code and index 1 the local number, in the order
				// processPhoneNumber builds them.
				ret = devUtil.addVoiceDevice ( sdeUser.getTargetName(), "Work Phone", phone.get(0), null, sdeUser.getExt(), phone.get(1), null, null);
				if ( !ret.equals ( "OK" ) ) {
					logInfo ( LogMessages.ERROR_ADD_PHONE, new Object [] { sdeUser.getTargetName(), ret } );
				}
			} catch (AxisFault e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Compares the SDEUser object against the one found in the current AP instance.  If they differ
	 * we update the one in the AP instance
	 * 
	 * @param sdeUser
	 */
	private void updatePhoneDeviceInAP( SDEUser sdeUser ) {
		
		String ret = null;
		WSVoiceDeviceObject dev = null;
		
		if ( sdeUser.getPhone() != null ) {
			ArrayList<String> phone = processPhoneNumber ( sdeUser.getPhone() );
			if ( phone.isEmpty() ) return;
			String ext = sdeUser.getExt();
			try {
				dev = devUtil.queryVoiceDevice ( sdeUser.getTargetName(), "Work Phone");
				if (dev !=  null ) {
					String qArea = dev.getAreaCode();
					String qNum = dev.getNumber();
					String qExt = dev.getExtension();
					
					// A change in any of area code, number or extension sends one update carrying
					// all three values. Either extension may be unset.
					if( !qArea.equals( phone.get(0)) || !qNum.equals( phone.get(1)) || !Objects.equals( qExt, ext ) ){
						dev.setAreaCode(phone.get(0));
						dev.setNumber(phone.get(1));
						dev.setExtension(ext);
					
						ret = devUtil.updateDevice(sdeUser.getTargetName(), "Work Phone", dev);
						if (!ret.equals("OK")){
							logInfo ( LogMessages.ERROR_UPDATE_PHONE, new Object [] { sdeUser.getTargetName(), ret } );
						} 
					}
				} 
			} catch (AxisFault e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Remove the phone device from the user.
	 * 
	 * @param sdeUser
	 */
	private void deletePhoneDevice( SDEUser sdeUser ) {
		
		String ret = null;
		
		try {
			ret = devUtil.deleteDevice(sdeUser.getTargetName(), "Work Phone");
			if (ret.equals("LAST_DEFAULT_DEVICE")){
				logInfo ( LogMessages.ERROR_DELETE_LAST_DEV, new Object [] { sdeUser.getTargetName() } );
			} else if (!ret.equals("OK")){
				logInfo ( LogMessages.ERROR_DELETE_PHONE, new Object []{ sdeUser.getTargetName(), ret } );
			} 
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Used to parse the email from the SDE formatting
	 * 
	 * @param raw
	 * @return String email
	 */
	private String processSDEEmail( String raw ) {
		
		String email = null;
		
		if ( raw != null ) {
			int begin = raw.indexOf("{");
			int end = raw.indexOf("}");
			if ( begin < end ) {
				email = raw.substring( begin + 1, end );
			}
		}
		return email;
	}
		
	
	/**
	 * Takes a phone number in the 'raw' format and returns an ArrayList 
	 * with the area code and phone number properly formatted
	 * 
	 * @param raw
	 * @return ArrayList<String> phone
	 */
	private ArrayList<String> processPhoneNumber(String raw){
		
		ArrayList<String> phoneParts = new ArrayList<String>();
		String digits = stripNaN (raw);
		if(digits != null){
			try{
				// The first three digits are the area code, and the rest is split as 3 digits, a
				// dash, then the remainder. For example, "(604) 555-1234" becomes "604" and
				// "555-1234". With fewer than six digits a substring throws before either add, so
				// an empty list is returned.
				String area = digits.substring(0,3);
				String number = digits.substring(3,6) + "-" + digits.substring(6,digits.length());
				phoneParts.add(area);
				phoneParts.add(number);
			} catch (IndexOutOfBoundsException e){
				e.printStackTrace();
				logInfo( LogMessages.ERROR_PHONE_FORMAT,  new Object[] { e.getMessage() });
			}
		}
		return phoneParts;
	}

	/**
	 * Helper function that strips out any non digits in a string
	 * 
	 * @param raw
	 * @return String of the digits alone
	 */
	private String stripNaN(String raw) {
		// Every non-digit is removed, including a leading '+' and any spacing or punctuation.
		return raw.replaceAll("[^0-9]", "");
	}
}
