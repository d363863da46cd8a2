/*
 * Stand-in for the outside Hibernate functions library, which no registry serves: an SQL
 * function rendering its pattern with ?1, ?2... replaced by the arguments, handed on to
 * Hibernate's SQLFunctionTemplate. Its result is a string.
 */
package com.cyderex.hibernate.function;

import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StringType;

public class ReplacePatternFunction extends SQLFunctionTemplate {

	public ReplacePatternFunction(String pattern) {
		super(StringType.INSTANCE, pattern);
	}
}
