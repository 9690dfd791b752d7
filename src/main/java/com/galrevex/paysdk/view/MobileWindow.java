package com.galrevex.paysdk.view;

import android.app.Activity;

// SKELETON: to be written for real
public class MobileWindow {
    public synchronized void showMobileDialog(Activity activity) {
    }

    public void closeWindow() {
    }

    public void closeGotoAppPay() {
    }
}
