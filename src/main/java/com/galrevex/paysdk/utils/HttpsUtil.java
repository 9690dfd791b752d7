package com.galrevex.paysdk.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * POST helpers for the pay server. Both work for http and https URLs.
 */
public class HttpsUtil {
    private static final int TIMEOUT = 15000;

    /**
     * Posts json as the request body and returns the connection; the caller reads
     * getResponseCode, then getInputStream or getErrorStream.
     */
    public static HttpURLConnection httpsPostData(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = connection.getOutputStream();
        out.write(json.getBytes("utf-8"));
        out.close();
        return connection;
    }

    /**
     * Posts pairs as a form and returns the reply text. Any failure, a non-200 reply included,
     * gives "", since the caller catches no IOException.
     */
    public static String httpsPostDataHttpClient(String url, List<NameValuePair> pairs) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
            HttpResponse response = client.execute(post);
            String text = EntityUtils.toString(response.getEntity(), "utf-8");
            return response.getStatusLine().getStatusCode() == 200 ? text : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
