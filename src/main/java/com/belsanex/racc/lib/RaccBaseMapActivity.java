/*
 * Gives screens built on MapActivity the same lifecycle as RaccBaseActivity. Callbacks forward to
 * BaseServices and Flurry, and a screen wake lock is held while resumed when the stay-open
 * preference is set. The common dialogs and the debug menu are provided here as well. An ApiHelper
 * created in the constructor is passed onCreate and onStart. Most lifecycle steps and every wake
 * lock change are logged through TrafficDebug, and on low memory the native heap size is only
 * logged.
 */
package com.belsanex.racc.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.belsanex.racc.R;
import com.google.android.maps.MapActivity;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.core.IBaseInterface;
import com.jalteren.lib.core.LocationService;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.api.ApiHelper;

/**
 * This class is a base for Racc map activities. It has to be extend for any activity the application 
 * has with a map is displayed.
 * This class only display the Map, nor Controllers or anything else is implemented. 
 *
 */
public class RaccBaseMapActivity extends MapActivity implements IBaseInterface
{
	public static final String TAG = "BaseMapActivity2";
	
	/** Wake lock acquired on resume when the application should stay open. Released on pause. */
	static PowerManager.WakeLock mWakeLock = null;
	
	private final ApiHelper mApiHelper;

	public RaccBaseMapActivity() {
		// Built in the constructor so the final field exists before any lifecycle callback runs;
		// the helper receives this activity before onCreate has been called.
		mApiHelper = ApiHelper.createInstance(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApiHelper.onCreate(savedInstanceState);

		// Removes the window's background drawable, so only the content view is drawn behind these
		// screens.
		getWindow().setBackgroundDrawable(null);

		BaseServices.create(this);
	}
	
	@Override
	protected void onStart() {
		// The helper gets onStart before super.onStart, whereas in onCreate it is called after
		// super.onCreate.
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
		
    	if (UserPreferences.getApplicationStaysOpen())
    		setWakeLock(true);
	}
	@Override
	protected void onPause() {
		TrafficDebug.LogLineNumber();

		// The order differs from RaccBaseActivity: here the lock is released before
		// BaseServices.pause and super.onPause run.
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
	
	/* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
	protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;

    	switch(id)
        {
    		case DIALOG_LOADING:
    		{
    			ProgressDialog pd = new ProgressDialog(this);
    			dialog = pd;
				
				pd.setMessage(getString(R.string.progress_bar_message_loading));
    		}
    		break;
    		case DIALOG_NO_NETWORK:
    		{
    			String title = getString(R.string.error_network_unavailable_title);
    			String message = String.format(getString(R.string.error_network_unavailable), getString(R.string.app_name));

    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    			alertDialog.setTitle(title);
    			alertDialog.setMessage(message);
    			alertDialog.setIcon(0);
    			alertDialog.setCancelable(false);
    			
    			alertDialog.setNeutralButton(getString(R.string.button_text_exit), new DialogInterface.OnClickListener() 
    			{ 
    				public void onClick(DialogInterface dialog, int which) 
    				{ 
    					dialog.dismiss(); 
    					finish();
    				} 
    			});
    			
    			dialog = alertDialog.create();
    		}
    		break;
    		default:
    			// Any id other than loading or no network goes to createDialog, which returns null
    			// here unless a subclass overrides it.
    			dialog = createDialog(id);
        		break;
        }
    	
    	return dialog;
    }
    
    public Dialog createDialog(int id)
    {
    	return null;
    }

    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		return TrafficDebug.onCreateDebugMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		super.onOptionsItemSelected(item);

		// The superclass result is discarded, and the debug menu handler's answer is returned
		// instead.
		return TrafficDebug.processMenu(item, this);
	}
	
	/**
	 * Tells the map library whether a route is displayed.
	 * @return always false.
	 */
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	protected boolean isLocationDisplayed()
	{
		return true;
	}

	public LocationService getLocationService()
	{
		return BaseServices.getLocationService();
	}
	
    @SuppressWarnings("deprecation")
	private void setWakeLock(boolean on)
    {
    	// This static lock is separate from the one in RaccBaseActivity, so map screens and other
    	// screens each keep their own lock. Its presence and held state are logged before and
    	// after the change so each transition can be traced.
    	boolean wl = mWakeLock != null;
        boolean wlheld = false;
        if (wl)
        	wlheld = mWakeLock.isHeld();
        TrafficDebug.LogD("before set -- on? " + on + ", wl? " + wl + ", held? "
        		+ wlheld);

        if (on)
        {
        	if (mWakeLock == null)
        	{
	            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
        	}

    		/* check to see if this is necessary first */
            if (!mWakeLock.isHeld())
            	mWakeLock.acquire();
        }
        else
        {
			// Releasing only a held lock matches the isHeld check before acquire, so each acquire
			// is paired with at most one release.
			if (mWakeLock != null && mWakeLock.isHeld())
			{
				mWakeLock.release();
			}
        }
		
		wl = mWakeLock != null;
        wlheld = false;
        if (wl)
        	wlheld = mWakeLock.isHeld();
        TrafficDebug.LogD("after set -- on? " + on + ", wl? " + wl + ", held? "
        		+ wlheld);
    }



	@Override
	public void onLowMemory() 
	{
		// Divides bytes by 1048576 (1024 × 1024) and truncates to whole megabytes: 50,331,648
		// bytes gives 48, and 1,048,575 bytes gives 0.
		int usedMegs = (int) (Debug.getNativeHeapAllocatedSize() / 1048576L);
		Log.w("JALTEREN", "LOW MEMORY IN MAP ACTIVITY - alloc size: " + usedMegs);
	}
	/**
	 * Lets subclasses forward further calls to the same helper that receives onCreate and onStart
	 * here.
	 */
	protected ApiHelper getApiHelper() {
		return mApiHelper;
	}
}
