/*
 * Reads per-class validation attributes and rules from a dom4j description of a domain model and
 * runs them on beans. The constructor collects each Class element's rules, Attribute elements and
 * attribute rules into insertion-ordered multimaps. It copies ancestors' class rules and
 * attributes into each described class, then exposes them read-only. validate wraps the bean in a
 * ValidatingClassImpl, runs attribute rules, runs class rules only if those added no error, and
 * throws one ValidationException holding every collected error.
 */
package com.cyderex.data.validation;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.ClassModelPart;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.tx.TransactionHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class DefaultDomainModelValidator implements DomainModelValidator {

	
	private final Set<ClassModel> validableClassModels;
	private final Map<ClassModel, Collection<AttributeModel>> validationAttributes;
	private final Map<ClassModel, Collection<ValidationRule<ValidatingObject>>> classVRules;
	private final Map<AttributeModel, Collection<ValidationRule<ValidatingProperty>>> attributeVRules;
	
	public DefaultDomainModelValidator(Element descr, DomainModel domainModel) throws DataException {
		Set<ClassModel> tempValidableClassModels = new HashSet<ClassModel>();
		// LinkedHashMultimap keeps insertion order and ignores a repeated key-value pair, so an
		// attribute listed by both a class and its ancestor appears once.
		Multimap<ClassModel, ValidationRule<ValidatingObject>> classVRules = LinkedHashMultimap.create();
		Multimap<ClassModel, AttributeModel> validationAttributes = LinkedHashMultimap.create();
		Multimap<AttributeModel, ValidationRule<ValidatingProperty>> attributeVRules = LinkedHashMultimap.create();
		for (Iterator<?> i = descr.elementIterator("Class"); i.hasNext(); ) {
			Element vclass = (Element) i.next();
			ClassModel classModel = domainModel.getClassModel(vclass.attributeValue("id"));
			tempValidableClassModels.add(classModel); 
			for (Iterator<?> vri = vclass.selectNodes("VRules/*").iterator(); vri.hasNext(); ) {
				classVRules.put(classModel, createObjectValidationRule((Element)vri.next()));
			}
			for (Iterator<?> vri = vclass.selectNodes("Attribute").iterator(); vri.hasNext(); ) {
				Element vattribute = (Element) vri.next();
				AttributeModel attribute = classModel.getAttributeModel(vattribute.attributeValue("id"));
				
				validationAttributes.put(classModel, attribute);
				
				for (Iterator<?> vri2 = vattribute.selectNodes("VRules/*").iterator(); vri2.hasNext(); ) {
					attributeVRules.put(attribute, createPropertyValidationRule((Element)vri2.next()));
				}
			}
		}
		// Consolidate inherited validation rules
		for (ClassModel classModel: tempValidableClassModels) {
			// The ancestor list includes the class itself, which is skipped so it does not copy
			// onto itself.
			for (ClassModel parentClassModel: classModel.getAncestorClassesAndSelf()) {
				if (parentClassModel == classModel) {
					continue;
				}
				// Ancestor entries are appended after the class's own, so its own rules run first.
				// Guava's get returns an empty collection, never null, for an absent key.
				Collection<ValidationRule<ValidatingObject>> vrules = classVRules.get(parentClassModel);
				if (vrules != null) {
					classVRules.putAll(classModel, vrules);
				}
				Collection<AttributeModel> attributes = validationAttributes.get(parentClassModel);
				if (attributes != null) {
					validationAttributes.putAll(classModel, attributes);
				}
			}
		}
		this.validableClassModels = Collections.unmodifiableSet(tempValidableClassModels);
		// A class with no entries has no key in asMap, so get returns null there; the getters
		// below turn that into an empty list.
		this.classVRules = Collections.unmodifiableMap(classVRules.asMap());
		
		// XXX Should i consolidate inherited validation rules?
		this.attributeVRules = Collections.unmodifiableMap(attributeVRules.asMap());
		// Inherited attributes are the ancestor's own AttributeModel objects, so their rules in
		// attributeVRules also apply to subclasses without copying.
		this.validationAttributes = Collections.unmodifiableMap(validationAttributes.asMap());
	}
	
	/**
	 * Extension point for sub classes that can add custom types of validation rules
	 */
	protected ValidationRule<ValidatingObject> createObjectValidationRule(Element vElement) throws DataException {
		return null;
	}

	/**
	 * Extension point for sub classes that can add custom types of validation rules
	 */
	protected ValidationRule<ValidatingProperty> createPropertyValidationRule(Element vElement) throws DataException {
		return null;
	}

	public boolean isEnabled() {
		// True once any Class element was read, even one that defined no rules.
		return !this.validableClassModels.isEmpty();
	}
	
	public Set<ClassModel> getValidableClassModels() {
		return validableClassModels;
	}
	
	public boolean isValidable(ClassModel classModel) {
		return validableClassModels.contains(classModel);
	}
	
	public Collection<ValidationRule<ValidatingObject>> getValidationRules(ClassModel classModel) {
		Collection<ValidationRule<ValidatingObject>> vrules = classVRules.get(classModel);
		return vrules == null?Collections.emptyList(): vrules;
	}
	
	public Collection<ValidationRule<ValidatingProperty>> getValidationRules(AttributeModel attributeModel) {
		Collection<ValidationRule<ValidatingProperty>> vrules = attributeVRules.get(attributeModel);
		return vrules == null?Collections.emptyList(): vrules;
	}
	
	public Collection<AttributeModel> getValidationAttributes(ClassModel classModel) {
		Collection<AttributeModel> attributes = validationAttributes.get(classModel);
		return attributes == null?Collections.emptyList(): attributes;
	}
	
	public void validate(ClassModel classModel, Map<ClassModelPart, Object> rawValues, 
			Object bean, TransactionHandler transactionHandler, PersisterHandler persisterHandler) 
			throws DataException, ValidationException {
		// A null bean passes without running any rule.
		if (bean == null) {
			return ;
		}
		// Building the wrapper computes the bean's class key, which can throw DataException before
		// any rule runs.
		ValidatingClassImpl validatingBean = new ValidatingClassImpl(classModel, bean, rawValues, transactionHandler, persisterHandler);
		for (AttributeModel attributeModel: getValidationAttributes(classModel)) {
			// Every attribute's rules run even after another attribute has added an error.
			validate(attributeModel, validatingBean);
		}
		// Class level validation rules
		if (validatingBean.getValidationErrors().isEmpty()) {
			// Class rules run only when no attribute rule added an error, so they can rely on each
			// attribute having passed its own rules.
			validate(classModel, validatingBean);
		}
		if (!validatingBean.getValidationErrors().isEmpty()) {
			throw new ValidationException("Validation failure", validatingBean.getValidationErrors(), this);
		}
	}
	
	public String getErrorMessage(Locale locale, ValidationError error) {
		// The locale is ignored; the text comes from ValidationError.toString.
		return error.toString();
	}
	
	private void validate(ClassModel classModel, ValidatingClassImpl validatingBean) throws DataException, ValidationException {
		for (ValidationRule<ValidatingObject> vrule: getValidationRules(classModel)) {
			// A SKIP result stops the remaining rules for this class; any other result moves on.
			if (NextValidationPolicy.SKIP == vrule.validate(validatingBean)) {
				break;
			}
		}
	}
	
	private void validate(AttributeModel attributeModel, ValidatingClassImpl validatingClassModel) 
			throws DataException, ValidationException {
		ValidatingProperty validatingProperty = validatingClassModel.getProperty(attributeModel);
		for (ValidationRule<ValidatingProperty> vrule: getValidationRules(attributeModel)) {
			// SKIP ends only this attribute's rules; the caller still validates the next
			// attribute.
			if (NextValidationPolicy.SKIP == vrule.validate(validatingProperty)) {
				break;
			}
		}
	}
}
