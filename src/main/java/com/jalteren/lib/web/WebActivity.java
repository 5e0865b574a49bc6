/*
 * Shows an HTML page bundled as an app asset in a full-screen WebView. onCreate builds the WebView
 * with JavaScript and zoom enabled, hooks in the custom clients and requests title-bar progress.
 * Each onResume reads the asset on a background thread and passes the text through a Handler to
 * the UI thread, which loads it into the WebView. If the read fails, a small HTML page holding the
 * error message is shown instead.
 */
package com.jalteren.lib.web;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebActivity extends Activity {

    /**
     * Log tag for the resume trace and the read-failure messages.
     */
    final static public String TAG = "WebActivity";

    /**
     * Used as the what code of the message that carries page text to the handler; handleMessage
     * does not check it.
     */
    final public static int DIALOG_LOGIN = 1;

    // Views
    WebView mWebView;

    // Custom WebViewClients
    private CustomChromeClient mChromeClient;

    private CustomWebViewClient mWebViewClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);

        mChromeClient = new CustomChromeClient(this); // WebChromeClient

        mWebViewClient = new CustomWebViewClient(); // WebViewClient

        // configure the webview
        WebSettings web_settings = mWebView.getSettings();
        web_settings.setJavaScriptEnabled(true);
        web_settings.setBuiltInZoomControls(true);
        web_settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        web_settings.setTextSize(WebSettings.TextSize.SMALLEST);

        // hook in webviewclients
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mChromeClient);

        // progress status on title bar
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        // add the webview to the activity
        setContentView(mWebView);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Runs on every resume, so the asset is read again and replaces whatever the WebView
        // showed each time the activity returns to the foreground.
        loadInternalWebPage();
    }

    private void loadInternalWebPage() {
        final AssetManager assetManager = getAssets();

        // Create Handler instance in UI thread
        // Handler receives messages to be posted to a Thread's MessageQueue.
        final android.os.Handler handler = new android.os.Handler() {
            // The handler is built with no arguments while onResume runs on the UI thread, so this
            // method runs on that thread, where the WebView may be touched.
            @Override
            public void handleMessage(Message msg) {
                String webData = (String) msg.obj;

                // load into WebView
                String contentURL = "file:///android_asset/assets";

                // Relative references inside the page resolve against the asset base URL; the last
                // argument is the URL recorded in history.
                mWebView.loadDataWithBaseURL(contentURL, webData, "text/html",
                        "utf-8", "about:blank");
            }
        };

        // The asset is read off the UI thread; this worker reaches the WebView only through the
        // handler message.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String webData = null;

                try {
                    // The asset name is fixed; a missing file ends up in the IOException branch
                    // below.
                    InputStream is = assetManager.open("eula.html");
                    webData = readInputStream(is);
                    is.close();
                } catch (IOException e) {
                    String errorMsg = "IOException in loadInternalWebPage(): "
                            + e.getMessage();
                    Log.e(TAG, errorMsg);
                    webData = "<html><body>" + errorMsg + "</body></html>";
                } catch (Exception e) {
                    String errorMsg = "Undefined Exception in loadInternalWebPage(): "
                            + e.getMessage();
                    Log.e(TAG, errorMsg);
                    webData = "<html><body>" + errorMsg + "</body></html>";
                } finally {

                    // Send message to the Handler which is registered for
                    // current thread
                    Message msg = handler.obtainMessage(DIALOG_LOGIN, webData);
                    // Sent from finally, so the page is loaded whether the read succeeded or fell
                    // back to the error HTML.
                    msg.sendToTarget();
                }
            }
        });
        thread.start();
    }

    // read InputStream and return its contents as a String
    String readInputStream(InputStream is) throws IOException {
        // use bufferedStream for better performance
        BufferedInputStream bis = new BufferedInputStream(is);
        // byte buffer since webpages can have multi-byte encoding
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        // One byte per read until -1 marks end of stream; an empty asset yields an empty string.
        int result = bis.read();

        while (result != -1) {
            byte b = (byte) result;
            buf.write(b);
            result = bis.read();
        }

        // The bytes are decoded only once the whole stream is in memory, using the platform's
        // default charset.
        String response = buf.toString();

        buf.close();
        bis.close();

        return response;
    }
}
