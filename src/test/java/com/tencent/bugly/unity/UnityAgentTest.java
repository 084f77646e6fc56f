package com.tencent.bugly.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.bugly.crashreport.ReportInitializedException;
import com.tencent.bugly.crashreport.inner.InnerAPI;
import com.unity3d.player.UnityPlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityAgentTest {

	private UnityAgent agent;

	@Before
	public void newAgent() throws Exception {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Field instance = UnityAgent.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		CrashReport.appId = null;
		CrashReport.userId = null;
		InnerAPI.postedU3dCrashes.clear();
		agent = UnityAgent.getInstance();
	}

	private void init() {
		agent.initSDK("app-1");
		// Runs every task queued on the main looper, so the assertions see anything initSDK posted
		// there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gameScriptSetsUpInitsAndReports() {
		agent.setLogEnable(true);
		agent.setVersion("1.2");
		agent.setChannel("store");
		agent.setDelay(5000);
		init();
		agent.setUserId("player-7");
		agent.traceException("NullReferenceException", "boom", "Game.Update()");
		assertEquals("app-1", CrashReport.appId);
		assertTrue(CrashReport.logEnabled);
		assertEquals("1.2", CrashReport.strategy.appVersion);
		assertEquals("store", CrashReport.strategy.appChannel);
		assertEquals(5000, CrashReport.strategy.appReportDelay);
		assertEquals("player-7", CrashReport.userId);
		assertArrayEquals(new String[] { "NullReferenceException", "boom", "Game.Update()" },
				InnerAPI.postedU3dCrashes.get(0));
		assertThrows(RuntimeException.class, agent::throwJavaCrashTest);
	}

	@Test
	public void settingsAfterInitAreRefused() {
		init();
		agent.setLogEnable(true);
		agent.setVersion("2.0");
		agent.setChannel("late");
		agent.setDelay(9);
		// These are a new agent's defaults (log off, no version or channel, delay 0), and the
		// values given after init must not replace them.
		assertFalse(agent.logEnabled);
		assertNull(agent.userStrategy.appVersion);
		assertNull(agent.userStrategy.appChannel);
		assertEquals(0, agent.userStrategy.appReportDelay);
	}

	@Test
	public void emptyVersionAndChannelAndNonPositiveDelayAreIgnored() {
		agent.setVersion("1.0");
		// An empty version, a null channel and delays of 0 and -1 each leave the last accepted
		// value, so 1.0, c and 3 remain.
		agent.setVersion("");
		agent.setChannel("c");
		agent.setChannel(null);
		agent.setDelay(3);
		agent.setDelay(0);
		agent.setDelay(-1);
		assertEquals("1.0", agent.userStrategy.appVersion);
		assertEquals("c", agent.userStrategy.appChannel);
		assertEquals(3, agent.userStrategy.appReportDelay);
	}

	@Test
	public void initWithEmptyIdDoesNothing() {
		agent.initSDK("");
		agent.initSDK(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(agent.initialized);
		assertNull(CrashReport.appId);
	}

	@Test
	public void userIdGivenBeforeInitIsAppliedAtInit() {
		agent.setUserId("early");
		// Before init the agent only holds the id. CrashReport gets it once init runs, and a later
		// empty id does not replace it.
		assertNull(CrashReport.userId);
		init();
		assertEquals("early", CrashReport.userId);
		agent.setUserId("");
		assertEquals("early", CrashReport.userId);
	}

	@Test
	public void invalidTraceExceptionArguments() {
		// Before init a trace must fail with ReportInitializedException. After init, a null in any
		// of the three arguments posts nothing.
		assertThrows(ReportInitializedException.class, () -> agent.traceException("t", "m", "s"));
		init();
		agent.traceException(null, "m", "s");
		agent.traceException("t", null, "s");
		agent.traceException("t", "m", null);
		assertTrue(InnerAPI.postedU3dCrashes.isEmpty());
	}
}
