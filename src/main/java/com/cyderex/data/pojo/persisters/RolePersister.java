/*
 * Keeps both ends of a two-way association between in-memory beans in step, writing the role's
 * property on the source and the inverse role's property on the target through Beans. The
 * key-based public methods look each key up in the ClassTable of the role's class. They hand each
 * object pair to the protected connect, disconnect and disconnectAll, and add up the property
 * changes those report. The handler hears of links after they are made and of unlinks before they
 * are made, each time with the session's transaction handler. Collection-valued properties are
 * changed in place, while single-valued ones are set or cleared.
 */
package com.cyderex.data.pojo.persisters;

import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.pojo.ClassBeanRepository;
import com.cyderex.data.pojo.ClassTable;
import com.cyderex.data.pojo.PojoSession;
import com.cyderex.data.query.ClassKey;

import java.util.Collection;
import java.util.HashSet;

class RolePersister extends AbstractPersister {

	protected RolePersister(PersisterHandler handler, PojoSession session) {
		super(handler, session);
	}

	/**
	 * Sets the role on one source bean. A non-empty targetKey links the source to the object the
	 * session returns for that key, while an empty key unlinks every current partner. The link
	 * branch returns 1 whatever connect counted. The unlink branch returns how many partners were
	 * held before, e.g. 3 for a three-element collection, not the number of property writes.
	 */
	public int update(Object source, AssociationRoleModel role, ClassKey targetKey)
			throws DataException {
		// The source's own key is rebuilt from its properties so the handler can be told which
		// object changed.
		ClassKey sourceKey = ClassKey.of(role.getSourceClassModel()).setFrom(source);
		ClassModel targetClassModel = role.getTargetClassModel();
		if(targetKey.size() > 0) {
			connect(source, session.get(targetClassModel, targetKey), role, true); 
			handler.onConnected(role, sourceKey, targetKey, session.getTransactionHandler());
			return 1;
		} else { // Disconnect
			handler.aboutToDisconnect(role, sourceKey, null, session.getTransactionHandler());
			Object target = Beans.getProperty(source, role.getPropertyName());
			if(target instanceof Collection) {
				int size = ((Collection<?>) target).size();
				// Iterates a copy, because disconnect removes from this same collection while the
				// loop runs; the copy also folds together elements that are equal.
				for (Object trg : new HashSet<Object>((Collection<Object>) target)) {
					disconnect(source, trg, role);
				}
				return size;
			} else if(target != null) {
				disconnect(source, target, role);
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Links every source found by sourceKey to every target found by targetKey, a full cross
	 * product: 2 sources and 3 targets make 6 connect calls. The handler is notified once, at the
	 * end, with both keys.
	 */
	public int connect(AssociationRoleModel role, ClassKey sourceKey, ClassKey targetKey) throws DataException {
		boolean oneToOne = role.getMaxCard() == Cardinality.SINGLE && role.getInverseRole().getMaxCard() == Cardinality.SINGLE; 
		ClassBeanRepository repository = session.getDataSource().getClassBeanRepository();
		ClassTable sourceTable = repository.getTable(role.getSourceClassModel());
		ClassTable targetTable = repository.getTable(role.getTargetClassModel());
		int sourceSize = sourceKey.size();
		int targetSize = targetKey.size();
		int updateCount = 0;
		// For one-to-one, the old partners on both sides are unlinked first, so neither end keeps
		// pointing at a previous partner. Those changes are included in the returned count, and
		// disconnectAll tells the handler about them.
		if (oneToOne) {
			updateCount += disconnectAll(role, sourceKey);
			updateCount += disconnectAll(role.getInverseRole(), targetKey);
			// Makes the inner loop run at least once per source even for an empty targetKey; the
			// break below then stops each source after the first target.
			targetSize = Math.max(1, targetSize);
		}
		for (int i = 0; i < sourceSize; i++) {
			Object source = sourceTable.findByKey(sourceKey.getKeyAt(i));
			for (int j = 0; j < targetSize; j++) {
				Object target = targetTable.findByKey(targetKey.getKeyAt(j));
				updateCount += connect(source, target, role, true);			
				if (oneToOne) {
					break;
				}
			}	
		}
		handler.onConnected(role, sourceKey, targetKey, session.getTransactionHandler());
		return updateCount;
	}

	/**
	 * Unlinks each source/target pair of the cross product; a null targetKey instead strips each
	 * source of all its partners. The handler is told before any property changes.
	 */
	public int disconnect(AssociationRoleModel roleModel, ClassKey sourceKey, ClassKey targetKey)
			throws DataException {
		if(targetKey == null) {
			return disconnectAll(roleModel, sourceKey);
		}
		handler.aboutToDisconnect(roleModel, sourceKey, targetKey, session.getTransactionHandler());
		ClassBeanRepository repository = session.getDataSource().getClassBeanRepository();
		ClassTable sourceTable = repository.getTable(roleModel.getSourceClassModel());
		ClassTable targetTable = repository.getTable(roleModel.getTargetClassModel());
		int sourceSize = sourceKey.size();
		int targetSize = targetKey.size();
		int updateCount = 0;
		for (int i = 0; i < sourceSize; i++) {
			Object source = sourceTable.findByKey(sourceKey.getKeyAt(i));
			for (int j = 0; j < targetSize; j++) {
				Object target = targetTable.findByKey(targetKey.getKeyAt(j));
				updateCount += disconnect(source, target, roleModel);	
			}	
		}
		return updateCount;
	}

	/**
	 * Unlinks every partner of each source in turn and tells the handler beforehand, with a null
	 * target key.
	 */
	public int disconnectAll(AssociationRoleModel roleModel, ClassKey sourceKey) throws DataException {
		handler.aboutToDisconnect(roleModel, sourceKey, null, session.getTransactionHandler());
		ClassBeanRepository repository = session.getDataSource().getClassBeanRepository();
		ClassTable sourceTable = repository.getTable(roleModel.getSourceClassModel());
		int sourceSize = sourceKey.size();
		int updateCount = 0;
		for (int i = 0; i < sourceSize; i++) {
			Object source = sourceTable.findByKey(sourceKey.getKeyAt(i));
			updateCount += disconnectAll(source, roleModel);	
		}
		return updateCount;
	}

	
	/**
	 * Sets both directions of the link and returns how many properties or collections actually
	 * changed, from 0 when already linked up to 4. A collection counts only when add or remove
	 * reports a change, and a single property only when the value it holds differs by identity.
	 * updateInverse only gates removing the back references held by old partners.
	 */
	protected int connect(Object source, Object target, AssociationRoleModel role, boolean updateInverse)
			throws DataException {

		AssociationRoleModel inverseRole = role.getInverseRole();

		// Read before any write, so associationObject still holds the source's previous partner
		// when the role is single-valued.
		Object associationObject = Beans.getProperty(source, role
				.getPropertyName());
		Object invAssociationObject = Beans.getProperty(target, inverseRole
				.getPropertyName());

		int updateCount = 0;
		if (associationObject instanceof Collection) {
			if (((Collection<Object>) associationObject)
					.add(target))
				updateCount++;
		} else {
			if (associationObject != target) {
				Beans.setProperty(source, role.getPropertyName(), target);
				updateCount++;
			}
		}
		if (invAssociationObject instanceof Collection) {
			// A single-valued source moving to a new target is dropped from the previous target's
			// collection. Example: e moves from d1 to d2, so e leaves d1's collection, joins d2's
			// and its own property is set, giving 3.
			if (updateInverse && associationObject != null && role.getMaxCard() == Cardinality.SINGLE) {
				if (((Collection<?>) Beans.getProperty(
						associationObject, inverseRole.getPropertyName()))
						.remove(source))
					updateCount++;
			}
			if (((Collection<Object>) invAssociationObject)
					.add(source))
				updateCount++;
		} else {
			if (invAssociationObject != source) {
				// Mirror case: the target held one source but the role is a collection, so the
				// target is removed from its previous source's collection before it points at the
				// new source.
				if (updateInverse && invAssociationObject != null && role.getMaxCard() == Cardinality.MULTIPLE) {
					if (((Collection<?>) Beans.getProperty(
							invAssociationObject, role.getPropertyName()))
							.remove(target))
						updateCount++;
				}
				Beans.setProperty(target, inverseRole.getPropertyName(), source);
				updateCount++;
			}
		}

		return updateCount;

	}

	/**
	 * Removes the pair from both sides only where it exists. A single-valued property is cleared
	 * only if it holds exactly that partner by identity, so a pair that is not linked changes
	 * nothing and returns 0.
	 */
	protected int disconnect(Object source, Object target, AssociationRoleModel role) throws DataException {
		int updateCount = 0;
		AssociationRoleModel inverseRole = role.getInverseRole();

		Object associationObject = Beans.getProperty(source, role
				.getPropertyName());
		Object invAssociationObject = Beans.getProperty(target, inverseRole
				.getPropertyName());

		if (associationObject instanceof Collection) {
			if (((Collection<?>) associationObject)
					.remove(target))
				updateCount++;
		} else {
			if (associationObject == target) {
				Beans.setProperty(source, role.getPropertyName(), null);
				updateCount++;
			}
		}
		if (invAssociationObject instanceof Collection) {
			if (((Collection<?>) invAssociationObject)
					.remove(source))
				updateCount++;
		} else {
			if (invAssociationObject == source) {
				Beans.setProperty(target, inverseRole.getPropertyName(), null);
				updateCount++;
			}
		}
		return updateCount;
	}

	protected int disconnectAll(Object source, AssociationRoleModel role) throws DataException {
		// A null source yields 0 and changes nothing.
		if(source == null) {
			return 0;
		}
		int update = 0;
		Object target = Beans.getProperty(source, role.getPropertyName());
		if(target instanceof Collection) {
			// Copied first, because each disconnect shrinks the live collection.
			for (Object trg : new HashSet<Object>((Collection<Object>) target)) {
				update += disconnect(source, trg, role);
			}
			return update;
		} else if(target != null) {
			update += disconnect(source, target, role);
		}
		return update;
	}

}
