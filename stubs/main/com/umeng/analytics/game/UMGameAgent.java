/*
 * Stand-in for the Umeng game analytics SDK, which no registry here serves: each call is logged
 * and kept as its name and values, in order.
 */
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each call becomes one string in events, its name then its arguments, as buy("gem", 2, 6.0) gives
 * buy[gem, 2, 6.0], and is logged; unlike the Umeng SDK, nothing is reported to a server.
 */
public class UMGameAgent {
	public static final List<String> events = new ArrayList<String>();

	private static void record(String name, Object... values) {
		String event = name + Arrays.toString(values);
		events.add(event);
		Log.i("UMGameAgent", event);
	}

	public static void init(Context context) {
		record("init");
	}

	public static void onResume(Context context) {
		record("onResume");
	}

	public static void onPause(Context context) {
		record("onPause");
	}

	public static void onKillProcess(Context context) {
		record("onKillProcess");
	}

	public static void onProfileSignIn(String userId) {
		record("onProfileSignIn", userId);
	}

	public static void onProfileSignOff() {
		record("onProfileSignOff");
	}

	public static void setPlayerLevel(int level) {
		record("setPlayerLevel", level);
	}

	public static void buy(String item, int number, double price) {
		record("buy", item, number, price);
	}

	public static void exchange(double money, String currency, double coin, int source, String orderId) {
		record("exchange", money, currency, coin, source, orderId);
	}

	public static void use(String item, int number, double price) {
		record("use", item, number, price);
	}

	public static void bonus(String item, int number, double price, int trigger) {
		record("bonus", item, number, price, trigger);
	}

	public static void startLevel(String level) {
		record("startLevel", level);
	}

	public static void finishLevel(String level) {
		record("finishLevel", level);
	}

	public static void failLevel(String level) {
		record("failLevel", level);
	}

	public static void setTraceSleepTime(boolean enable) {
		record("setTraceSleepTime", enable);
	}
}
