/*
 * Refers to a resource by its path inside a BlobRepository and asks the repository for content,
 * length and checksum when they are needed. Name and type are fixed from the path when the object
 * is built. The checksum is fetched once and then cached. The reference string drives equals,
 * hashCode and toString.
 */
package com.cyderex.data.blob;

import com.google.common.io.Files;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;
import com.cyderex.data.model.DomainModel;

import java.io.InputStream;

public class RepositoryBlob implements Blob {
	
	private static final long serialVersionUID = 1;
	
	/**
	 * The repository is transient, so it is not part of the object's serialized form.
	 */
	private final transient BlobRepository repository;
	private final String path;
	private final String name;
	private final String type;
	private String checksum;
	
	protected RepositoryBlob(BlobRepository repository, String path) {
		if (repository == null) {
			throw new IllegalArgumentException("Invalid null repositor");
		}
		if (Strings2.isBlank(path)) {
			throw new IllegalArgumentException("Invalid blank path");
		}
		this.repository = repository;
		this.path = path;
		// For example "a/b/x.png" gives name "x.png" and type "png".
		this.name = Strings2.defaultIfEmpty(Strings2.substringAfterLast(path, "/"), path); 
		this.type = Files.getFileExtension(this.name);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.data.blob.Blob#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.data.blob.Blob#getType()
	 */
	@Override
	public String getType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.data.blob.Blob#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws DataException {
		return repository.getInputStream(path);
	}
	
	@Override
	public long getLength() throws DataException {
		BlobRepository.Resource res = repository.getResource(path);
		// A missing resource reports -1, the same value FileResource uses for folders.
		if (res == null) return -1;
		return res.getLength();
	}
	
	@Override
	public String getChecksum() throws DataException {
		// A null result is not cached, so it is fetched again until the resource exists. Once
		// found, the checksum is kept for this object's life even if the resource is later
		// rewritten.
		if (checksum == null) {
			BlobRepository.Resource resource = repository.getResource(path);
			if (resource != null) {
				this.checksum = resource.getChecksum(); 
			}
		}
		return checksum;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.data.blob.Blob#getReference()
	 */
	@Override
	public String getReference() {
		if (DomainModel.DEFAULT_BLOB_REPOSITORY_ID.equals(repository.getId())) {
			return path;
		} else {
			// For example "docs/x.png?repo=archive"; the default repository gets the bare path.
			return new StringBuilder().append(path).append("?repo=").append(repository.getId()).toString();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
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
		if (obj == this) return true;
		// Blobs are equal when path and repository id match, even if they come from different
		// repository objects.
		if (obj instanceof RepositoryBlob) {
			return getReference().equals(((RepositoryBlob) obj).getReference());
		} 
		return false;
	}
	
}
