/*
 * Bridges IPayListener to a HaxeObject. Each callback calls the object's method of the same name
 * with the callback's arguments, except retry, which passes the current order id.
 */
package org.velritor.extension;

import com.galrevex.paysdk.Sanpay;
import com.galrevex.paysdk.controller.IRetryCallBack;
import com.galrevex.paysdk.listener.IPayListener;

import org.velritor.lime.HaxeObject;

/**
 * Hands each pay event to the game's HaxeObject under the event's own name.
 */
public class CreateProductListener implements IPayListener {
	/** Kept by retry() for SanPayExtension.retrySuccess. */
	public static IRetryCallBack retryCallBack;
	private HaxeObject callBack;

	public CreateProductListener(HaxeObject callBack) {
		this.callBack = callBack;
	}

	@Override
	public void success(String payment_type, String txnId) {
		callBack.call2("success", payment_type, txnId);
	}

	@Override
	public void failed(int code, String message) {
		callBack.call2("failed", code, message);
	}

	@Override
	public void cancel() {
		callBack.call0("cancel");
	}

	@Override
	public void retry(IRetryCallBack cb) {
		// The field is static, so the latest retry callback replaces any earlier one, whichever
		// listener received it. It is stored before the game is told, so
		// SanPayExtension.retrySuccess can find it even if the game answers at once.
		retryCallBack = cb;
		callBack.call1("retry", Sanpay.payinfo.game_order);
	}

	@Override
	public void detectComplete() {
		callBack.call0("detectComplete");
	}
}
