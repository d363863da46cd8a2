/*
 * Decorator that overrides only the name, and so the type, of another Blob, and forwards content,
 * length, checksum and reference to the delegate.
 */
package com.cyderex.data.blob;

import com.google.common.io.Files;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;

import java.io.InputStream;

/**
 * A Blob with its own name; the name of the delegated Blob is used
 * if the given name is empty or null.
 */
public final class BlobWithName implements Blob {

	private static final long serialVersionUID = 1L;
	
	private final String name;
	
	private final Blob delegate;

	public BlobWithName(String name, Blob delegate) {
		this.name = name;
		this.delegate = delegate;
	}

	public String getName() {
		return Strings2.defaultIfEmpty(name, delegate.getName());
	}
	
	public String getType() {
		// The type comes from the effective name, so an override "a.txt" gives "txt" whatever the
		// delegate's name is.
		return Files.getFileExtension(getName());
	}

	public InputStream getInputStream() throws DataException {
		return delegate.getInputStream();
	}

	public long getLength() throws DataException {
		return delegate.getLength();
	}
	
	public String getChecksum() throws DataException {
		return delegate.getChecksum();
	}

	public String getReference() {
		return delegate.getReference();
	}
	
	@Override
	public String toString() {
		// toString shows the delegate, not the overriding name.
		return delegate.toString();
	}
	
	@Override
	public int hashCode() {
		// hashCode mixes the delegate's hash with the effective name, so it changes when the name
		// override does.
		return delegate.hashCode() ^ getName().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof BlobWithName) {
			// Equality needs both the same reference and the same effective name, and it never
			// matches a bare delegate. Delegates whose getReference throws, such as ByteArrayBlob,
			// make equals throw too.
			if (!this.getReference().equals(((BlobWithName)obj).getReference())) {
				return false;
			}
			if (!this.getName().equals(((BlobWithName)obj).getName())) {
				return false;
			}
			return true;
		}
		return false;
	}

}
