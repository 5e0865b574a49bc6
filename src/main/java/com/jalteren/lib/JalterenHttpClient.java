/*
 * Lazily creates one shared HttpClient, built by AndroidUtils with the app user agent, and
 * forwards requests to it; shutdown closes every pooled connection while cleanUp closes only those
 * idle for over 100 ms.
 */
package com.jalteren.lib;

import com.jalteren.lib.util.api.AndroidUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;

/**
 * Wrapper class for the {@link HttpClient}.
 * 
 */
public final class JalterenHttpClient {
	private final HttpClient mHttpClient;
	private static JalterenHttpClient sInstance;

	private JalterenHttpClient() {
		mHttpClient = AndroidUtils.getHttpClient(Constants.HTTP_UA_STRING);
	}

	/**
	 * Synchronized so concurrent first calls cannot create two clients.
	 */
	public static synchronized JalterenHttpClient getInstance() {
		if (sInstance == null) {
			sInstance = new JalterenHttpClient();
		}
		return sInstance;
	}

	/**
	 * Shutdown all the open HTTP connections.
	 */
	public void shutdown() {
		final ClientConnectionManager conMgr = getConnectionManager();
		// The singleton stays in place after this, so getInstance keeps returning this same
		// client.
		conMgr.shutdown();
	}

	public HttpParams getHttpParams() {
		return mHttpClient.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mHttpClient.execute(request);
	}

	public void cleanUp() {
		getConnectionManager().closeIdleConnections(100, TimeUnit.MILLISECONDS);
	}

	private ClientConnectionManager getConnectionManager() {
		return mHttpClient.getConnectionManager();
	}
}
