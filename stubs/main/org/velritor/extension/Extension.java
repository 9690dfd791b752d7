/*
 * Stand-in for the game engine's extension base class. The engine (the host program) is not part
 * of this project: it creates each extension, sets mainActivity and mainContext, and forwards its
 * activity's lifecycle and onActivityResult to every extension.
 */
package org.velritor.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Extension {
	public static Activity mainActivity;
	public static Context mainContext;

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onRestart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}
}
