package com.cyderex.data.ds.persisters;

import com.cyderex.data.ds.DataSourceSession;

/**
 * Defines a persister for binary large objects
 *
 */
public interface BlobPersister<T extends DataSourceSession> extends LobPersister<T>{

}
