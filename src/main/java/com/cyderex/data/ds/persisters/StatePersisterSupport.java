/*
 * Stamps creation and update timestamps on state-aware classes, and spreads an update timestamp to
 * related objects when an object is created, updated or deleted, or when an association is
 * connected or disconnected. Each create or update records the object's key in visitedObjects, so
 * later propagation through this instance skips objects it has already touched. Propagation runs
 * as DataSourceWork with recursiveUpdate cleared, so the timestamp writes it makes do not restamp
 * or propagate again through aboutToUpdate and onUpdated. When a user-aware role is connected or
 * disconnected, the token attribute of the users reachable from either end is set to null.
 */
package com.cyderex.data.ds.persisters;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.DataSourceWork;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModelDefaults;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.model.query.SelectorBuilder;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.data.tx.TransactionHandler;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class StatePersisterSupport implements PersisterSupport {

	private final PersisterHandler persisterHandler;
	/**
	 * Captured once at construction, so creation stamps and every propagated update stamp from
	 * this instance share the same instant; only aboutToUpdate reads the clock again.
	 */
	private final Timestamp timestamp;
	/**
	 * Keys of objects created or updated through this instance, grouped by class and kept for the
	 * life of the instance; computeTargetKey subtracts them so those objects are not stamped
	 * again, which also stops propagation from looping back over role cycles.
	 */
	private final Map<ClassModel, ClassKey> visitedObjects = new HashMap<>();
	/**
	 * False only while a propagation work executes; aboutToUpdate and onUpdated do nothing while
	 * it is false.
	 */
	private boolean recursiveUpdate = true;

	public StatePersisterSupport(PersisterHandler persisterHandler) {
		this.persisterHandler = persisterHandler;
		this.timestamp = new Timestamp(System.currentTimeMillis());
	}

	@Override
	public void aboutToCreate(ClassModel classModel, ClassData classData,
			TransactionHandler transactionHandler) throws DataException {
		if (classModel.isStateAware()) {
			AttributeModel createTs = getCreateTimestampAttributeModel(classModel);
			if (createTs != null) {
				// A create timestamp supplied by the caller is kept; the shared instance timestamp
				// only fills it when absent.
				if (!classData.containsPart(createTs)) {
					classData.set(createTs, timestamp);
				}
			}
		}
	}

	@Override
	public void onCreated(ClassModel classModel, ClassData data, Object bean,
			TransactionHandler transactionHandler) throws DataException {
		if (classModel.isStateAware()) {
			// The key is read from the created bean, so key values that exist only after creation
			// are included.
			ClassKey key = ClassKey.of(classModel).setFrom(bean);
			// Registered before propagation so computeTargetKey leaves this new object out of the
			// related keys it stamps.
			registerVisitedObject(classModel, key);
			updateRelatedStatuses(classModel, key, transactionHandler);
		}
	}

	@Override
	public void aboutToUpdate(ClassModel classModel, ClassKey key,
			ClassData classData, TransactionHandler transactionHandler)
			throws DataException {
		if (classModel.isStateAware() && recursiveUpdate) {
			AttributeModel updatedTs = getUpdateTimestampAttributeModel(classModel);
			if (updatedTs != null) {
				// A caller-supplied update timestamp wins; otherwise the current time is used, not
				// the construction-time timestamp.
				if (!classData.containsPart(updatedTs)) {
					classData.set(updatedTs, new Timestamp(System
							.currentTimeMillis()));
				}
			}
		}
	}

	@Override
	public void onUpdated(ClassModel classModel, ClassKey key, ClassData data,
			TransactionHandler transactionHandler) throws DataException {
		if (classModel.isStateAware() && recursiveUpdate) {
			registerVisitedObject(classModel, key);
			updateRelatedStatuses(classModel, key, transactionHandler);
		}
	}

	@Override
	public void aboutToDelete(ClassModel classModel, ClassKey key,
			TransactionHandler transactionHandler) throws DataException {
		if (classModel.isStateAware()) {
			// Runs before the deletion, while the role query in computeTargetKey can still reach
			// the objects related to the one being removed.
			updateRelatedStatuses(classModel, key, transactionHandler);
		}
	}

	@Override
	public void onDeleted(ClassModel classModel, ClassKey key,
			TransactionHandler transactionHandler) throws DataException {
		if (classModel.isStateAware()) {
			// A fresh DeleteHistory is built for each deletion from the class's domain model and
			// given the deleted key.
			DeleteHistory deleteHistory = new DeleteHistory(
					classModel.getDomainModel());
			deleteHistory.register(classModel, key, transactionHandler,
					persisterHandler);
		}
	}

	@Override
	public void aboutToDisconnect(AssociationRoleModel roleModel,
			ClassKey sourceKey, ClassKey targetKey,
			TransactionHandler transactionHandler) throws DataException {
		// The connection between those instances will be changed, therefore
		// statuses must be updated
		// The source must always be individually updated
		updateStatus(roleModel.getSourceClassModel(), sourceKey,
				transactionHandler);
		// If no target key is given, the targets are computed through the role
		if (targetKey == null || targetKey.isEmpty()) {
			// Target keys are found by querying the role from sourceKey, minus any objects already
			// visited.
			updateTargetStatus(roleModel, sourceKey, transactionHandler);
		} else {
			updateStatus(roleModel.getTargetClassModel(), targetKey,
					transactionHandler);
		}
		// User token cleanup
		if (roleModel.isUserAware()) {
			// targetKey may be null or empty here; invalidateUserToken then collects role chains
			// on the source side only.
			invalidateUserToken(roleModel, sourceKey, targetKey,
					transactionHandler);
		}
	}

	@Override
	public void onConnected(AssociationRoleModel roleModel, ClassKey sourceKey,
			ClassKey targetKey, TransactionHandler transactionHandler)
			throws DataException {
		// The connection between those instances has changed, therefore
		// statuses must be updated
		updateStatus(roleModel.getSourceClassModel(), sourceKey,
				transactionHandler);
		// Unlike disconnection, the given target key is stamped directly; updateStatus skips it if
		// it is empty.
		updateStatus(roleModel.getTargetClassModel(), targetKey,
				transactionHandler);
		// User token cleanup
		if (roleModel.isUserAware()) {
			invalidateUserToken(roleModel, sourceKey, targetKey,
					transactionHandler);
		}
	}

	/**
	 * For each state-aware role of the class whose target class is modifiable and has an update
	 * timestamp attribute, finds the objects related to sourceKey and writes the shared timestamp
	 * into them.
	 */
	private void updateRelatedStatuses(final ClassModel classModel,
			final ClassKey sourceKey, TransactionHandler transactionHandler)
			throws DataException {
		// Retrieve the data source of the data source model
		DataSource dataSource = DataSourceRegistry.getDataSource(classModel
				.getDataSourceModel());
		DataSourceWork<Void> work = new DataSourceWork<Void>(dataSource,
				transactionHandler) {

			@Override
			protected Void doWork(DataSourceSession session)
					throws DataException {
				for (AssociationRoleModel roleModel : classModel
						.getStateAwareAssociationRoles()) {
					if (roleModel.isStateAware()) {
						ClassModel targetClassModel = roleModel
								.getTargetClassModel();
						if (!targetClassModel.isModifiable()) {
							continue;
						}
						AttributeModel updatedAt = getUpdateTimestampAttributeModel(targetClassModel);
						if (updatedAt != null) {
							ClassKey targetKey = computeTargetKey(classModel,
									roleModel, sourceKey, session);
							// Empty when the role has no related rows or all of them were already
							// visited, in which case no update is issued.
							if (!targetKey.isEmpty()) {
								ClassData data = new ClassData();
								data.set(updatedAt, timestamp);
								session.createPersister(targetClassModel,
										persisterHandler).update(targetKey,
										data);
							}
						}
					}
				}
				return null;
			}
		};
		// recursiveUpdate is restored to true in finally, even if the work throws.
		try {
			recursiveUpdate = false;
			work.execute();
		} finally {
			recursiveUpdate = true;
		}
	}

	/**
	 * Stamps every object reached from sourceKey through the role, provided the target class is
	 * state-aware and modifiable.
	 */
	private void updateTargetStatus(final AssociationRoleModel roleModel,
			final ClassKey sourceKey, TransactionHandler transactionHandler)
			throws DataException {
		final ClassModel targetClassModel = roleModel.getTargetClassModel();
		if (!targetClassModel.isStateAware() || !targetClassModel.isModifiable()) {
			return;
		}
		// Retrieve the data source of the data source model
		DataSource dataSource = DataSourceRegistry.getDataSource(targetClassModel
				.getDataSourceModel());
		DataSourceWork<Void> work = new DataSourceWork<Void>(dataSource,
				transactionHandler) {

			@Override
			protected Void doWork(DataSourceSession session)
					throws DataException {
				AttributeModel updatedAt = getUpdateTimestampAttributeModel(targetClassModel);
				if (updatedAt != null) {
					ClassKey targetKey = computeTargetKey(targetClassModel,
							roleModel, sourceKey, session);
					if (!targetKey.isEmpty()) {
						ClassData data = new ClassData();
						data.set(updatedAt, timestamp);
						session.createPersister(targetClassModel,
								persisterHandler).update(targetKey, data);
					}
				}
				return null;
			}
		};
		try {
			recursiveUpdate = false;
			work.execute();
		} finally {
			recursiveUpdate = true;
		}
	}

	/**
	 * Stamps exactly the given key, with no role query and no visited filtering.
	 */
	private void updateStatus(final ClassModel classModel,
			final ClassKey classKey, TransactionHandler transactionHandler)
			throws DataException {
		if (!classModel.isStateAware() || !classModel.isModifiable()) {
			return;
		}
		// Retrieve the data source of the data source model
		DataSource dataSource = DataSourceRegistry.getDataSource(classModel
				.getDataSourceModel());
		DataSourceWork<Void> work = new DataSourceWork<Void>(dataSource,
				transactionHandler) {

			@Override
			protected Void doWork(DataSourceSession session)
					throws DataException {
				AttributeModel updatedAt = getUpdateTimestampAttributeModel(classModel);
				if (updatedAt != null) {
					// An empty key would select nothing, so the update is skipped.
					if (!classKey.isEmpty()) {
						ClassData data = new ClassData();
						data.set(updatedAt, timestamp);
						session.createPersister(classModel, persisterHandler)
								.update(classKey, data);
					}
				}
				return null;
			}
		};
		try {
			recursiveUpdate = false;
			work.execute();
		} finally {
			recursiveUpdate = true;
		}
	}

	/**
	 * Builds a query on the target class that selects its key attributes under an association role
	 * condition aliased roleCond, binds the source key values as parameters, and collects the
	 * returned keys. Example: source key attribute id holding 3 and 7 binds roleCond.id to those
	 * values; if rows 10 and 11 come back and 11 was already visited for the target class, the
	 * result holds only 10.
	 */
	private ClassKey computeTargetKey(ClassModel classModel,
			AssociationRoleModel roleModel, ClassKey sourceKey,
			DataSourceSession session) throws DataException {
		ClassModel targetClassModel = roleModel.getTargetClassModel();
		QueryBuilder query = QueryBuilder.from(targetClassModel.getId());
		query.select(targetClassModel.getKeyAttributeIds());
		SelectorBuilder selector = query.selector();
		selector
				.associationRoleCondition("roleCond", "roleCond")
				.role(roleModel.getId());
		QueryContext context = DefaultQueryContext.createNew();
		// One binding per source key attribute, each carrying every value for that attribute, so a
		// multi-object source key is matched in one query.
		for (AttributeModel keyAttribute : sourceKey.getKeyAttributes()) {
			context.set("roleCond." + keyAttribute.getId(),
					sourceKey.getValues(keyAttribute));
		}
		ClassKey targetKey = ClassKey.of(roleModel.getTargetClassModel());
		ResultIterator<Object> it = session.iterate(query.build(), context);
		while (it.hasNext()) {
			targetKey.add(it.next());
		}
		return removeVisitedObjects(targetClassModel, targetKey);
	}

	private AttributeModel getCreateTimestampAttributeModel(
			ClassModel classModel) {
		// Callers treat a null result as the class having no create timestamp attribute.
		return classModel.getSpecialAttributeModel(DomainModelDefaults.SpecialAttributes.CREATE_TIMESTAMP, false);
	}

	private AttributeModel getUpdateTimestampAttributeModel(
			ClassModel classModel) {
		return classModel.getSpecialAttributeModel(DomainModelDefaults.SpecialAttributes.UPDATE_TIMESTAMP, false);
	}

	private AttributeModel getUserTokenAttributeModel(ClassModel userClass) {
		return userClass.getAttributeModel(DomainModelDefaults.User.TOKEN_ATTR);
	}

	/**
	 * The per-class key is created on first use and then accumulates every registered key for that
	 * class.
	 */
	private void registerVisitedObject(ClassModel classModel, ClassKey key) {
		ClassKey visitedKey = visitedObjects.get(classModel);
		if (visitedKey == null) {
			visitedKey = ClassKey.of(classModel);
			visitedObjects.put(classModel, visitedKey);
		}
		visitedKey.add(key);
	}

	private ClassKey removeVisitedObjects(ClassModel classModel,
			ClassKey targetKey) {
		ClassKey visitedKey = visitedObjects.get(classModel);
		if (visitedKey != null) {
			// removeValues changes targetKey itself, and that same object is returned.
			targetKey.removeValues(visitedKey);
		}
		return targetKey;
	}

	/**
	 * Collects the user role chains of each side's class that pass through this role or its
	 * inverse, queries the User objects reachable through those chains from the given keys, and
	 * sets their token to null.
	 */
	private void invalidateUserToken(AssociationRoleModel roleModel,
			final ClassKey sourceKey, final ClassKey targetKey,
			TransactionHandler transactionHandler) throws DataException {
		// Compute the role chain on source side
		final Set<String> sourceClassRoleChains = Sets.newHashSet();
		if (sourceKey != null && !sourceKey.isEmpty()) {
			for (String roleChain : sourceKey.getClassModel()
					.getUserRoleChains()) {
				// A chain matches when it contains the role id followed by a dot or ends with it,
				// checked for both the role and its inverse; for role id owner, both team.owner
				// and owner.members match.
				if (roleChain
						.contains(roleModel.getId() + ".")
						|| roleChain.endsWith(roleModel.getId())
						|| roleChain
								.contains(roleModel.getInverseRole().getId()
										+ ".")
						|| roleChain.endsWith(roleModel
								.getInverseRole().getId())) {
					sourceClassRoleChains.add(roleChain);
				}
			}
		}
		// Compute the role chain on target side
		final Set<String> targetClassRoleChains = Sets.newHashSet();
		if (targetKey != null && !targetKey.isEmpty()) {
			for (String roleChain : targetKey.getClassModel()
					.getUserRoleChains()) {
				if (roleChain.contains(roleModel.getId() + ".")
						|| roleChain.endsWith(roleModel.getId())
						|| roleChain
								.contains(roleModel.getInverseRole().getId()
										+ ".")
						|| roleChain.endsWith(roleModel
								.getInverseRole().getId())) {
					targetClassRoleChains.add(roleChain);
				}
			}
		}

		// Retrieve the data source of the User model class
		final ClassModel userClass = roleModel.getDomainModel().getClassModel(
				DomainModelDefaults.User.ID);
		DataSource dataSource = DataSourceRegistry.getDataSource(userClass
				.getDataSourceModel());
		DataSourceWork<Void> work = new DataSourceWork<Void>(dataSource,
				transactionHandler) {

			@Override
			protected Void doWork(DataSourceSession session)
					throws DataException {
				AttributeModel tokenAttr = getUserTokenAttributeModel(userClass);
				if (tokenAttr != null) {
					// no role chain, we just skip
					if (sourceClassRoleChains.isEmpty()
							&& targetClassRoleChains.isEmpty()) {
						// Without a matching chain there is no condition to query with, so no
						// token is touched.
						return null;
					}
					QueryBuilder queryBuilder = QueryBuilder.from(DomainModelDefaults.User.ID)
							.select(DomainModelDefaults.User.OID_ATTR);
					SelectorBuilder selectorBuilder = queryBuilder.selector();
					// One role condition per chain, bound to the key of its side
					QueryContext context = DefaultQueryContext.createNew();
					// A single counter runs through both loops, so aliases stay unique: two source
					// chains give rcond0 and rcond1, and the first target chain continues at
					// rcond2.
					int i = 0;
					if (sourceKey != null) {
						for (String roleChain : sourceClassRoleChains) {
							// The chain is split on dots and reversed before being passed as
							// roles: a.b.c becomes c, b, a.
							selectorBuilder.associationRoleCondition(
									"rcond" + i)
									.role(Lists.reverse(Lists.newArrayList(
											Splitter.on(".").split(roleChain)))
											.toArray(new String[0]));
							// Only the first key attribute of the side's class is bound, to the
							// single value returned by get().
							context.set("rcond" + i + "."
									+ sourceKey.getClassModel()
											.getKeyAttributeIds().get(0),
									sourceKey.get());
							++i;
						}
					}
					if (targetKey != null) {
						for (String roleChain : targetClassRoleChains) {
							selectorBuilder.associationRoleCondition(
									"rcond" + i)
									.role(Lists.reverse(Lists.newArrayList(
											Splitter.on(".").split(roleChain)))
											.toArray(new String[0]));
							context.set("rcond" + i + "."
									+ targetKey.getClassModel()
											.getKeyAttributeIds().get(0),
									targetKey.get());
							++i;
						}
					}
					ClassKey userKey = ClassKey.of(userClass);
					ResultIterator<Integer> userIterator = session.iterate(
							queryBuilder.build(), context);
					while (userIterator.hasNext()) {
						// Each returned OID is added to the key of the users whose token is
						// cleared.
						userKey.add(userIterator.next());
					}
					ClassData classData = new ClassData();
					// Writing null to the token attribute is what invalidates it.
					classData.set(tokenAttr, null);
					session.createPersister(userClass, null).update(userKey,
							classData);
				}
				return null;
			}
		};
		try {
			work.execute();
		} catch (Exception e) {
			throw new DataException("Unable to invalidate user token", e);
		}
	}

}
