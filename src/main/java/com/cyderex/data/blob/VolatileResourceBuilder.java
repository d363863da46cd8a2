package com.cyderex.data.blob;

import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;
import com.cyderex.data.model.Duration;

/**
 * Builder for {@link VolatileResource} instances.
 */
public final class VolatileResourceBuilder {

	private final BlobRepository repository;
	private String path;
	/**
	 * Used when duration() is never called.
	 */
	private Duration duration = Duration.VOLATILE_SESSION;

	private VolatileResourceBuilder(BlobRepository repository) {
		this.repository = repository;
	}

	/**
	 * Creates a new builder from an {@link BlobRepository}.
	 * @param repository an {@link BlobRepository} instance
	 * @return a new builder
	 */
	public static VolatileResourceBuilder on(BlobRepository repository) {
		return new VolatileResourceBuilder(repository);
	}
	
	/**
	 * Sets the path of the temporary resource.
	 * @param path the path of the temporary resource
	 * @return the current builder
	 */
	public VolatileResourceBuilder path(String path) {
		this.path = path;
		return this;
	}

	/**
	 * Sets the persistence duration.
	 * @param duration the resource persistence duration
	 * @return the current builder
	 */
	public VolatileResourceBuilder duration(Duration duration) {
		this.duration = duration;
		return this;
	}

	/**
	 * Creates a {@link VolatileResource} for the specified {@link Blob} object,
	 * writing it to blob repository under a free path derived from the
	 * given partial path.
	 * @param blob the {@link Blob} object to be written on blob repository
	 * @return the {@link VolatileResource} instance
	 * @throws DataException if a data exception occurs
	 */
	public VolatileResource write(Blob blob) throws DataException {
		// An empty path falls back to "temp.file".
		String tempPath = computeTemporaryPath(Strings2.defaultIfEmpty(path, "temp.file"));
		// The blob goes to the path that computeTemporaryPath already reserved with createEmpty.
		repository.write(tempPath, blob);
		return new VolatileResource(tempPath, repository, duration);
	}

	/**
	 * Creates a {@link VolatileResource} for the specified
	 * {@link SerializableObject} object, writing it to blob repository under
	 * a free path derived from the given partial path.
	 * @param object the {@link SerializableObject} object to be written on
	 * blob repository
	 * @return the {@link VolatileResource} instance
	 * @throws DataException if a data exception occurs
	 */
	public VolatileResource write(SerializableObject object) throws DataException {
		String tempPath = computeTemporaryPath(Strings2.defaultIfEmpty(path, "temp.file"));
		repository.write(tempPath, object);
		return new VolatileResource(tempPath, repository, duration);
	}
	
	/**
	 * Splits at the first "/": the text before it is the folder and the rest is the name. With
	 * base "/res" and "docs/a/b.txt" it first tries "/res/docs/a/b.txt", then
	 * "/res/docs/1/a/b.txt", "/res/docs/2/a/b.txt" and so on.
	 */
	private String computeTemporaryPath(String path) throws DataException {
		String name = path;
		String folder = path;
		int sepIndex = path.indexOf("/");
		if (sepIndex > -1) {
			folder = path.substring(0, sepIndex);
			name = path.substring(sepIndex + 1);
		} else {
			folder = "";
		}
		if (folder.startsWith("/")) {
			folder = folder.substring(1);
		}

		folder = new StringBuilder(Strings2.defaultIfEmpty(repository.getResourceBasePath(), "")).append('/').append(folder).toString();
		// With no folder the path is "/res/", so the trailing slash is dropped to avoid
		// "/res//name".
		if (folder.endsWith("/")) {
			folder = folder.substring(0, folder.length() - 1);
		}
		
		// try numbered sub-folders until the repository accepts the empty resource
		int retry = 1;
		String tempPath = folder + '/' + name;
		// There is no retry limit: the loop runs until createEmpty returns true.
		while(!repository.createEmpty(tempPath, duration)) {
			tempPath = folder + '/' + (retry++) + '/' + name;
		}
		return tempPath;
	}

}
