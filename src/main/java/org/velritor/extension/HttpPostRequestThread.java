/*
 * Sends one form-encoded POST on its own thread and reports the outcome to a Haxe-side handler
 * through call2, giving a method name, a text and a code. The app channel picks the client: a
 * ProxySdk client for the "unicomproxy" channel, otherwise a DefaultHttpClient. The data string is
 * split into name=value fields and sent with an optional bearer token. A 200 reply goes to
 * resultSuccess with its body, and any other status goes to resultFailure with its body and
 * status. Exceptions report code 1 or -1, and the client is shut down afterwards.
 */
package org.velritor.extension;

import android.util.Log;

import com.example.proxysdk.ProxySdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.velritor.lime.HaxeObject;

public class HttpPostRequestThread extends Thread{
	
	private String url;
	private HaxeObject resultHandler;
	private String data;
	
	private String accountToken = "";
	
	private static String TAG = "httpPOST";

	public HttpPostRequestThread(String url, HaxeObject resultHandler, String data, String accountToken){
		
		this.url = url;
		this.resultHandler = resultHandler;
		this.data = data;
		this.accountToken = accountToken;
	}
	
	public void run(){	
		
		Log.i(TAG, "HttpPostRequestThread.run()," + url);
		
		HttpClient httpClient = null;
		
		// The check trims and ignores case, so " UnicomProxy " also selects the proxy client.
		if(AndroidInterface.getChannel().trim().equalsIgnoreCase("unicomproxy"))
		{
			Log.i(TAG, "ProxySdk " + AndroidInterface.getChannel());
			httpClient = ProxySdk.getInstance().getProxyHttpClient("203.0.113.28", 10011);
			
		}else
		{
			// The default client verifies server certificates for https URLs as well
			httpClient = new DefaultHttpClient();
		}
	
		HttpPost httpRequest = new HttpPost(url);
		
		// "a=1&b=2" gives two fields; String.split drops trailing empty parts, so "a=1&" also
		// gives just one field.
		String[] fieldArr = data.split("&");
		
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		
		for(int i=0; i<fieldArr.length; i++)
		{
			// The value is everything after the first '=', so "a=b=c" sends a/b=c. A field
			// without '=' sends an empty value.
			String[] fv = fieldArr[i].split("=", 2);
			
			BasicNameValuePair param = new BasicNameValuePair(fv[0], fv.length > 1 ? fv[1] : "");
				
			paramList.add(param);
		}
		
		try
		{
		   // The entity percent-encodes names and values as UTF-8, so a value already encoded in
		   // data is encoded a second time.
		   httpRequest.setEntity(new UrlEncodedFormEntity(paramList, "utf-8"));
		   
		   httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		   
		   if(accountToken != null && !accountToken.equals(""))
		   {	
			   httpRequest.setHeader(new BasicHeader("authorization","Bearer " + accountToken));
		   }	  
		   
		   // This blocks the thread until the reply arrives or an exception is thrown; the handler
		   // is called on this thread, not the caller's.
		   HttpResponse httpResponse = httpClient.execute(httpRequest);
		   
		   int respondCode = httpResponse.getStatusLine().getStatusCode();
		   String result = null;
		   
		   // The 408 branch and the final branch do the same work: read the body, log it with the
		   // code appended, and report failure. For example, a 404 reply gives ("resultFailure",
		   // body, 404).
		   if(respondCode == 200)
		   {
			   result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");		
			   resultHandler.call2("resultSuccess",	result, 200);		
		   }else if(respondCode == 408)
		   {
			   result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			   Log.i(TAG, result + respondCode);
			   resultHandler.call2("resultFailure",	result, respondCode);	   
		   }else
		   {
			   result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			   Log.i(TAG, result + respondCode);
			   resultHandler.call2("resultFailure",	result, respondCode);
		   }
		   
		   Log.i(TAG, result);
		   
		}catch(ClientProtocolException e){
			
			// Protocol errors report 1 and every other exception reports -1, while the GET thread
			// reports 0 for the second case.
			resultHandler.call2("resultFailure", "protocal error", 1);
			e.printStackTrace();
		}catch(Exception e){
			resultHandler.call2("resultFailure", "net error", -1);			
			e.printStackTrace();
		}finally{
			// Each run builds its own client, so its connection manager is shut down here on every
			// path, after the handler has been called.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
}
