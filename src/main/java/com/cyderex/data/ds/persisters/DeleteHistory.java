package com.cyderex.data.ds.persisters;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.DataSourceWork;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.DomainModelDefaults;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.model.query.SelectorBuilder;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.tx.TransactionHandler;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the delete history of the deleted objects preserving the identities with the purpose of notify
 * the historical events of deletion. 
 */
public final class DeleteHistory {
	
	/**
	 * All five fields are null when the domain model has no "DeleteHistory" class; register then
	 * does nothing.
	 */
	private final ClassModel deleteHistory;
	private final DataSourceModel dataSourceModel;
	private final AttributeModel deleteHistoryDeletedAt;
	private final AttributeModel deleteHistoryClassId;
	private final AttributeModel deleteHistoryObjectId;

	/**
	 * Builds the deleted history.
	 * @param domainModel the domain model.
	 */
	public DeleteHistory(DomainModel domainModel) {
		this.deleteHistory = domainModel.getClassModel(DomainModelDefaults.DeleteHistory.ID);
		if (deleteHistory != null) {
			this.dataSourceModel = deleteHistory.getDataSourceModel();
			this.deleteHistoryClassId = deleteHistory.getAttributeModel(DomainModelDefaults.DeleteHistory.CLASS_ID_ATTR);
			this.deleteHistoryObjectId = deleteHistory.getAttributeModel(DomainModelDefaults.DeleteHistory.OBJECT_ID_ATTR);
			this.deleteHistoryDeletedAt = deleteHistory.getAttributeModel(DomainModelDefaults.DeleteHistory.DELETED_AT_ATTR);
		} else {
			this.dataSourceModel = null;
			this.deleteHistoryClassId = null;
			this.deleteHistoryObjectId = null;
			this.deleteHistoryDeletedAt = null;
		}
	}

	/**
	 * Registers the delete of a class.
	 * @param classModel the class
	 * @param classKey the key of the class.
	 * @param txHandler the transaction handler 
	 * @param persisterHandler the persister handler
	 * @throws DataException if the delete history cannot be written.
	 */
	public void register(final ClassModel classModel, final ClassKey classKey, TransactionHandler txHandler, final PersisterHandler persisterHandler) throws DataException {
		// Deletes of history rows themselves are never recorded, and a null model or key is
		// ignored.
		if (deleteHistory == null || deleteHistory == classModel || classKey == null || classModel == null) {
			return;
		}
		DataSource dataSource = DataSourceRegistry.getDataSource(dataSourceModel);
		new DataSourceWork<Void>(dataSource, txHandler) {
			protected Void doWork(DataSourceSession dataSourceSession) throws DataException {
				try {
					ClassData classData = new ClassData();
					// The same ClassData is reused for every key element. Only the object id
					// changes, so all rows share the class id and timestamp.
					classData.set(deleteHistoryClassId, classModel.getId());
					classData.set(deleteHistoryDeletedAt, new Timestamp(System.currentTimeMillis()));
					// One history row is written per key element. A two-element key gives two
					// rows, and null elements are skipped.
					for (int i=0; i<classKey.size(); i++) {
						String objectId = getStringValue(classKey.get(i));
						if (objectId != null) {
							classData.set(deleteHistoryObjectId, objectId);
							ClassPersister persister = dataSourceSession.createPersister(deleteHistory, persisterHandler);
							persister.create(classData);
						}
					}
					return null;
				} catch (Throwable e) {
					throw new DataException("Unable to update delete history for class-model " +
							classModel.getNameAndId() + " with key " + classKey, e);
				}
			}
		}.execute();
	}
	
	/**
	 *  
	 * @param classModel the class-model
	 * @param delta the delta timestamp
	 * @param txHandler the transaction handler
	 * @return a list of keys (String serialized) belonging to class-model and deleted after delta timestamp
	 * @throws DataException if the list of deleted keys cannot be retrieved
	 */
	public List<String> getKeys(final ClassModel classModel, final Timestamp delta, TransactionHandler txHandler) throws DataException {
		// "acond1" binds the class id to the classId condition declared below.
		final QueryContext queryContext = DefaultQueryContext.createNew().set("acond1", classModel.getId());
		final QueryBuilder queryBuilder = QueryBuilder.from(deleteHistory.getId())
				.selectKey(false)
				.select(deleteHistoryObjectId.getId());
		SelectorBuilder selectorBuilder = queryBuilder.selector();
		selectorBuilder.attributeCondition("acond1", "classId").attribute(deleteHistoryClassId.getId());
		if (delta != null) {
			// The bound is inclusive: rows deleted exactly at delta are returned. With a null
			// delta, every recorded deletion of the class is returned.
			selectorBuilder.attributeCondition("acond2", "delta").attribute(deleteHistoryDeletedAt.getId()).predicate(Predicate.GREATER_OR_EQUAL);
			queryContext.set("acond2", delta);
		}
		DataSource dataSource = DataSourceRegistry.getDataSource(dataSourceModel);
		return new DataSourceWork<List<String>>(dataSource, txHandler) {
			protected List<String> doWork(DataSourceSession dataSourceSession) throws DataException {
				try {
					List<String> keys = Lists.newArrayList();
					Iterator<?> it = dataSourceSession.iterate(queryBuilder.build(), queryContext);
					while (it.hasNext()) {
						String key = getStringValue(it.next());
						if (key != null) {
							keys.add(key);
						}
					}
					// Null values are dropped, and the result cannot be modified.
					return Collections.unmodifiableList(keys);
				} catch (Throwable e) {
					throw new DataException("Unable to retrieve the delete history for class-model " +
							classModel.getNameAndId() + " with delta " + delta, e);
				}
			}
		}.execute();
	}
	
	/**
	 * Translates the object to  valid string.
	 * The object if compound is serialized using the '|' character.
	 * @param object the object to serialise.
	 * @return a string representation of the object.
	 */
	private String getStringValue(Object object) {
		if (object == null) {
			return null;
		}
		if (object.getClass().isArray()) {
			// Array elements are joined with '|', and nulls become empty. For example {7, null,
			// "a"} gives "7||a".
			return Joiner.on('|').useForNull("").join((Object[]) object);
		} 
		return object.toString();
	}
}
