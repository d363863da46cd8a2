package com.cyderex.data.crypto;

/**
 * Interface that provides crypt services.
 */
public interface CryptAlgorithm {
	/**
	 * Encrypt a text.
	 * 
	 * @param clearText
	 * @return the encrypted text
	 */
	public String encrypt(String clearText);
}
