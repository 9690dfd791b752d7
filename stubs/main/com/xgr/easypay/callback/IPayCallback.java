/*
 * Part of the EasyPay stand-in (an outside pay library that no registry serves).
 */
package com.xgr.easypay.callback;

public interface IPayCallback {
    void success();

    void failed(int code, String message);

    void cancel();
}
