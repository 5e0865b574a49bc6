package com.jalteren.lib.util.api;

import android.os.Build;

import com.jalteren.lib.Constants;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class AndroidUtils {

	/**
	 * Connections kept per server. Tile and incident requests run in parallel on a thread pool,
	 * all to the same few servers.
	 */
	private static final int MAX_CONNECTIONS = 20;

	public static boolean isHoneycombOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Returns a client that many threads may use at once: its connections come from a pool.
	 */
	public static HttpClient getHttpClient(String userAgent) {
		final PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
		connectionManager.setMaxTotal(MAX_CONNECTIONS);
		connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);

		final DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager);
		final HttpParams params = httpClient.getParams();
		HttpProtocolParams.setUserAgent(params, userAgent);
		HttpConnectionParams.setConnectionTimeout(params, Constants.HTTP_CONNECTION_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, Constants.HTTP_SOCKET_TIMEOUT_MS);
		return httpClient;
	}
}
