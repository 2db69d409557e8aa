/*
 * Builds a JSON snapshot of device, locale, network, app and launcher-package data and sends it as
 * an "ad_meta" log event at most once per recordInterval. loadLastRecordTime restores the last
 * send time from storage, so the interval carries over between runs. scheduleMetaReports checks 20
 * seconds after each call and reschedules itself every recordInterval. reportMetaIfDue saves the
 * new time before building and sending, so a send that fails is not repeated until the next
 * interval.
 */
package com.zendanex.adsdk.report.meta;

import android.content.Context;

import com.zendanex.adsdk.errors.LogSender;
import com.zendanex.adsdk.utils.DeviceInfo;
import com.zendanex.adsdk.utils.DeviceUtils;
import com.zendanex.adsdk.utils.ThreadManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收集设备的meta信息
 */
public final class MetaInfoReporter {
    /**
     * volatile because it is read and written from scheduled handler tasks as well as from
     * loadLastRecordTime.
     */
    public static volatile long lastRecordTime = 0; //上次记录的时间
    /**
     * 1000*60*60*12 is 43,200,000 ms, which fits in an int before being widened to long.
     */
    public static long recordInterval = 1000 * 60 * 60 * 12;// 12小时流报数据

    /**
     * 加载上次汇报的时间
     */
    public static void loadLastRecordTime(Context context) {
        // Reads the value that reportMetaIfDue saves under "LASTRECORDMETATIME", passing the
        // current value along with the key.
        lastRecordTime = DeviceInfo.loadLong(context, lastRecordTime, "LASTRECORDMETATIME");
    }

    /**
     * 获取流报meta
     * 此部分信息每12小时流一次（meta）
     */
    private synchronized static String buildMetaInfo(Context context) {
        try {
            JSONObject metaJSON = new JSONObject();
            metaJSON.put("os", DeviceInfo.getOs(context));
            metaJSON.put("gaid", DeviceInfo.getGaid(context));
            metaJSON.put("language", DeviceInfo.getLanguage());
            metaJSON.put("mf", DeviceInfo.getManufacturer());
            metaJSON.put("model", DeviceInfo.getModel());
            metaJSON.put("pn", DeviceInfo.getPn());
            metaJSON.put("res", DeviceUtils.getScreenSize(context));
            metaJSON.put("na", DeviceInfo.getNa());
            metaJSON.put("op", DeviceInfo.getOperator(context));
            metaJSON.put("simop", DeviceInfo.getSimOperator(context));
            metaJSON.put("netop", DeviceInfo.getNetworkOperator(context));
            String androidID = DeviceInfo.getAndroidId(context);
            metaJSON.put("aid", androidID == null ? JSONObject.NULL : androidID);
            metaJSON.put("tz", DeviceInfo.getTimeZone());
            try {
                Set<String> set = DeviceUtils.getLauncherPackages(context);
                JSONArray array = new JSONArray();
                for (String i : set) {
                    array.put(i);
                }
                metaJSON.put("in_full", array);
            } catch (Exception e) {
                e.printStackTrace();
            }
            metaJSON.put("app", DeviceInfo.getApp(context));
            metaJSON.put("sdk_version", DeviceInfo.getSdkVersion());
            metaJSON.put("ts", System.currentTimeMillis() + "");
            metaJSON.put("gms", DeviceInfo.getGms(context));
            return metaJSON.toString();
        } catch (JSONException e) {

        }
        return null;
    }

    public static void reportMetaIfDue(final Context context) {
        // Math.abs also treats a saved time in the future, such as after the clock moves back, as
        // due once the gap exceeds the interval. With lastRecordTime at 0, the first check is
        // always due.
        if (Math.abs(lastRecordTime - System.currentTimeMillis()) > recordInterval) {
            lastRecordTime = System.currentTimeMillis();
            DeviceInfo.saveLong(context, lastRecordTime, "LASTRECORDMETATIME");
            String metainfo = buildMetaInfo(context);
            Map<String, String> custominfo = new HashMap<>();
            // If buildMetaInfo returned null, the "metainfo" entry is sent with a null value.
            custominfo.put("metainfo", metainfo);
            LogSender.send(context, "ad_meta","", "", "meta", custominfo);
        }
    }

    /**
     * Each call posts two delayed tasks: a due-check after 20 seconds, and a call to this same
     * method after recordInterval that posts both again. Calling this twice therefore starts two
     * independent chains.
     */
    public static void scheduleMetaReports(final Context context) {
        ThreadManager.getBackHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reportMetaIfDue(context);
            }
        }, 20 * 1000);

        ThreadManager.getBackHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleMetaReports(context);
            }
        }, recordInterval);
    }

}
