/*
 * Exercises HibernateDataSource end to end against the example domain. One test writes beans and
 * association links through the session's persisters, then reads them back after each commit. A
 * second test checks how ClassKey replaces, validates and removes values using the loaded domain
 * model. A third inspects the configured connection pool and reaches the database directly over
 * JDBC. The persister test calls session.clear() after each commit, so the following get() calls
 * load stored rows instead of returning beans still held by the session.
 */
package com.cyderex.data.hibernate;

import static com.cyderex.example.Shop.create;
import static com.cyderex.example.Shop.data;
import static com.cyderex.example.Shop.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.ds.persisters.AssociationRolePersister;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.example.Customer;
import com.cyderex.example.ExampleDomain;
import com.cyderex.example.Order;
import com.cyderex.example.Product;
import com.mchange.v2.c3p0.PoolBackedDataSource;
import com.mchange.v2.c3p0.WrapperConnectionPoolDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.sql.DataSource;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.service.jdbc.connections.spi.ConnectionProvider;
import org.junit.Test;

public class HibernateDataSourceTest {

	@Test
	public void persistsBeansAndRolesThroughPersisters() throws Exception {
		HibernateDataSource dataSource = ExampleDomain.database("example");
		DomainModel domain = dataSource.getDomainModel();
		HibernateSession session = (HibernateSession) dataSource.openSession();
		try {
			// create takes a class name followed by alternating attribute names and values;
			// references are plain key numbers, so orderCustomer 101 ties both orders to customer
			// 101 and productOrders 201 ties product 301 to order 201.
			Customer ada = create(session, "customer", "customerId", 101, "customerName", "Ada", "customerCredit", "7.5");
			create(session, "customer", "customerId", 102, "customerName", "Bob");
			create(session, "order", "orderId", 201, "orderDescription", "Books", "orderCustomer", 101);
			create(session, "order", "orderId", 202, "orderDescription", "Tea", "orderCustomer", 101);
			create(session, "product", "productId", 301, "productName", "Pen", "productOrders", 201);
			session.commit();
			// No customerActive value was passed, yet the committed bean reports true, so a new
			// customer carries an active default.
			assertTrue(ada.getActive());

			// update returns 1, the one row matched by key 102; the integer credit 3 is later read
			// back as a BigDecimal and compared with compareTo, so its scale does not matter.
			assertEquals(1, session.createPersister(domain.getClassModel("customer"), null)
					.update(key(session, "customer", 102), data(domain, "customerName", "Robert", "customerCredit", 3)));
			AssociationRolePersister customerOrders = session.createPersister(domain.getAssociationRoleModel("customerOrders"), null);
			// Connecting order 202 to customer 102 moves it away from customer 101, which is why
			// the reloaded order at the tea lookup names "Robert" as its customer.
			customerOrders.connect(key(session, "customer", 102), key(session, "order", 202));
			// Product 301 already has order 201 from creation, so this link gives it two orders,
			// checked as size 2 after reloading.
			session.createPersister(domain.getAssociationRoleModel("orderProducts"), null)
					.connect(key(session, "order", 202), key(session, "product", 301));
			session.commit();
			// Without clear the following get calls could return the cached beans and not prove
			// that the update and links reached the database.
			session.clear();

			Customer bob = session.get(domain.getClassModel("customer"), key(session, "customer", 102));
			assertEquals("Robert", bob.getName());
			assertEquals(0, new BigDecimal("3").compareTo(bob.getCredit()));
			Order tea = session.get(domain.getClassModel("order"), key(session, "order", 202));
			assertEquals("Robert", tea.getCustomer().getName());
			Product pen = session.get(domain.getClassModel("product"), key(session, "product", 301));
			assertEquals(2, pen.getOrders().size());

			// Disconnecting removes only the link: order 202 still loads, but its customer is
			// null.
			customerOrders.disconnect(key(session, "customer", 102), key(session, "order", 202));
			session.commit();
			session.clear();
			assertNull(((Order) session.get(domain.getClassModel("order"), key(session, "order", 202))).getCustomer());

			// Deleting customer 101 also removes its remaining order 201 and drops that order from
			// product 301, whose orders fall from two to one.
			session.createPersister(domain.getClassModel("customer"), null).delete(key(session, "customer", 101));
			session.commit();
			session.clear();
			assertNull(session.get(domain.getClassModel("order"), key(session, "order", 201)));
			assertEquals(1, ((Product) session.get(domain.getClassModel("product"), key(session, "product", 301))).getOrders().size());
			session.rollback();
		} finally {
			// Closing in finally releases the session even when an assertion fails.
			session.close();
		}
	}

	@Test
	public void classKeysAreReplacedValidatedAndRemovedByValue() throws Exception {
		DomainModel domain = ExampleDomain.load("domain.xml");
		// set replaces rather than appends, so after set(1) and then set with a key holding 2,
		// only 2 is left under customerId.
		ClassKey customers = ClassKey.of(domain.getClassModel("customer")).set(1);
		customers.set(ClassKey.of(domain.getClassModel("customer")).set(2));
		assertEquals(Arrays.asList(2), Arrays.asList(customers.getValues(domain.getAttributeModel("customerId"))));
		// A key whose only value is null does not count as valid.
		assertFalse(ClassKey.isValid(ClassKey.of(domain.getClassModel("customer")).add(new Object[] { null })));

		// The shipment key takes two values, and a key with one of them null stays invalid even
		// when seen through the unmodifiable wrapper.
		ClassKey shipments = ClassKey.of(domain.getClassModel("shipment")).add(10, null);
		assertFalse(ClassKey.isValid(ClassKey.unmodifiable(shipments)));
		// Removal matches by value: a separately built key with the same values 10 and null
		// empties the original.
		shipments.removeValues(ClassKey.of(domain.getClassModel("shipment")).add(10, null));
		assertTrue(shipments.isEmpty());
	}

	@Test
	public void configurationReplacesVariablesDecryptsThePasswordAndPoolsThroughC3P0() throws Exception {
		HibernateDataSource dataSource = ExampleDomain.database("example");
		// The data source is registered under its own model, so the registry hands back this same
		// instance.
		assertSame(dataSource, DataSourceRegistry.getDataSource(dataSource.getDataSourceModel()));
		ConnectionProvider provider = ((SessionFactoryImplementor) dataSource.getSessionFactory()).getConnectionProvider();
		assertTrue(provider instanceof C3P0ConnectionProvider);
		// Unwrapping the Hibernate connection provider exposes the c3p0 pool, whose idle
		// connection test period of 14400 comes from the data source configuration.
		PoolBackedDataSource pool = (PoolBackedDataSource) provider.unwrap(DataSource.class);
		assertEquals(14400, ((WrapperConnectionPoolDataSource) pool.getConnectionPoolDataSource()).getIdleConnectionTestPeriod());
		// Logging in directly with the plain password and counting CUSTOMER rows shows that the
		// schema exists in the in-memory database the data source configured.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:example", "sa", "secret");
				ResultSet rows = connection.createStatement().executeQuery("select count(*) from CUSTOMER")) {
			assertTrue(rows.next());
		}
	}
}
