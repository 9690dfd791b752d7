/*
 * Connects a Haxe-side caller to a payment activity: dangBeiPay stores the caller's callback and
 * launches the pay activity with request code 0, and onActivityResult later reports success or
 * failure through that callback via call1("payResult", ...). A result should only arrive after
 * dangBeiPay has set the callback.
 */
package org.velritor.extension;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;

import org.velritor.lime.HaxeObject;

public class DangBeiSDK extends Extension {
	/**
	 * Shared by dangBeiPay and onActivityResult; each new payment replaces it.
	 */
	public static HaxeObject callback;

	public static int sampleMethod(int inputValue) {
		return inputValue * 100;
	}

	public void onStart() {
	}


	public void onCreate(Bundle state) {

	}

	public void onPause() {

	}

	public void onRestart() {

	}

	public void onResume() {

	}

	public void onStop() {

	}

	public void onDestroy() {

	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request code 0 matches the one dangBeiPay passes to startActivityForResult.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = intent.getExtras();
				int back = bundle.getInt("back");

				// Only "back" equal to 1 reports true; any other value, including a missing key
				// that getInt reads as 0, reports false.
				if (back == 1) {
					Toast.makeText(mainActivity, "付费成功", Toast.LENGTH_LONG).show();
					callback.call1("payResult", true);
					// 成功
					String outTradeNo = bundle.getString("extra");

					Log.e("orderid:", "extra:" + outTradeNo + "back " + back);

				} else {
					String outTradeNo = bundle.getString("extra");
					Log.e("extra:", "extra:" + outTradeNo + "back " + back);
					Toast.makeText(mainActivity, "付费失败", Toast.LENGTH_LONG).show();
					callback.call1("payResult", false);
				}

			}
		}

		// Returns true for every request code.
		return true;
	}

	public static void dangBeiPay(String pID, String extra, HaxeObject call) {
		callback = call;
		Intent intent = new Intent();
		intent.setClass(mainActivity, DangBeiPayActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtra("PID", pID);
		intent.putExtra("extra", extra);
		intent.putExtras(bundle);
		mainActivity.startActivityForResult(intent, 0);
	}
}
