/*
 * Implements StringCipher as identity operations: both methods return their input unchanged,
 * including null.
 */
package com.amazon.identity.auth.device.framework.crypto;

public class PassthroughCipher implements StringCipher {

    @Override
    public String encrypt(String plainText) {
        return plainText;
    }

    @Override
    public String decrypt(String cipherText) {
        return cipherText;
    }
}
