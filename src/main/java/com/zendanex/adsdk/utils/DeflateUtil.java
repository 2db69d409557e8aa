/*
 * Compresses a byte array with java.util.zip's DeflaterOutputStream into an in-memory buffer and
 * returns the zlib-format bytes, or null if writing fails.
 */
package com.zendanex.adsdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * deflate util
 *
 */
public final class DeflateUtil {
    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(bos);

        try {
            // A null data array throws NullPointerException, which the IOException catch does not
            // handle.
            dos.write(data);
            // close must come before toByteArray: it finishes the deflate stream and writes the
            // trailing bytes, without which the output would be cut short.
            dos.close();

            byte[] compressedData = bos.toByteArray();
            bos.close();

            return compressedData;
        } catch (IOException ignored) {
        } finally {
            // Runs on both the success and the failure path; closing these streams a second time
            // has no effect.
            try {
                dos.close();
            } catch (IOException ignored) {
            }

            try {
                bos.close();
            } catch (IOException ignored) {
            }
        }

        return null;
    }
}
