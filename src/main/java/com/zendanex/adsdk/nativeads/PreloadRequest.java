/*
 * Resolves an ad's preload or click URL to its final destination, appends that result to a
 * StringBuilder the caller supplies, and then notifies the preload listener. The ad's canPreload
 * value picks the path. Value 3 uses a RedirectResolver guarded by an 8-second fallback timer.
 * Every other value resolves in the background through DeviceInfo.resolveRedirects and then posts
 * delivery to the UI handler. timedOut is shared state that suppresses a result arriving after the
 * fallback has fired.
 */
package com.zendanex.adsdk.nativeads;

import android.content.Context;
import android.text.TextUtils;

import com.zendanex.adsdk.utils.CallbackNotifier;
import com.zendanex.adsdk.utils.DeviceInfo;
import com.zendanex.adsdk.utils.RedirectResolver;
import com.zendanex.adsdk.utils.ThreadManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class PreloadRequest {

    /**
     * The result is appended, not replaced, so the builder keeps any earlier content the caller
     * put there.
     */
    StringBuilder resultBuffer;
    Context context;
    NativeAd ad;
    Map<String, String> extras = null;

    private long preloadTime = 0;
    /**
     * Only the case-3 timer sets this flag. The request itself is passed to the resolvers, which
     * can read it through isTimedOut.
     */
    boolean timedOut = false;
    NativeAdListener.PreloadAdListener listener = null;

    /**
     * 是否超时
     *
     * @return 是否超时
     */
    public final boolean isTimedOut() {
        return timedOut;
    }

    /**
     * 构造方法
     *
     * @param context      context
     * @param preloadAdListener 回调监听listener
     * @param nativeAd    ad
     * @param sb   sb
     */
    public PreloadRequest(Context context, NativeAdListener.PreloadAdListener preloadAdListener, NativeAd nativeAd,
                          StringBuilder sb) {
        this.context = context;
        this.ad = nativeAd;
        listener = preloadAdListener;
        resultBuffer = sb;
        extras = new HashMap<>();
        // The ad must already be non-null here, because its strategy name is read during
        // construction.
        extras.put("strategy", this.ad.getStrategyName());
    }

    /**
     * 回调方法
     *
     * @param url   url
     */
    protected final void deliverResult(String url) {
        // Both delivery paths end here. Each one is guarded by timedOut or by the resolver state
        // before calling this.
        resultBuffer.append(url);
        CallbackNotifier.notifyPreloadComplete(ad, listener);
    }

    /**
     * 预加载url
     *
     * @param preloadUrl 预加载url
     * @param userAgent  user agent
     */
    public final void preload(final String preloadUrl, final String userAgent) {
        preloadTime = System.currentTimeMillis();

        // Values 0, 1, 2 and any unlisted value all take the background path. Only 3 uses the
        // resolver and the timer.
        switch (this.ad.getCanPreload()) {
            case 0:
            case 2:
            case 1:
                requestInBackground(preloadUrl, userAgent);
                return;
            case 3:
                // 解析跳转，8秒内未得到结果则回调默认地址
                final RedirectResolver resolver = new RedirectResolver();
                final HashSet<String> redirectedUrls = new HashSet<>();
                final long startTime = System.currentTimeMillis();
                // After 8000 ms on the UI handler: if the resolver still has no URL, the request
                // is marked timed out, its WebView released and the default list URL is delivered.
                ThreadManager.getUIHandler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // The timer checks whether the resolver has produced a URL, not whether a
                        // delivery has already happened.
                        if (TextUtils.isEmpty(resolver.getResolvedUrl())) {
                            timedOut = true;
                            resolver.destroy();
                            ThreadManager.getUIHandler().post(new Runnable() {
                                @Override public final void run() {
                                    // Delivery is posted once more, so it runs in a later UI
                                    // message than the timeout check.
                                    deliverResult("http://recommend.example/list");
                                }
                            });
                        }
                    }
                }, 8000);
                // Each preload gets its own set of redirected URLs and its own start time. The
                // resolver also receives this request, so it can consult isTimedOut.
                resolver.resolve(context, preloadUrl, new NativeAdListener.PreloadAdListener() {
                    @Override
                    public final void onComplete(String result) {
                        // A result that arrives after the timeout is dropped, so the listener sees
                        // only the fallback URL.
                        if (!timedOut) {
                            deliverResult(result);
                        }
                    }

                    @Override public final void onClosed(String url) {

                    }
                }, this, startTime, redirectedUrls);
                return;
            default:
                requestInBackground(preloadUrl, userAgent);
                return;
        }
    }

    private void requestInBackground(final String url, final String userAgent) {
        ThreadManager.getBackHandler().post(new Runnable() {
            @Override public void run() {
                // Resolution runs on the background handler with a fresh visited-URL set. The
                // result is then posted to the UI handler, so deliverResult and the listener run
                // there.
                String preloadUrl = DeviceInfo.resolveRedirects(url, false, null, new HashSet<String>(),
                        PreloadRequest.this, System.currentTimeMillis(), 0, userAgent);
                if (!timedOut) {
                    ThreadManager.getUIHandler().post(new Runnable() {
                        @Override public void run() {
                            deliverResult(preloadUrl);
                        }
                    });

                }
            }
        });
    }
}
