/*
 * Runs a Hibernate data source whose data lives in H2 in-memory databases, each held by integer
 * instance id in a per-data-source map and created on first use. Every constructed data source
 * registers itself by id in a static registry that getById reads. Under VOLATILE_SESSION,
 * getDatabase asks the reference locator for the caller's reference and, when there is none, picks
 * an instance by load, registers a new reference and counts one more active session on that
 * instance. Under any other duration every caller gets instance 1. Instances leave the map through
 * removeInstance or all at once through dispose, which also closes them.
 */
package com.cyderex.data.hibernate.vdb;

import com.cyderex.data.DataException;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.Duration;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class VolatileHibernateDataSource extends HibernateDataSource {
  private static final Log LOG =
      LogFactory.getLog(VolatileHibernateDataSource.class);

  /**
   * Plain HashMap shared by all data sources, so every read and write synchronizes on the map
   * itself.
   */
  private static final Map<String, VolatileHibernateDataSource> H2_DATA_SOURCE_REGISTRY =
      new HashMap<String, VolatileHibernateDataSource>();

  /**
   * Instance used for every non-session duration, and for every session when loadFactor is not
   * positive.
   */
  private static final Integer DEFAULT_INSTANCE_ID = 1;

  private final VolatileDatabaseReferenceLocator vdbRefLocator;
  /**
   * Highest number of active sessions an instance may hold before new sessions go elsewhere; the
   * "loadFactor" custom property defaults to -1, which turns spreading off, and Integer.parseInt
   * throws NumberFormatException on non-numeric text.
   */
  private final int loadFactor;
  /**
   * Read without a lock, so it is a concurrent map; creation and removal still lock on it.
   */
  private final Map<Integer, H2InMemoryDatabase> databaseInstances = new ConcurrentHashMap<Integer, H2InMemoryDatabase>();

  /**
   * Static, so owner ids are handed out across all data sources, not per instance.
   */
  private static volatile AtomicInteger nextOwnerId = new AtomicInteger();
  
  public VolatileHibernateDataSource(DataSourceModel dataSourceModel,
      VolatileDatabaseReferenceLocator vdbRefLocator) throws DataException {
    super(dataSourceModel);
    
    this.vdbRefLocator = vdbRefLocator;
    this.loadFactor = Integer.parseInt(
        dataSourceModel.getCustomProperty("loadFactor", "-1"));

    // Registered last, after the fields are set; a later data source with the same id replaces
    // this one in the registry.
    synchronized (H2_DATA_SOURCE_REGISTRY) {
      H2_DATA_SOURCE_REGISTRY.put(getId(), this);
    }
  }

  protected SessionFactory createSessionFactory(
      DataSourceModel dataSourceModel, Configuration configuration)
      throws DataException {
    SessionFactory sessionFactory = super.createSessionFactory(dataSourceModel,
        configuration);
    // Only session-scoped factories are wrapped in the filter-aware proxy; other durations get the
    // plain factory.
    if (Duration.VOLATILE_SESSION == dataSourceModel.getDuration()) {
      sessionFactory =
          HibernateSessionFactoryProxyFactory
              .createFilterAwareSessionFactory(this, sessionFactory);
    }
    return sessionFactory;
  }

  /**
   * Returns null for VOLATILE_APPLICATION; for any other duration it may create and register a new
   * reference as a side effect.
   */
  public VolatileDatabaseReference getSessionDatabaseReference() {
    if (Duration.VOLATILE_APPLICATION == this.getDataSourceModel()
        .getDuration()) {
      return null;
    } else {
      return locateSessionDatabaseReference();
    }
  }

  public static VolatileHibernateDataSource getById(String id)
      throws DataException {
    VolatileHibernateDataSource dataSource;
    synchronized (H2_DATA_SOURCE_REGISTRY) {
      dataSource = H2_DATA_SOURCE_REGISTRY.get(id);
    }
    // Thrown when no data source with this id has been constructed yet.
    if (dataSource == null) {
      throw new DataException(new StringBuilder()
          .append("Datasource ").append(id).append(" not yet intialized")
          .toString());
    }
    return dataSource;
  }

  public H2InMemoryDatabase getDatabase() throws DataException {
    // The reference's instance id decides which H2 database the session uses; locateInstanceById
    // creates it when that id has no instance yet.
    if (Duration.VOLATILE_SESSION == this.getDataSourceModel().getDuration()) {
      return locateInstanceById(
          locateSessionDatabaseReference().getInstanceId());
    } else {
      return locateInstanceById(DEFAULT_INSTANCE_ID);
    }
  }
  
  /**
   * Double-checked lookup: the second read under the lock on this means that if another caller
   * registered a reference in between, that one is returned instead of creating a second.
   */
  private VolatileDatabaseReference locateSessionDatabaseReference() {
    VolatileDatabaseReference vdbRef = vdbRefLocator.get();
    if (vdbRef != null) {
      return vdbRef;
    } else {
      synchronized (this) {
        vdbRef = vdbRefLocator.get();
        if (vdbRef != null) {
          return vdbRef;
        } else {
          // Holding the instance map's lock keeps the session counts and the chosen id from
          // changing through instance creation or removal while a target is picked.
          synchronized (databaseInstances) {
            Integer instanceId = DEFAULT_INSTANCE_ID;
            // With loadFactor 2 and instances 1 and 2 each holding 2 active sessions, none
            // qualifies and a new id is used: size + 1, or the next id after it that no live
            // instance holds. The first instance under the limit wins, in the map's iteration order.
            if (loadFactor > 0) {
              instanceId = null;
              for (Iterator<H2InMemoryDatabase> it = databaseInstances.values().iterator(); 
                  it.hasNext();) {
                H2InMemoryDatabase vdb = it.next();
                if (vdb.getActiveSessions() < loadFactor) {
                  instanceId = vdb.getInstanceId();
                  break;
                }
              }
              if (instanceId == null) {
                // For example, with instances 1 and 3 both full, size + 1 is 3, which is taken, so
                // id 4 is used.
                instanceId = databaseInstances.size() + 1;
                while (databaseInstances.containsKey(instanceId)) {
                  instanceId++;
                }
              }
            }

            // Increment and read happen under one lock so no other increment can land in between
            // and two references cannot get the same owner id.
            synchronized (nextOwnerId) {
              nextOwnerId.incrementAndGet();
              vdbRef = new VolatileDatabaseReference(this, instanceId,
                  nextOwnerId.intValue());
            }
            vdbRefLocator.register(vdbRef);
            LOG.debug(new StringBuilder()
                .append("New vdb reference: ").append(vdbRef).toString());

            // Creates the instance if the chosen id is new; the lock on the instance map is
            // re-entrant, so the nested lock inside locateInstanceById does not block.
            H2InMemoryDatabase vdb = locateInstanceById(instanceId);
            // The session count is changed under the database's own lock.
            synchronized (vdb) {
              vdb.incrementActiveSessions();
            }
          }
        }
      }
    }
    return vdbRef;
  }

  /**
   * The first get runs without a lock because the map is concurrent; the second get under the lock
   * ensures at most one instance is created per id.
   */
  private H2InMemoryDatabase locateInstanceById(int instanceId) {
    H2InMemoryDatabase vdb = databaseInstances.get(instanceId);
    if (vdb == null) {
      synchronized (databaseInstances) {
        vdb = databaseInstances.get(instanceId);
        if (vdb == null) {
          vdb = new H2InMemoryDatabase(this, instanceId);
          databaseInstances.put(instanceId, vdb);
        }
      }
    }
    return vdb;
  }

  void removeInstance(H2InMemoryDatabase database) {
    synchronized (databaseInstances) {
      databaseInstances.remove(database.getInstanceId());
    }
  }

  /**
   * Closes each instance and removes it through the iterator, leaving the map empty.
   */
  public void dispose() {
    synchronized (databaseInstances) {
      for (Iterator<Map.Entry<Integer, H2InMemoryDatabase>> it = databaseInstances.entrySet().iterator(); it.hasNext();) {
        Map.Entry<Integer, H2InMemoryDatabase> entry = it.next();
        entry.getValue().close();
        it.remove();
      }
    }
  }

  /**
   * Unlike locateInstanceById this never creates an instance and returns null when the id is
   * absent.
   */
  H2InMemoryDatabase getDatabaseByIndex(int i) {
    return databaseInstances.get(i);
  }
}
