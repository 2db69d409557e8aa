/*
 * Owns the SDK's threads: one Handler bound to the thread that calls initHandler, and four lazily
 * created background HandlerThreads, each with its own Looper, for back, data, normal and keyword
 * work. initHandler must run first, on the thread whose Looper should receive UI callbacks,
 * because getUIHandler only returns the stored handler and is null before that. Each background
 * getter creates its thread on first use and then hands out the same Handler. Three of them clear
 * their field when the thread dies from an uncaught exception, so a later call builds a fresh
 * thread; the data handler keeps its original.
 */
package com.zendanex.adsdk.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * helper class for thread manager and switch
 *
 */
public class ThreadManager {
    /**
     * Null until initHandler runs.
     */
    private static Handler UIHandler = null;
    private static Handler BackHandler = null;
    private static Handler dataHandler = null;
    private static Handler normalHandler = null;
    private static Handler keywordHandler = null;


    public static Handler getDataHandler() {
        if (dataHandler != null) {
            return dataHandler;
        }
        HandlerThread thread = new HandlerThread("ADAgentData");
        thread.start();
        dataHandler = new Handler(thread.getLooper());

        return dataHandler;
    }

    public static Handler getUIHandler() {
        return UIHandler;
    }

    public static Handler getBackHandler() {
        if (BackHandler != null)
            return BackHandler;
        HandlerThread thread = new HandlerThread("ADAgentBack");
        thread.start();
        BackHandler = new Handler(thread.getLooper());
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // The thread has died: the next call starts a new one.
                BackHandler = null;
            }
        });
        return BackHandler;
    }

    public static Handler getNormalHandler() {
        if (normalHandler != null) {
            return normalHandler;
        }

        HandlerThread thread = new HandlerThread("ADAgentNormal");
        // Priority is set before start, so the thread runs at the lowest priority from the
        // beginning.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        normalHandler = new Handler(thread.getLooper());
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // The thread has died: the next call starts a new one.
                normalHandler = null;
            }
        });
        return normalHandler;
    }

    public static Handler getKeywordHandler() {
        if (keywordHandler != null) {
            return keywordHandler;
        }

        HandlerThread thread = new HandlerThread("AdAgentKeyword");
        // Set before start, so keyword work runs at the highest thread priority from the first
        // message.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        keywordHandler = new Handler(thread.getLooper());
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // The thread has died: the next call starts a new one.
                keywordHandler = null;
            }
        });
        return keywordHandler;
    }

    public static void initHandler() {
        // The no-argument Handler binds to the calling thread's Looper, and Android throws if that
        // thread has none, so this must run on a Looper thread such as the main thread.
        UIHandler = new Handler();
        // Calling the getters here starts all four background threads at once instead of on first
        // use.
        getBackHandler();
        getDataHandler();
        getNormalHandler();
        getKeywordHandler();
    }

}
