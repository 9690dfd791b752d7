/*
 * Shows a server-issued QR code for the current order on a TV window and polls the order's status
 * in the background until it is paid. The constructor starts polling at once. executePay stores
 * the activity and views, then fetches the QR image from /trade/pay/ipnqrc, decodes it from Base64
 * into a bitmap and caches it for later calls until destroy clears it. Both the QR request and the
 * poll read Sanpay.payinfo and share Sanpay.payType and Sanpay.isCompletePay with the app-payment
 * flow, which is how a switch to app payment suppresses the success reported here.
 */
package com.galrevex.paysdk.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrevex.paysdk.Sanpay;
import com.galrevex.paysdk.utils.HttpsUtil;
import com.galrevex.paysdk.utils.Tools;
import com.galrevex.paysdk.view.TVWindow;
import com.galrevex.paysdk.vo.YiPayInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GalrevexTVpayment {
    /**
     * aliBitmap caches the decoded QR image, so a later executePay shows it again without another
     * request. wcBitmap is only ever cleared in this class.
     */
    private Bitmap aliBitmap, wcBitmap;
    private Activity mactivity;
    private ImageView qrcImage;
    private TextView qrcText;
    private TVWindow tvWindow;

    /**
     * Polling starts here. executePay must supply the activity and window before the first status
     * reply is handled.
     */
    public GalrevexTVpayment() {
        orderStatus();
    }

    /**
     * Makes the QR view visible before this call sets any image, because the bitmap arrives later
     * from the worker thread.
     */
    public void executePay(String type, Activity activity, ImageView qrcImage, TextView qrcText, TVWindow view) {
        mactivity = activity;
        this.qrcImage = qrcImage;
        this.qrcText = qrcText;
        tvWindow = view;
        this.qrcImage.setVisibility(View.VISIBLE);
        ipnqrcPay();

    }

    private void ipnqrcPay() {
        // Set before any request, so from now on a paid status seen by the poll is reported as a
        // QR success until another flow changes payType.
        Sanpay.payType = Sanpay.ipaQRC;
        // The server is asked only when no bitmap is cached yet or no activity is known. Otherwise
        // the cached image is posted to the view again.
        if (aliBitmap == null || mactivity == null) {
            final YiPayInfo info = Sanpay.payinfo;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("order", info.game_order);
                        jsonObject.put("notify", info.notifyUrl);
                        jsonObject.put("extra", info.params);

                        String body = jsonObject.toString();
                        HttpURLConnection response = HttpsUtil.httpsPostData(Sanpay.getBaseUrl() + "/trade/pay/ipnqrc", body);

                        if (response.getResponseCode() == 200) {
                            InputStream in = response.getInputStream();
                            final String json = Tools.readJsonFromIoStream(in);
                            JSONObject respJson = new JSONObject(json);


                            String tn = respJson.getJSONObject("context").getString("tn");

                            // tn is a data URI; the Base64 image follows the comma
                            String qrcStr = tn.split(",")[1];

                            Log.i("easypay::tn", tn);
                            Log.i("easypay::tn", qrcStr);
                            // BitmapFactory returns null for bytes it cannot decode; in that case
                            // no image is set and nothing is toasted.
                            byte[] decodedString = Base64.decode(qrcStr, Base64.DEFAULT);
                            aliBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            Log.i("easypay::alipay", "200");
                            if (aliBitmap != null) {
                                mactivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        qrcImage.setImageBitmap(aliBitmap);
                                    }
                                });
                            }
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
        } else {
            mactivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    qrcImage.setImageBitmap(aliBitmap);
                }
            });
        }
    }

    /**
     * Polls /trade/status. Status 2 reports success only while payType is still ipaQRC. Any other
     * status sleeps, then starts a fresh poll while Sanpay.isCompletePay is false, and so do a
     * network error and an unreadable reply. Fail and non-200 replies stop polling after a toast.
     */
    private void orderStatus() {
        final YiPayInfo info = Sanpay.payinfo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("order", info.game_order);

                    String body = jsonObject.toString();
                    HttpURLConnection response = HttpsUtil.httpsPostData(Sanpay.getBaseUrl() + "/trade/status", body);

                    if (response.getResponseCode() == 200) {
                        InputStream in = response.getInputStream();
                        final String json = Tools.readJsonFromIoStream(in);
                        Log.i("easypay::orderStatus", json);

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
                        } else {
                            JSONObject respJson = new JSONObject(json);
                            int status = respJson.getInt("status");
                            if (status == 2) {
                                // When payType has moved on, status 2 ends polling silently,
                                // because neither branch schedules another round.
                                if (Sanpay.payType == Sanpay.ipaQRC) {
                                    mactivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            toast("扫码支付成功");
                                            tvWindow.closeWindow();
                                            if (Sanpay.sPayListener != null)
                                                Sanpay.sPayListener.success(info.product, info.game_order);
                                        }
                                    });
                                }
                            } else {
                                // keep polling until the payment is completed
                                if (Sanpay.isCompletePay == false) {
                                    // The sleep runs on this polling thread. orderStatus then
                                    // starts a new thread and this one ends, so rounds follow one
                                    // another about 3.5 s plus the request time apart rather than
                                    // overlapping.
                                    Thread.sleep(3500);
                                    orderStatus();
                                }
                            }
                        }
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
                    pollAgain();
                } catch (JSONException e) {
                    e.printStackTrace();
                    pollAgain();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //查询失败时，3.5秒后重新查询，直到支付完成
    private void pollAgain() {
        if (Sanpay.isCompletePay == false) {
            try {
                Thread.sleep(3500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            orderStatus();
        }
    }


    /**
     * Only wcBitmap is dropped; the cached QR in aliBitmap stays and is reused.
     */
    public void clearWXBitmap() {
        wcBitmap = null;
    }

    /**
     * With aliBitmap cleared, the next executePay requests a fresh QR code. Polling is not stopped
     * here; it ends only through Sanpay.isCompletePay or a terminal reply.
     */
    public void destroy() {
        wcBitmap = null;
        aliBitmap = null;
    }

    /**
     * Every caller in this class posts it through runOnUiThread on the stored activity.
     */
    private void toast(String text) {
        Toast.makeText(mactivity, text, Toast.LENGTH_SHORT).show();
    }
}
