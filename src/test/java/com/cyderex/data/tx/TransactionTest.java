/*
 * Checks when writes reach the database. A DataSourceWork discards what its work wrote if the work
 * throws and keeps it otherwise. A session opened with a TransactionHandler leaves commit and
 * rollback to that handler, and a session disposed without a commit keeps nothing. find reads each
 * customer through a fresh session, so it shows only what another session would see.
 */
package com.cyderex.data.tx;

import static com.cyderex.example.Shop.create;
import static com.cyderex.example.Shop.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.DataSourceWork;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.example.ExampleDomain;

import org.junit.Test;

public class TransactionTest {

	/**
	 * Closes its session even when get throws. Returns null when no customer has the key.
	 */
	private static Object find(HibernateDataSource dataSource, int customerId) throws Exception {
		DataSourceSession session = dataSource.openSession();
		try {
			return session.get(dataSource.getDomainModel().getClassModel("customer"), key(session, "customer", customerId));
		} finally {
			session.close();
		}
	}

	@Test
	public void workThatFailsLeavesNothingWritten() throws Exception {
		HibernateDataSource dataSource = ExampleDomain.database("transactions");
		try {
			// The work creates customer 401 and then throws. execute must pass on that same
			// exception, which the message check confirms.
			new DataSourceWork<Object>(dataSource, null) {
				protected Object doWork(DataSourceSession session) throws DataException {
					create(session, "customer", "customerId", 401, "customerName", "Kept?");
					throw new DataException("refused");
				}
			}.execute();
			fail();
		} catch (DataException e) {
			assertEquals("refused", e.getMessage());
		}
		assertNull(find(dataSource, 401));
		new DataSourceWork<Object>(dataSource, null) {
			protected Object doWork(DataSourceSession session) throws DataException {
				return create(session, "customer", "customerId", 402, "customerName", "Kept");
			}
		}.execute();
		assertNotNull(find(dataSource, 402));
	}

	@Test
	public void handlerCommitsOrDiscardsItsSession() throws Exception {
		HibernateDataSource dataSource = ExampleDomain.database("transactions");
		// Under a handler, the session's own commit and close do not write anything; the customer
		// appears only after handler.commit.
		TransactionHandler handler = DefaultTransactionHandler.createNew();
		DataSourceSession session = dataSource.openSession(handler);
		create(session, "customer", "customerId", 403, "customerName", "Committed");
		session.commit();
		session.close();
		assertNull(find(dataSource, 403));
		handler.commit();
		assertNotNull(find(dataSource, 403));

		session = dataSource.openSession(handler);
		create(session, "customer", "customerId", 404, "customerName", "Discarded");
		// Rollback discards customer 404 even though its session was never closed.
		handler.rollback();
		assertNull(find(dataSource, 404));

		session = dataSource.openSession(DefaultTransactionHandler.createNew());
		// This session comes from a different handler. Disposing it directly, with no commit,
		// leaves nothing written.
		create(session, "customer", "customerId", 405, "customerName", "Left behind");
		((Transaction) session).doDispose();
		assertNull(find(dataSource, 405));
	}
}
