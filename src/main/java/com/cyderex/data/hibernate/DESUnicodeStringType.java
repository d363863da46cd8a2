/*
 * Maps a Java string to a VARCHAR column whose stored text passes through DESUnicodeCryptUtils: it
 * is encrypted on write and decrypted on read. The constructor swaps in a SQL type descriptor
 * whose binder and extractor do this conversion, which is the path Hibernate takes for ordinary
 * parameter binding and column reading. The get and set overloads wrap the same conversion around
 * the parent's string handling.
 */
package com.cyderex.data.hibernate;

import com.cyderex.data.crypto.DESUnicodeCryptUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.StringType;
import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaTypeDescriptor;
import org.hibernate.type.descriptor.sql.BasicBinder;
import org.hibernate.type.descriptor.sql.BasicExtractor;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

public class DESUnicodeStringType extends StringType {
	private static final long serialVersionUID = 6924361984909953945L;

	/**
	 * Hibernate reads and writes through the SQL type descriptor, so the column is encrypted there.
	 */
	public DESUnicodeStringType() {
		setSqlTypeDescriptor(new VarcharTypeDescriptor() {
			private static final long serialVersionUID = 1L;

			@Override
			public <X> ValueBinder<X> getBinder(final JavaTypeDescriptor<X> javaTypeDescriptor) {
				return new BasicBinder<X>(javaTypeDescriptor, this) {
					@Override
					protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options) throws SQLException {
						// The Java descriptor first turns the value into a String, which is then
						// encrypted and bound as a plain string parameter.
						st.setString(index, DESUnicodeCryptUtils.encrypt(javaTypeDescriptor.unwrap(value, String.class, options)));
					}
				};
			}

			@Override
			public <X> ValueExtractor<X> getExtractor(final JavaTypeDescriptor<X> javaTypeDescriptor) {
				return new BasicExtractor<X>(javaTypeDescriptor, this) {
					@Override
					protected X doExtract(ResultSet rs, String name, WrapperOptions options) throws SQLException {
						// Reads the stored text by column name, decrypts it, and lets the Java
						// descriptor wrap the result. A null column value is passed to decrypt as
						// is.
						return javaTypeDescriptor.wrap(DESUnicodeCryptUtils.decrypt(rs.getString(name)), options);
					}
				};
			}
		});
	}

	/**
	 * Decrypts whatever string the parent returns for the named column.
	 */
	public Object get(ResultSet rs, String name, SessionImplementor session) throws HibernateException, SQLException {
		String encryptedString = (String) super.get(rs, name, session);
		return DESUnicodeCryptUtils.decrypt(encryptedString);
	}

	/**
	 * Encrypts the value before passing it to the parent's set.
	 */
	public void set(PreparedStatement st, String value, int index, SessionImplementor session) throws HibernateException, SQLException {
		String encryptedString = DESUnicodeCryptUtils.encrypt(value);
		super.set(st, encryptedString, index, session);
	}
}
