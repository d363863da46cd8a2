/*
 * Builds a Hibernate HQL query from a query model. The constructor turns the selected attributes,
 * sort attributes and selector into QueryNode sets and a QueryFilter, and records each selected
 * node's output column index in queryOutputs as it goes. All parts share one AliasProvider, so
 * every clause uses the same alias for a class. newQuery then writes select, from with joins,
 * where, group by, having and order by in that order, binds the filter's parameters, and applies
 * the row limit, pagination and the result transformer.
 */
package com.cyderex.data.hibernate.query;

import com.google.common.base.Joiner;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.CountQuery;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.SortAttribute;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultHeader;
import com.cyderex.data.query.ScrollableQuery;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

public class QueryFactory {

	private static final Log LOG = LogFactory.getLog(QueryFactory.class);
	/**
	 * Read once when the class loads, so a later change of the log level does not turn these debug
	 * messages on or off.
	 */
	private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();
	private static final String PROP_SEP = ", ";
	private final Query query;
	private final DomainModel domain;
	private final DataSource dataSource;
	private final ClassModel mainClass;
	/**
	 * Insertion-ordered, because a node's position in selectedNodes is the output column index
	 * recorded in queryOutputs.
	 */
	private Set<QueryNode> selectedNodes;
	private Set<QueryNode> sortNodes;
	private QueryFilter filter;
	private final AliasProvider aliasProvider = new AliasProvider();

	private final QueryOutputs queryOutputs = new QueryOutputs();

	public QueryFactory(Query query, DomainModel domain,
			HibernateDataSource dataSource) throws DataException {
		this.query = query;
		this.domain = domain;
		this.dataSource = dataSource;
		mainClass = domain.getClassModel(query.getDataBinding());
		selectedNodes = new LinkedHashSet<>();
		sortNodes = new LinkedHashSet<>();

		// Without an explicit selection, computeSelect selects whole entities of the main class
		// instead of columns.
		boolean rawMode = !query.getSelectedAttributes().isEmpty();
		Set<String> nodeIds = new LinkedHashSet<>();
		// Key attributes go in first, so they take the first output columns; a key that is also
		// listed as a selected attribute keeps its first position, because the set ignores the
		// second insertion.
		if (rawMode && !query.isDistinct() && query.selectKey())
			nodeIds.addAll(mainClass.getKeyAttributeIds());
		nodeIds.addAll(query.getSelectedAttributes());
		for (String attrId : nodeIds) {
			try {
				registerSelectedNode(attrId);
			} catch (Exception e) {
				throw new DataException(
						"Unable to compute query attribute for " + attrId, e);
			}
		}
		for (SortAttribute sortAttr : query.getSortAttributes()) {
			try {
				registerSortNode(sortAttr);
			} catch (Exception e) {
				throw new DataException(
						"Unable to compute query sort attribute for "
								+ sortAttr, e);
			}
		}
		if (rawMode && !query.isDistinct()) {
			// an aggregate on the main class excludes its key attributes from the selection
			boolean removeKeyAttributes = false;
			for (QueryNode attr : selectedNodes) {
				if (attr.aggregateOp != null && attr.path == null) {
					removeKeyAttributes = true;
					break;
				}
			}
			if (removeKeyAttributes) {
				// Example: with key k, selecting k, a and an aggregate on the main class gives
				// indexes 0, 1, 2; after k is removed, a is registered at 0 and the aggregate at
				// 1.
				Set<String> keyAtts = new HashSet<>(
						mainClass.getKeyAttributeIds());
				for (Iterator<QueryNode> it = selectedNodes.iterator(); it
						.hasNext();)
					if (keyAtts.contains(it.next().id))
						it.remove();
				// The columns left move up, so their output indexes are registered again.
				int index = 0;
				for (QueryNode node : selectedNodes)
					queryOutputs.registerOutput(node, index++);
			}
		}
		// Sort nodes are added after all output indexes are registered, so they get none here;
		// they also feed the paths that QueryFilter collects.
		if (rawMode && query.isDistinct())
			selectedNodes.addAll(sortNodes);
		// The filter is built last because it reads the paths of the final selectedNodes.
		if (query.getSelector() != null)
			filter = new QueryFilter(selectedNodes, query.getSelector(), domain,
					aliasProvider, dataSource);
	}

	/**
	 * A node that createNew returns as null is ignored; a duplicate keeps its first index, and
	 * each required node not yet selected takes the next free index, e.g. a requiring b gives a=0,
	 * b=1.
	 */
	private void registerSelectedNode(String nodeId) throws Exception {
		QueryNode node = QueryNode.createNew(nodeId, domain, mainClass,
				aliasProvider);
		if (node == null)
			return;
		if (!selectedNodes.contains(node)) {
			queryOutputs.registerOutput(node, selectedNodes.size());
			selectedNodes.add(node);
		}
		if (node.requiredNodes != null) {
			for (String requiredNode : node.requiredNodes) {
				QueryNode reqNode = QueryNode.createNew(requiredNode, domain,
						mainClass, aliasProvider);
				if (!selectedNodes.contains(reqNode)) {
					queryOutputs.registerOutput(reqNode, selectedNodes.size());
					selectedNodes.add(reqNode);
				}
			}
		}
	}

	/**
	 * A sort attribute that createNew cannot resolve is dropped; the rest keep the order of
	 * query.getSortAttributes().
	 */
	private void registerSortNode(SortAttribute sortAttr) throws Exception {
		QueryNode node = QueryNode.createNew(sortAttr.attribute, domain,
				mainClass, aliasProvider);
		if (node == null)
			return;
		node.order = sortAttr.order;
		sortNodes.add(node);
	}

	/**
	 * The clauses must be written in this order, since the where and having fragments add their
	 * parameters to queryParameters as they are written, and those parameters are bound below.
	 */
	public org.hibernate.Query newQuery(Session session, QueryContext context) {

		QueryParameters queryParameters = new QueryParameters();
		StringBuilder hql = new StringBuilder(200);
		computeSelect(hql);
		computeFrom(hql);
		if (filter != null)
			filter.computeCondition(hql, context, queryParameters, dataSource);
		computeGroupBy(hql);
		if (filter != null)
			filter.computeAggregateCondition(hql, context, queryParameters);
		computeOrderBy(hql);
		// Null tells the caller there is no query to run.
		if (!queryParameters.canExecuteQuery())
			return null;
		if (DEBUG_ENABLED)
			LOG.debug("HQL query: " + hql.toString());
		org.hibernate.Query hqlQuery = session.createQuery(hql.toString());
		if (filter != null)
			for (Map.Entry<String, Object> entry : queryParameters) {
				Object value = entry.getValue();
				// Array values are bound as parameter lists, and the log prints null elements as
				// NULL.
				if (value != null && value.getClass().isArray()) {
					if (DEBUG_ENABLED)
						LOG.debug("Setting parameter " + entry.getKey() + '='
								+ Joiner.on(",").useForNull("NULL")
										.join((Object[]) value));
					hqlQuery.setParameterList(entry.getKey(), (Object[]) value);
				} else {
					if (DEBUG_ENABLED)
						LOG.debug("Setting parameter " + entry.getKey() + '='
								+ value);
					hqlQuery.setParameter(entry.getKey(), value);
				}
			}
		// A maximum of zero or less leaves the row count unlimited.
		if (query.getMaxResults() > 0) {
			if (DEBUG_ENABLED)
				LOG.debug("Setting maxResults=" + query.getMaxResults());
			hqlQuery.setMaxResults(query.getMaxResults());
		}
		if (query instanceof ScrollableQuery) {
			int firstResult = ((ScrollableQuery) query).getPosition();
			int fetchSize = ((ScrollableQuery) query).getFetchSize();
			if (DEBUG_ENABLED)
				LOG.debug("Setting pagination firstResult=" + firstResult
						+ ", fetchSize=" + fetchSize);
			hqlQuery.setFirstResult(firstResult);
			// The first result is always set for a ScrollableQuery, but the fetch size only when
			// it is positive.
			if (fetchSize > 0)
				hqlQuery.setFetchSize(fetchSize);
		}
		if (queryOutputs.isResultTransformerRequired())
			hqlQuery.setResultTransformer(
					new QueryResultTransformer(queryOutputs));
		return hqlQuery;
	}

	/**
	 * Copies the selected nodes in output column order; for a query with no explicit selection the
	 * list is empty.
	 */
	public List<ResultHeader> getResultHeaders() {
		return new ArrayList<ResultHeader>(selectedNodes);
	}

	/**
	 * A CountQuery ignores the selection and returns only the row count.
	 */
	private void computeSelect(StringBuilder hql) {
		if (query instanceof CountQuery) {
			hql.append("select count(*) ");
			return;
		}
		// With no selection the entities of the from class are selected, so the joins that a sort or
		// a filter adds do not turn the rows into tuples.
		if (selectedNodes.isEmpty()) {
			hql.append("select ").append(aliasProvider.getAlias(mainClass.getId())).append(' ');
			return;
		}
		hql.append("select ");
		if (query.isDistinct())
			hql.append("distinct ");
		for (Iterator<QueryNode> it = selectedNodes.iterator(); it.hasNext();) {
			QueryNode node = it.next();
			// A node without a name still gets a column, always_null() wrapped by its aggregate
			// translator, so the column positions stay in line with the recorded output indexes.
			if (node.name != null)
				Translators.getTranslator(node.aggregateOp)
						.apply(hql, node.classAlias, ".", node.name);
			else
				Translators.getTranslator(node.aggregateOp)
						.apply(hql, "always_null()");
			if (it.hasNext())
				hql.append(PROP_SEP);
		}
	}

	/**
	 * Joins are computed from every node used anywhere, meaning selected nodes, filter nodes and
	 * sort nodes, so each alias that a clause refers to is declared in from.
	 */
	private void computeFrom(StringBuilder hql) {
		Set<QueryNode> nodes = new HashSet<>();
		nodes.addAll(selectedNodes);
		if (filter != null)
			nodes.addAll(filter.getExtraQueryNodes());
		nodes.addAll(sortNodes);
		hql.append("\nfrom ").append(mainClass.getLogicClassName()).append(' ')
				.append(aliasProvider.getAlias(mainClass.getId())).append(' ');
		ClassJoiner.computeJoins(hql, mainClass.getId(), nodes, domain,
				aliasProvider);
	}

	/**
	 * Group by is written only when the selection mixes at least one aggregate with at least one
	 * plain attribute; e.g. selecting name and an aggregate on amount, sorted by date, gives group
	 * by name, date.
	 */
	private void computeGroupBy(StringBuilder hql) {
		boolean aggregateFound = false;
		Set<QueryNode> groupByAtts = new LinkedHashSet<>();
		for (QueryNode attr : selectedNodes)
			if (attr.aggregateOp != null)
				aggregateFound = true;
			else
				groupByAtts.add(attr);
		if (!aggregateFound || groupByAtts.isEmpty())
			return;
		// add the non aggregate sort attributes to the group by
		for (QueryNode attr : sortNodes)
			if (attr.aggregateOp == null)
				groupByAtts.add(attr);
		hql.append("\ngroup by ");
		for (Iterator<QueryNode> it = groupByAtts.iterator(); it.hasNext();) {
			QueryNode node = it.next();
			// Group by uses the plain alias.name with no translator, since only non-aggregate
			// nodes reach it.
			hql.append(node.classAlias).append('.').append(node.name);
			if (it.hasNext())
				hql.append(PROP_SEP);
		}
	}

	private void computeOrderBy(StringBuilder hql) {
		if (sortNodes.isEmpty())
			return;
		hql.append("\norder by ");
		for (Iterator<QueryNode> it = sortNodes.iterator(); it.hasNext();) {
			QueryNode node = it.next();
			Translators.getTranslator(node.aggregateOp).apply(hql,
					node.classAlias, ".", node.name);
			// The node's order value follows its sort expression, separated by a space.
			hql.append(' ').append(node.order);
			if (it.hasNext())
				hql.append(PROP_SEP);

		}
	}

}
