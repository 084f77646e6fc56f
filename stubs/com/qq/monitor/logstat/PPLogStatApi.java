package com.qq.monitor.logstat;

import java.util.Arrays;

/**
 * Stand-in for the client of the monitoring server that part 002 reports to, which can't be had
 * here. It keeps the app name and writes each record as one line on stdout: the app name, the log
 * name, the keys (the record's dimensions) and the values (its counts and costs).
 */
public class PPLogStatApi {

    private static volatile String appName;

    public static void setAppName(String appName) {
        PPLogStatApi.appName = appName;
    }

    public static void log(String name, String[] keys, float[] values) {
        System.out.println(appName + " " + name + " keys=" + Arrays.toString(keys) + " values="
                + Arrays.toString(values));
    }
}
