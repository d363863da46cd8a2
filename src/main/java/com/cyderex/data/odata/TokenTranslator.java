package com.cyderex.data.odata;

import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.SelectorBuilder;
import com.cyderex.data.query.QueryContext;

/**
 * TokenTranslator translates the tokens of an OData filter or sorting into domain model paths
 * and appends the resulting conditions to a selector.
 */
public interface TokenTranslator {

	/**
	 * Name of the valueof(attribute, value, targetAttribute) filter function. Its first and third
	 * operands are model paths.
	 */
	public static final String VALUE_OF = "valueof";

	public String translate(String token, String value, TokenType type, Predicate expectedPredicate);

	public String translateValueOf(String token, TokenType type, Predicate expectedPredicate);

	public boolean isClassPartToken(String token);

	public boolean isValueOfFunction(String token);

	public void appendCondition(SelectorBuilder selectorBuilder, ConditionInfo conditionInfo, QueryContext context) throws Exception;

}
