package com.cyderex.data.crypto;

import com.google.common.io.BaseEncoding;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CryptHelper {
	private static Map<String, CryptAlgorithm> algorithmMap = new ConcurrentHashMap<String, CryptAlgorithm>();

	/**
	 * Generate an instance of a crypt algorithm class.
	 * 
	 * @param className
	 * @return the new instance of the crypt algorithm
	 * @throws DataException
	 */
	public static CryptAlgorithm getCryptAlgorithm(String className)
			throws DataException {
		if (Strings2.isBlank(className)) {
			return null;
		}

		// try to get the algorithm instance from the cache
		if (algorithmMap.containsKey(className)) {
			return algorithmMap.get(className);
		}

		// generate the algorithm instance and cache it
		try {
			Class<?> algoClass = Class.forName(className);
			CryptAlgorithm algorithm = (CryptAlgorithm) algoClass.newInstance();
			algorithmMap.put(className, algorithm);
			return algorithm;
		} catch (Throwable e) {
			throw new DataException("Unable to create crypt algorithm for class " + className, e);
		}
	}

	/**
	 * Decrypt a password.
	 * 
	 * @param password
	 * @return the decrypted password
	 * @throws DataException
	 */
	public static final String decryptPassword(String password)
			throws DataException {
		String newPass = null;
		
		try {
			if (password == null)
				return null;
			else {
				newPass = new String(password.getBytes("ASCII"));
				newPass = new String(BaseEncoding.base64().decode(newPass), "ISO-8859-1");
			}
			
		} catch (Throwable e) {
			throw new DataException(e);
		}
		
		return newPass;
	}

}
