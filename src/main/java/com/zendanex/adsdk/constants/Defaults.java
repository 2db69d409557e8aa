package com.zendanex.adsdk.constants;

/**
 * 默认值
 */
public final class Defaults {
    /**
     * 请求范围的起始位置，从1开始
     */
    public static final int start = 1;
}
