/*
 * Applies the same two-phase scheme to character data. update sets a placeholder Clob only when
 * there is a value; postUpdate refreshes the bean and writes the reader's characters into the
 * character stream of the Clob loaded from the row. With a null value the property is left as it
 * is and postUpdate returns at once. The placeholder is a one-space Clob from Hibernate's LOB
 * creator, or oracle.sql.CLOB.empty_lob() called by reflection when that fails or the session is
 * null.
 */
package com.cyderex.data.hibernate.persisters.lob;

import com.google.common.io.Closer;
import com.cyderex.data.Arrays;
import com.cyderex.data.DataException;
import com.cyderex.data.clob.Clob;
import com.cyderex.data.ds.persisters.ClobPersister;
import com.cyderex.data.hibernate.HibernateSession;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;

import org.hibernate.Hibernate;
import org.hibernate.engine.jdbc.WrappedClob;

public class OracleClobPersister extends DefaultClobPersister implements ClobPersister<HibernateSession> {

	public OracleClobPersister(String property, Clob value) {
		super(property, value);
	}

	@Override
	public void update(Object bean, HibernateSession session) throws DataException {
		if (value != null) {
			setProperty(bean, property, getEmptyClob(session));
		}
	}

	@Override
	public void postUpdate(Object bean, HibernateSession session) throws DataException {
		Reader reader = getReader();
		if (reader == null) {
			return;
		}
		// The refresh loads the row's Clob in place of the placeholder set by update.
		session.getWrappedSession().refresh(bean);
		Object clob = getProperty(bean, property);
		// A Hibernate WrappedClob is unwrapped so the driver's Clob getter can be reached.
		if (clob instanceof WrappedClob) {
			clob = ((WrappedClob) clob).getWrappedClob();
		}
		Closer closer = Closer.create();
		try {
			// PropertyUtils calls getCharacterOutputStream() on the Clob; a null writer skips both
			// writing and flush.
			Writer writer = closer.register((Writer) getProperty(clob, "characterOutputStream"));
			char[] buffer = new char[2048];
			if (writer != null) {
				int length = -1;
				try {
					// Copies the text in 2048-character chunks, then flushes the session.
					while ((length = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, length);
					}
					session.flush();
					return;
				} catch (Throwable e) {
					try {
						// The failure becomes the Closer's primary exception and is reported as a
						// DataException naming the property and bean class.
						closer.rethrow(e);
					} catch (Exception e2) {
						throw new DataException(
								"Unable to post-update property " + property + " on bean " + bean.getClass(),
								e2);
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
	 * Retrieve an empty CLOB
	 * 
	 * @return the empty CLOB
	 * @throws DataException
	 */
	private java.sql.Clob getEmptyClob(HibernateSession session) throws DataException {
		// Same order as for BLOBs: the LOB creator first, then reflection; if both fail, the first
		// error is the cause.
		if (session != null) {
			try {
				return Hibernate.getLobCreator(session.getWrappedSession()).createClob(" ");
			} catch (Throwable e) {
				try {
					return getEmptyClob();
				} catch (Exception e1) {
					throw new DataException("Unable to create the empty CLOB", e);
				}
			}
		}
		return getEmptyClob();
	}

	/**
	 * Retrieve an empty CLOB
	 * 
	 * @return the empty CLOB
	 * @throws DataException
	 */
	private java.sql.Clob getEmptyClob() throws DataException {
		try {
			// The class and method are resolved by name at run time; any failure is wrapped in a
			// DataException with its cause.
			Class<?> oracleCLOB = Class.forName("oracle.sql.CLOB");
			Method emptyLobMethod = oracleCLOB.getMethod("empty_lob", Arrays.EMPTY_CLASS_ARRAY);
			return (java.sql.Clob) emptyLobMethod.invoke(null, Arrays.EMPTY_OBJECT_ARRAY);
		} catch (Throwable e) {
			throw new DataException("Unable to invoke 'oracle.sql.Clob.empty_lob()'", e);
		}
	}
}
