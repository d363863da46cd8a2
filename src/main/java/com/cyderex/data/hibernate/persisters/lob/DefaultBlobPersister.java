/*
 * Copies the wrapped Blob into a bean property as a JDBC Blob made by Hibernate's LOB creator for
 * the session, or sets the property to null when there is no content. All the work happens in
 * update; postUpdate does nothing.
 */
package com.cyderex.data.hibernate.persisters.lob;

import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.ds.persisters.BlobPersister;
import com.cyderex.data.hibernate.HibernateSession;

import java.io.InputStream;

import org.hibernate.Hibernate;

public class DefaultBlobPersister extends AbstractLobPersister
		implements
			BlobPersister<HibernateSession> {

	public DefaultBlobPersister(String property, Blob value) {
		super(property, value);
	}

	@Override
	public void update(Object bean, HibernateSession session)
			throws DataException {
		InputStream inStream = getInputStream();
		if (inStream != null) {
			try {
				// The length comes from getLength, which clamps negatives to zero and casts to
				// int, so the creator is told 0 for a value reporting -1.
				java.sql.Blob blob = Hibernate.getLobCreator(session
						.getWrappedSession())
						.createBlob(inStream, getLength());
				setProperty(bean, property, blob);
			} catch (Exception e) {
				throw new DataException(e);
			}
		} else {
			setProperty(bean, property, null);
		}
	}

	@Override
	public void postUpdate(Object bean, HibernateSession session)
			throws DataException {
	}

}
