// Stand-in for the crash-report SDK's inner API, written from UnityAgent's call: it keeps each
// posted Unity exception (type, message, call stack) in a list and logs it.
package com.tencent.bugly.crashreport.inner;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class InnerAPI {
    public static final List<String[]> postedU3dCrashes = new ArrayList<>();

    public static void postU3dCrashAsync(String errorType, String errorMessage, String callStack) {
        postedU3dCrashes.add(new String[] { errorType, errorMessage, callStack });
        Log.i("InnerAPI", String.format("u3d crash %s: %s%n%s", errorType, errorMessage, callStack));
    }
}
