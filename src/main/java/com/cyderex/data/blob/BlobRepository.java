/*
 * Contract for a store of resources addressed by path, with an id that BlobFactory uses to look
 * the repository up through the domain model. Callers bracket work with startSession and
 * endSession, read, list and test resources, and create, copy, write or delete them, optionally
 * inside a transaction created by id. Resource is the metadata view of one entry, with its length,
 * modification time and checksum, and it points back to its repository.
 */
package com.cyderex.data.blob;

import com.cyderex.data.DataException;
import com.cyderex.data.model.Duration;
import com.cyderex.data.tx.BlobRepositoryTransaction;

import java.io.InputStream;
import java.util.List;

public interface BlobRepository {

	public static interface Resource {
		
		public String getName();
		
		public String getPath();
		
		public long getLength();
		
		public long getLastModified();
		
		public String getChecksum() throws DataException;
		
		public boolean isFile();
		
		public BlobRepository getRepository();
		
	}
	
	public String getId();
	
	public void startSession() throws DataException;
	
	public void endSession() throws DataException;
	
	public Resource getResource(String path) throws DataException;

	public List<? extends Resource> list(String path) throws DataException;
	
	public InputStream getInputStream(String path) throws DataException;
	
	public boolean exists(String path) throws DataException;

	public boolean createEmpty(String path, Duration retentionPeriod) throws DataException;
	
	public void copy(String srcPath, String dstPath) throws DataException;

	public void write(String path, Blob blob) throws DataException;

	public void write(String path, SerializableObject object) throws DataException;

	public boolean delete(String path) throws DataException;
		
	public BlobRepositoryTransaction createTransaction(String id) throws DataException;
	
	public String getResourceBasePath();
	
}
