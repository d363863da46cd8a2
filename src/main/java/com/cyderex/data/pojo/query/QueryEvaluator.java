/*
 * Runs a query over in-memory beans: it picks the starting beans, then hands them to a Tuplizer
 * that shapes, filters, sorts and pages them into result rows. The Tuplizer is built once in the
 * constructor, so result headers are available before any run.
 */
package com.cyderex.data.pojo.query;

import com.cyderex.data.DataException;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.pojo.ClassBeanRepository;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultHeader;

import java.util.Iterator;
import java.util.List;

public class QueryEvaluator<T> {
	private final Query query;
	private final DomainModel domain;
	private final ClassBeanRepository repository;
	private Tuplizer<T> tuplizer;

	public QueryEvaluator(Query query, DomainModel domain, ClassBeanRepository repository) {
		this.query = query;
		this.domain = domain;
		this.repository = repository;
		this.tuplizer = new Tuplizer<T>(query, domain);
	}
	
	public List<T> list(QueryContext context) throws DataException {
		//Compute query reachable space
		QuerySpace querySpace = null;
		List<Object> beans = null;
		// With a selector, the BeanSelector returns the matching beans and also fills the fresh
		// QuerySpace with the beans each role chain reached, which later filters collection
		// values.
		if (query.getSelector() != null) {
			querySpace = new QuerySpace();
			BeanSelector beanSelector = new BeanSelector(query.getSelector(), querySpace, domain);
			beans = beanSelector.evaluate(context, repository);
		} else {
			// Without a selector every row of the bound class is used and the space stays null, so
			// no reachability filtering applies.
			ClassModel classModel = domain.getClassModel(query.getDataBinding());
			beans = repository.getTable(classModel).getRows();
		}
		return tuplizer.asList(beans, querySpace);
	}

	public Iterator<T> iterate(QueryContext context) throws DataException {
		return list(context).iterator();
	}
	
	public List<ResultHeader> getResultHeaders() {
		return tuplizer.getResultHeaders();
	}
}
