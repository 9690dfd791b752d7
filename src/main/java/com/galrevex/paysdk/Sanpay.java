/*
 * Runs an in-app payment flow held entirely in static fields. purchase saves the activity, base
 * URL and listener, and builds payinfo from its arguments and manifest meta-data. It covers the
 * screen with a black overlay and starts a looping loading animation. It then calls detect, which
 * posts JSON to the detect endpoint on a worker thread. Depending on the reply, the flow shows a
 * failure toast, reports closed payments, tells the listener through detectComplete, or calls
 * waypay, which opens the mobile or TV window. Network calls run on worker threads and UI changes
 * are posted through runOnUiThread, so purchase must run before retryOrder or any window call.
 */
package com.galrevex.paysdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galrevex.paysdk.controller.IRetryCallBack;
import com.galrevex.paysdk.listener.IPayListener;
import com.galrevex.paysdk.utils.HttpsUtil;
import com.galrevex.paysdk.utils.Tools;
import com.galrevex.paysdk.view.DialogViewLoading;
import com.galrevex.paysdk.view.MobileWindow;
import com.galrevex.paysdk.view.TVWindow;
import com.galrevex.paysdk.vo.YiPayInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sanpay {
    /**
     * Recomputed on every purchase: true only when the manifest meta-data isTestUrl has the text
     * "istrue".
     */
    public static  Boolean isTestUrl=true;
    /**
     * Set by purchase; detect and retryOrder append the detect path to it, so it should have no
     * trailing slash.
     */
    public static String baseUrl = "";
    /**
     * Set by purchase; detect calls its detectComplete when the server answers with pivot "ext".
     */
    public static IPayListener sPayListener;
    /**
     * Null until purchase runs; every background path uses it to post back to the UI thread, get
     * the window service and show toasts.
     */
    public static Activity mainActivity = null;
    /**
     * Starts as the request data built by purchase, then is replaced by the object parsed from the
     * detect reply and again by the waypay reply.
     */
    public static YiPayInfo payinfo = null;
    public static MobileWindow mobileWindow = null;
    public static TVWindow tvWindow = null;
    /**
     * Set by changeView: "app" for the mobile window, "qrc" for the TV window.
     */
    public static String currWindow = "app";
    public static String payType = "ipaQRC";
    public static String ipaQRC = "ipaQRC";
    public static String ipaAPP = "ipaAPP";
    public static boolean isInitUI = false;//当前是否初始化窗口
    public static boolean isCompletePay = true;//当前是否完成支付，用来进行充值反馈
    private static int screenType = 0;//默认竖屏
    private static DialogViewLoading loadingView;
    /**
     * Animation frame index: updateLoading cycles it through 1..8, and dismissLoading resets it to
     * 0.
     */
    private static int imgCount = 0;
    public static Boolean clickPayBtn = false;
    static Timer timer = null;//时间轴，目前只用在进度条图片动画中
    static Timer overtimeTimer = null;//时间轴，目前只用在超时停止进度条显示
    /**
     * Shared by the black overlay and the loading view; both purchase and addLoading reassign it
     * from the same activity's window service.
     */
    private static WindowManager windowmanager;
    private static Looper loadingLooper;//进度条线程的Looper，移除进度条时退出
    private static RelativeLayout blackBG;//黑色背景 方式云闪
    public static String getBaseUrl() {
        return baseUrl;
    }


    /**
     * Returns the meta-data value as text, or "" when the key is absent or the lookup throws.
     */
    public static String getMetaDataValue(Context ctx, String name) {
        Object value = null;
        PackageManager packageManager = ctx.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                if (applicationInfo.metaData != null) {
                    // Meta-data values are typed objects, so a non-string entry, such as a boolean
                    // true, comes back through toString as "true".
                    value = applicationInfo.metaData.get(name);
                }
            }
        } catch (Exception e) {
        }
        if (value == null) {
            value = new String();
        }
        return value.toString();
    }

    /**
     * Windows are created on first use and then reused. Any value other than 1 or 2 does nothing.
     * waypay calls this on the UI thread.
     */
    public static void changeView(final int v) {
        if (v == 1) {  //横版切换到手机版
            currWindow = "app";
            if (mobileWindow == null) {
                mobileWindow = new MobileWindow();
            }
            mobileWindow.showMobileDialog(mainActivity);
        } else if (v == 2) {  //手机版切换到横版  界面
            currWindow = "qrc";
            if (tvWindow == null) {
                tvWindow = new TVWindow();
            }
            tvWindow.showMobileDialog(mainActivity);
        }
    }
    //移除黑色背景
    public static  void removeBalck(){
        // The parent check skips a view that is not attached, and nulling the field makes repeat
        // calls no-ops; several outcome paths of detect and waypay call this.
        if(blackBG !=null&& blackBG.getParent()!=null){
            windowmanager.removeView(blackBG);
            blackBG=null;
        }

    }

    //--------支付接口 start
    public static boolean purchase(Activity activity, String pid, String sign, String main_channel, String product, String params, String notifyUrl, String title, int price, String order, String addon, String holder, String player, String slots, String baseUrl, IPayListener listener, String extra) {
        isCompletePay = false;
        mainActivity = activity;
        Sanpay.baseUrl = baseUrl;
        // Read per purchase, so the manifest value decides this for every call.
        isTestUrl=getMetaDataValue(mainActivity,"isTestUrl").equals("istrue");
        // The overlay is built and added on the UI thread asynchronously; purchase goes on to
        // build payinfo and start loading without waiting for it.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                windowmanager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams windowLayoutparm = new WindowManager.LayoutParams();
                windowLayoutparm.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                windowLayoutparm.format = PixelFormat.TRANSLUCENT;
                windowLayoutparm.alpha = 1f;
                //适配刘海屏
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    windowLayoutparm.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    windowLayoutparm.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
                blackBG = new RelativeLayout(mainActivity);
                RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                blackBG.setLayoutParams(relativeLayoutParams);
                blackBG.setGravity(Gravity.CENTER);
                blackBG.setBackgroundColor(Color.BLACK);
                blackBG.setAlpha(1.0f);
                blackBG.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        |View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                windowLayoutparm.flags = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                windowLayoutparm.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                windowLayoutparm.format = PixelFormat.TRANSLUCENT;
                windowLayoutparm.alpha = 0.99f;
                // The view stays on screen until removeBalck removes it.
                windowmanager.addView(blackBG, windowLayoutparm);
            }
        });
        payinfo = new YiPayInfo();
        payinfo.sign = sign;
        payinfo.notifyUrl = notifyUrl;
        payinfo.product = product;
        payinfo.price = price;
        payinfo.pid = pid;
        payinfo.version = "1.0";
        payinfo.title = title;
        payinfo.params = params;
        payinfo.addon = addon;
        payinfo.holder = holder;
        payinfo.player = player;
        payinfo.slots = slots;
        // Device serial, brand and model go into the detect request body.
        payinfo.serial = android.os.Build.SERIAL;
        payinfo.brand = android.os.Build.BRAND;
        payinfo.model = android.os.Build.MODEL;
        payinfo.extra = extra;
        // Default used when the manifest has no accepts entry; detect later parses this text with
        // new JSONArray.
        String accepts = "['pay']";
        try {
            PackageManager packageManager = mainActivity.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(mainActivity.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                // Bundle.getString gives null when GA_CHANNEL is absent, so distrib can be null.
                payinfo.distrib = appInfo.metaData.getString("GA_CHANNEL");
                if (appInfo.metaData.getString("accepts") != null) {
                    // A manifest value such as pay,card becomes the array text ["pay","card"].
                    accepts = getAcceptsStr(appInfo.metaData.getString("accepts"));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        payinfo.channel = main_channel;
        payinfo.accepts = accepts;
        sPayListener = listener;
        // addLoading and detect each start their own thread, so the loading view and the network
        // request run concurrently.
        addLoading();
        detect();
        return false;
    }
    /**
     * Passes an empty extra, which waypay leaves out of its form body.
     */
    public static boolean purchase(Activity activity, String pid, String sign, String main_channel, String product, String params, String notifyUrl, String title, int price, String order, String addon, String holder, String player, String slots, String baseUrl, IPayListener listener) {
        return purchase(activity, pid, sign, main_channel, product, params, notifyUrl, title, price, order, addon, holder, player, slots, baseUrl, listener, "");
    }

    /**
     * Builds JSON array text by quoting each comma-separated item without trimming; "a, b" gives
     * ["a"," b"]. Afterwards every backslash is stripped from the result.
     */
    private static String getAcceptsStr(String str) {
        String[] list = str.split(",");
        String jsonStr = "[";
        for (int i = 0; i < list.length; i++) {
            jsonStr += "\"" + list[i] + "\"";
            if (i < list.length - 1) {
                jsonStr += ",";
            }
        }
        jsonStr += "]";
        jsonStr = jsonStr.replace("\\", "");
        return jsonStr;
    }
    /**
     * The loading view lives on a dedicated Looper thread, is animated by a 100 ms timer, and is
     * removed by dismissLoading after at most 5000 ms.
     */
    protected static void addLoading() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The window view is added from this thread, so the thread needs a Looper; loop()
                // keeps it serving the view until dismissLoading quits it.
                Looper.prepare();
                // Saved so dismissLoading can quit this loop and let the thread end.
                loadingLooper = Looper.myLooper();
                windowmanager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams windowLayoutparm = new WindowManager.LayoutParams();
                windowLayoutparm.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                windowLayoutparm.format = PixelFormat.TRANSLUCENT;
                windowLayoutparm.alpha = 0.99f;
                //适配刘海屏
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    windowLayoutparm.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    windowLayoutparm.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                }
                Display display = windowmanager.getDefaultDisplay();
                loadingView = new DialogViewLoading(mainActivity, display, screenType);
                loadingView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        |View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                windowLayoutparm.flags = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                windowLayoutparm.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                windowLayoutparm.format = PixelFormat.TRANSLUCENT;
                windowLayoutparm.alpha = 0.99f;
                // Added from this thread, so the view's UI work is handled by this thread's
                // Looper.
                windowmanager.addView(loadingView, windowLayoutparm);
                Looper.loop();
            }
        }).start();
        // Starts the animation before the thread has built the view; the timer task checks
        // loadingView for null until then.
        updateLoading();
        // The 5000 ms timeout calls dismissLoading even if detect has not answered, so the spinner
        // never stays up longer than that.
        overtimeTimer = new Timer(false);
        overtimeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                dismissLoading();
            }
        }, 5000);
    }
    //进度条片刷新
    protected static void updateLoading() {
        // Cancels a previous animation timer so two timers never advance imgCount together.
        if (timer != null) timer.cancel();
        timer = new Timer(true);
        // The first tick comes after 100 ms, then one every 100 ms. imgCount goes 0→1…8, then
        // wraps to 1, so each frame shows for 100 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (loadingView != null && windowmanager != null) {
                    if (imgCount < 8)
                        imgCount++;
                    else
                        imgCount = 1;
                    loadingView.setImgCount(imgCount);
                    // postInvalidate is used because this runs on the timer thread, not the thread
                    // that owns the view.
                    loadingView.postInvalidate();
                }
            }
        }, 100, 100);
    }
    //移除进度条
    protected static void dismissLoading() {
        // Called from the UI thread and from the timeout timer. Once loadingView is null, later
        // calls skip the removal and only cancel the timers again.
        if (windowmanager != null && loadingView != null) {
            windowmanager.removeView(loadingView);
            // quitSafely ends Looper.loop in addLoading's thread once pending messages are
            // handled.
            loadingLooper.quitSafely();
            // Reset so the next loading animation starts again from frame 1.
            imgCount = 0;
            loadingView = null;
        }
        if (timer != null) {
            timer.cancel();
        }
        if (overtimeTimer != null) {
            overtimeTimer.cancel();
        }
    }

    /**
     * Depends on payinfo and mainActivity from an earlier purchase. It posts the saved order data
     * under the new order ID to the detect endpoint with a trailing slash. retrySuccess fires only
     * on a 200 reply that is not a failure and has at least one payment way. retryFail fires on a
     * non-200 reply or an IOException.
     */
    public static void retryOrder(final IRetryCallBack callBack, String orderID) {
        payinfo.game_order = orderID;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("version", payinfo.version);
                    jsonObject.put("product", payinfo.product);
                    jsonObject.put("title", payinfo.title);
                    jsonObject.put("price", payinfo.price);
                    jsonObject.put("order", payinfo.game_order);
                    jsonObject.put("slots", payinfo.slots);
                    jsonObject.put("payer", payinfo.player);
                    jsonObject.put("channel", payinfo.channel);
                    jsonObject.put("serial", payinfo.serial);
                    jsonObject.put("model", payinfo.model);
                    jsonObject.put("brand", payinfo.brand);
                    final String body = jsonObject.toString();
                    // The helper returns the connection, so the status code and body are read
                    // here.
                    HttpURLConnection response = HttpsUtil.httpsPostData(getBaseUrl() + "/trade/detect/", body);
                    if (response.getResponseCode() == 200) {
                        final InputStream in = response.getInputStream();
                        final String json = Tools.readJsonFromIoStream(in);
                        Log.i("detect", json);
                        // Tools.checkFail decides from the reply text whether the server reported
                        // an error.
                        boolean isFail = Tools.checkFail(json);
                        if (isFail) {
                            Tools.toastFailMsg(mainActivity, json);
                        } else {
                            if (payinfo == null) {
                                payinfo = new YiPayInfo();
                            }
                            // Replaces payinfo with the object that getDataFromJson returns.
                            payinfo = payinfo.getDataFromJson(json);
                            // An empty payment list is treated as payments being closed: the
                            // loading view is dismissed and a toast is shown.
                            if (payinfo.payment.size() <= 0) {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoading();
                                        Toast.makeText(mainActivity, "充值暂时关闭，请留意官方提示", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callBack.retrySuccess();
                                        dismissLoading();
                                    }
                                });
                            }
                        }
                    } else {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callBack.retryFail();
                                dismissLoading();
                            }
                        });
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callBack.retryFail();
                            dismissLoading();
                        }
                    });
                }
            }
        }).start();

    }

    private static void detect2() {
    }
    /**
     * Posts the request built from payinfo to baseUrl + "/trade/detect" and takes one of several
     * outcomes. A failure reply toasts and removes the overlay. No usable way toasts that payments
     * are closed. pivot "ext" calls the listener. Any other pivot goes on to waypay. A non-200
     * status toasts the error body.
     */
    private static void detect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("order", "");
                    jsonObject.put("addon", payinfo.addon);
                    jsonObject.put("version", payinfo.version);
                    jsonObject.put("price", payinfo.price);
                    jsonObject.put("title", payinfo.title);
                    jsonObject.put("product", payinfo.product);
                    jsonObject.put("model", payinfo.model);
                    jsonObject.put("brand", payinfo.brand);
                    jsonObject.put("serial", payinfo.serial);
                    jsonObject.put("payer", payinfo.player);
                    // Throws JSONException if accepts is not valid array text. The catch below
                    // then removes the loading view and the black overlay.
                    jsonObject.put("accepts", new JSONArray(payinfo.accepts));
                    jsonObject.put("channel", payinfo.channel);
                    jsonObject.put("distrib", payinfo.distrib);
                    jsonObject.put("holder", payinfo.holder);
                    String body = jsonObject.toString();

                        Log.i("Pay",getBaseUrl() + "/trade/detect");
                        HttpURLConnection response = HttpsUtil.httpsPostData(getBaseUrl() + "/trade/detect", body);
                        if (response.getResponseCode() == 200) {
                            InputStream in = response.getInputStream();
                            final String json = Tools.readJsonFromIoStream(in);
                            Log.i("detect", json);
                            boolean isFail = Tools.checkFail(json);
                            // This branch removes only the overlay; the loading view stays until
                            // the 5000 ms timeout dismisses it.
                            if (isFail) {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Tools.toastFailMsg(mainActivity, json);
                                        removeBalck();
                                    }
                                });
                            } else {
                                if (payinfo == null) {
                                    payinfo = new YiPayInfo();
                                }
                                // From here payinfo holds the server's values, including pivot,
                                // order and payment.
                                payinfo = payinfo.getDataFromJson(json);
                                //判断是否有聚合支付途径
                                if (!"ext".equals(payinfo.pivot) && payinfo.payment.size() <= 0) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissLoading();
                                            removeBalck();
                                            Toast.makeText(mainActivity, "充值暂时关闭，请留意官方提示", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    Thread.sleep(100);
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("tag", "正在打开支付" + payinfo.pivot + ":" + payinfo.order + ":" + payinfo.subway);
                                            // On "ext" the caller takes over: the listener is told
                                            // and the overlay removed. Otherwise waypay keeps the
                                            // overlay until it finishes or fails.
                                            if (payinfo.pivot.equals("ext")) {
                                                if (sPayListener != null) {
                                                    sPayListener.detectComplete();
                                                }
                                                removeBalck();
                                            } else {
                                                Sanpay.waypay();
                                            }
                                            dismissLoading();
                                        }
                                    });
                                }
                            }

                        } else {
                            // On a non-200 status the error stream body is shown raw as a toast.
                            InputStream errorin = response.getErrorStream();
                            final String errorjson = Tools.readJsonFromIoStream(errorin);
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mainActivity, errorjson, Toast.LENGTH_SHORT).show();
                                    dismissLoading();
                                    removeBalck();
                                }
                            });
                        }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            removeBalck();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Sends a form-encoded order request to an endpoint derived from the notify URL's host. It
     * parses the reply into payinfo and opens the window matching the returned pivot. An empty
     * reply is treated as failure.
     */
    private static void waypay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> body = new ArrayList<NameValuePair>();
                    body.add(new BasicNameValuePair("order", payinfo.order));
                    body.add(new BasicNameValuePair("_sign", payinfo.sign));
                    body.add(new BasicNameValuePair("amount", payinfo.price+""));
                    body.add(new BasicNameValuePair("distrib", payinfo.distrib));
                    body.add(new BasicNameValuePair("pid", payinfo.pid));
                    // t is the current time in epoch milliseconds.
                    body.add(new BasicNameValuePair("t", new Date().getTime()+""));
                    body.add(new BasicNameValuePair("channel", payinfo.channel));
                    // extra is sent only when it is not empty, so the shorter purchase overload
                    // never sends it.
                    if(!payinfo.extra.equals(""))body.add(new BasicNameValuePair("extra", payinfo.extra));
                    // Keep only the host of the notify URL and point it at the waypay endpoints
                    String scheme=payinfo.notifyUrl.startsWith("https://")?"https://":"http://";
                    String notify=payinfo.notifyUrl.replace(scheme,"");
                    if(notify.indexOf("/")>=0)notify=notify.substring(0,notify.indexOf("/"));
                    notify=scheme+notify+"/waypay/notify/";
                    payinfo.notifyUrl=notify;
                    String orderUrl=payinfo.notifyUrl.replace("notify","order");
                    Log.i("waypay","notifyUrl="+notify);
                    Log.i("waypay",orderUrl+body.toString());
                    String response = HttpsUtil.httpsPostDataHttpClient(orderUrl, body);
                    // An empty reply removes only the overlay; the loading view is left for the
                    // 5000 ms timeout.
                    if (response.equals("")) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                removeBalck();
                            }
                        });
                    } else {
                        if (payinfo == null) {
                            payinfo = new YiPayInfo();
                        }
                        payinfo = payinfo.getWayPayDataFromJson(response);
                        Thread.sleep(100);
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("tag", "正在打开支付" + payinfo.pivot + ":" + payinfo.order + ":" + payinfo.subway);
                                // pivot "app" opens the mobile window and "qrc" the TV window. Any
                                // other value opens nothing, but loading is still dismissed.
                                if(payinfo.pivot.equals("app")){
                                    changeView(1);
                                }else if(payinfo.pivot.equals("qrc")){
                                    changeView(2);
                                }
                                dismissLoading();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
