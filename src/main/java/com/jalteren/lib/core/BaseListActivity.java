/*
 * List-screen counterpart of BaseActivity. It forwards each lifecycle step to the shared
 * BaseServices and runs a Flurry session between onStart and onStop. While resumed it holds a
 * screen wake lock if the stay-open preference is set. onCreateDialog handles only the no-network
 * dialog itself; every other id, including the loading id, goes to the createDialog hook.
 */
package com.jalteren.lib.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.jalteren.lib.R;
import com.jalteren.lib.UserPreferences;

public class BaseListActivity extends ListActivity implements IBaseInterface {
    public static final String TAG = "BaseListActivity";
    /**
     * Taken from the system 12/24-hour setting at onCreate and not refreshed afterwards.
     */
    private boolean mUse24Clock = false;

    /**
     * Static and separate from the other base classes' locks, so all list screens share this one
     * lock.
     */
    static PowerManager.WakeLock mWakeLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDateSettings();
        BaseServices.create(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseServices.start();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        BaseServices.resume(this);
        if(UserPreferences.getApplicationStaysOpen())
            setWakeLock(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        BaseServices.pause(this);
        setWakeLock(false);
    }

    @Override
    protected void onStop() {
        // Here the analytics session ends before services stop, and then the platform's onStop
        // runs.
        FlurryAgent.onEndSession(this);
        BaseServices.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected final Dialog onCreateDialog(int id) {
        // Stays null when createDialog returns null, which tells the platform that no dialog
        // exists for the id.
        Dialog retVal = null;
        // Always handle the error dialogs
        if (id == DIALOG_NO_NETWORK) {
            String title = getString(R.string.error_network_unavailable_title);
            String message = String.format(getString(R.string.error_network_unavailable), getString(R.string.app_name));
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setIcon(0);
            // With cancel disabled, Exit is the only way to close this dialog, and it finishes the
            // activity.
            alertDialog.setCancelable(false);
            alertDialog.setNeutralButton(getString(R.string.button_text_exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            retVal = alertDialog.create();
        } else {
            retVal = createDialog(id);
        }
        return retVal;
    }

    /**
     * Subclasses override this to supply dialogs for their own ids.
     */
    public Dialog createDialog(int id) {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return TrafficDebug.onCreateDebugMenu(menu);
    }

    @Override
    public LocationService getLocationService() {
        return BaseServices.getLocationService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        return TrafficDebug.processMenu(item, this);
    }

    /**
     * Are the Android device configured for a 24-hour clock?
     */
    public boolean use24HourClock() {
        return mUse24Clock;
    }

    /**
     * Check the device's date settings
     */
    private void setDateSettings() {
        // A missing setting yields 12, meaning 12-hour; any other value selects 24-hour.
        int val = Settings.System.getInt(getContentResolver(), Settings.System.TIME_12_24, 12);
        if (val == 12) {
            mUse24Clock = false;
        } else {
            mUse24Clock = true;
        }
    }

    private void setWakeLock(boolean on) {
        if (on) {
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // The screen stays bright, turns on at acquire, and keeps its usual timeout after
                // release.
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
                // The first creation acquires straight away; later calls acquire only when the
                // lock is not held, so it is never counted twice.
                mWakeLock.acquire();
            } else if (!mWakeLock.isHeld())
                mWakeLock.acquire();
        } else if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
    }
}
