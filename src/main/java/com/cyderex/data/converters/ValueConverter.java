package com.cyderex.data.converters;

import com.cyderex.commons.base.Strings2;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Array;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Lenient value conversion through commons-beanutils, with the package's safe converters
 * registered for their types.
 */
public final class ValueConverter {

	static {
		ConvertUtils.register(SafeIntegerConverter.INSTANCE, Integer.class);
		ConvertUtils.register(SafeSqlDateConverter.INSTANCE, Date.class);
		ConvertUtils.register(SafeSqlTimeConverter.INSTANCE, Time.class);
		ConvertUtils.register(SafeSqlTimestampConverter.INSTANCE, Timestamp.class);
		ConvertUtils.register(JsonNodeConverter.INSTANCE, JsonNode.class);
	}

	private ValueConverter() {
	}

	/**
	 * A blank or unparsable text gives the default value.
	 */
	public static int toInt(String value, int defaultValue) {
		if (Strings2.isBlank(value)) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * An array gives the string of its first element.
	 */
	public static String asString(Object value) {
		if (value == null) {
			return null;
		}
		return ConvertUtils.convert(value);
	}

	/**
	 * Null stays null, and a value that is already of the type is returned as it is.
	 */
	public static Object asObject(Object value, Class<?> type) {
		if (value == null || type.isInstance(value)) {
			return value;
		}
		return ConvertUtils.convert(value, type);
	}

	/**
	 * Null gives null, an array or a collection its elements, and any other value one element.
	 */
	public static Object[] asObjectArray(Object value) {
		if (value == null || value instanceof Object[]) {
			return (Object[]) value;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).toArray();
		}
		if (value.getClass().isArray()) {
			Object[] values = new Object[Array.getLength(value)];
			for (int i = 0; i < values.length; i++) {
				values[i] = Array.get(value, i);
			}
			return values;
		}
		return new Object[] { value };
	}

	/**
	 * As {@link #asObjectArray(Object)}, each element converted to the type.
	 */
	public static Object[] asObjectArray(Object value, Class<?> type) {
		Object[] values = asObjectArray(value);
		if (values == null) {
			return null;
		}
		Object[] converted = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			converted[i] = asObject(values[i], type);
		}
		return converted;
	}

	/**
	 * As {@link #asObjectArray(Object)}, each element as a string; null elements stay null.
	 */
	public static String[] asStringArray(Object value) {
		Object[] values = asObjectArray(value);
		if (values == null) {
			return null;
		}
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strings[i] = asString(values[i]);
		}
		return strings;
	}
}
