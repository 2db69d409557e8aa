/*
 * Base for tests that run the SDK against a local ad server. Each test begins with proxies and TLS
 * aimed at that server, an empty request log and a new loader. The helpers run the main looper
 * until background work finishes, then read what reached the server. That includes log records,
 * which are decrypted through LogRecords.
 */
package com.zendanex.adsdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.zendanex.adsdk.errors.LogRecords;
import com.zendanex.adsdk.nativeads.ADFactory;
import com.zendanex.adsdk.nativeads.NativeAd;
import com.zendanex.adsdk.nativeads.NativeAdCache;
import com.zendanex.adsdk.nativeads.NativeAdListener;
import com.zendanex.adsdk.nativeads.NativeAdLoader;
import com.zendanex.adsdk.utils.ThreadManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import adserver.AdServer;

/**
 * Starts the stand-in ad server once, points the JVM's HTTP at it and starts the SDK as an app
 * does, with NativeAdCache.init on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
    /**
     * Static, so one server handles every test in the JVM. Its request log is the shared state
     * that the helpers read.
     */
    protected static AdServer server;
    protected Application app;
    protected NativeAdLoader loader;

    @Before
    public void startSdk() throws Exception {
        if (server == null) {
            server = AdServer.start(0, 0, "stubs/adserver/inventory.json");
        }
        // Plain HTTP goes through port() and HTTPS through tunnelPort(). The default socket
        // factory makes HTTPS connections use the server's TLS context.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
        // what an earlier test left for the SDK to post reaches the stand-in before its log is cleared
        drain(ThreadManager.getDataHandler());
        // Cleared only after the drain, so requestsTo and loggedEvents see this test's traffic
        // alone.
        server.requests.clear();
        app = RuntimeEnvironment.getApplication();
        NativeAdCache.init(app);
        loader = new NativeAdLoader(app);
    }

    /** Waits until the handler's thread has run what was posted to it. */
    protected static void drain(Handler handler) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs posts in order, so when this one runs, every earlier post has finished.
        // The assertion fails if that takes more than 10 seconds.
        handler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Runs the main looper, while the SDK's background threads work, until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) {
        // At most 1000 rounds of about 10 ms each, so roughly 10 seconds before failing.
        for (int i = 0; i < 1000; i++) {
            // Tasks queued on the main looper run only when it is idled here, so conditions that
            // depend on them can change only after this call.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Robolectric takes Thread.sleep for its own clock: this waits for real.
            LockSupport.parkNanos(10_000_000L);
        }
        fail("timed out");
    }

    /** Requests that reached the stand-in at this path. */
    protected static List<AdServer.Request> requestsTo(String path) {
        List<AdServer.Request> found = new ArrayList<>();
        for (AdServer.Request request : server.requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The decoded records that the SDK posted to the log endpoint for this event. */
    protected static List<JSONObject> loggedEvents(String event) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (AdServer.Request request : requestsTo("/api/log")) {
            // Decoding needs the key that LogEncoder created in this JVM, so only records sent by
            // this process can be read.
            JSONObject record = LogRecords.decode(request.body);
            if (record.getString("event").equals(event)) {
                found.add(record);
            }
        }
        return found;
    }

    /**
     * Turns checked exceptions into AssertionError so that this fits the BooleanSupplier that
     * idleUntil takes.
     */
    protected static boolean hasLogged(String event) {
        try {
            return !loggedEvents(event).isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected List<NativeAd> requestAdList(int length) {
        Result result = new Result();
        loader.requestAdList(ADFactory.getADRequestSetting("oid-1").setLength(length), result);
        // Runs the main looper until one of the listener's callbacks sets result.value.
        idleUntil(result::done);
        return (List<NativeAd>) result.value;
    }

    /** Records what a request's listener got: a NativeAd, a list of them or an error code. */
    public static final class Result implements NativeAdListener.RequestAdListener,
            NativeAdListener.RequestAdListListener {
        /**
         * volatile because callbacks may set it on another thread while done() is polled. Every
         * callback stores a non-null value, because the error code is boxed, so done() is true
         * after success or failure.
         */
        public volatile Object value;

        public boolean done() {
            return value != null;
        }

        @Override
        public void onSuccess(NativeAd nativeAd) {
            value = nativeAd;
        }

        @Override
        public void onSuccess(List<NativeAd> nativeAdList) {
            value = nativeAdList;
        }

        @Override
        public void onFailure(String errMsg, int errorCode) {
            value = errorCode;
        }
    }
}
