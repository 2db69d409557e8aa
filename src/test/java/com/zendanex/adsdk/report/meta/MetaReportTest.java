package com.zendanex.adsdk.report.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.zendanex.adsdk.StubServerTest;
import com.zendanex.adsdk.errors.LogEncoder;
import com.zendanex.adsdk.nativeads.NativeAdCache;
import com.zendanex.adsdk.utils.DeviceInfo;
import com.zendanex.adsdk.utils.ThreadManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class MetaReportTest extends StubServerTest {
    private static final long HOUR = 60 * 60 * 1000L;

    /** Lets Robolectric's clock run on, then waits until the SDK's report and its POST are done. */
    private static void advance(long amount, TimeUnit unit) throws InterruptedException {
        ShadowLooper.idleMainLooper(amount, unit);
        drain(ThreadManager.getBackHandler());
        drain(ThreadManager.getDataHandler());
    }

    /** A launch of the app: a new process, with what the last one saved, and init on the main thread. */
    private void launch(long savedRecordTime) throws InterruptedException {
        // Finishes work still queued on the back handler before the saved state is reset.
        drain(ThreadManager.getBackHandler());
        DeviceInfo.saveLong(app, savedRecordTime, "LASTRECORDMETATIME");
        // Zero stands for a fresh process, in which init must load the saved time; the second test
        // checks this by expecting now - HOUR.
        MetaInfoReporter.lastRecordTime = 0;
        server.requests.clear();
        NativeAdCache.init(app);
        drain(ThreadManager.getBackHandler());
    }

    @Test
    public void initSendsTheMetaRecordTwentySecondsLater() throws Exception {
        launch(0);

        advance(19, TimeUnit.SECONDS);
        assertFalse(hasLogged("ad_meta"));
        // Twenty seconds is the first point at which the record appears; at nineteen nothing was
        // logged.
        advance(1, TimeUnit.SECONDS);

        assertEquals(1, loggedEvents("ad_meta").size());
        JSONObject record = loggedEvents("ad_meta").get(0);
        assertEquals("meta", record.getString("action"));
        JSONObject meta = new JSONObject(record.getJSONObject("custom").getString("metainfo"));
        for (String key : new String[]{"os", "gaid", "language", "mf", "model", "pn", "res", "na", "op", "simop",
                "netop", "aid", "tz", "in_full", "app", "sdk_version", "ts", "gms"}) {
            assertTrue(key, meta.has(key));
        }
        assertEquals(app.getPackageName(), meta.getString("app"));
        assertEquals("6.8", meta.getString("sdk_version"));
        assertTrue("the duid goes over TLS", requestsTo("/api/log").get(0).secure);
        assertEquals(DeviceInfo.getDuid(app), requestsTo("/api/log").get(0).query.get("duid"));
        // The key parameter is the encrypted log key in Base64 with no line breaks.
        assertEquals(Base64.encodeToString(LogEncoder.getEncryptedKey(), Base64.NO_WRAP),
                requestsTo("/api/log").get(0).query.get("key"));
        // The report time is also saved, so the next launch loads it.
        assertEquals(MetaInfoReporter.lastRecordTime, DeviceInfo.loadLong(app, 0, "LASTRECORDMETATIME"));
    }

    @Test
    public void metaReportsAreTwelveHoursApart() throws Exception {
        long now = System.currentTimeMillis();

        // a restart within 12 hours of the last report: the saved time is loaded, nothing is sent
        launch(now - HOUR);
        assertEquals(now - HOUR, MetaInfoReporter.lastRecordTime);
        advance(20, TimeUnit.SECONDS);
        assertFalse(hasLogged("ad_meta"));

        // a restart more than 12 hours after it: the report goes out
        launch(now - 13 * HOUR);
        advance(20, TimeUnit.SECONDS);
        assertEquals(1, loggedEvents("ad_meta").size());

        // a second init in the same process sends none
        NativeAdCache.init(app);
        advance(20, TimeUnit.SECONDS);
        assertEquals(1, loggedEvents("ad_meta").size());

        // 12 hours on, the scheduled check sends it again
        MetaInfoReporter.lastRecordTime -= 12 * HOUR;
        advance(12, TimeUnit.HOURS);
        advance(20, TimeUnit.SECONDS);
        assertEquals(2, loggedEvents("ad_meta").size());
    }
}
