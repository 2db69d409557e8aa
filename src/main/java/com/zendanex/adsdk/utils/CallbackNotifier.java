/*
 * Moves listener callbacks from worker threads onto the handler that ThreadManager.initHandler
 * created, so request, list, update and preload results always reach listeners on that thread.
 * Each method does nothing for a null listener. Otherwise it posts a Runnable that calls the
 * matching onSuccess, onFailure or onComplete with the captured arguments.
 * ThreadManager.initHandler must have run first: getUIHandler returns null until then, and post
 * would throw.
 */
package com.zendanex.adsdk.utils;

import com.zendanex.adsdk.nativeads.NativeAd;
import com.zendanex.adsdk.nativeads.NativeAdListener;

import java.util.List;

/**
 * 回调辅助类
 *
 */

public final class CallbackNotifier {

    public static void notifyRequestSuccess(final NativeAdListener.RequestAdListener listener,
                                            final NativeAd ad) {
        if (listener != null) {
            // Posting instead of calling directly means the callback runs later, after the caller
            // has returned.
            ThreadManager.getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(ad);
                }
            });
        }
    }

    public static void notifyRequestFailure(final NativeAdListener.RequestAdListener listener, final String info, final int errorCode) {
        if (listener != null) {
            ThreadManager.getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(info, errorCode);
                }
            });
        }
    }

    public static void notifyPreloadComplete(final NativeAd ad, final NativeAdListener.PreloadAdListener listener) {
        if (listener != null) {
            ThreadManager.getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    // ad is dereferenced only inside run on the UI thread, so a null ad throws
                    // there and not in the caller.
                    listener.onComplete(ad.getOid());
                }
            });
        }
    }

    public static void notifyRequestListSuccess(final NativeAdListener.RequestAdListListener listener,
                                                final List<NativeAd> ads) {
        if (listener != null) {
            ThreadManager.getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(ads);
                }
            });
        }
    }

    public static void notifyRequestListFailure(final NativeAdListener.RequestAdListListener listener, final String info, final int errorCode) {
        if (listener != null) {
            ThreadManager.getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(info, errorCode);
                }
            });
        }
    }

    public static void notifyUpdateSuccess(final NativeAdListener.UpdateAdListListener listener,
                                           final String tag, final List<NativeAd> ads) {
        if (listener != null) {
            ThreadManager.getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The tag given by the caller is handed back unchanged together with the list.
                    listener.onSuccess(tag, ads);
                }
            });
        }
    }

    public static void notifyUpdateFailure(final NativeAdListener.UpdateAdListListener listener, final String info, final int errorCode) {
        if (listener != null) {
            ThreadManager.getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(info, errorCode);
                }
            });
        }
    }

}
