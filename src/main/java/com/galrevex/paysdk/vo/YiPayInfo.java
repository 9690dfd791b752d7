/*
 * Holds one payment's data in public fields, filled from two JSON payloads. getDataFromJson reads
 * the payment types, pivot, order, subway and the setting note. getWayPayDataFromJson reads only
 * the order id. Both return this for chaining. The payment list and setting map are created in the
 * constructor and are only added to, never cleared.
 */
package com.galrevex.paysdk.vo;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付信息
 */
public class YiPayInfo {
    /**
     * Raw list of the strings from the "payments" array.
     */
    public ArrayList payment=null;
    /**
     * Only the "note" key is written here.
     */
    public Map setting=null;
    public String pivot=null;
    public String subway=null;
    public String result=null;
    public String sign=null;
    public String distrib=null;
    public  String params=null;
    public String order=null;
    public String game_order=null;
    public String notifyUrl=null;
    public String product=null;
    public String pid=null;
    public String title=null;
    public String holder=null;
    public String addon="qrc";
    public  int price=0;
    public String version="1.0";
    public String payer="";
    public String gamer="";
    public String channel=null;
    public String slots=null;

    public String player=null;
    public String model=null;
    public String serial=null;
    public String brand=null;

    public String accepts=null;
    public boolean hasQrc=false;
    public boolean hasApp=false;

    public String extra="";

    public YiPayInfo() {
        payment=new ArrayList();
        setting=new HashMap();

    }
    /**
     * 从json 中获取基本信息
     */
    public YiPayInfo getDataFromJson(String jsonStr) {
        JSONObject jsobj = null;
        try {
            // pivot and order are required. If either is missing, getString throws and the catch
            // skips the later fields, while payments already added remain. Unparseable input
            // changes nothing, and this is returned either way.
            jsobj = new JSONObject(jsonStr);
            //支付类型
            if (jsobj.has("payments")) {
                // Appends to the existing list, so parsing twice duplicates entries.
                jsonToList("payments", jsobj);
            }
            //data
            pivot = jsobj.getString("pivot");
            order = jsobj.getString("order");
            if (jsobj.has("subway")) {
                subway = jsobj.getString("subway");
            }
            //setting
            if (jsobj.has("setting")) {
                Log.i("YiPayInfo","jsobj HasSetting");
                // Requires a "note" string inside "setting"; without it the catch below applies.
                setting.put("note", jsobj.getJSONObject("setting").getString("note"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 从json 中获取APP相关信息
     */
    public YiPayInfo getWayPayDataFromJson(String jsonStr) {
        JSONObject jsobj = null;
        try {
            jsobj = new JSONObject(jsonStr);
            // app_order_id is optional; without it game_order keeps its previous value.
            if (jsobj.has("app_order_id")) {
                game_order = jsobj.getString("app_order_id");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    private void jsonToList(String name, JSONObject paymentJson) {
        try {
            JSONArray jsonArray = paymentJson.getJSONArray(name);
            // Elements are added one by one, so if reading one throws, the earlier ones stay in
            // the list.
            for (int i = 0; i < jsonArray.length(); i++) {
                payment.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
