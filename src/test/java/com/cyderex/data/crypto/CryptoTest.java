/*
 * Checks the crypto helpers of the data layer: a password attribute stored in encrypted form
 * through a database session yet found by a query on its clear text, salted PBKDF2 hashes that
 * verify only the text and algorithm they were made with, reversible ciphers and plain digests,
 * and one cipher shared by several threads at once.
 */
package com.cyderex.data.crypto;

import static com.cyderex.example.Shop.column;
import static com.cyderex.example.Shop.create;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.example.Customer;
import com.cyderex.example.ExampleDomain;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class CryptoTest {

	@Test
	public void passwordAttributeIsStoredEncryptedAndFoundByItsClearText() throws Exception {
		DataSourceSession session = ExampleDomain.database("crypto").openSession();
		try {
			Customer ada = create(session, "customer", "customerId", 1, "customerName", "Ada", "customerPassword", "s3cret");
			create(session, "customer", "customerId", 2, "customerName", "Bob", "customerPassword", "other");
			// The stored value equals the DES3Unicode cipher of the clear text, and
			// DESUnicodeCryptUtils reverses it back to that text.
			assertEquals(new DES3Unicode().encrypt("s3cret"), ada.getPassword());
			assertEquals("s3cret", DESUnicodeCryptUtils.decrypt(ada.getPassword()));
			QueryBuilder builder = QueryBuilder.from("customer").select("customerName");
			// The clear text reaches the query only through context parameter p, and only Ada's
			// row is expected back.
			builder.selector().attributeCondition("p").attribute("customerPassword");
			assertEquals(Arrays.asList("Ada"), column(session.list(builder.build(), DefaultQueryContext.createNew().set("p", "s3cret")), 1));
			// Rollback discards both created customers before the session closes.
			session.rollback();
		} finally {
			session.close();
		}
	}

	@Test
	public void hashesVerifyOnlyTheirOwnText() throws Exception {
		PBKDF2WithHmacSHA1CryptImplementation pbkdf2 = (PBKDF2WithHmacSHA1CryptImplementation) CryptHelper
				.getCryptAlgorithm(PBKDF2WithHmacSHA1CryptImplementation.class.getName());
		String hash = pbkdf2.encrypt("open sesame");
		// Two hashes of the same text differ, so verify has to work from the stored hash rather
		// than by recomputing one and comparing.
		assertNotEquals(hash, pbkdf2.encrypt("open sesame"));
		assertTrue(pbkdf2.verify("open sesame", hash));
		assertFalse(pbkdf2.verify("open sesame!", hash));
		String sha512 = PasswordHelper.getPbkdf2Hash("pw", PasswordHelper.PBKDF2_WITH_HMAC_SHA512_ALGORITHM);
		assertTrue(PasswordHelper.verifyPbkdf2Hash("pw", sha512, PasswordHelper.PBKDF2_WITH_HMAC_SHA512_ALGORITHM));
		// A SHA-512 hash does not verify under the SHA-1 algorithm name.
		assertFalse(PasswordHelper.verifyPbkdf2Hash("pw", sha512, PasswordHelper.PBKDF2_WITH_HMAC_SHA1_ALGORITHM));
	}

	@Test
	public void ciphersRoundTrip() throws Exception {
		String cipher = DESUnicodeCryptUtils.encrypt("grüße");
		assertNotEquals("grüße", cipher);
		assertEquals("grüße", DESUnicodeCryptUtils.decrypt(cipher));
		// The nullable variant keeps empty text empty instead of producing a cipher.
		assertEquals("", new NullableDES3Unicode().encrypt(""));
		assertEquals("secret", CryptHelper.decryptPassword("c2VjcmV0"));
		// The Base64 output of DES3Unicode decodes to the same bytes as the DES output read as
		// ISO-8859-1, so the two differ only in encoding.
		assertArrayEquals(BaseEncoding.base64().decode(new DES3Unicode().encrypt("grüße")),
				new DES().encrypt("grüße").getBytes(StandardCharsets.ISO_8859_1));
		// MD5 output is lowercase hex, and empty input gives one fixed 32-character digest.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", new MD5().encrypt(""));
	}

	@Test
	public void cipherHoldsUpUnderConcurrentCallers() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
		for (int t = 0; t < 4; t++) {
			String text = "text of thread " + t;
			// Each of four threads round-trips its own text 2000 times, and any call that returns
			// different text turns its result false.
			results.add(pool.submit(() -> {
				boolean same = true;
				for (int i = 0; i < 2000; i++) {
					same &= text.equals(DESUnicodeCryptUtils.decrypt(DESUnicodeCryptUtils.encrypt(text)));
				}
				return same;
			}));
		}
		for (Future<Boolean> result : results) {
			// get rethrows an exception raised inside a task, so that also fails the test.
			assertTrue(result.get());
		}
		pool.shutdown();
	}
}
