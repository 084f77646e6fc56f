/*
 * Bridges a Unity game to the Bugly crash-reporting SDK through one shared agent. The setters for
 * log flag, version, channel and report delay fill a single user strategy, and they only take
 * effect before initialization. initSDK posts the SDK start to the UI thread of the current Unity
 * activity and marks the agent initialized once that task has run. A user id given earlier is held
 * and applied by that task; after it, ids go straight to the SDK. Unity exceptions are forwarded
 * asynchronously and need the agent to be initialized.
 */
package com.tencent.bugly.unity;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.bugly.crashreport.ReportInitializedException;
import com.tencent.bugly.crashreport.inner.InnerAPI;
import com.unity3d.player.UnityPlayer;

public class UnityAgent {
	// 实例
	private static UnityAgent instance = null;
	// 上下文
	private Context context;
	// 是否初始化
	boolean initialized = false;
    // 应用ID
	String appId = "";
    // 启动记录
	boolean logEnabled = false;
	// 策略
	CrashReport.UserStrategy userStrategy;
	// 注册用户
	String userId;

	// 单例
    public static synchronized UnityAgent getInstance() {
        // The first call must happen while UnityPlayer has a current activity, because the
        // constructor reads it right away.
        if (instance == null) {
            instance = new UnityAgent();
        }
        return instance;
    }

    // 构造函数
    private UnityAgent() {
    	Activity activity = UnityPlayer.currentActivity;
    	context = activity.getApplicationContext();
    	// The strategy is built once, so every setter below mutates the same object that initSDK
    	// later hands to the SDK.
    	userStrategy = new CrashReport.UserStrategy(context);
    }

    public void setLogEnable(boolean debug) {
        // The flag only turns true inside the UI-thread task, so a setter called after initSDK but
        // before that task runs still changes the values it reads.
        if (initialized) {
            Log.w("UnityAgent", "You should set log enable before init sdk");
        } else {
            this.logEnabled = debug;
        }
    }
    
    public void setVersion(String version) {
        if (initialized) {
            Log.w("UnityAgent", "You should set version before init sdk");
        } else if (!TextUtils.isEmpty(version)) {
            userStrategy.setAppVersion(version);
        }
    }
    
    public void setChannel(String channel) {
        if (initialized) {
            Log.w("UnityAgent", "You should set channel before init sdk");
        } else if (!TextUtils.isEmpty(channel)) {
            userStrategy.setAppChannel(channel);
        }
    }
    
    public void setDelay(long delay) {
        if (initialized) {
            Log.w("UnityAgent", "You should set delay time before init sdk");
        } else if (delay > 0) {
            userStrategy.setAppReportDelay(delay);
        }
    }
    
    public void initSDK (String appId) {
        // A null or empty id does nothing and logs nothing, and the same happens when no activity
        // exists.
        if (!TextUtils.isEmpty(appId)) {
            this.appId = appId;
            final UnityAgent agent = this;
            Activity activity = UnityPlayer.currentActivity;
            
            if (null != activity) {
                // Initialization is deferred, so code running straight after initSDK still sees
                // initialized as false.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                    	Log.i("UnityAgent", String.format("init the sdk with '%s'", agent.appId));
                        CrashReport.initCrashReport(UnityPlayer.currentActivity, agent.appId, agent.logEnabled, agent.userStrategy);
                        // Applies an id that setUserId stored while the agent was not yet
                        // initialized.
                        if (!TextUtils.isEmpty(agent.userId)) {
                            CrashReport.setUserId(agent.userId);
                        }
                        agent.initialized = true;
                    }
                });
            }
        }
    }
    
    public void setUserId (String userId) {
        if (TextUtils.isEmpty(userId)) {
            Log.w("UnityAgent", "Please input valid user id");
        } else if (!initialized) {
            Log.w("UnityAgent", "You should set the user id after init the sdk");
            // Held for initSDK's task to apply; a later call before then replaces it.
            this.userId = userId;
        } else {
            // Clearing the held id keeps it from being reapplied.
            this.userId = null;
            CrashReport.setUserId(userId);
        }
    }
    
    public void traceException(String errorType, String errorMessage, String callStack) {
        if (null == errorType || null == errorMessage || null == callStack) {
            Log.w("UnityAgent", "trace unity exception arguments invalid");
            return;
        }
        // Tracing before the SDK is started throws instead of dropping the exception.
        if (!initialized) {
            throw new ReportInitializedException("post u3d fail," + "Report has not been initialed! pls to call method 'initCrashReport' first!");
        }
        Log.i("UnityAgent", String.format("unity exception: %s %s", errorType, errorMessage));
        // Posting is asynchronous, so this returns without waiting for the upload.
        InnerAPI.postU3dCrashAsync(errorType, errorMessage, callStack);
    }
    
    public void setCrashUploadListener(String gameObject, String callbackFunction) {
		Log.w("UnityAgent", String.format("set crash upload listener for %s : %s", gameObject, callbackFunction));
    }
    
    public void setCrashHappenListener(String gameObject, String callbackFunction) {
		Log.w("UnityAgent", String.format("set crash happen listener for %s : %s", gameObject, callbackFunction));
    }

    public void throwJavaCrashTest()
    {
        CrashReport.testJavaCrash();
    }

    public void throwNativeCrashTest() {
        CrashReport.testNativeCrash();
    }
}
