// Stand-in for the crash-report SDK's entry class, written from UnityAgent's calls: it keeps
// what it is given in plain fields and logs it.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static Context context;
    public static String appId;
    public static boolean logEnabled;
    public static UserStrategy strategy;
    public static String userId;

    public static class UserStrategy {
        public Context context;
        public String appVersion;
        public String appChannel;
        public long appReportDelay;

        public UserStrategy(Context context) {
            this.context = context;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public void setAppChannel(String appChannel) {
            this.appChannel = appChannel;
        }

        public void setAppReportDelay(long appReportDelay) {
            this.appReportDelay = appReportDelay;
        }
    }

    public static void initCrashReport(Context context, String appId, boolean logEnabled, UserStrategy strategy) {
        CrashReport.context = context;
        CrashReport.appId = appId;
        CrashReport.logEnabled = logEnabled;
        CrashReport.strategy = strategy;
        Log.i("CrashReport", String.format("init app %s, log %b, version %s, channel %s, delay %d",
                appId, logEnabled, strategy.appVersion, strategy.appChannel, strategy.appReportDelay));
    }

    public static void setUserId(String userId) {
        CrashReport.userId = userId;
        Log.i("CrashReport", "user id " + userId);
    }

    public static void testJavaCrash() {
        Log.i("CrashReport", "java crash test");
        throw new RuntimeException("java crash test");
    }

    public static void testNativeCrash() {
        // No native code runs here, so the test crash is thrown on the Java side.
        Log.i("CrashReport", "native crash test");
        throw new RuntimeException("native crash test");
    }
}
