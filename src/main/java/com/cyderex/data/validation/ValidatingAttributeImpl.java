/*
 * Presents one attribute of the bean under validation to property rules. It reads the bean value
 * through Beans using the attribute's property name, and the raw value from the owning
 * ValidatingClassImpl's map, keyed by the attribute model. Errors and element lookups are
 * delegated to the owning class, so all errors end up in its single list.
 */
package com.cyderex.data.validation;

import com.cyderex.data.Beans;
import com.cyderex.data.model.AttributeModel;

class ValidatingAttributeImpl implements ValidatingAttribute {

	private final ValidatingClassImpl validatingObject;
	private final AttributeModel attributeModel;

	ValidatingAttributeImpl(ValidatingClassImpl validatingObject, AttributeModel attributeModel) {
		this.validatingObject = validatingObject;
		this.attributeModel = attributeModel;
	}
	
	@Override
	public ValidationError addError(String bundleKey) throws ValidationException {
		ValidationError error = new ValidationError(bundleKey);
		error.element(this);
		// Register the error on the owning class, which is the single access point
		// for validation errors
		validatingObject.registerError(error);
		return error;
	}

	@Override
	public String getId() {
		return this.attributeModel.getId();
	}

	@Override
	public String getName() {
		return this.attributeModel.getName();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getValue() throws ValidationException {
		try {
			// Any failure, including a missing property, becomes a ValidationException naming the
			// attribute.
			return (T) Beans.getProperty(validatingObject.getBean(), attributeModel.getPropertyName());
		} catch (Throwable t) {
			throw new ValidationException(
					"Cannot get bean property " + this.attributeModel.getNameAndId(), t);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getRawValue() throws ValidationException {
		// Callers should check hasRawValue first: an absent key throws instead of returning null,
		// while a key mapped to null returns null.
		if (!hasRawValue()) {
			throw new UnsupportedOperationException();
		}
		return (T) validatingObject.getRawValues().get(this.attributeModel);
	}
	
	@Override
	public boolean hasRawValue() {
		return validatingObject.getRawValues().containsKey(this.attributeModel);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends ValidatingElement> T getElementById(String id) {
		return (T) this.validatingObject.getElementById(id);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends AttributeModel> T getAttributeModel() {
		return (T) this.attributeModel;
	}

	@Override
	public ValidatingClass getValidatingClass() {
		return this.validatingObject;
	}
}
