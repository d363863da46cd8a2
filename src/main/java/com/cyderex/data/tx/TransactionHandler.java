/*
 * Registers transactions by id and commits or rolls them back together.
 */
package com.cyderex.data.tx;

public interface TransactionHandler {

	<T extends Transaction> T getTransaction(String id);
	
	void registerTransaction(Transaction transaction);
	
	boolean commit();
	
	void rollback();
}
