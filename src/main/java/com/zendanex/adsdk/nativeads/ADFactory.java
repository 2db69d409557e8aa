/*
 * Builds the settings object that describes an ad request. Two static factories return a fresh
 * ADRequestSetting, one with its oid already filled in, and callers then chain the fluent setters;
 * each setter stores one value and returns the same instance. Nothing is validated or copied, so
 * every getter returns exactly what was last set, and fields never set stay null, 0 or false. The
 * finished object is what NativeAdApi.requestAd and requestAdList take.
 */
package com.zendanex.adsdk.nativeads;

import java.util.Map;

public class ADFactory {

    public static ADRequestSetting getADRequestSetting() {
        return new ADRequestSetting();
    }

    /**
     * Same as the no-argument factory but with oid pre-filled, so
     * getADRequestSetting("x").getOid() returns "x"; a null argument is stored as null.
     */
    public static ADRequestSetting getADRequestSetting(String oid) {
        return new ADRequestSetting().setOid(oid);
    }

    public static class ADRequestSetting {
        /**
         * Package-private, so code outside this package can only obtain instances through the two
         * ADFactory factories.
         */
        ADRequestSetting() {
        }

        /**
         * The caller's map reference is kept, not copied, so later changes to that map show up
         * here; it stays null until setHttpParams is called.
         */
        private Map<String,String> httpParams;//接口请求参数
        /**
         * Stays 0 if setLength is never called; no range is enforced.
         */
        private int length;//一次请求的广告数量
        private String oid;
        private String category; //广告类别
        private String keyword; //广告词
        private String gpn;
        private String gps;
        private String imageSize;
        private String iconSize;
        private String pkgName;
        private String type;
        /**
         * Read back through isRequestBySDK and changed only by setRequestBySDKFlag.
         */
        private boolean requestBySDK = false;//sdk内部请求标志位
        public String getKeyword() {
            return keyword;
        }
        public String getGpn() {
            return gpn;
        }
        public String getGps() {
            return gps;
        }
        public String getOid() {
            return oid;
        }

        public int getLength() {
            return length;
        }

        public String getCategory() {
            return category;
        }

        public String getImageSize() {
            return imageSize;
        }

        public String getPkgname() {
            return pkgName;
        }

        public String getType() {
            return type;
        }

        public boolean isRequestBySDK() {
            return requestBySDK;
        }

        public String getIconSize(){
            return iconSize;
        }

        public Map<String, String> getHttpParams() {
            return httpParams;
        }
        /**
         * Every setter follows this pattern of assign and return this, so calls chain:
         * getADRequestSetting().setOid("a").setLength(3) yields one object with oid "a" and length
         * 3.
         */
        public ADRequestSetting setOid(String id) {
            this.oid = id;
            return this;
        }

        public ADRequestSetting setLength(int length) {
            this.length = length;
            return this;
        }

        public ADRequestSetting setCategory(String category) {
            this.category = category;
            return this;
        }

        public ADRequestSetting setImageSize(String imageSize) {
            this.imageSize = imageSize;
            return this;
        }

        public ADRequestSetting setPkgname(String pkgname) {
            this.pkgName = pkgname;
            return this;
        }

        public ADRequestSetting setType(String type) {
            this.type = type;
            return this;
        }

        public ADRequestSetting setRequestBySDKFlag(boolean flag){
            this.requestBySDK = flag;
            return this;
        }

        public ADRequestSetting setIconSize(String iconSize){
            this.iconSize = iconSize;
            return this;
        }
        public ADRequestSetting setHttpParams(Map<String, String> params) {
            this.httpParams = params;
            return this;
        }

        /**
         * The value goes into gpn; setGps below fills gps the same way, and getGpn and getGps read
         * them back.
         */
        public ADRequestSetting setGpn(String productTitle) {
            this.gpn = productTitle;
            return this;
        }

        public ADRequestSetting setGps(String productScores) {
            this.gps = productScores;
            return this;
        }

        public ADRequestSetting setKeyword(String keyword){
            this.keyword = keyword;
            return this;
        }
    }


}
