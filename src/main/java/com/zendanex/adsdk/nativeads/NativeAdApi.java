/*
 * Declares the operations a caller uses to work with native ads. A caller requests one ad or a
 * list from an ADRequestSetting, with results delivered to the matching NativeAdListener callback.
 * It can then report impressions and clicks, register views as clickable and preload the ad.
 * Finally it can dismiss, release or destroy the ad.
 */
package com.zendanex.adsdk.nativeads;

import android.view.View;

import java.util.List;

public interface NativeAdApi {

    void requestAd(ADFactory.ADRequestSetting requestSetting,
                          NativeAdListener.RequestAdListener requestAdListener);

    void requestAdList(ADFactory.ADRequestSetting requestSetting,
                              NativeAdListener.RequestAdListListener requestAdListListener);

    void dismiss(final NativeAd ad);

    void destroy(NativeAd ad);

    void release(NativeAd ad);

    void reportImpression(NativeAd ad);

    void reportClick(NativeAd ad);

    void registerClickableView(NativeAd ad, View clickableView,
                               NativeAdListener.NativeAdClickedListener nativeAdClickListener);

    void registerClickableViews(NativeAd ad, View clickableView,
                                       NativeAdListener.NativeAdClickedListener nativeAdClickListener, List<View> clickableChildViews);

    void preloadAd(NativeAd ad, NativeAdListener.PreloadAdListener callback);
}
