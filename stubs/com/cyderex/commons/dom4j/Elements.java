/*
 * Stand-in for the outside commons library, which no registry serves: child element lookups
 * on dom4j elements.
 */
package com.cyderex.commons.dom4j;

import java.util.List;

import org.dom4j.Element;

public final class Elements {

	private Elements() {
	}

	@SuppressWarnings("unchecked")
	public static List<Element> selectChildElements(Element parent, String name) {
		return parent.elements(name);
	}

	public static Element selectSingleElement(Element parent, String name) {
		return parent.element(name);
	}
}
