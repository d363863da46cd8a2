/*
 * Transaction that is told which blob ids are about to be deleted or updated.
 */
package com.cyderex.data.tx;

import com.cyderex.data.DataException;

/**
 * Specialized Transaction for blob repositories.
 */
public interface BlobRepositoryTransaction extends Transaction {

	void aboutToDelete(String... ids) throws DataException;
	
	void aboutToUpdate(String... ids) throws DataException;
}
