/*
 * Returns null and "" unchanged instead of encrypting them, and passes other text to DES3Unicode.
 */
package com.cyderex.data.crypto;

public class NullableDES3Unicode extends DES3Unicode {
    public String encrypt(String clearTextString) {
        if (clearTextString == null || clearTextString.equals("")) {
            return clearTextString;
        }
        return super.encrypt(clearTextString);
    }
}
