package com.cyderex.data.ds;

import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.clob.Clob;
import com.cyderex.data.ds.persisters.BlobPersister;
import com.cyderex.data.ds.persisters.BlobReader;
import com.cyderex.data.ds.persisters.ClobPersister;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.ClobAttributeModel;

/**
 * Exposes the access to the data-source lob persisters
 *
 */
public interface LobAwareDataSource extends DataSource {

  /**
   * Creates a blob reader associated to the data-source to allow the blob retrieval
   * from the data source backend
   * @param blobAttributeModel the blob attribute model
   * @return returns a new blob reader
   * @throws DataException if any error occurs
   */
  public BlobReader<? extends DataSourceSession> createBlobReader(BlobAttributeModel blobAttributeModel)
      throws DataException;
  
  /**
   * Creates a blob persister associated to the data-source to allow the blob persistence
   * to the data source backend
   * @param blobAttributeModel the blob attribute model
   * @param blob the blob instance to persist
   * @return returns a new persister that implements all the methods to store binary
   * data represented by a blob instance
   * @throws DataException if any error occurs
   */
  public BlobPersister<? extends DataSourceSession> createBlobPersister(
      BlobAttributeModel blobAttributeModel, Blob blob)
      throws DataException;
  
  /**
   * Creates a clob persister associated to the data-source to allow the clob persistence
   * to the data source backend
   * @param clobAttributeModel the clob attribute model
   * @param clob the clob instance to persist
   * @return returns a new persister that implements all the methods to store textual object
   * data represented by a clob instance
   * @throws DataException
   */
  public ClobPersister<? extends DataSourceSession> createClobPersister(
      ClobAttributeModel clobAttributeModel, Clob clob)
      throws DataException;
  
}
