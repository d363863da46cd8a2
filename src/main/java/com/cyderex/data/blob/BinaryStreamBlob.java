/*
 * Pairs a caller-supplied InputStream with a name and a declared length, which are never checked
 * against each other. Every getInputStream call returns the same stream object, so the content can
 * be consumed only once. Checksum and reference are unsupported and throw.
 */
package com.cyderex.data.blob;

import com.google.common.io.Files;
import com.cyderex.data.DataException;

import java.io.InputStream;
import java.io.Serializable;

public class BinaryStreamBlob implements Blob, Serializable {
	
	private static final long serialVersionUID = -1L;

	private final String name;
	
	private final InputStream stream;
	
	private final long length;
	
	public BinaryStreamBlob(String name, InputStream stream, long length) {
		this.name = name;
		this.stream = stream;
		this.length = length;
	}

	public String getName() {
		return name;
	}
	
	public String getType() {
		// The type is the name's extension, so "report.pdf" gives "pdf".
		return Files.getFileExtension(getName());
	}

	public InputStream getInputStream() throws DataException {
		return stream;
	}

	public long getLength() throws DataException {
		return length;
	}

	public String getChecksum() throws DataException {
		throw new UnsupportedOperationException(
				"Checksum cannot be computed on binary stream without consuming it");
	}
	
	public String getReference() {
		throw new UnsupportedOperationException(
				"Binary stream BLOBs cannot be represented by a string");
	}

}
