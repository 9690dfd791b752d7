/*
 * Part of the EasyPay stand-in: WeChat H5 opens the pay page with its Referer header, then
 * answers as EasyPay is set to (cancel unless a test says otherwise).
 */
package com.xgr.wechatH5;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import com.xgr.easypay.EasyPay;
import com.xgr.easypay.base.IPayStrategy;
import com.xgr.easypay.callback.IPayCallback;

public class WXH5Pay implements IPayStrategy<WXH5PayInfoImpli> {
    private static WXH5Pay instance;

    public static synchronized WXH5Pay getInstance() {
        if (instance == null) {
            instance = new WXH5Pay();
        }
        return instance;
    }

    @Override
    public void pay(Activity activity, WXH5PayInfoImpli payInfo, IPayCallback payCallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payInfo.getUrl()));
        Bundle headers = new Bundle();
        headers.putString("Referer", payInfo.getReferrer());
        intent.putExtra(Browser.EXTRA_HEADERS, headers);
        activity.startActivity(intent);
        EasyPay.answer(payCallback);
    }
}
