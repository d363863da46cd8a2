/*
 * Holds one numbered H2 in-memory database of a volatile data source: a c3p0 pool built lazily on
 * the first connection request, plus a count of the sessions using it. getConnection suffixes the
 * connection URL with the instance id, builds the pool and applies the H2 settings. It then runs
 * the optional <id>.prepare.sql and <id>.data.sql class-path scripts before any connection is
 * returned. Callers raise and lower the session count; VolatileDatabaseDisposer lowers it and
 * calls close once no session is left.
 */
package com.cyderex.data.hibernate.vdb;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.hibernate.C3P0DataSource;
import com.cyderex.data.model.Duration;
import com.cyderex.data.sql.SQLUtils;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.service.spi.ServiceRegistryImplementor;

/**
 * A in-memory H2 volatile database instance.
 * 
 */
class H2InMemoryDatabase {

	private static final Log LOG = LogFactory.getLog(H2InMemoryDatabase.class);
	
	private final VolatileHibernateDataSource dataSource; 
	private final int instanceId;
	private final String dbId; // shortcut
	/**
	 * True when the data source model's duration is VOLATILE_SESSION; only then is :ownerId in the
	 * data script replaced by the current owner id.
	 */
	private final boolean sessionScope; // shortcut

	private static final Set<String> H2_CONFIG_STATEMENTS = Collections.unmodifiableSet(  
		Sets.newHashSet(
			"SET IGNORECASE TRUE" // Can be enable in the hbm2ddl SQL. It is better because it avoids to check the schema  
		)
	);
	/**
	 * Number of sessions bound to this instance, changed atomically. The disposer uses the value
	 * returned by decrementActiveSessions to decide when to close the instance.
	 */
	private AtomicInteger activeSessions;
	private C3P0DataSource c3p0DataSource;
	/**
	 * Set once the pool exists and the database is configured and seeded.
	 */
	private volatile boolean prepared;
	
	H2InMemoryDatabase(VolatileHibernateDataSource dataSource, int instanceId) {
		this.activeSessions = new AtomicInteger();
		this.dataSource = dataSource;
		this.instanceId = instanceId;
		this.dbId = dataSource.getId();
		this.sessionScope = Duration.VOLATILE_SESSION == dataSource.getDataSourceModel().getDuration();
	}

	public int getActiveSessions() {
		return this.activeSessions.get();
	}

	public int getInstanceId() {
		return this.instanceId;
	}

	public int incrementActiveSessions() {
		return this.activeSessions.incrementAndGet();
	}

	public int decrementActiveSessions() {
		return this.activeSessions.decrementAndGet();
	}

	public VolatileHibernateDataSource getDataSource() {
		return dataSource;
	}

	Connection getConnection(Map<Object, Object> hibernateProperties, ServiceRegistryImplementor serviceRegistry) throws SQLException {
		// Double-checked initialization: the pool, the H2 settings and both scripts run once per
		// instance, on the first connection request, and no connection is handed out before they
		// are done. A failed preparation is tried again on the next request.
		if (!this.prepared) {
			synchronized (this) { // Ensure the initialization once
				if (!this.prepared) {
					long time = System.currentTimeMillis(); // Fix the parameters
					// The URL is rewritten in the passed map before the pool is built, so each
					// instance gets its own database name; e.g. jdbc:h2:mem:orders with instance 3
					// becomes jdbc:h2:mem:orders_3.
					hibernateProperties.put("hibernate.connection.url",  
							hibernateProperties.get("hibernate.connection.url") + "_" + this.instanceId); 
					try {
						this.c3p0DataSource = new C3P0DataSource(hibernateProperties, serviceRegistry);
						// Scripts are looked up through the class loader of the domain model
						// configuration.
						ClassLoader classLoader = dataSource.getDomainModel().getConfiguration().getClassLoader();
						// Configure and prepare the database
						this.configureH2();
						this.executeSQL(this.dbId + ".prepare.sql", classLoader, false);
						// The prepare script runs first, then the data script.
						this.executeSQL(this.dbId + ".data.sql", classLoader, this.sessionScope);
						LOG.debug("Volatile database '"+this.dbId +':'+this.instanceId+"' creation execution done in " + (System.currentTimeMillis()-time) + " ms");
						// Set last, so the volatile write publishes the fully built pool and the
						// unsynchronized check above never sees a half-prepared instance.
						this.prepared = true;
					} catch (Throwable th) {
						// A half-built pool is destroyed and cleared, so the next request starts
						// over.
						if (this.c3p0DataSource != null) {
							this.c3p0DataSource.destroy();
							this.c3p0DataSource = null;
						}
						LOG.error("Unable to initialize the volatile database "+this.dbId, th);
						throw new SQLException("Unable to prepare volatile database " +this.dbId, th);
					}
				}
			}
		}
		return this.c3p0DataSource.getConnection();
	}
	
	// Close this database
	void close() {
		// Does nothing when preparation never built a pool.
		if (this.c3p0DataSource != null) {
			this.c3p0DataSource.destroy();
		}
	}
	
	// Implementation
	
	private void configureH2() {
		// Runs each statement of H2_CONFIG_STATEMENTS on one pooled connection and commits; on any
		// failure it rolls back, logs and returns normally.
		Connection connection = null;
		try {
			connection = this.c3p0DataSource.getConnection();
			for (String configStatement: H2_CONFIG_STATEMENTS) {
				PreparedStatement ps = null;
				try {
					ps = connection.prepareStatement(configStatement);
					ps.executeUpdate();
				} finally {  
					SQLUtils.closeQuietly(ps);  
				}
			}
			connection.commit();  
		} catch (Exception x) {  
			SQLUtils.safeRollback(connection);  
			LOG.error("Unable to configure the volatile database '"+this.dbId+"'", x);  
		} finally {  
			SQLUtils.closeQuietly(connection);  
		}  
	}
	
	/**
	 * Loads the named class-path script, splits it on ';' and runs each non-blank piece as an
	 * update on one connection, committing once at the end. A missing resource is skipped
	 * silently. Statements must not contain ';' themselves, e.g. inside a string literal. A
	 * failing statement rolls back the whole script and is logged, not thrown.
	 */
	private void executeSQL(String sqlFileName, ClassLoader classLoader, boolean replaceOwnerId) throws Exception {
		String ownerId = null;
		if (replaceOwnerId) {
			VolatileDatabaseReference vdbRef = this.dataSource.getSessionDatabaseReference();
			// With no session reference, ownerId stays null and the placeholders are left as
			// written.
			ownerId = vdbRef != null  ? Integer.toString(vdbRef.getOwnerId()) : null;
		}
		InputStream input = null;
		// This load requires the datasource 
		try {
			input = classLoader.getResourceAsStream(sqlFileName);
			if (input != null) { // The file is optional 
				Connection connection = null;
				try {
					connection = this.c3p0DataSource.getConnection();
					// The reader uses the platform default charset. The blank check drops empty
					// pieces, such as the one after a final ';'.
					for (String stmt: Splitter.on(';').split(CharStreams.toString(new InputStreamReader(input)))) {
						if (!Strings2.isBlank(stmt)) {
							if (ownerId != null) {
								// replaceAll takes a regex, but ':ownerId' holds no special
								// characters; e.g. owner 42 turns 'WROWNERID = :ownerId' into
								// 'WROWNERID = 42'.
								stmt = stmt.replaceAll(":ownerId", ownerId); 
							}
							PreparedStatement ps = null;
							try {
								ps = connection.prepareStatement(stmt);
								ps.executeUpdate();
							} finally {
								SQLUtils.closeQuietly(ps);
							}
						}
					}
					connection.commit();
				} catch (Throwable x) {
					SQLUtils.safeRollback(connection);
					LOG.error("Unable to execute the SQL script '"+ sqlFileName+"' on volatile database '"+this.dbId+"'", x);
				} finally {
					SQLUtils.closeQuietly(connection);
				}
			}
		} finally {
			if (input != null) {
				try { input.close(); } catch (Throwable th) {}
			}
		}
	}	
	
	
	
	public String toString() {
		return this.dbId+"[instance:"+this.instanceId+"][activeSessions:"+this.activeSessions+"]";
	}
}
