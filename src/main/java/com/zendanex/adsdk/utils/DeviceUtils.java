/*
 * Reads two device facts. The first is the screen size as a "WxH" pixel string, cached in a static
 * field after the first success. The second is the set of package names that have a launcher
 * activity, leaving out system apps. For that lookup, PackageManager is asked for every activity
 * that answers the MAIN action with the LAUNCHER category, and their packages are collected into a
 * set.
 */
package com.zendanex.adsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.DisplayMetrics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Device Info Utils
 */

public final class DeviceUtils {

    /**
     * Empty means not yet computed; a failed read leaves it empty, so the next call tries again.
     */
    private static String screenSize = "";

    public static String getScreenSize(Context context) {
        String s = screenSize;
        if (!s.isEmpty())
            return s;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int w = dm.widthPixels;
            int h = dm.heightPixels;
            // E.g. 1080 by 2400 pixels gives "1080x2400"; the values follow the orientation at the
            // time of the first call and are then cached.
            screenSize = w + "x" + h;
            s = screenSize;
        } catch (Exception e) {
            return screenSize = "";
        }

        return s;
    }

    private static List<ResolveInfo> queryLauncherActivities(PackageManager pkManager) {
        if (pkManager != null) {
            Intent intent = new Intent("android.intent.action.MAIN", null);
            intent.addCategory("android.intent.category.LAUNCHER");
            return pkManager.queryIntentActivities(intent, 0);
        }
        // A null PackageManager yields null here, which getLauncherPackages turns into an empty
        // set.
        return null;
    }

    public static Set<String> getLauncherPackages(Context context) {
        // A HashSet, so an app with several launcher activities appears only once.
        Set<String> packages = new HashSet<>();
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> launcherActivities = queryLauncherActivities(packageManager);
        if (launcherActivities != null) {
            Iterator<ResolveInfo> iterator = launcherActivities.iterator();
            while (iterator.hasNext()) {
                ResolveInfo resolveInfo = iterator.next();
                // skip system apps
                if ((ApplicationInfo.FLAG_SYSTEM & resolveInfo.activityInfo.applicationInfo.flags) > 0)
                    continue;
                packages.add(resolveInfo.activityInfo.packageName);
            }
        }
        return packages;
    }
}
