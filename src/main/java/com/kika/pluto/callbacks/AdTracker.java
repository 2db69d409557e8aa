/*
 * Passes an ad event, with its ids, action and custom fields, unchanged to LogSender, which
 * encrypts it and posts it off the calling thread.
 */
package com.kika.pluto.callbacks;

import android.content.Context;

import com.zendanex.adsdk.errors.LogSender;

import java.util.Map;

/**
 * 广告事件上报
 */
public final class AdTracker {

    public static void trackEvent(Context context, String event, String oid, String id, String action,
                                  Map<String, String> custom) {
        LogSender.send(context, event, oid, id, action, custom);
    }
}
