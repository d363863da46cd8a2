/*
 * Checked exception for data-access failures, built from a message, a cause or both; the cause
 * stays reachable through getCause.
 */
package com.cyderex.data;

/**
 * Checked exception raised by the data-access layer.
 */
public class DataException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(message);
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataException(Throwable cause) {
		super(cause);
	}

}
