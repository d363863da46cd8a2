/*
 * Session wrapper sharing another session's Hibernate session and data source, in which commit,
 * rollback and close do nothing; only the transaction handler is taken from the wrapped session.
 */
package com.cyderex.data.hibernate;

import com.cyderex.data.DataException;
import com.cyderex.data.tx.TransactionHandler;

class SafeHibernateSession extends HibernateSession {

  private final HibernateSession delegate;

  SafeHibernateSession(HibernateSession delegate) {
    // The wrapped session's own Hibernate session is reused rather than a new one being opened.
    super(delegate.getWrappedSession(), delegate.getDataSource());
    this.delegate = delegate;
  }

  @Override
  public void commit() throws DataException {
  }

  @Override
  public void rollback() {
  }

  @Override
  public void close() {
  }

  @Override
  public TransactionHandler getTransactionHandler() {
    return delegate.getTransactionHandler();
  }

}
