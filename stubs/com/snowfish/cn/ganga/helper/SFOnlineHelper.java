/*
 * Stand-in for the Snowfish channel SDK (sign-in and billing; the SDK and its servers are not here,
 * see README). Login signs in a guest it makes itself, exit confirms, the player data calls log what
 * they get, and pay answers unpaid unless a test's own call has set it paid.
 */
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class SFOnlineHelper {
	public static final String TAG = "SFOnlineHelper";
	private static SFOnlineLoginListener sLoginListener = null;
	private static boolean sPaid = false;

	public static void onCreate(Activity activity) {
		Log.i(TAG, "onCreate");
	}

	public static void onPause(Activity activity) {
		Log.i(TAG, "onPause");
	}

	public static void onResume(Activity activity) {
		Log.i(TAG, "onResume");
	}

	public static void onRestart(Activity activity) {
		Log.i(TAG, "onRestart");
	}

	public static void onStop(Activity activity) {
		Log.i(TAG, "onStop");
	}

	public static void onDestroy(Activity activity) {
		Log.i(TAG, "onDestroy");
		sLoginListener = null;
	}

	public static void setLoginListener(Context context, SFOnlineLoginListener listener) {
		sLoginListener = listener;
	}

	/** Signs in a new guest; with no listener set, no one hears of it. */
	public static void login(Context context, Object customParams) {
		Log.i(TAG, "login " + customParams);
		if (sLoginListener != null) {
			String id = UUID.randomUUID().toString();
			sLoginListener.onLoginSuccess(new SFOnlineUser("guest-" + id.substring(0, 8), UUID.randomUUID().toString()), customParams);
		}
	}

	public static void exit(Activity activity, SFOnlineExitListener listener) {
		Log.i(TAG, "exit");
		listener.onSDKExit(true);
	}

	public static void setData(Context context, String key, String value) {
		Log.i(TAG, "setData " + key + " " + value);
	}

	public static void setRoleData(Context context, String roleId, String roleName, String roleLevel, String zoneId, String zoneName) {
		Log.i(TAG, "setRoleData " + roleId + " " + roleName + " " + roleLevel + " " + zoneId + " " + zoneName);
	}

	/** For tests only: whether the next payments go through. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public static void pay(Context context, int unitPrice, String itemName, int count, String callBackInfo, String callBackUrl, SFOnlinePayResultListener listener) {
		Log.i(TAG, "pay " + unitPrice + " " + itemName + " x" + count + " " + callBackInfo + " " + callBackUrl);
		if (!sPaid) {
			listener.onFailed("unpaid");
			return;
		}
		String orderNo = UUID.randomUUID().toString();
		listener.onOderNo(orderNo);
		listener.onSuccess(orderNo);
	}
}
