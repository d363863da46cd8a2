/*
 * Turns a list of beans into query result rows. The constructor fixes the output columns once: key
 * attributes of the queried class unless the query is distinct, then each selected attribute with
 * any key columns it requires, then the sort attributes. With no selected attributes the list
 * stays empty and whole beans are returned. asList then builds one or more rows per bean, drops
 * repeats for distinct queries, sorts, and applies position and maximum results in that order.
 */
package com.cyderex.data.pojo.query;

import com.google.common.base.Joiner;
import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.CountQuery;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.SortAttribute;
import com.cyderex.data.query.ResultHeader;
import com.cyderex.data.query.ScrollableQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class Tuplizer<T> {

	private final Query query;
	private final ClassModel classModel;

	private List<QueryNode> outputNodes;
	private Set<QueryNode> sortNodes;
	
	protected Tuplizer(Query query, DomainModel domain) {
		this.query = query;
		this.classModel = domain.getClassModel(query.getDataBinding());

		// A linked set keeps insertion order, which fixes column positions, and drops nodes whose
		// ids repeat, since QueryNode equality is by id.
		Set<QueryNode> tempOutputNodes = new LinkedHashSet<QueryNode>();
		if (!query.getSelectedAttributes().isEmpty()) {
			if(!query.isDistinct()) {
				List<String> keyAttributeIds = classModel.getKeyAttributeIds();
				for (String attrId: keyAttributeIds) {
					tempOutputNodes.add(QueryNode.createNew(attrId, domain));
				}
			}
			
			for (String attrId: query.getSelectedAttributes()) {
				QueryNode node = QueryNode.createNew(attrId, domain);
				tempOutputNodes.add(node);
				
				if (node.requiredNodes != null) {
					for (String requiredNode: node.requiredNodes) {
						QueryNode reqNode = QueryNode.createNew(requiredNode, domain);
						tempOutputNodes.add(reqNode);
					}
				}
			}
		}
		if (!query.getSortAttributes().isEmpty()) {
			this.sortNodes = new LinkedHashSet<QueryNode>();
			for (SortAttribute sortAttribute: query.getSortAttributes()) {
				QueryNode sortNode = QueryNode.createNew(sortAttribute.attribute, domain);
				sortNode.order = sortAttribute.order;
				sortNode.ignoreCaseOrder = sortAttribute.ignoreCase;
				sortNodes.add(sortNode);
			}
			
			// Sort columns are added only when there are selected columns; otherwise sorting reads
			// bean properties directly.
			if (!tempOutputNodes.isEmpty()) {
				tempOutputNodes.addAll(sortNodes);
			}
		}
		this.outputNodes = new ArrayList<QueryNode>(tempOutputNodes);
	}
	
	public List<ResultHeader> getResultHeaders() {
		return Collections.<ResultHeader>unmodifiableList(outputNodes);
	}

	public List<T> asList(List<Object> beans, QuerySpace querySpace) throws DataException {
		List<T> rows = new ArrayList<T>();
		// A count query yields one row holding the number of beans as a Long, skipping distinct,
		// sorting and paging.
		if (query instanceof CountQuery) {
			this.computeCount(rows, beans);
			return rows;
		}
		
		Set<Object> distinctRows = null;
		if (query.isDistinct()) {
			distinctRows = new HashSet<Object>();
		}
		
		for (Object bean: beans) {
			collectRows(bean, rows, distinctRows, querySpace);
		}
		if (sortNodes != null) {
			ComparatorChain comparatorChain = new ComparatorChain();
			for (QueryNode sortNode: sortNodes) {
				// The id-based lookup finds the sort column's position; it is -1 when there are no
				// output columns, and createComparator then ignores it.
				int index = outputNodes.indexOf(sortNode);
				comparatorChain.addComparator(createComparator(sortNode, index));
			}
			Collections.sort(rows, comparatorChain);
		}
		// Example: with 10 rows, position 3 and max 5 give rows 3 to 7, while position 10 or more
		// gives an empty list. The result may be a subList view of the working list.
		if (query instanceof ScrollableQuery) {
			int position = ((ScrollableQuery) query).getPosition();
			if (position > -1) {
				if (position < rows.size()) {
					rows = rows.subList(position, rows.size());
				} else {
					rows = Collections.<T>emptyList();
				}
			}
		}
		int maxResults = query.getMaxResults();
		if (maxResults > -1 && rows.size() > maxResults) {
			rows = rows.subList(0, maxResults);
		}
		return rows;
	}
	
	
	private void computeCount(List<T> rows, List<Object> beans) {
		rows.add((T) new Object[]{ new Long(beans.size())});
	}

	private void collectRows(Object bean, List<T> rows, Set<Object> distinctRows, QuerySpace querySpace) throws DataException {
		if (!outputNodes.isEmpty()) {
			Object[] row = new Object[outputNodes.size()];
			int pos = 0;
			// Any column that returns a List, from a collection along its path, forces expansion
			// into several rows.
			boolean expandRow = false;
			for (QueryNode output: outputNodes) {
				Object value = this.getProperty(bean, output, querySpace);
				row[pos++] = value;
				expandRow |= (value instanceof List);
			}
			if (expandRow) {
				this.expandRow(row, rows, distinctRows);
			} else if (row.length > 1) {
				// Multi-column rows are compared for distinctness by their values. A single column is
				// stored as the bare value.
				if (distinctRows == null || distinctRows.add(this.getRowKey(row)))  {
					rows.add((T)row);
				}
			} else {
				if (distinctRows == null || distinctRows.add(row[0])) {
					rows.add((T) row[0]);
				}
			}
		} else {
			if (distinctRows == null || distinctRows.add(bean))  {
				rows.add((T)bean);
			}
		}
	}
	
	
	/**
	 * Builds the cross product of the list columns. Row [a, [x, y], [p, q]] gives [a,x,p],
	 * [a,y,p], [a,x,q], [a,y,q]. An empty list column clears all partial rows, so that bean adds
	 * no rows.
	 */
	private void expandRow(Object[] row, List<T> rows, Set<Object> distinctRows) {
		List<Object[]> expandedRows = new ArrayList<Object[]>();
		Object[] expRow = new Object[row.length];
		expandedRows.add(expRow);
		for (int i = 0; i < row.length; i++) {
			if (row[i] instanceof List) {
				// A single-element list just fills the column in every partial row without
				// copying.
				if (((List)row[i]).size() == 1) {
					for (Object[] exp: expandedRows) {
						exp[i] = ((List)row[i]).get(0);
					}
				} else {
					List<Object[]> previousRows = new ArrayList<Object[]>(expandedRows);
					expandedRows.clear();
					for (Object obj: (List)row[i]) {
						for (Object[] exp: previousRows) {
							Object[] copy = Arrays.copyOf(exp, exp.length);
							copy[i] = obj;
							expandedRows.add(copy);
						}
					}
				}
			} else {
				for (Object[] exp: expandedRows) {
					exp[i] = row[i];
				}
			}
		}
		for (Object[] expandedRow: expandedRows) {
			if (expandedRow.length > 1) {
				if (distinctRows == null || distinctRows.add(this.getRowKey(expandedRow))) {
					rows.add((T)expandedRow);
				}
			} else {
				if (distinctRows == null || distinctRows.add(expandedRow[0])) {
					rows.add((T)expandedRow[0]);
				}
			}
		}
	}
	
	private Object getRowKey(Object[] row) {
		if (row != null) {
			// The values themselves, compared one by one, so no text of a value can make two
			// rows alike.
			return Arrays.asList(row);
		}
		return "";
	}
	
	/**
	 * Walks the node's path of role properties from the bean. Once a step yields a collection,
	 * later steps apply to each element and nested collections are flattened; an empty result or a
	 * null step returns null. A final collection becomes a list of the attribute's values, keeping
	 * only elements the query space marks reachable for the node's role chain when both are set.
	 */
	private Object getProperty(Object bean, QueryNode output, QuerySpace querySpace) throws DataException {
		if (output.path != null) {
			for (String path : output.path) {
				if (bean instanceof Collection) {
					List<Object> beans = new ArrayList<Object>();
					for (Object obj: (Collection) bean) {
						Object value = Beans.getProperty(obj, path);
						if (value instanceof Collection) {
							beans.addAll((Collection) value);
						} else {
							beans.add(value);
						}
					}
					if (beans.isEmpty()) {
						return null;
					} else {
						bean = beans;
					}
				} else {
					bean = Beans.getProperty(bean, path);
				}
				if (bean == null) {
					return null;
				}
			}
		}
		if (bean instanceof Collection) {
			List<Object> values = new ArrayList<Object>();
			for (Object obj: (Collection) bean) {
				if (output.roleChain != null && querySpace != null) {
					if (querySpace.isReachable(output.roleChain, obj)) {
						values.add(Beans.getProperty(obj, output.name));
					}
				} else {
					values.add(Beans.getProperty(obj, output.name));
				}
			}
			return values;
		} else {
			return Beans.getProperty(bean, output.name);
		}
	}
	
	private Comparator<Object> createComparator(QueryNode sortNode, int index) {
		// With no output columns the rows are the beans themselves, so the comparator reads the
		// dotted property path; for example, path [film] with name title gives film.title.
		if (outputNodes.isEmpty()) {
			StringBuilder property = new StringBuilder();
			if (sortNode.path != null) {
				Joiner.on('.').appendTo(property, sortNode.path);
			}
			if (property.length() > 0) {
				property.append('.');
			}
			property.append(sortNode.name);
			return new BeanComparator(property.toString(), sortNode.order, sortNode.type, sortNode.ignoreCaseOrder);
		} else {
			return new RowComparator(index, sortNode.order, sortNode.type, sortNode.ignoreCaseOrder);
		}
	}
}
