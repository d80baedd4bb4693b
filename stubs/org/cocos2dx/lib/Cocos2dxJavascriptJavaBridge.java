/*
 * Stand-in for the Cocos2d-x JavaScript engine's bridge (org.cocos2dx.lib): there is no script
 * engine here. evalString logs each script and keeps them in order, so that a caller can read
 * what the game's script would have been given.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
	private static final List<String> scripts = new ArrayList<String>();

	public static int evalString(String value) {
		Log.i("JavascriptJavaBridge", value);
		synchronized (scripts) {
			scripts.add(value);
		}
		return 0;
	}

	/**
	 * The scripts given so far, oldest first.
	 */
	public static List<String> scripts() {
		synchronized (scripts) {
			return new ArrayList<String>(scripts);
		}
	}
}
