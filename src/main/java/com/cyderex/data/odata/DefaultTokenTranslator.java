package com.cyderex.data.odata;

import com.google.common.base.Splitter;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.Beans;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.ClassModelPart;
import com.cyderex.data.model.Type;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.SelectorBuilder;
import com.cyderex.data.query.QueryContext;

import java.sql.Timestamp;
import java.util.List;

/**
 * Provides a default implementation of the TokenTranslator interface.
 * Dotted tokens are resolved by navigating the class model passed in the constructor, following association roles,
 * and every part is translated into its id.
 */
public class DefaultTokenTranslator implements TokenTranslator {

	protected final ClassModel classModel;

	public DefaultTokenTranslator(ClassModel classModel) {
		this.classModel = classModel;
	}

	/**
	 *
	 * @param token | i.e.:  nickName or otherEntity.nickName
	 * @param value | i.e.: xxx
	 * @param type  | WORD
	 * @param predicate | eq | ne | gt.....
	 * @return the ids of the resolved parts joined by dots
	 */
	@Override
	public String translate(String token, String value, TokenType type, Predicate predicate) {
		// Each dot-separated part is looked up in the current class. An association role switches
		// the lookup to its target class, so in otherEntity.nickName the name nickName is resolved
		// on the target of otherEntity.
		var sb = new StringBuilder();
		var lastClassModel = this.classModel;
		for (String partName : Splitter.on('.').split(token)) {
			var part = lastClassModel.getClassModelPartByName(partName);
			if (part == null) {
				throw new IllegalArgumentException("Unrecognized domain model element '" + partName + "'");
			}
			sb.append('.').append(part.getId());
			if (part instanceof AssociationRoleModel) {
				lastClassModel = ((AssociationRoleModel) part).getTargetClassModel();
			}
		}
		// Drops the leading dot added before the first id.
		return sb.substring(1);
	}

	@Override
	public boolean isClassPartToken(String token) {
		// Walks the path as translate does, but reports an unknown part as false instead of
		// throwing.
		ClassModel lastClassModel = this.classModel;
		for (String partName : Splitter.on('.').split(token)) {
			var part = lastClassModel.getClassModelPartByName(partName);
			if (part == null)
				return false;
			if (part instanceof AssociationRoleModel) {
				lastClassModel = ((AssociationRoleModel) part).getTargetClassModel();
			}
		}
		return true;
	}

	@Override
	public String translateValueOf(String token, TokenType type, Predicate predicate) {
		// valueof(attribute, value, targetAttribute): the first and third operands are translated
		var arguments = Strings2.substringAfterLast(Strings2.substringBeforeLast(token, ")"), "(").trim();
		arguments = arguments.replace(", ", ",");
		var operands = Splitter.on(",").splitToList(arguments);
		var translated = new StringBuilder();
		translated.append(this.translate(operands.get(0), null, TokenType.WORD, predicate)).append(",");
		translated.append(operands.get(1)).append(",");
		translated.append(this.translate(operands.get(2), null, TokenType.WORD, predicate)).append(",");
		return VALUE_OF + "(" + Strings2.substringBeforeLast(translated.toString(), ",") + ")";
	}

	@Override
	public boolean isValueOfFunction(String token) {
		// A prefix match, so any token that starts with valueof counts as the function.
		return token.startsWith(VALUE_OF);
	}

	/**
	 * Appends the given condition to the selector and stores its value in the query context.
	 * Values compared with TIMESTAMP attributes are parsed into timestamps.
	 *
	 * @param selectorBuilder
	 * @param conditionInfo
	 * @param queryContext
	 * @throws Exception
	 */
	@Override
	public void appendCondition(SelectorBuilder selectorBuilder, ConditionInfo conditionInfo, QueryContext queryContext) throws Exception {
		// valueof conditions are translated into an expression condition
		if(conditionInfo.isValueOf()) {
			selectorBuilder.expressionCondition(conditionInfo.getConditionId(), conditionInfo.getConditionId())
				.expression(conditionInfo.toExpression(queryContext));
		} else {
			selectorBuilder.attributeCondition(conditionInfo.getConditionId())
				.attribute(conditionInfo.getAttributeId())
				.predicate(conditionInfo.getPredicate());
			// The type is read from the last segment of the attribute id. TIMESTAMP values are
			// parsed except for null checks and contains, which keep the raw value.
			var attributeIdTokens = Splitter.on(".").splitToList(conditionInfo.getAttributeId());
			if (Type.TIMESTAMP == classModel.getDomainModel().getAttributeModel(attributeIdTokens.get(attributeIdTokens.size() - 1)).getType() &&
				Predicate.NULL != conditionInfo.getPredicate() &&
				Predicate.NOT_NULL != conditionInfo.getPredicate() && Predicate.CONTAINS != conditionInfo.getPredicate()) {
				queryContext.set(conditionInfo.getConditionId(), parseDatetime(Beans.asString(conditionInfo.getValue())));
			} else {
				queryContext.set(conditionInfo.getConditionId(), conditionInfo.getValue());
			}
		}
	}

	/**
	 * Replaces T with a space, drops any text after the last '+', and appends midnight to a date
	 * with no time part. Timestamp.valueOf throws IllegalArgumentException for any other layout.
	 */
	private Timestamp parseDatetime(String value) throws Exception {
		String datetime = value;
		if (datetime != null && datetime.indexOf("T") > 0) {
			datetime = value.replace("T", " ");
		}
		if (value != null && value.indexOf("+") > 0) {
			datetime = Strings2.substringBeforeLast(datetime, "+");
		}
		if (datetime != null && datetime.indexOf(" ") == -1) {
			return Timestamp.valueOf(datetime + " 00:00:00.000");
		}
		return Timestamp.valueOf(datetime);
	}

}
