package com.cyderex.data.ds;

import com.cyderex.data.DataException;
import com.cyderex.data.tx.TransactionHandler;

/**
 * A work instance is responsible to execute a data-source work bound to a specific transaction
 * context
 *
 */
public abstract class DataSourceWork<T> {

  private final DataSource dataSource;
  private final TransactionHandler transactionHandler;
  
  /**
   * Constructs a new data-source work bound to a specific transaction handler
   * @param dataSource the data source to be used
   * @param transactionHandler the transaction handler to be applied to the data-source
   */
  public DataSourceWork(DataSource dataSource, TransactionHandler transactionHandler) {
    this.dataSource = dataSource;
    this.transactionHandler = transactionHandler;
  }
  
  /**
   * Executes the data-source work specifying a transactional context to be applied. All the
   * changes made to the data-source within this transaction context will be either committed
   * all together when the doWork() method finished its execution or rolled-back when an exception
   * occurs
   * @return returns the work result
   * @throws DataException if a generic error occurs
   */
  public T execute() throws DataException {
    DataSourceSession session = null;
    try {
      // Use the context session, or open a new one for our dataSource
      session = dataSource.getContextSession();
      if (session == null) {
        session = dataSource.openSession(transactionHandler);
      }
      // The commit is inside the try, so a failing commit is rolled back just like a failing
      // doWork.
      T workResult = doWork(session);
      // If everything seems ok, we can commit this transaction
      session.commit();
      return workResult;
    } catch(DataException e) {
      // we roll back this transaction in order to guarantee a coherent state of the data-source
      if (session != null) {
        session.rollback();
      }
      // A DataException is rethrown unchanged. Any other Throwable, Errors included, is wrapped at
      // the next catch.
      throw e;
    } catch (Throwable t) {
      // we roll back this transaction in order to guarantee a coherent state of the data-source
      if (session != null) {
        session.rollback();
      }
      throw new DataException("Unable to execute data-source work", t);
    } finally {
      // we always release resources in a try finally block
      if (session != null) {
        session.close();
      }
    }    
  }

  /**
   * Contains the code that operates within a specific data source session
   * @param session the transactional data source session
   * @return return the work result
   * @throws DataException if any error occurs
   */
  protected abstract T doWork(DataSourceSession session) throws DataException;
}
