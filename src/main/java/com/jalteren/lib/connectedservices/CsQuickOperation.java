/*
 * Sends one request, reads the whole response body as a string and delivers it to a
 * CsQuickOpHandler inside a QuickOperationEvent. When built with a Context it shows a cancelable
 * spinner dialog from onPreExecute, and cancelling that dialog cancels the operation. Both
 * onComplete and onCancelled dismiss the dialog and then call the done hook, which subclasses can
 * override to react to the outcome.
 */
package com.jalteren.lib.connectedservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalteren.lib.R;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.Utility;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple op that make a single request and get the response as a string
 */
public class CsQuickOperation extends CsOperation<Boolean> {

    private final static String TAG = "CsQuickOperation";

    protected String mResponseString = null;

    private ProgressDialog mProgressDialog;


    /**
     * Instantiates a new cs quick operation.
     *
     * @param activity the activity
     * @param handler  the handler
     */
    public CsQuickOperation(Context activity, CsEvent.EventHandler handler) {

        super(handler);
        buildDialog(activity);
    }


    /**
     * Instantiates a new cs quick operation.
     *
     * @param handler the handler
     */
    public CsQuickOperation(CsEvent.EventHandler handler) {
        super(handler);
    }

    public CsQuickOperation(CsQuickOpHandler handler) {
        super(handler);

    }


    private void buildDialog(Context activity) {

        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        String sLoadingDialogMessage = activity.getString(R.string.progress_bar_message_loading);
        mProgressDialog.setMessage(sLoadingDialogMessage);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface ddialog) {
                // Closing the dialog by cancelling calls cancel(true), which allows a running
                // request to be interrupted.
                cancel(true);
            }
        });

    }

    @Override
    protected void onPreExecute() {
        if (mProgressDialog != null)
            mProgressDialog.show();

    }

    @Override
    protected Boolean processInputStream(InputStream stream, String currentUrl)
            throws IOException {
        Boolean result = true;
        // The body is read only when the base class reports a handler; otherwise the stream is
        // left unread, mResponseString stays null and the result is still true.
        if (mHasHandler) {
            mResponseString = Utility.getHttpResponseAsString(stream);
            if (mResponseString == null) {
                // A null body marks the request as failed.
                result = false;
            } else {
                TrafficDebug.LogD(mResponseString);
            }
        }
        return result;
    }

    @Override
    protected Object onComplete(Boolean result, CsEvent csEvent) {

        killDialog();
        QuickOperationEvent event = new QuickOperationEvent(csEvent.EventStatus);

        event.EventStatus = csEvent.EventStatus;
        event.CsErrorCode = csEvent.CsErrorCode;
        event.HttpResponseCode = csEvent.HttpResponseCode;

        // The raw response, or null, travels as the event payload; CsQuickOpHandler casts it to
        // String.
        event.obj = mResponseString;


        // result can be null; the check avoids a NullPointerException from unboxing and reports
        // that case as a failure.
        done(result == null ? false : result);
        return event;
    }

    @Override
    protected final void onCancelled(OpStatus pOpStatus) {
        killDialog();
        done(false);

    }

    /**
     * Done.
     *
     * @param success true operaton was successful. False - otherwise
     */
    public void done(boolean success) {

    }

    private void killDialog() {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();

        }
        // Clearing the field makes any repeated call a no-op.
        mProgressDialog = null;

    }

    public static class QuickOperationEvent extends CsEvent {

        public QuickOperationEvent(Status status) {
            super(status);
        }

    }

    public static abstract class CsQuickOpHandler extends CsEvent.EventHandler {

        @Override
        public final void onCsEvent(CsEvent event) {

            // Throws ClassCastException for an event that is not a QuickOperationEvent; onComplete
            // always supplies one.
            QuickOperationEvent opEvent = (QuickOperationEvent) event;
            onReponse(event, (String) opEvent.obj);
        }

        public abstract void onReponse(CsEvent event, String response);

    }
}
