/*
 * Keeps association roles between persisted objects in step through a Hibernate session, either by
 * changing the properties of loaded beans or by HQL update and delete statements on the role's
 * logic class. The object-based update edits bean properties and updates the changed beans in the
 * session. The key-based update, connect, disconnect and disconnectAll build and run bulk
 * statements. Many-to-many roles are stored as one row per source/target pair, saved as maps.
 * Other roles are stored by setting or nulling the other side's key columns. The handler is told
 * before links are removed and after they are made, and volatile data sources get owner id columns
 * and filter handling.
 */
package com.cyderex.data.hibernate.persisters;

import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.hibernate.vdb.VolatileDatabaseReference;
import com.cyderex.data.hibernate.vdb.VolatileHibernateDataSource;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Filter;
import org.hibernate.Query;
import org.hibernate.mapping.PersistentClass;

class RolePersister extends AbstractPersister {

	private static final Log LOG = LogFactory.getLog(RolePersister.class);

	/**
	 * Read once when the class loads, so a later change of log level does not switch these debug
	 * messages on or off.
	 */
	private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();
	
	/**
	 * Name of the session filter that connect may disable around its bulk update and then enable
	 * again.
	 */
	private static final String OWNER_FILTER_NAME = "ownerFilter";

	protected RolePersister(PersisterHandler handler, HibernateSession session) {
		super(handler, session);
	}

	/**
	 * Returns 1 after connecting. After disconnecting, a non-direct role whose former value was a
	 * collection returns that collection's size. Any other case returns the count of inverse-side
	 * removals, which stays 0 for direct roles.
	 */
	public int update(Object source, AssociationRoleModel role,
			ClassKey targetKey) throws DataException {
		AssociationRoleModel inverseRole = role.getInverseRole();
		ClassModel sourceClassModel = role.getSourceClassModel();
		ClassModel targetClassModel = role.getTargetClassModel();
		// The source's key is built only for the handler callbacks and the log messages.
		ClassKey sourceKey = ClassKey.of(sourceClassModel).setFrom(source);
		int updateCount = 0;
		if (targetKey.isEmpty() == false) {
			if (DEBUG_ENABLED) {
				LOG.debug(new StringBuilder()
						.append("Connecting role ")
						.append(role.getNameAndId())
						.append(" with source-key ")
						.append(sourceKey)
						.append(" and target-key ")
						.append(targetKey)
						.toString());
			}
			Object target = session.get(targetClassModel, targetKey);
			// For a direct role whose inverse is single-valued, any object already held in the
			// target under the role's property is unlinked first. The handler is warned of the
			// inverse-role disconnect with that object's key, the property is nulled and the
			// object is updated.
			if (role.isDirect() && inverseRole.getMaxCard() == Cardinality.SINGLE) {
				Object brother = Beans.getProperty(target, role.getPropertyName());
				if (brother != null) {
					ClassKey brotherKey = ClassKey.of(role.getTargetClassModel()).setFrom(brother);
					handler.aboutToDisconnect(role.getInverseRole(), brotherKey, null, session.getTransactionHandler());
					Beans.setProperty(brother, role.getPropertyName(), null);
					session.getWrappedSession().update(brother);
				}
			}
			updateCount += connect(source, target, role);
			// Non-direct roles also set the inverse side on the target, so both ends of the
			// in-memory link agree, and the target is updated so Hibernate writes that change.
			if (role.isDirect() == false) {
				updateCount += connect(target, source, inverseRole);
				session.getWrappedSession().update(target);
			}
			handler.onConnected(role, sourceKey, targetKey, session.getTransactionHandler());
			// Returns 1 whatever connect counted.
			return 1;
		}
		if (DEBUG_ENABLED) {
			LOG.debug(new StringBuilder()
					.append("Disconnecting role ")
					.append(role.getNameAndId())
					.append(" with source-key ")
					.append(sourceKey)
					.toString());
		}
		// The handler is told before any property is cleared, while the old links still exist.
		handler.aboutToDisconnect(role, sourceKey, null, session.getTransactionHandler());
		// Because a collection comes back as a copy, the loop below can walk the former targets
		// even though the live collection is now empty.
		Object target = disconnectAll(source, role);
		if (role.isDirect() == false) {
			if (target instanceof Collection) {
				int size = ((Collection<?>)target).size();
				for (Object trg : (Collection<?>)target) {
					updateCount += disconnect(trg, source, inverseRole);
					session.getWrappedSession().update(trg);
				}
				return size;
			}
			else if (target != null) {
				updateCount += disconnect(target, source, inverseRole);
				session.getWrappedSession().update(target);
			}
		}
		return updateCount;
	}

	/**
	 * An empty source key does nothing. An empty target key removes every link of the source.
	 * Otherwise the keys are connected.
	 */
	public int update(AssociationRoleModel role, ClassKey sourceKey,
			ClassKey targetKey) throws DataException {
		if (sourceKey.size() == 0) {
			return 0;
		}
		if (targetKey.size() == 0) {
			if (DEBUG_ENABLED) {
				LOG.debug(new StringBuilder()
						.append("Disconnecting role ")
						.append(role.getNameAndId())
						.append(" with source-key ")
						.append(sourceKey)
						.append(" and target-key ")
						.append(targetKey)
						.toString());
			}
			// disconnectAll tells the handler.
			return disconnectAll(role, sourceKey);
		}
		if (DEBUG_ENABLED) {
			LOG.debug(new StringBuilder()
					.append("Connecting role ")
					.append(role.getNameAndId())
					.append(" with source-key ")
					.append(sourceKey)
					.append(" and target-key ")
					.append(targetKey)
					.toString());
		}
		return connect(role, sourceKey, targetKey);
	}

	@SuppressWarnings("unchecked")
	private int connect(Object source, Object target, AssociationRoleModel role) throws DataException {
		Object associationObject = Beans.getProperty(source, role.getPropertyName());
		if (associationObject instanceof Collection<?>) {
			if (((Collection<Object>)associationObject).add(target)) {
				return 1;
			}
			return 0;
		}
		Beans.setProperty(source, role.getPropertyName(), target);
		return 1;
	}

	/**
	 * Removes target from a collection property and returns 1 only if it was present. A
	 * single-valued property is nulled and counts 1 even if it was already null.
	 */
	private int disconnect(Object source, Object target, AssociationRoleModel role) throws DataException {
		Object associationObject = Beans.getProperty(source, role.getPropertyName());
		if (associationObject instanceof Collection<?>) {
			if (((Collection<?>)associationObject).remove(target)) {
				return 1;
			}
			return 0;
		}
		Beans.setProperty(source, role.getPropertyName(), null);
		return 1;
	}

	/**
	 * Returns the property's former value; for a collection this is a copy of its former
	 * elements, the collection itself being emptied.
	 */
	private Object disconnectAll(Object source, AssociationRoleModel role) throws DataException {
		Object target = Beans.getProperty(source, role.getPropertyName());
		if (target instanceof Collection<?>) {
			Collection<?> collection = (Collection<?>) target;
			target = new ArrayList<Object>(collection);
			collection.clear();
		}
		else {
			Beans.setProperty(source, role.getPropertyName(), null);
		}
		return target;
	}

	/**
	 * Connects by keys through bulk database work, then flushes and tells the handler. Any failure
	 * is wrapped in a DataException naming the role.
	 */
	public int connect(AssociationRoleModel role, ClassKey sourceKey, ClassKey targetKey) throws DataException {
		try {
			int updateCount = 0;
			if (role.getMaxCard() == Cardinality.MULTIPLE
					&& role.getInverseRole().getMaxCard() == Cardinality.MULTIPLE) {
				// many-to-many-relations
				if (role.isDirect() == false) {
					// Rows are always written from the direct side, so a non-direct role is
					// swapped with its inverse together with the keys. For example, 2 source keys
					// and 3 target keys become 3 and 2, which still gives 6 rows.
					role = role.getInverseRole();
					ClassKey temp = sourceKey;
					sourceKey = targetKey;
					targetKey = temp;
				}
				int sourceSize = sourceKey.size();
				int targetSize = targetKey.size();
				for (int s = 0; s < sourceSize; s++) {
					for (int t = 0; t < targetSize; t++) {
						// Each row maps source_<property> and target_<property> to key values. A
						// key attribute "id" gives the entries "source_id" and "target_id".
						Map<String, Object> roleInstance = new HashMap<String, Object>();
						for (AttributeModel attribute : sourceKey.getKeyAttributes()) {
							roleInstance.put(new StringBuilder().append("source_").append(attribute.getPropertyName())
									.toString(), sourceKey.get(attribute, s));
						}
						for (AttributeModel attribute : targetKey.getKeyAttributes()) {
							roleInstance.put(new StringBuilder().append("target_").append(attribute.getPropertyName())
									.toString(), targetKey.get(attribute, t));
						}
						setOwnerId(roleInstance, role, session.getDataSource());
						updateCount++;
						session.getWrappedSession().saveOrUpdate(role.getLogicClassName(), roleInstance);
						// Flushing every 1000 saves bounds the pending work. With 2500 pairs it
						// flushes at 1000 and 2000, and the flush after the loops writes the last
						// 500.
						if (updateCount > 0 && updateCount % 1000 == 0) {
							session.flush();
						}
					}
				}
				session.flush();
				// The handler receives the role and keys after any swap.
				handler.onConnected(role, sourceKey, targetKey, session.getTransactionHandler());
				return updateCount;
			}
			else {
				ClassModel sourceClass = role.getSourceClassModel();
				ClassModel targetClass = role.getTargetClassModel();
				boolean direct = role.isDirect();
				boolean oneToOne = role.getMaxCard() == Cardinality.SINGLE
						&& role.getInverseRole().getMaxCard() == Cardinality.SINGLE;
				// A one-to-one link replaces any existing one. Rows are cleared through the
				// inverse role by target key when the role is direct, otherwise through the role
				// by source key. The cleared row count is added to the result.
				if (oneToOne) {
					handler.aboutToDisconnect(role.getInverseRole(), targetKey, null,
							session.getTransactionHandler());
					if (direct) {
						updateCount += disconnectAll(role.getInverseRole(), targetKey);
					}
					else {
						updateCount += disconnectAll(role, sourceKey);
					}
				}
				// Builds "update <logic class> _e set _e.target_<property> = :<attribute id>, ..."
				// over the other side's key attributes. The source_ columns are used for
				// non-direct roles.
				StringBuilder hql = new StringBuilder();
				hql.append("update ");
				hql.append(role.getLogicClassName());
				hql.append(" _e set ");
				String prefix = direct ? "_e.target_" : "_e.source_";
				List<? extends AttributeModel> fkAtts = direct ? targetClass.getKeyAttributes() : sourceClass
						.getKeyAttributes();
				for (Iterator<? extends AttributeModel> i = fkAtts.iterator(); i.hasNext();) {
					AttributeModel attribute = i.next();
					hql.append(prefix).append(attribute.getPropertyName()).append(" = :").append(attribute.getId());
					if (i.hasNext()) {
						hql.append(',');
					}
				}

				HibernateDataSource dataSource = session.getDataSource();
				// Returns true when an owner id assignment was appended, which means :ownerId must
				// be bound.
				boolean ownerIdAware = updateOwnerId(hql, "_e", role, dataSource);

				hql.append(" where ");
				if (direct) {
					// A one-to-one condition uses only the first key, getKeyAt(0). Other
					// cardinalities match every given key.
					appendKeyCondition(hql, sourceClass, "_e", "source_", oneToOne ? sourceKey.getKeyAt(0) : sourceKey);
				}
				else {
					appendKeyCondition(hql, sourceClass, "_e", "target_", oneToOne ? targetKey.getKeyAt(0) : targetKey);
				}
				Query query = session.getWrappedSession().createQuery(hql.toString());
				ClassKey updateKey = direct ? targetKey : sourceKey;
				ClassKey conditionKey = direct ? sourceKey : targetKey;
				for (AttributeModel attribute : updateKey.getKeyAttributes()) {
					query.setParameter(attribute.getId(), updateKey.get(attribute));
				}
				// The same key as in the where clause is bound here, so the placeholders and the
				// values line up.
				setKeyConditionParameters(query, oneToOne ? conditionKey.getKeyAt(0) : conditionKey);

				boolean ownerFilterDisabled = false;
				VolatileDatabaseReference vdbRef = null;
				// updateOwnerId returns true only for a VolatileHibernateDataSource, which makes
				// this cast hold. Without a session database reference, the owner id is bound as
				// null.
				if (ownerIdAware) {
					vdbRef = ((VolatileHibernateDataSource) dataSource).getSessionDatabaseReference();
					query.setParameter("ownerId", vdbRef != null ? vdbRef.getOwnerId() : null);
					// The filter is disabled only when the class on the condition side does not
					// itself need an owner id.
					if (disableOwnerFilterForUpdate(role, dataSource)) {
						session.getWrappedSession().disableFilter(OWNER_FILTER_NAME);
						ownerFilterDisabled = true;
					}
				}
				try {
					updateCount += query.executeUpdate();
				}
				finally {
					// A filter turned off above is enabled again in finally, even if the update
					// throws, as when the session was opened: only with the database reference read
					// above, and with its owner id, since enabling makes a new filter instance.
					if (ownerFilterDisabled && vdbRef != null) {
						Filter filter = session.getWrappedSession().enableFilter(OWNER_FILTER_NAME);
						filter.setParameter("ownerId", vdbRef.getOwnerId());
					}
				}

				session.flush();
				handler.onConnected(role, sourceKey, targetKey, session.getTransactionHandler());
				return updateCount;
			}
		}
		catch (Throwable t) {
			throw new DataException(new StringBuilder()
					.append("An error occurred connecting role ")
					.append(role)
					.toString(), t);
		}
	}

	/**
	 * For a volatile data source, appends ", _e.target_<owner id property>=:ownerId" when the
	 * target class needs an owner id and the role is direct. It appends the source_ form when the
	 * source class needs one and the role is not direct.
	 */
	private boolean updateOwnerId(StringBuilder hql, String alias, AssociationRoleModel role, HibernateDataSource dataSource) {
		if (dataSource instanceof VolatileHibernateDataSource) {
			if (role.isDirect()) {
				if (isOwnerIdRequiredForUpdate(dataSource.getPersistentClass(role.getTargetClassModel()))) {
					hql.append(',').append(alias).append(".target_").append(WR_OWNER_ID_PROP_NAME).append("=:ownerId");
					return true;
				}
			}
			else {
				if (isOwnerIdRequiredForUpdate(dataSource.getPersistentClass(role.getSourceClassModel()))) {
					hql.append(',').append(alias).append(".source_").append(WR_OWNER_ID_PROP_NAME).append("=:ownerId");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each side of a many-to-many row is checked on its own. A side that needs an owner id gets
	 * the session reference's owner id, or null when there is no reference.
	 */
	private void setOwnerId(Map<String, Object> roleInstance, AssociationRoleModel role, HibernateDataSource dataSource) {
		if (dataSource instanceof VolatileHibernateDataSource) {
			if (isOwnerIdRequiredForUpdate(dataSource.getPersistentClass(role.getTargetClassModel()))) {
				VolatileDatabaseReference vdbRef = ((VolatileHibernateDataSource) dataSource).getSessionDatabaseReference();
				roleInstance.put("target_" + WR_OWNER_ID_PROP_NAME, vdbRef != null ? vdbRef.getOwnerId() : null);
			}
			if (isOwnerIdRequiredForUpdate(dataSource.getPersistentClass(role.getSourceClassModel()))) {
				VolatileDatabaseReference vdbRef = ((VolatileHibernateDataSource) dataSource).getSessionDatabaseReference();
				roleInstance.put("source_" + WR_OWNER_ID_PROP_NAME, vdbRef != null ? vdbRef.getOwnerId() : null);
			}
		}
	}

	/**
	 * True only for a known class that has filters and an identifier spanning more than one
	 * column. For example, a filtered class with a two-column id gives true, while a single-column
	 * id or no filters gives false.
	 */
	private boolean isOwnerIdRequiredForUpdate(PersistentClass persistentClass) {
		if (persistentClass == null) {
			return false;
		}
		if (persistentClass.getFilters().isEmpty()) {
			return false;
		}
		if (persistentClass.getIdentifier().getColumnSpan() > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the class whose key columns form the where clause: the source for direct roles, the
	 * target otherwise.
	 */
	private boolean disableOwnerFilterForUpdate(AssociationRoleModel role, HibernateDataSource dataSource) {
		if (role.isDirect()) {
			return !isOwnerIdRequiredForUpdate(dataSource.getPersistentClass(role.getSourceClassModel()));
		}
		else {
			return !isOwnerIdRequiredForUpdate(dataSource.getPersistentClass(role.getTargetClassModel()));
		}
	}

	/**
	 * A null or empty source key returns 0, and a null or empty target key falls back to
	 * disconnectAll. Many-to-many rows are deleted, while other roles have the foreign key columns
	 * of one side set to null. The labels "sk" and "tk" are passed both when the conditions are
	 * written and when they are bound, which pairs each condition with its own parameters. The
	 * handler is told after the query is built and before it runs. The result is the database row
	 * count.
	 */
	public int disconnect(AssociationRoleModel role, ClassKey sourceKey, ClassKey targetKey) throws DataException {
		try {
			if (sourceKey == null || sourceKey.size() == 0) {
				return 0;
			}
			if (targetKey == null || targetKey.size() == 0) {
				return disconnectAll(role, sourceKey);
			}
			ClassModel sourceClass = role.getSourceClassModel();
			ClassModel targetClass = role.getTargetClassModel();
			boolean direct = role.isDirect();
			boolean manyToMany = role.getMaxCard() == Cardinality.MULTIPLE
					&& role.getInverseRole().getMaxCard() == Cardinality.MULTIPLE;
			StringBuilder hql = new StringBuilder();
			if (manyToMany) {
				hql.append("delete from ");
			}
			else {
				hql.append("update ");
			}
			hql.append(role.getLogicClassName());
			hql.append(" _e ");
			if (!manyToMany) {
				hql.append(" set ");
				String prefix = direct ? "_e.target_" : "_e.source_";
				List<? extends AttributeModel> fkAtts = direct ? targetClass.getKeyAttributes() : sourceClass
						.getKeyAttributes();
				for (Iterator<? extends AttributeModel> i = fkAtts.iterator(); i.hasNext();) {
					hql.append(prefix).append(i.next().getPropertyName()).append(" = null");
					if (i.hasNext()) {
						hql.append(',');
					}
				}
			}
			hql.append(" where ");
			if (direct) {
				appendKeyCondition(hql, sourceClass, "_e", "source_", sourceKey, "sk");
			}
			else {
				appendKeyCondition(hql, targetClass, "_e", "target_", targetKey, "sk");
			}
			hql.append(" and ");
			if (direct) {
				appendKeyCondition(hql, sourceClass, "_e", "target_", targetKey, "tk");
			}
			else {
				appendKeyCondition(hql, targetClass, "_e", "source_", sourceKey, "tk");
			}
			Query query = session.getWrappedSession().createQuery(hql.toString());
			setKeyConditionParameters(query, direct ? sourceKey : targetKey, "sk");
			setKeyConditionParameters(query, direct ? targetKey : sourceKey, "tk");
			handler.aboutToDisconnect(role, sourceKey, targetKey, session.getTransactionHandler());
			int rowCount = query.executeUpdate();
			session.flush();
			return rowCount;
		}
		catch (Throwable t) {
			throw new DataException(new StringBuilder()
					.append("An error occurred disconnecting role ")
					.append(role)
					.toString(), t);
		}
	}

	/**
	 * Removes every link of the given source keys. Many-to-many rows are deleted, while other
	 * roles have one side's key columns set to null where the source_ columns match. Returns the
	 * row count, or 0 for an empty key without touching the database.
	 */
	public int disconnectAll(AssociationRoleModel role, ClassKey sourceKey) throws DataException {
		try {
			if (sourceKey.size() == 0) {
				return 0;
			}
			ClassModel sourceClassModel = role.getSourceClassModel();
			boolean direct = role.isDirect();
			StringBuilder hql = new StringBuilder();
			String alias = "_re";
			if (role.getMaxCard() == Cardinality.MULTIPLE && role.getInverseRole().getMaxCard() == Cardinality.MULTIPLE) {
				hql.append("delete from ").append(role.getLogicClassName()).append(' ').append(alias);
			}
			else {
				hql.append("update ").append(role.getLogicClassName()).append(' ').append(alias).append(" set ");
				List<? extends AttributeModel> targetKeyAtts = direct ? role.getTargetClassModel().getKeyAttributes()
						: sourceClassModel.getKeyAttributes();
				for (Iterator<? extends AttributeModel> i = targetKeyAtts.iterator(); i.hasNext();) {
					hql.append(alias).append(direct ? ".target_" : ".source_").append(i.next().getPropertyName())
							.append(" = null");
					if (i.hasNext()) {
						hql.append(", ");
					}
				}
			}
			hql.append(" where ");
			appendKeyCondition(hql, sourceClassModel, alias, "source_", sourceKey);
			Query query = session.getWrappedSession().createQuery(hql.toString());
			setKeyConditionParameters(query, sourceKey);
			// The handler is warned just before the statement runs, so a failure while building
			// the query leaves it untold.
			handler.aboutToDisconnect(role, sourceKey, null, session.getTransactionHandler());
			int rowCount = query.executeUpdate();
			session.flush();
			return rowCount;
		}
		catch (Throwable t) {
			throw new DataException(new StringBuilder()
					.append("An error occurred disconnecting all objects along role ")
					.append(role)
					.toString(), t);
		}
	}
}
