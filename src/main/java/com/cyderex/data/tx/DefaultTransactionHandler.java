/*
 * Keeps registered transactions in a map keyed by id and drives them together. commit calls
 * doCommit on each in HashMap iteration order, disposing and removing each as it goes. On the
 * first failure it rolls that one back and returns false, leaving the unvisited transactions
 * registered. rollback rolls back, disposes and removes every transaction. Registering a second
 * transaction with an existing id replaces the first.
 */
package com.cyderex.data.tx;

import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DefaultTransactionHandler implements TransactionHandler {

	/**
	 * The logger is obtained under HibernateSession's class, so these messages appear in that
	 * category.
	 */
	private static final Log LOG = LogFactory.getLog(HibernateSession.class);
	
	public static TransactionHandler createNew() {
		return new DefaultTransactionHandler();
	}
	
	private final Map<String, Transaction> transactions;
	
	private DefaultTransactionHandler() {
		transactions = new HashMap<String, Transaction>();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Transaction> T getTransaction(String id) {
		// Unchecked cast: an unknown id gives null, and asking for the wrong subtype fails with
		// ClassCastException at the caller's assignment.
		return (T) transactions.get(id);
	}

	@Override
	public void registerTransaction(Transaction transaction) {
		transactions.put(transaction.getId(), transaction);
	}

	@Override
	public boolean commit() {
		for (Iterator<Map.Entry<String, Transaction>> iterator = transactions.entrySet().iterator(); iterator.hasNext(); ){
			Map.Entry<String, Transaction> entry = iterator.next();
			try{
				long t1 = System.currentTimeMillis();
				entry.getValue().doCommit();
				long t2 = System.currentTimeMillis();
				LOG.debug("Committed transaction " + entry.getKey() + " in " + (t2-t1) + " ms");
			}catch(Throwable e){
				LOG.error("An exception occurred committing the transaction " + entry.getKey(), e);
				// Transactions committed earlier in this loop were already removed, so only the
				// failing one is rolled back.
				rollBack(entry.getValue());
				return false;
			}finally{
				dispose(entry.getValue());
				iterator.remove();
			}
		}
		return true;
	}

	@Override
	public void rollback() {
		for (Iterator<Map.Entry<String, Transaction>> iterator = transactions.entrySet().iterator(); iterator.hasNext(); ){
			Map.Entry<String, Transaction> entry = iterator.next();
			try{
				rollBack(entry.getValue());
			}finally{
				dispose(entry.getValue());
				iterator.remove();
			}
		}
	}

	private void rollBack(Transaction tx) {
		try{
			tx.doRollback();
			LOG.debug("Rolled back transaction " + tx);
		}catch(Throwable e){
			LOG.debug("Ignoring exception occurred during roll back of transaction " + tx, e);
		}
	}
	
	private void dispose(Transaction tx) {
		try{
			tx.doDispose();
		}catch(Throwable e){
			LOG.debug("Ignoring exception occurred during dispose of transaction " + tx, e);
		}
	}
}
