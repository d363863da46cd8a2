/*
 * Exercises the in-memory POJO data source on the example domain: creating, connecting, querying,
 * updating and deleting beans, rejecting duplicate keys, querying subclasses, matching
 * array-valued parameters, and saving and deleting concurrently. open builds a fresh domain model
 * and data source before each test, and its repository factory returns the same
 * ClassBeanRepository for every id. seed writes customers 1 to 3, with 2 created as the subclass
 * vipCustomer, plus orders 10 and 11. It then connects order 11 to customer 2 through
 * customerOrders.
 */
package com.cyderex.data.pojo;

import static com.cyderex.example.Shop.column;
import static com.cyderex.example.Shop.create;
import static com.cyderex.example.Shop.data;
import static com.cyderex.example.Shop.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.PojoDataSourceModel;
import com.cyderex.data.model.query.CountQuery;
import com.cyderex.data.model.query.Order;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ScrollableQuery;
import com.cyderex.example.Customer;
import com.cyderex.example.ExampleDomain;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.dom4j.DocumentHelper;
import org.junit.Before;
import org.junit.Test;

public class PojoDataSourceTest {

	/**
	 * Both are replaced before each test, so no test sees beans left by another.
	 */
	private DomainModel domain;
	private PojoDataSource dataSource;

	@Before
	public void open() throws Exception {
		domain = ExampleDomain.load("pojo-domain.xml");
		final ClassBeanRepository repository = new ClassBeanRepository();
		// The factory ignores its id, so every class shares one repository.
		dataSource = new PojoDataSource((PojoDataSourceModel) domain.getDataSourceModel("mem"), id -> repository);
	}

	private void seed(DataSourceSession session) throws DataException {
		create(session, "customer", "customerId", 1, "customerName", "Ada", "customerCredit", 10);
		create(session, "vipCustomer", "customerId", 2, "customerName", "Bob", "customerCredit", 20, "vipLevel", 3);
		create(session, "customer", "customerId", 3, "customerName", "Cyd", "customerCredit", 30);
		create(session, "order", "orderId", 10, "orderDescription", "Books", "orderAmount", 12, "orderCustomer", 2);
		create(session, "order", "orderId", 11, "orderDescription", "Tea", "orderAmount", 4, "orderCustomer", 1);
		// Order 11 was created for customer 1. The role queries in the first test still expect
		// both orders under customer 2 after this connect.
		session.createPersister(domain.getAssociationRoleModel("customerOrders"), null)
				.connect(key(session, "customer", 2), key(session, "order", 11));
	}

	@Test
	public void persistsConnectsQueriesAndDeletesBeansInMemory() throws Exception {
		DataSourceSession session = dataSource.openSession();
		seed(session);
		Customer ada = session.get(domain.getClassModel("customer"), key(session, "customer", 1));
		// Expected to be true even though seed never sets it.
		assertTrue(ada.getActive());

		QueryBuilder builder = QueryBuilder.from("order").select("orderDescription").sort("orderDescription", Order.ASC);
		// The role condition's parameter is named by the condition id plus the target's key
		// attribute, here "r.customerId".
		builder.selector().associationRoleCondition("r").role("customerOrders");
		assertEquals(Arrays.asList("Books", "Tea"), column(session.list(builder.build(), DefaultQueryContext.createNew().set("r.customerId", 2)), 1));
		// The same query read from XML must return the same rows as the one built in code.
		Query fromXml = QueryBuilder.configure(DocumentHelper.parseText("<Query dataBinding='order'><Select>orderDescription</Select><Sort by='orderDescription' order='asc'/>"
				+ "<Selector><AssociationRoleCondition id='r' role='customerOrders'/></Selector></Query>").getRootElement()).build();
		assertEquals(Arrays.asList("Books", "Tea"), column(session.list(fromXml, DefaultQueryContext.createNew().set("r.customerId", 2)), 1));

		builder = QueryBuilder.from("customer").select("customerName").sort("customerCredit", Order.DESC);
		builder.selector().attributeCondition("c").attribute("customerCredit").predicate(Predicate.GREATER_THAN);
		Query query = builder.build();
		// Customers 2 (credit 20) and 3 (credit 30) pass "greater than 15", and the descending
		// credit sort puts customer 3 first.
		DefaultQueryContext context = DefaultQueryContext.createNew().set("c", 15);
		assertEquals(Arrays.asList("Cyd", "Bob"), column(session.list(query, context), 1));
		// The count query returns a single value, which toLong reads with -1 as the fallback.
		assertEquals(2L, ResultAdapter.toLong(session.<Object>list(CountQuery.of(query, domain), context), -1));
		// With a page size of 1, one next() moves to the second row, customer 2.
		ScrollableQuery page = new ScrollableQuery(query);
		page.setMaxResults(1);
		page.next();
		assertEquals(Arrays.asList("Bob"), column(session.list(page, context), 1));

		// Renames customer 3, then deletes customer 2 through the superclass model, and commits
		// before closing.
		session.createPersister(domain.getClassModel("customer"), null).update(key(session, "customer", 3), data(domain, "customerName", "Cynthia"));
		session.createPersister(domain.getClassModel("customer"), null).delete(key(session, "customer", 2));
		session.commit();
		session.close();

		DataSourceSession second = dataSource.openSession();
		// Order 10 belonged to customer 2 and is expected to be gone in a fresh session after that
		// customer was deleted.
		assertNull(second.get(domain.getClassModel("order"), key(second, "order", 10)));
		assertEquals(Arrays.asList("Ada", "Cynthia"), column(second.list(QueryBuilder.from("customer").select("customerName")
				.sort("customerName", Order.ASC).build(), DefaultQueryContext.createNew()), 1));
		second.close();
	}

	@Test
	public void keysSuperclassesAndArrayValues() throws Exception {
		DataSourceSession session = dataSource.openSession();
		seed(session);
		try {
			// Reusing key 1 must fail with DataException.
			create(session, "customer", "customerId", 1, "customerName", "Again");
			fail();
		} catch (DataException expected) {
		}
		QueryBuilder builder = QueryBuilder.from("customer").select("customerName").sort("customerName", Order.ASC);
		builder.selector().attributeCondition("c").attribute("customerName");
		// With no predicate given, an array parameter matches any of its values; their order in
		// the array does not matter.
		assertEquals(Arrays.asList("Ada", "Bob"), column(session.list(builder.build(),
				DefaultQueryContext.createNew().set("c", new String[] { "Bob", "Ada" })), 1));
		// A customer query also returns the vipCustomer bean, while the subclass query below
		// returns only that one.
		assertEquals(Arrays.asList("Ada", "Bob", "Cyd"), column(session.list(QueryBuilder.from("customer").select("customerName")
				.sort("customerName", Order.ASC).build(), DefaultQueryContext.createNew()), 1));
		assertEquals(1, session.list(QueryBuilder.from("vipCustomer").build(), DefaultQueryContext.createNew()).size());

		builder = QueryBuilder.from("customer").select("customerName");
		builder.selector().attributeCondition("g").attribute("customerCredit").predicate(Predicate.GREATER_THAN);
		// Only customer 3 (credit 30) is expected, so the null element adds no match and the 25
		// acts as the lower bound.
		assertEquals(Arrays.asList("Cyd"), column(session.list(builder.build(), DefaultQueryContext.createNew().set("g", new Object[] { null, 25 })), 1));

		create(session, "customer", "customerId", 4, "customerName", "NULL", "customerCredit", 10);
		create(session, "customer", "customerId", 5, "customerCredit", 10);
		// The three credit-10 rows differ only in name: customer 1's name, the text "NULL" and a
		// missing name. Distinct keeps all three, so the text "NULL" and a missing name count as
		// different values.
		builder = QueryBuilder.from("customer").select("customerName", "customerCredit").distinct(true);
		builder.selector().attributeCondition("ten").attribute("customerCredit");
		assertEquals(3, session.list(builder.build(), DefaultQueryContext.createNew().set("ten", 10)).size());
	}

	/**
	 * One thread creates vipCustomers 1 to 3000 while the test thread deletes customers 1 to 3000
	 * through the superclass on the same session. Deleting a key that does not exist yet must not
	 * throw. get() rethrows any failure from the saver, and the timeout turns a hang into a
	 * failure.
	 */
	@Test(timeout = 30000)
	public void savesIntoASubclassAndDeletesFromItsSuperclassAtOnce() throws Exception {
		DataSourceSession session = dataSource.openSession();
		ExecutorService thread = Executors.newSingleThreadExecutor();
		Future<?> saver = thread.submit(() -> {
			for (int i = 1; i <= 3000; i++) {
				create(session, "vipCustomer", "customerId", i, "vipLevel", 1);
			}
			return null;
		});
		for (int i = 1; i <= 3000; i++) {
			session.createPersister(domain.getClassModel("customer"), null).delete(key(session, "customer", i));
		}
		saver.get();
		thread.shutdown();
	}
}
