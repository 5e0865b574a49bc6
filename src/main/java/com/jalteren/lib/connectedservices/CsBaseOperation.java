package com.jalteren.lib.connectedservices;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.jalteren.lib.JalterenHttpClient;
import com.jalteren.lib.LoginManager;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.phs.Phs;
import com.jalteren.lib.phs.PhsRecorder;
import com.jalteren.lib.util.api.AndroidUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs a batch of CsRequests off the main thread and posts one Message to mHandler when finished.
 * An expired auth token cancels the task before any request is sent, and onCancelled then tries an
 * automatic re-auth.
 */
public abstract class CsBaseOperation<Progress, Result> extends
		AsyncTask<CsRequest, Progress, ArrayList<Result>> {

	/**
	 * Static flags are shared by every operation in the process. mAuthInProgress lets only one
	 * re-auth run at a time.
	 */
	public static boolean automatic_auth_on_failure = true;
	public static boolean mAuthInProgress = false;
	private static final String REQUEST_TAG = "JALTEREN-REQUEST";
	private static final String PHS_TAG = "PhsRequest";
	private static final String TAG = "CsBaseOperation";

	private static final ThreadFactory sJalterenThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "JALTEREN Network Operation #"
					+ mCount.getAndIncrement());
		}
	};

	/**
	 * Capacity 20: once the 5 core threads are busy, up to 20 tasks wait here. Only after it fills
	 * does the pool start extra threads, up to 128. Past that, ThreadPoolExecutor's default policy
	 * rejects the task with an exception.
	 */
	private static final BlockingQueue<Runnable> sLinkedBlockingPool = new LinkedBlockingQueue<Runnable>(
			20);

	/**
	 * An {@link Executor} that can be used to execute network operations in
	 * parallel.
	 */
	public static final Executor JALTEREN_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
			5, 128, 0, TimeUnit.SECONDS, sLinkedBlockingPool,
			sJalterenThreadFactory);

	/**
	 * Last stage reached. It is logged and passed to onCancelled, and AUTH_FAILURE there starts
	 * the re-auth path.
	 */
	public enum OpStatus {
		NOT_STARTED, PRE_EXEC, PREP_HTTP, HTTP_EXECUTE, HTTP_RESPONSE, READ_INPUT_STREAM, HTTP_COMPLETE, POST_EXEC, AUTH_FAILURE
	}

	protected CsEvent.EventHandler mHandler;
	protected boolean mHasHandler = false;
	protected boolean mAllowSendPhs = true;
	protected int mRequestSize = 1;
	protected PhsRecorder mPhsRecorder = PhsRecorder.getInstance();
	protected String mCurrentCsApiRequest = getClass().getSimpleName();
	private Phs mPhs;

	private int mHttpResponseCode;
	private boolean mIsCancelled = false;
	private OpStatus mOpStatus = OpStatus.NOT_STARTED;

	public CsBaseOperation(CsEvent.EventHandler handler) {
		mHandler = handler;
		mHasHandler = true;
	}

	@Override
	protected void onPreExecute() {
		// Set before the cancel check so onCancelled reports PRE_EXEC rather than NOT_STARTED.
		mOpStatus = OpStatus.PRE_EXEC;

		if (mIsCancelled)
			return;

		if (onCheckAuthToken())
			return;

		// The PHS record is taken once per operation; doHttpGet appends it to every GET in the
		// batch.
		if (mAllowSendPhs)
			mPhs = mPhsRecorder.take();
	}

	@Override
	protected ArrayList<Result> doInBackground(CsRequest... requests) {
		final int numDesiredRquests = requests.length;
		final int maxRequestsAllowed = getMaxRequestOverride(numDesiredRquests);

		// Requests past the cap are silently dropped, e.g. 5 requests with a cap of 3 run only
		// indices 0..2.
		mRequestSize = Math.min(numDesiredRquests, maxRequestsAllowed);
		ArrayList<Result> resultList = new ArrayList<Result>();
		for (int i = 0; i < mRequestSize; i++) {
			mOpStatus = OpStatus.PREP_HTTP;
			if (isCancelled()) {
				mIsCancelled = true;
				// A null list, not a partial one, signals cancellation.
				resultList = null;
				return resultList;
			}

			final CsRequest csRequest = requests[i];
			mCurrentCsApiRequest = csRequest.getCsApiName();

			Result result;
			if (csRequest.isHttpGet()) {
				result = doHttpGet(csRequest.getUri(), i);
			} else if (csRequest.isHttpPost()) {
				result = doHttpPost(csRequest, i);
			} else {
				throw new IllegalArgumentException(
						"Bad CsRequest http connection type. Must use GET or POST");
			}

			if (isCancelled()) {
				mIsCancelled = true;
				resultList = null;
				return resultList;
			}

			// result may be null after a swallowed network error. It is still added so list
			// positions match request indices.
			resultList.add(result);
		}

		onDoInBackgroundComplete(resultList);
		return resultList;
	}

	@Override
	protected final void onPostExecute(ArrayList<Result> result) {
		mOpStatus = OpStatus.POST_EXEC;
		if (mHandler != null) {
			// mHttpResponseCode is written by doHttpGet and doHttpPost, so this checks the last
			// request's status.
			final boolean requestFailed = (result == null
					|| result.isEmpty() || mHttpResponseCode != 200);

			CsEvent csEvent = new CsEvent(
					(requestFailed) ? CsEvent.Status.Fail : CsEvent.Status.Success);

			csEvent.HttpResponseCode = mHttpResponseCode;
			// what carries the CsEvent status ordinal; obj is whatever the subclass builds in
			// onComplete.
			Message msg = Message.obtain(mHandler, csEvent.EventStatus.ordinal());
			msg.obj = onComplete(result, csEvent);
			msg.sendToTarget();

		}

		dealloc();
	}

	@Override
	protected final void onCancelled() {
		if (TrafficDebug.DEBUG_ENABLED) {
			Log.w(CsBaseOperation.class.getSimpleName(),
					"Network request " + ((mIsCancelled) ? "cancelled" : "interrupted") + ": "
							+ mCurrentCsApiRequest + ", status: " + mOpStatus.name());
		}

		onCancelled(mOpStatus);

		// With saved login data and no re-auth running, re-auth is submitted. Otherwise,
		// AuthExpired is sent. If a re-auth is already running, neither happens.
		if (mOpStatus == OpStatus.AUTH_FAILURE) {
			if (canSubmitAutoReAuth()) {
				requestAutoReAuth();
				// Skips dealloc: the login callback still needs mHandler and deallocs itself.
				return;
			} else {
				dispatchAuthExpired();
			}
		}

		dealloc();
	}

	public AsyncTask<CsRequest, Progress, ArrayList<Result>> doExecute(
			CsRequest... pRequests) {
		// From Honeycomb on, plain execute() runs tasks one at a time, so the pool is passed
		// explicitly to keep requests parallel.
		if (AndroidUtils.isHoneycombOrHigher()) {
			return executeOnExecutor(JALTEREN_THREAD_POOL_EXECUTOR, pRequests);
		} else {
			return execute(pRequests);
		}
	}

	private Result doHttpGet(final Uri pUri, final int index) {

		mOpStatus = OpStatus.HTTP_EXECUTE;
		Result result = null;
		Uri uri = pUri;

		if (isPhsAvailable()) {
			uri = getPhsXQuery(uri);
		}
		String uriString = uri.toString();
		Log.d("URL", uriString);
		HttpGet httpget = new HttpGet(uriString);
		try {
			if (isCancelled()) {
				mIsCancelled = true;
				return null;
			}

			// Reply may come gzipped; handleHttpResponseContent unwraps it by Content-Encoding.
			httpget.addHeader("Accept-Encoding", "gzip");

			final HttpResponse response = JalterenHttpClient.getInstance().execute(httpget);

			mOpStatus = OpStatus.HTTP_RESPONSE;
			mHttpResponseCode = response.getStatusLine().getStatusCode();
			logCsRequest(mCurrentCsApiRequest, uriString, response);

			// All exceptions below are only logged, so a failed GET yields a null result.
			result = handleHttpResponseContent(response, index);

		} catch (ClientProtocolException e1) {
			Log.e(TAG, mCurrentCsApiRequest + ", doHttpGet - ClientProtocolException",
					e1);
		} catch (ConnectTimeoutException e) {
			Log.w(TAG,
					mCurrentCsApiRequest
							+ ", doHttpGet - ConnectTimeoutException - was this thread aborted? "
							+ mIsCancelled, e);
		} catch (SocketTimeoutException e) {
			Log.w(TAG, mCurrentCsApiRequest
					+ ", doHttpGet - SocketTimeoutException. Thread cancalled by force? "
					+ mIsCancelled, e);
		} catch (IOException e) {
			// A timeout could have been thrown from the input stream
			// nested exception.

			Log.e(TAG, mCurrentCsApiRequest + ", doHttpGet - IOException", e);
		} catch (Exception e) {
			Log.e(TAG, mCurrentCsApiRequest + ", doHttpGet - Exception", e);
		} finally {
			JalterenHttpClient.getInstance().cleanUp();
			// Marked complete whether the request succeeded or not.
			mOpStatus = OpStatus.HTTP_COMPLETE;
		}
		return result;
	}

	private Result doHttpPost(CsRequest csRequest, int index) {
		Result result = null;

		final Uri uri = csRequest.getUri();
		final URI uriRequest = URI.create(uri.toString());
		// POST uses its own client rather than JalterenHttpClient. It adds no PHS parameter or gzip
		// header.
		final DefaultHttpClient httpclient = new DefaultHttpClient();
		final HttpPost httpPost = new HttpPost(uriRequest);

		final Header requestHeader = addRequestHeader();
		if (requestHeader != null)
			httpPost.addHeader(requestHeader);

		final StringEntity httpEntity = getHttpRequestEntity();
		if (httpEntity != null) {
			httpPost.setEntity(httpEntity);
		}

		try {
			final HttpResponse response = httpclient.execute(httpPost);
			mHttpResponseCode = response.getStatusLine().getStatusCode();
			TrafficDebug.LogD(csRequest.getCsApiName() + ",  http status: " + response.getStatusLine());

			if (csRequest.isCookiesEnabled()) {
				handleCookies(httpclient);
			}

			result = handleHttpResponseContent(response, index);

		} catch (ClientProtocolException e) {
			Log.e(TAG, mCurrentCsApiRequest + ", doHttpPost - ClientProtocolException", e);
		} catch (IOException e) {
			Log.e(TAG, mCurrentCsApiRequest + ", doHttpPost - IOException", e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return result;
	}

	private Result handleHttpResponseContent(final HttpResponse httpResponse, int index)
			throws IOException {
		Result result = null;
		HttpEntity entity = httpResponse.getEntity();

		if (entity != null) {
			InputStream in = null;
			try {
				in = entity.getContent();

				// Process content stream as gzip if this content is encoded.
				Header contentEncode = entity.getContentEncoding();
				// Wraps the stream only for a gzip Content-Encoding, case-insensitively; anything
				// else is passed through raw.
				if (contentEncode != null) {
					String acceptedCode = contentEncode.getValue();
					if ("gzip".equalsIgnoreCase(acceptedCode)) {
						in = new GZIPInputStream(in);
					}
				}

				mOpStatus = OpStatus.READ_INPUT_STREAM;
				// A missing content type is treated like a cancel: no result and mIsCancelled set.
				// The finally block still closes and consumes the entity.
				if (isCancelled() || // check before stream reads
						entity == null || entity.getContentType() == null
						|| entity.getContentType().getValue() == null) {
					mIsCancelled = true;
					return null;
				}

				result = processInputStream(in, entity.getContentType().getValue(),
						index);

			} catch (IllegalStateException ex) {
				Log.e(TAG, "IllegalStateException in http resonse consumption", ex);
			} catch (IOException ex) {
				Log.e(TAG, "IOException in http resonse consumption", ex);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioex) {
						Log.e(TAG, "IOException in closing stream", ioex);
					}
				}

				// When complete, we must consume the entire http entity in
				// order to keep connection alive.
				try {
					// Runs after close so the remaining body is drained even when processing
					// stopped early.
					entity.consumeContent();
				} catch (IOException ioex) {
					Log.e(TAG,
							"could not consume http entity content, keep-alive not possible",
							ioex);
				}
			}

		}

		return result;
	}

	public CsBaseOperation<Progress, Result> setCollectPhsEnabled(
			boolean pCollectPhsEnabled) {
		mAllowSendPhs = pCollectPhsEnabled;
		return this;
	}

	private boolean isPhsAvailable() {
		return mAllowSendPhs && mPhs != null;
	}

	private Uri getPhsXQuery(Uri uri) {

		Uri ret = uri;
		if (mPhs != null) {
			String phsQuery = mPhs.toPhsXQueryValue();
			Log.d(PHS_TAG, "CsOperation PHS: " + phsQuery);
			// Adds the PHS payload as the "phsx" query parameter.
			ret = uri.buildUpon().appendQueryParameter("phsx", phsQuery).build();
		}
		return ret;
	}

	/*
	 * Abstract Methods
	 */

	/**
	 * When the call has completed, the CsBaseOperation base class will call
	 * this method to process a result and construct an event handle of any type
	 * desired for your operation.
	 * 
	 * @param pResults
	 *            Array of results returned by calls to {@link processInputStream}.
	 * @param pCsEvent
	 *            An event argument that will get passed to the StreamHandler
	 *            associated by the event client caller. You can also modify the
	 *            status of the pCsEvent in the onComplete method to indicate an
	 *            error even though the HTTP call returned successfuly.
	 */
	protected abstract Object onComplete(ArrayList<Result> pResults, CsEvent pCsEvent);

	/**
	 * The base class will call this method to process the returned
	 * HTTP stream for the operation. this method is called only in the background 
	 * thread. 
	 * 
	 * @param pInputStream
	 *            This represents the entire response (if any has been received)
	 *            from the server.
	 * @param pContentType
	 *            Content type of the incoming data
	 * @param index
	 *            Index of the current HTTP call in the array of potential calls.
	 */
	protected abstract Result processInputStream(InputStream pInputStream,
			String pContentType, int index) throws IOException;

	/*
	 * Optional Overrideable Methods
	 */

	/**
	 * Allow base class to check if auth-token is expired and handle this. You
	 * can override this if you do not need auth-token to be valid.
	 * 
	 * @return True if pre-execute should halt (auth expired); false otherwise.
	 */
	protected boolean onCheckAuthToken() {

		if (CsDataStore.getInstance().isAuthTokenExpired()) {
			TrafficDebug.logVomit(TAG, "onPreExecute",
					"AUTH TOKEN EXPIRATION DETECTED -- Requesting new token");
			mOpStatus = OpStatus.AUTH_FAILURE;
			// cancel(false) leaves AUTH_FAILURE in place for onCancelled, which decides whether to
			// re-auth.
			cancel(false);
			return true;
		}

		return false;
	}

	protected void onCancelled(OpStatus pOpStatus) {

	}

	void dispatchAuthExpired() {

		// Prevent barrage of auth-expired calls to main thread.
		if (mHandler != null && !mAuthInProgress) {
			mHandler.dispatchEvent(new CsEvent(CsEvent.Status.AuthExpired));
		}
	}

	boolean canSubmitAutoReAuth() {
		return automatic_auth_on_failure && !mAuthInProgress
				&& LoginManager.hasSavedLoginData();
	}

	void requestAutoReAuth() {

		// Flag keeps other operations from submitting a re-auth while one is
		// in progress.
		TrafficDebug.logVomit(mAuthInProgress);
		// Set before submitting so canSubmitAutoReAuth in other operations returns false until the
		// callback clears it.
		mAuthInProgress = true;
		LoginManager.submitReAuth(new LoginManager.LoginRequestCallback() {
			@Override
			public void onLoginComplete(boolean loginSuccessful, int pCsStatusId) {
				TrafficDebug.logD(loginSuccessful, pCsStatusId);
				mAuthInProgress = false;

				if (!loginSuccessful) {
					dispatchAuthExpired();
				}

				dealloc();
			}
		});
	}

	private void handleCookies(final DefaultHttpClient httpclient) {

	}

	/**
	 * @return
	 *         <li>Null if we do not need to pass any content in the body of the
	 *         request.</li>
	 *         <li>Otherwise, this class will be set as the Entity of the
	 *         HttpRequest.</li>
	 */
	protected StringEntity getHttpRequestEntity() {
		return null;
	}

	/**
	 * @return
	 *         <li>Null if there is no unique header to add to the request.</li>
	 *         <li>Otherwise the header passed to this request.</li>
	 */
	protected Header addRequestHeader() {
		return null;
	}

	/**
	 * Default is no cap; returning more than the request count has no effect because of the min in
	 * doInBackground.
	 */
	protected int getMaxRequestOverride(int numDesiredRquests) {
		return numDesiredRquests;
	}

	protected void onDoInBackgroundComplete(ArrayList<Result> pResultList){
		//Do nothing (optional method)
	}
	
	protected final void logCsRequest(final String pAction,
			final String pUriString, final HttpResponse httpResponse) {
		if (TrafficDebug.DEBUG_ENABLED && httpResponse != null) {

			String httpRespStatus = "[" + httpResponse.getStatusLine().getStatusCode()
					+ "," + httpResponse.getStatusLine().getReasonPhrase() + ","
					+ mOpStatus.name() + "]";
			String subtag = REQUEST_TAG + "-" + pAction;
			String requestUrl = pUriString;
			String logMsg = httpRespStatus + " " + requestUrl;

			TrafficDebug.LogD(REQUEST_TAG, logMsg);
			TrafficDebug.LogD(subtag, logMsg);
		}
	}

	/**
	 * Drops the handler and PHS references so a finished task holds nothing; later dispatches
	 * become no-ops.
	 */
	void dealloc() {
		mPhsRecorder = null;
		mPhs = null;
		mHandler = null;
	}
}
