/*
 * Compares one bean's property with a plain query value, after turning both into the Java class of
 * the model Type through their string forms, and yields the sign that BeanAcceptor subclasses turn
 * into a match. obj1 is the bean and obj2 is the raw value itself.
 */
package com.cyderex.data.pojo.query;

import com.cyderex.data.model.Type;

import java.util.Comparator;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;

public class BeanAndValueComparator implements Comparator<Object> {

	private String property;
	private Class<?> javaType; 
	private boolean ignoreCase;
	
	public BeanAndValueComparator(String property, Type type, boolean ignoreCase) {
		this.property = property;
		this.javaType = type.javaType;
		this.ignoreCase = ignoreCase;
	}
	
	public int compare(Object obj1, Object obj2) {
		try {
			// With no Java type every pair compares equal, so Eq accepts every bean and Neq
			// rejects every bean.
			if(this.javaType == null){
				return 0;
			}
			Object value1 = PropertyUtils.getProperty(obj1, this.property);
			if(value1 != null) {
				// Conversion goes through toString, so a String value "42" against an Integer
				// property 30 compares as the integers 30 and 42.
				value1 = ConvertUtils.convert(value1.toString(), this.javaType);
			}
			Object value2 = obj2;
			if(value2 != null) {
				value2 = ConvertUtils.convert(value2.toString(), this.javaType);	
			}
			// Manages null values
			if(value1 == null && value2 == null) {
				return 0;
			} else if(value1 == null) {
				return 1;
			} else if(value2 == null) {
				return 1;
			} else if(ignoreCase && value1 instanceof String && value2 instanceof String) {
				return ((String) value1).compareToIgnoreCase(((String) value2));
			}
			// Compares property value with given value
			return Comparable.class.cast(value1).compareTo(value2);
		} catch (Exception e) {
			// Failures such as an unreadable property or a converted value that is not Comparable
			// are rethrown unchecked, keeping only the message.
			throw new RuntimeException(e.getMessage() != null ? e.getMessage() : e
					.getClass().toString());
		}
	}

}
