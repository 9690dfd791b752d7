/*
 * Connects Umeng game analytics to the activity lifecycle and lets the Haxe side report game
 * events. onCreate sets the game scenario and starts UMGameAgent, while pause, resume and destroy
 * are forwarded with mainContext. Each static bridge method logs through LogUtil and then passes
 * its arguments to UMGameAgent.
 */
package org.velritor.extension;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

public class YouMengSDK extends Extension {
	
	/**
	 * Despite its name, true turns logging on: LogUtil writes only while this is true. It is
	 * public, so other code can change it at runtime.
	 */
	public static boolean logOff = true;
	
	public static int sampleMethod (int inputValue) {
		return inputValue * 100;
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The scenario type is set before init so that the agent starts in game mode.
		MobclickAgent.setScenarioType(mainContext, MobclickAgent.EScenarioType.E_UM_GAME);
		UMGameAgent.init(mainContext);
	}
	
	@Override
	public void onPause() {
		UMGameAgent.onPause(mainContext);
	}

	@Override
	public void onRestart() {		
	}

	@Override
	public void onResume() {
		UMGameAgent.onResume(mainContext);
	}

	@Override
	public void onStart() {
	}
	@Override
	public void onStop() {	
	}
	@Override
	public void onDestroy() {
		// onKillProcess is called when the activity is destroyed, so the agent can save its data
		// before the process ends.
		UMGameAgent.onKillProcess(mainContext);
	}
	
    public static void UMGameAgent_onProfileSignIn(String userid) {
    	LogUtil("umeng"," UMGameAgent.onProfileSignI"+userid);
    	UMGameAgent.onProfileSignIn(userid);
    }
    
    public static void UMGameAgent_onProfileSignOff() {
    	LogUtil("umeng","UMGameAgent.onProfileSignOff");
    	UMGameAgent.onProfileSignOff();
    }
    
    public static void UMGameAgent_PlayerLevel(int level) {
    	LogUtil("umeng","UMGameAgent_PlayerLevel:"+level);
    	UMGameAgent.setPlayerLevel(level);
    }
    
    public static void UMGameAgent_buy(String itemid, int quantity, int cost) {
    	LogUtil("umeng","UMGameAgent_buy:itemId:"+itemid+" number:"+quantity+" price:"+cost);
    	UMGameAgent.buy(itemid, quantity, cost);
	}   
	
	/**
	 * All five values are forwarded unchanged, including the numeric pay channel and order id.
	 */
	public static void UMGameAgent_exchange_jni(int currencyamount,String currencytype,int virtualcurrencyamount,int paychannel,String orderId) {
		LogUtil("umeng","UMGameAgent_exchange:currencyAmount:"+currencyamount+" currencyType:"+currencytype+" virtualAmount:"+virtualcurrencyamount+"channel:"+paychannel+"orderId"+orderId);
    	UMGameAgent.exchange(currencyamount, currencytype, virtualcurrencyamount, paychannel, orderId);
	}
	
    public static void UMGameAgent_use(String item, int quantity, String cost) {
		LogUtil("umeng","UMGameAgent_use:item="+item+",number="+quantity+",price="+cost);
		// The price arrives as text: "1.5" becomes 1.5, while non-numeric text such as "abc"
		// throws NumberFormatException before any event is sent.
		Double price = Double.parseDouble(cost);
	    UMGameAgent.use(item, quantity, price);
	}
    
    public static void UMGameAgent_bonus(String item, int quantity, String price, int trigger) {
    	LogUtil("umeng","UMGameAgent_bonus:item ="+item+",num="+quantity+",price="+price+",trigger="+trigger);
    	// The same parsing rule applies as in UMGameAgent_use; the boxed value is unwrapped for
    	// the bonus call.
    	Double p = Double.parseDouble(price);
        UMGameAgent.bonus(item, quantity, p.doubleValue(), trigger);
    }
	
	public static void startLevel(String level) {
		UMGameAgent.startLevel(level);
	}
	
	public static void finishLevel(String level) {
		UMGameAgent.finishLevel(level);
	}
	
	public static void failLevel(String level) {
		UMGameAgent.failLevel(level);
	}
	
	public static void setTraceSleepTime(boolean enable) {
		UMGameAgent.setTraceSleepTime(enable);
	}

	 /**
	  * All bridge logging goes through here, so setting logOff to false silences it without
	  * changing the calls.
	  */
	 public static void LogUtil(String tag,String str){
	    	if( logOff){
	    		Log.i(tag,str);
	    	}
	    	
	    }
	
}
