/*
 * Validated element that collects errors and accepts new ones by bundle key.
 */
package com.cyderex.data.validation;

import java.util.List;

public interface ValidatingObject extends ValidatingElement {

	List<ValidationError> getValidationErrors();
	
	ValidationError addError(String bundleKey) throws ValidationException;

}
