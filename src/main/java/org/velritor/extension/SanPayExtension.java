/*
 * Starts Sanpay purchases for the Haxe side by passing the main activity and a listener that wraps
 * the Haxe callback. It also lets an order be retried. All lifecycle hooks are empty, and
 * onActivityResult always returns true.
 */
package org.velritor.extension;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galrevex.paysdk.Sanpay;

import org.velritor.lime.HaxeObject;

public class SanPayExtension extends Extension {
	private static final String TAG = "SanPayExtension";
	/**
	 * This is overwritten on each pay call, so it holds only the most recent callback.
	 */
	private static HaxeObject mCallBack;
	public static int sampleMethod (int inputValue) {
		// A plain test hook: 3 returns 300.
		return inputValue * 100;
	}
	
	@Override  
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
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
	
	public static void pay(String serverid, String cpid, String channel, String packageName, String paramApp, String callbackUrl,
			String subject,
			int price,	
			String orderId,
			String showUrl,	
			String roleId,
			String roleName,	
			String imgSize,	
			String uri,
			HaxeObject callBack,	
			String sdkversion){
		
		Log.i(TAG," ----- call pay -----");
		// The listener receives the purchase result and forwards it to the given Haxe callback.
		CreateProductListener listener = new CreateProductListener(callBack);
		mCallBack = callBack; 
		Sanpay.purchase(mainActivity,serverid,cpid,channel,packageName,paramApp,callbackUrl,subject,price,orderId,showUrl,roleId,roleName,imgSize,uri,listener,sdkversion);
	}
	public static void retrySuccess(String order){
		// This reuses the static retryCallBack held by CreateProductListener, not mCallBack.
		Sanpay.retryOrder(CreateProductListener.retryCallBack,order);
	}
		
}
