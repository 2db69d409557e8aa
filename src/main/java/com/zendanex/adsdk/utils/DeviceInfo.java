/*
 * Gathers device, network, app and locale facts for ad requests and logs, and keeps small
 * persistent values in one private SharedPreferences file. Most getters catch platform errors and
 * return an empty string or null instead of throwing. getGaid looks up the advertising id once, on
 * the back handler. resolveRedirects follows an ad's click URL hop by hop, stopping at a store
 * link, a loop, a timeout or an error. filterAds drops ads whose package is already installed.
 */
package com.zendanex.adsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zendanex.adsdk.nativeads.PreloadRequest;
import com.zendanex.adsdk.nativeads.response.AdData;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 设备信息
 */
public final class DeviceInfo {
    /**
     * Shared by getDuid and by loadLong and saveLong.
     */
    private static final String PREFERENCES = "com.zendanex.adsdk";
    /**
     * Returned by resolveRedirects whenever a chain cannot be followed to its end.
     */
    private static final String FALLBACK_URL = "http://recommend.example/list";
    /**
     * Null means no lookup has started yet, and empty means a lookup started but no id was read.
     * It is volatile so the background write is seen by callers on other threads.
     */
    private static volatile String gaid = null;

    /**
     * 在主线程初始化SDK的handler
     */
    public static void initialize() {
        ThreadManager.initHandler();
    }

    /**
     * Google广告id，首次调用时在后台读取，读到之前为空
     */
    public static String getGaid(final Context context) {
        // The first caller marks the lookup as started before posting it, so later calls return
        // the current value without posting again. A failed lookup leaves the empty string, and it
        // is never retried.
        if (gaid == null) {
            gaid = "";
            ThreadManager.getBackHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reflection keeps the Play services ads library optional. If that library
                        // is absent, Class.forName throws and the id stays empty.
                        Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                        Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                        String id = (String) info.getClass().getMethod("getId").invoke(info);
                        if (id != null) {
                            gaid = id;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
        return gaid;
    }

    /**
     * 跟随跳转，返回广告链接最终到达的地址
     */
    public static String resolveRedirects(String url, boolean flag, Map<String, String> extras, Set<String> visitedUrls,
                                          PreloadRequest request, long startTime, int depth, String userAgent) {
        // Three checks stop the chain before any network access: a URL already seen in this chain,
        // a request marked timed out, or more than 8000 ms since startTime. For example, a URL
        // that redirects to itself is fetched once, and the recursive call then finds it in
        // visitedUrls and returns FALLBACK_URL.
        if (!visitedUrls.add(url) || (request != null && request.isTimedOut())
                || Math.abs(System.currentTimeMillis() - startTime) > 8000L) {
            return FALLBACK_URL;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand so that each hop passes the loop, time and store
            // checks.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            if (!TextUtils.isEmpty(userAgent)) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            // A non-3xx status, or a 3xx without Location, ends the chain at the current URL. For
            // example, a 200 returns the url that was passed in.
            if (code < 300 || code >= 400 || location == null) {
                return url;
            }
            // Location may be relative, so it is resolved against the current URL.
            String next = new URI(url).resolve(location).toString();
            // Store targets end the chain without being fetched.
            if (next.startsWith("market://") || next.startsWith("http://play.google.com")
                    || next.startsWith("https://play.google.com")) {
                return next;
            }
            // visitedUrls and startTime are passed on unchanged, so the loop and time checks cover
            // the whole chain.
            return resolveRedirects(next, flag, extras, visitedUrls, request, startTime, depth + 1, userAgent);
        } catch (Exception e) {
            // Any connection, URI or protocol error gives the fallback instead of propagating.
            return FALLBACK_URL;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 去掉设备上已安装应用的广告
     */
    public static List<AdData> filterAds(Context context, List<AdData> ads, boolean isRequestBySDK) {
        // Builds a new list in the original order and leaves the input list unchanged.
        List<AdData> result = new LinkedList<AdData>();
        for (AdData ad : ads) {
            if (!isInstalled(context, ad.getPackageName())) {
                result.add(ad);
            }
        }
        return result;
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws when the package is absent, which gives false. Any other
            // exception is also read as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 请求json与start、limit拼接后的MD5
     */
    public static String buildVersionSpec(Context context, String json, int start, int limit) {
        try {
            // The parts are joined with no separator. For example, json "{}" with start 1 and
            // limit 10 hashes the string "{}110". The result is 32 lowercase hex digits.
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((json + start + limit).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // & 0xff maps the signed byte into 0 to 255, so -1 becomes 255 and prints as ff.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager getTelephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * This and the other telephony getters return an empty string whenever the service call
     * throws, including when no telephony service is available.
     */
    public static String getNetworkOperator(Context context) {
        try {
            return getTelephony(context).getNetworkOperator();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getOperator(Context context) {
        try {
            return getTelephony(context).getNetworkOperatorName();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSimOperator(Context context) {
        try {
            return getTelephony(context).getSimOperator();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the app declares none. The resulting exception and a missing
            // key both give null.
            Object appKey = info.metaData.get("com.zendanex.adsdk.APP_KEY");
            return appKey == null ? null : appKey.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * synchronized so that two threads calling this first cannot each create and store a different
     * id. Once saved, the id is reused on every later call, and apply updates the in-memory value
     * immediately.
     */
    public static synchronized String getDuid(Context context) {
        String duid = getPreferences(context).getString("duid", null);
        if (duid == null) {
            duid = UUID.randomUUID().toString();
            getPreferences(context).edit().putString("duid", duid).apply();
        }
        return duid;
    }

    /**
     * Generic long storage in the same preferences file. defaultValue is returned until a value
     * has been saved under key.
     */
    public static long loadLong(Context context, long defaultValue, String key) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static void saveLong(Context context, long value, String key) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCountry(Context context) {
        try {
            // The SIM's country is preferred. When it is empty or the call fails, the locale's
            // country is used.
            String country = getTelephony(context).getSimCountryIso();
            if (!TextUtils.isEmpty(country)) {
                return country;
            }
        } catch (Exception ignored) {
        }
        return Locale.getDefault().getCountry();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        String typeName = info == null ? null : info.getTypeName();
        // For example, a type name of WIFI gives wifi. With no active network the result is an
        // empty string.
        return typeName == null ? "" : typeName.toLowerCase(Locale.US);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Counts as available only when the network is connected, not merely present.
        return info != null && info.isConnected();
    }

    /**
     * Null when the property is not set.
     */
    public static String getDefaultUserAgent() {
        return System.getProperty("http.agent");
    }

    public static String getOs(Context context) {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * 产品名
     */
    public static String getPn() {
        return Build.PRODUCT;
    }

    /**
     * 国家（系统区域设置）
     */
    public static String getNa() {
        return Locale.getDefault().getCountry();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getApp(Context context) {
        return context.getPackageName();
    }

    public static String getSdkVersion() {
        return "6.8";
    }

    /**
     * Uses the same installed-package lookup as filterAds.
     */
    public static boolean getGms(Context context) {
        return isInstalled(context, "com.google.android.gms");
    }
}
