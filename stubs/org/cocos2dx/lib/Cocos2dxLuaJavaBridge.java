/*
 * Stand-in for the cocos2d-x Lua bridge (the engine and its Lua VM are not here, see README): each
 * call logs, under the tag "Cocos2dxLuaJavaBridge", what the Lua function would receive.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	public static final String TAG = "Cocos2dxLuaJavaBridge";

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, "Lua function " + luaFunctionId + " <- " + value);
		// Always 0; cocos2d-x passes the call to native Lua code.
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		Log.i(TAG, "Lua function " + luaFunctionId + " released");
		return 0;
	}
}
