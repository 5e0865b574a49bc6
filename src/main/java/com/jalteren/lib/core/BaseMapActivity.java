/*
 * Base for map screens that wires a MapActivity into the shared BaseServices lifecycle, Flurry
 * sessions and the stay-open wake lock. It also forwards onCreate and onStart to an ApiHelper
 * built for this activity. Unlike the other base screens, it logs lifecycle steps and wake-lock
 * state through TrafficDebug and does not read the 12/24-hour setting. onCreateDialog serves the
 * loading and no-network ids and passes all other ids to createDialog for subclasses.
 */
package com.jalteren.lib.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;
import com.jalteren.lib.R;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.util.api.ApiHelper;

public class BaseMapActivity extends MapActivity implements IBaseInterface {
    /**
     * Also used as the wake lock tag.
     */
    public static final String TAG = "BaseMapActivity2";

    /**
     * Static, so every map screen shares one lock.
     */
    static PowerManager.WakeLock mWakeLock = null;

    /**
     * Built during field initialization, before onCreate, and handed this activity; getApiHelper
     * exposes it to subclasses.
     */
    private final ApiHelper mApiHelper = ApiHelper.createInstance(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApiHelper.onCreate(savedInstanceState);

        // Removes the window background so nothing is painted behind the map content.
        getWindow().setBackgroundDrawable(null);
        BaseServices.create(this);
    }

    @Override
    protected void onStart() {
        // The helper's onStart runs before the platform's onStart.
        mApiHelper.onStart();

        super.onStart();
        BaseServices.start();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onRestart() {
        TrafficDebug.LogLineNumber();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        TrafficDebug.LogLineNumber();
        super.onResume();

        BaseServices.resume(this);
        if(UserPreferences.getApplicationStaysOpen())
            setWakeLock(true);
    }

    @Override
    protected void onPause() {
        TrafficDebug.LogLineNumber();

        // The wake lock is dropped and services are paused before the platform's onPause, the
        // reverse of the order in onResume.
        setWakeLock(false);
        BaseServices.pause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        TrafficDebug.LogLineNumber();

        BaseServices.stop();
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected final Dialog onCreateDialog(int id) {
        Dialog retVal = null;
        switch (id) {
            case DIALOG_LOADING:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.progress_bar_message_loading));
                retVal = progress;
                break;

            case DIALOG_NO_NETWORK:
                String title = getString(R.string.error_network_unavailable_title);
                String message = String.format(getString(R.string.error_network_unavailable), getString(R.string.app_name));
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setIcon(0);
                alertDialog.setCancelable(false);
                alertDialog.setNeutralButton(getString(R.string.button_text_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                retVal = alertDialog.create();
                break;

            default:
                retVal = createDialog(id);
        }
        return retVal;
    }

    public Dialog createDialog(int id) {
        // Subclasses return dialogs for their own ids here; null means none.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return TrafficDebug.onCreateDebugMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        return TrafficDebug.processMenu(item, this);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected boolean isLocationDisplayed() {
        // True reports that the map shows the device location.
        return true;
    }

    @Override
    public LocationService getLocationService() {
        return BaseServices.getLocationService();
    }

    private void setWakeLock(boolean on) {
        // Records whether a lock exists and is held; it is logged before and after the change so
        // the two states can be compared.
        boolean haswl, wlheld;
        haswl = mWakeLock != null;
        wlheld = haswl ? mWakeLock.isHeld() : false;
        TrafficDebug.LogD("before set -- on? "+on+", wl? "+haswl+", held? "+wlheld);

        if (on) {
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // Keeps the screen bright, turns it on when acquired, and leaves it lit for the
                // normal timeout after release.
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
            }
            // Acquires only when the lock is not held, so a single release in onPause frees it.
            if (!mWakeLock.isHeld())
                mWakeLock.acquire();
        } else if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        haswl = mWakeLock != null;
        wlheld = haswl ? mWakeLock.isHeld() : false;
        TrafficDebug.LogD("after set -- on? "+on+", wl? "+haswl+", held? "+wlheld);

    }

    @Override
    public void onLowMemory() {
        // Native heap bytes divided by 1,048,576 (2^20) give whole megabytes; for example,
        // 52,428,800 bytes logs as 50. The method only logs and frees nothing.
        int usedMegs = (int) (Debug.getNativeHeapAllocatedSize()/1048576L);
        Log.w("JALTEREN", "LOW MEMORY IN MAP ACTIVITY - alloc size: " + usedMegs);
    }

    protected ApiHelper getApiHelper() {
        return mApiHelper;
    }
}
