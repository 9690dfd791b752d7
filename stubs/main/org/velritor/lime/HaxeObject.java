/*
 * Stand-in for the game engine's handle on a game-side object. The engine is not part of this
 * project; here each call is logged and kept, so a run shows what reached the game.
 */
package org.velritor.lime;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HaxeObject {
	private static final String TAG = "HaxeObject";
	/** Each call as its function name followed by its arguments. */
	public final List<List<Object>> calls = new ArrayList<List<Object>>();

	public Object call0(String function) {
		return record(function);
	}

	public Object call1(String function, Object arg0) {
		return record(function, arg0);
	}

	public Object call2(String function, Object arg0, Object arg1) {
		return record(function, arg0, arg1);
	}

	private synchronized Object record(String function, Object... args) {
		List<Object> call = new ArrayList<Object>();
		call.add(function);
		call.addAll(Arrays.asList(args));
		calls.add(call);
		Log.i(TAG, function + Arrays.toString(args));
		System.out.println("game callback: " + function + Arrays.toString(args));
		notifyAll();
		return null;
	}
}
