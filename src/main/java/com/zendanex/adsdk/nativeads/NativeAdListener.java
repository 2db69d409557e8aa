/*
 * Declares callback interfaces for native ad requests, list requests, list updates, clicks and
 * preloads; request callbacks pair a success method with a failure method taking a message and an
 * integer code.
 */
package com.zendanex.adsdk.nativeads;

import java.util.List;

/**
 * ad listener
 */
public interface NativeAdListener {

    interface NativeAdClickedListener {
        void onAdClicked(String s);

        void onAdOpened(String s);
    }

    interface RequestAdListener {
        void onSuccess(NativeAd nativeAd);

        void onFailure(String errMsg, int errorCode);
    }

    interface RequestAdListListener {
        void onSuccess(List< NativeAd> nativeAdList);

        void onFailure(String errMsg, int errorCode);
    }

    interface UpdateAdListListener {
        /**
         * Success also carries a message string, unlike the list request callback.
         */
        void onSuccess(String msg, List< NativeAd> nativeAdList);

        void onFailure(String errMsg, int errorCode);
    }

    interface PreloadAdListener {
        void onComplete(String s);

        void onClosed(String s);
    }
}
