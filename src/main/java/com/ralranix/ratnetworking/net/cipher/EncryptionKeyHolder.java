package com.ralranix.ratnetworking.net.cipher;

import javax.crypto.SecretKey;

/**
 * Receives a pending encryption key.
 */
public interface EncryptionKeyHolder {
    /**
     * Stores the given key as pending for the implementing object.
     */
    void ratnetworking$setPendingKey(SecretKey key);
}
