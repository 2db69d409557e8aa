package com.zendanex.adsdk.nativeads;

import android.content.Context;
import android.text.TextUtils;

import com.zendanex.adsdk.utils.CallbackNotifier;
import com.zendanex.adsdk.utils.DeviceInfo;
import com.zendanex.adsdk.utils.ThreadManager;

import java.util.HashSet;

/**
 * 上报广告展示，SHOW_CACHE类型的广告同时开始预加载
 */
final class NativeAdController$1 implements Runnable {

  NativeAdController$1(NativeAdController controller, NativeAd ad, Context context) {
    this.controller = controller;
    this.ad = ad;
    this.context = context;
  }

  public void run() {

    if (this.ad.getImpressionUrl() != null) {
      Runnable task = new Runnable() {
        public void run() {
          try {
            if (NativeAdController$1.this.ad.getImpressionUrl() != null) {
              HashSet httpHead = new HashSet();
              String userAgent;
              if (!TextUtils.isEmpty(NativeAdController$1.this.ad.getUa())) {
                userAgent = NativeAdController$1.this.ad.getUa();
              } else {
                userAgent = DeviceInfo.getDefaultUserAgent();
              }
              DeviceInfo.resolveRedirects(NativeAdController$1.this.ad.getImpressionUrl(), false, null, httpHead, null,
                  System.currentTimeMillis(), 0, userAgent);
            }
          } catch (Exception e) {
            ;
          }
        }
      };
      ThreadManager.getNormalHandler().post(task);
    }

    if ("SHOW_CACHE".equals(this.ad.getAdClickType())) {
        final NativeAdListener.PreloadAdListener listener = new NativeAdListener.PreloadAdListener() {
          public void onComplete(String s) {
            switch (NativeAdController$1.this.controller.loadState) {
              case 1:
                NativeAdController$1.this.controller.loadState = 16;
                return;
            }
            CallbackNotifier.notifyPreloadComplete(NativeAdController$1.this.ad, NativeAdController$1.this.controller.pendingListener);
            NativeAdController$1.this.controller.pendingListener = null;
            ThreadManager.getUIHandler().post(new Runnable() {
              public void run() {
                NativeAdController$1.this.controller
                    .handleClick(NativeAdController$1.this.context, NativeAdController$1.this.ad);
              }
            });
          }

          public void onClosed(String s) {
          }
        };

        if (this.ad == null || this.ad.getAdClickType() == null || this.ad.getAdUrl() == null
            || this.ad.getAdUrl().equals("")) {
          this.controller.setTargetUrl("http://ads.example/list");
          this.controller.loadState = 16;
          CallbackNotifier.notifyPreloadComplete(this.ad, listener);
          return;
        }

        String key = this.ad.getAdUrl();
        String redirectUrl;
        CacheEntry cacheEntry = NativeAdCache.getStrategies().get(key);
        if (cacheEntry != null) {
          if ((cacheEntry.ttl + cacheEntry.time)
              > System.currentTimeMillis()) {
            redirectUrl = cacheEntry.content;
          } else {
            NativeAdCache.getStrategies().remove(key);
            redirectUrl = null;
          }
        } else {
          redirectUrl = null;
        }

        if (redirectUrl != null) {
          this.controller.setTargetUrl(redirectUrl);
          this.controller.loadState = 1;
          CallbackNotifier.notifyPreloadComplete(this.ad, listener);
          return;
        }

        try {
          String clickType1 = this.ad.getAdClickType();
          switch (clickType1) {
            case "MARKET_URL":
              this.controller.setTargetUrl(this.ad.getMarketUrl());
              this.controller.loadState = 16;
              CallbackNotifier.notifyPreloadComplete(this.ad, listener);
              break;
            case "SHOW_CACHE":
              this.controller.loadState = 1;
              this.controller.loadPageInBackground(this.context, this.ad, new NativeAdListener.PreloadAdListener() {
                @Override
                public void onComplete(String s) {
                  CallbackNotifier.notifyPreloadComplete(ad,
                      listener);
                }

                @Override
                public void onClosed(String s) {

                }
              });
              break;
            case "PRELOAD_CACHE":
              this.controller.loadState = 16;
              this.controller.loadPageInBackground(this.context, this.ad, new NativeAdListener.PreloadAdListener() {
                @Override
                public void onComplete(String s) {
                  CallbackNotifier.notifyPreloadComplete(ad,
                      listener);
                }

                @Override
                public void onClosed(String s) {

                }
              });
              break;
            default:
              this.controller.setTargetUrl(ad.getAdUrl());
              this.controller.loadState = 16;
              CallbackNotifier.notifyPreloadComplete(ad, listener);
              break;
          }

        } catch (Exception e) {
          this.controller.setTargetUrl("http://ads.example/list");
          this.controller.loadState = 16;
          CallbackNotifier.notifyPreloadComplete(this.ad, listener);
        }
    }

  }

  final NativeAdController controller;
  final NativeAd ad;
  final Context context;
}
