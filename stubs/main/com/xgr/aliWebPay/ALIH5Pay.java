/*
 * Part of the EasyPay stand-in: Alipay H5 opens the pay page in a browser, then answers as
 * EasyPay is set to (cancel unless a test says otherwise).
 */
package com.xgr.aliWebPay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.xgr.easypay.EasyPay;
import com.xgr.easypay.base.IPayStrategy;
import com.xgr.easypay.callback.IPayCallback;

public class ALIH5Pay implements IPayStrategy<ALIH5PayInfoImpli> {
    @Override
    public void pay(Activity activity, ALIH5PayInfoImpli payInfo, IPayCallback payCallback) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payInfo.getUrl())));
        EasyPay.answer(payCallback);
    }
}
