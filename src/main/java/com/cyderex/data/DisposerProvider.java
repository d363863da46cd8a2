/*
 * Factory contract that creates a Disposer and reports failures as DataException.
 */
package com.cyderex.data;

public interface DisposerProvider {

	Disposer createDisposer() throws DataException;

}
