package com.cyderex.data.crypto;

import com.google.common.io.BaseEncoding;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Password cryptography helper. Uses the 3DES algorithm with Base64 encoding.
 */
public class DESUnicodeCryptUtils {

	// DES key (24 bytes)
	private static final byte[] STRING_KEY = { (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08, (byte) 0x09, (byte) 0x0a, (byte) 0x0b, (byte) 0x0c, (byte) 0x0d, (byte) 0x0e, (byte) 0x0f, (byte) 0x10, (byte) 0x11, (byte) 0x12, (byte) 0x13, (byte) 0x14,
			(byte) 0x15, (byte) 0x16, (byte) 0x17, (byte) 0x18 };

	private static final Cipher ENCRYPT_CIPHER;

	private static final Cipher DECRYPT_CIPHER;

	static {
		try {
			SecretKey secretKey = getSecretKey();
			ENCRYPT_CIPHER = getCipher(Cipher.ENCRYPT_MODE, secretKey);
			DECRYPT_CIPHER = getCipher(Cipher.DECRYPT_MODE, secretKey);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e); // should be impossible to get thrown
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e); // should be impossible to get thrown
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e); // should be impossible to get thrown
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e); // should be impossible to get thrown
		}
	}
	
	/**
	 * Encrypts a string.
	 * 
	 * @param clearString
	 * @return the encrypted string
	 */
	public static synchronized String encrypt(String clearString) {
		String cryptedString = null;

		try {
			byte[] clearBytes = clearString.getBytes("UTF-8");
			byte[] cryptedBytes = ENCRYPT_CIPHER.doFinal(clearBytes);
			cryptedString = BaseEncoding.base64().encode(cryptedBytes);
		} catch (Exception e) {
			// ignore: null is returned
		}

		return cryptedString;
	}

	/**
	 * Decrypts a string.
	 * 
	 * @param cryptedString
	 * @return the decrypted string.
	 */
	public static synchronized String decrypt(String cryptedString) {
		String clearString = null;

		try {
			byte[] cryptedBytes = BaseEncoding.base64().decode(cryptedString);
			byte[] clearBytes = DECRYPT_CIPHER.doFinal(cryptedBytes);
			clearString = new String(clearBytes, "UTF-8");
		} catch (Exception e) {
			// ignore: null is returned
		}

		return clearString;
	}

	private static Cipher getCipher(int opmode, SecretKey secretKey) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		Cipher desCipher = Cipher.getInstance("DESede");
		desCipher.init(opmode, secretKey);

		return desCipher;
	}

	private static SecretKey getSecretKey() throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
		// DES key
		DESedeKeySpec desKeySpec = new DESedeKeySpec(STRING_KEY);

		// Key Factory
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");

		// Key Spec --> Key
		SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

		return secretKey;
	}

}
