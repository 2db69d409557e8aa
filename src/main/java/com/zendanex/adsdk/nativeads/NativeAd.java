/*
 * Carries one ad's data in plain mutable fields, each with a getter and setter, and no validation,
 * copying or defaults beyond Java's null, 0 and false. NativeAdController reads it on the click
 * and preload paths: adUrl, adClickType, marketUrl, pkgname and ua decide where a click leads and
 * which user agent is sent. impressionUrl drives impression reporting, and the custome map is
 * extended and sent with click tracking. Maps, lists and the bitmap are stored by reference, so
 * the caller and this object share them.
 */
package com.zendanex.adsdk.nativeads;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

/**
 * 广告内容的抽象
 */
public class NativeAd {
    /**
     * When non-empty, NativeAdController sends this as the user agent when it requests adUrl or
     * impressionUrl; otherwise DeviceInfo.getDefaultUserAgent() is used.
     */
    private String ua;
    private String category;
    /**
     * NativeAdController matches this against "MARKET_URL", "SHOW_CACHE" and "PRELOAD_CACHE". Any
     * other non-null value takes the branch that uses adUrl directly as the click target. A null
     * value makes loadAd fall back to the list URL.
     */
    private String adClickType;//广告点击响应方式
    /**
     * Must be non-empty for handleClick or loadAd to do any routing. It is also the key
     * NativeAdController uses to look up a cached redirect target in
     * NativeAdCache.getStrategies().
     */
    private String adUrl;
    private String callToAction;
    private Map<String, String> creatives;
    /**
     * handleClick adds a "network" entry to this map before sending it with the "ad_click" event,
     * so it must be non-null and mutable by the time the ad is clicked.
     */
    private Map<String, String> custome;
    private String description;
    private String icon;
    /**
     * Held by reference only; nothing in this class decodes, scales or recycles it.
     */
    private Bitmap iconBitmap;
    private String id;
    /**
     * When non-null, ImpressionTask requests this URL, following redirects, to report that the ad
     * was shown.
     */
    private String impressionUrl;
    private List<String> impressionUrls;
    private List<String> clickUrls;
    private long lastGetTime;
    /**
     * Becomes the click target when adClickType is "MARKET_URL", instead of adUrl.
     */
    private String marketUrl;
    private String oid;
    private String pkgname;
    private int preloadInterval;
    private String rate;
    private String strategyName;
    private String title;
    private int canPreload;
    private int adUsageSwitch;
    /**
     * Kept as text exactly as set; no parsing into a number happens here.
     */
    private String installNumStr;// 安装量数字符串
    private String ext;
    private Map<String, String> appInfo;


    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAdClickType() {
        return adClickType;
    }

    public void setAdClickType(String adClickType) {
        this.adClickType = adClickType;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public Map<String, String> getCreatives() {
        return creatives;
    }

    public void setCreatives(Map<String, String> creatives) {
        this.creatives = creatives;
    }

    public Map<String, String> getCustome() {
        return custome;
    }

    public void setCustome(Map<String, String> custome) {
        this.custome = custome;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public long getLastGetTime() {
        return lastGetTime;
    }

    public void setLastGetTime(long lastGetTime) {
        this.lastGetTime = lastGetTime;
    }

    public String getMarketUrl() {
        return marketUrl;
    }

    public void setMarketUrl(String marketUrl) {
        this.marketUrl = marketUrl;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getPkgname() {
        return pkgname;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public int getPreloadInterval() {
        return preloadInterval;
    }

    public void setPreloadInterval(int preloadInterval) {
        this.preloadInterval = preloadInterval;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getStrategyName() {
        return strategyName;
    }

    public void setStrategyName(String strategyName) {
        this.strategyName = strategyName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCanPreload() {
        return canPreload;
    }

    public void setCanPreload(int canPreload) {
        this.canPreload = canPreload;
    }

    public int getAdUsageSwitch() {
        return adUsageSwitch;
    }

    public void setAdUsageSwitch(int adUsageSwitch) {
        this.adUsageSwitch = adUsageSwitch;
    }

    public void setImpressionUrls(List<String> impressionUrls) {
        this.impressionUrls = impressionUrls;
    }

    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public void setClickUrls(List<String> clickUrls) {
        this.clickUrls = clickUrls;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }

    public void setInstallNumStr(String installNumStr) {
        this.installNumStr = installNumStr;
    }

    public String getInstallNumStr() {
        return installNumStr;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public Map<String, String> getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(Map<String, String> appInfo) {
        this.appInfo = appInfo;
    }
}
