/*
 * Callbacks through which a payment flow reports its outcome, hands over a retry callback, and
 * signals that detection has finished.
 */
package com.galrevex.paysdk.listener;

import com.galrevex.paysdk.controller.IRetryCallBack;

public interface IPayListener {

    public void success(String payment_type, String txnId);

    public void failed(int code, String message);

    public void cancel();

    public void retry(IRetryCallBack callBack);

    public void detectComplete();
}
