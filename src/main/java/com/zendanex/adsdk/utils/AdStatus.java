/*
 * Mutable holder for an ad slot's enabled flag and its load state, which is one of the STATE_
 * values.
 */
package com.zendanex.adsdk.utils;

/**
 * helper class for ad status
 *
 */
public final class AdStatus {
    public boolean enabled = false;

    public static int STATE_IDLE = 0;
    public static int STATE_LOADING = 1;
    public static int STATE_SUCCESS = 2;
    public static int STATE_FAILED = 3;

    public int status = STATE_IDLE;
}
