package com.cyderex.data.hibernate;

import com.cyderex.data.crypto.DESUnicodeCryptUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.StringType;

public class DESUnicodeStringType extends StringType {
	private static final long serialVersionUID = 6924361984909953945L;

	public Object get(ResultSet rs, String name, SessionImplementor session) throws HibernateException, SQLException {
		String encryptedString = (String) super.get(rs, name, session);
		return DESUnicodeCryptUtils.decrypt(encryptedString);
	}

	public void set(PreparedStatement st, String value, int index, SessionImplementor session) throws HibernateException, SQLException {
		String encryptedString = DESUnicodeCryptUtils.encrypt(value);
		super.set(st, encryptedString, index, session);
	}
}
