/*
 * Filters the rows of one class table in a repository against a selector's conditions.
 * Construction picks one of two modes: with a blank expression, each condition becomes an
 * evaluator and they are combined by the selector's AND or OR operator; otherwise the expression
 * is tokenized once into a list that mixes condition evaluators with literal tokens. evaluate
 * copies the table's rows under the table's lock, then for each row either rebuilds the expression
 * text with each condition's outcome written as true or false and hands it to ExpressionEvaluator,
 * or runs the AND/OR loop.
 */
package com.cyderex.data.pojo.query;

import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.Condition;
import com.cyderex.data.model.query.ImpliedOperator;
import com.cyderex.data.model.query.Selector;
import com.cyderex.data.pojo.ClassBeanRepository;
import com.cyderex.data.pojo.ClassTable;
import com.cyderex.data.pojo.query.ConditionEvaluator.Outcome;
import com.cyderex.data.query.QueryContext;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BeanSelector {
	private final Selector selector;
	private final QuerySpace querySpace;
	private final ClassModel classModel;
	private final BooleanOperator booleanOperator;
	private final List<Object> expressionFragments;
	private final List<ConditionEvaluator> conditions;

	BeanSelector(Selector selector, QuerySpace querySpace, DomainModel domain)
			throws DataException {
		this.selector = selector;
		this.querySpace = querySpace;
		// The class model chosen here decides which repository table evaluate reads.
		this.classModel = domain.getClassModel(selector.getDataBinding());
		this.booleanOperator = selector.getBooleanOperator();

		// Exactly one of conditions and expressionFragments is filled and the other is an
		// immutable empty list; evaluate uses this to choose the mode.
		if (Strings2.isBlank(selector.getExpression())) {
			this.conditions = new ArrayList<ConditionEvaluator>();
			for (Condition condition : selector.getConditions()) {
				// Conditions outside an expression get no implied operator.
				conditions
						.add(ConditionEvaluator.create(condition, domain, null));
			}
			this.expressionFragments = Collections.emptyList();
		} else {
			this.conditions = Collections.emptyList();
			this.expressionFragments = computeExpressionFragments(selector,
					domain);
		}
	}

	private List<Object> computeExpressionFragments(Selector selector,
			DomainModel domain) throws DataException {
		// Map conditions by id
		Map<String, Condition> condMap = new HashMap<String, Condition>();
		// A later condition with the same id replaces an earlier one.
		for (Condition condition : selector.getConditions()) {
			condMap.put(condition.getId(), condition);
		}
		// Parse fragments
		List<Object> temp = new ArrayList<Object>();
		try {
			ImpliedOperator impliedOperator = null;
			StreamTokenizer st = new StreamTokenizer(new StringReader(
					selector.getExpression()));
			// Spaces become single-character tokens that are kept as fragments, so the rebuilt
			// expression keeps its spacing.
			st.ordinaryChar(' ');
			while (st.nextToken() != StreamTokenizer.TT_EOF) {
				// Ordinary characters have a positive ttype and become one-character strings; word
				// tokens use sval, while numeric tokens leave sval null and are skipped below.
				String token = st.ttype > 0 ? Character
						.toString((char) st.ttype) : st.sval;
				if (token != null) {
					// An implied-operator token is not kept as a fragment; it stays pending until
					// the next condition id, is passed to that condition's evaluator, and is then
					// cleared.
					if (ImpliedOperator.get(token) != null) {
						impliedOperator = ImpliedOperator.get(token);
						continue;
					} else if (condMap.containsKey(token)) {
						temp.add(ConditionEvaluator.create(condMap.get(token),
								domain, impliedOperator));
						impliedOperator = null;
					} else {
						temp.add(token);
					}
				}
			}
		} catch (Throwable t) {
			throw new DataException(
					"Unable to parse expression for selector " + selector, t);
		}
		return temp;
	}

	public boolean hasConditions() {
		return !conditions.isEmpty();
	}

	public List<Object> evaluate(QueryContext context,
			ClassBeanRepository repository) throws DataException {
		ClassTable table = repository.getTable(classModel);
		List<Object> rows = null;
		// Copying under the lock lets filtering run on a snapshot without holding the lock.
		synchronized (table.getLock()) {
			rows = new ArrayList<Object>(table.getRows());
		}

		// A selector with no conditions and no expression returns every row.
		if (conditions.isEmpty() && expressionFragments.isEmpty()) {
			return rows;
		}

		List<Object> result = new ArrayList<Object>(rows.size());
		for (Object row : rows) {
			// Expression mode takes precedence; otherwise any operator other than AND is treated
			// as OR.
			if (!expressionFragments.isEmpty()) {
				if (evaluateExpressionCondition(row, context, repository)) {
					result.add(row);
				}
			} else if (BooleanOperator.AND == this.booleanOperator) {
				if (evaluateAndConditions(row, context, repository)) {
					result.add(row);
				}
			} else {
				if (evaluateOrConditions(row, context, repository)) {
					result.add(row);
				}
			}
		}
		return result;
	}

	private boolean evaluateExpressionCondition(
			Object row, QueryContext context, ClassBeanRepository repository)
			throws DataException {
		if (expressionFragments.isEmpty()) {
			return true;
		}

		try {
			StringBuilder expression = new StringBuilder();
			for (Object fragment : expressionFragments) {
				if (fragment instanceof ConditionEvaluator) {
					ConditionEvaluator cond = (ConditionEvaluator) fragment;
					Outcome result = cond.evaluate(row, context,
							repository, querySpace);
					// ABORT_EVALUATION rejects the row at once and skips the remaining fragments;
					// only ACCEPT_BEAN writes "true". For example, fragments "(", an accepting
					// condition and ")" give "(true)".
					if (result == Outcome.ABORT_EVALUATION) {
						return false;
					} else {
						expression
								.append(result == Outcome.ACCEPT_BEAN ? "true" : "false");
					}
				} else {
					expression.append(fragment);
				}
			}
			return ExpressionEvaluator.evaluate(expression.toString());
		} catch (Throwable t) {
			throw new DataException(
					"Unable to evaluate expression for selector " + selector, t);
		}
	}

	private boolean evaluateOrConditions(Object row,
			QueryContext context, ClassBeanRepository repository)
			throws DataException {
		if (conditions.isEmpty()) {
			return true;
		}

		// The row passes if any condition accepts, or if every condition returned
		// IGNORE_CONDITION. For example, IGNORE then DISCARD gives false, and DISCARD then ACCEPT
		// gives true.
		boolean globalResult = false;
		boolean allImplied = true;
		for (ConditionEvaluator condEval : conditions) {
			Outcome result = condEval.evaluate(row, context, repository,
					querySpace);
			if (result == Outcome.ABORT_EVALUATION) {
				// An ABORT rejects the row even after an earlier ACCEPT.
				return false;
			} else if (result == Outcome.ACCEPT_BEAN) {
				globalResult = true;
			} else if (result != Outcome.IGNORE_CONDITION) {
				allImplied = false;
			}
		}
		if (globalResult || allImplied) {
			return true;
		} else {
			return false;
		}
	}

	private boolean evaluateAndConditions(Object row,
			QueryContext context, ClassBeanRepository repository)
			throws DataException {
		if (conditions.isEmpty()) {
			return true;
		}

		// IGNORE_CONDITION and ACCEPT_BEAN both count as passing; the first ABORT or DISCARD
		// rejects the row without evaluating the rest.
		for (ConditionEvaluator condEval : conditions) {
			Outcome result = condEval.evaluate(row, context, repository,
					querySpace);
			if (result == Outcome.ABORT_EVALUATION
					|| result == Outcome.DISCARD_BEAN) {
				return false;
			}
		}
		return true;
	}
}
