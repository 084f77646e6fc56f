// Stand-in for the crash-report SDK's exception for a call made before the SDK is started.
package com.tencent.bugly.crashreport;

public class ReportInitializedException extends RuntimeException {
    public ReportInitializedException(String message) {
        super(message);
    }
}
