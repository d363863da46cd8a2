/*
 * Stand-in for the outside logging library, which no registry serves: hands out a Log that
 * writes through java.util.logging.
 */
package com.cyderex.log;

import java.util.logging.Logger;

public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		return new Log(Logger.getLogger(clazz.getName()));
	}
}
