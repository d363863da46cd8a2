package com.cyderex.data.validation;

/**
 * Notifies how to proceed once a validation rule has been applied.
 */
public enum NextValidationPolicy {

	/**
	 * SKIP stops the remaining rules for the same element; CONTINUE runs the next one.
	 */
	CONTINUE, SKIP;
}
