/*
 * Checks VolatileHibernateDataSource, which keeps rows apart per owner reference. ThreadLocator
 * returns the current thread's VolatileDatabaseReference, and opening a session while the locator
 * holds none registers a new one. Each owner sees its own rows alongside the seeded ones until its
 * disposer runs. The test switches owners by setting the locator's ThreadLocal directly between
 * sessions.
 */
package com.cyderex.data.hibernate.vdb;

import static com.cyderex.example.Shop.column;
import static com.cyderex.example.Shop.create;
import static com.cyderex.example.Shop.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.DefaultDomainModel;
import com.cyderex.data.model.query.Order;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.example.ExampleDomain;
import com.cyderex.example.Note;

import java.util.Arrays;
import java.util.List;

import org.hibernate.HibernateException;
import org.junit.Test;

public class VolatileDatabaseTest {

	/** The caller's locator: one reference per thread, the test switching owners by hand. */
	static final class ThreadLocator implements VolatileDatabaseReferenceLocator {
		/**
		 * Left package-visible so the test can clear the reference or swap another one in.
		 */
		final ThreadLocal<VolatileDatabaseReference> current = new ThreadLocal<VolatileDatabaseReference>();

		public void register(VolatileDatabaseReference vdbRef) {
			current.set(vdbRef);
		}

		public VolatileDatabaseReference get() {
			return current.get();
		}
	}

	/**
	 * Opens and closes its own session, so the result shows what the owner currently on the
	 * locator sees.
	 */
	private static List<Object> notes(VolatileHibernateDataSource dataSource) throws Exception {
		DataSourceSession session = dataSource.openSession();
		try {
			return texts(session);
		} finally {
			session.close();
		}
	}

	private static List<Object> texts(DataSourceSession session) throws Exception {
		return column(session.list(QueryBuilder.from("note").select("noteText").sort("noteText", Order.ASC).build(),
				DefaultQueryContext.createNew()), 1);
	}

	@Test
	public void eachOwnerKeepsItsRowsUntilItsDisposer() throws Exception {
		DefaultDomainModel domain = ExampleDomain.load("vdb-domain.xml");
		ThreadLocator locator = new ThreadLocator();
		VolatileHibernateDataSource dataSource = new VolatileHibernateDataSource(domain.getDataSourceModel("vdb"), locator);
		try {
			DataSourceSession session = dataSource.openSession();
			create(session, "note", "noteId", "a1", "noteText", "Ann's note");
			session.createPersister(domain.getAssociationRoleModel("noteTopic"), null)
					.connect(key(session, "note", "a1"), key(session, "topic", "general"));
			// Before commit the session sees its new note next to the seeded "Welcome" note.
			assertEquals(Arrays.asList("Ann's note", "Welcome"), texts(session));
			session.commit();
			session.close();
			// The reference was registered while the first session opened; it is kept to switch
			// back to this owner later.
			VolatileDatabaseReference ann = locator.get();

			// With no reference set, the next openSession registers a new owner that cannot see
			// the first owner's note.
			locator.current.set(null);
			session = dataSource.openSession();
			// Giving noteTopic as an attribute value links the topic just as the connect call did
			// for the first note.
			create(session, "note", "noteId", "b1", "noteText", "Ben's note", "noteTopic", "general");
			session.commit();
			session.close();
			VolatileDatabaseReference ben = locator.get();
			assertEquals(Arrays.asList("Ben's note", "Welcome"), notes(dataSource));

			locator.current.set(ann);
			session = dataSource.openSession();
			Note note = session.get(domain.getClassModel("note"), key(session, "note", "a1"));
			assertEquals("General", note.getTopic().getName());
			session.close();
			// Disposing the first owner leaves the second owner's note untouched; with no owner
			// set, only the seeded note remains.
			ann.createDisposer().dispose();

			locator.current.set(ben);
			assertEquals(Arrays.asList("Ben's note", "Welcome"), notes(dataSource));

			locator.current.set(null);
			assertEquals(Arrays.asList("Welcome"), notes(dataSource));
			try {
				// An unknown filter name makes the session factory throw HibernateException
				// instead of returning nothing.
				dataSource.getSessionFactory().getFilterDefinition("noSuchFilter");
				fail();
			} catch (HibernateException expected) {
			}
		} finally {
			dataSource.dispose();
		}
	}

	@Test
	public void applicationDatabaseIsPreparedOnceAndShared() throws Exception {
		DefaultDomainModel domain = ExampleDomain.load("vdb-domain.xml");
		VolatileHibernateDataSource dataSource = new VolatileHibernateDataSource(domain.getDataSourceModel("vdbapp"), new ThreadLocator());
		try {
			DataSourceSession session = dataSource.openSession();
			create(session, "product", "productId", 3, "productName", "Paper");
			session.commit();
			session.close();
			session = dataSource.openSession();
			// A product created in one session is visible to the next one, alongside the two
			// seeded products.
			assertEquals(Arrays.asList("Paper", "Seed ink", "Seed pen"), column(session.list(QueryBuilder.from("product")
					.select("productName").sort("productName", Order.ASC).build(), DefaultQueryContext.createNew()), 1));
			session.close();
		} finally {
			dataSource.dispose();
		}
	}
}
