package com.galrevex.paysdk.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.NameValuePair;

// SKELETON: to be written for real
public class HttpsUtil {
    public static HttpURLConnection httpsPostData(String url, String json) throws IOException {
        return null;
    }

    public static String httpsPostDataHttpClient(String url, List<NameValuePair> pairs) {
        return "";
    }
}
