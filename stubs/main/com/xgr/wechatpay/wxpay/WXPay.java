/*
 * Part of the EasyPay stand-in: native WeChat pay needs the WeChat app, which is not here, so it
 * only answers as EasyPay is set to (cancel unless a test says otherwise).
 */
package com.xgr.wechatpay.wxpay;

import android.app.Activity;

import com.xgr.easypay.EasyPay;
import com.xgr.easypay.base.IPayStrategy;
import com.xgr.easypay.callback.IPayCallback;

public class WXPay implements IPayStrategy<WXPayInfoImpli> {
    private static WXPay instance;

    public static synchronized WXPay getInstance() {
        if (instance == null) {
            instance = new WXPay();
        }
        return instance;
    }

    @Override
    public void pay(Activity activity, WXPayInfoImpli payInfo, IPayCallback payCallback) {
        EasyPay.answer(payCallback);
    }
}
