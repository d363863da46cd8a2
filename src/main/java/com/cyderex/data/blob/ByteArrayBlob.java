/*
 * Keeps content in a byte array held by reference. Each getInputStream call returns a fresh
 * ByteArrayInputStream, so the content can be read repeatedly. With null bytes the stream is null,
 * the length is -1 and the checksum is null.
 */
package com.cyderex.data.blob;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.cyderex.data.DataException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

public class ByteArrayBlob implements Blob, Serializable {
	
	private static final long serialVersionUID = -1L;

	private final String name;
	
	private final byte[] bytes;
	
	public ByteArrayBlob(String name, byte[] bytes) {
		this.name = name;
		this.bytes = bytes;
	}

	public String getName() {
		return name;
	}
	
	public String getType() {
		return Files.getFileExtension(getName());
	}

	public InputStream getInputStream() throws DataException {
		return bytes != null ? new ByteArrayInputStream(bytes) : null;
	}

	public long getLength() throws DataException {
		return bytes != null ? bytes.length : -1;
	}

	public String getChecksum() throws DataException {
		// The checksum is the MD5 of the bytes in lowercase hex, recomputed on every call.
		return bytes != null ? Hashing.md5().hashBytes(bytes).toString() : null;
	}
	
	public String getReference() {
		throw new UnsupportedOperationException(
				"Byte array based BLOBs cannot be represented by a string");
	}

}
