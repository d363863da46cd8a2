package com.cyderex.example;

import com.google.common.io.ByteStreams;
import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.query.ClassKey;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes beans of the example domain through a session's persisters.
 */
public final class Shop {

	private Shop() {
	}

	/**
	 * Sets the parts named by id: attributes take their value, roles a key of the target class
	 * (one value or an array of them).
	 */
	public static ClassData data(DomainModel domain, Object... idsAndValues) {
		ClassData data = new ClassData();
		for (int i = 0; i < idsAndValues.length; i += 2) {
			String id = (String) idsAndValues[i];
			if (domain.getAssociationRoleModel(id) != null) {
				ClassKey key = ClassKey.of(domain.getAssociationRoleModel(id).getTargetClassModel());
				for (Object value : ValueConverter.asObjectArray(idsAndValues[i + 1])) {
					key.add(value);
				}
				data.set(domain.getAssociationRoleModel(id), key);
			} else {
				data.set(domain.getAttributeModel(id), idsAndValues[i + 1]);
			}
		}
		return data;
	}

	public static <T> T create(DataSourceSession session, String classId, Object... idsAndValues) throws DataException {
		DomainModel domain = session.getDataSource().getDomainModel();
		return session.createPersister(domain.getClassModel(classId), null).create(data(domain, idsAndValues));
	}

	public static ClassKey key(DataSourceSession session, String classId, Object... values) {
		return ClassKey.of(session.getDataSource().getDomainModel().getClassModel(classId)).set(values);
	}

	/**
	 * One column of the rows a query returned.
	 */
	public static List<Object> column(List<?> rows, int index) {
		List<Object> values = new ArrayList<Object>();
		for (Object row : rows) {
			values.add(((Object[]) row)[index]);
		}
		return values;
	}

	public static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The content of a blob as text.
	 */
	public static String read(Blob blob) throws Exception {
		return new String(ByteStreams.toByteArray(blob.getInputStream()), StandardCharsets.UTF_8);
	}
}
