/*
 * Applies ClassData values to beans of a class model, either on a new bean that is then saved in
 * its class table or on existing beans found through the session by key. Both paths first
 * substitute default values, then call updateBean, which sets plain attributes, writes blobs as
 * repository resources and passes association changes to a RolePersister.
 */
package com.cyderex.data.pojo.persisters;

import com.cyderex.commons.base.Strings2;
import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobFactory;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.ClassModelPart;
import com.cyderex.data.model.DeletePolicy;
import com.cyderex.data.pojo.ClassBeanRepository;
import com.cyderex.data.pojo.PojoSession;
import com.cyderex.data.query.ClassKey;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.util.Map;

class BeanPersister extends AbstractPersister {
	private static final Log LOG = LogFactory.getLog(BeanPersister.class);
	
	protected BeanPersister(PersisterHandler handler, PojoSession session) {
		super(handler, session);
	}
	
	/**
	 * Missing default attributes are added to data here, so the new bean receives every default;
	 * the bean is returned after it has been saved.
	 */
	public Object create(ClassModel classModel, ClassData data) throws DataException {
		updateDefaultValues(classModel, data, true);
		if(LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("Creating instance of ")
					.append(classModel.getNameAndId())
					.append(" using values\n")
					.append(data)
					.toString());
		}
		Object bean = Beans.newInstance(classModel.getBeanClass());
		updateBean(classModel, bean, data, true);
		return bean;
	}

	/**
	 * Returns how many key entries resolved to a bean through session.get; keys with no bean are
	 * skipped. Only default attributes present in data with a null value are reset, so absent ones
	 * keep their current bean values.
	 */
	public int update(ClassModel classModel, ClassKey key, ClassData data) throws DataException {
		updateDefaultValues(classModel, data, false);
		if(LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("Updating instance of ")
					.append(classModel.getNameAndId())
					.append(" with key ")
					.append(key)
					.append(" using values\n")
					.append(data)
					.toString());
		}
		if(key==null || key.size()==0) return 0;
		int updateCount = 0;
		for(int i=0; i<key.size(); ++i) {
			Object bean = session.get(classModel, key.getKeyAt(i));
			if(bean!=null) {
				updateBean(classModel, bean, data, false);
				updateCount++;
			}
		}
		if(LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("Updated ")
					.append(updateCount)
					.append(" instances")
					.toString());
		}
		return updateCount;
	}	

	/**
	 * Simple values come first: attributes are set directly and roles whose value is a ClassKey go
	 * to the RolePersister. On create the bean is saved after that and before association values,
	 * so those are applied to a bean already in its table.
	 */
	private void updateBean(ClassModel classModel, Object bean, ClassData data, boolean create) throws DataException {
		RolePersister rolePersister = new RolePersister(handler, session);
		Object value;
		for(Map.Entry<ClassModelPart, Object> entry: data.getSimpleValues().entrySet()) {
			ClassModelPart part = entry.getKey();
			value = entry.getValue();
			if(part instanceof AttributeModel) {
				setAttribute(bean, (AttributeModel) part, value);
			} else if(part instanceof AssociationRoleModel && value instanceof ClassKey) {
				rolePersister.update(bean, (AssociationRoleModel) part, (ClassKey) value);
			}
		}
		if(create) {
			ClassBeanRepository repository = session.getDataSource().getClassBeanRepository();
			repository.getTable(classModel).save(bean);
		}
		// Each target in a role's key is applied one at a time through a ClassKey of that key's
		// class model.
		for(Map.Entry<AssociationRoleModel, ClassKey> entry: data.getAssociationValues().entrySet()) {
			AssociationRoleModel role = entry.getKey();
			ClassKey key = entry.getValue();
			if(key!=null) {
				ClassKey targetKey = ClassKey.of(key.getClassModel());
				for(int i=0; i<key.size(); ++i) {
					rolePersister.update(bean, role, targetKey.set((Object) key.get(i)));
				}
			}
		}
	}
	
    /**
     * A null value falls back to the attribute default before either branch.
     */
    private void setAttribute(Object bean, AttributeModel attribute, Object value) throws DataException {
        if(value==null) {
            value = attribute.getDefaultValue();
        }
		if(attribute instanceof BlobAttributeModel) {
			BlobAttributeModel blobAttribute = (BlobAttributeModel) attribute;
			Blob blob = (Blob) value;
			// A null blob, even after the default, leaves both the blob and its reference property
			// untouched.
			if(blob==null) return;
			//oldPath is the reference currently stored in the bean
			String oldPath = (String) Beans.getProperty(bean, blobAttribute.getBlobRefPropertyName());
			// The handler returns the stored resource path; the bean keeps that path in the
			// reference property and a repository blob built from it in the blob property.
			String path = handler.writeResource(blobAttribute, blob, session.getTransactionHandler());
			Beans.setProperty(bean, blobAttribute.getBlobRefPropertyName(), path);
			Beans.setProperty(bean, blobAttribute.getPropertyName(), BlobFactory.newRepositoryBlob(blobAttribute, path));
			//delete older resource for DeletePolicy.DELETE
			if (DeletePolicy.DELETE == blobAttribute.getBlobDeletePolicy() &&
                    (!Strings2.isBlank(oldPath) && !oldPath.equals(path))) {
				// Reached only when the old path is non-blank and differs from the new one, so a
				// write returning the same path keeps the resource.
				handler.deleteResource(blobAttribute, oldPath, 
						session.getTransactionHandler());
			}
		} else {
		    // Non-blob values are converted to the attribute's Java type before the setter is
		    // called.
		    value = ValueConverter.asObject(value, attribute.getJavaType());
			Beans.setProperty(bean, attribute.getPropertyName(), value);
		}
    }	
    
    /**
     * Example with a default attribute A: data without A gets A's default on create but stays
     * without A on update; data holding A as null gets the default in both cases; a non-null value
     * is kept.
     */
    private void updateDefaultValues(ClassModel classModel, ClassData data, boolean addMissingParts) {
        for(AttributeModel attribute: classModel.getDefaultAttributes()) {
            if(!data.containsPart(attribute)) {
                if(addMissingParts) {
                    data.set(attribute, attribute.getDefaultValue());
                }
            } else if(data.get(attribute)==null){
                data.set(attribute, attribute.getDefaultValue());
            }
        }
    }
}
