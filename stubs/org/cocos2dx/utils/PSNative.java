/*
 * Stand-in for the cocos2d-x engine's PSNative helper (the engine is not here, see README): it keeps the
 * context that the project hands it.
 */
package org.cocos2dx.utils;

import android.content.Context;

public class PSNative {
	private static Context sContext = null;

	public static void init(Context context) {
		sContext = context;
	}
}
