package com.cyderex.data.ds.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.query.ClassKey;

import java.io.OutputStream;

/**
 * Defines a blob reader for binary large objects
 *
 */
public interface BlobReader<T extends DataSourceSession> {

  /**
   * Reads a binary large object by classKey and sends it to a given OutputStream 
   * @param fromKey the class key that will be used to lookup the class instance
   * containing the blob information
   * @param outputStream the stream where to write the binary content
   */
  public void read(ClassKey fromKey, T session, OutputStream outputStream) 
      throws DataException;
  
  /**
   * @param fromKey returns the length of the blob specified
   */
  public long getLength(ClassKey fromKey, T session) throws DataException;

  /**
   * @param fromKey returns the checksum of the blob specified
   */
  public String getChecksum(ClassKey fromKey, T session) throws DataException;

}
