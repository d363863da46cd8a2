/*
 * Stores the CLOB as a plain String in the bean property rather than as a LOB. update reads a
 * Clob's whole text into memory, converts any other non-null value with toString and passes null
 * through unchanged. It then sets the property through Beans instead of the base class
 * setProperty. postUpdate does nothing.
 */
package com.cyderex.data.hibernate.persisters.lob;

import com.google.common.io.CharStreams;
import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.clob.Clob;
import com.cyderex.data.ds.persisters.ClobPersister;
import com.cyderex.data.hibernate.HibernateSession;

import java.io.IOException;

public class FakeClobPersister extends AbstractLobPersister
		implements
			ClobPersister<HibernateSession> {

	public FakeClobPersister(String property, Clob value) {
		super(property, value);
	}

	@Override
	public void update(Object bean, HibernateSession session)
			throws DataException {
		Object valueToSet = value;
		if (value instanceof Clob) {
			// The property is a plain text column standing in for the CLOB, so it gets the text.
			try {
				valueToSet = CharStreams.toString(((Clob) value).createReader());
			} catch (IOException e) {
				throw new DataException(e);
			}
		} else if (value != null) {
			valueToSet = value.toString();
		}
		Beans.setProperty(bean, property, valueToSet);
	}

	@Override
	public void postUpdate(Object bean, HibernateSession session)
			throws DataException {
	}

}
