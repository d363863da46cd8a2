/*
 * Builds one data source's Hibernate setup from the domain model's configuration properties and a
 * per-id configuration file, then extends it. It adds custom SQL functions, an optional naming
 * strategy and SQL interceptor, and a decrypted password, then builds the session factory and
 * registers itself with DataSourceRegistry. Sessions are opened from that factory and tracked in a
 * static registry shared by every instance; with a TransactionHandler, the session the handler
 * already holds under this data source's id is reused. LOB readers and persisters are created by
 * reflection from class names in the configuration, falling back to default implementations when
 * none is named.
 */
package com.cyderex.data.hibernate;

import com.cyderex.commons.base.StringReplacer;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.clob.Clob;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.crypto.CryptHelper;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.DataSourceSessionRegistry;
import com.cyderex.data.ds.LobAwareDataSource;
import com.cyderex.data.ds.persisters.BlobPersister;
import com.cyderex.data.ds.persisters.BlobReader;
import com.cyderex.data.ds.persisters.ClobPersister;
import com.cyderex.data.hibernate.persisters.lob.DefaultBlobPersister;
import com.cyderex.data.hibernate.persisters.lob.DefaultBlobReader;
import com.cyderex.data.hibernate.persisters.lob.DefaultClobPersister;
import com.cyderex.data.hibernate.persisters.lob.FakeClobPersister;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.ClobAttributeModel;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.hibernate.function.ReplacePatternFunction;
import com.cyderex.hibernate.function.SafeCastFunction;

import java.util.Map;

import org.hibernate.Interceptor;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.naming.NamingStrategyDelegator;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;
import org.hibernate.type.StringType;

/**
 * Datasource implementation that relies on Hibernate to persist data.
 */
public class HibernateDataSource implements DataSource, LobAwareDataSource {

	/**
	 * Constructor signatures that custom reader and persister classes named in the configuration
	 * must declare; getConstructor only finds a public constructor taking exactly these types,
	 * otherwise the create methods throw DataException.
	 */
	private static final Class<?>[] BLOB_READER_CONSTRUCTOR_PARAMS = new Class[] { BlobAttributeModel.class };
	private static final Class<?>[] BLOB_PERSISTER_CONSTRUCTOR_PARAMS = new Class[] { String.class, Blob.class };
	private static final Class<?>[] CLOB_PERSISTER_CONSTRUCTOR_PARAMS = new Class[] { String.class, Clob.class };
	/**
	 * Appended to the data source id to name the configuration file, so id "main" loads
	 * "main.hibernate.cfg.xml".
	 */
	private static final String DB_CONFIG_FILE_NAME_SUFFIX = ".hibernate.cfg.xml";
	
	private final DataSourceModel dsModel;
	private final DomainModel domainModel;
	private final String id;
	private final Configuration config;
	private final Dialect dialect;
	/**
	 * Class names of custom LOB implementations; null means the default implementation is used.
	 */
	private final String blobPersister;
	private final String blobReader;
	/**
	 * Holds FakeClobPersister's name when the configuration does not use clobs, so the configured
	 * property is ignored in that case.
	 */
	private final String clobPersister;
	/**
	 * Static, so sessions of all HibernateDataSource instances go into this one registry.
	 */
	private final static DataSourceSessionRegistry<HibernateSession> REGISTRY = new DataSourceSessionRegistry<HibernateSession>();
	
	/**
	 * Not final because resetSessionFactory replaces it.
	 */
	private SessionFactory sessionFactory;
	private final int maxInCardinality;
	
	public HibernateDataSource(DataSourceModel dataSourceModel) throws DataException {
		this.id = dataSourceModel.getId();
		this.dsModel = dataSourceModel;
		this.domainModel = dataSourceModel.getDomainModel();
		// Every domain configuration property becomes a variable of the replacer that
		// HibernateConfiguration receives.
		StringReplacer varReplacer = StringReplacer.withDefaultDelimiters();
		for (Map.Entry<String, String> entry : domainModel.getConfiguration().getProperties().entrySet()) {
			varReplacer.var(entry.getKey(), entry.getValue());
		}
		HibernateConfiguration conf = new HibernateConfiguration(varReplacer, this);
		// configure is protected and called from the constructor, so an override in a subclass
		// runs before that subclass's own fields are initialized; every later step reads
		// properties from this configuration.
		this.config = configure(conf);
		this.dialect = conf.getDialect();
		
		// -1 is the default passed to toInt for the "cyderex.inClauseMaxCardinality" value.
		maxInCardinality = ValueConverter.toInt(config.getProperty("cyderex.inClauseMaxCardinality"), -1);
		
		
        String strategyClass = config.getProperty("cyderex.namingStrategyDelegator");
        if (!Strings2.isBlank(strategyClass)) {
        	try {
                // The class needs a public no-argument constructor; any Throwable here, including
                // a class that is missing or not a NamingStrategyDelegator, becomes a
                // DataException.
                NamingStrategyDelegator strategy = (NamingStrategyDelegator) Class.forName(strategyClass).newInstance();
                config.setNamingStrategyDelegator(strategy);
        	} catch (Throwable e) {
        		throw new DataException("Unable to create Hibernate naming strategy delegator for class '" + strategyClass + "'");
        	}
        }
        
        // Each function reads its SQL pattern from "cyderex.<name>". For example, format_date
        // reads "cyderex.format_date".
        addFormatFunction(config, "format_number");
        addFormatFunction(config, "format_date");
        addFormatFunction(config, "format_time");
        addFormatFunction(config, "format_timestamp");
        addFormatFunction(config, "interval_to_seconds");
        addFormatFunction(config, "extract_time");

        
        // Renders as a null cast to char and is typed as a Hibernate string.
        config.addSqlFunction("always_null", new SQLFunctionTemplate(StringType.INSTANCE, "cast(null as char)"));
        // Registered only when the dialect has no safe_cast of its own. The flag is true when the
        // dialect class name contains "DB2", whatever the property says, or when property
        // "safe_cast" is exactly "true".
        if (dialect.getFunctions().get("safe_cast") == null) {
            boolean safeCast = dialect.getClass().getName().indexOf("DB2") != -1 ||
            		"true".equals(config.getProperty("safe_cast"));
            config.addSqlFunction("safe_cast", new SafeCastFunction(safeCast));
        }
        
        // Only the exact value "true" enables decryption. The plain password is written under both
        // "connection.password" and "hibernate.connection.password", and this must happen before
        // createSessionFactory copies the properties into the service registry.
        if ("true".equals(config.getProperty("cyderex.connection.cryptedPassword"))) {
        	String password = config.getProperty("connection.password");
            if (password != null) {
            	password = CryptHelper.decryptPassword(password);
				config.setProperty("connection.password", password);
				config.setProperty("hibernate.connection.password", password);
            }
        }
        
        // Instantiated with its no-argument constructor and set before the session factory is
        // built, so it applies to sessions from that factory.
        String interceptor = config.getProperty("sql.interceptor");
        if (!Strings2.isBlank(interceptor)) {
        	try {
                config.setInterceptor((Interceptor) Class.forName(interceptor).newInstance());
        	} catch (Exception e) {
        		throw new DataException("Unable to create the SQL interceptor for '" + interceptor +  "'", e);
        	}
        }

        this.blobPersister = config.getProperty("cyderex.lob.blobPersister");
        this.blobReader = config.getProperty("cyderex.lob.blobReader");
        // When clobs are not used, createClobPersister always takes the reflective branch with
        // FakeClobPersister and never reaches DefaultClobPersister.
        if (conf.useClobs()) {
        	this.clobPersister = config.getProperty("cyderex.lob.clobPersister");
        } else {
        	this.clobPersister = FakeClobPersister.class.getName();
        }
        
        // The factory is built after every configuration change above, and the data source is
        // registered only once construction has succeeded; an exception at any earlier step leaves
        // nothing registered.
        this.sessionFactory = createSessionFactory(dataSourceModel, config);
        DataSourceRegistry.registerDataSource(dataSourceModel, this);
	}

	protected Configuration configure(HibernateConfiguration config) {
		return config.configure(this.id + DB_CONFIG_FILE_NAME_SUFFIX);
	}

	protected SessionFactory createSessionFactory(DataSourceModel model, Configuration configuration) throws DataException {
		// Builds the service registry from the properties of the configuration field, which is set
		// at the start of construction, then the factory from that field.
		ServiceRegistryBuilder serviceRegistryBuilder = new ServiceRegistryBuilder().applySettings(config.getProperties());
		ServiceRegistry serviceRegistry = serviceRegistryBuilder.buildServiceRegistry();
		return config.buildSessionFactory(serviceRegistry);
	}
	
    private void addFormatFunction(Configuration config, String name) {
        // Falls back to the pattern "?1" when the "cyderex.<name>" property is empty.
        String pattern = Strings2.defaultIfEmpty(config.getProperty("cyderex." + name), "?1");
        config.addSqlFunction(name, new ReplacePatternFunction(pattern));
    }


	public String getId() {
		return id;
	}
	
	public DataSourceModel getDataSourceModel() {
		return dsModel;
	}
	
	public DomainModel getDomainModel() {
		return domainModel;
	}
	
	// ---------------------------
	// DataSource methods
	// ---------------------------

	public DataSourceSession getContextSession() throws DataException {
		// Looks up the registry's current session for this data source and hands it out wrapped in
		// SafeHibernateSession; null when there is none.
		HibernateSession currentSession = REGISTRY.getCurrentSession(this);
		return currentSession == null? null : new SafeHibernateSession(currentSession);
	}

	public DataSourceSession openSession() throws DataException {
		// The HibernateSession constructor begins a transaction, so the returned session is
		// already inside one; close() later removes it from the registry.
		return REGISTRY.register(new HibernateSession(sessionFactory.openSession(), this));
	}

	public DataSourceSession openSession(TransactionHandler transactionHandler) throws DataException {
		if (transactionHandler == null) {
			return openSession();
		}
		// The handler is keyed by this data source's id, and whatever it holds there is cast to
		// HibernateSession. A new HibernateTransactionSession registers itself with the handler,
		// so a later call with the same handler returns that same session.
		HibernateSession session = (HibernateSession) transactionHandler.getTransaction(id);
		if (session == null) {
			session = REGISTRY.register(new HibernateTransactionSession(id, sessionFactory.openSession(), transactionHandler, this));
		}
		return session;
	}

	/**
	 * Package-private; HibernateSession.close calls it, even when closing the Hibernate session
	 * fails.
	 */
	void unregister(HibernateSession session) {
		REGISTRY.unregister(session);
	}

	public int getMaxInCardinality() {
		return maxInCardinality;
	}
	
	// ---------------------------
	// LobAwareDataSource methods
	// ---------------------------
	
	@SuppressWarnings("unchecked")
	public BlobReader<HibernateSession> createBlobReader(BlobAttributeModel attribute) throws DataException {
		// The class is loaded and its constructor looked up on every call; any reflective failure
		// is wrapped in a DataException naming the class.
		if (blobReader != null) {
			try {
				Class<BlobReader<HibernateSession>> readerClass = (Class<BlobReader<HibernateSession>>) Class.forName(blobReader);
				return readerClass.getConstructor(BLOB_READER_CONSTRUCTOR_PARAMS).newInstance(attribute);
			} catch (Exception e) {
				throw new DataException("Unable to create blob-reader for class " + blobReader, e);
			}
		}
		return new DefaultBlobReader(attribute);
	}

	@SuppressWarnings("unchecked")
	public BlobPersister<HibernateSession> createBlobPersister(BlobAttributeModel attribute, Blob blob) throws DataException {
		if (blobPersister != null) {
			try {
				Class<BlobPersister<HibernateSession>> persisterClass = (Class<BlobPersister<HibernateSession>>) Class.forName(blobPersister);
				return persisterClass.getConstructor(BLOB_PERSISTER_CONSTRUCTOR_PARAMS).newInstance(attribute.getBlobBinaryPropertyName(), blob);
			} catch (Exception e) {
				throw new DataException("Unable to create blob-persister for class " + blobPersister, e);
			}
		}
		return new DefaultBlobPersister(attribute.getBlobBinaryPropertyName(), blob);
	}

	@SuppressWarnings("unchecked")
	public ClobPersister<HibernateSession> createClobPersister(ClobAttributeModel attribute, Clob clob) throws DataException {
		if (clobPersister != null) {
			try {
				Class<ClobPersister<HibernateSession>> persisterClass = (Class<ClobPersister<HibernateSession>>) Class.forName(clobPersister);
				return persisterClass.getConstructor(CLOB_PERSISTER_CONSTRUCTOR_PARAMS).newInstance(attribute.getClobPropertyName(), clob);
			} catch (Exception e) {
				throw new DataException("Unable to create clob-persister for class " + clobPersister, e);
			}
		}
		return new DefaultClobPersister(attribute.getClobPropertyName(), clob);
	}


	// --------------------------------
	// Internal methods
	// --------------------------------

	public Dialect getDialect() {
		return dialect;
	}

	public Configuration getConfig() {
		return config;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public PersistentClass getPersistentClass(String className) {
		return config.getClassMapping(className);
	}

	/**
	 * Closes the factory only; sessions still in the registry are not touched here.
	 */
	public void dispose() throws DataException {
		sessionFactory.close();
	}

	protected void resetSessionFactory() throws DataException {
		// Rebuilds from the same configuration object, so changes made to it after construction
		// take effect. If the rebuild throws, the field still refers to the closed factory.
		sessionFactory.close();
		sessionFactory = createSessionFactory(getDataSourceModel(), config);
	}

	public PersistentClass getPersistentClass(ClassModel classModel) {
		// Looked up by the fully qualified name of the model's bean class.
		return getConfig().getClassMapping(classModel.getBeanClass().getName());
	}

	public PersistentClass getPersistentClass(AssociationRoleModel roleModel) {
		return getConfig().getClassMapping(roleModel.getLogicClassName());
	}

}
