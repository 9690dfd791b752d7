/*
 * Stand-in for the DangBei pay SDK's pay screen (a billing service, not rebuilt). It takes no
 * payment: it finishes at once with RESULT_OK, "back" 0 (unpaid) and the "extra" it was given.
 * Only a test's own call to setPaid(true) makes it answer back 1.
 */
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {
	private static boolean paid = false;

	public static void setPaid(boolean value) {
		paid = value;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("back", paid ? 1 : 0);
		result.putExtra("extra", getIntent().getStringExtra("extra"));
		setResult(RESULT_OK, result);
		finish();
	}
}
