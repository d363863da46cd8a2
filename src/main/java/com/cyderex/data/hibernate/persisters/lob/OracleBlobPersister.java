/*
 * Writes BLOB content in two phases. update only puts a placeholder Blob into the property, so the
 * row can be saved; postUpdate then refreshes the bean from the database and streams the real
 * bytes into the Blob that comes back. When the value has no content, postUpdate sets the
 * placeholder again and updates the bean instead. The placeholder comes from Hibernate's LOB
 * creator or, if that fails or there is no session, from oracle.sql.BLOB.empty_lob() called by
 * reflection.
 */
package com.cyderex.data.hibernate.persisters.lob;

import com.google.common.io.Closer;
import com.cyderex.data.Arrays;
import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.ds.persisters.BlobPersister;
import com.cyderex.data.hibernate.HibernateSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.hibernate.Hibernate;
import org.hibernate.engine.jdbc.WrappedBlob;

/**
 * BLOB persister implementation for Oracle dialects
 */
public class OracleBlobPersister extends DefaultBlobPersister
		implements
			BlobPersister<HibernateSession> {

	public OracleBlobPersister(String property, Blob value) {
		super(property, value);
	}

	@Override
	public void update(Object bean, HibernateSession session)
			throws DataException {
		setProperty(bean, property, getEmptyBlob(session));
	}

	@Override
	public void postUpdate(Object bean, HibernateSession session)
			throws DataException {
		InputStream inputStream = getInputStream();
		if (inputStream == null) {
			setProperty(bean, property, getEmptyBlob(session));
			session.getWrappedSession().update(bean);
			return;
		}
		// The refresh replaces the placeholder with the Blob loaded from the row, which is what
		// the bytes are written into.
		session.getWrappedSession().refresh(bean);
		Object blob = getProperty(bean, property);
		// A Hibernate WrappedBlob is unwrapped to reach the driver's Blob, which exposes
		// binaryOutputStream.
		if (blob instanceof WrappedBlob) {
			blob = ((WrappedBlob) blob).getWrappedBlob();
		}
		if (blob == null) {
			return;
		}
		Closer closer = Closer.create();
		try {
			// PropertyUtils reads binaryOutputStream through a getBinaryOutputStream() getter;
			// when it returns null nothing is written and there is no flush.
			OutputStream outStream = closer.register((OutputStream) getProperty(blob,
					"binaryOutputStream"));
			byte[] buffer = new byte[2048];
			if (outStream != null) {
				int length = -1;
				try {
					// Copies the content in 2048-byte chunks.
					while ((length = inputStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, length);
					}
					// The session is flushed only after every byte has been written.
					session.flush();
					return;
				} catch (Throwable e) {
					try {
						// The failure becomes the Closer's primary exception and is reported as a
						// DataException naming the property and bean class.
						closer.rethrow(e);
					} catch (Exception e2) {
						throw new DataException(
								"Unable to post-update property " + property + " on bean "
										+ bean.getClass(), e2);
					}
				}
			}
		} finally {
			try {
				closer.close();
			} catch (Throwable e) {
				// Do nothing
			}
		}
	}

	/**
	 * Retrieve an empty BLOB
	 * 
	 * @return the empty BLOB
	 * @throws DataException
	 */
	private java.sql.Blob getEmptyBlob(HibernateSession session) throws DataException {
		// The session's LOB creator is tried first and the reflective call second; if both fail,
		// the LOB creator's error is the cause.
		if (session != null) {
			try {
				return Hibernate.getLobCreator(session.getWrappedSession()).createBlob(
						new byte[1]);
			} catch (Throwable e) {
				try {
					return getEmptyBlob();
				} catch (Exception e1) {
					throw new DataException("Unable to create the empty BLOB", e);
				}
			}
		}
		return getEmptyBlob();
	}

	/**
	 * Retrieve an empty BLOB
	 * 
	 * @return the empty BLOB
	 * @throws DataException
	 */
	private java.sql.Blob getEmptyBlob() throws DataException {
		try {
			// The static method is looked up by name at run time, so the driver class must be on
			// the classpath; any failure becomes a DataException.
			Class<?> oracleBLOB = Class.forName("oracle.sql.BLOB");
			Method emptyLobMethod = oracleBLOB.getMethod("empty_lob",
					Arrays.EMPTY_CLASS_ARRAY);
			return (java.sql.Blob) emptyLobMethod.invoke(null, Arrays.EMPTY_OBJECT_ARRAY);
		} catch (Throwable e) {
			throw new DataException("Unable to invoke 'oracle.sql.Blob.empty_lob()'");
		}
	}
}
