package com.galrevex.paysdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galrevex.paysdk.Sanpay;
import com.galrevex.paysdk.controller.GalrevexAppPayment;
import com.galrevex.paysdk.utils.DrawableUtils;
import com.galrevex.paysdk.utils.Tools;
import com.galrevex.paysdk.utils.UITools;

/**
 * Phone payment overlay, built in code and added straight to the activity's WindowManager like
 * TVWindow: title, price, Alipay and WeChat H5, the status check, the switch to the QR window and
 * close. Closing it also closes the QR window and resets the shared payment state held in Sanpay.
 */
public class MobileWindow {
    private WindowManager windowManager;
    private View payView;
    private Activity mactivity;
    /**
     * Created by the first Alipay or WeChat press and kept until closeWindow, so the status check
     * queries through the payment that set its activity.
     */
    private GalrevexAppPayment galrevexAppPayment;

    /**
     * 创建一个悬浮view
     */
    public synchronized void showMobileDialog(Activity activity) {
        mactivity = activity;
        mactivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                windowManager = (WindowManager) mactivity.getSystemService(Context.WINDOW_SERVICE);
                // A previous overlay that is still attached is removed first, as in TVWindow.
                if (payView != null && payView.getParent() != null) {
                    windowManager.removeView(payView);
                }
                payView = createView();
                WindowManager.LayoutParams windowLayoutparm = new WindowManager.LayoutParams();
                windowLayoutparm.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                windowLayoutparm.format = PixelFormat.TRANSLUCENT;
                windowLayoutparm.alpha = 0.99f;
                windowManager.addView(payView, windowLayoutparm);
                payView.requestFocus();
            }
        });
    }

    private View createView() {
        LinearLayout view = new LinearLayout(mactivity) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back closes with cancel whichever child has focus; only the key down acts.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && getParent() != null) {
                        closeGotoAppPay();
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(0xFF202030);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        int wrap = LinearLayout.LayoutParams.WRAP_CONTENT;
        view.addView(UITools.createTextView(mactivity, wrap, wrap, -1000, Gravity.CENTER,
                Sanpay.payinfo.title, Color.WHITE, TypedValue.COMPLEX_UNIT_SP, 22));
        // price is kept in hundredths of a yuan, as in TVWindow.
        double price = Sanpay.payinfo.price * 0.01;
        view.addView(UITools.createTextView(mactivity, wrap, wrap, -1000, Gravity.CENTER,
                price + "元", 0xFFFFD040, TypedValue.COMPLEX_UNIT_SP, 20));
        addButton(view, "支付宝支付", 0xFF1677FF, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPay("alipay");
            }
        });
        addButton(view, "微信支付", 0xFF068A44, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPay("wxpay");
            }
        });
        addButton(view, "我已完成支付", 0xFF505068, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GalrevexAppPayment.orderStatus needs the activity that executePay stores.
                if (galrevexAppPayment == null) {
                    Toast.makeText(mactivity, "请先选择支付方式", Toast.LENGTH_SHORT).show();
                } else {
                    galrevexAppPayment.orderStatus();
                }
            }
        });
        addButton(view, "扫码支付", 0xFF505068, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sanpay.changeView(2);
            }
        });
        addButton(view, "关闭", 0xFF505068, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeGotoAppPay();
                Toast.makeText(mactivity, "支付关闭", Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    private void addButton(LinearLayout parent, String text, int color, View.OnClickListener listener) {
        DisplayMetrics dm = mactivity.getResources().getDisplayMetrics();
        Button button = new Button(mactivity);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Focused or pressed turns orange, so a remote shows where it is.
        int radius = (int) (8 * dm.density);
        button.setBackground(DrawableUtils.createSelector(Tools.getRoundRectDrawable(radius, color, true, 0),
                Tools.getRoundRectDrawable(radius, 0xFFC05A00, true, 0)));
        button.setFocusable(true);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Math.min(dm.widthPixels, dm.heightPixels) * 2 / 3, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (12 * dm.density);
        parent.addView(button, lp);
    }

    private void startPay(String type) {
        if (galrevexAppPayment == null) {
            galrevexAppPayment = new GalrevexAppPayment();
        }
        galrevexAppPayment.executePay(type, mactivity, this);
    }

    /**
     * 关闭支付窗口. Safe to call twice; like TVWindow.closeWindow it may run off the UI thread.
     * Sanpay.mobileWindow stays set, since callers reach this through it without a null check.
     */
    public void closeWindow() {
        Sanpay.removeBalck();
        Sanpay.isInitUI = false;
        Sanpay.isCompletePay = true;
        if (payView != null && payView.getParent() != null) {
            windowManager.removeView(payView);
        }
        payView = null;
        galrevexAppPayment = null;
        // After a switch the QR window lies under this one. TVWindow.closeWindow clears
        // Sanpay.tvWindow before it calls back here, so the calls end there.
        if (Sanpay.tvWindow != null) {
            Sanpay.tvWindow.closeWindow();
        }
    }

    /**
     * Closes the window and reports cancel; also the 'no Alipay app' dialog's cancel.
     */
    public void closeGotoAppPay() {
        closeWindow();
        if (Sanpay.sPayListener != null) {
            Sanpay.sPayListener.cancel();
        }
    }
}
