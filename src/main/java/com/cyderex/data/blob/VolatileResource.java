/*
 * Ties a repository path to a Duration so the resource can later be deleted, or read back as a
 * RepositoryBlob. Only the path and duration are serialized, because the repository field is
 * transient.
 */
package com.cyderex.data.blob;

import com.cyderex.data.model.Duration;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.io.Serializable;

public final class VolatileResource implements Serializable {
	
	private static final long serialVersionUID = 1;
	private static final Log LOG = LogFactory.getLog(VolatileResource.class);

	private final String path;
	private final transient BlobRepository repository;
	private final Duration duration;
	
	public VolatileResource(String path, BlobRepository repository, Duration duration) {
		this.path = path;
		this.repository = repository;
		this.duration = duration;
	}
	
	public Duration getDuration() {
		return duration;
	}

	public void delete() {
		try {
			// Any Throwable from the repository is logged, not rethrown, so delete never throws.
			repository.delete(path);
		} catch (Throwable e) {
			LOG.error(new StringBuilder().append("Unable to delete volatile resource ").append(this).toString(), e);
		}
	}

	public Blob getBlob() {
		return new RepositoryBlob(repository, path);
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(path).append('@').append(repository).toString();
	}

}
