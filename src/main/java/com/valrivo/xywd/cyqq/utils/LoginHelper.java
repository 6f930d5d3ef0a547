/*
 * Holds process-wide login state in a lazily made singleton: a sign-in flag, the channel's user
 * and one main-looper Handler.
 */
package com.valrivo.xywd.cyqq.utils;

import android.content.Context;
import android.os.Handler;

import com.snowfish.cn.ganga.helper.SFOnlineUser;

/**
 * Keeps the channel's sign-in state for YJInter. The app's helper is not a debug helper, so a
 * channel login goes on to the game's login.
 */
public class LoginHelper {
	private static LoginHelper s_Instance = null;
	private boolean mLogin = false;
	private SFOnlineUser mOnlineUser = null;
	private Handler mHandler = null;

	public static LoginHelper instance() {
		if (s_Instance == null)
			s_Instance = new LoginHelper();
		return s_Instance;
	}

	/**
	 * Protected so that a subclass can override isDebug, as YJInterTest does.
	 */
	protected LoginHelper() {
	}

	/**
	 * Always false here; YJInterTest swaps in a subclass that answers true to reach the debug path
	 * of a login check.
	 */
	public boolean isDebug() {
		return false;
	}

	public void setLogin(boolean login) {
		mLogin = login;
	}

	public void setOnlineUser(SFOnlineUser user) {
		mOnlineUser = user;
	}

	/** One handler, on the main looper of the first context asked with. */
	public Handler getHandler(Context context) {
		if (mHandler == null)
			mHandler = new Handler(context.getMainLooper());
		return mHandler;
	}
}
