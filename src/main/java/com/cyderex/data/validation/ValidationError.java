package com.cyderex.data.validation;

import com.cyderex.data.Beans;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Represents a validation error. Validation errors notify about
 * those situations that can be recovered by asking the end user
 * to change his input. For example validation errors might be
 * returned after a user enters bean properties, for example from
 * a form.
 * Conventional argument names are:
 * <ol>
 * <li><em>objectName</em> the name of the bean
 * <li><em>propertyName</em> the name of the bean property
 * <li><em>propertyValue</em> the value of the bean property
 * </ol>
 */
public final class ValidationError {
	
	// collection naming
	public static final String ERROR_KEY = "ERROR_KEY";
	/**
	 * These reserved keys share the value map with arguments, so an argument with the same name
	 * overwrites them.
	 */
	public static final String VALIDATING_ELEMENT = "VALIDATING_ELEMENT";
	public static final String BUNDLE_KEY = "BUNDLE_KEY";
	
	// convention naming
	public static final String PROPERTY_NAME_ARG = "propertyName";
	public static final String PROPERTY_VALUE_ARG = "propertyValue";
	public static final String OBJECT_NAME_ARG = "objectName";
	
	/**
	 * A single map holds both the reserved entries and the argument values. args records which
	 * keys are arguments so that toString prints only those.
	 */
	private final Map<String, Object> valueMap = new HashMap<String, Object>();
	/**
	 * HashSet iteration order is unspecified, so toString lists arguments in no fixed order.
	 */
	private final Set<String> args = new HashSet<String>();
	
	/**
	 * Constructs the validation error. 
	 * @param bundleKey the message bundle key
	 */
	public ValidationError(String bundleKey) {
		valueMap.put(BUNDLE_KEY, bundleKey);
	}
	
	/**
	 * Associates the error with an element if applicable.
	 * @param element the element associated with this error
	 * @return this error
	 */
	public ValidationError element(ValidatingElement element) {
		valueMap.put(VALIDATING_ELEMENT, element);
		return this;
	}
	
	public ValidatingElement getValidatingElement() {
		return (ValidatingElement) valueMap.get(VALIDATING_ELEMENT);
	}
	
	/**
	 * Associates a key to this error to give a name that can
	 * uniquely identify its source error.
	 * @param key the error key
	 * @return this error
	 */
	public ValidationError key(String key) {
		valueMap.put(ERROR_KEY, key);
		return this;
	}
	
	/**
	 * Adds an argument and its value that can be optionally referenced
	 * when generating the message of this error.
	 * @param name the argument name that must match the message expression
	 * @param value the argument value
	 * @return this error
	 */
	public ValidationError arg(String name, Object value) {
		// Repeating a name replaces its value, and the name is still listed only once.
		this.args.add(name);
		valueMap.put(name, value);
		return this;
	}
	
	/**
	 * Returns the value of an argument
	 * @param name
	 * @return the value associated with the argument
	 */
	public Object get(String name) {
		return valueMap.get(name);
	}
	
	@Override
	public String toString() {
		// Requires element() to have been called first. Otherwise element is null and getName
		// throws NullPointerException.
		ValidatingElement element = (ValidatingElement) valueMap.get(VALIDATING_ELEMENT);
		StringBuilder buf = new StringBuilder();
		// For example, name "email", id "a1", bundle key "required" and no arguments give
		// email[a1]=required{}.
		buf.append(element.getName()).append('[').append(element.getId()).append("]=");
		buf.append(valueMap.get(BUNDLE_KEY));
		buf.append('{');
		for (Iterator<String> i = args.iterator(); i.hasNext(); ) {
			String arg = i.next();
			buf.append(arg).append('=').append(Beans.asString(valueMap.get(arg)));
			if (i.hasNext()) {
				buf.append(", ");
			}
		}
		buf.append('}');
		return buf.toString();
	}
}
