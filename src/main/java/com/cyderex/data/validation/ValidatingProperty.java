/*
 * Validated element offering a converted value, an optional raw value and error reporting.
 */
package com.cyderex.data.validation;

public interface ValidatingProperty extends ValidatingElement {

	<T> T getValue() throws ValidationException;
	
	<T> T getRawValue() throws ValidationException;
	
	boolean hasRawValue();
	
	ValidationError addError(String bundleKey) throws ValidationException;

}
