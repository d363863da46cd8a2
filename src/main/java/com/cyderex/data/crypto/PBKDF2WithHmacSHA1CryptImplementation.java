/*
 * Adapts PasswordHelper's PBKDF2 with HMAC-SHA1 to CryptAlgorithm2. encrypt puts a fresh random
 * salt before the hash, so equal texts give different strings and checks must use verify. Hashing
 * errors surface as RuntimeException, while verify errors are logged and count as a mismatch.
 */
package com.cyderex.data.crypto;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

public final class PBKDF2WithHmacSHA1CryptImplementation implements CryptAlgorithm2 {

	private static final Log LOG = LogFactory.getLog(PBKDF2WithHmacSHA1CryptImplementation.class);

	@Override
	public String encrypt(String clearText) {
		try {
			return PasswordHelper.getPbkdf2Hash(clearText, PasswordHelper.PBKDF2_WITH_HMAC_SHA1_ALGORITHM);
		} catch (Exception e) {
			throw new RuntimeException("An unexpected error occurred computing the hash", e);
		}
	}

	@Override
	public boolean verify(String clearText, String encryptedText) {
		try {
			return PasswordHelper.verifyPbkdf2Hash(clearText, encryptedText, PasswordHelper.PBKDF2_WITH_HMAC_SHA1_ALGORITHM);
		} catch (Exception e) {
			LOG.error("An unexpected error occurred verifying the hash", e);
			return false;
		}
	}

}
