package com.cyderex.data.blob;

import com.cyderex.data.DataException;

import java.io.InputStream;
import java.io.Serializable;

/**
 * Named binary content. Some implementations throw UnsupportedOperationException from getChecksum
 * or getReference instead of returning a value.
 */
public interface Blob extends Serializable {

	public String getName();
	
	public String getType();
	
	/**
	 * Get the referenced stream or null if it can't be found.
	 */
	public InputStream getInputStream() throws DataException;
	
	/**
	 * Get the referenced stream length or -1 if it can't be established.
	 */
	public long getLength() throws DataException;
	
	/**
	 * Get the referenced stream checksum or null if it can't be computed.
	 */
	public String getChecksum() throws DataException;
	
	/**
	 * Returns a string representation of this blob
	 */
	public String getReference();
	
}
