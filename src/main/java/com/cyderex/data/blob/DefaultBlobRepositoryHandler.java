/*
 * Works out the repository path where a BLOB value will be written and makes sure an empty
 * resource exists there before returning that path. Under MANAGED each call claims the first free
 * numbered subfolder, e.g. base/1/photo.png, then base/2/photo.png. Under FAIL_ON_OVERWRITE an
 * existing resource is refused with a DataException. Any other policy reuses folder/name as is.
 * One entry point takes the folder, duration and policy from an attribute model; the other takes
 * them from a full path and explicit arguments. Each one runs its check-and-create steps while
 * holding a lock.
 */
package com.cyderex.data.blob;

import com.cyderex.data.DataException;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.Duration;
import com.cyderex.data.model.UpdatePolicy;

public class DefaultBlobRepositoryHandler implements BlobRepositoryHandler {
	
	/**
	 * Shared stateless instance; the class keeps no fields, so one object can serve every caller.
	 */
	public static final BlobRepositoryHandler INSTANCE = new DefaultBlobRepositoryHandler();
	
	@Override
	public String createResourceForUpdate(BlobAttributeModel attribute, Blob blob, BlobRepository repository) throws DataException {
		if (attribute == null) {
			throw new IllegalArgumentException("Invalid null attribute");
		}
		if (blob == null) {
			throw new IllegalArgumentException("Invalid null blob");
		}
		// The attribute's folder is put under the repository's base path when there is one, e.g.
		// base "res" and folder "img" give "res/img".
		String path = attribute.getBlobRepositoryPath();
		if (repository.getResourceBasePath() != null) {
			path = new StringBuilder().append(repository.getResourceBasePath()).append('/').append(path).toString();
		}
		Duration duration = attribute.getParentClass().getDuration();
		// Holding the attribute's lock keeps two calls for the same attribute from both passing
		// the overwrite check or racing for the same numbered folder.
		synchronized (attribute) {
			if (UpdatePolicy.MANAGED == attribute.getBlobUpdatePolicy()) {
				path = computeVersionedResource(repository, path, blob.getName(), duration);
			} else {
				path = new StringBuilder().append(path).append('/').append(blob.getName()).toString();
				if (UpdatePolicy.FAIL_ON_OVERWRITE == attribute.getBlobUpdatePolicy() && repository.exists(path)) {
					throw new DataException(new StringBuilder().append("Resource already present ").append(path).toString()); 
				}
			}
			// Under MANAGED the resource already exists because computeVersionedResource created
			// it. Under the other policies an existing resource is kept and will be overwritten
			// later.
			if (!repository.exists(path)) {
				repository.createEmpty(path, duration);
			}
		}
		return path;
	}

	@Override
	public String createResourceForUpdate(String path, Duration duration, UpdatePolicy updatePolicy, BlobRepository repository) throws DataException {
		if (path == null) {
			throw new IllegalArgumentException("Invalid null path");
		}
		// Splits "/a/b/x.png" into folder "a/b" and file "x.png"; "x.png" and "/x.png" give an
		// empty folder.
		int lastFileSepIndex = path.lastIndexOf('/');
		String fileName = path.substring(lastFileSepIndex + 1);
		if (lastFileSepIndex > 0) {
			path = path.substring(0, lastFileSepIndex);
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
		} else {
			path = "";
		}
		// With no folder part and no base path, the result starts with a slash, e.g. "/x.png".
		if (repository.getResourceBasePath() != null) {
			path = new StringBuilder().append(repository.getResourceBasePath()).append('/').append(path).toString();
		}
		// This form holds the repository's lock instead of an attribute's, so concurrent calls
		// against one repository are serialised.
		synchronized(repository) {
			if (UpdatePolicy.MANAGED == updatePolicy) {
				path = computeVersionedResource(repository, path, fileName, duration);
			} else {
				path = new StringBuilder().append(path).append('/').append(fileName).toString();
				if (UpdatePolicy.FAIL_ON_OVERWRITE == updatePolicy && repository.exists(path)) {
					throw new DataException(new StringBuilder().append("Resource already present ").append(path).toString()); 
				}
			}
			if (!repository.exists(path)) {
				repository.createEmpty(path, duration);
			}
		}
		return path;
	}

	/**
	 * Tries folder/1/name, then folder/2/name and so on, stopping at the first path where
	 * createEmpty reports it created the resource. If 1 and 2 are taken, it returns folder/3/name
	 * with that resource already created.
	 */
	private String computeVersionedResource(BlobRepository repository, String folderPath, String name, Duration duration) throws DataException {
		String path = null;
		try {
			int subDirIndex = 1;
			path = new StringBuilder().append(folderPath).append('/').append(subDirIndex).append('/').append(name).toString();
			boolean correct = repository.createEmpty(path, duration);
			if (!correct) {
				while (true) {
					subDirIndex += 1;
					path = new StringBuilder().append(folderPath).append('/').append(subDirIndex).append('/').append(name).toString();
					correct = repository.createEmpty(path, duration);
					if (correct) break;
				}
			}
			return path;
		} catch (Throwable e) {
			// Any failure, including a DataException from createEmpty, is wrapped with the last
			// path tried.
			throw new DataException(new StringBuilder().append("An exception occurred creating versioned resource '").append(path).append("'").toString(), e);
		}
	}

}
