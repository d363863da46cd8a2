/*
 * Checks the custom Hibernate types and the lenient value converter. The first test stores a
 * setting whose JSON, secret and counter are all given as strings, reloads it, and reads the raw
 * SECRET column over the session's JDBC connection to confirm that it holds the encrypted text.
 * The second test feeds strings to ValueConverter.asObject for several target types.
 */
package com.cyderex.data.hibernate;

import static com.cyderex.example.Shop.create;
import static com.cyderex.example.Shop.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.crypto.DESUnicodeCryptUtils;
import com.cyderex.example.ExampleDomain;
import com.cyderex.example.Setting;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.Test;

public class HibernateTypesTest {

	@Test
	public void customTypesRoundTripAndEncryptTheirColumn() throws Exception {
		HibernateDataSource dataSource = ExampleDomain.database("types");
		HibernateSession session = (HibernateSession) dataSource.openSession();
		try {
			// Every value is a string: the JSON text becomes a JsonNode and "42" becomes a Long on
			// reload.
			create(session, "setting", "settingId", 1, "settingJson", "{\"size\": 3}", "settingSecret", "hidden", "settingCounter", "42");
			session.commit();
			session.clear();
			Setting setting = session.get(dataSource.getDomainModel().getClassModel("setting"), key(session, "setting", 1));
			assertEquals(3, setting.getJson().get("size").asInt());
			assertEquals("hidden", setting.getSecret());
			assertEquals(Long.valueOf(42), setting.getCounter());
			// doWork runs on the session's own connection, so the raw select sees the committed
			// row without going through the mapped type.
			session.getWrappedSession().doWork(connection -> {
				try (ResultSet rows = connection.createStatement().executeQuery("select SECRET from SETTING where ID = 1")) {
					assertTrue(rows.next());
					// The column equals DESUnicodeCryptUtils.encrypt of the plain value, so the
					// type writes exactly that cipher text and decrypts it again on load.
					assertEquals(DESUnicodeCryptUtils.encrypt("hidden"), rows.getString(1));
				}
			});
		} finally {
			session.close();
		}
	}

	@Test
	public void valuesAreConvertedLeniently() {
		assertEquals(Date.valueOf("2024-03-05"), ValueConverter.asObject("2024-03-05", Date.class));
		assertEquals(Timestamp.valueOf("2024-03-05 10:15:30"), ValueConverter.asObject("2024-03-05 10:15:30", Timestamp.class));
		// The UTC, +01:00 offset and Date.toString forms all convert to the same instant; 11:15 at
		// +01:00 equals 10:15 at UTC.
		assertEquals(new Timestamp(1709633730000L), ValueConverter.asObject("2024-03-05T10:15:30.000Z", Timestamp.class));
		assertEquals(new Timestamp(1709633730000L), ValueConverter.asObject("2024-03-05T11:15:30+01:00", Timestamp.class));
		assertEquals(new Timestamp(1709633730000L), ValueConverter.asObject("Tue Mar 05 10:15:30 UTC 2024", Timestamp.class));
		// Converting "12.7" to Integer gives 12, so the fraction is dropped, not rounded.
		assertEquals(12, ValueConverter.asObject("12.7", Integer.class));
		assertEquals("b", ((JsonNode) ValueConverter.asObject("{\"a\": \"b\"}", JsonNode.class)).get("a").asText());
		assertEquals(null, ValueConverter.asObject(null, Integer.class));
	}
}
