/*
 * Wraps the bean under validation together with its class model, raw input values, and the
 * transaction and persister handlers that rules may use. It owns the single error list. Class
 * rules add to it directly and attribute wrappers add through registerError, in the order errors
 * are raised. Attribute wrappers are created lazily and cached per attribute model, so repeated
 * lookups return the same object.
 */
package com.cyderex.data.validation;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.ClassModelPart;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.tx.TransactionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ValidatingClassImpl implements ValidatingClass {

	private final ClassModel classModel;
	private final Object bean;
	private final Map<ClassModelPart, Object> rawValues;
	private final ClassKey classKey;
	private final TransactionHandler transactionHandler;
	private final PersisterHandler persisterHandler;
	private final Map<AttributeModel, ValidatingProperty> properties = new HashMap<AttributeModel, ValidatingProperty>();
	private final List<ValidationError> errors = new ArrayList<ValidationError>();
	
	public ValidatingClassImpl(ClassModel classModel, Object bean, Map<ClassModelPart, Object> rawValues,
			TransactionHandler transactionHandler,
			PersisterHandler persisterHandler) throws DataException {
		this.classModel = classModel;
		this.bean = bean;
		this.rawValues = rawValues;
		// The key is built from the bean once, here, so later changes to the bean's key fields are
		// not seen by getClassKey.
		this.classKey = ClassKey.unmodifiable(ClassKey.of(classModel).setFrom(bean));
		this.transactionHandler = transactionHandler;
		this.persisterHandler = persisterHandler;
	}
	
	@Override
	public ClassModel getClassModel() {
		return this.classModel;
	}
	
	@Override
	public String getId() {
		return this.classModel.getId();
	}

	@Override
	public String getName() {
		return this.classModel.getName();
	}

	@Override
	public ValidationError addError(String bundleKey) throws ValidationException {
		ValidationError error = new ValidationError(bundleKey);
		error.element(this);
		this.errors.add(error);
		return error;
	}

	@Override
	public List<ValidationError> getValidationErrors() {
		// Callers get a read-only view that still reflects errors added later.
		return Collections.unmodifiableList(this.errors);
	}

	@Override
	public TransactionHandler getTransactionHandler() {
		return this.transactionHandler;
	}

	@Override
	public PersisterHandler getPersisterHandler() {
		return this.persisterHandler;
	}
	
	public ValidatingProperty getProperty(AttributeModel attributeModel) {
		ValidatingProperty property = properties.get(attributeModel);
		if (property == null) {
			property = new ValidatingAttributeImpl(this, attributeModel);
			properties.put(attributeModel, property);
		}
		return property;
	}
	
	/**
	 * Lets attribute wrappers share this list; the error is already tagged with the attribute,
	 * unlike addError which tags it with this class.
	 */
	protected void registerError(ValidationError error) {
		this.errors.add(error);
	}
	
	protected Object getBean() {
		return bean;
	}
	
	protected Map<ClassModelPart, Object> getRawValues() {
		return rawValues;
	}
	
	@Override
	public ClassKey getClassKey() {
		return this.classKey;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ValidatingElement> T getElementById(String id) {
		// Ids resolve against this class model, for example a sibling attribute looked up from an
		// attribute rule; if the model gives null, IllegalArgumentException is thrown.
		AttributeModel attributeModel = this.classModel.getAttributeModel(id);
		if(attributeModel == null) {
			throw new IllegalArgumentException("Invalid property id " + id);
		}
		return (T) getProperty(attributeModel);
	}
}
