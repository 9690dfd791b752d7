/*
 * Stand-in for the Umeng analytics SDK, which no registry here serves: it logs what it records.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	public static EScenarioType scenarioType;

	public enum EScenarioType {
		E_UM_NORMAL, E_UM_GAME
	}

	public static void setScenarioType(Context context, EScenarioType type) {
		scenarioType = type;
		Log.i("MobclickAgent", "setScenarioType " + type);
	}
}
