/*
 * Part of the EasyPay stand-in: the WeChat H5 page to open and the referrer it needs.
 */
package com.xgr.wechatH5;

public class WXH5PayInfoImpli {
    private String url;
    private String referrer;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }
}
