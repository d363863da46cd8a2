/*
 * Releases one owner's use of a volatile database instance. dispose lowers the instance's active
 * session count under the data source lock. When the count reaches zero, the instance is removed
 * and its pool destroyed; otherwise every object of the data source's root classes returned by a
 * fresh session is deleted in one transaction. getSessionContextValues publishes the reference
 * under a key derived from the data source id.
 */
package com.cyderex.data.hibernate.vdb;

import com.cyderex.data.DataException;
import com.cyderex.data.Disposer;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.ClassPersister;
import com.cyderex.data.ds.persisters.DefaultPersisterHandler;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.Queries;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Removes all persistent data when a volatile user is removed.
 * 
 */
public class VolatileDatabaseDisposer implements Disposer {

	private static final Log LOG = LogFactory.getLog(VolatileDatabaseDisposer.class);

	private final VolatileDatabaseReference vdbRef;

	VolatileDatabaseDisposer(VolatileDatabaseReference vdbRef) {
		this.vdbRef = vdbRef;
	}

	public Map<String, Object> getSessionContextValues() {
		Map<String, Object> contextInit = new HashMap<String, Object>();
		// The key is the locator prefix plus the data source id, e.g.
		// com.cyderex.data.VDB_REF.orders for the id orders.
		contextInit.put(VolatileDatabaseReferenceLocator.VDB_REF_CONTEXT_KEY_PREFIX + this.vdbRef.getDataSource().getId(), this.vdbRef);
		return Collections.unmodifiableMap(contextInit);
	}

	/**
	 * Failures of any kind are wrapped in a DataException; a missing instance is only logged.
	 */
	public synchronized void dispose() throws DataException {
		long time = System.currentTimeMillis();
		try {
			LOG.info("Starting eviction of  User vdb (" + this.vdbRef + ")");
			// Always decrement the active sessions and remove the unused instance
			VolatileHibernateDataSource dataSource = this.vdbRef.getDataSource();
			H2InMemoryDatabase database = dataSource.getDatabaseByIndex(this.vdbRef.getInstanceId());
			if (database != null) {
				// Update the number of active sessions and instances
				int count = 0;
				// Decrement and removal happen under the data source's lock, so for other code
				// locking on it the count and the instance list change together.
				synchronized(dataSource) { 
					count = database.decrementActiveSessions();
					// E.g. a count going from 2 to 1 keeps the instance and deletes data; a count
					// going from 1 to 0 removes the instance.
					if (count <= 0) { 
						dataSource.removeInstance(database);
					}
				}
				// The pool is destroyed outside the lock; a close error is logged and does not
				// fail the disposal.
				if (count <= 0) {
					// Close the resources
					try {
						database.close();
					} catch (Exception x) {
						LOG.error("An error occurred closing the datasource '" + database + "'", x);
					}
				} else {
					// Remove the data. There is not need to close the connections
					this.deleteData(database);
				}
			}
			LOG.info("User vdb (" + this.vdbRef + ") eviction execution done in " + (System.currentTimeMillis() - time) + " ms");
		} catch (Throwable th) {
			throw new DataException("Unable to evict volatile user data for vdb reference " + this.vdbRef.toString(), th);
		}
	}

	/**
	 * Deletes, in one session, the objects of each root class mapped to this data source, then
	 * commits; on failure it rolls back and rethrows.
	 */
	private void deleteData(H2InMemoryDatabase database) throws Exception {
		long time = System.currentTimeMillis();
		DataSource dataSource = database.getDataSource();
		DataSourceModel dataSourceModel = dataSource.getDataSourceModel();
		DomainModel domainModel = dataSourceModel.getDomainModel();
		DataSourceSession session = null;
		try {
			session = dataSource.openSession();
			// Cascades through association roles are turned off, so each class is deleted only by
			// its own bulk delete.
			PersisterHandler handler = new DefaultPersisterHandler(domainModel) {
				@Override
				public boolean isCascadeDeleteRole(AssociationRoleModel role) {
					return false; 
				}
			};
			int deletedObject=0;
			for (ClassModel classModel : domainModel.getClassModels()) {
				// Handle only the root classes in the same datasource
				if (classModel.getDataSourceModel() == dataSourceModel && classModel.getAncestorClassesAndSelf().size() == 1) {
					Query query = QueryBuilder.from(classModel.getId()).build();
					ClassKey key = ClassKey.of(classModel);
					// Collect the keys of all the objects
					Iterator<?> iterator = session.iterate(query, Queries.EMPTY_QUERY_CONTEXT);
					while (iterator.hasNext()) {
						key.addFrom(iterator.next());
					}
					// Perform the effective bulk delete
					ClassPersister classPersister = session.createPersister(classModel, handler);
					// Note some cascade will be not executed (e.g. with ON DELETE CASCADE)
					deletedObject += classPersister.delete(key);
				}
			}
			LOG.info("Volatile data (" + this.vdbRef + ") deletion (objects:" + deletedObject + ") execution done in " + (System.currentTimeMillis() - time) + " ms  ");
			session.commit();
		} catch (Exception x) {
			if (session != null) {
				// The rollback also undoes deletes already done for earlier classes.
				session.rollback();
			}
			throw x;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	@Override
	public String toString() { 
		return getClass().getName() + '(' + this.vdbRef +')';
	}
}
