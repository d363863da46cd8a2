package com.cyderex.data.ds.persisters;

import com.cyderex.data.ds.DataSourceSession;

/**
 * Declares the methods shared with any persister responsible to handle
 * Clobs.
 *
 */
public interface ClobPersister<T extends DataSourceSession> extends LobPersister<T> {

}
