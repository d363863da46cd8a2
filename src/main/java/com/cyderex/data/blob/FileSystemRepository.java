/*
 * Stores repository resources as files under one local folder, configured from an XML element with
 * an id, a location and an optional resourcePath. Every method that takes a path resolves it
 * through getFile, which maps "" and "/" to the folder itself and rejects paths whose canonical
 * form lies outside the folder. Resources are usually created empty by createEmpty, then filled by
 * write or copy, listed as FileResource entries and removed by delete, which can clear whole
 * folder trees. startSession and endSession do nothing, and transactions come from
 * DefaultBlobRepositoryTransaction.
 */
package com.cyderex.data.blob;

import com.google.common.hash.Hashing;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.cyderex.data.DataException;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Duration;
import com.cyderex.data.tx.BlobRepositoryTransaction;
import com.cyderex.data.tx.DefaultBlobRepositoryTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.dom4j.Element;

public class FileSystemRepository implements BlobRepository {
	
	private final String id;
	private final File folder;
	private final String resourcePath;

	public FileSystemRepository(Element descr, DomainModel domain) {
		this.id = descr.attributeValue("id");
		// Without a location attribute the repository lives in the process's working directory.
		this.folder = new File(descr.attributeValue("location", "."));
		this.resourcePath = descr.attributeValue("resourcePath", null);
		if (resourcePath != null) {
			// Creating the resourcePath folder with mkdirs also creates the repository folder
			// above it.
			new File(folder, resourcePath).mkdirs();
		} else {
			this.folder.mkdirs();
		}
	}

	/* (non-Javadoc)
	 * @see com.cyderex.data.blob.BlobRepository#getId()
	 */
	@Override
	public String getId() {
		return id;
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.data.blob.BlobRepository#startSession()
	 */
	public void startSession() throws DataException {
		
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.data.blob.BlobRepository#endSession()
	 */
	public void endSession() throws DataException {
		
	}
	
	public File getFile(String path) {
		if (path == null) {
			throw new IllegalArgumentException("Invalid null path");
		}
		if ("/".equals(path) || "".equals(path)) {
			return folder;
		} else {
			// A leading slash in path still resolves under the folder, e.g. "/a/x.png" becomes
			// folder/a/x.png.
			File file = new File(folder, path);
			// The canonical-path check resolves ".." and symbolic links, so a path such as
			// "../other/x" is rejected.
			if (!isWithinFolder(file)) {
				throw new IllegalArgumentException("Invalid path outside repository folder: " + path);
			}
			return file;
		}
	}
	
	private boolean isWithinFolder(File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			// Adding the separator keeps a base of "/data/repo" from accepting "/data/repo2/x".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be canonicalised counts as outside the folder, so getFile throws
			// for it.
			return false;
		}
	}
	
	@Override
	public InputStream getInputStream(String path) throws DataException {
		File file = getFile(path);
		if (file.exists()) {
			try {
				return new FileInputStream(file);
			} catch (Exception e) {
				throw new DataException("An error occured opening input stream on file " + file, e); 
			}
		}
		// A missing resource gives null rather than an exception.
		return null;
	}

	@Override
	public boolean exists(String path) throws DataException {
		// An IllegalArgumentException from getFile for an outside path passes through here
		// unwrapped.
		return getFile(path).exists();
	}

	@Override
	public boolean createEmpty(String path, Duration duration) throws DataException {
		try {
			File file = getFile(path);
			// Returning false for an existing resource is how callers such as
			// computeVersionedResource learn that a name is taken.
			if (file.exists() || file.isDirectory()) {
				return false; // Resource already exists
			} else {
				File dir = file.getParentFile();
				// mkdirs returns false both on failure and when the directory already exists, so
				// only a directory still missing afterwards is an error.
				if (!dir.mkdirs()) {
					if (!dir.exists()) {
						String permissions = new StringBuilder().append("read:").append(dir.canRead()).append(", write:").append(dir.canWrite()).toString();
						throw new DataException(new StringBuilder().append("Unable to create directory '").append(dir).append("' (").append(permissions).append(") ").toString());
					}
				}
				if (file.createNewFile()) {
					if (duration != null && duration.isVolatile()) {
						// deleteOnExit removes the file only when the JVM exits normally.
						file.deleteOnExit();
					}
					return true;
				} else {
					// createNewFile returning false while the file exists means another caller
					// created it in between, which is treated as "already exists".
					if (!file.exists()) {
						String permissions = new StringBuilder().append("read:").append(file.canRead()).append(", write:").append(file.canWrite()).toString();
						throw new DataException(new StringBuilder().append("Unable to create file '").append(file).append("' (").append(permissions).append(") ").toString());
					}
					return false; // Resource already exists
				}
			}
		} catch (Exception e) {
			// The DataExceptions thrown above land here too and become the cause of this one.
			throw new DataException(new StringBuilder().append("Unable to create empty resource ").append(path).toString(), e);
		}
	}

	@Override
	public void copy(String path, String targetPath) throws DataException {
		File source = getFile(path);
		// A missing source makes copy a silent no-op.
		if (!source.exists()) {
			return;
		}
		File target = getFile(targetPath);
		try {
			// Guava's Files.copy replaces the target's contents.
			Files.copy(source, target);
		} catch (Exception e) {
			throw new DataException(new StringBuilder().append("Unable to copy resource ").append(path).append(" to ").append(targetPath).toString(), e);
		}
	}
	
	@Override
	public void write(String path, Blob blob) throws DataException {
		// A null blob, or the blob of this very resource, writes nothing.
		if (blob == null || blob.equals(BlobFactory.newRepositoryBlob(this, path))) return;
		// The bytes are written by the serializer that BlobSerializer.of returns for this blob.
		BlobSerializer.of(blob).writeTo(getFile(path));
	}

	@Override
	public void write(String path, SerializableObject object) throws DataException {
		// A null object leaves the file untouched.
		if (object == null) return;
		File file = getFile(path);
		Closer closer = Closer.create();
		try {
			OutputStream out = closer.register(new FileOutputStream(file));
			object.write(out);
		} catch (Throwable e) {
			try {
				// Errors are not caught by the Exception handler below and propagate unchanged;
				// other throwables become a DataException.
				closer.rethrow(e);
			} catch (Exception ex) {
				throw new DataException(new StringBuilder().append("Unable to write object '").append(object).append("' to file '").append(file).append("'").toString(), ex);
			}
		} finally {
			try {
				closer.close();
			} catch (IOException e) {
				throw new DataException("Unable to close streams", e);
			}
		}
	}

	/**
	 * Deletes a folder depth-first without recursion: a directory is popped once it is empty, or
	 * once its children have been tried. A symbolic link is deleted itself, never followed. Only
	 * the outcome of the last delete is returned, which is the root folder's.
	 */
	@Override
	public boolean delete(String path) throws DataException {
		File file = getFile(path);
		// Both "" and "/" resolve to the repository folder, so this branch can remove the whole
		// repository, folder included.
		if (file.isDirectory()) {
			Stack<File> stack = new Stack<File>();
			stack.push(file);
			Set<File> expanded = new HashSet<File>();
			boolean lastDeleteOutcome = false;
			// Example: root holding file a and folder s with file b. Root is expanded and a and s
			// are pushed; s is expanded and b is pushed; b, then s, then a are deleted; finally
			// root is deleted and its outcome is returned.
			while (!stack.isEmpty()) {
				// A symbolic link to a directory takes the else branch, so only the link is
				// removed.
				if (stack.lastElement().isDirectory() && !java.nio.file.Files.isSymbolicLink(stack.lastElement().toPath())) {
					File[] children = stack.lastElement().listFiles();
					// A null listing, which listFiles returns on an I/O error, is handled like an
					// empty folder; so is a folder whose children were already tried.
					if (children == null || children.length == 0 || !expanded.add(stack.lastElement())) {
						lastDeleteOutcome = stack.pop().delete();
					} else {
						// Children go above their directory on the stack and are handled first.
						// Because the directory is now in expanded, it is popped and deleted on
						// its next visit even if a child could not be removed.
						for (File child : children) {
							stack.push(child);
						}
					}
				} else {
					lastDeleteOutcome = stack.pop().delete();
				}
			}
			return lastDeleteOutcome;
		} else {
			// Covers plain files and missing paths; File.delete returns false when nothing is
			// there.
			return file.delete();
		}
	}

	@Override
	public BlobRepositoryTransaction createTransaction(String id) throws DataException {
		return new DefaultBlobRepositoryTransaction(id, this);
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.data.blob.BlobRepository#getResourceBasePath()
	 */
	@Override
	public String getResourceBasePath() {
		return resourcePath;
	}
	
	public String toString() {
		return new StringBuilder().append(getClass().getName()).append('[').append(folder).append(']').toString();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.data.blob.BlobRepository#list(java.lang.String)
	 */
	@Override
	public List<? extends Resource> list(String path) throws DataException {
		File file = getFile(path);
		if (file.isDirectory()) {
			List<FileResource> resources = new ArrayList<FileResource>();
			// The prefix gives exactly one slash before each child, so "docs" and "docs/" both
			// yield "docs/a.png".
			String pathPrefix = (path.endsWith("/")) ? path : (path + "/");
			File[] children = file.listFiles();
			if (children == null) {
				throw new DataException(new StringBuilder().append("Unable to list folder '").append(file).append("'").toString());
			}
			for (File child : children) {
				resources.add(new FileResource(new StringBuilder().append(pathPrefix).append(child.getName()).toString(), child, this)); 
			}
			return resources;
		} else {
			// A missing path also ends here, since isDirectory is false for it.
			throw new UnsupportedOperationException(new StringBuilder().append("The path '").append(path).append("' does not denotes a valid folder").toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.cyderex.data.blob.BlobRepository#getResource(java.lang.String)
	 */
	@Override
	public Resource getResource(String path) throws DataException {
		File file = getFile(path);
		if (file.exists()) {
			// The resource keeps the path as the caller gave it, not a canonical form.
			return new FileResource(path, file, this);
		} else {
			return null;
		}
	}
	
	private static class FileResource implements BlobRepository.Resource {
		
		private final String path;
		private final File file;
		private final BlobRepository repository; 
		
		FileResource(String path, File file, BlobRepository repository) {
			if (path == null) {
				throw new IllegalArgumentException("Invalid null 'path' parameter");
			}
			if (file == null) {
				throw new IllegalArgumentException("Invalid null 'file' parameter");
			}
			if (repository == null) {
				throw new IllegalArgumentException("Invalid null 'repository' parameter");
			}
			// The trailing slash is dropped so "docs/" and "docs" produce equal resources.
			this.path = (path.endsWith("/")) ? path.substring(0, path.length() - 1) : path;
			this.file = file;
			this.repository = repository;
		}

		@Override
		public String getName() {
			return file.getName();
		}
		
		@Override
		public String getPath() {
			return path;
		}

		@Override
		public long getLastModified() {
			return file.lastModified();
		}

		@Override
		public long getLength() {
			// -1 marks a folder, which has no content length.
			if (file.isDirectory()) return -1; 
			return file.length();
		}
		
		@Override
		public String getChecksum() throws DataException {
			if (file.exists()) {
				try {
					// The checksum is the MD5 digest as a lowercase hex string.
					return Files.hash(file, Hashing.md5()).toString();
				} catch (Throwable e) {
					throw new DataException(new StringBuilder().append("Unable to compute checksum for ").append(file).toString());
				}
			} else {
				// Null means the file no longer exists.
				return null;
			}
		}

		@Override
		public boolean isFile() {
			return file.isFile();
		}

		@Override
		public BlobRepository getRepository() {
			return repository;
		}
		
		public String toString() {
			return new StringBuilder().append(path).append("[file:").append(file).append("][type:").append(isFile() ? "FILE" : "FOLDER").append("]").toString();
		}
		
		public int hashCode() {
			// Equal resources share the same repository object and path, so they also get the same
			// hash.
			return repository.getId().hashCode() ^ path.hashCode();
		}
		
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj instanceof FileResource) {
				// Repositories are compared by identity, so the same path in two repository
				// objects with the same id gives unequal resources.
				if (repository == ((FileResource) obj).repository && path.equals(((FileResource) obj).path)) {
					return true;
				} else {
					return false;
				}
			} else {
				// Object.equals is identity, which already failed above, so any other type is
				// unequal.
				return super.equals(obj);
			}
		}
		
	}
	
}
