/*
 * Sets a bean property to a JDBC Clob made by Hibernate's LOB creator from the wrapped Clob's
 * reader and length. A null value still yields a Clob, built from an empty StringReader with
 * length 0, because getLength returns 0 for null. postUpdate does nothing.
 */
package com.cyderex.data.hibernate.persisters.lob;

import com.cyderex.data.DataException;
import com.cyderex.data.clob.Clob;
import com.cyderex.data.ds.persisters.ClobPersister;
import com.cyderex.data.hibernate.HibernateSession;

import java.io.Reader;
import java.io.StringReader;

import org.hibernate.Hibernate;

public class DefaultClobPersister extends AbstractLobPersister
		implements
			ClobPersister<HibernateSession> {

	public DefaultClobPersister(String property, Clob value) {
		super(property, value);
	}

	@Override
	public void update(Object bean, HibernateSession session)
			throws DataException {
		Reader reader = getReader();
		if (reader == null) {
			reader = new StringReader("");
		}
		java.sql.Clob clob = Hibernate.getLobCreator(session.getWrappedSession())
				.createClob(reader, getLength());
		setProperty(bean, property, clob);
	}

	@Override
	public void postUpdate(Object bean, HibernateSession session)
			throws DataException {
	}

}
