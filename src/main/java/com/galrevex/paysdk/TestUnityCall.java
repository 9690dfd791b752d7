/*
 * Logs the given number under the "Unity" tag and does nothing else.
 */
package com.galrevex.paysdk;

import android.util.Log;

public class TestUnityCall {

    public void TestUnityCallMethod(int Ntime) {
        Log.d("Unity", "========TestUnityCallMethod " + Ntime);

    }

}
