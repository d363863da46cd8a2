package com.cyderex.data.crypto;

/**
 * Interface that provides crypt services.
 */
public interface CryptAlgorithm2 extends CryptAlgorithm {
    /**
     * Verify if an encrypted text is equal to a clear text.
     * 
     * @param clearText
     * @param encryptedText
     * @return <code>true</code> if the texts are the same, otherwise <code>false</code>. 
     */
    public boolean verify(String clearText, String encryptedText);
}
