package com.cyderex.data.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DES implements CryptAlgorithm {

    // DES key (24 bytes)
    private static final byte[] stringKey = {
            (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05,
            (byte) 0x06, (byte) 0x07, (byte) 0x08, (byte) 0x09,
            (byte) 0x0a, (byte) 0x0b, (byte) 0x0c, (byte) 0x0d,
            (byte) 0x0e, (byte) 0x0f, (byte) 0x10, (byte) 0x11,
            (byte) 0x12, (byte) 0x13, (byte) 0x14, (byte) 0x15,
            (byte) 0x16, (byte) 0x17, (byte) 0x18
        };
    
    @Override
    public String encrypt(String clearTextString) {
        try {
            // DES key
            DESedeKeySpec desKeySpec = new DESedeKeySpec(stringKey);

            // Key Factory
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");

            // Key Spec --> Key
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

            // Cipher Used
            Cipher desCipher = Cipher.getInstance("DESede");

            // cipher --> encrypt mode, using key
            desCipher.init(Cipher.ENCRYPT_MODE, secretKey);

            // cipher --> encrypt mode
            // encode bytes to string, one char per byte, and return

            return new String(desCipher.doFinal(clearTextString.getBytes("UTF-8")), "ISO-8859-1");
        }
        // if ANYTHING happens, return null
        catch (Throwable e) {
            return null;
        }
    }


}
