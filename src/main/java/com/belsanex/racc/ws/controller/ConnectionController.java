package com.belsanex.racc.ws.controller;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends the SOAP requests of the web services.
 */
public class ConnectionController {

	private static final String TAG = "ConnectionController";

	/**
	 * Posts a SOAP 1.1 envelope.
	 * @param url Endpoint del WS
	 * @param body Envelope SOAP
	 * @param soapAction Valor de la cabecera SOAPAction
	 * @return The response, whatever its status, or null when it could not be sent.
	 */
	public static HttpResponse sendPost(String url, String body, String soapAction) {
		try {
			final HttpPost post = new HttpPost(url);
			final StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType("text/xml; charset=utf-8");
			post.setEntity(entity);
			post.setHeader("SOAPAction", soapAction);
			return new DefaultHttpClient().execute(post);
		} catch (Exception e) {
			Log.e(TAG, "sendPost " + url, e);
			return null;
		}
	}
}
