package com.cyderex.data.ds.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.query.ClassKey;

/**
 * This persister is responsible to create and to update data instances. It is
 * not responsible to persist LOB data
 * 
 * @see BlobPersister
 * @see ClobPersister
 *
 */
public interface ClassPersister {

  /**
   * Creates a new data instance with the given data passed. If the data-source
   * has generated keys schema, and the created data instance returns it, the
   * new ClassKey is initialized with that key. Otherwise the key is equals to
   * the filled attributes values. If a LOB is contained in the given ClassData,
   * it will be created using its related createLobPersister.
   * 
   * @param classData
   *          the class data to persist
   * @return returns the key associated to the created data instance
   * @throws throws
   *           a DataException if any error occurs
   * @see BlobPersister
   * @see ClobPersister
   */
  public <T> T create(ClassData classData) throws DataException;

  /**
   * Updates a data instance identified by the given ClassKey with the given
   * ClassData
   * 
   * @param key
   *          the data instance key to update
   * @param classData
   *          the class data to persist
   * @return if the update is successfully executed, returns 1, otherwise -1
   * @throws throws
   *           a DataException if any error occurs
   */
  public int update(ClassKey key, ClassData classData) throws DataException;

  /**
   * Deletes a given data instance identified by the key passed
   * 
   * @param key
   *          the data instance key to delete
   * @return returns 1 when the delete is successfully executed, 0 otherwise
   * @throws throws
   *           a DataException if any error occurs
   */
  public int delete(ClassKey key) throws DataException;

  /**
   * Deletes all the data instances related to this class model
   * 
   * @return returns the number of deleted instances
   * @throws throws
   *           a DataException if any error occurs
   */
  public int deleteAll() throws DataException;

}
