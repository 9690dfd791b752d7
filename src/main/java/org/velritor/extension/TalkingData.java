/*
 * Sets up TalkingData analytics. This happens only when initTalking is called, because onCreate
 * just logs and the other lifecycle hooks are empty.
 */
package org.velritor.extension;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tendcloud.tenddata.TCAgent;

public class TalkingData extends Extension {
	private static final String TAG = "PT_TalkingData";

	
	public static int sampleMethod (int inputValue) {
		return inputValue * 100;
	}
	
	@Override  
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG,"onCreate1...");
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}	
	
	public static void initTalking(){
		// SDK logging is switched on before init, and uncaught exceptions are reported once the
		// agent is set up with mainContext.
		TCAgent.LOG_ON=true;
		TCAgent.init(mainContext);
		TCAgent.setReportUncaughtExceptions(true);
	}
	
}
