/*
 * Runs the example end to end. It gets the domain model of the "shop" database, writes two
 * customers and three orders through class persisters, links customer 2 to order 11 and changes
 * that order's amount, then commits. Next it lists the orders whose amount is above a bound value,
 * deletes customer 1, commits again and lists the orders left. One session is used for every step,
 * and the finally block releases it and the data source even if a step throws.
 */
package com.cyderex.example;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.ClassPersister;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Order;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.DefaultQueryContext;

import java.math.BigDecimal;

/**
 * The library's example: customers and their orders on an H2 database through Hibernate.
 */
public class ShopExample {

	public static void main(String[] args) throws Exception {
		HibernateDataSource dataSource = ExampleDomain.database("shop");
		DomainModel domain = dataSource.getDomainModel();
		ClassModel customer = domain.getClassModel("customer");
		ClassModel orderModel = domain.getClassModel("order");
		DataSourceSession session = dataSource.openSession();
		try {
			ClassPersister customers = session.createPersister(customer, null);
			ClassPersister orders = session.createPersister(orderModel, null);
			// Each row is a customer id and a name, stored on a ClassData keyed by the domain's
			// attribute models.
			for (Object[] row : new Object[][] { { 1, "Ada" }, { 2, "Brian" } }) {
				ClassData data = new ClassData();
				data.set(domain.getAttributeModel("customerId"), row[0]);
				data.set(domain.getAttributeModel("customerName"), row[1]);
				customers.create(data);
			}
			// Each row is an order id, a description, an amount given as text and the id of the
			// customer it belongs to.
			for (Object[] row : new Object[][] { { 10, "Books", "12.50", 1 }, { 11, "Tea", "4.20", 1 }, { 12, "Lamp", "30", 2 } }) {
				ClassData data = new ClassData();
				data.set(domain.getAttributeModel("orderId"), row[0]);
				data.set(domain.getAttributeModel("orderDescription"), row[1]);
				data.set(domain.getAttributeModel("orderAmount"), row[2]);
				// The role value is a key of the customer class, not a customer object; for
				// example, Books gets the key of customer 1.
				data.set(domain.getAssociationRoleModel("orderCustomer"), ClassKey.of(customer).set(row[3]));
				orders.create(data);
			}
			// Links through the customerOrders role persister, from the customer's key to the
			// order's key.
			session.createPersister(domain.getAssociationRoleModel("customerOrders"), null)
					.connect(ClassKey.of(customer).set(2), ClassKey.of(orderModel).set(11));
			ClassData update = new ClassData();
			update.set(domain.getAttributeModel("orderAmount"), new BigDecimal("5.00"));
			// Only orderAmount is set, so the update touches only that attribute, raising Tea from
			// 4.20 to 5.00.
			orders.update(ClassKey.of(orderModel).set(11), update);
			session.commit();

			// The third column is named after the orderCustomer role followed by the customerName
			// attribute.
			QueryBuilder builder = QueryBuilder.from("order").select("orderDescription", "orderAmount", "orderCustomer_customerName")
					.sort("orderId", Order.ASC);
			// Condition c1 carries no value here; it is bound through the query context on the
			// next line. With c1 at 4.50, Books (12.50), Tea (5.00) and Lamp (30) pass, and Tea
			// passes only because of the earlier update.
			builder.selector().attributeCondition("c1").attribute("orderAmount").predicate(Predicate.GREATER_THAN);
			Query query = builder.build();
			print("Orders over 4.50:", session.list(query, DefaultQueryContext.createNew().set("c1", new BigDecimal("4.50"))));

			customers.delete(ClassKey.of(customer).set(1));
			session.commit();
			print("Left after deleting Ada and her orders:", session.list(QueryBuilder.from("order")
					.select("orderDescription", "orderCustomer_customerName").sort("orderId", Order.ASC).build(),
					DefaultQueryContext.createNew()));
		} finally {
			// The session is closed before the data source that opened it is disposed.
			session.close();
			dataSource.dispose();
		}
	}

	/**
	 * Prints the title, then each row indented by two spaces, so a row {"Lamp", "Brian"} prints as
	 * "  [Lamp, Brian]".
	 */
	private static void print(String title, Iterable<Object[]> rows) {
		System.out.println(title);
		for (Object[] row : rows) {
			System.out.println("  " + java.util.Arrays.toString(row));
		}
	}
}
