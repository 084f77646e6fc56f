package com.tencent.bugly.unity;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.bugly.crashreport.ReportInitializedException;
import com.tencent.bugly.proguard.u;
import com.tencent.bugly.proguard.z;
import com.unity3d.player.UnityPlayer;

public class UnityAgent {
    private static UnityAgent instance = null;

    // 全局变量，以下是必要参数
    private Context context;

    CrashReport.UserStrategy userStrategy;

    boolean initialized = false;
    String appId = "";
    boolean logEnabled = false;

    /**
     * Synchronized so concurrent first calls share one agent and one strategy.
     */
    public static synchronized UnityAgent getInstance() {
        if (instance == null) {
            instance = new UnityAgent();
        }
        return instance;
    }

    /**
     * Requires UnityPlayer.currentActivity to be non-null on the first getInstance call.
     */
    private UnityAgent() {
        // 连接Agent，获知当前Unity Player
        this.context = UnityPlayer.currentActivity.getApplicationContext();

        // 全局的设置必须在Init之前调用
        this.userStrategy = new CrashReport.UserStrategy(context);
    }

    /**
     * Settings are read when initCrashReport runs, so changes after init are refused.
     */
    public void setLogEnable(boolean isLogEnable){
        if (this.initialized){
            Log.e("UnityAgent", "You should set log enable before init sdk");
            return;
        }
        this.logEnabled = isLogEnable;
    }

    public void setVersion(String version){
        if (this.initialized){
            Log.e("UnityAgent", "You should set version before init sdk");
            return;
        }
        // An empty version is ignored, keeping the strategy's current value.
        if (TextUtils.isEmpty(version)){
            return;
        }
        this.userStrategy.setAppVersion(version);
    }

    public void setChannel(String channel){
        if (this.initialized){
            Log.e("UnityAgent", "You should set channel before init sdk");
            return;
        }
        if (TextUtils.isEmpty(channel)){
            return;
        }
        this.userStrategy.setAppChannel(channel);
    }

    public void setDelay(long delay){
        if (this.initialized){
            Log.e("UnityAgent", "You should set delay time before init sdk");
            return;
        }
        // Zero or negative delays are ignored.
        if (delay>0){
            this.userStrategy.setAppReportDelay(delay);
        }
    }

    /**
     * Initialization is posted to the UI thread, so initialized stays false until that runnable
     * has run. Right after this call, setters still take effect and setUserId is still rejected. A
     * null or empty appId, or no current activity, leaves the SDK uninitialized.
     */
    public void initSDK(String appId){
        if(TextUtils.isEmpty(appId)){
            return;
        }
        this.appId = appId;

        final UnityAgent agent = this;
        Activity currentActivity = UnityPlayer.currentActivity;
        if(currentActivity != null){
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    u.a("%s - init the sdk with '%s'", "UnityAgent", agent.appId);
                    CrashReport.initCrashReport(UnityPlayer.currentActivity, agent.appId, agent.logEnabled, agent.userStrategy);
                    // Set only after initCrashReport returns, so the before-init and after-init
                    // checks flip together.
                    agent.initialized = true;
                }
            });
        }
    }

    public void setUserId(String userId) {
        if (!this.initialized){
            Log.e("UnityAgent", "You should set the user id after init the sdk");
            return;
        }
        CrashReport.setUserId(userId);
    }

    public void traceException(String name, String reason, String callStack){
        if(name == null || reason == null || callStack == null){
            u.b("%s - trace unity exception arguments invalid", "UnityAgent");
        }
        z luaReportStrategy = z.a();
        // Tracing before the report strategy exists throws instead of dropping the exception.
        if (luaReportStrategy == null) {
            throw new ReportInitializedException("post u3d fail," + "Report has not been initialed! pls to call method 'initCrashReport' first!");
        } else {
            u.a("%s - unity exception: %s %s", "UnityAgent", name, reason);
            luaReportStrategy.a(Thread.currentThread(), name, reason, callStack);
        }
    }

    public void setCrashUploadListener(String objectName, String funcName){

        u.b("%s - set crash upload listener", "UnityAgent", objectName, funcName);
    }

    public void setCrashHappenListener(String objectName, String funcName){
        u.b("%s - set crash happen listener", "UnityAgent", objectName, funcName);
    }

    public void throwJavaCrashTest(){
        CrashReport.testJavaCrash();
    }

    public void throwNativeCrashTest(){
        CrashReport.testNativeCrash();
    }
}
