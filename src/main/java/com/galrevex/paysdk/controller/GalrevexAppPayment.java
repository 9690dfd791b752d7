/*
 * Starts app-side payments for the order in Sanpay.payinfo and reports the outcome to
 * Sanpay.sPayListener. executePay stores the activity and window, then runs alipay or wxpay. Each
 * posts the order, notify URL and extra params from a worker thread, checks the reply through
 * Tools, and hands a good reply on the UI thread to an H5 payer driven by EasyPay. That payer's
 * callbacks toast, close Sanpay.mobileWindow and call the listener. orderStatus asks the server
 * separately for the order's current status, and executePay also switches Sanpay.payType, which is
 * shared with the TV flow.
 */
package com.galrevex.paysdk.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.galrevex.paysdk.Sanpay;
import com.galrevex.paysdk.utils.HttpsUtil;
import com.galrevex.paysdk.utils.Tools;
import com.galrevex.paysdk.view.MobileWindow;
import com.galrevex.paysdk.vo.YiPayInfo;
import com.xgr.aliWebPay.ALIH5Pay;
import com.xgr.aliWebPay.ALIH5PayInfoImpli;
import com.xgr.easypay.EasyPay;
import com.xgr.easypay.callback.IPayCallback;
import com.xgr.wechatH5.WXH5Pay;
import com.xgr.wechatH5.WXH5PayInfoImpli;
import com.xgr.wechatpay.wxpay.WXPay;
import com.xgr.wechatpay.wxpay.WXPayInfoImpli;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GalrevexAppPayment {
    /**
     * Set only by executePay. Every worker thread posts its UI work through it, and EasyPay
     * receives it as the paying activity.
     */
    private Activity mactivity;
    /**
     * Stored by executePay, but the H5 payment callbacks close Sanpay.mobileWindow rather than
     * this field.
     */
    private MobileWindow mobileWindow;

    /**
     * Queries the server once for the current order. mactivity is set only in executePay, so that
     * must run first. A parsed status reaches the listener on the UI thread, but fail and non-200
     * replies call cancel on this worker thread, and so do a network error and an unreadable
     * reply, with no toast.
     */
    public void orderStatus() {
        final YiPayInfo info = Sanpay.payinfo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("order", info.game_order);

                    final String body = jsonObject.toString();
                    HttpURLConnection response = HttpsUtil.httpsPostData(Sanpay.getBaseUrl() + "/trade/status", body);
                    Log.i("easypay::orderStatus", body);
                    // Only a 200 reply is parsed as a status; any other code reads the error
                    // stream and toasts its raw text.
                    if (response.getResponseCode() == 200) {
                        InputStream in = response.getInputStream();
                        final String json = Tools.readJsonFromIoStream(in);
                        Log.i("easypay::orderStatus", json);

                        // On a fail reply the server's message field is toasted on the UI thread,
                        // while cancel runs here at once without waiting for that toast.
                        boolean isFail = Tools.checkFail(json);

                        if (isFail) {
                            mactivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject respJson = new JSONObject(json);
                                        toast(respJson.getString("message"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            if (Sanpay.sPayListener != null)
                                Sanpay.sPayListener.cancel();
                        } else {
                            JSONObject respJson = new JSONObject(json);
                            // getInt throws JSONException when status is missing, which lands in
                            // the catch below and cancels.
                            int status = respJson.getInt("status");

                            // Status 2 is the only value treated as paid. For example, status 1
                            // toasts the not-successful text and cancels.
                            if (status == 2) {
                                mactivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast("支付成功");
                                        if (Sanpay.sPayListener != null)
                                            Sanpay.sPayListener.success(info.product, info.game_order);
                                    }
                                });
                            } else {
                                mactivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast("支付未成功");
                                        if (Sanpay.sPayListener != null)
                                            Sanpay.sPayListener.cancel();
                                    }
                                });
                            }
                        }
                        // Reached after every 200 reply, fail or not, so the window is closed
                        // while the posted toasts may still be pending.
                        Sanpay.mobileWindow.closeWindow();
                    } else {
                        InputStream errorin = response.getErrorStream();
                        final String errorjson = Tools.readJsonFromIoStream(errorin);
                        mactivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast(errorjson);
                            }
                        });
                        if (Sanpay.sPayListener != null)
                            Sanpay.sPayListener.cancel();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (Sanpay.sPayListener != null)
                        Sanpay.sPayListener.cancel();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (Sanpay.sPayListener != null)
                        Sanpay.sPayListener.cancel();
                }
            }
        }).start();
    }

    /**
     * Calling it again replaces the stored activity and window for every later callback. Each pay
     * method returns as soon as its thread starts, so payType changes before the server replies. A
     * type other than alipay or wxpay only changes payType.
     */
    public void executePay(String type, Activity activity, MobileWindow window) {
        mactivity = activity;
        mobileWindow = window;
        if ("alipay".equals(type))
            alipay();
        else if ("wxpay".equals(type)) {
            wxpay();
            // Only on the wxpay path: asks Sanpay.tvWindow, when one is set, to drop its WeChat
            // bitmap.
            if (Sanpay.tvWindow != null)
                Sanpay.tvWindow.clearWXBitmap();
        }
        // GalrevexTVpayment's poll reports success only while payType is ipaQRC, so switching to
        // ipaAPP silences that path.
        Sanpay.payType = Sanpay.ipaAPP;


    }

    /**
     * Posts a body such as {"order":…,"notify":…,"extra":…} built from Sanpay.payinfo to
     * /trade/pay/ipnaph5 on a new thread. A fail reply goes to Tools.toastFailMsg, a good one goes
     * to callalih5pay on the UI thread, and a non-200 reply is toasted raw. Thrown exceptions are
     * only printed, and this method itself never calls the listener.
     */
    private void alipay() {
        final YiPayInfo info = Sanpay.payinfo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("order", info.game_order);
                    jsonObject.put("notify", info.notifyUrl);
                    jsonObject.put("extra", info.params);

                    final String body = jsonObject.toString();
                    HttpURLConnection response = HttpsUtil.httpsPostData(Sanpay.getBaseUrl() + "/trade/pay/ipnaph5", body);

                    if (response.getResponseCode() == 200) {
                        InputStream in = response.getInputStream();
                        final String json = Tools.readJsonFromIoStream(in);
                        Log.i("easypay::alipay", json);

                        boolean isFail = Tools.checkFail(json);
                        if (isFail) {
                            Tools.toastFailMsg(mactivity, json);
                        } else
                            mactivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callalih5pay(json);
                                }
                            });
                    } else {
                        InputStream errorin = response.getErrorStream();
                        final String errorjson = Tools.readJsonFromIoStream(errorin);
                        mactivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast(errorjson);
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void callalih5pay(String resp) {
        // info keeps the YiPayInfo object present now, so the callbacks report this payment's
        // product and order even if Sanpay.payinfo is reassigned later.
        final YiPayInfo info = Sanpay.payinfo;
        try {
            JSONObject respJson = new JSONObject(resp);
            // Expects a reply shaped {"context":{"tn":"<pay url>"}}. A missing context or tn
            // throws before EasyPay runs, and the catch only prints, so the user sees nothing.
            JSONObject contextJson = respJson.getJSONObject("context");
            ALIH5Pay aliPay = new ALIH5Pay();
            ALIH5PayInfoImpli alipayInfoImpli = new ALIH5PayInfoImpli();
            String url = contextJson.getString("tn");
            alipayInfoImpli.setUrl(url);
            EasyPay.pay(aliPay, mactivity, alipayInfoImpli, new IPayCallback() {
                @Override
                public void success() {
                    toast("支付成功");
                    Sanpay.mobileWindow.closeWindow();
                    if (Sanpay.sPayListener != null)
                        Sanpay.sPayListener.success(info.product, info.game_order);
                }

                @Override
                public void failed(int code, String message) {
                    toast("支付失败");
                    Sanpay.mobileWindow.closeWindow();
                    if (Sanpay.sPayListener != null)
                        Sanpay.sPayListener.failed(code, message);
                }

                // Cancel only toasts: the window stays open and the listener is not told.
                @Override
                public void cancel() {
                    toast("支付取消");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void callalipay(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            mactivity.startActivity(intent);
        } catch (Exception e) {
            new AlertDialog.Builder(mactivity)
                    .setMessage("未检测到支付宝客户端，请安装后重试。")
                    .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri alipayUrl = Uri.parse("https://d.alipay.com");
                            mactivity.startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Sanpay.mobileWindow.closeGotoAppPay();
                }
            }).show();
        }
    }

    /**
     * Same flow as alipay, but against /trade/pay/ipnwxh5, and the result goes to callwxh5pay. A
     * reply whose result is retry goes to the listener's retry instead, whose callback pays again.
     */
    private void wxpay() {
        final YiPayInfo info = Sanpay.payinfo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("order", info.game_order);
                    jsonObject.put("notify", info.notifyUrl);
                    jsonObject.put("extra", info.params);

                    final String body = jsonObject.toString();
                    HttpURLConnection response = HttpsUtil.httpsPostData(Sanpay.getBaseUrl() + "/trade/pay/ipnwxh5", body);

                    if (response.getResponseCode() == 200) {
                        InputStream in = response.getInputStream();
                        final String json = Tools.readJsonFromIoStream(in);
                        Log.i("easypay::wcpay", json);

                        boolean isFail = Tools.checkFail(json);
                        if (isFail) {
                            Tools.toastFailMsg(mactivity, json);
                        } else if (Tools.checkretry(json)) {
                            // The callback wraps this same instance. Both of its outcomes call
                            // executePay("wxpay") again with Sanpay.mainActivity and
                            // Sanpay.mobileWindow, not the activity and window stored here.
                            Sanpay.sPayListener.retry(new RetryCallBack(GalrevexAppPayment.this));
                        } else
                            mactivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callwxh5pay(json);
                                }
                            });
                    } else {
                        InputStream errorin = response.getErrorStream();
                        final String errorjson = Tools.readJsonFromIoStream(errorin);
                        mactivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast(errorjson);
                            }
                        });
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void callwxh5pay(String resp) {
        final YiPayInfo info = Sanpay.payinfo;
        try {
            JSONObject respJson = new JSONObject(resp);
            JSONObject contextJson = respJson.getJSONObject("context");
            WXH5Pay wxPay = WXH5Pay.getInstance();
            WXH5PayInfoImpli wxPayInfoImpli = new WXH5PayInfoImpli();
            // Same reply shape as callalih5pay. The base URL is also passed on as the referrer for
            // the WeChat H5 page.
            wxPayInfoImpli.setReferrer(Sanpay.getBaseUrl());
            wxPayInfoImpli.setUrl(contextJson.getString("tn"));
            EasyPay.pay(wxPay, mactivity, wxPayInfoImpli, new IPayCallback() {
                @Override
                public void success() {
                    toast("支付成功");
                    Sanpay.mobileWindow.closeWindow();
                    if (Sanpay.sPayListener != null)
                        Sanpay.sPayListener.success(info.product, info.game_order);
                }

                @Override
                public void failed(int code, String message) {
                    toast("支付失败::" + code + "::" + message);
                    // For code 1000 the failure is only logged after the toast: the window stays
                    // open and the listener is not told. Any other code closes the window and
                    // forwards code and message. For code 1000 with message m, the toast text is
                    // the failure prefix followed by ::1000::m.
                    if (code == 1000) {
                        Log.i("easypay::callwxpay", message);
                    } else {
                        Sanpay.mobileWindow.closeWindow();
                        if (Sanpay.sPayListener != null)
                            Sanpay.sPayListener.failed(code, message);
                    }
                }

                @Override
                public void cancel() {
                    toast("支付取消");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void callwxpay(String resp) {
        final YiPayInfo info = Sanpay.payinfo;
        try {
            JSONObject respJson = new JSONObject(resp);
            JSONObject contextJson = respJson.getJSONObject("context");
            JSONObject dataJson = respJson.getJSONObject("tn");
            WXPay wxPay = WXPay.getInstance();
            WXPayInfoImpli wxPayInfoImpli = new WXPayInfoImpli();
            wxPayInfoImpli.setTimestamp(dataJson.getString("timestamp"));
            wxPayInfoImpli.setSign(dataJson.getString("sign"));
            wxPayInfoImpli.setPrepayId(dataJson.getString("prepayid"));
            wxPayInfoImpli.setPartnerid(dataJson.getString("partnerid"));
            wxPayInfoImpli.setAppid(dataJson.getString("appid"));
            wxPayInfoImpli.setNonceStr(dataJson.getString("noncestr"));
            wxPayInfoImpli.setPackageValue(dataJson.getString("package"));
            EasyPay.pay(wxPay, mactivity, wxPayInfoImpli, new IPayCallback() {
                @Override
                public void success() {
                    toast("支付成功");
                    mobileWindow.closeWindow();
                    if (Sanpay.sPayListener != null)
                        Sanpay.sPayListener.success(info.product, info.game_order);
                }

                @Override
                public void failed(int code, String message) {
                    toast("支付失败::" + code + "::" + message);
                    if (code == 1000) {
                        Log.i("easypay::callwxpay", message);
                    } else {
                        mobileWindow.closeWindow();
                        if (Sanpay.sPayListener != null)
                            Sanpay.sPayListener.failed(code, message);
                    }
                }

                @Override
                public void cancel() {
                    toast("支付取消");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the activity from executePay. Every caller in this class reaches it from a
     * runOnUiThread runnable or an EasyPay callback.
     */
    private void toast(String text) {
        Toast.makeText(mactivity, text, Toast.LENGTH_SHORT).show();
    }


}
