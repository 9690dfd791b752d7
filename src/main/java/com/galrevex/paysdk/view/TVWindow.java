/*
 * Shows a full-screen payment overlay on top of an activity and tears it down again.
 * showMobileDialog records the activity and derives scale ratios. Then, on the UI thread, it
 * inflates the layout, adds it through WindowManager and calls initComponent. initComponent fills
 * title, price and note from Sanpay.payinfo, wires the change and close controls and hands the QR
 * views to a GalrevexTVpayment. Every close path goes through closeWindow, which resets shared
 * static state on Sanpay, closes the mobile window if present, destroys the payment controller and
 * detaches the view; each close path also calls Sanpay.sPayListener.cancel when a listener is set.
 */
package com.galrevex.paysdk.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrevex.paysdk.Sanpay;
import com.galrevex.paysdk.controller.GalrevexTVpayment;
import com.xgr.easypay.demo.R;

public class TVWindow {
    private WindowManager.LayoutParams windowLayoutparm;
    private WindowManager windowManager;
    private GalrevexTVpayment galrevexTVpayment;
    private View payView;
    private ImageView retryImage;
    private Activity mactivity;
    private ImageButton wcpaybtn;

    private int TITLE_HEIGHT = 80;
    private int BTN_ITEM_HEIGHT = 160;
    private int BTN_WIDTH = 160;
    /**
     * Scale factors of the screen against a 1920x1080 design; they stay 1.0 until initViewSize
     * sets them.
     */
    private float ratio_x;
    private float ratioPor_x;
    private final int DEFAULT_Y = 1080;
    private final int DEFAULT_X = 1920;
    private float ratio_y;
    private boolean isFirstPortrait;

    public TVWindow() {
        ratio_x = 1.0f;
        ratio_y = 1.0f;
        isFirstPortrait = false;
        payView = null;
        windowManager = null;
        retryImage = null;
        wcpaybtn = null;
    }

    /**
     * 创建一个悬浮view
     */
    public synchronized void showMobileDialog(Activity activity) {
        // The lock covers only this method body; the posted Runnable runs later on the UI thread,
        // outside it.
        mactivity = activity;
        windowLayoutparm = new WindowManager.LayoutParams();
        // Runs on the caller's thread before the Runnable is posted, so the ratios are ready when
        // the view is built.
        initViewSize();
        mactivity.runOnUiThread(new Runnable() {
            @TargetApi(28)
            @Override
            public void run() {
                windowManager = (WindowManager) mactivity.getSystemService(Context.WINDOW_SERVICE);
                // A view from an earlier call that is still attached is removed first, so repeated
                // calls replace the overlay rather than stacking a second one.
                if (payView != null && payView.getParent() != null) {
                    windowManager.removeView(payView);
                    payView = null;
                }
                payView = View.inflate(mactivity, R.layout.tvwindow, null);
                // Focus lets the view receive remote-control keys, including BACK, through the
                // listener below.
                payView.setFocusable(true);
                payView.setFocusableInTouchMode(true);
                payView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);       //需要全屏遮盖系统底部栏的代码
                payView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                        // Only the ACTION_DOWN of BACK is acted on, and it is consumed even when
                        // the view is already detached; other keys return false and reach the
                        // focused children.
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            Log.i("easypay", "tv payView keyCode" + keyCode);
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (payView != null && payView.getParent() != null) {
                                    closeWindow();
                                    if (Sanpay.sPayListener != null) {
                                        Sanpay.sPayListener.cancel();
                                    }
                                }
                                return true;
                            }
                        }
                        return false;
                    }
                });
                windowLayoutparm.flags = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                windowLayoutparm.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                windowLayoutparm.format= PixelFormat.TRANSLUCENT;  // 背景设置为透明
                windowLayoutparm.alpha = 0.99f;
                // The windowManager stored above is the one closeWindow later uses to remove this
                // view.
                windowManager.addView(payView, windowLayoutparm);

                // Runs after addView and on the UI thread, because it looks up children of the
                // freshly inflated payView.
                initComponent();
            }

        });
    }

    /*
     * 初始化控件
     */
    public void initComponent() {
        //commodity description
        TextView pay_des = payView.findViewById(R.id.pay_des);
        pay_des.setText(Sanpay.payinfo.title);
        //price
        TextView pay_price = payView.findViewById(R.id.pay_price);
        // Multiplies the integer price by 0.01, so 100 shows as "1.0元"; the double is printed with
        // Java's default formatting.
        double price=Sanpay.payinfo.price*0.01;
        pay_price.setText(price+"元");
        //set qrc help text
        TextView helptext = payView.findViewById(R.id.helptext);
        // Expects the setting map to hold a "note" entry.
        helptext.setText(Sanpay.payinfo.setting.get("note").toString());
        //change
        Button changeBtn = payView.findViewById(R.id.changeBtn);
        changeBtn.setFocusable(true);
        changeBtn.setFocusableInTouchMode(true);
        // Gives the change button first focus so D-pad navigation starts there.
        changeBtn.requestFocus(changeBtn.getId());
        // Acts on ACTION_UP only, but returns true for every touch event, so the button's own
        // click handling never sees them.
        changeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.i("easypay", "changeBtn onTouch: ");
                    Sanpay.changeView(1);
                }
                return true;
            }
        });

        changeBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i("easypay", "changeBtn .onFocusChange" + hasFocus);
            }
        });
        // For any action other than ACTION_UP, center or Enter on ACTION_DOWN switches the view.
        // Escape, Back, Select or any code in CODE closes the window, cancels and shows a toast.
        // Only these cases return true.
        changeBtn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean b=false;
                Log.i("easypay", "changeBtn keyCode: ");
                if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
                    if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) {
                        // ACTION_MULTIPLE also passes the outer test and is ignored here.
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            Sanpay.changeView(1);
                            b=true;
                        }
                    } else if (KeyEvent.KEYCODE_ESCAPE == keyCode
                        || KeyEvent.KEYCODE_BACK == keyCode
                        || KeyEvent.KEYCODE_BUTTON_SELECT == keyCode
                        || hasScanCode(keyCode)) {
                        Log.i("easypay", "changeBtn keyCode: " + keyCode);
                        // Skips the close, cancel and toast when the overlay is already detached.
                        if (payView != null && payView.getParent() != null) {
                            closeWindow();
                            if (Sanpay.sPayListener != null) {
                                Sanpay.sPayListener.cancel();
                            }
                            Toast.makeText(mactivity, "支付关闭", Toast.LENGTH_SHORT).show();
                        }
                        b=true;
                    }

                }
                return b;
            }
        });
        Button btnClose = payView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the key paths, this closes and cancels without checking that the view is
                // attached.
                closeWindow();
                if (Sanpay.sPayListener != null) {
                    Sanpay.sPayListener.cancel();
                }
                Toast.makeText(mactivity, "支付关闭", Toast.LENGTH_SHORT).show();

            }
        });
        btnClose.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Full opacity marks the focused close button; 0.7 dims it when focus moves away.
                if (hasFocus) {
                    btnClose.setAlpha(1f);
                } else {
                    btnClose.setAlpha(0.7f);
                }
            }
        });

        //qrc
        TextView qrcText = payView.findViewById(R.id.qrctext);
        ImageView qrcImage = payView.findViewById(R.id.qrcImage);
        // Created once per shown window; closeWindow clears it, so the next show builds a fresh
        // controller.
        if (galrevexTVpayment == null) {
            galrevexTVpayment = new GalrevexTVpayment();
        }
        // Hands the QR image and text views and this window to the controller.
        galrevexTVpayment.executePay("ipnqrc", mactivity, qrcImage, qrcText, this);
    }

    /**
     * Hides the retry image, then moves focus to the pay button.
     */
    public void retrySuccess() {
        invisibleRetryImage();
        wcpaybtn.requestFocus(wcpaybtn.getId());
    }

    public void showRetryImage() {
        // Showing the retry image also makes it focusable so the remote can select it;
        // invisibleRetryImage reverses both.
        retryImage.setVisibility(View.VISIBLE);
        retryImage.setFocusable(true);
        retryImage.setFocusableInTouchMode(true);
    }

    public void invisibleRetryImage() {
        retryImage.setVisibility(View.INVISIBLE);
        retryImage.setFocusable(false);
        retryImage.setFocusableInTouchMode(false);
    }

    public void clearWXBitmap() {
        // Does nothing after closeWindow, since that sets the controller to null.
        if (galrevexTVpayment != null) {
            galrevexTVpayment.clearWXBitmap();
        }
    }

    /**
     * 关闭支付窗口
     */
    public void closeWindow() {
        // Resets the shared Sanpay flags and drops Sanpay's reference to this window before any
        // teardown.
        Sanpay.removeBalck();
        Sanpay.isInitUI = false;
        Sanpay.isCompletePay = true;
        Sanpay.tvWindow = null;
        // Also closes the mobile window when one exists, so both overlays go away together.
        if (Sanpay.mobileWindow != null) {
            Sanpay.mobileWindow.closeWindow();
        }
        if (galrevexTVpayment != null) {
            galrevexTVpayment.destroy();
        }
        // removeView runs only while payView is attached; a second closeWindow finds payView null
        // and skips both view steps.
        if (payView != null && payView.getParent() != null) {
            windowManager.removeView(payView);
        }
        if (payView != null) {
            payView.destroyDrawingCache();
            payView.removeCallbacks(null);
        }
        // Clearing both fields lets a later showMobileDialog start from scratch.
        payView = null;
        galrevexTVpayment = null;
    }

    /**
     * Extra key codes that close the window; 296 appears twice, which changes nothing since the
     * lookup only asks whether any entry matches.
     */
    private static int[] CODE = { 1, 266, 288, 294, 296, 306, 310, 312, 314, 316, 158, 296 };

    /**
     * Scans the whole array without stopping early and reports true if any entry equals the
     * argument.
     */
    private boolean hasScanCode(int scancode) {
        boolean hasScanCode = false;
        for (int i = 0; i < CODE.length; i++) {
            if (scancode == CODE[i]) {
                hasScanCode = true;
            }
        }
        return hasScanCode;
    }

    private void initViewSize() {
        DisplayMetrics dm = mactivity.getResources().getDisplayMetrics();
        final Configuration mConfiguration = mactivity.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        // Landscape is compared against 1920x1080 and portrait against 1080x1920, so a 1080x1920
        // portrait screen gives ratio_x and ratio_y 1.0 and ratioPor_x 0.5625. Other orientation
        // values leave the previous ratios.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            isFirstPortrait = false;
            ratio_x = dm.widthPixels / 1920f;
            ratio_y = dm.heightPixels / 1080f;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            isFirstPortrait = true;
            ratio_x = dm.widthPixels / 1080f;
            ratio_y = dm.heightPixels / 1920f;
            ratioPor_x = dm.widthPixels / 1920f;
        }
    }
}
