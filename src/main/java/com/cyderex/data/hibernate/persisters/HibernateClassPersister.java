/*
 * Creates, updates and deletes instances of a single class model through a Hibernate session,
 * notifying a shared handler around each change. Each operation that goes ahead first renews the
 * session transaction and then hands the work to a persister object built for that call from the
 * same handler and session. Update chooses BeanPersister when the data carries LOBs and
 * HqlPersister otherwise, and both delete paths end in HqlDeleter. deleteAll finds every key of
 * the class with a query before deleting.
 */
package com.cyderex.data.hibernate.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.ClassPersister;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.Queries;

import java.util.Iterator;

public class HibernateClassPersister implements ClassPersister {
	private final ClassModel classModel;
	private final PersisterHandler handler;
	private final HibernateSession session;

	public HibernateClassPersister(ClassModel classModel,
			PersisterHandler handler, HibernateSession session) {
		this.classModel = classModel;
		this.handler = handler;
		this.session = session;
	}

	public <T> T create(ClassData data)
			throws DataException {
		try {
			session.renewTransaction();
			handler.aboutToCreate(classModel, data, session.getTransactionHandler());
			BeanPersister persister = new BeanPersister(handler, session);
			Object object = persister.create(classModel, data);
			handler.onCreated(classModel, data, object, session.getTransactionHandler());
			// The cast to T is unchecked, so a wrong type fails at the caller's assignment rather
			// than inside this try block.
			return (T)object;
		} catch (Throwable t) {
			throw new DataException(
					"An error occurred creating instance for "
							+ "class " + classModel.getNameAndId()
							+ " with data\n" + data, t);
		}
	}

	public int update(ClassKey key, ClassData data)
			throws DataException {
		// An invalid key returns 0 without renewing the transaction or calling the handler.
		if (!ClassKey.isValid(key)) {
			return 0;
		}
		session.renewTransaction();
		handler.aboutToUpdate(classModel, key, data, session.getTransactionHandler());
		int count;
		if (data.hasLobs()) {
			BeanPersister persister = new BeanPersister(handler, session);
			count = persister.update(classModel, key, data);
		}
		else {
			HqlPersister persister = new HqlPersister(handler, session);
			count = persister.update(classModel, key, data);
			handler.onUpdated(classModel, key, data, session.getTransactionHandler());
		}
		return count;
	}

	public int delete(ClassKey key)
			throws DataException {
		if (!ClassKey.isValid(key)) {
			return 0;
		}
		session.renewTransaction();
		HqlDeleter deleter = new HqlDeleter(handler, session);
		return deleter.delete(classModel, key);
	}

	public int deleteAll() throws DataException {
		session.renewTransaction();
		HqlDeleter deleter = new HqlDeleter(handler, session);
		// The key starts empty; if the class has no rows it stays empty and HqlDeleter.delete
		// returns 0.
		ClassKey key = ClassKey.of(classModel);
		Query select = QueryBuilder.from(classModel.getId()).select(classModel.getKeyAttributeIds()).build();
		Iterator<Object> it = session.iterate(select, Queries.EMPTY_QUERY_CONTEXT);
		// Each row holds the key attribute values of one instance, in the order given by
		// getKeyAttributeIds.
		while (it.hasNext())
			key.add(it.next());
		return deleter.delete(classModel, key);
	}
}
