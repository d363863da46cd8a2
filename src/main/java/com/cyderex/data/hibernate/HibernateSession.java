/*
 * Wraps one Hibernate Session for a HibernateDataSource and keeps it inside a transaction from
 * construction on. commit and rollback act only on an active transaction and do not start a new
 * one; renewTransaction does that. Queries go through QueryFactory, which builds a Hibernate query
 * from a model Query; when it returns no query, an empty result with the factory's headers comes
 * back. close closes the wrapped session and always unregisters it from the data source's
 * registry.
 */
package com.cyderex.data.hibernate;

import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.AssociationRolePersister;
import com.cyderex.data.ds.persisters.ClassPersister;
import com.cyderex.data.ds.persisters.DefaultPersisterHandler;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.hibernate.persisters.HibernateAssociationRolePersister;
import com.cyderex.data.hibernate.persisters.HibernateClassPersister;
import com.cyderex.data.hibernate.query.QueryFactory;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.data.query.ResultList;
import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class HibernateSession implements DataSourceSession {
	
	private static final Log LOG = LogFactory.getLog(HibernateSession.class);
	
	/**
	 * Protected so HibernateTransactionSession can drive the transaction itself during dispose.
	 */
	protected final Session session;
	protected final HibernateDataSource dataSource;

	
	
	/**
	 * Package-private; begins a transaction unless one is already active, so every session starts
	 * inside a transaction.
	 */
	HibernateSession(Session session, HibernateDataSource dataSource) {
		this.session = session;
		this.dataSource = dataSource;
		Transaction tx = session.getTransaction();
		if (tx == null || !tx.isActive()) {
			session.beginTransaction();
		}
	}

	public HibernateDataSource getDataSource() {
		return dataSource;
	}

	public void commit() throws DataException {
		try {
			if (session != null) {
				Transaction tx = session.getTransaction();
				// An inactive transaction, such as one already committed, makes this a no-op. Any
				// failure is logged and rethrown as DataException, and no new transaction begins
				// afterwards.
				if (tx != null && tx.isActive()) {
					tx.commit();
				}
			}
		} catch (Throwable e) {
			String msg = "Could not commit the Hibernate session [" + dataSource.getId() + ']';
			LOG.error(msg, e);
			throw new DataException(msg, e);
		}
	}

	public void rollback() {
		try {
			if (session != null) {
				Transaction tx = session.getTransaction();
				if (tx != null && tx.isActive()) {
					tx.rollback();
				}
			}
		} catch (Throwable e) { 
			// Roll-back never throws; a failure is only logged.
			LOG.error("Exception occurred during roll-back of Hibernate session [" + dataSource.getId() + ']', e);
		}
	}

	public void close() {
		try {
			if (session != null) {
				session.close();
			}
		} catch (Throwable e) {
			LOG.error("Could not close the Hibernate session [" + dataSource.getId() + ']', e);
		} finally {
			// Runs even when closing fails, so a failed close never leaves the session in the
			// registry.
			dataSource.unregister(this);
		}
	}
	
	public Session getWrappedSession() {
		return session;
	}
	
	public void flush() {
		session.flush();
	}

	public void clear() {
		session.clear();
	}
	
	/**
	 * Starts a fresh transaction after a commit or roll-back; does nothing while one is still
	 * active.
	 */
	public void renewTransaction() {
		if (session != null) {
			Transaction tx = session.getTransaction();
			if (tx == null || !tx.isActive()) {
				session.beginTransaction();
			}
		}
	}

	public <T> ResultList<T> list(Query query, QueryContext context) throws DataException {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Preparing Hibernate query for\n" + query);
		}
		// A new QueryFactory per call; its result headers are read after newQuery has run.
		QueryFactory hqlQueryFactory = new QueryFactory(query, dataSource.getDomainModel(), dataSource);
		org.hibernate.Query hqlQuery = hqlQueryFactory.newQuery(session, context);
		List<T> list = hqlQuery != null? hqlQuery.list() : Collections.<T>emptyList();
		return new ResultList<T>(hqlQueryFactory.getResultHeaders(), list);
	}

	public <T> ResultIterator<T> iterate(Query query, QueryContext context) throws DataException {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Preparing Hibernate query for\n" + query);
		}
		QueryFactory hqlQueryFactory = new QueryFactory(query, dataSource.getDomainModel(), dataSource);
		org.hibernate.Query hqlQuery = hqlQueryFactory.newQuery(session, context);
		// Same path as list, but results come from the Hibernate query's iterate instead of
		// loading the full list.
		Iterator<T> iterator = hqlQuery != null? hqlQuery.iterate() : Collections.<T>emptyList().iterator();
		return new ResultIterator<T>(hqlQueryFactory.getResultHeaders(), iterator);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(ClassModel classModel, ClassKey key) throws DataException {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Retrieving class bean for " + classModel.getNameAndId() + " with key " + key);
		}
		// An invalid key returns null without touching the session.
		if (!ClassKey.isValid(key)) {
			return null;
		}
		T bean;
		// For a composite key, a fresh bean receives the key values and that bean itself is passed
		// as the identifier, so it must be Serializable or the cast fails.
		if (key.isComposite()) {
			bean = (T) Beans.newInstance(classModel.getBeanClass());
			key.writeToBean(bean);
			bean = (T) session.get(classModel.getBeanClass(), (Serializable) bean);
		} else {
			bean = (T) session.get(classModel.getBeanClass(), (Serializable) key.get());
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Bean: " + bean);
		}
		return bean;
	}

	// ------------------------
	// Persisters
	// ------------------------

	public ClassPersister createPersister(ClassModel classModel, PersisterHandler handler) throws DataException {
		// A null handler is replaced by a DefaultPersisterHandler for the model's domain; the role
		// persister below does the same.
		if (handler == null) {
			handler = new DefaultPersisterHandler(classModel.getDomainModel());
		}
		return new HibernateClassPersister(classModel, handler, this);
	}

	public AssociationRolePersister createPersister(AssociationRoleModel roleModel, PersisterHandler handler) throws DataException {
		if (handler == null) {
			handler = new DefaultPersisterHandler(roleModel.getDomainModel());
		}
		return new HibernateAssociationRolePersister(roleModel, handler, this);
	}

	/**
	 * A null array or null elements are skipped; each remaining bean's state is reloaded by the
	 * session.
	 */
	public void refresh(Object...beans) throws DataException {
		if (beans != null) {
			for (Object obj: beans) {
				if (obj != null) {
					session.refresh(obj);
				}
			}
		}
	}

	/**
	 * A plain session has no handler; HibernateTransactionSession returns the handler it was
	 * created with.
	 */
	public TransactionHandler getTransactionHandler() {
		return null;
	}

}
