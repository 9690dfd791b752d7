/*
 * Stand-in for the EasyPay library (Alipay and WeChat payment; a billing service, not rebuilt).
 * Each strategy opens what it is given as the real one would, but no money moves: every payment
 * answers cancel, unless a test's own call to answerSuccess or answerFailed sets the outcome of
 * the next payment.
 */
package com.xgr.easypay;

import android.app.Activity;

import com.xgr.easypay.base.IPayStrategy;
import com.xgr.easypay.callback.IPayCallback;

public class EasyPay {
    private static Integer failCode = null;
    private static String failMessage = null;
    private static boolean success = false;

    public static <T> void pay(IPayStrategy<T> payWay, Activity activity, T payInfo, IPayCallback callback) {
        payWay.pay(activity, payInfo, callback);
    }

    /** For tests: the next payment succeeds. */
    public static void answerSuccess() {
        success = true;
    }

    /** For tests: the next payment fails with this code and message. */
    public static void answerFailed(int code, String message) {
        failCode = code;
        failMessage = message;
    }

    /** Tells the callback the outcome set for this payment (cancel by default), then resets it. */
    public static void answer(IPayCallback callback) {
        boolean paid = success;
        Integer code = failCode;
        String message = failMessage;
        success = false;
        failCode = null;
        failMessage = null;
        if (paid) {
            callback.success();
        } else if (code != null) {
            callback.failed(code, message);
        } else {
            callback.cancel();
        }
    }
}
