/*
 * Implements NativeAdApi: it requests ads, keeps the latest ad list, maps each ad to a
 * NativeAdController for impression, preload and cancel, and wires click listeners onto views.
 * Each request goes through sendRequest onto a cached thread pool, where it builds AdRequestParams
 * and a fresh AdResponseHandler. A newer request marks the previous one killed, so that the older
 * one reports 1006 instead of success. Registered views are kept through weak references, and
 * their click listeners are installed by posting to the UI handler.
 */
package com.zendanex.adsdk.nativeads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.kika.pluto.callbacks.AdCallbacks;
import com.kika.pluto.callbacks.AdTracker;
import com.zendanex.adsdk.constants.Config;
import com.zendanex.adsdk.constants.Defaults;
import com.zendanex.adsdk.utils.CallbackNotifier;
import com.zendanex.adsdk.utils.DeviceInfo;
import com.zendanex.adsdk.utils.DeviceUtils;
import com.zendanex.adsdk.utils.ThreadManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @ClassName: NativeAdLoader
 * @Description: 广告数据业务总代理
 */
public final class NativeAdLoader implements NativeAdApi {

    // /////////////////////////////////////////////////////////////////////////
    // 静态成员
    // /////////////////////////////////////////////////////////////////////////

    private static NativeAdLoader instance = null;


    /**
     * 按ad缓存处理对象
     *
     * @param ad ad
     * @return NativeAdController
     */
    final NativeAdController getOrCreateHandler(NativeAd ad) {
        // lastAd is updated only when a controller is created, not when an existing one is
        // returned. Creating a controller for a new ad cancels the one created just before it.
        if (lastAd != null && lastAd != ad && clickHandlers.get(lastAd) != null) {
            clickHandlers.get(lastAd).cancel();
        }

        // The existing controller is returned without touching lastAd. Only a newly created
        // controller becomes lastAd.
        if (clickHandlers.get(ad) != null) {
            return clickHandlers.get(ad);
        } else {
            lastAd = ad;
            NativeAdController controller = new NativeAdController();
            clickHandlers.put(ad, controller);
            return controller;
        }
    }

    /**
     * 更新成员变量中缓存ad的list
     *
     * @param ads ads
     */
    final void updateAdList(List<NativeAd> ads) {
        // A null list leaves the cached ads unchanged. Copying the elements keeps this.ads
        // independent of the caller's list object.
        if (ads == null) {
            return;
        }
        this.ads.clear();
        for (NativeAd ad : ads) {
            this.ads.add(ad);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // 成员变量
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Context
     */
    private Context context;
    /**
     * 请求的url
     */
    private String requestUrl;
    /**
     * Handler
     */
    Map<NativeAd, NativeAdController> clickHandlers;
    /**
     * 当前请求
     */
    private AdResponseHandler currentRequest = null;
    /**
     * 上次请求的时间
     */
    private long lastRequestTime = 0;
    /**
     * 缓存的ad
     */
    private List<NativeAd> ads = null;
    /**
     * 记录注册了点击事件的view
     */
    private final Map<NativeAd, WeakReference<View>> clickViews = new HashMap<NativeAd, WeakReference<View>>();
    /**
     * 记录registerClickableViews注册了点击事件的view
     */
    private final Map<NativeAd, List<WeakReference<View>>> clickableViewRefs = new HashMap<NativeAd, List<WeakReference<View>>>();
    /**
     * 线程池
     */
    ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * 最近使用的ad
     */
    private NativeAd lastAd = null;

    // /////////////////////////////////////////////////////////////////////////
    // 方法
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 构造方法
     *
     */
    public NativeAdLoader() {
    }

    /**
     * 构造方法
     *
     * @param context Context
     */
    public NativeAdLoader(Context context) {
        this.context = context;
        // Config.testMode is read only here, so changing it later has no effect on an existing
        // loader.
        requestUrl = "https://api.example/api/getADResource";

        if (Config.testMode) {
            requestUrl = "https://test.example/api/getADResource";
        }

        // The no-arg constructor leaves context, ads and clickHandlers null. Only this constructor
        // sets up what requests and controllers need.
        ads = new LinkedList<NativeAd>();
        clickHandlers = new HashMap<NativeAd, NativeAdController>();
    }

    /**
     * 请求广告参数
     *
     * @param adRequestSetting      广告信息
     * @param requestAdListener 监听requestAdListener
     */
    @Override
    public final void requestAd(ADFactory.ADRequestSetting adRequestSetting, final NativeAdListener.RequestAdListener requestAdListener) {

        // A null oid fails at once on the caller's thread with code 1004, and no request is sent.
        String oid = adRequestSetting.getOid();
        if (oid == null) {
            CallbackNotifier.notifyRequestFailure(requestAdListener, "oid is null",
                    1004);
            return;
        }
        // Asks for a length of 1 and forwards only the first ad of the returned list.
        sendRequest(adRequestSetting, new NativeAdListener.UpdateAdListListener() {
            @Override
            public void onSuccess(String message, List<NativeAd> list) {
                // 更新内存中缓存的ad
                updateAdList(list);

                if (list.size() > 0) {
                    CallbackNotifier.notifyRequestSuccess(requestAdListener, list.get(0));
                } else {
                    CallbackNotifier.notifyRequestFailure(requestAdListener, "ad list is empty",
                            1001);
                }
            }

            @Override
            public void onFailure(String message, int errorCode) {
                CallbackNotifier.notifyRequestFailure(requestAdListener, message, errorCode);
            }

        }, 1, false);
    }

    /**
     * 请求广告list参数
     *
     * @param adRequestSetting         广告参数
     * @param requestAdListListener 监听requestAdListListener
     */
    @Override
    public final void requestAdList(ADFactory.ADRequestSetting adRequestSetting,
                                    final NativeAdListener.RequestAdListListener requestAdListListener) {
        String oid = adRequestSetting.getOid();
        // getLength becomes the length argument of buildRequest. For example, a length of 5 gives
        // limit = start + 4.
        int adMaxNumber = adRequestSetting.getLength();
        if (oid == null) {
            CallbackNotifier.notifyRequestListFailure(requestAdListListener, "oid is null",
                    1004);
            return;
        }
        sendRequest(adRequestSetting, new NativeAdListener.UpdateAdListListener() {
            @Override
            public void onSuccess(String message, List<NativeAd> list) {
                // Every returned ad's click type is forced to PRELOAD_CACHE, whatever the server
                // sent.
                for (NativeAd nativeAd : list) {
                    nativeAd.setAdClickType("PRELOAD_CACHE");
                }
                updateAdList(list);
                CallbackNotifier.notifyRequestListSuccess(requestAdListListener, list);
            }

            @Override
            public void onFailure(String message, int errorCode) {
                CallbackNotifier.notifyRequestListFailure(requestAdListListener, message, errorCode);
            }
        }, adMaxNumber, true);
    }

    /**
     * 统一的请求，会判断网络情况
     *
     * @param adRequestSetting 参数
     * @param listener         回调
     */
    private synchronized void sendRequest(final ADFactory.ADRequestSetting adRequestSetting, final NativeAdListener.UpdateAdListListener
            listener, final int length, final boolean isRequestBySDK) {
        // startTime identifies this request in NativeAdCache's killed flags. The same value goes
        // to the handler as its key.
        final long startTime = System.currentTimeMillis();

        Runnable requestRunnable = new Runnable() {
            public void run() {

                // The network check runs on the worker thread. Its failure, code 1005, goes
                // straight to the listener, because it happens before any handler exists.
                if (!DeviceInfo.isNetworkAvailable(context)) {
                    listener.onFailure("network is not available", 1005);
                    return;
                }

                AdRequestParams requestData = buildRequest(context, adRequestSetting, length);
                // The filtering flag given to handleResponse comes from
                // adRequestSetting.isRequestBySDK().
                currentRequest = new AdResponseHandler(context, listener, adRequestSetting.getOid());
                currentRequest.handleResponse(requestData, startTime, adRequestSetting.isRequestBySDK());

                // currentRequest is cleared once handleResponse returns, because the whole HTTP
                // call and parse run synchronously inside it.
                currentRequest = null;
            }
        };

        // Because sendRequest is synchronized, reading and replacing lastRequestTime happen as one
        // step. For example, if request A starts at t=1000 and request B at t=1500, this puts
        // {1000: true}. If A finishes after that, it reports 1006.
        if (lastRequestTime != 0) {
            NativeAdCache.getKilledThreadFlags().put(lastRequestTime, true);
        }
        lastRequestTime = startTime;
        // submit returns immediately. Every callback for this request comes later from a pool
        // thread.
        executor.submit(requestRunnable);
    }


    /**
     * Builds the request parameters from the device info and the ad settings. The versionSpec step
     * at the end must stay last.
     */
    public AdRequestParams buildRequest(Context context, ADFactory.ADRequestSetting adRequestSetting, int length) {
        AdRequestParams requestParams = new AdRequestParams();
        requestParams.setCategory(adRequestSetting.getCategory());
        requestParams.setAppVersion(DeviceInfo.getAppVersion(context));
        requestParams.setAppKey(DeviceInfo.getAppKey(context));
        requestParams.setDuid(DeviceInfo.getDuid(context));
        requestParams.setRom(android.os.Build.VERSION.RELEASE);
        requestParams.setLang(DeviceInfo.getLanguage());
        requestParams.setAndroidId(DeviceInfo.getAndroidId(context));
        requestParams.setCountry(DeviceInfo.getCountry(context));
        requestParams.setNetOp(DeviceInfo.getNetworkOperator(context));
        requestParams.setModel(DeviceInfo.getModel());
        requestParams.setResolution(DeviceUtils.getScreenSize(context));

        // GAID, network type and manufacturer are set only when non-empty, so otherwise they stay
        // null. JSONObject.put with a null value adds no key, so these fields are left out of the
        // JSON.
        if (!TextUtils.isEmpty(DeviceInfo.getGaid(context))) {
            requestParams.setGaid(DeviceInfo.getGaid(context));
        }

        if (!TextUtils.isEmpty(DeviceInfo.getNetworkType(context))) {
            requestParams.setNetwork(DeviceInfo.getNetworkType(context));
        }

        if (!TextUtils.isEmpty(DeviceInfo.getManufacturer())) {
            requestParams.setManufacturer(DeviceInfo.getManufacturer());
        }

        // Example: with Defaults.start = s and length = 1, limit = s. With length = 10, limit = s
        // + 9.
        requestParams.setStart(Defaults.start);
        requestParams.setLimit(Defaults.start + length - 1);


        requestParams.setBaseUrl(requestUrl);


        // imageSize is set unconditionally. toJson still omits it when it is empty.
        requestParams.setImageSize(adRequestSetting.getImageSize());

        if (!TextUtils.isEmpty(adRequestSetting.getIconSize())) {
            requestParams.setIconSize(adRequestSetting.getIconSize());
        }

        // toJson writes the extra params after the standard fields, so an extra key with the same
        // name replaces the standard value.
        if (null != adRequestSetting.getHttpParams()) {
            requestParams.setExtraParams(adRequestSetting.getHttpParams());
        }

        if (!TextUtils.isEmpty(adRequestSetting.getGpn())) {
            requestParams.setGpName(adRequestSetting.getGpn());
        }
        if (!TextUtils.isEmpty(adRequestSetting.getGps())) {
            requestParams.setGpSource(adRequestSetting.getGps());
        }
        if (!TextUtils.isEmpty(adRequestSetting.getKeyword())) {
            requestParams.setKeyword(adRequestSetting.getKeyword());
        }

        requestParams.setPkgName(adRequestSetting.getPkgname());

        requestParams.setObjId(adRequestSetting.getOid());

        // versionSpec is computed from the complete JSON body plus start and limit. Any field set
        // after this line would make the sent JSON differ from what versionSpec was built from.
        String versionSpec = DeviceInfo.buildVersionSpec(context, requestParams.toJson(), requestParams.getStart(), requestParams.getLimit());
        requestParams.setVersionSpec(versionSpec);
        return requestParams;
    }


    /**
     * 摧毁一个ad的registerClickableViews
     *
     * @param ad ad
     */
    @Override
    public final void destroy(NativeAd ad) {
        // clickViews holds the container view passed at registration, clickableViewRefs the views
        // passed to registerClickableViews.
        if (ad == null || clickViews == null) {
            return;
        }

        // The weak reference may already be cleared. The map entry is removed either way.
        if (clickViews.get(ad) != null) {
            View view = clickViews.get(ad).get();
            if (view != null) {
                view.setOnClickListener(null);
            }
            clickViews.remove(ad);
        }
        clearClickableViews(ad);
    }

    /**
     * 注销一个ad的点击事件
     *
     * @param ad ad
     */
    @Override
    public final void reportClick(NativeAd ad) {
        // Performs the same listener teardown as destroy, for both the container view and the
        // views registered with registerClickableViews.
        if (ad == null || clickViews == null) {
            return;
        }

        if (clickViews.get(ad) != null) {
            View view = clickViews.get(ad).get();
            if (view != null) {
                view.setOnClickListener(null);
            }
            clickViews.remove(ad);
        }
        clearClickableViews(ad);
    }

    /**
     * 注销registerClickableViews注册的view的点击事件
     *
     * @param ad ad
     */
    private void clearClickableViews(NativeAd ad) {
        // remove both fetches and drops the list. An ad that never went through
        // registerClickableViews returns here.
        List<WeakReference<View>> weakViews = clickableViewRefs.remove(ad);
        if (weakViews == null) {
            return;
        }
        for (WeakReference<View> weakView : weakViews) {
            View view = weakView.get();
            if (view != null) {
                view.setOnClickListener(null);
            }
        }
    }

    /**
     * 上报一个ad的曝光
     *
     * @param ad ad
     */
    @Override
    public final void reportImpression(final NativeAd ad) {
        // getOrCreateHandler may create a controller and, in doing so, cancel the controller of
        // the previously created ad.
        final NativeAdController handler = getOrCreateHandler(ad);
        ThreadManager.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                handler.trackWebviewImpression(ad, context);
            }
        });

        // The network type is written into the ad's own custom map, so it stays on the ad for
        // later events. AdTracker runs on the caller's thread.
        ad.getCustome().put("network", DeviceInfo.getNetworkType(context));
        AdTracker.trackEvent(context, "ad_show", ad.getOid(), ad.getId(),
                "show", ad.getCustome());
    }

    /**
     * 释放一个ad
     *
     * @param ad ad
     */
    @Override
    public final void release(NativeAd ad) {
        // Only fetches or creates the controller. The only side effect is the possible cancel of
        // the previous ad's controller.
        getOrCreateHandler(ad);
    }

    /**
     * 摧毁一个ad loadAd请求
     *
     * @param ad ad
     */
    @Override
    public final void dismiss(NativeAd ad) {
        // If no controller exists yet, one is created only so that it can be cancelled.
        getOrCreateHandler(ad).cancel();
    }

    /**
     * 预加载ad
     *
     * @param ad ad
     * @param callback callback
     */
    @Override
    public final void preloadAd(NativeAd ad, NativeAdListener.PreloadAdListener callback) {
        getOrCreateHandler(ad).loadAd(context, ad, callback);
    }

    /**
     * 注册一个ad的点击事件
     *
     * @param ad ad
     * @param view view
     * @param listener listener
     */
    @Override
    public final void registerClickableView(final NativeAd ad, final View view,
                                            final NativeAdListener.NativeAdClickedListener listener) {
        if (ad == null || view == null) {
            return;
        }

        // Registering a view counts as an impression for the ad.
        reportImpression(ad);

        WeakReference<View> weakView = new WeakReference<View>(view);
        // Only a weak reference is stored, so the registration does not keep the view alive. The
        // listener is installed on the strong view captured by the Runnable.
        clickViews.put(ad, weakView);

        ThreadManager.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked callback fires before loading starts. The opened callback
                        // fires only when the controller reports onComplete.
                        AdCallbacks.sendAdClicked(listener, "sdk ad clicked > " + ad.getTitle());
                        getOrCreateHandler(ad).loadAd(context, ad, new NativeAdListener.PreloadAdListener() {
                            @Override
                            public void onComplete(String message) {
                                AdCallbacks.sendAdOpened(listener, "sdk ad opened > " + ad.getTitle());
                            }

                            @Override
                            public void onClosed(String message) {
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 注册多个ad的点击事件
     *
     * @param ad ad
     * @param view view
     * @param listener listener
     * @param clickableViews clickableViews
     */
    @Override
    public final void registerClickableViews(final NativeAd ad, final View view, final NativeAdListener.NativeAdClickedListener listener,
                                             final List<View> clickableViews) {
        if (ad == null || view == null) {
            return;
        }

        reportImpression(ad);

        WeakReference<View> weakView = new WeakReference<View>(view);
        // In this variant the container view is recorded but gets no listener. Only the views in
        // clickableViews receive one.
        clickViews.put(ad, weakView);
        List<WeakReference<View>> weakClickableViews = new LinkedList<WeakReference<View>>();
        for (View v : clickableViews) {
            weakClickableViews.add(new WeakReference<View>(v));
        }
        clickableViewRefs.put(ad, weakClickableViews);

        ThreadManager.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // One listener instance is shared by all the clickable views.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdCallbacks.sendAdClicked(listener, "sdk ad clicked > " + ad.getTitle());
                        getOrCreateHandler(ad).loadAd(context, ad, new NativeAdListener.PreloadAdListener() {
                            @Override
                            public void onComplete(String message) {
                                AdCallbacks.sendAdOpened(listener, "sdk ad opened > " + ad.getTitle());
                            }

                            @Override
                            public void onClosed(String message) {

                            }
                        });
                    }
                };

                for (View v : clickableViews) {
                    v.setOnClickListener(clickListener);
                }
            }
        });
    }
}
