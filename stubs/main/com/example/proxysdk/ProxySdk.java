/*
 * Stand-in for an outside proxy SDK that no registry serves: it hands out an HttpClient that
 * sends every request through an HTTP proxy. The system property proxysdk.host (default
 * 127.0.0.1) and proxysdk.port (default the port given) point it at a proxy on this machine, so
 * the fixed address that the callers name is never reached.
 */
package com.example.proxysdk;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class ProxySdk {
	private static ProxySdk instance;

	public static synchronized ProxySdk getInstance() {
		if (instance == null) {
			instance = new ProxySdk();
		}
		return instance;
	}

	public HttpClient getProxyHttpClient(String host, int port) {
		String proxyHost = System.getProperty("proxysdk.host", "127.0.0.1");
		int proxyPort = Integer.getInteger("proxysdk.port", port);
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
		return client;
	}
}
