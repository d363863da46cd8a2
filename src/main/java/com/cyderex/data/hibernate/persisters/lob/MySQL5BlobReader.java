/*
 * Computes the checksum inside the database instead of streaming the bytes to the client.
 * getChecksum reuses the parent's statement builder with the column wrapped in MD5( ), so only the
 * digest string comes back; reading and length are inherited unchanged.
 */
package com.cyderex.data.hibernate.persisters.lob;

import com.cyderex.data.DataException;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.query.ClassKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.jdbc.Work;

/**
 * MySQL 5 BLOB reader computing the checksum with the database MD5 function
 */
public class MySQL5BlobReader extends DefaultBlobReader {

	public MySQL5BlobReader(BlobAttributeModel attribute) {
		super(attribute);
	}

	@Override
	public String getChecksum(final ClassKey key, final HibernateSession session)
			throws DataException {
		final String[] checksum = new String[1];
		session.getWrappedSession().doWork(new Work() {

			@Override
			public void execute(Connection connection) throws SQLException {
				PreparedStatement stmt = null;
				ResultSet rs = null;
				try {
					// Yields SQL such as: select MD5(A1.DATA) from DOCS A1 where (A1.ID = ? ).
					stmt = createStatement(key, connection, session, "MD5(", ")");
					rs = stmt.executeQuery();
					if (rs.next()) {
						// The database's string is returned as it is; checksum stays null when no
						// row matches.
						checksum[0] = rs.getString(1);
					}
				} catch (Throwable t) {
					// Any failure, including while building the statement, is wrapped in
					// SQLException.
					throw new SQLException(t);
				} finally {
					closeQuietly(stmt, rs);
				}
			}
		});
		return checksum[0];
	}
}
