/*
 * Holds one parsed filter condition: a condition id, an attribute path, a predicate and a value.
 * Construction strips one pair of surrounding single quotes from string values and turns an
 * equality or inequality against the text null into a null or not-null check. For valueof
 * conditions, toExpression rewrites the attribute into a two-part expression and stores both
 * parameters in the query context.
 */
package com.cyderex.data.odata;

import com.google.common.base.Splitter;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.model.query.Expression;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.query.QueryContext;

import java.util.List;

public class ConditionInfo {

	private final String conditionId;
	private final String attributeId;
	private final Predicate predicate;
	private final Object value;
	private final boolean isValueOf;

	private ConditionInfo(String conditionId, String attributeId, Predicate predicate, Object value, boolean isValueOf) {
		this.conditionId = conditionId;
		this.attributeId = attributeId;
		if(value instanceof String) {
			var normalizedValue = (String)value;
			if(normalizedValue.startsWith("'") && normalizedValue.endsWith("'"))
				normalizedValue = Strings2.substringAfterLast(Strings2.substringBeforeLast(normalizedValue, "'"), "'");
			this.value = normalizedValue;
		} else this.value = value;
		// The raw value is tested, so a quoted 'null' stays an equality against the text null.
		if(Predicate.EQUAL == predicate && "null".equals(value))
			this.predicate = Predicate.NULL;
		else if (Predicate.NOT_EQUAL == predicate && "null".equals(value))
			this.predicate = Predicate.NOT_NULL;
		else
			this.predicate = predicate;
		this.isValueOf = isValueOf;
	}

	public static ConditionInfo of(String conditionId, String attributeId, Predicate predicate, Object value, boolean isValueOf) {
		return new ConditionInfo(conditionId, attributeId, predicate, value, isValueOf);
	}

	public String getConditionId() {
		return conditionId;
	}

	public String getAttributeId() {
		return attributeId;
	}

	public Predicate getPredicate() {
		return predicate;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Expects exactly three comma-separated operands, else get throws. For "valueof(a, 'x', c)"
	 * the result is "a eq $p0 and c <predicate> $p1".
	 */
	public Expression toExpression(QueryContext context) {
		// case valueof(attribute, value, targetAttribute)
		// translate to: attribute eq $p0 and targetAttribute predicate $p1
		var arguments = Strings2.substringAfterLast(Strings2.substringBeforeLast(this.attributeId, ")"), "(");
		// Spaces around the commas are dropped; spaces within a quoted value stay.
		var operands = Splitter.on(",").trimResults().splitToList(arguments);
		var sb = new StringBuilder();
		sb.append(operands.get(0)).append(" eq $p0 and ");
		sb.append(operands.get(2)).append(" ").append(this.predicate.value).append(" ").append("$p1");
		var normalizedValue = operands.get(1);
		if(normalizedValue.startsWith("'") && normalizedValue.endsWith("'"))
			normalizedValue = Strings2.substringAfterLast(Strings2.substringBeforeLast(normalizedValue, "'"), "'");
		// The parameter keys are prefixed with conditionId, so each valueof condition's $p0 and
		// $p1 stay apart within one context.
		context.set(conditionId+".p0", normalizedValue);
		context.set(conditionId+".p1", this.value);
		return Expression.of(sb.toString());
	}

	public boolean isValueOf() {
		return isValueOf;
	}

	@Override
	public String toString() {
		return conditionId + ": " + attributeId + " " + predicate + " " + value;
	}

}
