package com.cyderex.data.hibernate;

import com.cyderex.data.DataException;
import com.cyderex.data.tx.Transaction;
import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import org.hibernate.Session;

/**
 * A session owned by a TransactionHandler. The public lifecycle calls do nothing, and the handler
 * drives the real work through doCommit, doRollback and doDispose.
 */
class HibernateTransactionSession extends HibernateSession implements Transaction {

	private static final Log LOG = LogFactory.getLog(HibernateTransactionSession.class);
	private final String id;
	protected final TransactionHandler transactionHandler;

	protected HibernateTransactionSession(String id, Session session, TransactionHandler transactionHandler, HibernateDataSource dataSource) {
		super(session, dataSource);
		this.id = id;
		this.transactionHandler = transactionHandler;
		// Registration happens after super, so the Hibernate transaction has already begun when
		// the handler sees this session.
		transactionHandler.registerTransaction(this);
	}
	
	public String getId() {
		return id;
	}

	@Override
	public void commit() throws DataException {
		// Can not commit on its own
	}

	@Override
	public void rollback() {
		// Can not roll-back on its own
	}

	@Override
	public void close() {
		// Can not close on its own
	}
	
	@Override
	public void renewTransaction() {
		// Nothing to do
	}
	
	@Override
	public void clear() {
		// Nothing to do
	}
	
	@Override
	public void doCommit() throws DataException {
		try {
			// Errors from the superclass commit are logged there and again here.
			super.commit();
		} catch (Throwable e) {
			String msg = "Could not commit the Hibernate transaction session [" + dataSource.getId() + ']';
			LOG.error(msg, e);
			throw new DataException(msg, e);
		}
	}

	@Override
	public void doRollback() {
		try {
			super.rollback();
		} catch (Throwable e) {
			LOG.error("Unable to rollback the transaction [" + id + "]", e);
		}
	}

	@Override
	public void doDispose() {
		try {
			// A transaction still active at dispose was neither committed nor rolled back by the
			// handler, so its work is rolled back. A failure is logged so that the close still
			// happens.
			org.hibernate.Transaction tx = session.getTransaction();
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
		} catch (Throwable e) {
			LOG.error("Unable to rollback the transaction [" + id + "]", e);
		}
		try {
			// The superclass close also removes this session from the data source registry.
			super.close();
		} catch (Throwable e) {
			LOG.error("Unable to close the Hibernate session [" + id + "]", e);
		}
	}

	@Override
	public TransactionHandler getTransactionHandler() {
		return transactionHandler;
	}

}
