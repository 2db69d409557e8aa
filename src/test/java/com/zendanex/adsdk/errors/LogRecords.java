/*
 * Reverses LogEncoder.encode for tests. It decrypts with Blowfish using the key held in
 * LogEncoder.cipher, inflates the result, then parses it as UTF-8 JSON. It needs LogEncoder.init
 * to have run in this JVM.
 */
package com.zendanex.adsdk.errors;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Reads back a record that LogSender posted, with the key that LogEncoder keeps. */
public final class LogRecords {
    public static JSONObject decode(byte[] body) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(LogEncoder.cipher.getEncodedKey(), "Blowfish"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InflaterOutputStream inflater = new InflaterOutputStream(out)) {
            // Closing the stream when the try block ends finishes the inflation before out is
            // read.
            inflater.write(cipher.doFinal(body));
        }
        return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
