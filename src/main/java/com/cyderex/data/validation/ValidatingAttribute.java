/*
 * Validated property view tied to an attribute model and its owning class.
 */
package com.cyderex.data.validation;

import com.cyderex.data.model.AttributeModel;

public interface ValidatingAttribute extends ValidatingProperty {

	<T extends AttributeModel> T getAttributeModel();
	
	ValidatingClass getValidatingClass();
}
