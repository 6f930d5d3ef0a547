/*
 * Robolectric tests of the Xiyou activity as the Lua side sees it. Each test launches a fresh
 * activity with the static isActive flag cleared and the process marked foreground. The tests then
 * check what the bridge singletons hold, how background and memory events reach Lua, and the
 * strings that SYNative's static calls return.
 */
package com.valrivo.xywd.cyqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.valrivo.xywd.cyqq.core.CrashHandler;
import com.valrivo.xywd.cyqq.core.SYNative;
import com.valrivo.xywd.cyqq.core.voice.NmgAudioRecorder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class XiyouTest {
	private ActivityController<Xiyou> controller;

	@Before
	public void launch() {
		// isActive is static and survives between tests, so it is cleared to prove that launch
		// sets it.
		Xiyou.isActive = false;
		LuaHost.setForeground(true);
		controller = Robolectric.buildActivity(Xiyou.class).setup();
	}

	@Test
	public void launchJoinsTheBridgeAndInstallsTheCrashHandler() {
		Xiyou activity = controller.get();

		assertSame(activity, SYNative.getInstance().getContext());
		assertSame(activity, NmgAudioRecorder.getInstance().getContext());
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertTrue(Xiyou.isActive);
	}

	@Test
	public void goesBackgroundOnlyWhenTheProcessLeavesTheForeground() {
		controller.pause().stop();
		assertTrue("stopping alone is not leaving the app", Xiyou.isActive);

		controller.restart().resume();
		// Stopping clears isActive only after the process list says background.
		LuaHost.setForeground(false);
		controller.pause().stop();
		assertFalse(Xiyou.isActive);

		LuaHost.setForeground(true);
		controller.restart().resume();
		assertTrue(Xiyou.isActive);
	}

	@Test
	public void memoryWarningsReachTheRegisteredLuaFunction() {
		// "1" is the success answer; 9 is the id of the Lua function that the warnings go to.
		assertEquals("1", SYNative.startListenMemoryWarning(9));

		controller.get().onLowMemory();
		controller.get().onTrimMemory(15);

		// Each event pushes one empty value, so both the low-memory call and the trim call at
		// level 15 arrive, in order.
		assertEquals(Arrays.asList("", ""), LuaCalls.received(9));
	}

	@Test
	public void destroyCleansTheBridge() {
		controller.pause().stop().destroy();

		assertNull(SYNative.getInstance().getContext());
		assertNull(NmgAudioRecorder.getInstance().getContext());
	}

	@Test
	public void memoryInfoIsTotalAvailableAndAppInMegabytes() throws Exception {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 512 MiB, which getMemoryInfo must report as "512.00".
		info.availMem = 512L * 1024 * 1024;
		shadowOf(activityManager()).setMemoryInfo(info);
		long totalKb;
		try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"))) {
			// The total comes from the first line of the test machine's /proc/meminfo with every
			// non-digit removed. For example, "MemTotal: 8000000 kB" gives 8000000, which is
			// expected as 7812.50 MB.
			totalKb = Long.parseLong(meminfo.readLine().replaceAll("\\D", ""));
		}

		String[] parts = SYNative.getMemoryInfo().split(",");

		assertEquals(3, parts.length);
		assertEquals(String.format("%.2f", totalKb / 1024.0), parts[0]);
		assertEquals("512.00", parts[1]);
		// The app's own usage is checked only for shape: digits, a point and two decimals.
		assertTrue(parts[2].matches("\\d+\\.\\d\\d"));
	}

	@Test
	public void jinzhuPayOpensThePayPage() {
		// The arguments map into the URL out of order: the sixth becomes jinzhua and the third
		// jinzhub, while the fourth and fifth do not appear in the checked tail.
		assertEquals("1", SYNative.jinzhuPay("alice", "30", "b", "c", "d", "a"));

		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString(), intent.getDataString().endsWith("username=alice&fee=30&jinzhua=a&jinzhub=b"));
	}

	private static ActivityManager activityManager() {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	}
}
