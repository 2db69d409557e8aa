/*
 * Performs blocking HTTP calls with HttpURLConnection, using a 30 s connect timeout and a 50 s
 * read timeout. httpGet appends an optional query, reads the whole body as text and turns every
 * failure into a string result instead of an exception. httpPost sends raw bytes as
 * application/octet-stream, adds the device id to the query and reports only the status code. Both
 * block until the server answers or a timeout expires, so they must run off the main thread.
 */
package com.zendanex.adsdk.utils;

import com.zendanex.adsdk.errors.LogEncoder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * http请求的辅助类
 *
 */

public final class HttpUtil {
    public static String httpGet(String addr, String param) {
        StringBuilder sb;
        String urlName;
        BufferedReader br = null;
        try {
            String queryString = "";
            // A null param throws inside the try block and ends in the catch below.
            if (!param.isEmpty()) {
                queryString = "?" + param;
            }
            urlName = addr + queryString;

            URL url = new URL(urlName);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(50 * 1000);
            conn.connect();
            int nResponseCode = conn.getResponseCode();

            // getResponseCode returns -1 when the reply is not valid HTTP, and that case is read
            // as a body just like 200.
            if (nResponseCode == -1 || nResponseCode == 200) {
                sb = new StringBuilder();
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine strips line endings, so each line is re-terminated, and a non-empty
                    // result always ends with a newline.
                    sb.append(line).append("\n");
                }

                return sb.toString();
            } else {
                // Only for an address containing getAdResource does the caller get the status code
                // as text, e.g. "404"; every other address gets an empty string.
                if (addr.contains("getAdResource")) {
                    return String.valueOf(nResponseCode);
                }
                return "";
            }
        } catch (Exception e) {
            if (addr.contains("getAdResource")) {
                // The same address check returns the exception as text from
                // LogEncoder.stackTraceToString; other addresses fall through to the empty string.
                return LogEncoder.stackTraceToString(e);
            }
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ignored) {
            }
        }
        return "";
    }

    /**
     * http post请求
     *
     * @param urlString post的url地址
     * @param duid      设备的duid
     * @param param     post的参数
     * @param data      post的正文数据
     * @return int -1:失败，其他值代表服务器返回值
     */
    public static int httpPost(String urlString, String duid, String param, byte[] data) {
        // urlString is dereferenced outside the try block, so a null value throws instead of
        // returning -1.
        if (data == null || urlString.isEmpty())
            return -1;

        int nResponseCode = -1;
        DataOutputStream dos = null;
        HttpURLConnection con = null;
        try {
            // E.g. a base ending in "/upload" with param "a=1" and duid "d" becomes
            // "/upload?a=1&duid=d". Neither value is URL-encoded here, so callers must pass them
            // already encoded.
            urlString += "?" + param + "&duid=" + duid;

            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(1000 * 30);
            con.setReadTimeout(1000 * 50);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("connection", "keep-alive");
            con.setRequestProperty("Charsert", "UTF-8");
            con.setRequestProperty("Content-Type", "application/octet-stream");

            dos = new DataOutputStream(con.getOutputStream());
            dos.write(data);
            dos.flush();
            // Reading the status code completes the exchange; any status is returned as is, not
            // only 200.
            nResponseCode = con.getResponseCode();
            dos.close();
        } catch (Exception e) {
            nResponseCode = -1;
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException ignored) {
            }
            if (con != null) {
                // disconnect runs on every path, so the connection is released whether or not the
                // write succeeded.
                con.disconnect();
            }
        }
        return nResponseCode;
    }
}
