package com.cyderex.data.crypto;

import com.google.common.io.BaseEncoding;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * This is a helper which runs a hash function of a string parameter.
 * 
 * The method used is this: random yet unpredictable salt is generated. The salt must have a length that is not shorter that the output of the hash function.
 *
 * The hash function is applied over the salt and the parameter. The salt and the result is returned
 *
 */
public class PasswordHelper {

	public static final String PBKDF2_WITH_HMAC_SHA1_ALGORITHM = "PBKDF2WithHmacSHA1";
	public static final String PBKDF2_WITH_HMAC_SHA512_ALGORITHM = "PBKDF2WithHmacSHA512";
	private static final int PBKDF2_ITERATIONS = 10000;
	private static final int PBKDF2_KEY_LENGTH = 256;

    /**
     * Computes PBKDF2 hash of a text using an algorithm.
     * 
     * @param text text to hash.
     * @param algorithm algorithm to use. Must be one of @see PasswordHelper#PBKDF2_WITH_HMAC_SHA1_ALGORITHM or @see PasswordHelper#PBKDF2_WITH_HMAC_SHA512_ALGORITHM.
     * @return hash of the text as composed of a randomly salt and hash, generated using the given algorithm.
     * @throws NoSuchAlgorithmException if no Provider supports a SecretKeySpi implementation of algorithm.
     * @throws InvalidKeySpecException if key specification using algorithm cannot be generated.
     * @throws UnsupportedEncodingException
     */
	public static String getPbkdf2Hash(String text, String algorithm)
			throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {
		text = text != null ? text : "";
		byte[] salt = new byte[36]; // 36 bytes encode to 48 Base64 characters
		new SecureRandom().nextBytes(salt);
		byte[] hash = doGetPbkdf2Hash(text, salt, algorithm);

		StringBuffer sb = new StringBuffer();
		sb.append(BaseEncoding.base64().encode(salt));
		sb.append(BaseEncoding.base64().encode(hash));
		return sb.toString();
	}

	/**
	 * Verifies that the hash of a text matches the expected hash.
     * 
	 * @param text text to hash and verify.
	 * @param saltAndHash hash used to verify the input text as composed of a salt and hash.
     * @param algorithm algorithm to use. Must be one of @see PasswordHelper#PBKDF2_WITH_HMAC_SHA1_ALGORITHM or @see PasswordHelper#PBKDF2_WITH_HMAC_SHA512_ALGORITHM.
     * @return true if hash of the text matches the expected hash, false otherwise.
	 * @throws NoSuchAlgorithmException  if no Provider supports a SecretKeySpi implementation of algorithm.
	 * @throws InvalidKeySpecException if key specification using algorithm cannot be generated.
	 */
	public static boolean verifyPbkdf2Hash(String text, String saltAndHash, String algorithm)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		text = text != null ? text : "";

		// the first 48 Base64 characters hold the 36-byte salt
		byte[] salt = BaseEncoding.base64().decode(saltAndHash.substring(0, 48));

		byte[] expectedHash = BaseEncoding.base64().decode(saltAndHash.substring(48));
		byte[] hash = doGetPbkdf2Hash(text, salt, algorithm);

		return Arrays.equals(expectedHash, hash);
	}

	private static byte[] doGetPbkdf2Hash(String text, byte[] salt, String algorithm)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
		PBEKeySpec spec = new PBEKeySpec(text.toCharArray(), salt, PBKDF2_ITERATIONS, PBKDF2_KEY_LENGTH);
		SecretKey key = skf.generateSecret(spec);
		byte[] hash = key.getEncoded();

		return hash;
	}
}
