/*
 * Builds Blob instances. newBlob turns a Blob, a File or a string reference back into a Blob,
 * reading the query-string form that DataSourceBlob.getReference writes. The other factories
 * return null instead of building a blob when the name is blank.
 */
package com.cyderex.data.blob;

import com.google.common.base.Splitter;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.StorageType;
import com.cyderex.data.query.ClassKey;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BlobFactory {
	
	private BlobFactory() {
	}
	
	public static Blob newBlob(Object value, DomainModel domain) {
		if (value == null) {
			return null;
		}
		if (value instanceof Blob) {
			return (Blob) value;
		}
		if (value instanceof File) {
			return new FileBlob((File) value);
		}
		String ref = value.toString();
		if (Strings2.isBlank(ref)) {
			return null;
		}
		// Because the check is i > 0, a reference starting with '?' is not split and is used whole
		// as a default-repository path. Example: "photo.png?att=img&id=42" gives name "photo.png"
		// and parameters {att=img, id=42}.
		int i = ref.indexOf('?');
		if (i > 0) {
			String name = ref.substring(0, i);
			ref = ref.substring(i + 1);
			Map<String, String> parameters = parseQueryString(ref);
			String attId = parameters.get(DataSourceBlob.ATTRIBUTE_ID_PARAMETER_NAME);
			if (attId != null) {
				@SuppressWarnings("unchecked")
				BlobAttributeModel attribute = (BlobAttributeModel) domain.getAttributeModel(attId);
				if (attribute == null) {
					throw new IllegalArgumentException(
							"Invalid Blob attribute identifier " + attId);
				}
				if (StorageType.DATA_SOURCE == attribute.getBlobStorageType()) {
					ClassKey classKey = ClassKey.of(attribute.getParentClass());
					// Key values are looked up by each key attribute's id in key order, and a
					// missing parameter leaves null in that slot. They stay strings, because the
					// reference held no type information.
					Object[] values = new Object[classKey.getKeyAttributes().size()];
					for (int j = 0; j < values.length; j++) {
						values[j] = parameters.get(classKey.getKeyAttributes().get(j).getId());
					}
					return new DataSourceBlob(attribute, name, classKey.set(values));
				}
			}
			// Non-data-source attributes, and references without att, fall through to an explicit
			// "repo" parameter or else to the default repository, using only the name before '?'.
			String repoId = parameters.get("repo");
			if (repoId != null) {
				return new RepositoryBlob(domain.getBlobRepository(repoId), name);
			}
			ref = name;
		}
		return new RepositoryBlob(domain.getBlobRepository(
				DomainModel.DEFAULT_BLOB_REPOSITORY_ID), ref);
	}

	public static Blob newDataSourceBlob(BlobAttributeModel attribute,
			String name, ClassKey classKey) {
		// A blank name falls back to the attribute's default name, and the method returns null if
		// that is blank too or if there is no key.
		if (classKey == null) {
			return null;
		}
		if (Strings2.isBlank(name)) {
			name = attribute.getBlobDefaultName();
		}
		if (Strings2.isBlank(name)) {
			return null;
		}
		return new DataSourceBlob(attribute, name, classKey);
	}
	
	/**
	 * Commodity method that applies the repository of the given attribute for resolving the provided name.
	 */
	public static Blob newRepositoryBlob(BlobAttributeModel attribute, String name) {
		if (Strings2.isBlank(name)) {
			return null;
		}
		return new RepositoryBlob(attribute.getBlobRepository(), name);
	}

	public static Blob newRepositoryBlob(BlobRepository repository, String name) {
		if (Strings2.isBlank(name)) {
			return null;
		}
		return new RepositoryBlob(repository, name);
	}

	//TODO add properly escape support in queryString creation
	private static Map<String, String> parseQueryString(String queryString) {
		// The value is everything after the first '=', so "a=b=c" maps a to "b=c". There is no
		// decoding, and a repeated name keeps its last value. A parameter with no '=' makes
		// substring throw StringIndexOutOfBoundsException.
		Map<String, String> parameters = new HashMap<String, String>();
		for (String param : Splitter.on('&').split(queryString)) {
			String name = param.substring(0, param.indexOf('='));
			String value = param.substring(name.length() + 1);
			parameters.put(name, value);
		}
		return parameters;
	}

}
