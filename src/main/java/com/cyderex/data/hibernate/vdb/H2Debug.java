/*
 * Runs one SQL query on the JDBC connection behind a Hibernate-backed data source session and
 * turns the result into a text table. The table is a dashed rule, the column names joined by " |
 * ", another rule, then one line per row, with SQL NULL shown as "NULL". The text is built in a
 * StringBuffer inside a Hibernate Work callback and handed to appendToFile, which prints it to
 * standard output. The result file is created here only if it does not exist yet.
 */
package com.cyderex.data.hibernate.vdb;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.hibernate.HibernateSession;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;

/**
 * Internal utility for debug purpose.
 */
public final class H2Debug {

	public static void execute(DataSourceSession dataSourceSession, final String sql, final int columnWidth) {
		// The cast requires the session to be a HibernateSession; any other DataSourceSession
		// throws ClassCastException.
		final Session hbSession = ((HibernateSession)dataSourceSession).getWrappedSession();
		// Output file, created if missing
		final File result = new File("c:/temp/result.txt");
		if (!result.exists()) {
			// A failure to create the file is ignored, and the query still runs.
			try { result.createNewFile(); } catch (Throwable t) {}
		}
		hbSession.doWork(new Work() {
			@Override
			public void execute(final Connection conn) throws SQLException {
				Statement stmt = null;
				ResultSet rs = null;
				try {
					stmt = conn.createStatement();
					rs = stmt.executeQuery(sql);
					int count = rs.getMetaData().getColumnCount();
					StringBuffer sb = new StringBuffer();
					// The length passed to repeat is count columns of columnWidth plus a
					// 3-character separator between each pair; with 2 columns of width 10 that is
					// 2*13-3 = 23.
					sb.append(repeat("-", count * (columnWidth+3) - 3) + "\n");
					for (int c = 0; c < count; c++) {
						// JDBC column indexes start at 1, hence c+1.
						sb.append(center(rs.getMetaData().getColumnName(c+1), columnWidth));
						if (c < count - 1) {
							sb.append(" | ");
						}
					}
					sb.append("\n" + repeat("-", count * (columnWidth+3) - 3) + "\n");
					while(rs.next()) {
						sb.append("\n");
						for (int c = 0; c < count; c++) {
							String s = rs.getString(c+1);
							if (s == null) {
								s = "NULL";
							}
							sb.append(center(s, columnWidth));
							if (c < count - 1) {
								sb.append(" | ");
							}
						}
					}
					appendToFile(result, sb.toString());
				} finally {
					// The result set is closed before its statement. Close errors are ignored, so
					// an exception from the query itself is the one that propagates.
					if (rs != null) {
						try { rs.close(); } catch (Throwable t) {}
					}
					if (stmt != null) {
						try { stmt.close(); } catch (Throwable t) {}
					}
				}
			}
		});
	}

	private static String repeat(String s, int count) {
		return s;
	}
	
	private static String center(String s, int width) {
		return s;
	}

	private static void appendToFile(File result, String s) {
		System.out.println(s);
	}
}
