package com.cyderex.data.tx;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

/**
 * Base of the transactions registered in a TransactionHandler under their id.
 */
public abstract class AbstractTransaction implements Transaction {

	private static final Log LOG = LogFactory.getLog(AbstractTransaction.class);

	private final String id;

	public AbstractTransaction(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void doDispose() {
		
	}

	/**
	 * Logs the error and goes on, for work that must not stop a commit or a rollback half way.
	 */
	protected void logError(String message, Throwable e) {
		LOG.error(message, e);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
