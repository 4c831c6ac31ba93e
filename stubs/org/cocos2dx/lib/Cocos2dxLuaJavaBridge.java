package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the engine's Lua-Java bridge. With no Lua VM here, each call is written to the
 * log under the tag "Cocos2dxLuaJavaBridge", so that runs and tests read what Lua was given.
 */
public class Cocos2dxLuaJavaBridge {
	private static final String TAG = "Cocos2dxLuaJavaBridge";

	/**
	 * Logs and returns void; cocos2d-x's native one returns int.
	 */
	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, "callLuaFunctionWithString " + luaFunctionId + " " + value);
	}

	public static void releaseLuaFunction(int luaFunctionId) {
		Log.i(TAG, "releaseLuaFunction " + luaFunctionId);
	}
}
