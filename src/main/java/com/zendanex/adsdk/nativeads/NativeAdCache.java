/*
 * Holds static state shared across the native-ad classes: killed-request flags keyed by request
 * start time, a strategy map and a per-ad timestamp map. init does the one-time setup, and it also
 * replaces the strategy and timestamp maps.
 */
package com.zendanex.adsdk.nativeads;

import android.content.Context;

import com.zendanex.adsdk.errors.LogEncoder;
import com.zendanex.adsdk.report.meta.MetaInfoReporter;
import com.zendanex.adsdk.utils.DeviceInfo;
import com.zendanex.adsdk.utils.ThreadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: NativeAdCache
 * @Description: 全局控制类，配置信息的管理员
 */
public final class NativeAdCache {
    /**
     * NativeAdLoader.sendRequest writes these entries, and AdResponseHandler reads and removes
     * them from executor threads.
     */
    private static Map<Long, Boolean> killedThreadFlags = new HashMap<Long, Boolean>();
    /**
     * This map is null until init runs, so getStrategies returns null before then.
     */
    private static Map<String, CacheEntry> strategies = null;
    private static Map<NativeAd, Long> adTimestamps = new HashMap<NativeAd, Long>();

    /**
     * 标记已close的thread
     *
     * @return killedThreadFlags
     */
    public static Map<Long, Boolean> getKilledThreadFlags() {
        return killedThreadFlags;
    }

    /**
     * 策略map
     *
     * @return strategies
     */
    public static Map<String, CacheEntry> getStrategies() {
        return strategies;
    }

    /**
     * ad对应的时间戳map
     *
     * @return adTimestamps
     */
    public static Map<NativeAd, Long> getAdTimestamps() {
        return adTimestamps;
    }

    /**
     * 初始化
     *
     * @param context context
     */
    public static void init(final Context context) {

        LogEncoder.init(context);
        DeviceInfo.getGaid(context);
        ThreadManager.getBackHandler().post(new Runnable() {
            @Override
            public void run() {
                // These calls run later on the background handler. They may still be pending when
                // init returns.
                MetaInfoReporter.loadLastRecordTime(context);
                MetaInfoReporter.scheduleMetaReports(context);
            }
        });

        // Calling init again discards any strategies and ad timestamps recorded earlier.
        strategies = new HashMap<String, CacheEntry>();
        adTimestamps = new HashMap<NativeAd, Long>();
        DeviceInfo.initialize();
    }

}
