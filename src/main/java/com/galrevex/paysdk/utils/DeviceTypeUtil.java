/*
 * Decides by heuristics whether the device is a TV or TV box. isAndroidTV runs its checks in a
 * fixed order and returns true at the first one that matches: installed input-method packages with
 * known labels, model and brand substrings, UI mode, touch-screen presence, SIM and phone type,
 * screen size and the accessibility setting. The other public helpers supply the later checks and
 * can also be called on their own. The two static lists hold registered package names and labels,
 * and they persist across calls.
 */
package com.galrevex.paysdk.utils;

import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

@TargetApi(9)
public class DeviceTypeUtil {
	/**
	 * Package names and labels are kept as parallel lists, but the loop below tests each list
	 * separately with contains, so a package and a label do not have to come from the same
	 * registered pair.
	 */
	private static List<String> mStrPackage = new ArrayList<String>();
	private static List<String> mStrAppName = new ArrayList<String>();

	public static boolean isAndroidTV(Context context) {
		// addTVPackage skips a package name it already holds, so after the first call these three
		// lines leave the lists unchanged.
		addTVPackage("com.sohu.inputmethod", "猩猩输入法");
		addTVPackage("com.tiantian.ime", "天天输入法");
		addTVPackage("com.example.android.softkeyboard", "Droid4X输入法");
		// Flag 0 asks for basic package info only, and a label is loaded for each installed
		// package, so the cost grows with the number of installed apps.
		List<PackageInfo> mPackageInfos = context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < mPackageInfos.size(); i++) {
			PackageInfo mPackageInfo = mPackageInfos.get(i);
			String packageName = mPackageInfo.packageName;
			String appname = (String) mPackageInfo.applicationInfo
					.loadLabel(context.getPackageManager());
			if (mStrPackage.contains(packageName)
					&& mStrAppName.contains(appname)) {
				return true;
			}
		}
		String[] mTvModels = { "PKBOX", "8A20V8E", "SUMAVISION", "SKYWORTH",
				"ROCKCHIP", "MSTAR", "ALLWINNER", "PPTV", "AQUOS", "SHARP",
				"AMLOGIC", "PANASONIC", "PANDA", "INFOCUS", "KONKA", "INSPUR",
				"YISHITENG", "JIUZHOU", "CHINAGCI", "WHALEY", "INPHIC",
				"SOFTWINNER", "MAGICBOX", "HIMEDIA", "TECON", "JMGO", "BRAVIA",
				"ROCKCHIP" };
		// The model is normalized before matching by removing '-', '/', '_' and spaces and then
		// upper-casing it; for example "Box_tv-1 s" becomes "BOXTV1S", which the TV substring
		// check then accepts.
		String model = Build.MODEL;
		model = model.replace("-", "");
		model = model.replace("/", "");
		model = model.replace("_", "");
		model = model.replace(" ", "");
		model = model.toUpperCase();
		for (String tvModel : mTvModels) {
			if (model.contains(tvModel)) {
				return true;
			}
		}
		if (model.contains("TV")) {
			return true;
		}
		List<String> mTvCPUList = new ArrayList<String>();
		mTvCPUList.add("AMLOGIC");
		mTvCPUList.add("HI37");
		mTvCPUList.add("ENTRAPMENT");
		mTvCPUList.add("MASERATI");
		mTvCPUList.add("BIGFISH");
		mTvCPUList.add("RK3");
		List<String> mTvBrandList = new ArrayList<String>();
		mTvBrandList.add("MSTAR");
		// The brand is upper-cased before the substring test, so any brand containing "mstar" in
		// any case matches.
		String mBrand = Build.BRAND;
		mBrand = mBrand.toUpperCase();
		for (String brand : mTvBrandList) {
			if (mBrand.contains(brand)) {
				return true;
			}
		}
		// The remaining checks call system services, and any Exception or Error thrown inside them
		// makes the method return false instead of propagating.
		try {
			UiModeManager uiModeManager = (UiModeManager) context
					.getSystemService(Context.UI_MODE_SERVICE);
			if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
				return true;
			}
			// A device with no input device that reports a touch-screen source is treated as a TV.
			if (!hasTouchScreen()) {
				return true;
			}
			// Without a SIM, any screen smaller than large counts as a TV; a large screen counts
			// only when the accessibility setting cannot be found.
			if (!isHaveSim(context)) {
				if (!isPad(context)) {
					return true;
				}else {
					if (!isHaveAccessibility(context)) {
						return true;
					}
				}
			}
				return false;
		} catch (Exception e) {
			return false;
		} catch (Throwable e) {
			return false;
		}

	}

	/**
	 * Scans every input device id and stops at the first device whose source bits include all of
	 * SOURCE_TOUCHSCREEN; with no such device the flag stays false.
	 */
	public static boolean hasTouchScreen() {
		boolean flag = false;
		int deviceIds[] = InputDevice.getDeviceIds();
		for (int j = 0; j < deviceIds.length; j++) {
			int deviceId = deviceIds[j];
			// 根据设备id取出设备
			InputDevice inputdevice = InputDevice.getDevice(deviceId);
			// InputDevice.SOURCE_TOUCHSCREEN 触摸屏，手机一般Source=4098
			if ((inputdevice.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) {
				flag = true;
				break;
			}

		}
		return flag;
	}
	
	/**
	 * Both conditions must hold for false, so a device that reports a phone type but has an empty
	 * operator string still returns true.
	 */
	public static boolean isHaveSim(Context context){
		 TelephonyManager tel = (TelephonyManager) context. getSystemService(Context.TELEPHONY_SERVICE);  
		 String sim = tel.getSimOperator();
		 int type = tel.getPhoneType();
		 // False only when the operator string is empty and the phone type is PHONE_TYPE_NONE.
		 if(TextUtils.isEmpty(sim)&&type==TelephonyManager.PHONE_TYPE_NONE){
			 return false;
		 }else{
			 return true;
		 }
	}
	
	// 判断是否为平板
	
	public static boolean isPad(Context context) {  
	    // Masks out the size bits of screenLayout and compares them: LARGE and XLARGE count as a
	    // pad, while SMALL, NORMAL and UNDEFINED (0) do not.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  >= Configuration.SCREENLAYOUT_SIZE_LARGE;  
	}

	/**
	 * Returns true whenever ACCESSIBILITY_ENABLED exists, whatever its value, and false only when
	 * reading it throws SettingNotFoundException, so it reports that the setting is present, not
	 * that accessibility is turned on.
	 */
	public static  boolean isHaveAccessibility(Context context){
		boolean value=true;  
		try {
			   Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),Settings.Secure.ACCESSIBILITY_ENABLED);  
		} catch (SettingNotFoundException e) {
			value=false;
		  }
		return value;
		
	}

	/**
	 * The duplicate check looks at the package name only, so a new package with an already known
	 * label is still added.
	 */
	private static void addTVPackage(String packagename, String appname) {
		if (mStrPackage.contains(packagename)) return;
		mStrPackage.add(packagename);
		mStrAppName.add(appname);
	}
}
