/*
 * Sends one GET to the given URL on its own thread and reports to a Haxe handler through call2,
 * choosing a proxy or default client by channel the same way as the POST thread. Only a 200 reply
 * has its body read and passed to resultSuccess. Other statuses report a fixed text with the
 * status code. Exceptions report 1 or 0.
 */
package org.velritor.extension;

import android.util.Log;

import com.example.proxysdk.ProxySdk;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.velritor.lime.HaxeObject;

public class HttpRequestThread extends Thread{
	private String url;
	private HaxeObject resultHandler;
	
	private static String TAG = "http";

	public HttpRequestThread(String url, HaxeObject resultHandler){
		this.url=url;
		this.resultHandler=resultHandler;
	}
	
	public void run(){
		HttpClient httpClient = null;
	
		if(AndroidInterface.getChannel().trim().equalsIgnoreCase("unicomproxy"))
		{
			Log.i(TAG, "ProxySdk " + AndroidInterface.getChannel());
			httpClient = ProxySdk.getInstance().getProxyHttpClient("203.0.113.28", 10011);
			
		}else
		{
			httpClient = new DefaultHttpClient();
		}
		
		// The URL is sent as given, with no headers or parameters added.
		HttpGet httpRequest=new HttpGet(url);
		try{
			HttpResponse httpResponse=httpClient.execute(httpRequest);
			int respondCode = httpResponse.getStatusLine().getStatusCode();
			String result = null;
			if(respondCode == 200)
			{
  			   // UTF-8 applies when the response declares no charset, as on the POST path.
  			   result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
  			   resultHandler.call2("resultSuccess",	result, 200);
			   
			}else if(respondCode == 408)
			{
				// A 408 reply sends fixed text instead of the body, unlike the POST thread, which
				// forwards the body.
				result = "timeout";
				resultHandler.call2("resultFailure", result, respondCode);
			}else
			{
				// Any other status, such as 500, reports this fixed text with that status code.
				result = "unkonw";
				resultHandler.call2("resultFailure", result, respondCode);
			}

		   Log.i(TAG, result);
		   
		}catch(ClientProtocolException e){
			resultHandler.call2("resultFailure", "protocal error", 1);
			e.printStackTrace();
		}catch(Exception e){
			// 0 marks a general network error here, where the POST thread uses -1.
			resultHandler.call2("resultFailure", "net error", 0);
			e.printStackTrace();
		}finally{
			httpClient.getConnectionManager().shutdown();
		}
	}
}
