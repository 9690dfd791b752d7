/*
 * Part of the EasyPay stand-in (an outside pay library that no registry serves): one way to pay.
 */
package com.xgr.easypay.base;

import android.app.Activity;

import com.xgr.easypay.callback.IPayCallback;

public interface IPayStrategy<T> {
    void pay(Activity activity, T payInfo, IPayCallback payCallback);
}
