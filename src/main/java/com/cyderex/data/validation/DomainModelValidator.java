package com.cyderex.data.validation;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.ClassModelPart;
import com.cyderex.data.tx.TransactionHandler;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Validates beans against per-class rules. validate collects all errors and then throws them
 * together.
 */
public interface DomainModelValidator {

	/**
	 * False when no class has validation configured.
	 */
	boolean isEnabled();
	
	/**
	 * Returns the class models with validation rules
	 */
	Set<ClassModel> getValidableClassModels();
	
	/**
	 * True only for classes that have validation configured.
	 */
	boolean isValidable(ClassModel classModel);

	/**
	 * Returns a set of attributes belonging to the specified class model
	 * @param classModel
	 * @return A set of class attributes.
	 */
	Collection<AttributeModel> getValidationAttributes(ClassModel classModel);
	
	/**
	 * Returns an ordered set of validation rules that applies to the specified class model
	 * @param classModel
	 */
	Collection<? extends ValidationRule<ValidatingObject>> getValidationRules(ClassModel classModel);
	
	/**
	 * Returns an ordered set of validation rules that applies to the specified attribute
	 * @param attributeModel
	 */
	Collection<? extends ValidationRule<ValidatingProperty>> getValidationRules(AttributeModel attributeModel);
	
	/**
	 * Throws ValidationException when any rule recorded an error. A null bean is accepted without
	 * validation.
	 */
	void validate(ClassModel classModel, Map<ClassModelPart, Object> rawValues, Object bean, TransactionHandler transactionHandler, 
			PersisterHandler persisterHandler) throws DataException, ValidationException;
	
	/**
	 * Produces display text for an error in the given locale.
	 */
	String getErrorMessage(Locale locale, ValidationError error);
}
