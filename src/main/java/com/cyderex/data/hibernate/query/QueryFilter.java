/*
 * Turns a Selector's conditions into HQL where and having fragments. With a blank expression, each
 * condition becomes an HqlCondition that goes into the where or the having list, and the items of
 * each list are later joined with the selector's boolean operator. Otherwise the expression is
 * split into tokens and kept as a list of literal tokens and HqlConditions in expression order.
 * Conditions get parameter names p0, p1, … in the order they are met, and the nodes they need are
 * collected so QueryFactory can add their joins.
 */
package com.cyderex.data.hibernate.query;

import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.AssociationRoleCondition;
import com.cyderex.data.model.query.AttributeCondition;
import com.cyderex.data.model.query.Condition;
import com.cyderex.data.model.query.ExpressionCondition;
import com.cyderex.data.model.query.ImpliedOperator;
import com.cyderex.data.model.query.KeyCondition;
import com.cyderex.data.model.query.Selector;
import com.cyderex.data.query.QueryContext;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class QueryFilter {

	private final Selector selector;
	private final DomainModel domainModel;
	/**
	 * Paths of the selected nodes, passed to attribute and expression conditions; a main-class
	 * node can add a null path, which a HashSet accepts.
	 */
	private final Set<Path> paths;
	private final AliasProvider aliasProvider;
	private final HibernateDataSource dataSource;
	/**
	 * Non-null only in expression mode, and computeCondition uses this to pick the mode.
	 */
	private List<Object> expressionFragments;
	private Set<QueryNode> extraQueryNodes;
	private List<HqlCondition> conditions;
	private List<HqlCondition> havingConditions;

	QueryFilter(Set<QueryNode> selectedNodes, Selector selector, DomainModel domainModel,
			AliasProvider aliasProvider, HibernateDataSource dataSource) throws DataException {

		extraQueryNodes = new HashSet<>();
		conditions = new ArrayList<>();
		havingConditions = new ArrayList<>();
		this.selector = selector;
		this.domainModel = domainModel;
		this.aliasProvider = aliasProvider;
		this.dataSource = dataSource;
		paths = new HashSet<>();
		for (QueryNode node : selectedNodes)
			paths.add(node.path);
		if (Strings2.isBlank(selector.getExpression())) {
			int p = 0;
			for (Condition condition : selector.getConditions()) {
				// The counter makes parameter names unique within this filter.
				String param = "p" + p++;
				HqlCondition hqlCondition = getHqlConditions(param, condition, null);
				if (hqlCondition.isHavingCondition())
					havingConditions.add(hqlCondition);
				else
					conditions.add(hqlCondition);
				extraQueryNodes.addAll(hqlCondition.getQueryNodes());
			}
			return;
		}
		try {
			expressionFragments = new ArrayList<>();
			Map<String, Condition> condMap = new HashMap<>();
			for (Condition condition : selector.getConditions())
				condMap.put(condition.getId(), condition);
			ImpliedOperator impliedOperator = null;
			int p = 0;
			// Spaces are made ordinary characters, so they come back as tokens and are copied into
			// the HQL, keeping words apart; a numeric token has no sval and is skipped.
			StreamTokenizer st = new StreamTokenizer(new StringReader(selector.getExpression()));
			st.ordinaryChar(' ');
			while (st.nextToken() != StreamTokenizer.TT_EOF) {
				String token = st.ttype > 0 ? Character.toString((char) st.ttype) : st.sval;
				if (token == null)
					continue;
				// An implied operator is not written out; it is passed to the next condition id
				// and then reset.
				if (ImpliedOperator.get(token) != null)
					impliedOperator = ImpliedOperator.get(token);
				else if (condMap.containsKey(token)) {
					String param = "p" + p++;
					HqlCondition hqlCondition = getHqlConditions(param, condMap.get(token), impliedOperator);
					expressionFragments.add(hqlCondition);
					// In expression mode every condition goes into the where fragments, so
					// havingConditions stays empty.
					conditions.add(hqlCondition);
					extraQueryNodes.addAll(hqlCondition.getQueryNodes());
					impliedOperator = null;
				} else
					expressionFragments.add(token);
			}
		} catch (Exception e) {
			// The message shows the fragments parsed up to the failure.
			throw new DataException("Unable to parse selector expression '" + expressionFragments + "'", e);
		}
	}

	/**
	 * An unsupported condition type throws IllegalArgumentException, which the expression branch
	 * wraps in DataException, while the blank-expression branch lets it pass through unwrapped.
	 */
	private HqlCondition getHqlConditions(String param, Condition condition, ImpliedOperator impliedOperator)
			throws DataException {
		if (condition instanceof KeyCondition)
			return new HqlKeyCondition(param, (KeyCondition) condition, impliedOperator,
					aliasProvider, domainModel, dataSource);
		if (condition instanceof AssociationRoleCondition)
			return new HqlAssociationCondition(param, (AssociationRoleCondition) condition, impliedOperator,
					aliasProvider, domainModel, dataSource);
		if (condition instanceof AttributeCondition)
			return new HqlAttributeCondition(param, (AttributeCondition) condition, impliedOperator, paths,
					aliasProvider, domainModel, dataSource);
		if (condition instanceof ExpressionCondition)
			return new HqlExpressionCondition(param, (ExpressionCondition) condition, impliedOperator, domainModel,
					paths, aliasProvider);
		throw new IllegalArgumentException("Unsupported condition type " + condition);
	}

	public Set<QueryNode> getExtraQueryNodes() {
		return extraQueryNodes;
	}

	public void computeCondition(StringBuilder hql, QueryContext context, QueryParameters queryParameters,
			DataSource dataSource) {
		if (expressionFragments != null) {
			// In expression mode the where clause is always written, and the omit flags that the
			// fragments return are ignored.
			hql.append("\nwhere ");

			for (Object fragment : expressionFragments) {
				if (fragment instanceof HqlCondition)
					((HqlCondition) fragment).computeConditionFragment(hql, context, queryParameters);
				else
					hql.append(fragment);
			}
		} else {
			if (conditions.isEmpty())
				return;
			// The current length is kept so the whole clause can be cut off again.
			int i = hql.length();
			boolean omitWhere = true;
			hql.append("\nwhere ");

			// With conditions A and B and operator text OP, the result is (A)OP(B); &= does not
			// short-circuit, so every fragment is written and registers its parameters.
			if (conditions.size() != 1) {
				hql.append('(');
				String sep = ')' + selector.getBooleanOperator().operator + '(';
				for (Iterator<HqlCondition> it = conditions.iterator(); it.hasNext();) {
					omitWhere &= it.next().computeConditionFragment(hql, context, queryParameters);
					if (it.hasNext())
						hql.append(sep);
				}
				hql.append(')');
			} else {
				omitWhere = conditions.get(0).computeConditionFragment(hql, context, queryParameters);
			}
			// The clause is cut only when every fragment asked to be omitted, which puts the
			// builder back to its length before the where clause.
			if (omitWhere) {
				hql.replace(i, hql.length(), "");
			}

		}
	}

	public void computeAggregateCondition(StringBuilder hql, QueryContext context, QueryParameters queryParameters) {
		if (havingConditions.isEmpty())
			return;
		// Same scheme as the where clause: the having clause is removed when every aggregate
		// condition asks to be omitted.
		int i = hql.length();
		boolean omitHaving = true;

		hql.append("\nhaving ");
		if (havingConditions.size() != 1) {
			hql.append('(');
			String sep = ')' + selector.getBooleanOperator().operator + '(';
			for (Iterator<HqlCondition> it = havingConditions.iterator(); it.hasNext();) {
				omitHaving &= it.next().computeConditionFragment(hql, context, queryParameters);
				if (it.hasNext())
					hql.append(sep);
			}
			hql.append(')');
		} else {
			omitHaving = havingConditions.get(0).computeConditionFragment(hql, context, queryParameters);
		}
		if (omitHaving)
			hql.replace(i, hql.length(), "");
	}
}
