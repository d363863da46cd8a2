/*
 * Maps a query predicate, boolean operator and ignore-case flag to an object that writes one HQL
 * condition and converts the value bound to its named parameter. Callers get an instance from get,
 * optionally wrap it with getCryptedInstance, then call render to append the condition and
 * computeValue to prepare the parameter value. The shared RENDERER_MAP is filled once in the
 * static block and only read afterwards. Each concrete subclass picks the operand wrapping
 * (safe_cast, upper, extract_time, cast to string) and the value conversion, while the keyword
 * text comes from a Translators.Translator looked up per predicate.
 */
package com.cyderex.data.hibernate.query;

import com.cyderex.data.crypto.CryptAlgorithm;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.Predicate;

import java.sql.Time;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;

abstract class PredicateTranslator {

	/**
	 * Lookup goes from most to least specific: predicate with operator and IGNORE_CASE, then
	 * predicate with operator, then predicate with IGNORE_CASE, then predicate alone. For example,
	 * EQUAL with OR and ignoreCase true hits the first key and gets EqualIgnoreCase(IN), while
	 * GREATER_THAN with OR and ignoreCase true misses the first three keys and falls back to
	 * Compare(GREATER_THAN).
	 */
	public static final PredicateTranslator get(Predicate predicate, BooleanOperator operator, boolean ignoreCase) {
		// A null flag drops out of getKey, so with ignoreCase false the first lookup uses the same
		// key as the second.
		String ignoreCaseKey = ignoreCase ? IGNORE_CASE : null;
		PredicateTranslator translator = RENDERER_MAP.get(getKey(predicate, operator, ignoreCaseKey));
		if (translator == null)
			translator = RENDERER_MAP.get(getKey(predicate, operator));
		// The IGNORE_CASE-only key is tried just when ignore-case was requested; otherwise it
		// would equal the bare-predicate key.
		if (translator == null && ignoreCaseKey != null)
			translator = RENDERER_MAP.get(getKey(predicate, ignoreCaseKey));
		if (translator == null)
			translator = RENDERER_MAP.get(getKey(predicate));
		if (translator == null)
			throw new IllegalArgumentException(
				"Illegal combination of predicate '" + predicate + "', boolean operator '" + operator + "'" + (ignoreCase ? "and ignore-case" : ""));
		return translator;
	}

	/**
	 * The wrapper keeps the wrapped translator's rendering but replaces its value conversion with
	 * encryption.
	 */
	public static PredicateTranslator getCryptedInstance(PredicateTranslator translator, CryptAlgorithm algorithm) {
		return new CryptedPredicateTranslator(translator, algorithm);
	}

	/**
	 * Renders a comparison against a named parameter; paramType decides how the operand is
	 * wrapped.
	 */
	public abstract void render(StringBuilder hql, String operand, String paramName, Class<?> paramType);

	/**
	 * Renders a comparison between two HQL expressions, with no named parameter involved.
	 */
	public abstract void render(StringBuilder hql, String leftOperand, String rightOperand);

	/**
	 * Prepares the value to bind: conversion to the target type, and for some subclasses
	 * uppercasing or wildcard padding.
	 */
	public abstract Object computeValue(Object value, Class<?> type);

	public abstract boolean isMultiValueSupported();

	/**
	 * Acts only as a key component; it is never written into the HQL.
	 */
	private static final String IGNORE_CASE = "IGNORE_CASE";
	/**
	 * Prefix turning paramName into an HQL named parameter, e.g. ":p1".
	 */
	private static final String COLON = ":";
	private static final String SAFE_CAST_FN_OPEN = "safe_cast(";
	private static final String SAFE_CAST_FN_CLOSE = ")";
	private static final String UPPER_CASE_FN_OPEN = "upper(";
	private static final String UPPER_CASE_FN_CLOSE = ")";
	private static final String EXTRACT_TIME_OPEN = "extract_time(";
	private static final String EXTRACT_TIME_CLOSE = ")";

	private static final Map<Integer, PredicateTranslator> RENDERER_MAP = new HashMap<Integer, PredicateTranslator>();
	static {
		// EQUAL and NOT_EQUAL renderers support multi value
		RENDERER_MAP.put(getKey(Predicate.EQUAL, BooleanOperator.OR), new Equal(Predicate.IN));
		// With AND a single value must equal every alternative, so EQUAL stays single-valued,
		// while OR turns into IN; NOT_EQUAL mirrors this, giving NOT_IN under AND.
		RENDERER_MAP.put(getKey(Predicate.EQUAL, BooleanOperator.AND), new Equal(Predicate.EQUAL));
		// Reached when the operator is null, since getKey skips nulls.
		RENDERER_MAP.put(getKey(Predicate.EQUAL), new Equal(Predicate.EQUAL));
		RENDERER_MAP.put(getKey(Predicate.NOT_EQUAL, BooleanOperator.OR), new Equal(Predicate.NOT_EQUAL));
		RENDERER_MAP.put(getKey(Predicate.NOT_EQUAL, BooleanOperator.AND), new Equal(Predicate.NOT_IN));
		RENDERER_MAP.put(getKey(Predicate.NOT_EQUAL), new Equal(Predicate.NOT_EQUAL));
		// EQUAL and NOT_EQUAL renderers with IGNORE_CASE support multi value
		RENDERER_MAP.put(getKey(Predicate.EQUAL, BooleanOperator.OR, IGNORE_CASE), new EqualIgnoreCase(Predicate.IN));
		RENDERER_MAP.put(getKey(Predicate.EQUAL, BooleanOperator.AND, IGNORE_CASE), new EqualIgnoreCase(Predicate.EQUAL));
		RENDERER_MAP.put(getKey(Predicate.EQUAL, IGNORE_CASE), new EqualIgnoreCase(Predicate.EQUAL));
		RENDERER_MAP.put(getKey(Predicate.NOT_EQUAL, BooleanOperator.OR, IGNORE_CASE), new EqualIgnoreCase(Predicate.NOT_EQUAL));
		RENDERER_MAP.put(getKey(Predicate.NOT_EQUAL, BooleanOperator.AND, IGNORE_CASE), new EqualIgnoreCase(Predicate.NOT_IN));
		RENDERER_MAP.put(getKey(Predicate.NOT_EQUAL, IGNORE_CASE), new EqualIgnoreCase(Predicate.NOT_EQUAL));
		// Comparison renderers does not support multi value
		RENDERER_MAP.put(getKey(Predicate.GREATER_THAN), new Compare(Predicate.GREATER_THAN));
		RENDERER_MAP.put(getKey(Predicate.GREATER_OR_EQUAL), new Compare(Predicate.GREATER_OR_EQUAL));
		RENDERER_MAP.put(getKey(Predicate.LESS_THAN), new Compare(Predicate.LESS_THAN));
		RENDERER_MAP.put(getKey(Predicate.LESS_OR_EQUAL), new Compare(Predicate.LESS_OR_EQUAL));
		// Like renderers (BEGINS_WITH, CONTAINS, ENDS_WITH ...) does not support multi
		// value
		RENDERER_MAP.put(getKey(Predicate.BEGINS_WITH), new Like(Predicate.BEGINS_WITH, null, "%"));
		RENDERER_MAP.put(getKey(Predicate.CONTAINS), new Like(Predicate.CONTAINS, "%", "%"));
		RENDERER_MAP.put(getKey(Predicate.ENDS_WITH), new Like(Predicate.ENDS_WITH, "%", null));
		RENDERER_MAP.put(getKey(Predicate.NOT_BEGINS_WITH), new Like(Predicate.NOT_BEGINS_WITH, null, "%"));
		RENDERER_MAP.put(getKey(Predicate.NOT_CONTAINS), new Like(Predicate.NOT_CONTAINS, "%", "%"));
		RENDERER_MAP.put(getKey(Predicate.NOT_ENDS_WITH), new Like(Predicate.NOT_ENDS_WITH, "%", null));
		RENDERER_MAP.put(getKey(Predicate.BEGINS_WITH, IGNORE_CASE), new LikeIgnoreCase(Predicate.BEGINS_WITH, null, "%"));
		RENDERER_MAP.put(getKey(Predicate.CONTAINS, IGNORE_CASE), new LikeIgnoreCase(Predicate.CONTAINS, "%", "%"));
		RENDERER_MAP.put(getKey(Predicate.ENDS_WITH, IGNORE_CASE), new LikeIgnoreCase(Predicate.ENDS_WITH, "%", null));
		RENDERER_MAP.put(getKey(Predicate.NOT_BEGINS_WITH, IGNORE_CASE), new LikeIgnoreCase(Predicate.NOT_BEGINS_WITH, null, "%"));
		RENDERER_MAP.put(getKey(Predicate.NOT_CONTAINS, IGNORE_CASE), new LikeIgnoreCase(Predicate.NOT_CONTAINS, "%", "%"));
		RENDERER_MAP.put(getKey(Predicate.NOT_ENDS_WITH, IGNORE_CASE), new LikeIgnoreCase(Predicate.NOT_ENDS_WITH, "%", null));
		// (NOT)NULL and (NOT)EMPTY does not support multivalue and does not accept
		// input values
		RENDERER_MAP.put(getKey(Predicate.NULL), new Null(Predicate.NULL));
		RENDERER_MAP.put(getKey(Predicate.NOT_NULL), new Null(Predicate.NOT_NULL));
		RENDERER_MAP.put(getKey(Predicate.EMPTY), new Empty(Predicate.EMPTY));
		RENDERER_MAP.put(getKey(Predicate.NOT_EMPTY), new Empty(Predicate.NOT_EMPTY));
	}

	/**
	 * XOR of the non-null values' hash codes, so the order of arguments does not change the key
	 * and null arguments add nothing.
	 */
	private static int getKey(Object... values) {
		int key = 0;
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				key ^= values[i].hashCode();
		return key;
	}

	private static class AbstractPredicateTranslator extends PredicateTranslator {

		AbstractPredicateTranslator(Predicate predicate, boolean multiValueSupported) {
			// The keyword rendering for the predicate comes from Translators and is fixed per
			// instance.
			predicateTranslator = Translators.getTranslator(predicate);
			this.multiValueSupported = multiValueSupported;
		}

		@Override
		public void render(StringBuilder hql, String operand, String paramName, Class<?> paramType) {
			hql.append(operand).append(' ');
			predicateTranslator.apply(hql, COLON, paramName);
		}

		@Override
		public void render(StringBuilder hql, String leftOperand, String rightOperand) {
			hql.append(leftOperand).append(' ');
			predicateTranslator.apply(hql, rightOperand);
		}

		@Override
		public Object computeValue(Object value, Class<?> type) {
			// A null value is bound as null without conversion.
			if (value == null)
				return null;
			if (value.getClass().isArray()) {
				Object[] values = (Object[]) value;
				// Arrays with more than one element are accepted only by the IN and NOT_IN
				// variants; a one-element array is unwrapped to a single value, and an empty array
				// yields null.
				if (values.length > 1) {
					if (multiValueSupported) {
						Object[] convertValues = new Object[values.length];
						for (int i = 0; i < values.length; i++)
							convertValues[i] = convertValue(values[i], type);
						return convertValues;
					} else
						throw new IllegalArgumentException("Equal predicate is not collection aware in case of AND boolean operator.");
				} else if (values.length == 1)
					return convertValue(values[0], type);
				else
					return null;
			} else
				return convertValue(value, type);
		}

		@Override
		public boolean isMultiValueSupported() {
			return multiValueSupported;
		}

		/**
		 * Subclasses override this hook rather than computeValue, so the array handling above
		 * applies to them too.
		 */
		protected Object convertValue(Object value, Class<?> type) {
			return ConvertUtils.convert(value, type);
		}

		protected final Translators.Translator predicateTranslator;
		protected final boolean multiValueSupported;
	}

	private static class Equal extends AbstractPredicateTranslator {

		public Equal(Predicate predicate) {
			super(predicate, isMultiValue(predicate));
		}

		@Override
		public void render(StringBuilder hql, String operand, String paramName, Class<?> paramType) {
			// Only String parameters get the operand wrapped in safe_cast; other types compare the
			// operand as it is.
			if (String.class == paramType) {
				hql.append(SAFE_CAST_FN_OPEN);
				hql.append(operand);
				hql.append(SAFE_CAST_FN_CLOSE);
			} else
				hql.append(operand);
			hql.append(' ');
			predicateTranslator.apply(hql, COLON, paramName);
		}

		private static boolean isMultiValue(Predicate predicate) {
			return Predicate.IN == predicate || Predicate.NOT_IN == predicate;
		}

	}

	private static class EqualIgnoreCase extends AbstractPredicateTranslator {

		public EqualIgnoreCase(Predicate predicate) {
			super(predicate, isMultiValue(predicate));
		}

		@Override
		public void render(StringBuilder hql, String operand, String paramName, Class<?> paramType) {
			// The operand is always passed through safe_cast and upper, whatever paramType is, so
			// it matches the uppercased value from convertValue.
			hql.append(UPPER_CASE_FN_OPEN);
			hql.append(SAFE_CAST_FN_OPEN);
			hql.append(operand);
			hql.append(SAFE_CAST_FN_CLOSE);
			hql.append(UPPER_CASE_FN_CLOSE);
			hql.append(' ');
			predicateTranslator.apply(hql, COLON, paramName);
		}

		@Override
		protected Object convertValue(Object value, Class<?> type) {
			// Converts first, then uppercases the value's toString form; a null result stays null.
			value = super.convertValue(value, type);
			if (value != null)
				return value.toString().toUpperCase();
			else
				return value;
		}

		private static boolean isMultiValue(Predicate predicate) {
			return Predicate.IN == predicate || Predicate.NOT_IN == predicate;
		}
	}

	private static class Compare extends AbstractPredicateTranslator {

		public Compare(Predicate predicate) {
			// Ordering comparisons take exactly one value.
			super(predicate, false);
		}

		@Override
		public void render(StringBuilder hql, String operand, String paramName, Class<?> paramType) {
			// For Time parameters both the operand and the parameter are wrapped in extract_time,
			// so only the time-of-day parts are compared.
			if (paramType == Time.class) {
				hql.append(EXTRACT_TIME_OPEN);
				hql.append(operand);
				hql.append(EXTRACT_TIME_CLOSE);
				hql.append(' ');
				predicateTranslator.apply(hql, EXTRACT_TIME_OPEN, COLON, paramName, EXTRACT_TIME_CLOSE);
			} else {
				hql.append(operand);
				hql.append(' ');
				predicateTranslator.apply(hql, COLON, paramName);
			}
		}

	}

	/**
	 * prefix and suffix are LIKE wildcards added around the value; a null one adds nothing, so
	 * BEGINS_WITH with "ab" binds "ab%" and CONTAINS binds "%ab%".
	 */
	private static class Like extends AbstractPredicateTranslator {

		public Like(Predicate predicate, String prefix, String suffix) {
			super(predicate, false);
			this.prefix = prefix;
			this.suffix = suffix;
		}

		@Override
		public void render(StringBuilder hql, String operand, String paramName, Class<?> paramType) {
			if (String.class == paramType) {
				hql.append(SAFE_CAST_FN_OPEN);
				hql.append(operand);
				hql.append(SAFE_CAST_FN_CLOSE);
			} else if (Boolean.class == paramType){
				hql.append("(case when ").append(operand).append(" = true then 'true' when ").append(operand).append(" = false then 'false' else null end)");
			} else
				hql.append("cast(").append(operand).append(" as string)");	
			hql.append(' ');
			predicateTranslator.apply(hql, COLON, paramName);
		}

		@Override
		protected Object convertValue(Object value, Class<?> type) {
			// The value is always converted to String, whatever type was requested, because LIKE
			// needs a text pattern.
			String str = (String) super.convertValue(value, String.class);
			if (prefix != null)
				str = prefix + str;
			if (suffix != null)
				str += suffix;
			return str;
		}

		private final String prefix;
		private final String suffix;
	}

	private static class LikeIgnoreCase extends Like {

		public LikeIgnoreCase(Predicate predicate, String prefix, String suffix) {
			super(predicate, prefix, suffix);
		}

		@Override
		public void render(StringBuilder hql, String operand, String paramName, Class<?> paramType) {
			hql.append(UPPER_CASE_FN_OPEN);
			hql.append(SAFE_CAST_FN_OPEN);
			hql.append(operand);
			hql.append(SAFE_CAST_FN_CLOSE);
			hql.append(UPPER_CASE_FN_CLOSE);
			hql.append(' ');
			predicateTranslator.apply(hql, COLON, paramName);
		}

		@Override
		protected Object convertValue(Object value, Class<?> type) {
			// super is Like.convertValue, so wildcards are added first and then the whole pattern
			// is uppercased; uppercasing leaves '%' as it is.
			String str = (String) super.convertValue(value, String.class);
			if (str != null)
				return str.toUpperCase();
			else
				return str;
		}
	}

	private static class Null extends AbstractPredicateTranslator {

		public Null(Predicate predicate) {
			super(predicate, false);		
		}
		
		@Override
		public void render(StringBuilder hql, String operand, String paramName, Class<?> paramType) {
			hql.append(operand);
			hql.append(' ');
			// IS NULL style predicates need no parameter, so only the operand and the keyword are
			// written.
			predicateTranslator.apply(hql);
		}

		@Override
		public Object computeValue(Object value, Class<?> type) {
			// Null and Empty never take a value; callers must not call computeValue for them.
			throw new UnsupportedOperationException("Unary predicate (NOT)NULL does not support input values");
		}
		
	}

	private static class Empty extends AbstractPredicateTranslator {

		public Empty(Predicate predicate) {
			super(predicate, false);
		}

		@Override
		public void render(StringBuilder hql, String operand, String paramName, Class<?> paramType) {
			// The operand goes to the predicate translator itself instead of being written before
			// it as in the other subclasses.
			predicateTranslator.apply(hql, operand);
		}

		@Override
		public Object computeValue(Object value, Class<?> type) {
			throw new UnsupportedOperationException("Unary predicate (NOT)EMPTY does not support input values");
		}
	}

	private static class CryptedPredicateTranslator extends PredicateTranslator {

		CryptedPredicateTranslator(PredicateTranslator translator, CryptAlgorithm algorithm) {
			this.translator = translator;
			this.algorithm = algorithm;
		}

		@Override
		public void render(StringBuilder hql, String operand, String paramName, Class<?> paramType) {
			translator.render(hql, operand, paramName, paramType);
		}

		@Override
		public void render(StringBuilder hql, String leftOperand, String rightOperand) {
           // Only comparisons against a bound, encrypted parameter are supported.
           throw new UnsupportedOperationException("Crypted predicate not allowed for expressions");
		}

		@Override
		public Object computeValue(Object value, Class<?> type) {
			// Even a null value goes through encrypt.
			if (value == null)
				return algorithm.encrypt(null);
			// Values are encrypted from their toString form with no type conversion, uppercasing
			// or wildcards from the wrapped translator.
			if (value.getClass().isArray()) {
				Object[] values = (Object[]) value;
				if (values.length > 1) {
					if (isMultiValueSupported()) {
						// Encrypted values are written back into the caller's array, which is then
						// returned.
						for (int i = 0; i < values.length; i++)
							values[i] = algorithm.encrypt(values[i] != null ? values[i].toString() : null);
						return values;
					} else
						throw new IllegalArgumentException("Predicate not collection aware in case of AND boolean operator.");
				} else if (values.length == 1)
					return algorithm.encrypt(values[0] != null ? values[0].toString() : null);
				else
					return null;
			} else
				return algorithm.encrypt(value.toString());
		}

		@Override
		public boolean isMultiValueSupported() {
			// Multi-value support follows the wrapped translator, so only a wrapped IN or NOT_IN
			// accepts arrays with more than one element.
			return translator.isMultiValueSupported();
		}

		private final PredicateTranslator translator;
		private final CryptAlgorithm algorithm;
	}

}
