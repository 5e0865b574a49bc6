package com.belsanex.racc;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belsanex.racc.lib.RaccBaseActivity;
import com.belsanex.racc.overlays.RaccOverlay;
import com.belsanex.racc.utils.Language;
import com.belsanex.racc.utils.Utils;
import com.jalteren.lib.BasePreferences;
import com.jalteren.lib.LoginManager;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.core.TrafficDebug;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen that starts a login when a network is up and waits 3.5 s. It then shows the terms
 * on first launch or opens TrafficScreen.
 */
public class SplashActivity extends RaccBaseActivity implements LoginManager.LoginRequestCallback
{
	// Locals
	Timer t;
	boolean timeout = false;
	private LoginManager mLoginManager;
	
	/**
	 * Created on the main thread, so runnables posted from the Timer thread run where views may be
	 * touched.
	 */
	Handler mHandler = new Handler();
	boolean isInternetActive = true;
	/**
	 * Static so that a recreated instance sees a login still pending and does not send a second
	 * one.
	 */
	static boolean mLoginInProcess = false;
	private static final int DIALOG_ERROR = 2;
	
	//events

	@Override
	/** Called when Activity is first created */
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.splash);
		
		/* release resources */
		RaccOverlay.release();
				
			((TextView)findViewById(R.id.textview_welcome_message)).setText(Language.getString("terms",this));
			((TextView)findViewById(R.id.popup)).setText(Language.getString("splash",this));
			((TextView)findViewById(R.id.button_ok_welcome_message)).setText(Language.getString("terms_accept",this));
			((TextView)findViewById(R.id.button_cancel_welcome_message)).setText(Language.getString("terms_no_accept",this));
			((TextView)findViewById(R.id.terms_title)).setText(Language.getString("terms_title",this));

		
		BasePreferences.load(getApplicationContext());
		mLoginManager = new LoginManager(this, this, 1);

	}
	
	@Override
	public void onResume()
	{

		Utils.keepScreenOn(true, this);


		
		super.onResume();
		
		// Restart the timer if it's not null (which means user has minimized the Splash screen)
		if (t != null)
		{
			// A cancelled Timer cannot be reused. Cancelling the old one keeps its task from
			// firing alongside the new one scheduled below.
			t.cancel();
			t = null;
		}
		
		// Check if there is a login in process
		if (!mLoginInProcess)
		{
			// Check the active network state
			ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			isInternetActive = true;
			// getActiveNetworkInfo returns null when there is no network, hence the check before
			// isConnectedOrConnecting.
			if (conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isConnectedOrConnecting())
				// Send request to CS server
				requestLogin();
			else
				isInternetActive = false;
		}
		
		// Set up a timer task
		t = new Timer();
		TimerTask tt = new TimerTask()
		{
			@Override
			public void run()
			{
				// Check component is ready and initiate splash shutdown
				mHandler.post(new Runnable()
				{
					public void run()
					{
						// The splash moves on only when a network was seen; it does not wait for
						// the login result.
						if (isInternetActive)
							initiateSplashShutdown();
					}
				});
			}
		};
		// Schedule a 3.5-sec delayed, non-repeating task
		t.schedule(tt, 3500);
	}
	
	/**
	 * Initiate a CS login request (track connected services)
	 */
	void requestLogin()
	{	
		/* flag we are performing the login so we don't perform multiple logins */
		mLoginInProcess = true;
    	mLoginManager.login();
	}
	
	// show welcome message
	void showWelcomeMesssage()
	{
		findViewById(R.id.layout_welcome_message).setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Start the main activity of the App. 
	 */
	void startMapActivity()
	{
		// Move on to next activity
		Intent afterSplashIntent = new Intent(this, TrafficScreen.class);
		startActivity(afterSplashIntent);
		// Finishing keeps Back from returning to the splash.
		finish();
	}

	/**
	 * Shows the welcome message on first launch, otherwise enters the map view
	 */
	void initiateSplashShutdown()
	{
		CsDataStore.getInstance().setRegion(CsDataStore.ServerRegion.Europe);
		
		removeLoadingDialog();
		
		// On first launch the terms stay up until a button calls welcomeMessageButtonClicked or
		// cancelButtonClicked.
		if(UserPreferences.isFirstLaunch())
			showWelcomeMesssage();
		else
			startMapActivity();
	}

	/**
	 * Clears the login-in-process flag
	 */
	void removeLoadingDialog()
	{
		try 
		{
			mLoginInProcess = false;
		} 
		catch (IllegalArgumentException e) 
		{
			TrafficDebug.LogW("IllegalArgumentException on dismissDialog(), but it's not a big deal");
		}
	}
	public void welcomeMessageButtonClicked(View v){
		startMapActivity();
	}
	public void cancelButtonClicked(View v){
		finish();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		if (t != null)
			t.cancel();
		mHandler.removeCallbacksAndMessages(null);
		Utils.keepScreenOn(false, this);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Replaces the base debug menu without calling super, so the splash adds no menu items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return true;
	}

	@Override
	public void onLoginComplete(boolean loginSuccessful, int csStatusId) 
	{
		/* signal we are no longer logging in */
		mLoginInProcess = false;
		if (loginSuccessful)
		{
			/* store data from login */
			LoginManager.saveLoginData(SplashActivity.this);
		}
		else
		{
			hasWindowFocus();
		}
	}
}
