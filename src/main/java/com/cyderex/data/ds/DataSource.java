package com.cyderex.data.ds;

import com.cyderex.data.DataException;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.tx.TransactionHandler;

/**
 * Defines a data-source used to query and to persist data contained in a specific
 * data-source model
 *
 */
public interface DataSource {

  /**
   * @return returns the data-source id 
   */
  public String getId();

  /**
   * @return returns the data-source model
   */
  public DataSourceModel getDataSourceModel();

  /**
   * @return returns the domain model converted from the data-source model
   */
  public DomainModel getDomainModel();

  /**
   * @return returns the data source session bound to the scope held for 
   * this data-source
   * @throws DataException if a generic error occurs
   */
  public DataSourceSession getContextSession() throws DataException;
  
  /**
   * Creates and returns a new session for this data-source
   * @return returns a new data source session for this data-source
   * @throws DataException if a generic error occurs
   */
  public DataSourceSession openSession() throws DataException;
  
  /**
   * Creates and returns a new session for this data-source using the specified
   * transaction handler
   * @param transactionHandler a transaction handler to be applied to the session
   * @return returns a new data source session for this data-source
   * @throws DataException if a generic error occurs
   */
  public DataSourceSession openSession(TransactionHandler transactionHandler) 
      throws DataException;

  /**
   * Closes this data-source. Calling any other methods after closing a data-source
   * is a forbidden operation
   * @throws DataException if a generic error occurs
   */
  public void dispose() throws DataException;
  
}
