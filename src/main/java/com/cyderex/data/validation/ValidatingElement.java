package com.cyderex.data.validation;

/**
 * Common part of validated objects and properties: id, name and lookup of child elements.
 */
public interface ValidatingElement {	
	
	String getId();

	String getName();
	
	/**
	 * Access child elements by id
	 */
	<T extends ValidatingElement> T getElementById(String id);
}
