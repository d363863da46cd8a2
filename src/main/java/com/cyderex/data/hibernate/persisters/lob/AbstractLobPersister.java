package com.cyderex.data.hibernate.persisters.lob;

import com.google.common.io.Closer;
import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.clob.Clob;
import com.cyderex.data.ds.persisters.LobPersister;
import com.cyderex.data.hibernate.HibernateSession;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Super class for LOB persisters
 */
public abstract class AbstractLobPersister implements LobPersister<HibernateSession> {
	/**
	 * Name of the bean property that receives the LOB.
	 */
	protected final String property;
	protected final Object value;
	/**
	 * Owns every stream and reader returned by getInputStream and getReader; they stay open until
	 * dispose is called.
	 */
	protected Closer closer = Closer.create();

	protected AbstractLobPersister(String property, Object value) {
		this.property = property;
		this.value = value;
	}

	@Override
	public void dispose() throws DataException {
		try {
			// Close failures are swallowed, so dispose never throws despite its signature.
			closer.close();
		} catch (Exception e) {
			// Do nothing
		}
	}

	/**
	 * Return the {@link InputStream} to the LOB content, or null if the LOB
	 * content is null
	 * 
	 * @return the {@link InputStream}, or null if the LOB content is null
	 * @throws DataException
	 */
	protected InputStream getInputStream() throws DataException {
		if (value == null) {
			return null;
		}
		InputStream input = null;
		if (value instanceof Blob)
			input = ((Blob) value).getInputStream();
		else if (value instanceof Clob)
			input = ((Clob) value).openInputStream();
		// A Blob or Clob may yield a null stream; the result is then null, the same as for a null
		// value.
		if (input != null) {
			return closer.register(input);
		}
		return null;
	}

	/**
	 * Return the {@link Reader} for the LOB content
	 * 
	 * @return the {@link Reader} for the LOB content, or null if the LOB
	 *         content is null
	 * @throws DataException
	 */
	protected Reader getReader() throws DataException {
		if (value == null) {
			return null;
		}
		if (value instanceof Clob) {
			return closer.register(((Clob) value).createReader());
		} else if (value instanceof Blob) {
			// No charset is given, so the bytes are decoded with the platform default charset.
			return closer.register(new InputStreamReader(((Blob) value).getInputStream()));
		}
		// A value that is neither Clob nor Blob gives null.
		return null;
	}

	/**
	 * Return the length of the LOB content
	 * 
	 * @return the length of the LOB content
	 * @throws DataException
	 */
	protected int getLength() throws DataException {
		// A negative length is clamped to 0; a null value or any other type also gives 0.
		if (value instanceof Blob) {
			return (int) Math.max(0, ((Blob) value).getLength());
		} else if (value instanceof Clob) {
			return (int) Math.max(0, ((Clob) value).getLength());
		}
		return 0;
	}

	/**
	 * Set a bean property
	 * 
	 * @param bean
	 * @param propName
	 * @param value
	 * @throws DataException
	 */
	protected void setProperty(Object bean, String propName, Object value) throws DataException {
		try {
			PropertyUtils.setProperty(bean, propName, value);
		} catch (Exception e) {
			throw new DataException("Unable to set bean property " + propName + '=' + value + " of bean "
					+ bean.getClass(), e);
		}
	}

	/**
	 * Get a bean property
	 * 
	 * @param bean
	 * @param propName
	 * @return the property value
	 * @throws DataException
	 */
	protected Object getProperty(Object bean, String propName) throws DataException {
		try {
			return PropertyUtils.getProperty(bean, propName);
		} catch (Exception e) {
			throw new DataException("Unable to get bean property " + propName + " of bean " + bean, e);
		}
	}
}
