/*
 * Stand-in for the outside Hibernate functions library, which no registry serves: a
 * one-argument SQL function that renders its argument unchanged, or cast to the dialect's
 * character type when cast is true.
 */
package com.cyderex.hibernate.function;

import java.sql.Types;
import java.util.List;

import org.hibernate.QueryException;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;

public class SafeCastFunction implements SQLFunction {

	private final boolean cast;

	public SafeCastFunction(boolean cast) {
		this.cast = cast;
	}

	@Override
	public boolean hasArguments() {
		return true;
	}

	@Override
	public boolean hasParenthesesIfNoArguments() {
		return true;
	}

	@Override
	public Type getReturnType(Type firstArgumentType, Mapping mapping) throws QueryException {
		return cast || firstArgumentType == null ? StringType.INSTANCE : firstArgumentType;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public String render(Type firstArgumentType, List arguments, SessionFactoryImplementor factory) throws QueryException {
		if (arguments.size() != 1) {
			throw new QueryException("safe_cast takes one argument");
		}
		String argument = String.valueOf(arguments.get(0));
		if (!cast) {
			return argument;
		}
		return "cast(" + argument + " as " + factory.getDialect().getCastTypeName(Types.VARCHAR) + ")";
	}
}
