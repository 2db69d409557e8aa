/*
 * Holds one cached string with its key, creation time in milliseconds and lifetime.
 */
package com.zendanex.adsdk.nativeads;

/**
 * 用于cache的实体
 */
public final class CacheEntry {
    String key = null;
    String content = null;
    long time = System.currentTimeMillis();
    long ttl;
}
