/*
 * Shows a splash screen that checks for a network connection on every resume, logs in through a
 * LoginManager, and then waits for a location fix before opening the map screen. The activity is
 * its own login callback: onResume calls requestLogin, LoginManager reports back through
 * onLoginComplete, and a successful login runs initiateSplashShutdown. That method polls once a
 * second through mHandler until Globals reports a location. A failed login offers a retry dialog,
 * and onPause cancels any pending poll so the cycle starts again from onResume.
 */
package com.jalteren.lib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;

import com.jalteren.lib.BasePreferences;
import com.jalteren.lib.LoginManager;
import com.jalteren.lib.R;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.core.BaseActivity;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.core.TrafficDebug;

public class SplashActivity extends BaseActivity implements LoginManager.LoginRequestCallback {

    /**
     * Created in onCreate with this activity as both context and callback; every login attempt,
     * including retries from the error dialog, goes through requestLogin to this instance.
     */
    private LoginManager mLoginManager;

    private static final int DIALOG_ERROR = 2;

    Handler mHandler = new Handler();
    /**
     * Posted to mHandler while no location is known; each run re-enters initiateSplashShutdown,
     * which either ends the splash or posts this runnable again.
     */
    Runnable mWaitForLocationTimer = new Runnable() {
        public void run() {
            initiateSplashShutdown();
        }
    };

    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.content_splash_activity);
        
        BasePreferences.load(this.getApplicationContext());

        mLoginManager = new LoginManager(this, this, 1);
    }

    public void onResume() {
        super.onResume();

        ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null check must come first because getActiveNetworkInfo returns null when no network
        // is active; the login starts only when a network is connected or connecting.
        if (conMan.getActiveNetworkInfo() == null || !conMan.getActiveNetworkInfo().isConnectedOrConnecting())
            showDialog(DIALOG_NO_NETWORK);
        else {
            requestLogin();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop waiting for a location while in the background; onResume starts the login again.
        mHandler.removeCallbacks(mWaitForLocationTimer);
    }

    private void requestLogin() {
        mLoginManager.login();
    }

    /**
     * The map activity is started before finish, so the splash screen is not left on the back
     * stack.
     */
    protected void onSplashFinished() {
        Intent afterSplashIntent;
        afterSplashIntent = new Intent(this, JalterenMapActivity.class);           
        startActivity(afterSplashIntent);
        finish();
    }

    private void initiateSplashShutdown() {
        if (hasLocation()) {
            CsDataStore meStore = CsDataStore.getInstance();
            // The region is the current longitude in millionths of a degree, truncated to an int:
            // a longitude of 4.895 gives 4895000, and the full range of plus or minus 180 degrees
            // fits in an int.
            meStore.setRegion((int) (Globals.mCurrentLongitude * 1E6));


            removeLoadingDialog();

            if (UserPreferences.isFirstLaunch()) {
                UserPreferences.setHasLaunched();
            }
            onSplashFinished();
        } else {
            // No location yet: check again in a second
            mHandler.removeCallbacks(mWaitForLocationTimer);
            mHandler.postDelayed(mWaitForLocationTimer, 1000);
        }
    }

    private boolean hasLocation() {
        if (Globals.sHasLocation)
            return true;
        else
            return false;
    }

    /**
     * dismissDialog throws IllegalArgumentException when the loading dialog was never shown
     * through showDialog; that case is only logged, so the splash can still finish.
     */
    private void removeLoadingDialog() {
        try {
            dismissDialog(DIALOG_LOADING);
        } catch (IllegalArgumentException e) {
            TrafficDebug.LogW("IllegalArgumentException on dismissDialog(), but it's not a big deal");
        }
    }
    
    /**
     * Builds dialogs by id; only DIALOG_ERROR is handled here, and every other id yields null.
     */
    @Override
    public Dialog createDialog(int id) {
        Dialog dialog = null;

        switch(id) {
           
            case DIALOG_ERROR:
                dialog = createErrorDialog();
                break;
        }
        return dialog;
    }
    
    /**
     * The OK button dismisses the dialog and also closes the splash, so nothing goes on without a
     * network.
     */
    private Dialog createNetworkUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error_network_unavailable_title))
               .setMessage(String.format(getString(R.string.error_network_unavailable), getString(R.string.app_name)))
               .setPositiveButton(getString(R.string.button_text_ok), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                       finish();
                   }
               });

       return builder.create();

    }
    
    /**
     * Cancelling the spinner, for example with the back key, finishes the activity instead of
     * leaving the splash waiting.
     */
    private Dialog createLoadingDialog() {
        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getString(R.string.progress_bar_message_please_wait));
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        return loadingDialog;
    }

    /**
     * OK retries the login through requestLogin, whose result comes back again in onLoginComplete;
     * Cancel closes the splash.
     */
    private Dialog createErrorDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.error_connection_failed))
                .setPositiveButton(getString(R.string.button_text_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestLogin();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.button_text_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        return builder.create();
    }

    /**
     * On success the login data is saved before the wait for a location begins; on failure the
     * retry dialog appears only while the window has focus, so it is not shown when the activity
     * is not in front.
     */
    public void onLoginComplete(boolean loginSuccessful, int csStatusId) {
        if (loginSuccessful) {
            LoginManager.saveLoginData(this);
            initiateSplashShutdown();
        } else if (hasWindowFocus()) {
            showDialog(DIALOG_ERROR);
        }
    }

}
