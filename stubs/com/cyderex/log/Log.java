/*
 * Stand-in for the outside logging library, which no registry serves: the calls the library
 * makes, handed on to java.util.logging.
 */
package com.cyderex.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {

	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public boolean isTraceEnabled() {
		return logger.isLoggable(Level.FINEST);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void trace(Object message) {
		log(Level.FINEST, message, null);
	}

	public void debug(Object message) {
		log(Level.FINE, message, null);
	}

	public void debug(Object message, Throwable t) {
		log(Level.FINE, message, t);
	}

	public void info(Object message) {
		log(Level.INFO, message, null);
	}

	public void warn(Object message) {
		log(Level.WARNING, message, null);
	}

	public void error(Object message) {
		log(Level.SEVERE, message, null);
	}

	public void error(Object message, Throwable t) {
		log(Level.SEVERE, message, t);
	}

	private void log(Level level, Object message, Throwable t) {
		if (logger.isLoggable(level)) {
			logger.log(level, String.valueOf(message), t);
		}
	}
}
