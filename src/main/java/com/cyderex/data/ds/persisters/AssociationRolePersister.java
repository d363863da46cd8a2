package com.cyderex.data.ds.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.query.ClassKey;

/**
 * This persister is responsible to persist associations between data instances
 * (both source and target data instances must be present inside the data source
 * handled by the persister).
 *
 */
public interface AssociationRolePersister {

  /**
   * Connects a given couple of data instances identified by ClassKey passed.
   * Source instance is identified by the source key, and target instance is
   * identified by the target key. A successful operation will return 1, 0
   * if the operation finds no data instances for the given keys.
   * 
   * @param sourceKey
   *          the source class key to be used to identify the source data
   *          instance to connect
   * @param targetKey
   *          the target class key to be used to identify the target data
   *          instance to connect
   * @return returns 1 if the given data instances are successfully connected, 0
   *         otherwise
   */
  public int connect(ClassKey sourceKey, ClassKey targetKey)
      throws DataException;
  
  /**
   * Disconnects a given couple of data instances identified by ClassKey passed.
   * Source instance is identified by the source key, and target instance is
   * identified by the target key. A successful operation will return 1, 0
   * if the operation finds no data instances for the given keys.
   * 
   * @param sourceKey
   *          the source class key to be used to identify the source data
   *          instance to disconnect
   * @param targetKey
   *          the target class key to be used to identify the target data
   *          instance to disconnect
   * @return returns 1 if the given data instances are successfully disconnected,
   * 0 otherwise
   */
  public int disconnect(ClassKey sourceKey, ClassKey targetKey) 
      throws DataException;

  
  
}
