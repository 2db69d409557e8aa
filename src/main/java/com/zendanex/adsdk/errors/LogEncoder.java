/*
 * Turns log records into compressed, Blowfish-encrypted bytes. It also keeps the RSA-encrypted
 * form of the single session key, which goes out with every record so the receiver can decrypt it.
 * init must run before encode, because cipher stays null until then.
 */
package com.zendanex.adsdk.errors;

import android.content.Context;

import com.zendanex.adsdk.utils.BlowfishCipher;
import com.zendanex.adsdk.utils.DeflateUtil;
import com.zendanex.adsdk.utils.RsaUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * 日志编码：deflate压缩后Blowfish加密，Blowfish密钥以RSA加密后随日志上传
 */
public final class LogEncoder {
    /**
     * Package-private, so code in this package can read the key and reverse encode.
     */
    static BlowfishCipher cipher = null;
    private static byte[] encryptedKey = null;

    /**
     * 生成一次128位的Blowfish密钥
     *
     * @param context context
     */
    public static synchronized void init(Context context) {
        if (cipher != null) {
            return;
        }
        BlowfishCipher blowfish = new BlowfishCipher();
        blowfish.setKeySize128();
        blowfish.generateKey();
        encryptedKey = RsaUtil.encrypt(blowfish.getEncodedKey());
        // Assigned last, so once cipher is non-null the early return also means encryptedKey is
        // already set.
        cipher = blowfish;
    }

    /**
     * RSA加密后的密钥
     */
    public static byte[] getEncryptedKey() {
        return encryptedKey;
    }

    /**
     * 编码一条日志
     */
    public static byte[] encode(String record) {
        // Compression runs before encryption, so reading a record back means decrypting, then
        // inflating, then decoding UTF-8.
        return cipher.encrypt(DeflateUtil.compress(record.getBytes(StandardCharsets.UTF_8)));
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
