/*
 * Stand-in for FoundationObject of the foundation library, which is not served: the base class
 * whose log methods fill a LogMessages pattern with its arguments (MessageFormat) and write it
 * through java.util.logging.
 */
package com.invoqsystems.foundation;

import com.invoqsystems.foundation.log.LogMessages;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FoundationObject {

	private final Logger logger = Logger.getLogger(getClass().getName());

	public void logInfo(LogMessages message) {
		log(Level.INFO, message, new Object[0]);
	}

	public void logInfo(LogMessages message, Object[] arguments) {
		log(Level.INFO, message, arguments);
	}

	public void logWarn(LogMessages message, Object[] arguments) {
		log(Level.WARNING, message, arguments);
	}

	public void logError(LogMessages message) {
		log(Level.SEVERE, message, new Object[0]);
	}

	public void logError(LogMessages message, Object[] arguments) {
		log(Level.SEVERE, message, arguments);
	}

	public void logDebug(LogMessages message, Object[] arguments) {
		log(Level.FINE, message, arguments);
	}

	private void log(Level level, LogMessages message, Object[] arguments) {
		if (logger.isLoggable(level)) {
			logger.log(level, MessageFormat.format(message.getLogMessage(), arguments));
		}
	}
}
