/*
 * Reports the package and class name of the foreground app. It tries up to two lookup strategies,
 * chosen by API level and by whether usage access is granted: the usage stats of the last ten
 * seconds, the first running process, or the top running task. If every strategy fails, it returns
 * empty strings. A static class name, set by callers through saveCurrentBrariliaClassName,
 * supplies the class name when this app is in front. The same name lets a foreground
 * com.android.vending be reported as this app instead.
 */
package com.brarilia.common.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Suppresses the deprecation warnings raised by getRunningTasks and the related ActivityManager
 * types used below.
 */
@SuppressWarnings("deprecation")
public class ForegroundAppInfoUtility {
    private final ActivityManager mActivityManager;
    private final PackageManager mPackageManager;
    /**
     * Compared case-insensitively against the package names the getters find, to recognise this
     * app.
     */
    private final String mBrariliaPackageName;

    /**
     * All three getters are inner instances that share the outer class's managers and hold no
     * state of their own.
     */
    private final OldAppInfoGetter mOldAppInfoGetter;
    private final AppInfoGetter mAppInfoGetter;
    @SuppressLint("NewApi")
    private final AppInfoGetterUsingUsageAccess mAppInfoGetterUsingUsageAccess;
    /**
     * Shared by every instance, because it is static; an empty value means no screen has been
     * reported and turns off the com.android.vending substitution.
     */
    private static String sCurrentBrariliaClassName = "";

    /**
     * Both managers stay null below Lollipop, so any code that uses them must first check the API
     * level.
     */
    private AppOpsManager mAppOpsManager;
    private UsageStatsManager mUsageStatsManager;

    /**
     * Plain value holder; the no-arg constructor gives empty strings rather than nulls.
     */
    public static class ForegroundAppInfo {
        private String mForegroundPackageName;
        private String mForegroundClassName;

        public ForegroundAppInfo(String packageName, String className) {
            mForegroundPackageName = packageName;
            mForegroundClassName = className;
        }

        public ForegroundAppInfo() {
            mForegroundPackageName = "";
            mForegroundClassName = "";
        }

        public String getPackageName() {
            return mForegroundPackageName;
        }

        public String getClassName() {
            return mForegroundClassName;
        }
    }

    public ForegroundAppInfoUtility(Context context) {
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mPackageManager = context.getPackageManager();

        // Only Lollipop and newer provide these services, which back the usage-access check and
        // the usage-stats getter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAppOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        }

        mBrariliaPackageName = context.getPackageName();
        mOldAppInfoGetter = new OldAppInfoGetter();
        mAppInfoGetter = new AppInfoGetter();
        mAppInfoGetterUsingUsageAccess = new AppInfoGetterUsingUsageAccess();
    }

    /**
     * Should be called as this app's screens change, so that getEnhancedAppInfo can fill in the
     * class name.
     */
    public static void saveCurrentBrariliaClassName(String currentBrariliaClassName) {
        sCurrentBrariliaClassName = currentBrariliaClassName;
    }

    /**
     * Check if usage access permission is required
     * @return True if current user has not granted Usage Access in Usage Access Settings
     */
    public boolean needToRequestUsageAccess() {
        // Always false below Lollipop, because requireUsageAccess is false there.
        return requireUsageAccess() && !hasUsageAccess();
    }

    /**
     * Check if usage access permission is required. Only Android 5.x and newer need that.
     * @return True if usage access is required.
     */
    public boolean requireUsageAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns if current user has already granted Usage Access in Usage Access Settings
     * @return True if current user has granted Usage Access in Usage Access Settings
     */
    @SuppressLint("NewApi")
    public boolean hasUsageAccess() {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(mBrariliaPackageName, 0);
                // Checks the usage-stats app op for this app's own uid; any mode other than
                // MODE_ALLOWED, such as ignored or default, counts as not granted.
                int mode = mAppOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            } catch (PackageManager.NameNotFoundException e) {
                // If this app's own package cannot be found, access is treated as not granted.
                return false;
            }
        }
        return granted;
    }
    
    public ForegroundAppInfo getForegroundAppInfo() {
    	// Below API 20, running tasks are read first, and the first running process is the
    	// fallback.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) { 
               return getAppInfoByOrder(mOldAppInfoGetter, mAppInfoGetter);
        } 	

        // If user has granted Usage Access for our application, we prefer to use UsageStatsManager API
        // and as a fallback we use new ActivityManager#getRunningAppProcesses. 
        if (requireUsageAccess() && hasUsageAccess()) {
			// Usage stats come first here; if they give no package, the first running process is
			// used.
			return getAppInfoByOrder(mAppInfoGetterUsingUsageAccess, mAppInfoGetter);
        }

        // for workaround purpose, we prefer to use ActivityManager#getRunningAppProcess, as fallback we use 
        // deprecated ActivityManager#getRunningTasks API.
        return getAppInfoByOrder(mAppInfoGetter, mOldAppInfoGetter);
    }

    /**
     * Never returns null: the second getter runs only when the first returns null, and if both
     * fail the result is a pair of empty strings.
     */
    private ForegroundAppInfo getAppInfoByOrder(AppInfoGetter mainGetter, AppInfoGetter secondaryGetter) {
    	ForegroundAppInfo appInfo = mainGetter.getAppInfo();
		
		if (appInfo == null)
			appInfo = secondaryGetter.getAppInfo();
		
		if (appInfo == null)
			appInfo = new ForegroundAppInfo("", "");
		
		return appInfo;
    }

    private class AppInfoGetter {
        public ForegroundAppInfo getAppInfo() {
            // Takes the first entry of the running-process list as the foreground app; an empty or
            // null list gives "", which getEnhancedAppInfo turns into null.
            List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
            String processName = "";
            if (appProcesses != null && !appProcesses.isEmpty()) {
                processName = appProcesses.get(0).processName;
            }

            return getEnhancedAppInfo(processName);
        }
    }

    @SuppressLint("NewApi")
    private class AppInfoGetterUsingUsageAccess extends AppInfoGetter {
        @Override
        public ForegroundAppInfo getAppInfo() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String packageName = "";
                long endTime = System.currentTimeMillis();
                // The query window covers the ten seconds up to now, so apps not used in that span
                // are ignored.
                long beginTime = endTime - 10000;
                List<UsageStats> statsList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
                if (statsList != null) {
                    // Most Recent App
                    SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : statsList) {
                        // Keyed by last-used time, so lastKey is the most recent app; when two
                        // entries share a timestamp, the later one in the list replaces the
                        // earlier.
                        mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (!mySortedMap.isEmpty()) {
                        packageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                    }
                }
                return getEnhancedAppInfo(packageName);
            }

            // Returns null below Lollipop, so getAppInfoByOrder moves to the secondary getter.
            return null;
        }
    }

    private class OldAppInfoGetter extends AppInfoGetter {
        @Override
        public ForegroundAppInfo getAppInfo() {
            try {
                // Asks for only the top task; a SecurityException or an empty list gives null so
                // the fallback getter runs.
                List<ActivityManager.RunningTaskInfo> appTaskList = mActivityManager.getRunningTasks(1);
                if (appTaskList != null && !appTaskList.isEmpty()) {
                    ComponentName topActivity = appTaskList.get(0).topActivity;
                    // The only getter that reads a real class name for other apps; the others get
                    // a class name only through the saved static value.
                    return new ForegroundAppInfo(topActivity.getPackageName(), topActivity.getClassName());
                }
            } catch (SecurityException e) {
                return null;
            }
            return null;
        }
    }

    /**
     * An empty package gives null so that fallback can happen. This app's own package, in any
     * case, gets the saved class name. For com.android.vending with a saved class name, both the
     * package and the class are replaced by this app's values; with no saved name, it is returned
     * unchanged with an empty class.
     */
    private ForegroundAppInfo getEnhancedAppInfo(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            String className = "";
            if (packageName.equalsIgnoreCase(mBrariliaPackageName)) {
                className = sCurrentBrariliaClassName;
            }
            if (packageName.equalsIgnoreCase("com.android.vending") && !TextUtils.isEmpty(sCurrentBrariliaClassName)) {
                packageName = mBrariliaPackageName;
                className = sCurrentBrariliaClassName;
            }
            return new ForegroundAppInfo(packageName, className);
        }
        return null;
    }
}
