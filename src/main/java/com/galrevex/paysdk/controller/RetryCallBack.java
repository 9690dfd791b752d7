/*
 * Retry callback for GalrevexAppPayment: both outcomes restart the WeChat payment on the same
 * instance, using Sanpay's main activity and window.
 */
package com.galrevex.paysdk.controller;

import com.galrevex.paysdk.Sanpay;

class RetryCallBack implements IRetryCallBack{
	GalrevexAppPayment _callBack;
	public RetryCallBack(GalrevexAppPayment callBack) {
		_callBack = callBack;
	}
	@Override
	public void retrySuccess() {
		_callBack.executePay("wxpay", Sanpay.mainActivity, Sanpay.mobileWindow);
	}

	@Override
	public void retryFail() {
		_callBack.executePay("wxpay", Sanpay.mainActivity, Sanpay.mobileWindow);
	}

}
