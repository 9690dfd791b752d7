/*
 * Stand-in for the TalkingData analytics SDK, which no registry here serves: it records nothing
 * remotely and logs each call.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TCAgent {
	public static boolean LOG_ON = false;
	public static boolean initialized = false;
	public static boolean reportUncaughtExceptions = false;

	public static void init(Context context) {
		initialized = true;
		Log.i("TCAgent", "init " + context.getPackageName() + " log " + LOG_ON);
	}

	public static void setReportUncaughtExceptions(boolean enabled) {
		reportUncaughtExceptions = enabled;
		Log.i("TCAgent", "setReportUncaughtExceptions " + enabled);
	}
}
