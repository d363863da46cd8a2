package com.cyderex.data.ds.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSourceSession;

/**
 * LOB persister used to deal with a LOB attributes.
 * @param <T> the type of the data source session.
 */
public interface LobPersister<T extends DataSourceSession> {

	/**
	 * Updates the LOB value.
	 * 
	 * @param id
	 *            the object identifier
	 * @param dataSourceSession
	 *            the data source session
	 * @throws DataException
	 *             in case of errors during the lob update
	 */
	public void update(Object id, T dataSourceSession) throws DataException;
	
	/**
	 * Executes the post-update events.
	 * 
	 * @param id
	 *            the object identifier
	 * @param dataSourceSession
	 *            the data source session
	 * @throws DataException
	 *             in case of errors during the post update execution
	 */
	public void postUpdate(Object id, T dataSourceSession) throws DataException;
	
	/**
	 * Disposes the resources allocated by the persister
	 * @throws DataException if the resources allocated cannot be disposed.
	 */
	public void dispose() throws DataException;
}
