/*
 * Runs the query layer against one session that is seeded once for the whole class. The seed
 * creates three customers, three orders, two products and a ring of referrer links. Each test
 * builds queries with QueryBuilder and binds condition parameters through a QueryContext whose
 * keys start with the condition id. Results are checked through the first selected column. The
 * shared seed is committed once, so tests that reuse the static session only read it; tests
 * needing another configuration open their own data source and roll back.
 */
package com.cyderex.data.hibernate;

import static com.cyderex.example.Shop.column;
import static com.cyderex.example.Shop.create;
import static com.cyderex.example.Shop.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.CountQuery;
import com.cyderex.data.model.query.Expression;
import com.cyderex.data.model.query.Order;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.model.query.SelectorBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultHeader;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.data.query.ResultList;
import com.cyderex.data.query.ScrollableQuery;
import com.cyderex.example.ExampleDomain;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HibernateQueryTest {

	/**
	 * Opened in seed and closed in close, so individual tests must not close it.
	 */
	private static DataSourceSession session;

	@BeforeClass
	public static void seed() throws Exception {
		session = ExampleDomain.database("queries").openSession();
		// Only customer 1 has a birth date and only customer 2 is inactive; the credits 10, 20 and
		// 30 drive the comparisons in the expression tests.
		create(session, "customer", "customerId", 1, "customerName", "Ada", "customerCredit", 10, "customerBirthDate", "1990-05-01");
		create(session, "customer", "customerId", 2, "customerName", "Bob", "customerCredit", 20, "customerActive", false);
		create(session, "customer", "customerId", 3, "customerName", "Cyd", "customerCredit", 30);
		create(session, "order", "orderId", 10, "orderDescription", "Books", "orderAmount", "12.50", "orderCustomer", 1);
		create(session, "order", "orderId", 11, "orderDescription", "Tea", "orderAmount", "4.20", "orderCustomer", 1);
		create(session, "order", "orderId", 12, "orderDescription", "Lamp", "orderAmount", 30, "orderCustomer", 2);
		// An array value links one product to several orders: product 100 to orders 10 and 12,
		// product 101 to order 12 alone.
		create(session, "product", "productId", 100, "productName", "Paper", "productOrders", new Object[] { 10, 12 });
		create(session, "product", "productId", 101, "productName", "Ink", "productOrders", 12);
		// Each pair links a customer to a referrer, 1 to 2, 2 to 3 and 3 to 1, forming a cycle of
		// three so that following customerReferrer three times returns every customer to itself.
		for (int[] referral : new int[][] { { 1, 2 }, { 2, 3 }, { 3, 1 } }) {
			session.createPersister(session.getDataSource().getDomainModel().getAssociationRoleModel("customerReferrer"), null)
					.connect(key(session, "customer", referral[0]), key(session, "customer", referral[1]));
		}
		session.commit();
	}

	@AfterClass
	public static void close() {
		session.close();
	}

	static List<Object> names(DataSourceSession session, QueryBuilder builder, QueryContext context) throws Exception {
		// Column 1 is the first selected attribute, because rows start with the key column ahead
		// of the selection, as the header check in sortCountPageAndReshapeRows shows.
		return column(session.list(builder.select("customerName").sort("customerName", Order.ASC).build(), context), 1);
	}

	@Test
	public void attributeConditions() throws Exception {
		QueryBuilder builder = QueryBuilder.from("customer");
		// With ignoreCase the parameter "ADA" matches the stored name; without a predicate the
		// condition compares for equality.
		builder.selector().attributeCondition("c1").attribute("customerName").ignoreCase(true);
		assertEquals(Arrays.asList("Ada"), names(session, builder, DefaultQueryContext.createNew().set("c1", "ADA")));

		builder = QueryBuilder.from("customer");
		builder.selector().attributeCondition("c1").attribute("customerName").predicate(Predicate.CONTAINS);
		assertEquals(Arrays.asList("Bob"), names(session, builder, DefaultQueryContext.createNew().set("c1", "o")));

		builder = QueryBuilder.from("customer");
		builder.selector().attributeCondition("c1").attribute("customerName");
		// An array parameter matches any of its values, so both named customers come back, in the
		// sort order of the query rather than the array's order.
		assertEquals(Arrays.asList("Ada", "Cyd"), names(session, builder, DefaultQueryContext.createNew().set("c1", new String[] { "Cyd", "Ada" })));

		builder = QueryBuilder.from("customer");
		builder.selector().attributeCondition("c1").attribute("customerBirthDate");
		assertEquals(Arrays.asList("Ada"), names(session, builder, DefaultQueryContext.createNew().set("c1", Date.valueOf("1990-05-01"))));
	}

	@Test
	public void keyRoleAndExpressionConditions() throws Exception {
		QueryBuilder builder = QueryBuilder.from("customer");
		// Key condition parameters are named by condition id, a dot and the key attribute, here
		// "k.customerId" with values 1 and 3.
		builder.selector().keyCondition("k");
		assertEquals(Arrays.asList("Ada", "Cyd"), names(session, builder, DefaultQueryContext.createNew().set("k.customerId", new Integer[] { 1, 3 })));

		builder = QueryBuilder.from("product").select("productName").sort("productName", Order.ASC);
		// The role path runs from customer through its orders to their products. Customer 2 owns
		// order 12, which is linked to both products; customer 1's orders 10 and 11 reach only
		// Paper through order 10.
		builder.selector().associationRoleCondition("r").role("customerOrders", "orderProducts");
		Query products = builder.build();
		String parameter = Queries.getAllParameters(products, session.getDataSource().getDomainModel()).iterator().next();
		// The single parameter of a role condition is named after the condition id and the key
		// attribute of the class where the path starts.
		assertEquals("r.customerId", parameter);
		assertEquals(Arrays.asList("Ink", "Paper"), column(session.list(products, DefaultQueryContext.createNew().set(parameter, 2)), 1));
		assertEquals(Arrays.asList("Paper"), column(session.list(products, DefaultQueryContext.createNew().set(parameter, 1)), 1));
		builder = QueryBuilder.from("customer");
		// Because the referrer ring has length three, three steps from customer 2 lead back to
		// customer 2, so that customer alone matches.
		builder.selector().associationRoleCondition("r3").role("customerReferrer", "customerReferrer", "customerReferrer");
		assertEquals(Arrays.asList("Bob"), names(session, builder, DefaultQueryContext.createNew().set("r3.customerId", 2)));
		// Underscores chain roles in a select path; walking the ring three times gives every row
		// its own name in the second column.
		List<?> rounds = session.list(QueryBuilder.from("customer").select("customerName", "customerReferrer_customerReferrer_customerReferrer_customerName")
				.build(), DefaultQueryContext.createNew());
		assertEquals(column(rounds, 1), column(rounds, 2));
		// The XML form writes the role path with dots, produces the same parameter name and
		// therefore the same products.
		Query fromXml = QueryBuilder.configure(DocumentHelper.parseText("<Query dataBinding='product'><Select>productName</Select><Sort by='productName' order='asc'/>"
				+ "<Selector><AssociationRoleCondition id='r' role='customerOrders.orderProducts'/></Selector></Query>").getRootElement()).build();
		assertEquals(Arrays.asList("Ink", "Paper"), column(session.list(fromXml, DefaultQueryContext.createNew().set(parameter, 2)), 1));

		builder = QueryBuilder.from("customer");
		// Expression parameters are bound as the condition id, a dot and the name after $, so
		// "e.p0" set to 15 keeps the credits 20 and 30.
		builder.selector().expressionCondition("e", "e").expression(Expression.of("customerCredit gt $p0"));
		assertEquals(Arrays.asList("Bob", "Cyd"), names(session, builder, DefaultQueryContext.createNew().set("e.p0", 15)));
		builder = QueryBuilder.from("customer");
		builder.selector().expressionCondition("e", "e").expression(Expression.of("$p0 lt customerCredit"));
		// With the operands swapped and 15 given as a string, the comparison still selects the
		// same two customers.
		assertEquals(Arrays.asList("Bob", "Cyd"), names(session, builder, DefaultQueryContext.createNew().set("e.p0", "15")));

		builder = QueryBuilder.from("customer");
		// The selector expression combines conditions by id: c1 or c2 admits two names, and c3
		// true then drops the inactive customer 2.
		SelectorBuilder selector = builder.selector().expression("(c1 or c2) and c3");
		selector.attributeCondition("c1").attribute("customerName");
		selector.attributeCondition("c2").attribute("customerName");
		selector.attributeCondition("c3").attribute("customerActive");
		assertEquals(Arrays.asList("Ada"), names(session, builder, DefaultQueryContext.createNew().set("c1", "Ada").set("c2", "Bob").set("c3", true)));
	}

	@Test
	public void sortCountPageAndReshapeRows() throws Exception {
		QueryBuilder builder = QueryBuilder.from("order").select("orderDescription", "orderCustomer_customerName").sort("orderAmount", Order.DESC);
		// The threshold 4 lies below every amount (30, 12.50, 4.20), so all three orders pass and
		// are sorted by descending amount.
		builder.selector().attributeCondition("c1").attribute("orderAmount").predicate(Predicate.GREATER_THAN);
		Query query = builder.build();
		QueryContext context = DefaultQueryContext.createNew().set("c1", 4);
		assertEquals(Arrays.asList("Lamp", "Books", "Tea"), column(session.list(query, context), 1));
		// The count query wraps the same query and context and reports the 3 rows listed above.
		assertEquals(3L, ResultAdapter.toLong(session.<Object>list(CountQuery.of(query, session.getDataSource().getDomainModel()), context), -1));

		// At most two rows per page; next() moves to the second page, which holds only the third
		// row, the lowest amount.
		ScrollableQuery page = new ScrollableQuery(query);
		page.setMaxResults(2);
		page.next();
		assertEquals(Arrays.asList("Tea"), column(session.list(page, context), 1));

		List<Integer> orderIds = new ArrayList<Integer>();
		// Sorting by customer name descending puts customer 2's order 12 first; customer 1's
		// orders 10 and 11 follow, ordered by the ascending orderId sort.
		for (Object order : session.list(QueryBuilder.from("order").sort("orderCustomer_customerName", Order.DESC).sort("orderId", Order.ASC).build(), DefaultQueryContext.createNew())) {
			orderIds.add(((com.cyderex.example.Order) order).getId());
		}
		assertEquals(Arrays.asList(12, 10, 11), orderIds);

		ResultIterator<Object> iterator = session.iterate(query, context);
		List<String> headers = new ArrayList<String>();
		for (ResultHeader header : iterator.getHeaders()) {
			headers.add(header.getId());
		}
		// The key orderId heads the headers although the select did not name it, which is why
		// selected values start at column 1.
		assertEquals(Arrays.asList("orderId", "orderDescription", "orderCustomer_customerName"), headers);
		// toMapList keys each row by header id; the first row is order 12, the highest amount,
		// owned by customer 2.
		List<Map<Object, Object>> maps = ResultAdapter.toMapList(iterator);
		assertEquals("Bob", maps.get(0).get("orderCustomer_customerName"));
		assertEquals(12, maps.get(0).get("orderId"));
		// A single non-array value is mapped under the first header id, orderId.
		assertEquals("Lamp", ResultAdapter.toMap(iterator.getHeaders(), "Lamp").get("orderId"));

		// Distinct birth dates give two rows, customer 1's date and a null shared by the other two
		// customers; transpose turns rows into one value array per header.
		Query births = QueryBuilder.from("customer").select("customerBirthDate").distinct(true).build();
		ResultList<Object> dates = session.list(births, DefaultQueryContext.createNew());
		assertTrue(Arrays.asList(ResultAdapter.transpose(dates).get(dates.getHeaders().get(0))).contains(null));
		ResultIterator<Object> rows = session.iterate(births, DefaultQueryContext.createNew());
		assertEquals(2, ResultAdapter.transpose(rows).get(rows.getHeaders().get(0)).length);
	}

	@Test
	public void safeCastRendersStringComparisonsAsCasts() throws Exception {
		// The extra name and value pair passes safeCast=true into the configuration of a separate
		// database, so its row never touches the shared seed.
		DataSourceSession other = ExampleDomain.database("casts", "safeCast", "true").openSession();
		try {
			create(other, "customer", "customerId", 7, "customerName", "Dee");
			QueryBuilder builder = QueryBuilder.from("customer");
			builder.selector().attributeCondition("c1").attribute("customerName").predicate(Predicate.BEGINS_WITH).ignoreCase(true);
			// BEGINS_WITH with ignoreCase lets the lower-case "d" match the capitalised stored
			// name.
			assertEquals(Arrays.asList("Dee"), names(other, builder, DefaultQueryContext.createNew().set("c1", "d")));
		} finally {
			other.rollback();
			other.close();
		}
	}

	@Test
	public void compositeKeysAreComparedThroughTheFormatFunctions() throws Exception {
		// maxIn is set to 2 while three composite keys are bound below, so the key condition must
		// still find all three matches under that limit.
		DataSourceSession other = ExampleDomain.database("formats", "maxIn", "2").openSession();
		try {
			for (String day : new String[] { "2024-03-05", "2024-03-06", "2024-03-07", "2024-03-08" }) {
				// Four shipments share order 10 and differ only by date; substring(8) takes the
				// day of month from the string to label each carrier.
				create(other, "shipment", "shipmentOrder", 10, "shipmentDate", day, "shipmentCarrier", "Carrier " + day.substring(8));
			}
			QueryBuilder builder = QueryBuilder.from("shipment").select("shipmentCarrier").sort("shipmentCarrier", Order.ASC);
			builder.selector().keyCondition("k");
			// The two arrays are read in parallel, position i of each forming one key, so three
			// pairs select three of the four shipments and leave out the one dated on the sixth.
			QueryContext context = DefaultQueryContext.createNew().set("k.shipmentOrder", new Integer[] { 10, 10, 10 })
					.set("k.shipmentDate", new Date[] { Date.valueOf("2024-03-05"), Date.valueOf("2024-03-07"), Date.valueOf("2024-03-08") });
			// Column 2 here because the composite key fills two columns before the selected
			// carrier.
			assertEquals(Arrays.asList("Carrier 05", "Carrier 07", "Carrier 08"), column(other.list(builder.build(), context), 2));
			builder = QueryBuilder.from("shipment");
			// A key condition marked required(false) with no parameter bound is left out, so all
			// four shipments are returned.
			builder.selector().booleanOperator(BooleanOperator.AND).keyCondition("k").required(false);
			assertEquals(4, other.list(builder.build(), DefaultQueryContext.createNew()).size());

			create(other, "customer", "customerId", 8, "customerName", "Eve", "customerCredit", 5);
			builder = QueryBuilder.from("customer");
			builder.selector().attributeCondition("c2").attribute("customerName customerId");
			// None of "6", "7" or "8" equals the name, so the match comes from customerId 8 given
			// as text; customer 7 exists only in the casts database.
			assertEquals(Arrays.asList("Eve"), names(other, builder, DefaultQueryContext.createNew().set("c2", new String[] { "6", "7", "8" })));
		} finally {
			// Rolling back discards the rows created in this database before the session closes.
			other.rollback();
			other.close();
		}
	}
}
