/*
 * Runs one HTTP request off the UI thread as an AsyncTask and turns the response body into a
 * Result through subclass hooks. doInBackground picks doHttpGet or doHttpPost from the request
 * type. GET goes through the shared JalterenHttpClient instance, while POST builds its own client
 * and asks addRequestHeader and getHttpRequestEntity for an optional header and body. Both paths
 * hand the response entity to handleHttpResponseContent, which unwraps gzip and calls readData. A
 * ClientProtocolException or IOException is logged and yields a null Result.
 */
package com.jalteren.lib.json;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.jalteren.lib.JalterenHttpClient;
import com.jalteren.lib.core.TrafficDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class JSONAbstractBaseOperation<Result> extends AsyncTask<Uri, Integer, Result> {

    public static final String TAG = "JALTEREN-REQUEST";
    private static final String ENCODING_GZIP = "gzip";

    public static enum RequestType {
        Get, Post
    };

    /**
     * Read on the background thread in doInBackground, so setRequestType must be called before
     * execute to take effect; GET is the default.
     */
    private RequestType mRequestType = RequestType.Get;
    /**
     * Prefix for every log line this task writes; it is private with no setter here, so all
     * requests log under the same label.
     */
    private String mNetworkRequestName = "YelpSearch";

    @Override
    protected void onPreExecute() {
    };
    
    public void setRequestType(RequestType type) {
        mRequestType = type;
    }
    
    @Override
    protected Result doInBackground(Uri... networkRequests) {
        // Only the first Uri is used; execute must be passed at least one, since an empty array
        // makes this index throw.
        final Uri networkRequest = networkRequests[0];

        return mRequestType == RequestType.Get ? doHttpGet(networkRequest)
                : doHttpPost(networkRequest);
    }

    private Result doHttpGet(final Uri networkRequest) {

        Result result = null;

        final String uriString = networkRequest.toString();

        TrafficDebug.LogD(TAG, mNetworkRequestName + ", GET: " + uriString);

        final HttpGet httpget = new HttpGet(uriString);

        try {
            final HttpResponse response = JalterenHttpClient.getInstance().execute(httpget);

            TrafficDebug
                    .LogD(TAG, mNetworkRequestName + ", http status: " + response.getStatusLine());

            result = handleHttpResponseContent(response.getEntity());

        } catch (final ClientProtocolException e) {
            Log.e(TAG, mNetworkRequestName + ", doHttpGet - ClientProtocolException", e);
        } catch (final IOException e) {
            Log.e(TAG, mNetworkRequestName + ", doHttpGet - IOException", e);
        } finally {
            // Runs in finally, so the shared client's cleanUp happens whether the request
            // succeeded or threw.
            JalterenHttpClient.getInstance().cleanUp();
        }
        return result;
    }

    private Result doHttpPost(final Uri networkRequest) {
        Result result = null;

        final URI uriRequest = URI.create(networkRequest.toString());
        // POST uses its own new client instead of the shared JalterenHttpClient instance, so its
        // connection manager is shut down afterwards instead of a cleanUp call.
        final DefaultHttpClient httpclient = new DefaultHttpClient();
        final HttpPost httpPost = new HttpPost(uriRequest);

        // Subclass hook; the default returns null, so no extra header is added unless
        // addRequestHeader is overridden.
        final Header bundleId = addRequestHeader();
        if (bundleId != null) {
            httpPost.addHeader(bundleId);
        }

        // Subclass hook for the POST body; with the default null the request is sent without an
        // entity.
        final StringEntity httpEntity = getHttpRequestEntity();
        if (httpEntity != null) {
            httpPost.setEntity(httpEntity);
        }

        try {
            final HttpResponse response = httpclient.execute(httpPost);

            TrafficDebug.LogD(TAG, mNetworkRequestName + ",  http status: "
                    + response.getStatusLine());

            result = handleHttpResponseContent(response.getEntity());

        } catch (final ClientProtocolException e) {
            Log.e(TAG, mNetworkRequestName + ",  doHttpPost - ClientProtocolException", e);
        } catch (final IOException e) {
            Log.e(TAG, mNetworkRequestName + ", doHttpPost - IOException", e);

        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return result;
    }

    private Result handleHttpResponseContent(final HttpEntity entity) throws IllegalStateException,
            IOException {
        Result result = null;
        // A response without a body yields a null Result without calling readData.
        if (entity != null) {

            TrafficDebug.LogD(TAG, mNetworkRequestName + ", Encoding: "
                    + entity.getContentEncoding());
            TrafficDebug.LogD(TAG, mNetworkRequestName + ", Type: " + entity.getContentType());

            final InputStream inputStream;

            inputStream = entity.getContent();

            InputStream in = inputStream;

            final Header contentEncoding = entity.getContentEncoding();
            // The check ignores case, so both gzip and GZIP wrap the stream; with no
            // Content-Encoding header the raw stream goes to readData unchanged.
            if (contentEncoding != null && ENCODING_GZIP.equalsIgnoreCase(contentEncoding.getValue())) {
                in = new GZIPInputStream(inputStream);
            }
            result = readData(in);

            // Finishes the entity's content after readData, whatever part of it readData left
            // unread.
            entity.consumeContent();
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
    }

    @Override
    protected void onCancelled() {
    }

    protected StringEntity getHttpRequestEntity() {
        return null;
    }

    protected Header addRequestHeader() {
        return null;
    }

    /**
     * Turns the possibly gunzipped body into the task's Result; a subclass that does not override
     * this always gets null.
     */
    protected Result readData(final InputStream stream) throws IOException {
        return null;
    }

    protected void writeData(final OutputStream stream) throws IOException {

    }

}
