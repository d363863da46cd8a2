/*
 * Reads one BLOB column of a stored row over plain JDBC, chosen by key, to stream its bytes,
 * measure its length or compute an MD5 hex checksum. Each public method runs inside the Hibernate
 * session's doWork and uses createStatement to build a one-row select from the Hibernate mapping
 * of the attribute's parent class. Each reads only the first row's first column. When the driver's
 * getBlob throws UnsupportedOperationException, they fall back to the column's binary stream.
 * Streams are registered with a Guava Closer, and the result set and statement are closed quietly
 * at the end.
 */
package com.cyderex.data.hibernate.persisters.lob;

import com.google.common.base.CaseFormat;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.google.common.io.Closer;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.BlobReader;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.jdbc.Work;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.JoinedSubclass;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.type.Type;

public class DefaultBlobReader implements BlobReader<HibernateSession> {
	private static final Log LOG = LogFactory.getLog(DefaultBlobReader.class);
	private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();
	/**
	 * Supplies the binary property that names the selected column and the parent class whose
	 * mapping gives the table and key.
	 */
	protected final BlobAttributeModel blobAttribute;

	public DefaultBlobReader(BlobAttributeModel attribute) {
		this.blobAttribute = attribute;
	}

	@Override
	public void read(final ClassKey key, final HibernateSession session,
			final OutputStream output) throws DataException {
		session.getWrappedSession().doWork(new Work() {
			@Override
			public void execute(Connection connection) throws SQLException {
				InputStream input = null;
				PreparedStatement stmt = null;
				ResultSet rs = null;
				Closer closer = Closer.create();
				try {
					stmt = createStatement(key, connection, session);
					rs = stmt.executeQuery();
					// With no row, or a null BLOB value, nothing is written to output.
					if (rs.next()) {
						try {
							Blob blob = rs.getBlob(1);
							if (blob != null) {
								input = blob.getBinaryStream();
							}
						} catch (UnsupportedOperationException e) {
							input = rs.getBinaryStream(1);
						}
						if (input != null) {
							input = closer.register(input);
							// The buffered wrapper is flushed after every chunk, so all bytes
							// reach output before return; neither it nor output is closed here.
							BufferedOutputStream bof = new BufferedOutputStream(
									output);
							// Copies in 8192-byte chunks until read returns -1.
							byte[] buff = new byte[8192];
							int read = input.read(buff);
							while (read != -1) {
								bof.write(buff, 0, read);
								read = input.read(buff);
								bof.flush();
							}
						}
					}
				} catch (Throwable e) {
					// Handing the failure to the Closer makes it the primary exception, so errors
					// from closing streams in the finally block are suppressed behind it; whatever
					// rethrow throws is then wrapped in SQLException.
					try {
						closer.rethrow(e);
					} catch (Throwable e2) {
						throw new SQLException(e2);
					}
				} finally {
					try {
						// The stream is closed first; the nested finally still closes the result
						// set and statement if that fails.
						closer.close();
					} catch (IOException e) {
						throw new SQLException("Unable to close input stream",
								e);
					} finally {
						closeQuietly(stmt, rs);
					}
				}
			}
		});
	}

	@Override
	public long getLength(final ClassKey key, final HibernateSession session)
			throws DataException {
		// A one-element array lets the anonymous Work pass the result back, since captured locals
		// must be effectively final; it stays 0 when there is no row or the BLOB is null.
		final long[] size = new long[1];
		session.getWrappedSession().doWork(new Work() {
			@Override
			public void execute(Connection connection) throws SQLException {
				PreparedStatement stmt = null;
				ResultSet rs = null;
				Closer closer = Closer.create();
				try {
					stmt = createStatement(key, connection, session);
					rs = stmt.executeQuery();
					if (rs.next()) {
						try {
							Blob blob = rs.getBlob(1);
							if (blob != null) {
								size[0] = blob.length();
							}
						} catch (UnsupportedOperationException e) {
							// Without getBlob, the length is counted by reading the whole stream,
							// for example chunks of 8192, 8192 and 3616 bytes give 20000.
							InputStream in = closer.register(rs
									.getBinaryStream(1));
							int read;
							byte[] buff = new byte[8192];
							read = in.read(buff);
							while (read != -1) {
								size[0] += read;
								read = in.read(buff);
							}
						}
					}
				} catch (Throwable e) {
					try {
						closer.rethrow(e);
					} catch (Throwable e2) {
						throw new SQLException(e2);
					}
				} finally {
					try {
						closer.close();
					} catch (IOException e) {
						throw new SQLException("Unable to close input stream",
								e);
					} finally {
						closeQuietly(stmt, rs);
					}
				}
			}
		});

		return size[0];
	}

	@Override
	public String getChecksum(final ClassKey key, final HibernateSession session)
			throws DataException {
		// Stays null when there is no row or the column is null.
		final String[] checksum = new String[1];
		session.getWrappedSession().doWork(new Work() {

			@Override
			public void execute(Connection connection) throws SQLException {
				PreparedStatement stmt = null;
				ResultSet rs = null;
				Closer closer = Closer.create();
				try {
					stmt = createStatement(key, connection, session);
					rs = stmt.executeQuery();
					if (rs.next()) {
						try {
							final Blob blob = rs.getBlob(1);
							if (blob != null) {
								// Wrapping the Blob in a Guava ByteSource lets Guava open, read
								// and close the stream while hashing; the result is the lowercase
								// hex form of the 16-byte digest, 32 characters.
								checksum[0] = new ByteSource() {
									@Override
									public InputStream openStream()
											throws IOException {
										// openStream may only throw IOException, so any failure to
										// get the binary stream is converted to one.
										try {
											return blob.getBinaryStream();
										} catch (Throwable t) {
											throw new IOException(
													"Cannot compute MD5 checksum on BLOB binary stream",
													t);
										}
									}
								}.hash(Hashing.md5()).toString();
							}
						} catch (UnsupportedOperationException e) {
							// The same MD5 digest, read from the column's binary stream.
							InputStream in = closer.register(rs
									.getBinaryStream(1));
							Hasher hasher = Hashing.md5().newHasher();
							byte[] buff = new byte[8192];
							int read = in.read(buff);
							while (read != -1) {
								hasher.putBytes(buff, 0, read);
								read = in.read(buff);
							}
							checksum[0] = hasher.hash().toString();
						}
					}
				} catch (Throwable e) {
					try {
						closer.rethrow(e);
					} catch (Throwable e2) {
						throw new SQLException(e2);
					}
				} finally {
					try {
						closer.close();
					} catch (IOException e) {
						throw new SQLException("Unable to close input stream",
								e);
					} finally {
						closeQuietly(stmt, rs);
					}
				}
			}
		});
		return checksum[0];
	}

	/**
	 * Selects the raw column, with no function wrapped around it.
	 */
	protected PreparedStatement createStatement(ClassKey key, Connection conn,
			HibernateSession session) throws Throwable {
		return createStatement(key, conn, session, null, null);
	}

	/**
	 * openFunction and closeFunction are spliced verbatim around the column, so a caller can
	 * select MD5(A1.col) instead of the bytes. A simple key gives SQL such as: select A1.DATA from
	 * DOCS A1 where (A1.ID = ? ).
	 */
	protected PreparedStatement createStatement(ClassKey key, Connection conn,
			HibernateSession session, String openFunction, String closeFunction)
			throws Throwable {
		HibernateDataSource dataSource = session.getDataSource();
		PersistentClass persistentClass = null;
		// A complex-derived attribute lives in its own mapped class, named as the parent bean
		// class, '_', the property name in UpperCamel, then "Bean": parent com.x.Doc with property
		// fileContent maps to com.x.Doc_FileContentBean.
		if (blobAttribute.isComplexDerived()) {
			String derClassName =
					blobAttribute.getParentClass().getBeanClass().getName()
							+ '_'
							+ CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL,
									blobAttribute.getPropertyName()) + "Bean";
			persistentClass = dataSource.getPersistentClass(derClassName);
		} else {
			persistentClass =
					dataSource.getPersistentClass(blobAttribute.getParentClass()
							.getBeanClass().getName());
		}
		Dialect dialect = dataSource.getDialect();
		Property blobProperty =
				persistentClass.getProperty(blobAttribute
						.getBlobBinaryPropertyName());
		// Only the first column of the binary property is selected.
		Column blobColumn =
				(Column) blobProperty.getColumnIterator().next();
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		if (openFunction != null) {
			sql.append(openFunction);
		}
		sql.append("A1.").append(blobColumn.getQuotedName(dialect));
		if (closeFunction != null) {
			sql.append(closeFunction);
		}
		sql.append(" from ").append(getQualifiedTable(persistentClass, dialect))
				.append(" A1");
		sql.append(" where (");
		Map<AttributeModel, Type> propertyTypes = new HashMap<AttributeModel, Type>();
		// Each key column adds "A1.col = ? ", joined by " and ", so two key columns give two
		// placeholders.
		if (key.isComposite()) {
			Iterator<?> columnIterator = persistentClass.getKey()
					.getColumnIterator();
			while (columnIterator.hasNext()) {
				Column keyColumn = (Column) columnIterator.next();
				sql.append("A1.").append(keyColumn.getQuotedName(dialect))
						.append(" = ? ");
				if (columnIterator.hasNext()) {
					sql.append(" and ");
				}
			}
			List<AttributeModel> keyAttributes = key.getKeyAttributes();
			// For a joined subclass the key types are read from the root class. Key attributes are
			// paired with key columns by position, so key.getKeyAttributes() must follow the
			// mapped column order.
			PersistentClass keyClass =
					persistentClass instanceof JoinedSubclass ? persistentClass
							.getRootClass() : persistentClass;
			int index = 0;
			columnIterator = keyClass.getKey().getColumnIterator();
			while (columnIterator.hasNext()) {
				Column keyColumn = (Column) columnIterator.next();
				AttributeModel keyAttribute = keyAttributes.get(index++);
				propertyTypes.put(keyAttribute, keyColumn.getValue().getType());
			}
		} else {
			Column keyColumn = (Column) persistentClass.getKey()
					.getColumnIterator().next();
			sql.append("A1.").append(keyColumn.getQuotedName(dialect))
					.append(" = ? ");
			// With a single key column, the key's whole Hibernate type is used for its one
			// attribute.
			propertyTypes.put(key.getKeyAttribute(), persistentClass.getKey()
					.getType());
		}
		sql.append(')');
		if (DEBUG_ENABLED) {
			LOG.debug(sql);
		}
		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		// Binds each key value with the Hibernate type recorded above, positions counting from 1
		// in key attribute order, matching the placeholder order.
		int pos = 1;
		for (AttributeModel attribute : key.getKeyAttributes()) {
			propertyTypes.get(attribute).nullSafeSet(stmt, key.get(attribute),
					pos, (SessionImplementor) session.getWrappedSession());
			++pos;
		}
		return stmt;
	}

	/**
	 * Prefixes the quoted schema only when the mapping sets a non-blank one, e.g. SALES.DOCS
	 * rather than DOCS.
	 */
	private static String getQualifiedTable(PersistentClass persistentClass,
			Dialect dialect) {
		String schema = persistentClass.getTable().getSchema();
		if (Strings2.isBlank(schema)) {
			return persistentClass.getTable().getQuotedName(dialect);
		} else {
			return persistentClass.getTable().getQuotedSchema(dialect) + '.'
					+ persistentClass.getTable().getQuotedName(dialect);
		}
	}

	/**
	 * Closes the result set before its statement and swallows any failure, so cleanup cannot
	 * replace the outcome of the work.
	 */
	protected static void closeQuietly(PreparedStatement stmt, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Throwable e) {
				// Do nothing
			}
		}
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Throwable e) {
				// Do nothing
			}
		}
	}
}
