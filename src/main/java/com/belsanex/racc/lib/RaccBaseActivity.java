/*
 * Gives the app's non-map activities a shared lifecycle. Each lifecycle callback forwards to the
 * matching BaseServices call, and a Flurry session is opened in onStart and closed in onStop. A
 * screen wake lock is held from resume to pause when the stay-open preference is set. The two
 * common dialogs are built by id, the options menu goes to TrafficDebug, and the system clock
 * format is read once at creation.
 */
package com.belsanex.racc.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.belsanex.racc.R;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.core.IBaseInterface;
import com.jalteren.lib.core.LocationService;
import com.jalteren.lib.core.TrafficDebug;

/**
 * This class is a base for Racc activities. It has to be extend it from any activity the application has.
 *
 */
public class RaccBaseActivity extends Activity implements IBaseInterface {
	public static final String TAG = "BaseActivity";



	/** Wake lock acquired on resume when the application should stay open. Released on pause. */
	static PowerManager.WakeLock mWakeLock = null;
	
	/**
	 * Set only in onCreate through setDateSettings, so a later change to the system clock format
	 * is seen only by activities created after it.
	 */
	private boolean mUse24Clock = false;

    @Override
    protected void onCreate(Bundle savedInstance) {
    	super.onCreate(savedInstance);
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
    	
    	// The lock is taken only when the preference is set, but onPause always tries to release
    	// it, so the stored lock never stays held past a pause.
    	if (UserPreferences.getApplicationStaysOpen())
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
    			// Not cancelable, so the Exit button is the only way out, and it also finishes the
    			// activity.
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
    			// Ids other than the two built here go to createDialog, which subclasses override;
    			// this base returns null, so an unknown id gives no dialog.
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
		// The superclass result is ignored, and the debug menu handler alone decides whether the
		// item counts as handled.
		super.onOptionsItemSelected(item);

		return TrafficDebug.processMenu(item, this);
	}

    public boolean use24HourClock()
    {
    	return mUse24Clock; 
    }
    
    public LocationService getLocationService()
    {
    	return BaseServices.getLocationService();
    }

    private void setDateSettings()
    {
    	// Reads TIME_12_24 with 12 as the default, so an unset value means 12-hour; any other
    	// stored value, such as 24, turns the 24-hour flag on.
    	int val = Settings.System.getInt(getContentResolver(), android.provider.Settings.System.TIME_12_24, 12);

    	if (val == 12)
    		mUse24Clock = false;
    	else
    		mUse24Clock = true;
    }

    @SuppressWarnings("deprecation")
	private void setWakeLock(boolean on)
    {
        if (on)
        {
        	// The lock is created once and kept in the static field, so later calls from any
        	// instance of this class reuse it and only acquire or release it.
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
			// Together with the isHeld check before acquire, this keeps acquire and release
			// paired, so repeated pauses never release more often than the lock was acquired.
			if (mWakeLock != null && mWakeLock.isHeld())
			{
				mWakeLock.release();
			}
        }
    }


}
