/*
 * Creates and updates Hibernate-mapped beans from ClassData. Defaults are applied first, then
 * simple values are copied onto the bean, LOB values are handed to LOB persisters, and the bean is
 * saved or updated and flushed. Those persisters finish after blob properties are initialised and
 * are always disposed. Association values are connected afterwards, one target at a time, and the
 * session is cleared at the end.
 */
package com.cyderex.data.hibernate.persisters;

import com.cyderex.commons.base.Strings2;
import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobFactory;
import com.cyderex.data.blob.EmptyBlob;
import com.cyderex.data.clob.Clob;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.ds.persisters.BlobPersister;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.ClobPersister;
import com.cyderex.data.ds.persisters.LobPersister;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.ClassModelPart;
import com.cyderex.data.model.ClobAttributeModel;
import com.cyderex.data.model.DeletePolicy;
import com.cyderex.data.model.StorageType;
import com.cyderex.data.query.ClassKey;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class BeanPersister extends AbstractPersister {

  private static final Log LOG = LogFactory.getLog(BeanPersister.class);
  private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();

  protected BeanPersister(PersisterHandler handler, HibernateSession session) {
    super(handler, session);
  }

  public Object create(ClassModel classModel, ClassData data) throws DataException {
    // On create, every default attribute missing from data is filled in before the bean is built.
    updateDefaultValues(classModel, data, true);

    if (DEBUG_ENABLED) LOG.debug(new StringBuilder("Creating instance of ").append(classModel.getNameAndId()).append(" using values\n").append(data).toString());

    Object bean = Beans.newInstance(classModel.getBeanClass());
    try {
      updateBean(classModel, bean, data, true);
      return bean;
    } catch (Throwable t) {
      throw new DataException(new StringBuilder("Cannot create object ").append(classModel.getNameAndId()).append(" with data\n").append(data).toString(), t);
    }
  }

  public int update(ClassModel classModel, ClassKey key, ClassData data) throws DataException {
    // On update, defaults replace only explicit nulls; absent attributes stay untouched.
    updateDefaultValues(classModel, data, false);

    if (DEBUG_ENABLED) LOG.debug(new StringBuilder("Updating instance of ").append(classModel.getNameAndId()).append(" with key ").append(key).append(" using values\n").append(data).toString());

    int updateCount = 0;
    for (int i=0; i<key.size(); i++) {
      // Keys with no stored bean are skipped and not counted, so the result can be smaller than
      // key.size().
      Object bean = session.get(classModel, key.getKeyAt(i));
      if (bean != null) {
        try {
          updateBean(classModel, bean, data, false);
          updateCount++;
        } catch (Throwable t) {
          throw new DataException(new StringBuilder("Cannot update object ").append(classModel.getNameAndId()).append(" having key=").append(key.getKeyAt(i)).append(" with data\n").append(data).toString(), t);
        }
      }
    }

    if (DEBUG_ENABLED) LOG.debug(new StringBuilder("Updated ").append(updateCount).append(" instances").toString());
    return updateCount;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void updateBean(ClassModel classModel, Object bean, ClassData data, boolean create) throws DataException {
    // A single role persister serves both the single-valued roles below and the association values
    // after the flush.
    RolePersister rolePersister = new RolePersister(handler, session);

    Set<LobPersister<HibernateSession>> lobPersisters = new HashSet<LobPersister<HibernateSession>>();

    try {
      for (Map.Entry<ClassModelPart, Object> entry : data.getSimpleValues().entrySet()) {
        ClassModelPart part = entry.getKey();
        Object value = entry.getValue();
        if (part instanceof AttributeModel) {
          setAttribute(bean, (AttributeModel) part, value, lobPersisters);
        } else if (part instanceof AssociationRoleModel && value instanceof ClassKey) {
          rolePersister.update(bean, (AssociationRoleModel) part, (ClassKey) value);
        }
      }

      if (create) {
        session.getWrappedSession().save(bean);
      } else {
        session.getWrappedSession().update(bean);
      }
      // Flushing before postUpdate makes the row exist for LOB persisters that write after the
      // insert or update.
      session.flush();

      Beans.initBlobProperties(classModel, bean);
      for (LobPersister<HibernateSession> lobPersister : lobPersisters) {
        lobPersister.postUpdate(bean, session);
      }
    } finally {
      // The LOB persisters let go of what they hold whether or not the bean was stored.
      for (LobPersister<HibernateSession> lobPersister : lobPersisters) {
        lobPersister.dispose();
      }
    }

    // Built only after save and flush, so a generated identifier is already on the bean when
    // connecting new associations.
    ClassKey sourceKey = create ? ClassKey.of(classModel).setFrom(bean) : null;
    for (Map.Entry<AssociationRoleModel, ClassKey> entry : data.getAssociationValues().entrySet()) {
      AssociationRoleModel role = entry.getKey();
      ClassKey key = entry.getValue();
      if (key != null) {
        ClassKey targetKey = ClassKey.of(key.getClassModel());
        for (int i = 0; i < key.size(); i++) {
          // The same targetKey instance is reused for every value of the association key, with a
          // flush after each.
          targetKey.set((Object) key.get(i));
          if (create) {
            rolePersister.connect(role, sourceKey, targetKey);
          } else {
            rolePersister.update(bean, role, targetKey);
          }
          session.flush();
        }
      }
    }

    session.clear();
  }

  private void setAttribute(Object bean, AttributeModel attribute, Object value, Set<LobPersister<HibernateSession>> lobPersisters) throws DataException {
    if (attribute instanceof BlobAttributeModel) {
      BlobAttributeModel blobAttribute = (BlobAttributeModel) attribute;
      // An EmptyBlob clears the attribute exactly as a null value does.
      Blob blob = value instanceof EmptyBlob ? null : (Blob) value;
      if (StorageType.DATA_SOURCE == blobAttribute.getBlobStorageType()) {
        if (blob == null) {
          if (blobAttribute.getBlobRefPropertyName() != null) {
            Beans.setProperty(bean, blobAttribute.getBlobRefPropertyName(), null);
          }
          Beans.setProperty(bean, blobAttribute.getBlobBinaryPropertyName(), null);
        } else {
          // The persister is kept so its postUpdate runs after save and its dispose runs in
          // updateBean's finally block.
          BlobPersister<HibernateSession> persister = session.getDataSource().createBlobPersister(blobAttribute, blob);
          persister.update(bean, session);
          lobPersisters.add(persister);
          if (blobAttribute.getBlobRefPropertyName() != null) {
            Beans.setProperty(bean, blobAttribute.getBlobRefPropertyName(), blob.getName());
          }
        }
      } else {
        // For non-data-source storage the old path is read before any change so the replaced
        // resource can be found.
        String oldPath = (String) Beans.getProperty(bean, blobAttribute.getBlobRefPropertyName());
        String path = null;
        if (blob == null) {
          Beans.setProperty(bean, blobAttribute.getPropertyName(), null);
        } else {
          path = handler.writeResource(blobAttribute, blob, session.getTransactionHandler());
          Beans.setProperty(bean, blobAttribute.getPropertyName(), BlobFactory.newRepositoryBlob(blobAttribute, path));
        }
        Beans.setProperty(bean, blobAttribute.getBlobRefPropertyName(), path);
        // The old resource is deleted only under the DELETE policy when its path is non-blank and
        // differs, e.g. "a/1" replaced by "a/2" or cleared to null; an unchanged path is kept.
        if (DeletePolicy.DELETE == blobAttribute.getBlobDeletePolicy() && !Strings2.isBlank(oldPath) && !oldPath.equals(path)) {
          handler.deleteResource(blobAttribute, oldPath, session.getTransactionHandler());
        }
      }
    } else if (attribute instanceof ClobAttributeModel) {
      ClobAttributeModel clobAttribute = (ClobAttributeModel) attribute;
      ClobPersister<HibernateSession> persister = session.getDataSource().createClobPersister(clobAttribute, (Clob) value);
      persister.update(bean, session);
      lobPersisters.add(persister);
    } else {
      // Plain attributes are converted to the attribute's Java type before being set.
      value = ValueConverter.asObject(value, attribute.getJavaType());
      Beans.setProperty(bean, attribute.getPropertyName(), value);
    }
  }

  private void updateDefaultValues(ClassModel classModel, ClassData data, boolean addMissingParts) {
    for (AttributeModel attribute : classModel.getDefaultAttributes()) {
      if (!data.containsPart(attribute)) {
        if (addMissingParts) {
          data.set(attribute, attribute.getDefaultValue());
        }
      } else if (data.get(attribute) == null) {
        data.set(attribute, attribute.getDefaultValue());
      }
    }
  }

}
