/*
 * Stand-in for the foundation library's LogMessages interface, which is not served: a log message
 * pattern, filled by FoundationObject.
 */
package com.invoqsystems.foundation.log;

public interface LogMessages {

	String getLogMessage();
}
