/*
 * Stand-in for the cocos2d-x engine's activity (the engine is not here, see README): only the
 * members the project calls or overrides. There is no GL thread, so GL work runs on the main looper.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public void runOnGLThread(Runnable runnable) {
		// cocos2d-x queues this on the GLSurfaceView render thread, not the UI thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void onSoftKeyBoardChange(int paramInt) {
	}
}
