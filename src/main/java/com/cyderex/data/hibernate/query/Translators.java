/*
 * Maps value types, aggregate operators, predicates and expression operators to translators that
 * wrap argument strings in query text, for example count plus "(" and ")" around "x" gives
 * "count(x)". Each lookup falls back to IDENTITY, which appends the arguments unchanged and has an
 * empty header and footer. So an unmapped key leaves the expression as it is, and callers never
 * get null.
 */
package com.cyderex.data.hibernate.query;

import com.cyderex.data.model.Type;
import com.cyderex.data.model.query.AggregateOperator;
import com.cyderex.data.model.query.Expression;
import com.cyderex.data.model.query.Predicate;

import java.util.HashMap;
import java.util.Map;

class Translators {
	/**
	 * Appends the arguments in order with nothing between them, and accepts a null or empty
	 * argument array.
	 */
	private static final Translator IDENTITY = new Translator() {
		public void apply(final StringBuilder query, final String... attribute) {
			if(attribute != null && attribute.length > 0) {
				for (final String string : attribute) {
					query.append(string);
				}
			}
		}
		
		public String getHeader() {
			return "";
		}
		
		public String getFooter() {
			return "";
		}
	};
	
	/**
	 * One map serves all four lookups; the static block fills it once and after that it is only
	 * read.
	 */
	private static final Map<Object, Translator> TRANSLATORS = new HashMap<Object, Translator>(10);
	
	static {
		// formatting functions
		TRANSLATORS.put(Type.DECIMAL, new ConcatTranslator("format_number(",")"));
		// All numeric types share format_number; types with no entry here, such as STRING, get
		// IDENTITY.
		TRANSLATORS.put(Type.FLOAT, new ConcatTranslator("format_number(",")"));
		TRANSLATORS.put(Type.INTEGER, new ConcatTranslator("format_number(",")"));
		TRANSLATORS.put(Type.DATE, new ConcatTranslator("format_date(",")"));
		TRANSLATORS.put(Type.TIME, new ConcatTranslator("format_time(",")"));
		TRANSLATORS.put(Type.TIMESTAMP, new ConcatTranslator("format_timestamp(",")"));
		
		// aggregate functions
		TRANSLATORS.put(AggregateOperator.COUNT, new ConcatTranslator("count(",")"));
		// Produces, for example, "count(distinct x)".
		TRANSLATORS.put(AggregateOperator.COUNT_DISTINCT, new ConcatTranslator("count(distinct ",")"));
		TRANSLATORS.put(AggregateOperator.SUM, new ConcatTranslator("sum(",")"));
		TRANSLATORS.put(AggregateOperator.AVG, new ConcatTranslator("avg(",")"));
		TRANSLATORS.put(AggregateOperator.MAX, new ConcatTranslator("max(",")"));
		TRANSLATORS.put(AggregateOperator.MIN, new ConcatTranslator("min(",")"));
		
		// predicates
		TRANSLATORS.put(Predicate.IN, new ConcatTranslator("in(",")"));
		TRANSLATORS.put(Predicate.NOT_IN, new ConcatTranslator("not in(",")"));
		// The one-argument constructor puts a space after the operator and adds no footer, so
		// EQUAL on "x" gives "= x".
		TRANSLATORS.put(Predicate.EQUAL, new ConcatTranslator("="));
		TRANSLATORS.put(Predicate.NOT_EQUAL, new ConcatTranslator("!="));
		TRANSLATORS.put(Predicate.LESS_THAN, new ConcatTranslator("<"));
		TRANSLATORS.put(Predicate.LESS_OR_EQUAL, new ConcatTranslator("<="));
		TRANSLATORS.put(Predicate.GREATER_THAN, new ConcatTranslator(">"));
		TRANSLATORS.put(Predicate.GREATER_OR_EQUAL, new ConcatTranslator(">="));
		// The like predicates add no wildcards, so BEGINS_WITH, CONTAINS and ENDS_WITH all produce
		// "like " followed by the arguments.
		TRANSLATORS.put(Predicate.BEGINS_WITH, new ConcatTranslator("like"));
		TRANSLATORS.put(Predicate.CONTAINS, new ConcatTranslator("like"));
		TRANSLATORS.put(Predicate.ENDS_WITH, new ConcatTranslator("like"));
		TRANSLATORS.put(Predicate.NOT_BEGINS_WITH, new ConcatTranslator("not like"));
		TRANSLATORS.put(Predicate.NOT_CONTAINS, new ConcatTranslator("not like"));
		TRANSLATORS.put(Predicate.NOT_ENDS_WITH, new ConcatTranslator("not like"));
		// The two-argument form adds no space after the header, so with no arguments the text is
		// just "is null".
		TRANSLATORS.put(Predicate.NULL, new ConcatTranslator("is null", ""));
		TRANSLATORS.put(Predicate.NOT_NULL, new ConcatTranslator("is not null", ""));
		// The empty string is turned into null before the test, so EMPTY on "x" gives "nullif(x,
		// '') is null".
		TRANSLATORS.put(Predicate.EMPTY, new ConcatTranslator("nullif(", ", '') is null"));
		TRANSLATORS.put(Predicate.NOT_EMPTY, new ConcatTranslator("nullif(", ", '') is not null"));
		
		// expression operators
		TRANSLATORS.put(Expression.Operator.CONCAT, new ConcatTranslatorWithSep("concat(",")", ", "));
	}
	
	/**
	 * Only static lookups are offered, so the class cannot be instantiated.
	 */
	private Translators() {
	}
	
	/**
	 * A null or unmapped operator finds no entry and gets IDENTITY.
	 */
	public static Translator getTranslator(final AggregateOperator operator){
		final Translator t = TRANSLATORS.get(operator);
		return t!=null ? t : Translators.IDENTITY;
	}

	public static Translator getTranslator(final Predicate predicate){
		final Translator t = TRANSLATORS.get(predicate);
		return t!=null ? t : Translators.IDENTITY;
	}

	public static Translator getFormatFunction(final Type type) {
		final Translator t = TRANSLATORS.get(type);
		return t!=null ? t : Translators.IDENTITY;
	}

	public static Translator getTranslator(final Expression.Operator expOperator) {
		final Translator t = TRANSLATORS.get(expOperator);
		return t!=null ? t : Translators.IDENTITY;
	}
	
	public interface Translator {

		/**
		 * Appends the translated expression to the query.
		 * @param query the query being built
		 * @param attribute the arguments of the expression
		 */
		public void apply(final StringBuilder query, final String ...attribute);

		/**
		 * @return get translating function header 
		 */
		public String getHeader();

		/**
		 * @return get translating function footer 
		 */
		public String getFooter();
	}
	/**
	 * Helper for translating functions
	 */
	private static class ConcatTranslator implements Translator {
		/**
		 * headerSep is " " for the one-argument constructor and "" for a header and footer pair.
		 */
		private final String footer;
		private final String header;
		private final String headerSep;
		
		public ConcatTranslator(final String header){
			this.header = header;
			this.footer = "";
			this.headerSep = " ";
		}
		
		public ConcatTranslator(final String header, final String footer){
			this.header = header;
			this.footer = footer;
			this.headerSep = "";
		}
		
		public void apply(final StringBuilder query, final String ...attributes) {
			query.append(header).append(headerSep);
			// The arguments are joined with no separator; unlike IDENTITY, a null argument array
			// fails here when its length is read.
			if (attributes.length>0) {
				for (final String attr : attributes) {
					query.append(attr);
				}
			}
			query.append(footer);
		}

		public String getFooter() {
			return footer;
		}

		public String getHeader() {
			return header;
		}
	}

	/**
	 * Helper for translating functions
	 */
	private static class ConcatTranslatorWithSep implements Translator {
		private final String header;
		private final String footer;
		private final String sep;
		
		public ConcatTranslatorWithSep(final String header, final String footer, final String sep){
			this.header = header;
			this.footer = footer;
			this.sep = sep;
		}
		
		public void apply(final StringBuilder query, final String ...attributes) {
			query.append(header);
			if (attributes.length>0) {
				// The separator goes only between arguments: CONCAT on "a", "b", "c" gives
				// "concat(a, b, c)", and no arguments give "concat()".
				for(int i=0; i<attributes.length; i++) {
					query.append(attributes[i]);
					if(i<attributes.length-1) {
						query.append(sep);
					}
				}
			}
			query.append(footer);
		}

		public String getFooter() {
			return footer;
		}

		public String getHeader() {
			return header;
		}
	}
}
