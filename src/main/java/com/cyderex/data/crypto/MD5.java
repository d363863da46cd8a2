/*
 * Hashes UTF-8 text with MD5 and returns 32 lowercase hex characters, and any failure, including
 * null input, yields null.
 */
package com.cyderex.data.crypto;

import java.security.MessageDigest;

public class MD5 implements CryptAlgorithm {

    public String encrypt(String clearTextString) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(clearTextString.getBytes("UTF-8"));
            byte[] cryptedBytes = digest.digest();
            // convert the byte to hex format
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < cryptedBytes.length; i++) {
                // Masking with 0xff turns a negative byte into two digits, so -1 gives "ff".
                buf.append(String.format("%02x", 0xff & cryptedBytes[i]));
            }
            return buf.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
