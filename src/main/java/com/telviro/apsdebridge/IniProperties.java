package com.telviro.apsdebridge;

import com.invoqsystems.foundation.FoundationObject;
import com.invoqsystems.foundation.security.SymmetricCipherException;
import com.invoqsystems.foundation.security.UniversalTripleDES;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Manage reading in a list of key/value properties from our open and encrypted properties files in the config directory
 * This file should be used through the application to retrieve configuration settings from the ini files
 *
 */

public class IniProperties extends FoundationObject {
	
	// Types of open properties that we support - Strings representative of the Open properties...
	public enum PropertyType {
		/**
		 * The constant names are the keys in the file, because lookups use name(). Renaming a
		 * constant changes the key it reads.
		 */
		FIRST_RUN,
		APJC_PATH,
		APJC_TIMEOUT,
		APJC_CLIENTID,
		SDE_INTEGRATION_ENGINE_CLOSE_INCIDENT_POST,
		SDE_INTEGRATION_ENGINE_ASSIGN_INCIDENT_POST,
		SDE_INTEGRATION_ENGINE_INCIDENT_DETAILS_POST,
		/**
		 * FIRST_RUN and SDE_INTEGRATION_ENGINE_CHANGE_PAUSE_IN_MS are not checked at load;
		 * getOpenProperty returns "" when they are absent.
		 */
		SDE_INTEGRATION_ENGINE_CHANGE_PAUSE_IN_MS}
	
	// Used when getting encrypted settings from the ini file
	public enum EncryptedPropertyType {
		/**
		 * All nine keys must be present for loadEncryptedIniFile to succeed.
		 */
		DATABASE_HOST,
		DATABASE_NAME,
		DATABASE_USER,
		DATABASE_PASS,
		APWS_PROTO,
		APWS_HOST,
		APWS_PORT,
		APWS_USER,
		APWS_PASS
	};
	
	/**
	 * Both stay null until their load succeeds. The getters dereference them, so calling a getter
	 * before that throws NullPointerException.
	 */
	private Properties encryptedProperties = null;	
	private Properties openProperties = null;
	/**
	 * The files are found under CONFIG_DIR, relative to the working directory.
	 */
	public static final String ENCRYPTED_FILE = "apsde.encrypted.properties";
	public static final String OPEN_FILE = "apsde.open.properties";
	public static final String CONFIG_DIR = "config";
	
	/**
	 * Loads the open and the encrypted ini files
	 */
	public boolean initialize() {
		// Load the open INI settings
		if (!loadOpenIniFile()) {
			// The open file is loaded first; if it fails, the encrypted file is never read.
			return false;
		}
		
		// Load the encrypted INI settings
		if (!loadEncryptedIniFile()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Loads the ENCRYPTED_FILE (config/apsde.encrypted.properties)
	 * @return boolean if the loading went successfully or not 
	 */
	public boolean loadEncryptedIniFile() {
		// Local variables
		UniversalTripleDES cipher = null;
		// For example, "config/apsde.encrypted.properties" on Unix, or with a backslash on
		// Windows.
		String iniFile = CONFIG_DIR+File.separatorChar+IniProperties.ENCRYPTED_FILE;
		
		logInfo(LogMessages.INFO_APP_READING_ENCRYPTED_INI, new Object[] {iniFile});
		
		// Jump into a try-catch to deal with any errors
		try {
			cipher = new UniversalTripleDES();
			cipher.initialize();
			
			// Check if the ini file exists
			if (!new File(iniFile).exists()) {
				this.logError(LogMessages.ERROR_MISSING_INI, new Object[]{iniFile});
				return false; 
			}
			
			// Load the properties file into our Properties object
			encryptedProperties = cipher.loadProperties(iniFile);
			
			// Do a simple check of the ini file to ensure we have what we need
			if(!encryptedProperties.containsKey(EncryptedPropertyType.DATABASE_HOST.toString())) {
				// Only the key's presence is checked; an empty value passes.
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, EncryptedPropertyType.DATABASE_HOST});
				return false;
			}

			if(!encryptedProperties.containsKey(EncryptedPropertyType.DATABASE_NAME.toString())) {
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, EncryptedPropertyType.DATABASE_NAME});
				return false;
			}

			if(!encryptedProperties.containsKey(EncryptedPropertyType.DATABASE_PASS.toString())) {
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, EncryptedPropertyType.DATABASE_PASS});
				return false;
			}

			if(!encryptedProperties.containsKey(EncryptedPropertyType.DATABASE_USER.toString())) {
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, EncryptedPropertyType.DATABASE_USER});
				return false;
			}
			
			if(!encryptedProperties.containsKey(EncryptedPropertyType.APWS_PROTO.toString())) {
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, EncryptedPropertyType.APWS_PROTO});
				return false;
			}
			
			if(!encryptedProperties.containsKey(EncryptedPropertyType.APWS_HOST.toString())) {
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, EncryptedPropertyType.APWS_HOST});
				return false;
			}
			
			if(!encryptedProperties.containsKey(EncryptedPropertyType.APWS_PORT.toString())) {
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, EncryptedPropertyType.APWS_PORT});
				return false;
			}
			
			if(!encryptedProperties.containsKey(EncryptedPropertyType.APWS_USER.toString())) {
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, EncryptedPropertyType.APWS_USER});
				return false;
			}
			
			if(!encryptedProperties.containsKey(EncryptedPropertyType.APWS_PASS.toString())) {
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, EncryptedPropertyType.APWS_PASS});
				return false;
			}
			
			logInfo(LogMessages.INFO_LOADED_INI, new Object[] {iniFile});
			return true;
		} catch (SymmetricCipherException e) {
			// Error happen in the file persumably...
			logError(LogMessages.ERROR_READING_INI, new Object[] {iniFile, e.getMessage()});
		}
		// Reached only after a SymmetricCipherException.
		return false;
	}
	

	/**
	 * Loads the OPEN_FILE (config/apsde.open.properties)
	 * @return boolean if the loading went successfully or not 
	 */
	public boolean loadOpenIniFile() {	
		String iniFile = CONFIG_DIR+File.separatorChar+IniProperties.OPEN_FILE;

		logInfo(LogMessages.INFO_APP_READING_OPEN_INI, new Object[]{iniFile});
		
		// Jump into a try-catch to load our properties
		try {
			// Check if the ini file exists
			if (!new File(iniFile).exists()) {
				this.logError(LogMessages.ERROR_MISSING_INI, new Object[]{iniFile});
				return false; 
			}
			
			// Load the properties file
			openProperties = new Properties();
			// Properties.load(InputStream) reads the file as ISO-8859-1.
			try (FileInputStream in = new FileInputStream(iniFile)) {
				openProperties.load(in);
			}
			
			// Do a simple check of the ini file
			if(!openProperties.containsKey(PropertyType.APJC_PATH.toString())) {
				// These checks require only the APJC and SDE post keys.
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, PropertyType.APJC_PATH.toString()});
				return false;
			}
			
			if(!openProperties.containsKey(PropertyType.APJC_CLIENTID.toString())) {
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, PropertyType.APJC_CLIENTID.toString()});
				return false;
			}
			
			if(!openProperties.containsKey(PropertyType.APJC_TIMEOUT.toString())) {
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, PropertyType.APJC_TIMEOUT.toString()});
				return false;
			}
						
			if(!openProperties.containsKey(PropertyType.SDE_INTEGRATION_ENGINE_CLOSE_INCIDENT_POST.toString())) {
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, PropertyType.SDE_INTEGRATION_ENGINE_CLOSE_INCIDENT_POST.toString()});
				return false;
			}
			if(!openProperties.containsKey(PropertyType.SDE_INTEGRATION_ENGINE_ASSIGN_INCIDENT_POST.toString())) {
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, PropertyType.SDE_INTEGRATION_ENGINE_ASSIGN_INCIDENT_POST.toString()});
				return false;
			}
			if(!openProperties.containsKey(PropertyType.SDE_INTEGRATION_ENGINE_INCIDENT_DETAILS_POST.toString())) {
				logError(LogMessages.ERROR_WITH_INI, new Object[] {iniFile, PropertyType.SDE_INTEGRATION_ENGINE_INCIDENT_DETAILS_POST.toString()});
				return false;
			}
			
			logInfo(LogMessages.INFO_LOADED_INI, new Object[] {iniFile});
			return true;
		} catch (IOException e) {
			logError(LogMessages.ERROR_READING_INI, new Object[] {iniFile, e.getMessage()});
		}
		return false;
	}
		
	/**
	 * Helper method to get encrypted settings from the ini file
	 * @param property
	 * @return String value retrieved from ini file or an empty String of a problem happens
	 */
	public String getEncryptedProperty(EncryptedPropertyType property) {
		// A missing key is logged and returned as "". Values are trimmed, so " 8080 " becomes
		// "8080".
		String returnValue = encryptedProperties.getProperty(property.name());
		if(returnValue == null) {
				returnValue = "";
				logError(LogMessages.ERROR_LOADING_PROPERTY, new Object[]{property.name()});
		}
		return returnValue.trim();
	}
	
	/**
	 * Helper method to get open settings from the ini file
	 * @param property
	 * @return String value retrieved from ini file or an empty String of a problem happens
	 */
	public String getOpenProperty(PropertyType property) {
		// Same missing-key and trim rules as getEncryptedProperty.
		String returnValue = openProperties.getProperty(property.name());
		if(returnValue == null) {
				returnValue = "";
				logError(LogMessages.ERROR_LOADING_PROPERTY, new Object[]{property.name()});
		}
		return returnValue.trim();
	}
	
	/**
	 * Helper method used for the FIRST_RUN properties 
	 * when we need to change the state of a existing property in the OPEN_FILE
	 * Care must be given by the consumer to ensure that flushing to the property file
	 * actually occurs.  Failure in doing so might result in llogic errors due to properties
	 * being reloaded from the file
	 * @param property
	 * @param value
	 */
	public void setOpenProperty(PropertyType property, String value) {
		// This changes only the in-memory copy; nothing is written to OPEN_FILE here.
		openProperties.setProperty(property.name(), value);
	}
}
