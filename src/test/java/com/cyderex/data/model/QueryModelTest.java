/*
 * Checks that a query read from an XML descriptor can be written back through
 * QueryDescriptorBuilder and read again without losing its selection, sort order, selector
 * expression or condition kinds. It also checks that queries derived from a built query keep its
 * selector while changing other parts: a count query, a scrolled page and an OR composite. The
 * first test also checks, against the example domain, which parameter names the selector needs.
 * Both tests only build and inspect queries and run nothing against a database.
 */
package com.cyderex.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.data.model.query.AttributeCondition;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.CompositeQuery;
import com.cyderex.data.model.query.Condition;
import com.cyderex.data.model.query.CountQuery;
import com.cyderex.data.model.query.Order;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.model.query.QueryDescriptorBuilder;
import com.cyderex.data.model.query.SortAttribute;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.ScrollableQuery;
import com.cyderex.example.ExampleDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class QueryModelTest {

	/**
	 * The three conditions are combined by the expression, not by booleanOperator alone, and the
	 * ids in the expression must match the condition ids. Select lists its attributes separated by
	 * '|', and the test expects them back in that order.
	 */
	private static final String QUERY = "<Query dataBinding='order' distinct='true'>"
			+ "<Select>orderDescription|orderAmount</Select><Sort by='orderAmount' order='desc'/><Sort by='orderId' order='asc'/>"
			+ "<Selector booleanOperator='and' expression='(c1 or c2) and c3'>"
			+ "<AttributesCondition id='c1' attributes='orderDescription' predicate='contains' ignoreCase='true'/>"
			+ "<AssociationRoleCondition id='c2' role='customerOrders' predicate='in'/>"
			+ "<KeyCondition id='c3' predicate='notIn'/></Selector></Query>";

	/**
	 * Names each condition by the first interface its runtime class implements, so the check holds
	 * whatever implementation class is used. For example, c1 yields "c1:AttributeCondition". It
	 * relies on that interface being listed first.
	 */
	private static List<String> describe(Query query) {
		List<String> parts = new ArrayList<String>();
		for (Condition condition : query.getSelector().getConditions()) {
			parts.add(condition.getId() + ":" + condition.getClass().getInterfaces()[0].getSimpleName());
		}
		return parts;
	}

	@Test
	public void queryReadFromXmlAndWrittenBackKeepsItsParts() throws Exception {
		Element xml = DocumentHelper.parseText(QUERY).getRootElement();
		Query read = QueryBuilder.configure(xml).build();
		assertTrue(read.isDistinct());
		// The result is copied into an ArrayList so list equality against Arrays.asList holds
		// whatever collection the getter returns.
		assertEquals(Arrays.asList("orderDescription", "orderAmount"), new ArrayList<String>(read.getSelectedAttributes()));
		// Descriptor order is kept: amount descending first, then id ascending. ignoreCase is
		// false because neither Sort element sets it.
		assertEquals(Arrays.asList(new SortAttribute("orderAmount", Order.DESC, false), new SortAttribute("orderId", Order.ASC, false)),
				new ArrayList<SortAttribute>(read.getSortAttributes()));
		assertEquals("(c1 or c2) and c3", read.getSelector().getExpression());

		// The descriptor is rebuilt from what was read rather than from the original XML, so any
		// part dropped while reading would show up in the comparisons.
		QueryDescriptorBuilder writer = QueryDescriptorBuilder.from("order").distinct(true).select(read.getSelectedAttributes());
		for (SortAttribute sort : read.getSortAttributes()) {
			// The writer takes the order as text, and Order's name() gives "DESC" or "ASC".
			writer.sort(sort.attribute, sort.order.name(), sort.ignoreCase);
		}
		// The original Selector element is passed in unchanged; only distinct, select and sort go
		// through the writer.
		Query again = QueryBuilder.configure(writer.selector(xml.element("Selector")).build()).build();
		assertEquals(read.getSelectedAttributes(), again.getSelectedAttributes());
		assertEquals(read.getSortAttributes(), again.getSortAttributes());
		assertEquals(read.getSelector().getExpression(), again.getSelector().getExpression());
		assertEquals(Arrays.asList("c1:AttributeCondition", "c2:AssociationRoleCondition", "c3:KeyCondition"), describe(again));

		DomainModel domain = ExampleDomain.load("domain.xml");
		// The attribute condition needs one parameter under its own id, while the role and key
		// conditions need one per key attribute, named id plus "." plus that attribute: customerId
		// for the role and orderId for the order key.
		assertEquals(new HashSet<String>(Arrays.asList("c1", "c2.customerId", "c3.orderId")), Queries.getAllParameters(again, domain));
	}

	@Test
	public void derivedQueriesKeepTheSelectorAndChangeTheRest() throws Exception {
		// maxResults is 5 here so the test can later show that scrolling leaves the base query's
		// limit alone.
		QueryBuilder builder = QueryBuilder.from("order").select("orderDescription").sort("orderId", Order.ASC).maxResults(5);
		builder.selector().attributeCondition("c1").attribute("orderAmount").predicate(Predicate.GREATER_THAN);
		Query query = builder.build();

		Query count = CountQuery.of(query, ExampleDomain.load("domain.xml"));
		assertTrue(count.getSelectedAttributes().isEmpty() && count.getSortAttributes().isEmpty());
		assertEquals(query.getSelector(), count.getSelector());
		// A query that selects an aggregate gets no count query; of returns null even when the
		// domain is null.
		assertNull(CountQuery.of(QueryBuilder.from("order").select("sum(orderAmount)").build(), null));

		// With a page size of 2, next returns 2 and then 4, and previous steps back to 2. The
		// wrapped query still reports 5, so the page size lives in the ScrollableQuery.
		ScrollableQuery page = new ScrollableQuery(query);
		page.setMaxResults(2);
		assertEquals(2, page.next());
		assertEquals(4, page.next());
		assertEquals(2, page.previous());
		assertEquals(5, query.getMaxResults());

		QueryBuilder other = QueryBuilder.from("order");
		// Leading, trailing and doubled spaces are dropped, and the text splits into two attribute
		// names.
		other.selector().attributeCondition("c9").attribute(" orderDescription  orderAmount ");
		assertEquals(Arrays.asList("orderDescription", "orderAmount"), ((AttributeCondition) other.build().getSelector().getConditions().get(0)).getAttributes());
		// The composite's selector holds one condition from each query. It is not distinct because
		// neither part is.
		Query both = new CompositeQuery(BooleanOperator.OR, query, other.build());
		assertEquals(2, both.getSelector().getConditions().size());
		assertFalse(both.isDistinct());
	}
}
