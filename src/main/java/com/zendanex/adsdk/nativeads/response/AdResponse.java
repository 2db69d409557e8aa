/*
 * Parses the ad server's top-level JSON reply. Status fields are read with opt defaults, and each
 * element of the data array is handed to AdData.parse; only the entries that parse are kept. A
 * malformed JSON string makes parse return null. Otherwise the response always has a non-null,
 * possibly empty ad list, which toString relies on when it walks the ads.
 */
package com.zendanex.adsdk.nativeads.response;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ad response
 *
 */
public final class AdResponse {

    private int adUsageSwitch;
    private int code;
    private long configTime;
    private String info;
    private String strategyName;
    private int totalCount;
    /**
     * A LinkedList in the order of the data array; only parse assigns it.
     */
    private List<AdData> ads;

    public final int getAdUsageSwitch() {
        return adUsageSwitch;
    }

    public final int getCode() {
        return code;
    }

    public final List<AdData> getAds() {
        return ads;
    }

    public final String getStrategyName() {
        return strategyName;
    }

    /**
     * Missing keys give 0 or "" through the opt readers; e.g. {"code":0} yields code 0, an empty
     * strategy name and an empty ads list.
     */
    public static AdResponse parse(String jsonStr) {
        AdResponse response = new AdResponse();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            response.code = jsonObject.optInt("code");
            response.configTime = jsonObject.optLong("get_ad_config_time");
            response.adUsageSwitch = jsonObject.optInt("ad_usage_switch");
            response.info = jsonObject.optString("info");
            response.strategyName = jsonObject.optString("strategy_name");
            response.totalCount = jsonObject.optInt("totalCount");

            JSONArray array = jsonObject.optJSONArray("data");
            List<AdData> adsList = new LinkedList<>();
            if (array != null) {
                for (int i = 0, len = array.length(); i < len; i++) {
                    // optJSONObject returns null for a non-object element, and AdData.parse then
                    // returns null, so that entry is dropped; e.g. a data array of one object and
                    // the number 5 yields one ad.
                    AdData adData = AdData.parse(array.optJSONObject(i));
                    if (adData != null) {
                        adsList.add(adData);
                    }
                }
            }
            response.ads = adsList;
        } catch (JSONException e) {
            response = null;
        }

        return response;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ad_usage_switch:");
        builder.append(adUsageSwitch);

        builder.append(" code:");
        builder.append(code);

        builder.append(" get_ad_config_time:");
        builder.append(configTime);

        builder.append(" info:");
        builder.append(info);

        builder.append(" strategy_name:");
        builder.append(strategyName);

        builder.append(" totalCount:");
        builder.append(totalCount);
        builder.append(" data:");
        for (AdData adData : ads) {
            builder.append(adData.toString());
        }
        return builder.toString();
    }
}
