/*
 * Turns one ad entry of a JSON response into a value object and formats it back as a log line.
 * parse is the only place fields get set: each JSON key is copied into a field with org.json's opt
 * readers, so a missing key gives an empty string or 0 instead of an error. The creatives and app
 * sub-objects are flattened into string maps. The getters expose the values read-only, and
 * toString writes every field under its JSON key name, including fields that have no getter.
 */
package com.zendanex.adsdk.nativeads.response;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * ad data
 *
 */

public final class AdData {

    private String adClickType;
    private String adUrl;
    /**
     * Read with optInt, so it is 0 when the key is absent or not numeric.
     */
    private int canPreload;
    private String callToAction;
    private String category;
    private String description;
    private String icon;
    private String id;
    private String impressionUrl;
    private String marketUrl;
    private String packageName;
    /**
     * Also read with optInt, so it is 0 when absent.
     */
    private int preloadInterval;
    private String rate;
    private String size;
    private String title;
    private String ua;
    private String installNum;
    private String qkwPrefix;
    private String qkwResult;
    /**
     * Unlike the other strings, this stays null when the JSON value is missing or empty, because
     * parse assigns it only for a non-empty value.
     */
    private String ext;
    /**
     * Flattened copy of the creatives object with every value turned into a string; null when the
     * key is missing or is not an object.
     */
    private Map<String, String> creatives;
    /**
     * Null when the app key is missing, and also when it is present but not a JSON object, since
     * that failure is swallowed.
     */
    private Map<String, String> app;

    public final String getCallToAction() {
        return callToAction;
    }

    public final String getUa() {
        return ua;
    }

    public final String getCategory() {
        return category;
    }

    public final String getAdClickType() {
        return adClickType;
    }

    public final String getAdUrl() {
        return adUrl;
    }

    public final Map<String, String> getCreatives() {
        return creatives;
    }

    public final String getDescription() {
        return description;
    }

    public final String getIcon() {
        return icon;
    }

    public final String getId() {
        return id;
    }

    public final String getImpressionUrl() {
        return impressionUrl;
    }

    public final String getMarketUrl() {
        return marketUrl;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final int getPreloadInterval() {
        return preloadInterval;
    }

    public final String getRate() {
        return rate;
    }

    public final String getTitle() {
        return title;
    }

    public final int getCanPreload() {
        return canPreload;
    }

    public final String getInstallNum() {
        return installNum;
    }

    public final String getExt() {
        return ext;
    }

    public final Map<String, String> getApp() {
        return app;
    }

    /**
     * Returns null instead of throwing when anything fails. For example, a null object makes the
     * first optString throw, and the outer catch prints the trace and returns null;
     * AdResponse.parse drops such entries.
     */
    public static AdData parse(JSONObject object) {
        AdData adData = null;
        try {
            adData = new AdData();
            // optString falls back to "" for a missing key, so these String fields are never null
            // after a successful parse; a number such as 5 comes back as "5".
            adData.adClickType = object.optString("ad_click_type");
            adData.adUrl = object.optString("ad_url");
            adData.canPreload = object.optInt("can_preload");
            adData.category = object.optString("category");
            adData.description = object.optString("description");
            adData.icon = object.optString("icon");
            adData.id = object.optString("id");
            adData.impressionUrl = object.optString("impression_url");
            adData.marketUrl = object.optString("market_url");
            adData.packageName = object.optString("pkgname");
            adData.preloadInterval = object.optInt("preload_interval");
            adData.rate = object.optString("rate");
            adData.size = object.optString("size");
            adData.title = object.optString("title");
            adData.ua = object.optString("ua");
            adData.callToAction = object.optString("call_to_action");
            adData.installNum = object.optString("appinstall_num");
            adData.qkwPrefix = object.optString("qkwprefix");
            adData.qkwResult = object.optString("qkwresult");

            // The value is read twice so that ext stays null, rather than being set to "", when it
            // is absent.
            if (!TextUtils.isEmpty(object.optString("ext"))) {
                adData.ext = object.optString("ext");
            }

            // has is true even for a non-object value. In that case optJSONObject gives null,
            // keys() throws, and the inner catch leaves app null without failing the whole ad.
            if (object.has("app")) {
                try {
                    JSONObject jsonObject = object.optJSONObject("app");
                    Iterator<String> iterator = jsonObject.keys();
                    Map<String, String> map = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Each value is stringified, e.g. {"w":320,"ok":true} becomes w="320" and
                        // ok="true".
                        map.put(key, jsonObject.optString(key));
                    }
                    adData.app = map;
                } catch (Exception ignored) {
                }
            }

            // optJSONObject returns null for a missing or non-object value, so this null check
            // does the job the try block does for app.
            JSONObject creativesObject = object.optJSONObject("creatives");
            if (creativesObject != null) {
                Iterator<String> iterator = creativesObject.keys();
                Map<String, String> map = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    map.put(key, creativesObject.optString(key));
                }
                adData.creatives = map;
            }
        } catch (Exception e) {
            adData = null;
            e.printStackTrace();
        }
        return adData;
    }

    @Override
    public final String toString() {
        // Each field is written as " key:value" using its JSON key name, so a log line can be
        // matched back to the response.
        StringBuilder builder = new StringBuilder();
        builder.append(" ad_click_type:");
        builder.append(adClickType);

        builder.append(" ua:");
        builder.append(ua);

        builder.append(" ad_url:");
        builder.append(adUrl);

        builder.append(" can_preload:");
        builder.append(canPreload);

        builder.append(" category:");
        builder.append(category);

        builder.append(" call_to_action:");
        builder.append(callToAction);

        builder.append(" description:");
        builder.append(description);

        builder.append(" icon:");
        builder.append(icon);

        builder.append(" id:");
        builder.append(id);

        builder.append(" impression_url:");
        builder.append(impressionUrl);

        builder.append(" market_url:");
        builder.append(marketUrl);

        builder.append(" pkgname:");
        builder.append(packageName);

        builder.append(" preload_interval:");
        builder.append(preloadInterval);

        builder.append(" rate:");
        builder.append(rate);

        builder.append(" size:");
        builder.append(size);

        builder.append(" title:");
        builder.append(title);

        builder.append(" install nums:");
        builder.append(installNum);

        builder.append(" qkwprefix:");
        builder.append(qkwPrefix);

        builder.append(" qkwresult:");
        builder.append(qkwResult);

        builder.append(" ext:");
        builder.append(ext);

        builder.append(" creatives:");
        // Entries are appended with no separator, e.g. a=1 and b=2 print as "a=1b=2", in HashMap
        // iteration order, which is not fixed.
        if (creatives != null) {
            for (Map.Entry<String, String> entry : creatives.entrySet()) {
                builder.append(entry.getKey()).append("=").append(entry.getValue());
            }
        }

        builder.append(" app: ");
        // There is no null check here: when app is null the loop throws, and the catch leaves the
        // section empty after " app: ".
        try {
            for (Map.Entry<String, String> entry : app.entrySet()) {
                builder.append(entry.getKey()).append("=").append(entry.getValue());
            }
        } catch (Exception ignored) {
        }
        return builder.toString();
    }
}
