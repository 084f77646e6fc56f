/*
 * Small static helpers: URL encoding in UTF-8 that falls back to the input, a sleep that ends
 * quietly on interruption, and a local timestamp in the JVM's default time zone.
 */
package com.tencent.bugly.symtabtool.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Utils {

    public static String urlEncodeString(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Ends the wait early; the caller goes on.
        }
    }

    public static String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
