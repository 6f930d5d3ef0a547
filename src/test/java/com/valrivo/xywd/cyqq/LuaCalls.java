/*
 * Test helper that recovers the values pushed to a Lua callback by scanning the bridge's log tag
 * for lines of the form "Lua function ID <- VALUE".
 */
package com.valrivo.xywd.cyqq;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.shadows.ShadowLog;

/** What the Lua functions received through the bridge, read from its log. */
public class LuaCalls {
	/** Runs the main looper, then returns each value that Lua function id received, in order. */
	public static List<String> received(int id) {
		// Idling first runs the posted callbacks, so their log lines exist before the scan.
		shadowOf(Looper.getMainLooper()).idle();
		String prefix = "Lua function " + id + " <- ";
		List<String> values = new ArrayList<>();
		// The log is not cleared, so a later call within the same test returns every value since
		// the start, not just the new ones.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
			if (item.msg.startsWith(prefix)) {
				values.add(item.msg.substring(prefix.length()));
			}
		}
		return values;
	}
}
