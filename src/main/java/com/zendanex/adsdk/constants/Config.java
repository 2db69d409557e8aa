package com.zendanex.adsdk.constants;

/**
 * SDK配置，由app设置
 */
public final class Config {
    /**
     * true时请求测试服务器
     */
    public static boolean testMode = false;
}
