/*
 * Reads one BLOB attribute value, picked out by a key, from the attribute's data source, using the
 * blob reader that the data source creates for that attribute. Each public method gets a session,
 * preferring the data source's context session and otherwise opening one. It then asks the reader
 * for the content, length or checksum and closes the session in a finally block. Content is first
 * copied in full into a temp file, so callers get a stream on that file and never on the data
 * source.
 */
package com.cyderex.data.blob;

import com.google.common.base.Strings;
import com.google.common.io.Closer;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.LobAwareDataSource;
import com.cyderex.data.ds.persisters.BlobReader;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.query.ClassKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class DataSourceBlobReader {
	
	private final BlobAttributeModel attribute;
	private final ClassKey key;
	private final LobAwareDataSource dataSource;
	private final BlobReader<DataSourceSession> reader;
	
	public DataSourceBlobReader(BlobAttributeModel attribute, ClassKey key) throws DataException {
		this.attribute = attribute;
		this.key = key;
		// The registry result is cast, so the attribute's data source must be a LobAwareDataSource
		// or the constructor fails with a ClassCastException.
		dataSource = (LobAwareDataSource) DataSourceRegistry.getDataSource(attribute.getParentClass().getDataSourceModel());
		@SuppressWarnings("unchecked")
		BlobReader<DataSourceSession> blobReader = (BlobReader<DataSourceSession>) dataSource.createBlobReader(attribute);
		reader = blobReader;
	}
	
	public InputStream getInputStream() throws DataException {
		File tempFile = null;
		try {
			// The content is copied into a temp file named after the attribute id, padded to the
			// three characters a prefix needs, so the returned stream stays readable after the
			// session below is closed.
			tempFile = File.createTempFile(Strings.padEnd(attribute.getId(), 3, '_'), "temp");
			DataSourceSession session = null;
			// The Closer owns the temp file's output stream, so the stream is closed in the
			// finally block whether the read succeeds or fails.
			Closer closer = Closer.create();
			try {
				session = getDataSourceSession();
				OutputStream out = closer.register(new FileOutputStream(tempFile));
				// The reader writes the whole BLOB into the temp file before anything is returned,
				// so a large value takes its full size on disk.
				reader.read(key, session, out);
			} catch (Throwable e) {
				try {
					// Recording the failure with the Closer before rethrowing lets it take
					// precedence over errors raised while closing the stream.
					closer.rethrow(e);
				} catch (Throwable e2) {
					throw new DataException("Unable to create temp file", e2);
				}
			} finally {
				if (session != null) {
					try {
						// Errors while closing the session are ignored, so they cannot replace the
						// result or the exception of the read.
						session.close();
					} catch (Throwable e) {}
				}
				try {
					closer.close();
				} catch (Throwable e) {
					throw new DataException("Unable to close output stream", e);
				}
			}
			// the temp file is removed once the returned stream is closed
			return new DeleteOnCloseFileInputStream(tempFile);
		} catch (Throwable e) {
			// A failed read leaves no temp file behind.
			if (tempFile != null) {
				tempFile.delete();
			}
			throw new DataException("Unable to read data-source BLOB", e);
		}
	}
	
	public long getLength() throws DataException {
		DataSourceSession session = null;
		try {
			session = getDataSourceSession();
			// The length comes from the reader directly, with no temp file involved.
			return reader.getLength(key, session);
		} catch (Throwable e) {
			throw new DataException("Unable to compute data-source BLOB length", e);
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (Throwable e) {}
			}
		}
	}
	
	public String getChecksum() throws DataException {
		DataSourceSession session = null;
		try {
			session = getDataSourceSession();
			// As with the length, the reader computes the checksum inside this method's session.
			return reader.getChecksum(key, session);
		} catch (Throwable e) {
			throw new DataException("Unable to compute data-source BLOB checksum", e);
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (Throwable e) {}
			}
		}
	}
	
	/**
	 * A failure to get the context session or to open a session is reported with the data source
	 * id, so callers can tell which source could not be reached.
	 */
	private DataSourceSession getDataSourceSession() throws DataException {
		try {
			DataSourceSession session = dataSource.getContextSession();
			if (session != null) return session;
			return dataSource.openSession();
		} catch (Throwable e) {
			throw new DataException("Unable to locate session for data source " + dataSource.getId(), e);
		}
	}
	
}
