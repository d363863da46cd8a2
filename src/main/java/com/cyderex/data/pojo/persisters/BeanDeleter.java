/*
 * Deletes instances of a class model from the session's class tables, together with what depends
 * on them. For a key, delete walks every outgoing role of the class and its descendants. It
 * gathers target keys under cascade-delete roles into a ConnectedObjects map and disconnects roles
 * that are modifiable on both ends. It then removes repository blobs and the beans themselves, and
 * finally recurses into each gathered target class. The handler is told before and after the
 * class's own removal, and the returned count sums disconnections, bean deletions and recursive
 * deletions.
 */
package com.cyderex.data.pojo.persisters;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DeletePolicy;
import com.cyderex.data.model.StorageType;
import com.cyderex.data.pojo.ClassBeanRepository;
import com.cyderex.data.pojo.ClassTable;
import com.cyderex.data.pojo.PojoSession;
import com.cyderex.data.query.ClassKey;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class BeanDeleter extends AbstractPersister {
	private static final Log LOG = LogFactory.getLog(BeanDeleter.class);
	private final RolePersister rolePersister;
	
	protected BeanDeleter(PersisterHandler handler, PojoSession session) {
		super(handler, session);
		rolePersister = new RolePersister(handler, session);
	}
	
	public int delete(ClassModel classModel, ClassKey key) throws DataException {
	    if(LOG.isDebugEnabled()) {
	        LOG.debug(new StringBuilder("Deleting instances of ")
	                .append(classModel.getNameAndId())
	                .append(" with key ")
	                .append(key)
	                .toString());
	    }		
		// A null or empty key ends here with 0, so neither aboutToDelete nor onDeleted is called.
		if(key==null || key.size()==0) return 0;
		handler.aboutToDelete(classModel, key, session.getTransactionHandler());
		int deleteCount = 0;
		// Filled by disconnect, whose target lookups read beans by key and so must run before
		// doDelete removes them.
		final ConnectedObjects connectedObjects = new ConnectedObjects(classModel);               
		// delete relationships
		deleteCount += disconnect(classModel, key, connectedObjects);
		// delete objects from tables
		deleteCount += doDelete(classModel, key);
		handler.onDeleted(classModel, key, session.getTransactionHandler());
		// delete connected objects with cascade delete
		if (connectedObjects!=null) {
			// Cascaded targets are deleted only after this class's beans are gone and onDeleted
			// has fired; each recursive call repeats the whole sequence for its target class, and
			// its count is added here.
			for(Map.Entry<ClassModel, ClassKey> entry: connectedObjects) {
				deleteCount += delete(entry.getKey(), entry.getValue());
			}
		}
		if(LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("Deleted ")
					.append(deleteCount)
					.append(" instances")
					.toString());
		}
		return deleteCount;
	}
	
	/**
	 * Counts links removed over the outgoing roles of the class and of all its descendants; the
	 * HashSet means a role returned for more than one class is handled once.
	 */
	private int disconnect(ClassModel classModel, ClassKey key, ConnectedObjects connectedObjects) throws DataException {
		int updateCount = 0;
		Set<AssociationRoleModel> outgoingRoles = new HashSet<AssociationRoleModel>(classModel.getOutgoingRoles());
		for (ClassModel subClassModel : classModel.getDescendantClasses()) {
			outgoingRoles.addAll(subClassModel.getOutgoingRoles());
		}		
		for(AssociationRoleModel role: outgoingRoles) {
			AssociationRoleModel inverseRole = role.getInverseRole();
			boolean cascadeDeleteRole = handler.isCascadeDeleteRole(role);
			// Targets are gathered before disconnectAll runs for the same role, so they are read
			// from the source beans' role property as it stands before disconnection.
			if(cascadeDeleteRole) {
				connectedObjects.addObjects(role.getTargetClassModel(), getConnectedObjectKeys(role, key));
			}
			// A role read-only on either end is left connected, though its cascade targets were
			// still gathered above.
			if(role.isModifiable() && inverseRole.isModifiable()) {
				int disconnectCount = rolePersister.disconnectAll(role, key);
				// The check follows the disconnect, so links are already removed when this throws;
				// a role the handler refuses to disconnect fails only if at least one link was
				// found.
				if(!handler.canDisconnect(role) && disconnectCount>0) {
					throw new DataException(new StringBuilder("Operation aborted to the presence of required disconnect (").append(role).append(")").toString());
				}
				updateCount+=disconnectCount;
			}
		}
		return updateCount;
	}
	
	/**
	 * Looks each key up in the role's source-class table, reads the role property and flattens
	 * collection values, so a target shared by several sources appears once. Returns null when no
	 * target is found, which addObjects ignores. For example, source beans holding T and [U, T]
	 * give a key with T and U.
	 */
	private ClassKey getConnectedObjectKeys(AssociationRoleModel role, ClassKey key) throws DataException {
		ClassBeanRepository repository = session.getDataSource().getClassBeanRepository();
		ClassTable sourceTable = repository.getTable(role.getSourceClassModel());
		Set<Object> targetObjects = new HashSet<Object>();
		int keySize = key.size();
		for(int i=0; i<keySize; ++i) {
			Object source = sourceTable.findByKey(key.getKeyAt(i));
			if(source!=null) {
				Object target = Beans.getProperty(source, role.getPropertyName());
				if (target instanceof Collection<?>) {
					targetObjects.addAll((Collection<?>) target);
				} else if (target != null) {
					targetObjects.add(target);
				}					
			}
		}
		if(targetObjects.isEmpty()) return null;
		ClassKey targetKey = ClassKey.of(role.getTargetClassModel());
		for(Object bean: targetObjects) {
			targetKey.addFrom(bean);
		}
		return targetKey;
	}
	
	/**
	 * Per target class, the union of keys of beans to cascade-delete.
	 */
	private final class ConnectedObjects implements Iterable<Map.Entry<ClassModel, ClassKey>> {
		final ClassModel classModel;
		final Map<ClassModel, ClassKey> map = new HashMap<ClassModel, ClassKey>();

		ConnectedObjects(ClassModel classModel) {
			this.classModel = classModel;
		}

		public void addObjects(ClassModel classModel, ClassKey key) {
			if(key==null||key.size()<=0) {
				return;
			}
			// A second role reaching an already listed class merges its keys into that entry; the
			// first key is stored as a copy, so the copy, not the caller's key, is what grows.
			if (map.containsKey(classModel)) {
				map.get(classModel).add(key);
			} else {
				map.put(classModel, key.createCopy());
			}
		}

		@Override
		public Iterator<Map.Entry<ClassModel, ClassKey>> iterator() {
			return map.entrySet().iterator();
		}

		@Override
		public String toString() {
			// One line per target class.
			StringBuffer buf = new StringBuffer();
			for (Iterator<ClassModel> i = map.keySet().iterator(); i.hasNext();) {
				ClassModel cm = i.next();
				buf.append("CLASS: ").append(cm).append("  -> ").append(map.get(cm));
				if (i.hasNext())
					buf.append('\n');
			}
			return buf.toString();
		}
	}
	
	/**
	 * Blobs are handled first because collectFilePaths finds beans by key in the tables. Keys with
	 * no bean are skipped, and the result is whatever table.delete reports for the beans found.
	 */
	private int doDelete(ClassModel classModel, ClassKey key) throws DataException {
		if(key==null || key.size()==0) return 0;
		deleteBlobs(classModel, key);
		ClassTable table = session.getDataSource().getClassBeanRepository().getTable(classModel);
		Set<Object> beans = new HashSet<Object>();
		int keySize = key.size();
		for(int i=0; i<keySize; ++i) {
			Object bean = table.findByKey(key.getKeyAt(i));
			if(bean!=null) {
				beans.add(bean);
			}
		}
		return table.delete(beans);		
	}	
	
	/**
	 * Gathers repository paths for the whole hierarchy, then asks the handler to delete each; the
	 * HashMultimap holds a given attribute and path pair once, so a pair found through two classes
	 * is deleted once.
	 */
	private void deleteBlobs(ClassModel classModel, ClassKey key) throws DataException {
		Multimap<BlobAttributeModel, String> resources = HashMultimap
				.create();
		// The class itself and each of its descendants are scanned, each with the whole key, so
		// direct instances of any class in the hierarchy are found.
		for (ClassModel subClass : classModel.getDescendantClasses()) {
			collectFilePaths(subClass, key, resources);
		}
		collectFilePaths(classModel, key, resources);
		if (!resources.isEmpty()) {
			for (Map.Entry<BlobAttributeModel, String> entry : resources
					.entries()) {
				handler.deleteResource(entry.getKey(), entry.getValue(),
						session.getTransactionHandler());
			}
		}
	}
	
	/**
	 * Adds the non-null reference paths, for each bean of classModel found under key, of its blob
	 * attributes with delete policy DELETE and storage type REPOSITORY. A class without such
	 * attributes returns before its table is fetched.
	 */
	private void collectFilePaths(ClassModel classModel, ClassKey key,
			Multimap<BlobAttributeModel, String> resources) throws DataException {
		if (key == null || key.size() == 0)
			return;
		List<BlobAttributeModel> blobAttributes = new ArrayList<BlobAttributeModel>();
		for (BlobAttributeModel blobAttribute : classModel.getBlobAttributes()) {
			if (DeletePolicy.DELETE == blobAttribute.getBlobDeletePolicy()
					&& StorageType.REPOSITORY == blobAttribute
							.getBlobStorageType()) {
				blobAttributes.add(blobAttribute);
			}
		}
		if (blobAttributes.isEmpty())
			return;
		ClassTable table = session.getDataSource()
				.getClassBeanRepository().getTable(
						classModel);
		int keySize = key.size();
		Object bean;
		for (int i = 0; i < keySize; ++i) {
			bean = table.findByKey(key.getKeyAt(i));
			if (bean != null) {
				for (BlobAttributeModel blobAttribute : blobAttributes) {
					String path = (String) Beans.getProperty(bean,
							blobAttribute.getBlobRefPropertyName());
					if (path != null) {
						resources.put(blobAttribute, path);
					}
				}
			}
		}

	}	
	
}
