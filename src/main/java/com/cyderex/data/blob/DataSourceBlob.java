/*
 * Blob whose content lives in a data-source record identified by a blob attribute and a ClassKey.
 * Each read creates a new DataSourceBlobReader. Length and checksum are cached after their first
 * lookup, but streams are reopened every time. Equality, hashing and toString all come from
 * getReference, which encodes the name, attribute id and key values in the query-string form that
 * BlobFactory.newBlob parses.
 */
package com.cyderex.data.blob;

import com.google.common.io.Files;
import com.cyderex.data.DataException;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.query.ClassKey;

import java.io.InputStream;
import java.util.List;

public class DataSourceBlob implements Blob {
	
	public static final String ATTRIBUTE_ID_PARAMETER_NAME = "att";
	
	private static final long serialVersionUID = 1L;

	/**
	 * Marked transient, so Java serialization writes the name, type, key and cached values but not
	 * the attribute.
	 */
	private final transient BlobAttributeModel attribute;

	private final String name;
	
	private final String type;
	
	private final ClassKey key;
	
	/**
	 * -1 means the length has not been fetched yet. A reader that itself answers -1 causes a fresh
	 * lookup on every call, and a null checksum behaves the same way.
	 */
	private long length = -1;
	
	private String checksum;

	protected DataSourceBlob(BlobAttributeModel attribute, String name, ClassKey key) {
		if (attribute == null) {
			throw new IllegalArgumentException("Invalid null attribute");
		}
		if (key == null) {
			throw new IllegalArgumentException("Invalid null class-key");
		}
		this.attribute = attribute;
		this.name = name;
		// The type is derived once from the name, so "scan.pdf" gives "pdf".
		this.type = Files.getFileExtension(name);
		this.key = key;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	public InputStream getInputStream() throws DataException {
		return new DataSourceBlobReader(attribute, key).getInputStream();
	}

	public long getLength() throws DataException {
		if (length == -1) {
			length = new DataSourceBlobReader(attribute, key).getLength();
		}
		return length;
	}

	public String getChecksum() throws DataException {
		if (checksum == null) {
			checksum = new DataSourceBlobReader(attribute, key).getChecksum();
		}
		return checksum;
	}

	public AttributeModel getAttribute() {
		return attribute;
	}

	public ClassKey getClassKey() {
		return key;
	}
	
	/**
	 * Example: name "scan.pdf", attribute id "doc" and a single key attribute "id" with value 42
	 * give "scan.pdf?att=doc&id=42". A composite key with a=1 and b=2 appends "&a=1&b=2" in key
	 * order. Values are appended unescaped through toString.
	 */
	public String getReference() {
		StringBuilder sb = new StringBuilder(name);
		sb.append('?').append(ATTRIBUTE_ID_PARAMETER_NAME)
				.append('=').append(attribute.getId());
		if (key.isComposite()) {
			List<AttributeModel> keyAttributes = key.getKeyAttributes();
			Object[] keyValue = (Object[]) key.get();
			for (int i = 0; i < keyValue.length; i++) {
				sb.append('&');
				sb.append(keyAttributes.get(i).getId()).append('=').append(keyValue[i]);
			}
		} else {
			sb.append('&');
			sb.append(key.getKeyAttributes().get(0).getId())
					.append('=').append((Object) key.get());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getReference();
	}
	
	@Override
	public int hashCode() {
		return getReference().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof DataSourceBlob) {
			// Two blobs with the same name, attribute id and key values are equal even if their
			// cached length or checksum differ.
			return getReference().equals(((DataSourceBlob)obj).getReference());
		}
		return false;
	}

}
