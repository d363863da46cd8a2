/*
 * Deletes the instances of a class model named by a ClassKey using HQL bulk statements, then
 * follows cascade-delete roles. Before the delete it walks the outgoing roles of the class and all
 * its descendants. For roles the handler marks as cascade-delete it records the target keys in
 * ConnectedObjects, and it disconnects modifiable roles through RolePersister. Next it releases
 * repository BLOB resources through the handler, deletes the rows and notifies the handler.
 * Finally it calls delete again for each recorded target class. The returned count adds
 * disconnected links, deleted rows and the counts from those recursive deletes.
 */
package com.cyderex.data.hibernate.persisters;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.cyderex.data.DataException;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DeletePolicy;
import com.cyderex.data.model.StorageType;
import com.cyderex.data.query.ClassKey;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;

class HqlDeleter extends AbstractPersister {
	private static final Log LOG = LogFactory.getLog(HqlDeleter.class);
	private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();
	private final RolePersister rolePersister;

	protected HqlDeleter(PersisterHandler handler, HibernateSession session) {
		super(handler, session);
		rolePersister = new RolePersister(handler, session);
	}

	public int delete(ClassModel classModel, ClassKey key) throws DataException {
		if (DEBUG_ENABLED) {
			LOG.debug("Deleting instances of " + classModel.getNameAndId()
					+ " with key " + key);
		}

		// addObjects stores only non-empty keys, so recursive calls normally pass this check; it
		// guards direct callers.
		if (key == null || key.size() == 0) {
			return 0;
		}

		handler.aboutToDelete(classModel, key, session.getTransactionHandler());
		int count = 0;

		// Target keys must be gathered before the rows and links are removed, because they are
		// read through those links.
		ConnectedObjects connectedObjects = new ConnectedObjects(classModel);
		count += disconnect(classModel, key, connectedObjects);
		count += doDelete(classModel, key);
		handler.onDeleted(classModel, key, session.getTransactionHandler());
		if (connectedObjects != null) {
			for (Map.Entry<ClassModel, ClassKey> entry : connectedObjects) {
				count += delete(entry.getKey(), entry.getValue());
			}
		}
		if (DEBUG_ENABLED) {
			LOG.debug("Deleted " + count + " rows");
		}
		return count;
	}

	private int disconnect(ClassModel classModel, ClassKey key,
			ConnectedObjects connectedObjects) throws DataException {
		int count = 0;
		// A set merges roles that the class and its descendants report in common, so each role is
		// handled once.
		Set<AssociationRoleModel> roles = new HashSet<AssociationRoleModel>(
				classModel.getOutgoingRoles());
		for (ClassModel subClassModel : classModel.getDescendantClasses()) {
			roles.addAll(subClassModel.getOutgoingRoles());
		}
		for (AssociationRoleModel role : roles) {
			AssociationRoleModel inverseRole = role.getInverseRole();
			boolean cascadeDeleteRole = handler.isCascadeDeleteRole(role);
			// This runs before the modifiable check and before the role is disconnected, so
			// cascade targets are collected even for roles that are never disconnected.
			if (cascadeDeleteRole) {
				connectedObjects.addObjects(
						role.getTargetClassModel(),
						getConnectedObjectKeys(role, key));
			}
			if (!role.isModifiable() || !inverseRole.isModifiable()) {
				continue;
			}
			// Only roles that are not direct, or whose max cardinality is not SINGLE, are
			// disconnected here.
			if (!role.isDirect()
					|| Cardinality.SINGLE != role.getMaxCard()) {
				int roleDisconnectCount = disconnect(role, key);
				// The check runs after the disconnect, so the links have already been touched when
				// the exception is thrown.
				if (!handler.canDisconnect(role)
						&& roleDisconnectCount > 0) {
					throw new DataException(
							"Operation aborted to the presence of "
									+ "required disconnect (" + role + ")");
				}
				count += roleDisconnectCount;
			}
		}
		return count;
	}

	/**
	 * Reads target keys from the role's association entity; with one key attribute id the query is
	 * "select _re.target_id from <role class> _re where <condition on source_ properties>".
	 */
	private ClassKey getConnectedObjectKeys(AssociationRoleModel role,
			ClassKey key) {
		ClassModel sourceClass = role.getSourceClassModel();
		ClassModel targetClass = role.getTargetClassModel();
		List<AttributeModel> targetKeyAttributes = targetClass
				.getKeyAttributes();
		String alias = "_re";
		StringBuilder hql = new StringBuilder("select ");
		Iterator<AttributeModel> iterator = targetKeyAttributes.iterator();
		while (iterator.hasNext()) {
			hql.append(alias).append('.').append("target_")
					.append(iterator.next().getPropertyName());
			if (iterator.hasNext()) {
				hql.append(", ");
			}
		}
		hql.append(" from ").append(role.getLogicClassName()).append(" ")
				.append(alias);
		hql.append(" where ");
		appendKeyCondition(hql, sourceClass, alias, "source_", key);
		Query query = session.getWrappedSession().createQuery(hql.toString());
		setKeyConditionParameters(query, key);

		// Each result is one target key value, or an array of values for a composite key, added to
		// a key of the target class.
		ClassKey targetKey = ClassKey.of(targetClass);
		Iterator<Object> it = query.iterate();
		while (it.hasNext()) {
			targetKey.add(it.next());
		}

		return targetKey;
	}

	private int disconnect(AssociationRoleModel role, ClassKey key)
			throws DataException {
		return rolePersister.disconnectAll(role, key);
	}

	private int doDelete(ClassModel classModel, ClassKey key)
			throws DataException {
		if (key == null || key.size() == 0) {
			return 0;
		}
		// BLOB paths are read from the rows, so they have to be collected before the delete
		// statement removes them.
		deleteBlobs(classModel, key);
		String alias = "_e";
		StringBuilder hql = new StringBuilder("delete from ");
		hql.append(classModel.getLogicClassName()).append(' ').append(alias)
				.append(" where ");
		appendKeyCondition(hql, classModel, alias, null, key);
		Query query = session.getWrappedSession().createQuery(hql.toString());
		setKeyConditionParameters(query, key);
		return query.executeUpdate();
	}

	private void deleteBlobs(ClassModel classModel, ClassKey key)
			throws DataException {
		// Delete BLOBs' resources
		Multimap<BlobAttributeModel, String> refsByModel = HashMultimap.create();
		// When the class has descendants, only the leaf descendants are queried and the class
		// itself is not; otherwise the class alone is queried.
		if (!classModel.getDescendantClasses().isEmpty()) {
			for (ClassModel cm : classModel.getDescendantClasses()) {
				if (!cm.getDescendantClasses().isEmpty())
					continue;
				collectFilePaths(cm, key, refsByModel);
			}
		}
		else {
			collectFilePaths(classModel, key, refsByModel);
		}
		if (!refsByModel.isEmpty()) {
			// A HashMultimap keeps each (attribute, path) pair once, so a resource is deleted only
			// once even if several rows share it.
			for (Map.Entry<BlobAttributeModel, String> entry : refsByModel
					.entries()) {
				handler.deleteResource(
						entry.getKey(),
						entry.getValue(), session.getTransactionHandler());
			}
		}
	}

	private void collectFilePaths(ClassModel classModel, ClassKey key,
			Multimap<BlobAttributeModel, String> refsByModel)
			throws DataException {
		if (key == null || key.size() == 0) {
			return;
		}
		List<BlobAttributeModel> blobAttrs = new ArrayList<BlobAttributeModel>();
		// Only attributes with the DELETE policy that are stored in the REPOSITORY have their
		// resources released.
		for (BlobAttributeModel bam : classModel.getBlobAttributes()) {
			if (DeletePolicy.DELETE == bam.getBlobDeletePolicy()
					&& StorageType.REPOSITORY == bam.getBlobStorageType()) {
				blobAttrs.add(bam);
			}
		}
		if (blobAttrs.isEmpty()) {
			return;
		}

		String alias = "_e";
		StringBuilder hql = new StringBuilder("select ");
		Iterator<BlobAttributeModel> iterator = blobAttrs.iterator();
		while (iterator.hasNext()) {
			hql.append(alias).append('.')
					.append(iterator.next().getBlobRefPropertyName());
			if (iterator.hasNext()) {
				hql.append(',');
			}
		}
		hql.append(" from ").append(classModel.getLogicClassName()).append(' ')
				.append(alias).append(" where ");
		appendKeyCondition(hql, classModel, alias, null, key);

		Query query = session.getWrappedSession().createQuery(hql.toString());
		setKeyConditionParameters(query, key);
		Iterator<?> it = query.iterate();
		while (it.hasNext()) {
			Object row = it.next();
			// Column i of the select matches blobAttrs index i because the select list was built
			// in list order; null paths are skipped.
			String[] paths = ValueConverter.asStringArray(row);
			if (paths != null) {
				for (int i = 0; i < paths.length; i++) {
					if (paths[i] != null) {
						refsByModel.put(blobAttrs.get(i), paths[i]);
					}
				}
			}
		}
	}

	/**
	 * Gathers target keys per target class across all cascade roles, so each class is deleted once
	 * with the merged key; HashMap order means the classes are deleted in no fixed order.
	 */
	final private class ConnectedObjects implements
			Iterable<Map.Entry<ClassModel, ClassKey>> {
		final ClassModel classModel;
		final Map<ClassModel, ClassKey> map = new HashMap<ClassModel, ClassKey>();

		ConnectedObjects(ClassModel classModel) {
			this.classModel = classModel;
		}

		public void addObjects(ClassModel classModel, ClassKey key) {
			if (key != null && key.size() > 0) {
				if (map.containsKey(classModel)) {
					map.get(classModel).add(key);
				}
				else {
					// The first key for a class is copied, so later add calls change the copy and
					// not the key returned by the query.
					map.put(classModel, key.createCopy());
				}
			}
		}

		public Iterator<Map.Entry<ClassModel, ClassKey>> iterator() {
			return map.entrySet().iterator();
		}

		public String toString() {
			StringBuffer buf = new StringBuffer();
			for (Iterator<ClassModel> i = map.keySet().iterator(); i.hasNext();) {
				ClassModel cm = i.next();
				buf.append("CLASS: ").append(cm).append("  -> ")
						.append(map.get(cm));
				if (i.hasNext())
					buf.append('\n');
			}
			return buf.toString();
		}
	}
}
