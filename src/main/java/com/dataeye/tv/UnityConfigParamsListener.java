/*
 * When config parameters finish updating, sends a completion message through UnityPlayer to the
 * object and method named in DCUnityConfigParams.
 */
package com.dataeye.tv;

import com.unity3d.player.UnityPlayer;

class UnityConfigParamsListener implements ConfigParamsUpdateListener {
	@Override
	public void callback() {
		UnityPlayer.UnitySendMessage(DCUnityConfigParams.unity_object,
				DCUnityConfigParams.unity_function,
				"DataeyeConfigParamsComplete");
	}
}
