package com.cyderex.data.tx;

import com.cyderex.data.DataException;

/**
 * Represents a transaction.
 */
public interface Transaction {
	
	/**
	 * Map key in the handler. Registering another transaction with the same id replaces this one.
	 */
	String getId();

	/**
	 * Commit current transaction
	 * 
	 * @throws DataException
	 */
	void doCommit() throws DataException;

	/**
	 * Rollback current transaction
	 */
	void doRollback();
	
	/**
	 * Dispose transactional resources.
	 */
	void doDispose();
}
