package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.bugly.crashreport.inner.InnerAPI;
import com.tencent.bugly.unity.UnityAgent;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Does the Unity host's part: an activity for the game, then the calls a game script makes. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityAgent agent = UnityAgent.getInstance();
		agent.setLogEnable(true);
		agent.setVersion("1.4.2");
		agent.setChannel("play-store");
		agent.setDelay(3000);
		agent.setUserId("player-42");
		agent.initSDK("demo-app-id");
		// Drains the main looper so any init work initSDK queued there has run before userId is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("user id applied at init: " + CrashReport.userId);
		// An id given after init goes straight to CrashReport, so the summary below shows
		// player-43 while the line above showed player-42.
		agent.setUserId("player-43");
		agent.traceException("NullReferenceException", "Object reference not set",
				"Player.Update () (at Assets/Player.cs:12)");
		agent.setCrashHappenListener("CrashHandler", "OnCrash");

		CrashReport.UserStrategy strategy = CrashReport.strategy;
		System.out.printf("app id %s, log %b, version %s, channel %s, delay %d, user id %s%n",
				CrashReport.appId, CrashReport.logEnabled, strategy.appVersion, strategy.appChannel,
				strategy.appReportDelay, CrashReport.userId);
		for (String[] crash : InnerAPI.postedU3dCrashes) {
			System.out.printf("posted exception %s: %s | %s%n", crash[0], crash[1], crash[2]);
		}
	}
}
