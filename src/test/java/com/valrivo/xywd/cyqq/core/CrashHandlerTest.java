/*
 * Robolectric tests of CrashHandler, the singleton installed as the default uncaught-exception
 * handler. init sets the log path, and each test calls uncaughtException directly, then checks the
 * log file or the handler chain. The singleton outlives each test, so every test calls init again
 * before use.
 */
package com.valrivo.xywd.cyqq.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.valrivo.xywd.cyqq.Xiyou;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachCrashAppendsAHeaderAndTheTrace() throws Exception {
		File log = new File(folder.getRoot(), "crash.log");
		CrashHandler.getInstance().init(log.getPath());

		CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("first"));
		CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("second"));

		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// Each entry starts with a rule of '=' around a date and time separated by three spaces,
		// then a line holding one space, then the trace. The second header must follow the first
		// trace, which proves the file is appended to.
		assertTrue(text, text.matches("(?s)=+ \\d{4}-\\d\\d-\\d\\d   \\d\\d:\\d\\d:\\d\\d=+\n \njava.lang.IllegalStateException: first\n.*"
				+ "=+ \\d{4}-.*java.lang.IllegalStateException: second\n.*"));
	}

	@Test
	public void eachCrashGoesOnToTheHandlerBeforeIt() throws Exception {
		// The JVM-wide default handler is saved here and restored in finally, so later tests see
		// the old one.
		Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handed = new ArrayList<>();
		// A recording handler plays the previous handler that CrashHandler passes crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed.add(ex));
		try {
			// a second init, as when the activity is created again, must not hand crashes to itself
			CrashHandler.getInstance().init(new File(folder.getRoot(), "crash.log").getPath());
			CrashHandler.getInstance().init(new File(folder.getRoot(), "crash.log").getPath());
			IllegalStateException crash = new IllegalStateException("crash");

			CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);

			// Exactly one element: the crash reached the recorder once, not again through
			// CrashHandler calling itself.
			assertEquals(Arrays.asList(crash), handed);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(saved);
		}
	}

	@Test
	public void aBlankPathLogsUnderTheStorageRoot() throws Exception {
		Robolectric.buildActivity(Xiyou.class).setup();
		// External storage is reported as mounted so that the blank path can fall back to it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A path of only whitespace counts as blank.
		CrashHandler.getInstance().init(" ");

		CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));

		File log = new File(Environment.getExternalStorageDirectory(), "xiyouCrashLog.log");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("java.lang.IllegalStateException: crash"));
		// The number of split pieces minus one counts the headers, so exactly one entry is in the
		// file.
		assertEquals(1, text.split("=+ \\d{4}-").length - 1);
	}
}
