package com.cyderex.data.ds;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.AssociationRolePersister;
import com.cyderex.data.ds.persisters.ClassPersister;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.data.query.ResultList;
import com.cyderex.data.tx.TransactionHandler;

/**
 * Represents a connection with a back-end architecture identified by a specific 
 * data-source model. Calling query, delete, update and insert commands will result
 * into operations executed on this data-source. 
 *
 */
public interface DataSourceSession {

  /**
   * @return returns the session data-source
   */
  public DataSource getDataSource();
  
  /**
   * Commits all the pending changes done since this session has been openened, or since the
   * last commit has been called
   * @throws DataException if a generic error occurs
   */
  public void commit() throws DataException;

  /**
   * Rolls-back all the pending changes done since this session has been opened, or since the
   * last commit has been called
   */
  public void rollback();

  /**
   * Closes this session
   */
  public void close();

  /**
   * Creates a new storage query to be executed by this session
   * @param query the query to execute
   * @param queryContext a contextual parameters that can be passed to the storage query
   * @return returns a ResultList instance that can be used to access query result
   * @throws DataException if a generic error occurs
   * @see Query
   * @see QueryContext
   */
  public <T> ResultList<T> list(Query query, QueryContext queryContext) throws DataException;
  
  /**
   * Iterates a new storage query to be executed by this session
   * @param query the query to execute
   * @param queryContext a contextual parameters that can be passed to the storage query
   * @return returns a ResultItetator instance that can be used to access query result
   * @throws DataException if a generic error occurs
   * @see Query
   * @see QueryContext
   */
  public <T> ResultIterator<T> iterate(Query query, QueryContext queryContext) throws DataException;
  
  /**
   * Retrieves an object bean given a specific domain class model and a ClassKey. If the
   * specified ClassKey matches exactly one instance of the domain class, that instance is
   * retrieved.
   * @param classModel the domain class associated to the instance to load
   * @param key the key associated to the entity to retrieave
   * @return returns an object bean containing the data to be loaded for the given key 
   * or null if no data is found 
   * @throws DataException if a generic error occurs
   * @see ClassModel
   * @see ClassKey
   */
  public <T> T get(ClassModel classModel, ClassKey key) throws DataException;
  
  /**
   * Creates a persister to be used to create/update/delete entity instances related to
   * the specified domain class model.
   * @param classModel the class model to persist
   * @return returns a new class persister that can be used to perform create,
   * update and delete commands
   * @throws DataException if a generic error occurs
   * @see ClassPersister
   * @see ClassModel
   */
  public ClassPersister createPersister(ClassModel classModel, PersisterHandler persisterHandler) 
      throws DataException;
  
  /**
   * Creates a persister to be used to connect/disconnect data instances related to 
   * the specified association role model.
   * @param associationRoleModel the association role model to configure for persist
   * @return returns a new persister that can be used to perform combinations of connect and 
   * disconnect commands
   * @throws DataException if a generic error occurs
   */
  public AssociationRolePersister createPersister(AssociationRoleModel associationRoleModel, PersisterHandler persisterHandler) 
      throws DataException;
  
  /**
   * Returns and eventually creates a transaction handler bound to this session
   * @return returns a transaction handler associated to this session
   */
  public TransactionHandler getTransactionHandler();
  
  /**
   * Refreshes the specified data beans to the latest up-to-date contents available.
   * @param beans varargs to be refreshed. 
   * @throws DataException if any error occurrs during the refresh operation
   */
  public void refresh(Object ... beans) throws DataException;
  
}
