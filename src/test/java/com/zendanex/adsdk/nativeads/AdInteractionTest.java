/*
 * Checks what the SDK does after an ad list is loaded: impressions, clicks, preloads, cancellation
 * and cached targets. Each test drives the loader, then waits with idleUntil or awaitStarted for
 * the activity the SDK starts or the requests that reach the server. Intents are checked with
 * small assertion helpers. Because getNextStartedActivity removes what it returns,
 * assertNothingOpens after an opening proves that the target opened only once. Request counts per
 * path show which hops were fetched.
 */
package com.zendanex.adsdk.nativeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.zendanex.adsdk.StubServerTest;
import com.zendanex.adsdk.utils.DeviceInfo;
import com.zendanex.adsdk.utils.ThreadManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AdInteractionTest extends StubServerTest {

    /**
     * Must equal the fallback that DeviceInfo.resolveRedirects returns, since tests compare the
     * opened or returned URL with it.
     */
    private static final String FALLBACK = "http://recommend.example/list";

    /**
     * Callbacks may arrive on another thread than the one polling them, so the flags are volatile.
     */
    private static final class Clicks implements NativeAdListener.NativeAdClickedListener {
        volatile boolean clicked;
        volatile boolean opened;

        @Override
        public void onAdClicked(String s) {
            clicked = true;
        }

        @Override
        public void onAdOpened(String s) {
            opened = true;
        }
    }

    /**
     * Only onComplete is recorded. Tests use it to know that a preload has ended, whether or not
     * anything opened.
     */
    private static final class Preloaded implements NativeAdListener.PreloadAdListener {
        volatile boolean complete;

        @Override
        public void onComplete(String s) {
            complete = true;
        }

        @Override
        public void onClosed(String s) {
        }
    }

    private Intent awaitStarted() {
        // A one-element array lets the lambda hand back the intent. Each call waits for a start
        // that was not already taken.
        final Intent[] started = {null};
        idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private void assertNothingOpens() {
        // Idling first gives pending main-thread work a chance to start an activity before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void assertOpensStore(Intent intent, String pkgname) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + pkgname, intent.getDataString());
        // An explicit component in that package sends the intent to that app rather than to any
        // handler of the URI.
        assertEquals("com.android.vending", intent.getComponent().getPackageName());
    }

    /**
     * Stores a target under the ad's URL so the SDK can open it without resolving the chain.
     */
    private static void cache(NativeAd ad, String pkgname) {
        CacheEntry entry = new CacheEntry();
        entry.content = "market://details?id=" + pkgname;
        entry.ttl = 60_000;
        NativeAdCache.getStrategies().put(ad.getAdUrl(), entry);
    }

    /** Registers a view that nothing but the SDK keeps. */
    private WeakReference<View> registerDroppedView(NativeAd ad) {
        // Once this method returns, nothing but the SDK refers to the view. The WeakReference
        // shows whether it has been collected.
        View view = new View(app);
        loader.registerClickableView(ad, view, new Clicks());
        idleUntil(view::hasOnClickListeners);
        return new WeakReference<>(view);
    }

    private static void assertOpensBrowser(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        // No component means an implicit intent that any browser may take.
        assertNull(intent.getComponent());
    }

    @Test
    public void reportImpressionPingsTheImpressionUrlAndLogsAdShow() throws Exception {
        // Index 2 is the ad whose id is ad-3, as the assertions below show.
        NativeAd ad = requestAdList(3).get(2);

        loader.reportImpression(ad);

        // The ping and the log are both sent in the background, so the test waits for both.
        idleUntil(() -> !requestsTo("/imp/ad-3").isEmpty() && hasLogged("ad_show"));
        JSONObject show = loggedEvents("ad_show").get(0);
        assertEquals("oid-1", show.getString("oid"));
        assertEquals("ad-3", show.getString("id"));
        assertEquals("show", show.getString("action"));
        assertEquals(DeviceInfo.getDuid(app), show.getString("duid"));
        assertNothingOpens();
    }

    @Test
    public void registerClickableViewOpensTheResolvedTargetOnClick() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow leaves the type name unset, so it is set here. The SDK logs it lowercased as
        // the network field.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        NativeAd ad = requestAdList(3).get(2);
        View view = new View(app);
        Clicks clicks = new Clicks();

        loader.registerClickableView(ad, view, clicks);
        idleUntil(view::hasOnClickListeners);
        view.performClick();

        assertOpensStore(awaitStarted(), "com.example.pocketledger");
        idleUntil(() -> clicks.opened && hasLogged("ad_click"));
        assertTrue(clicks.clicked);
        assertEquals("wifi", loggedEvents("ad_click").get(0).getJSONObject("custom").getString("network"));
        // Registering and clicking together produced exactly one impression ping.
        assertEquals(1, requestsTo("/imp/ad-3").size());
    }

    @Test
    public void registerClickableViewsMakesEachChildClickable() {
        NativeAd ad = requestAdList(3).get(2);
        View first = new View(app);
        View second = new View(app);
        Clicks clicks = new Clicks();

        loader.registerClickableViews(ad, new View(app), clicks, Arrays.asList(first, second));
        idleUntil(second::hasOnClickListeners);

        first.performClick();
        assertOpensStore(awaitStarted(), "com.example.pocketledger");
        // The first intent was already taken, so this waits for the one from the second click.
        second.performClick();
        assertOpensStore(awaitStarted(), "com.example.pocketledger");
    }

    @Test
    public void preloadAdFollowsTheRedirectsAndOpensTheStore() {
        NativeAd ad = requestAdList(3).get(2);
        Preloaded preloaded = new Preloaded();

        loader.preloadAd(ad, preloaded);

        assertOpensStore(awaitStarted(), "com.example.pocketledger");
        assertTrue(preloaded.complete);
        // Each hop is fetched once: /click leads to /click2, which leads to the store.
        assertEquals(1, requestsTo("/click/ad-3").size());
        assertEquals(1, requestsTo("/click2/ad-3").size());
    }

    @Test
    public void dismissCancelsTheLoadUnderWay() {
        NativeAd ad = requestAdList(3).get(2);
        Preloaded preloaded = new Preloaded();

        loader.preloadAd(ad, preloaded);
        // Dismissed right after the start, so the preload still completes but opens nothing.
        loader.dismiss(ad);

        idleUntil(() -> preloaded.complete);
        assertNothingOpens();
    }

    @Test
    public void destroyAndReportClickRemoveTheClickListener() {
        NativeAd destroyed = requestAdList(3).get(0);
        NativeAd reported = requestAdList(3).get(2);
        View destroyedView = new View(app);
        View reportedView = new View(app);
        loader.registerClickableView(destroyed, destroyedView, new Clicks());
        loader.registerClickableView(reported, reportedView, new Clicks());
        idleUntil(() -> destroyedView.hasOnClickListeners() && reportedView.hasOnClickListeners());

        // Both calls remove the listener without any idling, as the assertions right after show.
        loader.destroy(destroyed);
        loader.reportClick(reported);

        assertFalse(destroyedView.hasOnClickListeners());
        assertFalse(reportedView.hasOnClickListeners());

        // the views that registerClickableViews made clickable lose their listener too
        NativeAd several = requestAdList(3).get(1);
        View child = new View(app);
        loader.registerClickableViews(several, new View(app), new Clicks(), Arrays.asList(child));
        idleUntil(child::hasOnClickListeners);
        loader.destroy(several);
        assertFalse(child.hasOnClickListeners());

        // views that the app has let go of are passed over
        WeakReference<View> destroyedGone = registerDroppedView(destroyed);
        WeakReference<View> reportedGone = registerDroppedView(reported);
        // Up to 50 collection requests until both views are gone.
        for (int i = 0; i < 50 && (destroyedGone.get() != null || reportedGone.get() != null); i++) {
            System.gc();
        }
        assertNull(destroyedGone.get());
        assertNull(reportedGone.get());
        loader.destroy(destroyed);
        loader.reportClick(reported);
    }

    @Test
    public void aCachedTargetOpensOnceWithoutResolving() {
        // preloadAd opens the cached target, once
        NativeAd market = requestAdList(1).get(0);
        // The cached target is opened without resolving anything, and the second
        // assertNothingOpens shows it opened only once.
        market.setAdClickType("MARKET_URL");
        cache(market, "com.example.cached");
        Preloaded preloaded = new Preloaded();
        loader.preloadAd(market, preloaded);
        assertOpensStore(awaitStarted(), "com.example.cached");
        assertNothingOpens();
        assertTrue(preloaded.complete);

        // SHOW_CACHE: at impression the cached target waits for the app to open it
        NativeAd shown = requestAdList(3).get(1);
        // With SHOW_CACHE, the impression only pings. The cached target waits for preloadAd, and
        // /click is never fetched.
        shown.setAdClickType("SHOW_CACHE");
        cache(shown, "com.example.cached");
        loader.reportImpression(shown);
        idleUntil(() -> !requestsTo("/imp/ad-2").isEmpty());
        assertNothingOpens();
        loader.preloadAd(shown, new Preloaded());
        assertOpensStore(awaitStarted(), "com.example.cached");
        assertNothingOpens();
        assertTrue(requestsTo("/click/ad-2").isEmpty());
    }

    @Test
    public void releaseCancelsTheControllerMadeJustBefore() {
        NativeAd previous = requestAdList(3).get(2);
        NativeAd released = requestAdList(3).get(1);
        Preloaded previousPreload = new Preloaded();

        loader.preloadAd(previous, previousPreload);
        // Releasing another ad cancels the preload started just before it.
        loader.release(released);
        idleUntil(() -> previousPreload.complete);
        assertNothingOpens();

        loader.preloadAd(released, new Preloaded());
        // The released ad can still be preloaded afterwards, and it opens its own target.
        assertOpensStore(awaitStarted(), "com.example.trailrunner");
    }

    @Test
    public void clickTypesChooseWhatOpens() {
        // MARKET_URL: the market_url opens, and the click URL is fetched in the background
        NativeAd market = requestAdList(1).get(0);
        // The store opens at once, and /click2 is still fetched in the background.
        market.setAdClickType("MARKET_URL");
        View view = new View(app);
        loader.registerClickableView(market, view, new Clicks());
        idleUntil(view::hasOnClickListeners);
        view.performClick();
        assertOpensStore(awaitStarted(), "com.example.puzzlegarden");
        idleUntil(() -> !requestsTo("/click2/ad-1").isEmpty());

        // a click type the SDK does not know: the ad's URL opens as it is, in a browser
        NativeAd other = requestAdList(3).get(2);
        other.setAdClickType("BROWSER");
        loader.preloadAd(other, new Preloaded());
        // An unknown click type sends the raw ad URL to a browser, and that URL itself is never
        // fetched.
        assertOpensBrowser(awaitStarted(), "http://ads.example/click/ad-3");
        assertTrue(requestsTo("/click/ad-3").isEmpty());
    }

    @Test
    public void webViewPreloadFallsBackAfterEightSeconds() {
        NativeAd ad = requestAdList(4).get(3);
        // This ad is expected to take the 8-second fallback.
        assertEquals(3, ad.getCanPreload());
        Preloaded preloaded = new Preloaded();

        loader.preloadAd(ad, preloaded);
        // Robolectric's clock: 7 seconds pass with nothing opened, and the eighth second makes the
        // fallback open.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertNothingOpens();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertOpensBrowser(awaitStarted(), FALLBACK);
        assertTrue(preloaded.complete);
    }

    @Test
    public void redirectChainEnds() {
        NativeAd ad = requestAdList(1).get(0);
        // One start time is shared by all calls. Only the last call shifts it 9000 ms back, past
        // the 8000 ms limit.
        long now = System.currentTimeMillis();

        assertEquals("market://details?id=com.example.pocketledger", DeviceInfo.resolveRedirects(
                "http://ads.example/click/ad-3", false, null, new HashSet<String>(), null, now, 0, ""));
        // A URL that answers without redirecting is returned unchanged.
        assertEquals("http://ads.example/imp/ad-3", DeviceInfo.resolveRedirects(
                "http://ads.example/imp/ad-3", false, null, new HashSet<String>(), null, now, 0, ""));
        assertEquals(FALLBACK, DeviceInfo.resolveRedirects(
                "http://ads.example/loop", false, null, new HashSet<String>(), null, now, 0, ""));
        // /loop redirects to itself, so it is fetched once and then found in visitedUrls.
        assertEquals(1, requestsTo("/loop").size());

        PreloadRequest timedOut = new PreloadRequest(app, null, ad, new StringBuilder());
        // The timed-out request makes the check refuse before any fetch, which the empty
        // /click/ad-1 log confirms.
        timedOut.timedOut = true;
        assertEquals(FALLBACK, DeviceInfo.resolveRedirects(
                "http://ads.example/click/ad-1", false, null, new HashSet<String>(), timedOut, now, 0, ""));
        assertEquals(FALLBACK, DeviceInfo.resolveRedirects(
                "http://ads.example/click/ad-1", false, null, new HashSet<String>(), null, now - 9000, 0, ""));
        assertTrue(requestsTo("/click/ad-1").isEmpty());
    }

    @Test
    public void showCacheResolvesAtImpressionAndOpensWhenTheResolutionEnds() throws Exception {
        NativeAd resolved = requestAdList(3).get(1);
        resolved.setAdClickType("SHOW_CACHE");

        // resolved before the app asks: a later preloadAd opens the target at once
        loader.reportImpression(resolved);
        // Reaching /click2 shows that resolution ran at impression time, before any click.
        idleUntil(() -> !requestsTo("/click2/ad-2").isEmpty());
        assertNothingOpens();
        loader.preloadAd(resolved, new Preloaded());
        assertOpensStore(awaitStarted(), "com.example.trailrunner");
        assertEquals(1, requestsTo("/click/ad-2").size());

        // clicked while the resolution is still running: the target opens when it ends
        NativeAd pending = requestAdList(3).get(1);
        pending.setAdClickType("SHOW_CACHE");
        CountDownLatch gate = new CountDownLatch(1);
        // Occupies the back handler's thread until countDown, so work posted there afterwards must
        // wait.
        ThreadManager.getBackHandler().post(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        View view = new View(app);
        Clicks clicks = new Clicks();
        loader.registerClickableView(pending, view, clicks);
        idleUntil(view::hasOnClickListeners);
        view.performClick();
        idleUntil(() -> clicks.clicked);
        // The click is reported, but nothing opens while the resolution is held back.
        assertNothingOpens();

        gate.countDown();
        assertOpensStore(awaitStarted(), "com.example.trailrunner");
        idleUntil(() -> clicks.opened);
        // Two /click/ad-2 fetches in total, one for each ad in this test.
        assertEquals(2, requestsTo("/click/ad-2").size());
    }
}
