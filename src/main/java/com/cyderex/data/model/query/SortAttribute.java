package com.cyderex.data.model.query;

import org.dom4j.Element;

/**
 * Represents a value of a Sort.By attribute and its Sort.Order attribute
 */
public class SortAttribute {
	/**
	 * The attribute by which sort a set of data
	 */
	public final String attribute;
	/**
	 * The order with which sort a set of data on the attribute
	 */
	public final Order order;
	/**
	 * The boolean flag for ignoring the case while sort a set of data on the attribute 
	 */
	public final boolean ignoreCase;
	
	/**
	 * Public constructor for this bean
	 * @param attribute the sort attribute, it cannot be null
	 * @param order the sort order, ASC if null
	 * @param ignoreCase true to ignore the case while sorting
	 */
	public SortAttribute(String attribute, Order order, boolean ignoreCase) {
		if (attribute == null)
			throw new IllegalArgumentException("Invalid null attribute");
		this.attribute = attribute;
		// A null order becomes ASC, so order is never null and hashCode, equals and appendDescr
		// can use it directly.
		this.order = order!=null? order: Order.ASC;
		this.ignoreCase = ignoreCase;
	}

	@Override
	public int hashCode() {		
		// Leaves out ignoreCase to stay consistent with equals. Two instances differing only in
		// ignoreCase are equal and share a hash, so a set keeps just the first.
		return this.attribute.hashCode() ^ this.order.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof SortAttribute) {
			// We do not consider the ignoreCase flag in the comparison between 
			// two instances.
			if (!((SortAttribute)obj).attribute.equals(attribute) || ((SortAttribute)obj).order != order)
				return false;
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return attribute+"["+order+"]";
	}
	
	void appendDescr(Element query) {
		Element sort = query.addElement("Sort")
			.addAttribute("by", attribute)
			.addAttribute("order", order.name());
		// Written only when true, so an absent attribute means case-sensitive.
		if (ignoreCase)
			sort.addAttribute("ignoreCase", "true");
	}

}
