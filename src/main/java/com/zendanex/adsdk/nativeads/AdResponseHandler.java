/*
 * Fetches one ad response over HTTP, parses it, merges the filtered ads into a list held by this
 * handler, turns each into a NativeAd and reports the outcome to the update listener.
 * handleResponse is the single entry point; NativeAdLoader calls it on an executor thread with a
 * new handler for each request. The request's start time links it to the killed-request flags in
 * NativeAdCache, which can turn an otherwise successful result into error 1006. After each
 * notification the listener field is cleared, so a handler reports one outcome.
 */
package com.zendanex.adsdk.nativeads;

import android.content.Context;
import android.text.TextUtils;

import com.zendanex.adsdk.nativeads.response.AdData;
import com.zendanex.adsdk.nativeads.response.AdResponse;
import com.zendanex.adsdk.utils.CallbackNotifier;
import com.zendanex.adsdk.utils.DeviceInfo;
import com.zendanex.adsdk.utils.HttpUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: AdResponseHandler
 * @Description: 响应解析
 */
public final class AdResponseHandler {

    /**
     * Context
     */
    private Context context;
    /**
     * 回调监听 listener
     */
    NativeAdListener.UpdateAdListListener listener;
    /**
     * 请求返回值
     */
    private String responseBody;
    /**
     * request 参数
     */
    private AdRequestParams requestParams;
    /**
     * 封装的自定义ad
     */
    public List<NativeAd> ads = null;
    /**
     * json解析后的content
     */
    List<AdData> parsedItems = null;
    /**
     * oid
     */
    public String oid = null;

    /**
     * 构造方法
     *
     * @param context Context
     * @param callback 回调监听listener
     * @param oid oid
     */
    public AdResponseHandler(Context context, NativeAdListener.UpdateAdListListener callback, String oid) {
        // The ads list is created here. parsedItems stays null until the first handleResponse call
        // creates it.
        this.context = context;
        this.listener = callback;
        ads = new LinkedList<NativeAd>();
        this.oid = oid;
    }

    /**
     * 处理返回值
     *
     * @param requestData  请求数据
     * @param startTime    开始时间
     * @param isRequestBySDK isRequestBySDK
     */
    public final void handleResponse(AdRequestParams requestData, long startTime, boolean isRequestBySDK) {
        requestParams = requestData;
        // http连接获取返回值
        responseBody = HttpUtil.httpGet(requestData.toString(), "");

        try {
            // 返回为空
            if (TextUtils.isEmpty(responseBody)) {
                // An empty body and an unusable parse result both report 1001. An exception thrown
                // anywhere later in the try block reports 1002.
                notifyError("response is empty", 1001);
                return;
            }
            AdResponse response = AdResponse.parse(responseBody);
            // The response must have code exactly 200 and a non-null ad list. An empty list passes
            // this check and ends later as error 1003.
            if (response == null || response.getCode() != 200 || response.getAds() == null) {
                notifyError("responseBody is empty", 1001);
                return;
            }

            // strategyName and adUsageSwitch are response-level values that get copied onto every
            // NativeAd built below.
            String strategyName = response.getStrategyName();
            int adUsageSwitch = response.getAdUsageSwitch();
            List<AdData> newItems = response.getAds();

            // 刚刚初始化
            if (parsedItems == null) {
                // parsedItems lives as long as the handler, so repeated calls on one handler would
                // accumulate ads. NativeAdLoader builds a fresh handler per request, so on that
                // path the list starts empty.
                parsedItems = new LinkedList<AdData>();
            }
            List<AdData> filteredItems = DeviceInfo.filterAds(context, newItems, isRequestBySDK);

            for (AdData ad : filteredItems) {
                // Duplicates are detected with AdData.equals. A repeated ad is skipped, and the
                // first-seen order is kept.
                if (!parsedItems.contains(ad)) {
                    parsedItems.add(ad);
                }
            }
            // ads is rebuilt from all of parsedItems, not only from the ads added by this call.
            ads.clear();
            // 封装json数据
            for (AdData ad : parsedItems) {
                NativeAd nativeAd = new NativeAd();
                // Each optional string field falls back to "" when it is null or empty, so
                // consumers never get null for these fields.
                if (!TextUtils.isEmpty(ad.getAdUrl())) {
                    nativeAd.setAdUrl(ad.getAdUrl());
                } else {
                    nativeAd.setAdUrl("");
                }
                if (!TextUtils.isEmpty(ad.getIcon())) {
                    nativeAd.setIcon(ad.getIcon());
                } else {
                    nativeAd.setIcon("");
                }
                // appInfo is left unset when the server sent no app object.
                if (ad.getApp() != null) {
                    nativeAd.setAppInfo(ad.getApp());
                }
                if (!TextUtils.isEmpty(ad.getTitle())) {
                    nativeAd.setTitle(ad.getTitle());
                } else {
                    nativeAd.setTitle("");
                }
                // Creatives, id, preload interval, UA and canPreload are copied as they are,
                // without defaults.
                nativeAd.setCreatives(ad.getCreatives());
                nativeAd.setId(ad.getId());
                if (!TextUtils.isEmpty(ad.getImpressionUrl())) {
                    nativeAd.setImpressionUrl(ad.getImpressionUrl());
                } else {
                    nativeAd.setImpressionUrl("");
                }
                if (!TextUtils.isEmpty(ad.getMarketUrl())) {
                    nativeAd.setMarketUrl(ad.getMarketUrl());
                } else {
                    nativeAd.setMarketUrl("");
                }

                if (!TextUtils.isEmpty(ad.getPackageName())) {
                    nativeAd.setPkgname(ad.getPackageName());
                } else {
                    nativeAd.setPkgname("");
                }
                if (!TextUtils.isEmpty(ad.getAdClickType())) {
                    nativeAd.setAdClickType(ad.getAdClickType());
                } else {
                    // A missing click type defaults to PRELOAD_CACHE. requestAdList in
                    // NativeAdLoader overwrites it with the same value in every case.
                    nativeAd.setAdClickType("PRELOAD_CACHE");
                }

                if (!TextUtils.isEmpty(ad.getInstallNum())) {
                    nativeAd.setInstallNumStr(ad.getInstallNum());
                } else {
                    nativeAd.setInstallNumStr("");
                }

                nativeAd.setPreloadInterval(ad.getPreloadInterval());

                if (!TextUtils.isEmpty(ad.getDescription())) {
                    nativeAd.setDescription(ad.getDescription());
                } else {
                    nativeAd.setDescription("");
                }

                if (!TextUtils.isEmpty(ad.getCallToAction())) {
                    nativeAd.setCallToAction(ad.getCallToAction());
                } else {
                    nativeAd.setCallToAction("");
                }

                if (!TextUtils.isEmpty(ad.getRate())) {
                    nativeAd.setRate(ad.getRate());
                } else {
                    nativeAd.setRate("");
                }
                if (!TextUtils.isEmpty(ad.getCategory())) {
                    nativeAd.setCategory(ad.getCategory());
                } else {
                    nativeAd.setCategory("");
                }
                if (!TextUtils.isEmpty(ad.getExt())) {
                    nativeAd.setExt(ad.getExt());
                } else {
                    nativeAd.setExt("");
                }
                nativeAd.setUa(ad.getUa());
                nativeAd.setOid(oid);
                nativeAd.setStrategyName(strategyName);
                nativeAd.setCanPreload(ad.getCanPreload());
                nativeAd.setAdUsageSwitch(adUsageSwitch);

                // customs holds "ext" only when it is non-empty. The map must stay mutable,
                // because NativeAdLoader.reportImpression later adds a "network" entry to it.
                Map<String, String> customs = new HashMap<>();

                if (!TextUtils.isEmpty(ad.getExt())) {
                    customs.put("ext", ad.getExt());
                } else {
                    nativeAd.setExt("");
                }

                nativeAd.setCustome(customs);

                ads.add(nativeAd);

            }
            // 非常特殊的情况，当此线程已经被关闭，则不再通知回调。
            Boolean killedFlag = NativeAdCache.getKilledThreadFlags().get(startTime);

            // The flag is removed whatever the outcome, so each request's entry is consumed once.
            // NativeAdLoader.sendRequest sets the flag when a newer request starts, keyed by this
            // request's start time.
            NativeAdCache.getKilledThreadFlags().remove(startTime);
            // 无效数据，当前app已经安装
            if (ads.size() <= 0) {
                // The empty check runs before the killed check. A superseded request that ends
                // with no ads therefore reports 1003, not 1006.
                notifyError("Ad is null after filtered, maybe this app is already installed in this device",
                        1003);
                return;
            }
            // A null flag means no newer request was sent after this one started.
            if (killedFlag != null && killedFlag) {
                notifyError("current thread is already killed", 1006);
                return;
            }
            CallbackNotifier.notifyUpdateSuccess(listener, "update success", ads);
            // Clearing the listener after success means any later notifyError from this handler
            // goes to a null listener.
            listener = null;
        } catch (Exception e) {
            // Any exception, including one thrown while building the NativeAd objects, is reported
            // as a parse error with code 1002.
            notifyError( "response parse error",
                    1002);
        }
    }

    /**
     * 回调
     *
     * @param message   message
     * @param errorCode 错误码
     */
    private void notifyError( String message, int errorCode) {
        // Every failure path funnels through here, so each failure notification also clears the
        // listener.
        CallbackNotifier.notifyUpdateFailure(listener, message, errorCode);
        listener = null;
    }


}
