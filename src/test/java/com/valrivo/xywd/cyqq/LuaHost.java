/*
 * Turns a text script into a Robolectric session. run starts the activity in the foreground, then
 * splits each line that is neither blank nor a comment into at most three words. Each line goes
 * either to a lifecycle action on the shared controller or to a reflective static call. After each
 * line the main looper is idled and any started activities are printed. setForeground fakes the
 * process list that the app reads, and XiyouTest reuses it.
 */
package com.valrivo.xywd.cyqq;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (see README): Robolectric plays the Android host and this class the Lua engine's part.
 * It launches Xiyou, then runs the calls file named by -Dcalls a line at a time: a class as luaj
 * names it, a static method and its arguments, or one of the host's own lines (home, back,
 * lowmemory, trim LEVEL, wait MS, destroy). Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaHost {
	private ActivityController<Xiyou> controller;

	@Test
	public void run() throws Exception {
		// Sending Robolectric's log to stdout shows the bridge's "Lua function" lines as the
		// script runs.
		ShadowLog.stream = System.out;
		// Every media source reports 1000 ms with no preparation delay, so players that the script
		// starts can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Set before setup so that the launch sees a foreground process.
		setForeground(true);
		controller = Robolectric.buildActivity(Xiyou.class).setup();
		// Without -Dcalls, the path is relative to the working directory.
		String calls = System.getProperty("calls", "examples/calls.txt");
		for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			// The limit of 3 keeps everything after the method name in words[2], so call can split
			// it by the method's own parameter count.
			run(line.split("\\s+", 3));
			// Idling after each line runs what the step posted before report reads the results.
			shadowOf(Looper.getMainLooper()).idle();
			report();
		}
	}

	private void run(String[] words) throws Exception {
		switch (words[0]) {
		case "home":
			// The process is marked background before stopping; XiyouTest shows that stopping
			// alone does not make the app inactive.
			setForeground(false);
			controller.pause().stop();
			return;
		case "back":
			setForeground(true);
			controller.restart().resume();
			return;
		case "lowmemory":
			controller.get().onLowMemory();
			return;
		case "trim":
			// words[1] must be a plain integer; a missing word throws
			// ArrayIndexOutOfBoundsException.
			controller.get().onTrimMemory(Integer.parseInt(words[1]));
			return;
		case "wait":
			long ms = Long.parseLong(words[1]);
			// The real sleep lets the app's own threads run. idleFor then advances the paused main
			// looper's clock by the same time, so delayed posts fall due.
			Thread.sleep(ms);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			return;
		case "destroy":
			controller.pause().stop().destroy();
			return;
		default:
			call(words);
		}
	}

	/** Calls a public static method as luaj does: whole numbers to int parameters, the rest as String. */
	private static void call(String[] words) throws Exception {
		// Lines name classes with slashes, as in com/valrivo/xywd/cyqq/channel/YJInter.
		Class<?> target = Class.forName(words[0].replace('/', '.'));
		for (Method method : target.getMethods()) {
			// The first public static method with a matching name wins; overloads are not told
			// apart by argument count.
			if (method.getName().equals(words[1]) && Modifier.isStatic(method.getModifiers())) {
				Class<?>[] types = method.getParameterTypes();
				// The split is limited to the parameter count, so the last argument keeps its
				// inner spaces. For (String, String), "1001 hello world" gives "1001" and "hello
				// world". A method with parameters but no third word throws on words[2].
				String[] raw = types.length == 0 ? new String[0] : words[2].split("\\s+", types.length);
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					// Only int parameters are converted. Any other type gets the raw String, and
					// invoke throws unless that type is String.
					args[i] = types[i] == int.class ? (Object) Integer.parseInt(raw[i]) : raw[i];
				}
				// A void method prints "returned null".
				System.out.println(target.getSimpleName() + "." + words[1] + " returned " + method.invoke(null, args));
				return;
			}
		}
		throw new NoSuchMethodException(words[0] + "." + words[1]);
	}

	/** Prints the intents that the app started, and the activity finishing. */
	private void report() {
		Intent intent;
		// Each started intent is consumed as it is read, so each is printed once.
		while ((intent = shadowOf(controller.get()).getNextStartedActivity()) != null) {
			System.out.println("started " + intent.getAction() + " " + intent.getDataString());
		}
		if (controller.get().isFinishing()) {
			System.out.println("activity finishing");
		}
	}

	/** Whether the app's process counts as in the foreground. */
	static void setForeground(boolean foreground) {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
		process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Only this one process is listed, and it replaces any earlier list.
		shadowOf(manager).setProcesses(Collections.singletonList(process));
	}
}
