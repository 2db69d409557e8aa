package com.zendanex.adsdk.nativeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.zendanex.adsdk.StubServerTest;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import adserver.AdServer;

public class RequestAdTest extends StubServerTest {

    /**
     * Passes a fresh Result as the listener and idles until it is done. The value is the NativeAd
     * on success or the Integer error code on failure, so callers either cast it or compare it
     * with an int.
     */
    private Object requestAd(ADFactory.ADRequestSetting setting) {
        Result result = new Result();
        loader.requestAd(setting, result);
        idleUntil(result::done);
        return result.value;
    }

    @Test
    public void requestAdDeliversTheFirstAdOfTheInventory() throws Exception {
        NativeAd ad = (NativeAd) requestAd(ADFactory.getADRequestSetting("oid-1").setKeyword("chess"));

        assertEquals("Puzzle Garden", ad.getTitle());
        assertEquals("com.example.puzzlegarden", ad.getPkgname());
        assertEquals("MARKET_URL", ad.getAdClickType());
        assertEquals("http://ads.example/click/ad-1", ad.getAdUrl());
        assertEquals("http://ads.example/imp/ad-1", ad.getImpressionUrl());
        assertEquals("market://details?id=com.example.puzzlegarden", ad.getMarketUrl());
        assertEquals("slot=top", ad.getCustome().get("ext"));
        assertEquals("oid-1", ad.getOid());
        AdServer.Request request = requestsTo("/api/getADResource").get(0);
        assertTrue("device ids go over TLS", request.secure);
        assertEquals("chess", new JSONObject(request.query.get("req")).getString("kw"));
    }

    @Test
    public void requestAdListDeliversTheRangeAsPreloadCacheAds() {
        List<NativeAd> ads = requestAdList(3);

        assertEquals(3, ads.size());
        assertEquals("Puzzle Garden", ads.get(0).getTitle());
        assertEquals("Pocket Ledger", ads.get(2).getTitle());
        for (NativeAd ad : ads) {
            // The same Puzzle Garden ad arrives as MARKET_URL on the single-ad path, so
            // PRELOAD_CACHE comes from the list path.
            assertEquals("PRELOAD_CACHE", ad.getAdClickType());
        }
    }

    @Test
    public void failuresReachTheListenerWithTheirCodes() {
        // no oid
        assertEquals(1004, requestAd(ADFactory.getADRequestSetting()));

        // the server refuses a request whose vs does not match it
        AdRequestParams params = loader.buildRequest(app, ADFactory.getADRequestSetting("oid-1"), 1);
        params.setVersionSpec("0123456789abcdef0123456789abcdef");
        Result refused = new Result();
        AdResponseHandler handler = new AdResponseHandler(app, new NativeAdListener.UpdateAdListListener() {
            @Override
            public void onSuccess(String msg, List<NativeAd> nativeAdList) {
                refused.onSuccess(nativeAdList);
            }

            @Override
            public void onFailure(String errMsg, int errorCode) {
                refused.onFailure(errMsg, errorCode);
            }
        }, "oid-1");
        handler.handleResponse(params, System.currentTimeMillis(), false);
        idleUntil(refused::done);
        assertEquals(1001, refused.value);
        // One request in all: the refused one. The missing-oid case failed with 1004 before
        // anything was sent.
        assertEquals(1, requestsTo("/api/getADResource").size());

        // a newer request replaces one that has not been answered yet
        Result replaced = new Result();
        Result newer = new Result();
        loader.requestAd(ADFactory.getADRequestSetting("oid-1"), replaced);
        // Spinning until the millisecond changes gives the second request its own start time, so
        // it replaces the first instead of sharing its key.
        long first = System.currentTimeMillis();
        while (System.currentTimeMillis() == first) {
            // the two requests are keyed by their start times
        }
        loader.requestAd(ADFactory.getADRequestSetting("oid-1"), newer);
        idleUntil(() -> replaced.done() && newer.done());
        // The older, unanswered request is told 1006, while the newer one still gets the first ad.
        assertEquals(1006, replaced.value);
        assertEquals("Puzzle Garden", ((NativeAd) newer.value).getTitle());

        // every ad's app is installed on the device
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzlegarden";
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertEquals(1003, requestAd(ADFactory.getADRequestSetting("oid-1")));

        // no network
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int before = requestsTo("/api/getADResource").size();
        assertEquals(1005, requestAd(ADFactory.getADRequestSetting("oid-1")));
        // An unchanged count shows the 1005 failure was decided on the device, with no request
        // sent.
        assertEquals(before, requestsTo("/api/getADResource").size());
    }
}
