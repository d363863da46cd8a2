/*
 * Plugs a pooled C3P0 data source into Hibernate as its JDBC connection provider. Hibernate
 * injects the service registry first, then calls configure with its properties, which builds a
 * C3P0DataSource from both. After that, getConnection and closeConnection delegate to it, and stop
 * destroys it. The registry must be injected before configure, because the data source uses it to
 * load the JDBC driver class. When a checkout fails, the pool's own recorded failure causes are
 * searched for a more telling cause.
 */
package com.cyderex.data.hibernate;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.mchange.v2.c3p0.PoolBackedDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.service.UnknownUnwrapTypeException;
import org.hibernate.service.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.spi.Configurable;
import org.hibernate.service.spi.ServiceRegistryAwareService;
import org.hibernate.service.spi.ServiceRegistryImplementor;
import org.hibernate.service.spi.Stoppable;

public class C3P0ConnectionProvider 
		implements ConnectionProvider, Configurable, Stoppable, ServiceRegistryAwareService {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until configure runs. Before then getConnection and closeConnection throw
	 * NullPointerException, while unwrap and stop check for null.
	 */
	private C3P0DataSource dataSource;

	private ServiceRegistryImplementor serviceRegistry;
	
	public Connection getConnection() throws SQLException {
		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			// Only a C3P0 PoolBackedDataSource keeps a history of failures; with any other
			// delegate the original exception is rethrown unchanged.
			if (dataSource.getDelegate() instanceof PoolBackedDataSource) {
				PoolBackedDataSource ds = (PoolBackedDataSource) dataSource.getDelegate(); 
				// the pool may report no failure for some of these, so nulls are allowed
				List<Throwable> throwables = 
						Lists.newArrayList(
								ds.getLastAcquisitionFailureDefaultUser(), 
								ds.getLastConnectionTestFailureDefaultUser(),
								ds.getLastIdleTestFailureDefaultUser(),
								ds.getLastCheckoutFailureDefaultUser(),
								ds.getLastCheckinFailureDefaultUser());
				// Iterables.find returns the first non-null failure in list order (acquisition,
				// connection test, idle test, checkout, checkin). If all five are null it falls
				// back to the original exception e. The result becomes the cause of the new
				// SQLException.
				throw new SQLException("Unable to get the connection from the C3P0 data source", Iterables.find(throwables, Predicates.notNull(), e));
			} else {
				throw e;
			}
		}
	}

	public void closeConnection(Connection conn) throws SQLException {
		dataSource.closeConnection(conn);
	}
	
	@SuppressWarnings("rawtypes")
	public boolean isUnwrappableAs(Class unwrapType) {
		// Answers true for the provider interface itself, for this class or a subclass, and for
		// DataSource or any type extending it. Unlike unwrap, it does not check whether configure
		// has run.
		if (ConnectionProvider.class.equals(unwrapType) || 
				C3P0ConnectionProvider.class.isAssignableFrom(unwrapType) ||
				DataSource.class.isAssignableFrom(unwrapType)) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> unwrapType) {
		if (dataSource!=null) {
			if (ConnectionProvider.class.equals(unwrapType) || 
					C3P0ConnectionProvider.class.isAssignableFrom(unwrapType)) {
				return (T) this;
			} else if (DataSource.class.isAssignableFrom(unwrapType)) {
				// Returns the inner C3P0 pool rather than the C3P0DataSource wrapper, so
				// connections taken from it get neither the isolation setting nor statistics
				// logging.
				return (T) dataSource.getDelegate();
			}
		}
		// Reached when configure has not run or when no listed type matches.
		throw new UnknownUnwrapTypeException(unwrapType);
	}

	public boolean supportsAggressiveRelease() {
		// Tells Hibernate not to release connections aggressively after each statement.
		return false;
	}
	
	public void stop() {
		if (dataSource!=null) {
			dataSource.destroy();
		}
	}
	
	public void injectServices(ServiceRegistryImplementor serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
	}

	@SuppressWarnings("unchecked")
	public void configure(@SuppressWarnings("rawtypes") Map hibernateProperties) {
		// A failure here surfaces from the C3P0DataSource constructor as HibernateException or
		// ClassLoadingException, and dataSource keeps its previous value.
		dataSource = new C3P0DataSource(hibernateProperties, serviceRegistry);
	}
	
	/**
	 * Returns to subclasses the registry passed to injectServices; null if that call has not
	 * happened.
	 */
	protected ServiceRegistryImplementor getServiceRegistry() {
		return serviceRegistry;
	}
}
