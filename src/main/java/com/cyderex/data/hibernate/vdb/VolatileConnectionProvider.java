/*
 * Hibernate connection provider that routes each connection request to the current
 * H2InMemoryDatabase of the volatile data source named by the cyderex.database.id property.
 * configure must run first: it stores that id and the property map, which the database instance
 * later uses to build its own pool.
 */
package com.cyderex.data.hibernate.vdb;

import com.cyderex.data.hibernate.C3P0ConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.hibernate.HibernateException;

/**
 * It forward the {@link Connection} requests to the right instance of {@link H2InMemoryDatabase}.
 * 
 */
public class VolatileConnectionProvider extends C3P0ConnectionProvider {
	
	private static final long serialVersionUID = 1L;
	private String dbId;
	private Map<Object, Object> hibernateProperties;  

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void configure(Map hibernateProperties) {
		try {
			this.dbId = (String) hibernateProperties.get("cyderex.database.id");
			// This writes into Hibernate's map, so the pool of each instance is built with a
			// minimum of one connection.
			hibernateProperties.put("hibernate.c3p0.min_size", "1");  
			this.hibernateProperties = hibernateProperties;
		} catch (Exception ex) {
			throw new HibernateException("Could not prepare C3P0 configuration properties for voaltile database " + this.dbId, ex);
		}
	}
	
	@Override
	public Connection getConnection() throws SQLException {
		try {
			// Any failure in the lookup chain or in preparing the database is wrapped in an
			// SQLException that names the id.
			return VolatileHibernateDataSource.getById(this.dbId). // DataSource
			getDatabase(). // H2 database
			getConnection(this.hibernateProperties, getServiceRegistry()); // Create the connection
		} catch (Exception x) {
			throw new SQLException("Unable to locate volatile database connection for " + this.dbId, x);
		}
	}
	
	@Override
	public void closeConnection(Connection conn) throws SQLException {
		conn.close();
	}

	@Override
	public boolean supportsAggressiveRelease() {
		return false;
	}

	@Override
	public boolean isUnwrappableAs(Class unwrapType) {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> unwrapType) {
		return null;
	}

	/**
	 * Nothing is released here; the pools belong to the database instances and are destroyed
	 * through H2InMemoryDatabase.close.
	 */
	@Override
	public void stop() {
	}
}
