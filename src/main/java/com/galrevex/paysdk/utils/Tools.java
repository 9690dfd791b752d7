/*
 * Helpers for reading a response stream as text, checking JSON result strings, building a rounded
 * GradientDrawable and showing an error toast. checkFail and checkretry each parse their input on
 * their own and return false for null or malformed JSON, so both can be run on the same string.
 * toastFailMsg posts its work to the UI thread, so it can be called from any thread.
 */
package com.galrevex.paysdk.utils;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Tools {

	/**
	 * Reads UTF-8 and joins lines without newlines, then closes the stream. On any error it returns
	 * whatever was read so far, possibly an empty string.
	 */
	public static String readJsonFromIoStream(InputStream ips) {
		StringBuffer sb = new StringBuffer();
		try {
			InputStreamReader isr = new InputStreamReader(ips, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			isr.close();
			ips.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ips.close();
			} catch (Exception e1) {
			}
		}

		return sb.toString();
	}

	/**
	 * In solid mode the drawable is filled with color and given a zero-width stroke. In outline
	 * mode the fill is 0, which is fully transparent, and the stroke is size pixels of color. All
	 * eight radii are r.
	 */
	public static GradientDrawable getRoundRectDrawable(int r, int color, boolean isSolid, int size) {
		GradientDrawable mGradientDrawable = null;
		float[] mFloats = { r, r, r, r, r, r, r, r };
		mGradientDrawable = new GradientDrawable();
		mGradientDrawable.setCornerRadii(mFloats);
		mGradientDrawable.setColor(isSolid?color:0);//isSolid：是否把颜色填充进去
		mGradientDrawable.setStroke(isSolid?0:size, color);
		return mGradientDrawable;
	}


	public static boolean checkFail(String jsonResult) {
		boolean isFail = false;
		if (jsonResult != null) {
			try {
				JSONObject jsonObj = new JSONObject(jsonResult);
				// Only the presence of a reason key counts as a failure, whatever its value.
				if (jsonObj.has("reason")) {
					isFail = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isFail;
	}

	/**result的值为retry**/
	public static boolean checkretry(String jsonResult) {
		boolean isretry = false;
		if (jsonResult != null) {
			try {
				JSONObject jsonObj = new JSONObject(jsonResult);
				// getString throws JSONException when result is missing, and that exception is
				// caught below, leaving false.
				String result = jsonObj.getString("result");
				if (result.equals("retry")) {
					isretry = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isretry;
	}

	/**用于显示返回错误信息**/
	public static void toastFailMsg(final Activity mactivity, final String json) {

		mactivity.runOnUiThread(new Runnable() {
			public void run() {
				// This fallback text is shown when json does not parse as an object or has no
				// message key.
				String message = "call pay error";
				try {
					JSONObject jsonObj = new JSONObject(json);
					if (jsonObj.has("message")) {
						message = jsonObj.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(mactivity, message, Toast.LENGTH_SHORT).show();
			}
		});

	}
}
