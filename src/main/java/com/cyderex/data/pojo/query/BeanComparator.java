/*
 * Orders beans by one property, which is turned into the model Type's Java class through its
 * string form, so that results can be sorted in either direction.
 */
package com.cyderex.data.pojo.query;

import com.cyderex.data.model.Type;
import com.cyderex.data.model.query.Order;

import java.util.Comparator;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;

public class BeanComparator implements Comparator<Object> {

	private final String property;
	private final Order order;
	private final Class<?> javaType;
	private final boolean ignoreCase;

	public BeanComparator(String property, Order order, Type type, boolean ignoreCase) {
		this.property = property;
		this.order = order;
		this.javaType = type.javaType;
		this.ignoreCase = ignoreCase;
	}

	public int compare(Object obj1, Object obj2) {
		int result = doCompare(obj1, obj2);
		// Any order other than ASC, null included, reverses the sign.
		return Order.ASC == this.order ? result : -result;
	}

	private int doCompare(Object obj1, Object obj2) {
		try {
			// With no Java type every pair compares equal, so sorting does not reorder beans by
			// this property.
			if(this.javaType == null) {
				return 0;
			}
			// Gets property
			Object value1 = PropertyUtils.getProperty(obj1, this.property);
			if(value1 != null) {
				// Extracts and converts property value
				value1 = ConvertUtils.convert(value1.toString(), this.javaType);
			}
			// Gets property
			Object value2 = PropertyUtils.getProperty(obj2, this.property);
			if(value2 != null) {
				// Extracts and converts property value
				value2 = ConvertUtils.convert(value2.toString(), this.javaType);
			}
			// Manages null values
			if(value1 == null && value2 == null) {
				return 0;
			} else if(value1 == null) {
				return 1;
			} else if(value2 == null) {
				return -1;
			} else if(ignoreCase && value1 instanceof String && value2 instanceof String) {
				// Ignoring case only applies when both converted values are Strings; other types
				// fall through to their natural ordering.
				return value1.toString().compareToIgnoreCase(value2.toString());
			}
			// Compares the two property values
			return Comparable.class.cast(value1).compareTo(value2);
		} catch (Exception e) {
			// Errors such as an unreadable property are rethrown unchecked with only their
			// message, which ends whatever sort is under way.
			throw new RuntimeException(e.getMessage() != null ? e.getMessage() : e
					.getClass().toString());
		}
	}

}
