/*
 * Builds an OAuth 1.0 query string, signed with HMAC-SHA1, for a GET or POST call to one server
 * URL. The constructor sets the method and URL, and initialize stores the consumer key, the token
 * and the signing secret. appendQueryParameter collects request parameters into m_table and also
 * into the key list m_keySortedArray. getQueryString then adds the oauth_* parameters, sorts and
 * encodes everything through getParamsAfterSorting, signs it with getHmacSHA1 and appends
 * oauth_signature. initialize must succeed before getQueryString, and the two collections are
 * never cleared, so parameters stay in place for later calls.
 */
package com.jalteren.lib.util;

import android.net.Uri;
import android.util.Base64;

import com.jalteren.lib.core.TrafficDebug;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuthRequest {

	public static final int GET = 1;
	public static final int POST = 2;

	private static final String KEY_OAUTH_CONSUMER_KEY = "oauth_consumer_key";

	private static final String KEY_OAUTH_NONCE = "oauth_nonce";

	private static final String KEY_OAUTH_SIGNATURE = "oauth_signature";

	private static final String KEY_OAUTH_SIGNATURE_METHOD = "oauth_signature_method";

	private static final String VALUE_OAUTH_SIGNATURE_METHOD = "HMAC-SHA1";

	private static final String HMAC_ALGORITHM = "HmacSHA1";

	private static final long MILLISECONDS_IN_SECONDS = 1000;

	private static final String KEY_OAUTH_TIMESTAMP = "oauth_timestamp";

	private static final String KEY_OAUTH_TOKEN = "oauth_token";

	/**
	 * The method code passes through getRequestType, so it is never null. The URL is kept only if
	 * StringUtils.isStringValid accepts it; otherwise m_serverUrl stays null.
	 */
	public OAuthRequest(final int pRequestType, final String pServerUrl) {

		m_requestType = new String(getRequestType(pRequestType));

		if (StringUtils.isStringValid(pServerUrl)) {
			m_serverUrl = new String(pServerUrl);
		}
	}

	/**
	 * Stores the credentials only when all four strings pass StringUtils.isStringValid. If any one
	 * fails, earlier values remain (null on a new object). Example: consumer secret "cs" and token
	 * secret "ts" give the HMAC key "cs&ts".
	 */
	public void initialize(final String pConsumerKey,
			final String pConsumerSecret, final String pTokenKey,
			final String pTokenSecret) {

		if (StringUtils.isStringValid(pConsumerKey)
				&& StringUtils.isStringValid(pConsumerSecret)
				&& StringUtils.isStringValid(pTokenKey)
				&& StringUtils.isStringValid(pTokenSecret)) {

			final StringBuilder signatureSecretBuilder = new StringBuilder(
					pConsumerSecret);
			m_consumerValue = pConsumerKey;
			m_tokenValue = pTokenKey;

			signatureSecretBuilder.append("&");
			signatureSecretBuilder.append(pTokenSecret);

			// OAuth signature secret is the consumer secret appended with
			// token secret and joined by "&".
			m_secretSignatureValue = signatureSecretBuilder.toString();
		}
	}

	/**
	 * Any code other than GET or POST, such as 3, falls through to the initial "GET".
	 */
	private String getRequestType(int requestType) {

		String result = "GET";

		switch (requestType) {
			case GET:
				result = "GET";
				break;
			case POST:
				result = "POST";
				break;
		}

		return result;
	}

	/**
	 * A key or value rejected by StringUtils.isStringValid is dropped silently. Adding a key twice
	 * overwrites its value in m_table but lists the key twice, so the sorted output repeats that
	 * pair with the newer value.
	 */
	public void appendQueryParameter(final String pKey, final String pValue) {

		if (StringUtils.isStringValid(pKey) && StringUtils.isStringValid(pValue)) {
			m_table.put(pKey, pValue);
			m_keySortedArray.add(pKey);
		}
	}

	private String getParamsAfterSorting() {

		final StringBuilder stringBuilder = new StringBuilder();

		if (m_keySortedArray != null && !m_keySortedArray.isEmpty()) {

			// Keys are sorted by character value, case-sensitively. Collections.sort is stable, so
			// equal keys keep their insertion order.
			Collections.sort(m_keySortedArray, new Comparator<String>() {

				@Override
				public int compare(String object1, String object2) {

					return object1.compareTo(object2);
				}
			});

			Iterator<String> iterator = m_keySortedArray.iterator();
			// Iterate through sorted list of keys.

			while (iterator.hasNext()) {

				final String key = iterator.next();
				final String value = m_table.get(key);

				stringBuilder.append(key);
				stringBuilder.append("=");
				// Uri.encode leaves letters, digits and _-.~!'()* unescaped, and the replace chain
				// escapes !'()* as well, so only the RFC 3986 unreserved characters stay raw. Keys
				// are appended without any encoding.
				stringBuilder.append(Uri.encode(value).replace("!", "%21").replace("'", "%27")
						.replace("(", "%28").replace(")", "%29").replace("*", "%2A"));

				if (iterator.hasNext()) {
					stringBuilder.append("&");
				}
			}
		}

		return stringBuilder.toString();
	}

	/**
	 * Whole seconds since the epoch, by integer division; for example, 5999 ms gives "5".
	 */
	private static String getTimeStamp() {
		return String.valueOf(System.currentTimeMillis()
				/ MILLISECONDS_IN_SECONDS);
	}

	private static String getNonceValue() {

		return UUID.randomUUID() + "-" + getTimeStamp();
	}

	public String getQueryString() {

		appendQueryParameter(KEY_OAUTH_CONSUMER_KEY, m_consumerValue);
		appendQueryParameter(KEY_OAUTH_NONCE, getNonceValue());
		appendQueryParameter(KEY_OAUTH_SIGNATURE_METHOD,
				VALUE_OAUTH_SIGNATURE_METHOD);
		appendQueryParameter(KEY_OAUTH_TOKEN, m_tokenValue);
		appendQueryParameter(KEY_OAUTH_TIMESTAMP, getTimeStamp());

		final StringBuilder queryStringBuilder = new StringBuilder(
				getParamsAfterSorting());

		// Encoding the joined string a second time turns = into %3D, & into %26 and each % from
		// the first pass into %25, as the signature base string needs.
		final String encodedParams = Uri.encode(queryStringBuilder.toString());

		final String encodedServerUrl = Uri.encode(m_serverUrl);

		final String authSignature = getHmacSHA1(m_requestType
				+ "&" + encodedServerUrl
				+ "&" + encodedParams,
				m_secretSignatureValue);

		// The signature is appended to the string encoded once, not the one encoded twice. It is
		// encoded itself because Base64 output can contain +, / and =.
		queryStringBuilder.append("&");
		queryStringBuilder.append(KEY_OAUTH_SIGNATURE);
		queryStringBuilder.append("=");
		queryStringBuilder
				.append(Uri.encode(authSignature));

		return queryStringBuilder.toString();
	}

	/**
	 * Keys the MAC with the secret's bytes from Utility.bytesForString and digests the base string
	 * "METHOD&url&params". The result is returned as single-line Base64; if either checked
	 * exception occurs, it is logged and null is returned.
	 */
	private String getHmacSHA1(final String pBaseString,
			final String pSignatureSecret) {
		String result = null;
		try {

			Mac mac = Mac.getInstance(HMAC_ALGORITHM);
			SecretKeySpec secret = new SecretKeySpec(
					Utility.bytesForString(pSignatureSecret),
					mac.getAlgorithm());
			mac.init(secret);
			byte[] digest = mac.doFinal(Utility.bytesForString(pBaseString));
			result = Base64.encodeToString(digest, Base64.NO_WRAP);

		} catch (NoSuchAlgorithmException ex) {
			TrafficDebug.LogE("Could not create the HMAC SHA signature.",
					ex);
			ex.printStackTrace();
		} catch (InvalidKeyException ex) {
			TrafficDebug.LogE("Invalid key for HMAC SHA signature.",
					ex);
			ex.printStackTrace();
		}

		return result;
	}

	//[Key - Value] Data Structure.
	private Hashtable<String, String> m_table = new Hashtable<String, String>();

	//KeySortedArray Data Structure (Used for sorting keys).
	private ArrayList<String> m_keySortedArray = new ArrayList<String>();

	//OAuth.
	private String m_consumerValue;
	private String m_secretSignatureValue;
	private String m_tokenValue;

	private String m_requestType = null;
	private String m_serverUrl = null;
}
