/*
 * Builds and owns a C3P0 connection pool from Hibernate configuration properties and hands out
 * connections from it. The constructor checks the JDBC driver class through Hibernate's class
 * loader service. It then gathers pool settings from "hibernate.c3p0." keys and from the shorter
 * Hibernate-named keys, adds defaults, and wraps an unpooled JDBC source in a pooled one. Each
 * checkout and close logs pool statistics at debug level, and destroy shuts the pool down. All
 * fields are set once in the constructor, so one instance serves one database for its whole life.
 */
package com.cyderex.data.hibernate;

import com.mchange.v2.c3p0.DataSources;
import com.mchange.v2.c3p0.PoolBackedDataSource;
import com.mchange.v2.c3p0.PooledDataSource;
import com.mchange.v2.c3p0.WrapperConnectionPoolDataSource;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.internal.util.config.ConfigurationHelper;
import org.hibernate.service.classloading.spi.ClassLoaderService;
import org.hibernate.service.classloading.spi.ClassLoadingException;
import org.hibernate.service.jdbc.connections.internal.ConnectionProviderInitiator;
import org.hibernate.service.spi.ServiceRegistryImplementor;

public final class C3P0DataSource {

	private static final Log LOG = LogFactory.getLog(C3P0DataSource.class);

	private static final String C3P0_STYLE_INITIAL_POOL_SIZE = "c3p0.initialPoolSize";

	private static final String C3P0_STYLE_MIN_POOL_SIZE = "c3p0.minPoolSize";

	private static final String C3P0_STYLE_MAX_POOL_SIZE = "c3p0.maxPoolSize";

	private static final String C3P0_STYLE_MAX_IDLE_TIME = "c3p0.maxIdleTime";

	private static final String C3P0_STYLE_MAX_STATEMENTS = "c3p0.maxStatements";

	private static final String C3P0_STYLE_ACQUIRE_INCREMENT = "c3p0.acquireIncrement";

	private static final String C3P0_STYLE_IDLE_CONNECTION_TEST_PERIOD = "c3p0.idleConnectionTestPeriod";

	/**
	 * Unlike the constants above, this key has no "c3p0." prefix, matching the form that pool
	 * settings take in allProps.
	 */
	private static final String C3P0_CHECKOUT_TIMEOUT = "checkoutTimeout";

	/**
	 * Taken from "cyderex.database.id"; it labels the statistics lines and destroy errors.
	 */
	private final String dbId;
	
	private final DataSource delegate;

	/**
	 * JDBC isolation level from "hibernate.connection.isolation", applied to every connection
	 * handed out by getConnection. When null, the level is left as the pool gives it.
	 */
	private final Integer isolation;
	
	public C3P0DataSource(Map<Object, Object> hbProperties, ServiceRegistryImplementor serviceRegistry) {
		dbId = (String) hbProperties.get("cyderex.database.id");
		String jdbcDriverClass = (String) hbProperties.get("hibernate.connection.driver_class");
		String jdbcUrl = (String) hbProperties.get("hibernate.connection.url");
		Properties connectionProps = ConnectionProviderInitiator.getConnectionProperties(hbProperties);
		
		LOG.debug("C3P0 data-source configuration (" + jdbcDriverClass + ") at " + jdbcUrl);
		LOG.debug("Connection Properties:" + ConfigurationHelper.maskOut(connectionProps, "password"));

		// A missing driver class only logs an error; construction continues and relies on the URL
		// alone.
		if (jdbcDriverClass == null) {
			LOG.error("Driver not specified (hibernate.connection.driver_class)");
		} else {
			try {
				serviceRegistry.getService(ClassLoaderService.class).classForName(jdbcDriverClass);
			} catch (ClassLoadingException e ) {
				// Rethrown with the driver name in the message. This happens before the try block
				// below, so it escapes as ClassLoadingException rather than HibernateException.
				throw new ClassLoadingException("Driver class '" + jdbcDriverClass + "' not found", e);
			}
		}

		try {
			Properties c3p0Properties = new Properties();

			// Non-string keys are skipped. For example, "hibernate.c3p0.maxIdleTime" becomes
			// "maxIdleTime" after the first 15 characters are stripped. If "maxIdleTime" is also a
			// raw key, a conflict is logged, but the prefixed value is the one stored.
			for ( Object o : hbProperties.keySet() ) {
				if ( String.class.isInstance( o ) ) {
					final String key = (String) o;
					if ( key.startsWith( "hibernate.c3p0." ) ) {
						String newKey = key.substring( 15 );
						if ( hbProperties.containsKey( newKey ) ) {
							warnPropertyConflict( key, newKey );
						}
						c3p0Properties.put( newKey, hbProperties.get( key ) ); // remove the hibernate -style prefix
					}
				}
			}

			// Hibernate-named settings such as "hibernate.c3p0.timeout" map onto C3P0 names. Each
			// is null when absent, in which case setOverwriteProperty does nothing.
			Integer minPoolSize = ConfigurationHelper.getInteger("hibernate.c3p0.min_size", hbProperties );
			Integer maxPoolSize = ConfigurationHelper.getInteger("hibernate.c3p0.max_size", hbProperties );
			Integer maxIdleTime = ConfigurationHelper.getInteger("hibernate.c3p0.timeout", hbProperties );
			Integer maxStatements = ConfigurationHelper.getInteger("hibernate.c3p0.max_statements", hbProperties );
			Integer acquireIncrement = ConfigurationHelper.getInteger("hibernate.c3p0.acquire_increment", hbProperties );
			Integer idleTestPeriod = ConfigurationHelper.getInteger("hibernate.c3p0.idle_test_period", hbProperties );

			// These calls run after the prefix copy, so a Hibernate-named value replaces a
			// C3P0-named one. With min_size 5 and "hibernate.c3p0.minPoolSize" 2, "minPoolSize"
			// ends as "5" and a conflict warning is logged.
			setOverwriteProperty("hibernate.c3p0.min_size", C3P0_STYLE_MIN_POOL_SIZE, hbProperties, c3p0Properties, minPoolSize );
			setOverwriteProperty("hibernate.c3p0.max_size", C3P0_STYLE_MAX_POOL_SIZE, hbProperties, c3p0Properties, maxPoolSize );
			setOverwriteProperty("hibernate.c3p0.timeout", C3P0_STYLE_MAX_IDLE_TIME, hbProperties, c3p0Properties, maxIdleTime );
			setOverwriteProperty("hibernate.c3p0.max_statements", C3P0_STYLE_MAX_STATEMENTS, hbProperties, c3p0Properties, maxStatements );
			setOverwriteProperty("hibernate.c3p0.acquire_increment", C3P0_STYLE_ACQUIRE_INCREMENT, hbProperties, c3p0Properties, acquireIncrement );
			setOverwriteProperty("hibernate.c3p0.idle_test_period", C3P0_STYLE_IDLE_CONNECTION_TEST_PERIOD, hbProperties, c3p0Properties, idleTestPeriod );

			// revert to using 'min_size' for setting the initialPoolSize only where 'initialPoolSize' is not set explicitly
			Integer initialPoolSize = ConfigurationHelper.getInteger( C3P0_STYLE_INITIAL_POOL_SIZE, hbProperties );
			// With min_size 5 and no "c3p0.initialPoolSize" key in the raw properties,
			// initialPoolSize is also set to 5.
			if ( initialPoolSize == null && minPoolSize != null ) {
				setOverwriteProperty( "", C3P0_STYLE_INITIAL_POOL_SIZE, hbProperties, c3p0Properties, minPoolSize );
			}
			// Connection properties go to the raw JDBC source; the pool settings go to the pooled
			// wrapper below.
			DataSource unpooled = DataSources.unpooledDataSource(jdbcUrl, connectionProps);
			Map<Object, Object> allProps = new HashMap<Object, Object>();
			// The raw Hibernate properties go in first, so the values in c3p0Properties replace
			// any keys with the same name.
			allProps.putAll(hbProperties);
			allProps.putAll(c3p0Properties);
			// no default checkout timeout for H2
			if (allProps.get(C3P0_CHECKOUT_TIMEOUT)==null && !"org.h2.Driver".equals(jdbcDriverClass)) {
				allProps.put(C3P0_CHECKOUT_TIMEOUT, 5000);
			}
			// Checked and set under the key without its "c3p0." prefix, where the settings above
			// store it.
			if (allProps.get(C3P0_STYLE_IDLE_CONNECTION_TEST_PERIOD.substring(5))==null) {
				allProps.put(C3P0_STYLE_IDLE_CONNECTION_TEST_PERIOD.substring(5), 14400);
			}
			String isolationString = (String) hbProperties.get("hibernate.connection.isolation");
			// A non-numeric value throws NumberFormatException, which the catch below turns into
			// HibernateException.
			isolation = isolationString!=null ? Integer.valueOf(isolationString) : null;
			delegate = DataSources.pooledDataSource(unpooled, allProps);
			logStatistics(delegate);
		} catch ( Exception e ) {
			LOG.error( "Unable to create C3P0 data-source", e );
			throw new HibernateException( "Unable to create C3P0 data-source", e );
		}

		LOG.debug( "Configure C3P0 ConnectionProvider complete" );
	}

	private void setOverwriteProperty(
			String hibernateStyleKey,
			String c3p0StyleKey,
			Map<Object, Object> hibernateProperties,
			Properties c3p0Properties,
			Integer value) {
		// An absent setting leaves c3p0Properties untouched and raises no warning.
		if ( value == null ) return;
		// Drops the "c3p0." prefix, so "c3p0.maxPoolSize" is stored as "maxPoolSize" with the
		// value in string form.
		final String peeledC3p0Key = c3p0StyleKey.substring( 5 );
		c3p0Properties.put( peeledC3p0Key, String.valueOf( value ).trim() );
		// The warnings cover both the bare C3P0 key and its "hibernate."-prefixed form. Either
		// way, the Hibernate-named value has already been stored.
		if (hibernateProperties.containsKey(c3p0StyleKey)) {
			warnPropertyConflict(hibernateStyleKey, c3p0StyleKey);
		}
		String longC3p0StyleKey = "hibernate." + c3p0StyleKey;
		if (hibernateProperties.containsKey(longC3p0StyleKey)) {
			warnPropertyConflict(hibernateStyleKey, longC3p0StyleKey);
		}
	}

	private void warnPropertyConflict(String hibernateStyle, String c3p0Style) {
		String message = "Both hibernate-style property '"
			+ hibernateStyle + "' and c3p0-style property '"
			+ c3p0Style + "' have been set in hibernate.properties.";
		LOG.warn(message);
	}

	protected DataSource getDelegate() {
		return delegate;
	}

	public Connection getConnection() throws SQLException {
		// Setting the isolation level on every checkout gives each caller the configured level,
		// whatever an earlier user of the pooled connection left behind.
		Connection c = delegate.getConnection();
		if (isolation!=null) {
			c.setTransactionIsolation(isolation);
		}
		// Logged after checkout, so the active count includes this connection.
		logStatistics(delegate);
		return c;
	}

	protected void closeConnection(Connection conn) throws SQLException {
		try {
			conn.close();
		} finally {
			logStatistics(delegate);
		}
	}

	public void destroy() {
		try {
			// A SQLException here is logged with the database id instead of being thrown, so stop
			// does not fail on it.
			DataSources.destroy(delegate);
		} catch (SQLException e) {
			LOG.error("Unable to destroy data source for database " + dbId, e);
		}
		
	}

	private void logStatistics(DataSource dataSource) throws SQLException {
		// Unless debug logging is on and the source is a C3P0 pool, the statistics queries are
		// skipped.
		if (LOG.isDebugEnabled() && (dataSource instanceof PooledDataSource)) {
			StringBuilder stats = new StringBuilder(dbId);
			if (dataSource instanceof PoolBackedDataSource) {
				PoolBackedDataSource pbDataSource = (PoolBackedDataSource) dataSource;
				stats.append("[active:");
				stats.append(pbDataSource.getNumBusyConnectionsAllUsers());
				// Min and max appear only when the wrapped source is C3P0's
				// WrapperConnectionPoolDataSource; otherwise only active and idle counts are
				// shown, as in "db1[active:2, idle:1]".
				if (pbDataSource.getConnectionPoolDataSource() instanceof WrapperConnectionPoolDataSource) {
					WrapperConnectionPoolDataSource wpDataSource = (WrapperConnectionPoolDataSource) pbDataSource.getConnectionPoolDataSource();
					stats.append(", min:");
					stats.append(wpDataSource.getMinPoolSize());
					stats.append(", max:");
					stats.append(wpDataSource.getMaxPoolSize());
				}
				stats.append(", idle:");
				stats.append(pbDataSource.getNumIdleConnectionsAllUsers());
				stats.append(']');
			}
			LOG.debug(stats);
		}
	}
}
