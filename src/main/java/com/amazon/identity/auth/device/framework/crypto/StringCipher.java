/*
 * Declares string encrypt and decrypt operations, implemented by KeyStoreEncryptor and
 * PassthroughCipher.
 */
package com.amazon.identity.auth.device.framework.crypto;

public interface StringCipher {

    String encrypt(String plainText);

    String decrypt(String cipherText);
}
