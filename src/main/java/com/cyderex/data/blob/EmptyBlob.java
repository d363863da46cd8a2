/*
 * A single shared Blob with no content: empty name, type and reference, zero length, and null
 * stream and checksum.
 */
package com.cyderex.data.blob;

import com.cyderex.data.DataException;

import java.io.InputStream;
import java.io.Serializable;

public final class EmptyBlob implements Blob, Serializable {

	private static final long serialVersionUID = -1;
	public static final Blob INSTANCE = new EmptyBlob();
	
	/**
	 * The private constructor limits the class to the INSTANCE object.
	 */
	private EmptyBlob() {
		
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public String getType() {
		return "";
	}

	@Override
	public InputStream getInputStream() throws DataException {
		return null;
	}

	@Override
	public long getLength() throws DataException {
		return 0;
	}

	@Override
	public String getChecksum() throws DataException {
		return null;
	}

	@Override
	public String getReference() {
		return "";
	}

}
