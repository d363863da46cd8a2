/*
 * Orders result rows by one column, reading the value at a fixed index of an array row, or the row
 * itself when it is a bare single value. Both values are converted from their text form to the
 * sort type's Java class before comparing, and the result is negated for any order other than
 * ascending.
 */
package com.cyderex.data.pojo.query;

import com.cyderex.data.model.Type;
import com.cyderex.data.model.query.Order;

import java.util.Comparator;

import org.apache.commons.beanutils.ConvertUtils;

public class RowComparator implements Comparator<Object> {

	private final int index;
	private final Order order;
	private final Class<?> javaType;
	private final boolean ignoreCase;
	
	public RowComparator(int index, Order order, Type type, boolean ignoreCase) {
		super();
		this.index = index;
		this.order = order;
		this.javaType = type.javaType;
		this.ignoreCase = ignoreCase;
	}
	
	public int compare(Object o1, Object o2) {
		int result = doCompare(o1, o2);
		// Negating also flips the null rule, so with a descending order null values come first.
		return Order.ASC == order ? result : -result;
	}

    /**
     * Compares the values of arg1 and arg2 after converting them to the sort type; null values go last.
     * @return a negative integer, zero, or a positive integer as arg1 is less than, equal to, or greater than arg2.
     */
    private int doCompare(Object arg1, Object arg2) {
    	try {
            // A type with no Java class makes all rows equal, so the stable sort keeps their
            // current order.
            if (javaType == null){
                return 0;
            }
            Object value1 = getCompareValue(arg1);
            if (value1 != null) {
            	value1 = ConvertUtils.convert(value1.toString(), javaType);
            }
            Object value2 = getCompareValue(arg2);
            if (value2 != null) {
            	value2 = ConvertUtils.convert(value2.toString(), javaType);
            }
            
            if (value1 == null && value2 == null) {
            	return 0;
            }
            
            if (value1 == null) {
            	return 1;
            }
            
            if (value2 == null) {
            	return -1;
            }
            
            if (ignoreCase &&
            	value1 instanceof String &&
            	value2 instanceof String) {
            	return value1.toString().compareToIgnoreCase(value2.toString());
            } else {
            	// Values reaching here are cast to Comparable; a failing cast or conversion is
            	// caught below and rethrown unchecked, using the exception's class name as the
            	// message when it has none.
            	return ((Comparable) value1).compareTo(value2);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage() != null ? e.getMessage() : e.getClass().toString());
        }
    }
    
    private Object getCompareValue(Object row) {
    	if (row == null) {
    		return null;
    	}
    	
    	if (row.getClass().isArray()) {
    		return ((Object[])row)[index];
    	} else {
    		return row;
    	}
    }
}
