/*
 * Sends one analytics event. The record is built as JSON on the caller's thread, with device and
 * app fields and a millisecond timestamp. It is then encoded by LogEncoder and posted over HTTP on
 * the SDK's data thread. Every failure is dropped, so send never throws to its caller.
 */
package com.zendanex.adsdk.errors;

import android.content.Context;
import android.util.Base64;

import com.zendanex.adsdk.utils.DeviceInfo;
import com.zendanex.adsdk.utils.HttpUtil;
import com.zendanex.adsdk.utils.ThreadManager;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件日志上报
 */
public final class LogSender {

    public static void send(Context context, String event, String oid, String id, String action,
                            Map<String, String> custom) {
        final JSONObject record = new JSONObject();
        final String duid = DeviceInfo.getDuid(context);
        try {
            record.put("event", event);
            record.put("oid", oid);
            record.put("id", id);
            record.put("action", action);
            record.put("custom", new JSONObject(custom));
            record.put("duid", duid);
            record.put("app_key", DeviceInfo.getAppKey(context));
            record.put("app", DeviceInfo.getApp(context));
            record.put("sdk_version", DeviceInfo.getSdkVersion());
            record.put("ts", System.currentTimeMillis());
        } catch (JSONException e) {
            // If any field cannot be added, the event is not sent at all.
            return;
        }

        ThreadManager.getDataHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Base64 output can contain '+', '/' and '=', which a query string would
                    // misread, so it is URL-encoded. This step needs LogEncoder.init to have run
                    // before the post executes.
                    String key = URLEncoder.encode(Base64.encodeToString(LogEncoder.getEncryptedKey(), Base64.NO_WRAP), "UTF-8");
                    HttpUtil.httpPost("https://api.example/api/log", duid, "key=" + key,
                            LogEncoder.encode(record.toString()));
                } catch (Exception ignored) {
                }
            }
        });
    }
}
