/*
 * Delivers a native ad's click and open events to the app's NativeAdClickedListener by posting
 * each call to the SDK's UI handler, so the listener runs on that handler's thread whatever thread
 * reported the event.
 */
package com.kika.pluto.callbacks;

import com.zendanex.adsdk.nativeads.NativeAdListener;
import com.zendanex.adsdk.utils.ThreadManager;

/**
 * 点击回调辅助类
 */
public final class AdCallbacks {

    public static void sendAdClicked(final NativeAdListener.NativeAdClickedListener listener, final String message) {
        // A null listener drops the event and nothing is posted.
        if (listener != null) {
            ThreadManager.getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdClicked(message);
                }
            });
        }
    }

    public static void sendAdOpened(final NativeAdListener.NativeAdClickedListener listener, final String message) {
        if (listener != null) {
            ThreadManager.getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdOpened(message);
                }
            });
        }
    }
}
