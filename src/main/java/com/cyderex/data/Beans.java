/*
 * Reflective bean helpers that wrap Commons BeanUtils PropertyUtils and turn any failure into a
 * DataException naming the bean class and property. initBlobProperties walks a class model's blob
 * attributes, builds a Blob for each through computeBlob, and writes it back onto the bean with
 * setProperty. To build a blob, the code may first follow a dotted import path through association
 * properties to another bean, then picks the derived or plain builder, and BlobFactory decides the
 * concrete Blob type. asString flattens property values, taking the first element of arrays.
 */
package com.cyderex.data;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobFactory;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.StorageType;
import com.cyderex.data.query.ClassKey;

import java.lang.reflect.Array;

import org.apache.commons.beanutils.PropertyUtils;

public class Beans {
	
	private Beans() {
	
	}
	
	/**
	 * Class.newInstance needs an accessible no-arg constructor, and any failure, including a
	 * missing one, is wrapped in DataException.
	 */
	public static Object newInstance(Class<?> clazz) throws DataException {
		try {
			return clazz.newInstance();
		} catch (Exception e) {
			throw new DataException("Unable to create bean instance of '" + clazz + "'", 
					e);
		}
	}
	
	public static void setProperty(Object bean, String propName, Object value) 
			throws DataException {
		try {
			PropertyUtils.setProperty(bean, propName, value);
		} catch (Exception e) {
			throw new DataException("Unable to set bean property " + 
					propName + '=' + value + " of bean " + bean.getClass(), e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T getProperty(Object bean, String propName)
			throws DataException {
		try {
			// The cast is unchecked because of erasure, so a wrong T fails with ClassCastException
			// where the caller assigns the result, not here.
			return (T) PropertyUtils.getProperty(bean, propName);
		} catch (Exception e) {
			throw new DataException("Unable to get bean property " + 
					propName + " of bean " + bean.getClass(), e);
		}
	}

	/**
	 * Each blob attribute's property name must be writable on the bean, and a null blob is still
	 * written, which clears that property.
	 */
	public static void initBlobProperties(ClassModel classModel, Object bean) 
			throws DataException {
		DomainModel domainModel = classModel.getDomainModel();
		for (BlobAttributeModel blobAttribute : classModel.getBlobAttributes()) {
			Blob blob = computeBlob(blobAttribute, bean, domainModel);
			setProperty(bean, blobAttribute.getPropertyName(), blob);
		}
	}

	private static Blob computeBlob(BlobAttributeModel attribute,
			Object bean, DomainModel domainModel) throws DataException {
		if (!Strings2.isBlank(attribute.getImportPath())) {
			// Example: import path "a.b.c" gives tokens [a, b, c]. The loop follows the
			// association roles a and b by their property names, returns null as soon as a bean
			// along the way is null, and then uses the attribute model with id "c" on the bean it
			// reached.
			String[] tokens = Iterables.toArray(Splitter.on('.').split(attribute.getImportPath()), String.class);
			for (int i = 0; i < (tokens.length - 1); i++) {
				bean = getProperty(bean, domainModel.getAssociationRoleModel(
									tokens[i]).getPropertyName());
				if (bean == null) {
					return null;
				}
			}
			attribute = (BlobAttributeModel) domainModel.getAttributeModel(tokens[tokens.length - 1]);
		}
		Blob blob;
		if (attribute.isComplexDerived()) {
			blob = computeDerivedBlob(attribute, bean);
		} else {
			blob = computeBlob(attribute, bean);
		}
		// This checks the attribute reached through the path, not the original one, and stores the
		// blob on the reached bean; initBlobProperties then also stores it on the top bean.
		if (!Strings2.isBlank(attribute.getImportPath())) {
			setProperty(bean, attribute.getPropertyName(), blob);
		}
		return blob;
	}

	private static Blob computeDerivedBlob(BlobAttributeModel attribute,
			Object bean) throws DataException {
		// Derived attributes read a companion property named after the attribute plus "Bean", so
		// "photo" reads "photoBean". That bean's "valueRef" property, flattened by asString,
		// becomes the blob reference, and its key fields fill the ClassKey.
		Object derivedBean = getProperty(bean, attribute.getPropertyName() + "Bean");
		if (derivedBean == null) {
			return null;
		}
		String blobRef = asString(getProperty(derivedBean, "valueRef"));
		if (StorageType.DATA_SOURCE == attribute.getBlobStorageType()) {
			return BlobFactory.newDataSourceBlob(
					attribute, blobRef, ClassKey.of(attribute.getParentClass()).setFrom(derivedBean));
		} else {
			return BlobFactory.newRepositoryBlob(attribute, blobRef);
		}
	}

	private static Blob computeBlob(BlobAttributeModel attribute,
			Object bean) throws DataException {
		if (StorageType.DATA_SOURCE == attribute.getBlobStorageType()) {
			// The attribute's default name is kept when the ref property is absent, or when its
			// value is null or empty.
			String name = attribute.getBlobDefaultName();
			if (attribute.getBlobRefPropertyName() != null) {
				name = Strings2.defaultIfEmpty((String) getProperty(bean, attribute.getBlobRefPropertyName()), name);
			}
			return BlobFactory.newDataSourceBlob(attribute, 
					name, ClassKey.of(attribute.getParentClass()).setFrom(bean));
		} else {
			// In repository storage the ref property holds the path, and a blank path makes
			// newRepositoryBlob return null.
			String path = (String) getProperty(bean, attribute.getBlobRefPropertyName());
			return BlobFactory.newRepositoryBlob(attribute, path);
		}
	}
	
	/**
	 * Examples: "x" gives "x", new String[]{"a","b"} gives "a", new int[]{7} gives "7", any empty
	 * array gives null, and other objects give their toString. Primitive arrays are not Object[],
	 * so they go through reflective Array.get, which boxes the value.
	 */
	public static final String asString(Object obj) {
		if (obj == null) return null;
		if (obj instanceof String) {
			return (String)obj;
		}
		if (obj instanceof Object[]) {
			if (((Object[])obj).length > 0) {
				obj = ((Object[])obj)[0];
				return obj != null ? obj.toString() : null;
			}
			return null;
		}
		if (obj.getClass().isArray()) {
			if (Array.getLength(obj) > 0) {
				obj = Array.get(obj, 0);
				return obj != null ? obj.toString() : null;
			}
			return null;
		}
		return obj.toString();
	}

}
