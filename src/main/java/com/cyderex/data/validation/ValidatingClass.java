package com.cyderex.data.validation;

import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.tx.TransactionHandler;

/**
 * The object under validation, together with the transaction and persister handlers passed to
 * validate.
 */
public interface ValidatingClass extends ValidatingObject {

	/**
	 * @return The class model representing the object being validated. 
	 */
	ClassModel getClassModel();
	
	/**
	 * @return The key of the object being validated. 
	 */
	ClassKey getClassKey();
	
	TransactionHandler getTransactionHandler();
	
	PersisterHandler getPersisterHandler();
}
