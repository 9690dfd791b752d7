/*
 * Part of the EasyPay stand-in: the Alipay H5 page to open.
 */
package com.xgr.aliWebPay;

public class ALIH5PayInfoImpli {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
