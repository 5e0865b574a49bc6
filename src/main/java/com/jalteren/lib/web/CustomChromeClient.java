package com.jalteren.lib.web;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's loading progress in the activity's title bar progress indicator.
 */
public class CustomChromeClient extends WebChromeClient {

    private final Activity mActivity;

    public CustomChromeClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The window's progress runs from 0 to 10000, the WebView's from 0 to 100.
        mActivity.setProgress(newProgress * 100);
    }
}
