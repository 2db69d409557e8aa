/*
 * Wraps one Blowfish key. generateKey must run first to create a random 128-bit key; after that,
 * encrypt pads and encrypts whole byte arrays with it, and getEncodedKey exposes the raw key
 * bytes. Errors are swallowed, so a failure shows up as a null key or a null result.
 */
package com.zendanex.adsdk.utils;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Blowfish
 *
 */
public final class BlowfishCipher {
    private Key key = null;
    private int keySize = 128;

    public final void setKeySize128() {
        this.keySize = 128;
    }

    public final byte[] getEncodedKey() {
        // Throws NullPointerException if generateKey has not yet produced a key.
        return key.getEncoded();
    }

    /**
     * Any failure leaves the previous key in place, and that key is null before the first success.
     */
    public final void generateKey() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("Blowfish");
            keyGen.init(keySize, new SecureRandom());
            key = keyGen.generateKey();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A new Cipher is created on every call. Any exception, including one caused by a null key,
     * makes this return null instead of ciphertext.
     */
    private static byte[] encryptBlock(byte[] input, final Key key) {
        final Cipher cipher;
        try {
            cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(input);
        } catch (final Exception ignored) {

        }
        return null;
    }

    public final byte[] encrypt(byte[] input) {
        return encryptBlock(input, key);
    }

}
