/*
 * Encrypts a byte array with a fixed RSA public key, held in the class as a Base64 X.509 string,
 * using PKCS#1 v1.5 padding. One RSA operation accepts only a limited number of bytes, so the
 * input is cut into 117-byte slices. Each slice is encrypted on its own, and the ciphertexts are
 * joined in order. Every failure yields null.
 */
package com.zendanex.adsdk.utils;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * rsa加密辅助类
 *
 */

public final class RsaUtil {
    @SuppressLint("TrulyRandom")
    private static byte[] encryptWithPublicKey(byte[] data, String publicKey) {
        ByteArrayOutputStream out = null;
        try {
            byte[] buffer = Base64.decode(publicKey, Base64.NO_WRAP);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubkey = keyFactory.generatePublic(keySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubkey);

            int inputLen = data.length;
            out = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // The slice size for each doFinal; e.g. 250 bytes are encrypted as slices of 117, 117
            // and 16 bytes, giving three ciphertext blocks, each the length of the key's modulus.
            int maxEncryptBlock = 117;

            while (inputLen - offSet > 0) {
                if (inputLen - offSet > maxEncryptBlock) {
                    cache = cipher.doFinal(data, offSet, maxEncryptBlock);
                } else {
                    cache = cipher.doFinal(data, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                // The offset is recomputed from the slice count, so after slice i it is i*117,
                // e.g. 117 and then 234.
                offSet = i * maxEncryptBlock;
            }

            byte[] encryptedData = out.toByteArray();
            out.close();

            return encryptedData;
        } catch (Throwable ignored) {
            // Null data, an unreadable key or a cipher error all end here, and the method returns
            // null.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }

        return null;
    }

    /**
     * The result is a whole number of RSA blocks, e.g. three blocks for a 250-byte input, or null
     * on any failure.
     */
    public static byte[] encrypt(byte[] data) {
        try {
            return encryptWithPublicKey(data, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDknDV5/aLBz82aTuN2oTEBQMGZJ9aZ2zlHRmA0kPaqzUiBR3/SP/jj180NOrebvG8OgFRbFdcz2RMpo14auIqTN5BsP9KQ3TpuprIlYd+ESjwuDBgcri9ulK/bzS0YtOtutOP7ThObxWF5cHANlZLdVlS1vp8cGyrq5aoRO3E/RQIDAQAB");
        } catch (Exception e) {
        }
        return null;
    }
}
