package com.zendanex.adsdk.nativeads;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * @ClassName: AdRequestParams
 * @Description: ad请求数据类
 */
public final class AdRequestParams {

    /**
     * 分类
     */
    private String category;
    /**
     * 版本号
     */
    private String appVersion;
    /**
     * app key
     */
    private String appKey;
    /**
     * duid
     */
    private String duid;
    /**
     * rom信息
     */
    private String rom;
    /**
     * obj id
     */
    private String objId;
    /**
     * 系统语言
     */
    private String lang;
    /**
     * android id
     */
    private String androidId;
    /**
     * Google广告id
     */
    private String gaid;
    /**
     * 国家信息
     */
    private String country;
    /**
     * 网络运营商
     */
    private String netOp;
    /**
     * 设备型号
     */
    private String model;
    /**
     * 设备分辨率
     */
    private String resolution;
    /**
     * 图片大小
     */
    private String imageSize;
    /**
     * iconSize
     */
    private String iconSize;
    /**
     * 网络类型
     */
    private String network;
    /**
     * 关键字
     */
    private String keyword;
    /**
     * 厂商信息
     */
    private String manufacturer;
    /**
     * 可选参数 start
     */
    private int start;
    /**
     * 可选参数 limit
     */
    private int limit;
    /**
     * 可选参数 versionSpec
     */
    private String versionSpec;
    /**
     * 可选参数
     */
    private String baseUrl;
    /**
     * 可选参数 gpName
     */
    private String gpName;
    /**
     * 可选参数 gpSource
     */
    private String gpSource;
    /**
     * 可选参数 keywordList
     */
    private String keywordList;
    /**
     * 可选参数 packageName
     */
    private String pkgName;
    /**
     * 其他http请求参数，可修改
     */
    private Map<String, String> extraParams;

    // /////////////////////////////////////////////////////////////////////////
    // 方法
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 请求参数构造请求url
     */
    @Override
    public String toString() {
        // The whole request body goes in "req"; start, limit and vs are separate parameters.
        // String.valueOf on a null versionSpec gives the text "null".
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        uriBuilder.appendQueryParameter("req", toJson());
        uriBuilder.appendQueryParameter("start", String.valueOf(start));
        uriBuilder.appendQueryParameter("limit", String.valueOf(limit));
        uriBuilder.appendQueryParameter("vs", String.valueOf(versionSpec));
        return uriBuilder.build().toString();
    }

    /**
     * 拼接请求参数
     *
     * @return body
     */
    public String toJson() {
        // JSONObject.put with a null value removes the key, so unset fields are left out rather
        // than sent as null.
        JSONObject body = new JSONObject();
        try {
            body.put("category", category);
            body.put("app_version", appVersion);
            // sdk_version is fixed here and no setter changes it.
            body.put("sdk_version", "6.8");
            body.put("app_key", appKey);
            body.put("duid", duid);
            body.put("rom", rom);
            body.put("obj_id", objId);
            body.put("lang", lang);
            body.put("androidid", androidId);
            body.put("gaid", gaid);
            body.put("country", country);
            body.put("network", network);
            body.put("net_op", netOp);
            body.put("model", model);
            body.put("resolution", resolution);
            body.put("manufacturer", manufacturer);

            // Optional keys are added only when non-empty, so empty strings are left out as well
            // as nulls.
            if (!TextUtils.isEmpty(keyword)) {
                body.put("kw", keyword);
            }
            if (!TextUtils.isEmpty(keywordList)) {
                body.put("kwl", keywordList);
            }
            if (!TextUtils.isEmpty(imageSize)) {
                body.put("size", imageSize);
            }
            if (!TextUtils.isEmpty(iconSize)) {
                body.put("icon_size", iconSize);
            }
            if (!TextUtils.isEmpty(pkgName)) {
                body.put("pkg_name", pkgName);
            }
            if (!TextUtils.isEmpty(gpName)) {
                body.put("gn", gpName);
            }
            if (!TextUtils.isEmpty(gpSource)) {
                body.put("gs", gpSource);
            }

            // Extra parameters are written last. A key that matches a built-in one, such as
            // "country", overrides it.
            if (extraParams != null) {
                Set<Map.Entry<String, String>> entries =
                        extraParams.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    body.put(entry.getKey(), entry.getValue());
                }
            }
            return body.toString();

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 设置厂商
     *
     * @param manufacturer manufacturer
     */
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * 设置分辨率
     *
     * @param resolution resolution
     */
    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    /**
     * 设置model
     * @param model
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * 设置运营商
     *
     * @param netOp netOp
     */
    public void setNetOp(String netOp) {
        this.netOp = netOp;
    }

    /**
     * 设置androidId
     *
     * @param androidId
     */
    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    /**
     * 设置网络类型
     *
     * @param network
     */
    public void setNetwork(String network) {
        this.network = network;
    }

    /**
     * 设置gaid
     *
     * @param gaid
     */
    public void setGaid(String gaid) {
        this.gaid = gaid;
    }

    /**
     * 设置appkey
     * @param appKey
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * 设置类型
     *
     * @param category
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * 设置appVersion
     * @param appVersion
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * 设置duid
     * @param duid
     */
    public void setDuid(String duid) {
        this.duid = duid;
    }

    /**
     * 设置rom
     * @param rom
     */
    public void setRom(String rom) {
        this.rom = rom;
    }

    /**
     * 设置obj id
     * @param objId
     */
    public void setObjId(String objId) {
        this.objId = objId;
    }

    /**
     * 设置系统语言
     * @param lang
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * 可选参数 开始位置
     *
     * @return start
     */
    public int getStart() {
        // As built by NativeAdLoader, limit is the inclusive end index, start + length - 1, not a
        // count.
        return start;
    }

    /**
     * 可选参数 开始位置
     *
     * @param start start
     */
    public void setStart(int start) {
        this.start = start;
    }

    /**
     * 可选参数 limit
     *
     * @return limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * 可选参数 limit
     *
     * @param limit limit
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * 可选参数 version
     * @return versionSpec
     */
    public String getVersionSpec() {
        return versionSpec;
    }

    /**
     * 可选参数 version
     *
     * @param versionSpec version
     */
    public void setVersionSpec(String versionSpec) {
        this.versionSpec = versionSpec;
    }

    /**
     * 设置国家
     *
     * @param country country
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * 可选参数 baseUrl
     *
     * @param baseUrl baseUrl
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }


    /**
     * 额外请求参数
     * @param extraParams
     */
    public void setExtraParams(Map<String, String> extraParams) {
        // Stores the caller's map itself, so changes to it before toJson() show up in the body.
        this.extraParams = extraParams;
    }

    /**
     * 设置 gpName
     * @param gpName gpName
     */
    public void setGpName(String gpName) {
        this.gpName = gpName;
    }

    /**
     * 设置 imageSize
     * @param imageSize imageSize
     */
    public void setImageSize(String imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * 设置 iconSize
     * @param iconSize iconSize
     */
    public void setIconSize(String iconSize) {
        this.iconSize = iconSize;
    }

    /**
     * 设置包名
     * @param pkgName pkgName
     */
    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * 设置 gpSource
     * @param gpSource gpSource
     */
    public void setGpSource(String gpSource) {
        this.gpSource = gpSource;
    }

    /**
     * 设置关键字
     * @param keyword keyword
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

}
