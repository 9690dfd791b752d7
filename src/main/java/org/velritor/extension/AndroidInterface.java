package org.velritor.extension;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AndroidInterface extends Extension {
	private static final String TAG = "AndroidInterface";

	/**
	 * The manifest's "channel" meta-data, as LoadingActivity reads it; "" when there is none.
	 */
	public static String getChannel() {
		String channel = null;
		try {
			ApplicationInfo appInfo = mainContext.getPackageManager().getApplicationInfo(mainContext.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				channel = appInfo.metaData.getString("channel");
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getChannel", e);
		}
		return channel == null ? "" : channel;
	}
}
