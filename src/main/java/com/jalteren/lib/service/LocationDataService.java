package com.jalteren.lib.service;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.jalteren.lib.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service, providing access to the user's current location.
 */
public class LocationDataService extends AbstractService
{

	/**
	 * Converts m/s to mph: 2.235 m/s gives about 5.0 mph.
	 */
	private final float MPH_OVER_MTPS = 2.2369363f;
	private LocationManager mLocationManager;
	
	
	private float mSumAccuracy = 0;
	private float mRollingAvgAccuracy = 0;
	/**
	 * Starts at 1 so the first rolling average divides by one.
	 */
	private float mRollingN = 1;
	private ExecutorService mExecutor;
	private float mSpeed = 0.0f;
	private boolean mHasLockedOut = false;
	
	private LocationListener mLocationListener = new LocationListener() {
		
		// The fix is handed to mExecutor, so all location fields are updated on the executor's
		// thread.
		public void onLocationChanged(final Location location) {
			//Update the service's global location variable in the background
			mExecutor.submit(new Runnable() {
				public void run() {
					updateLocationInBackground(location);
				}
			});
			
			return;
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			if (LocationManager.GPS_PROVIDER.equals(provider)) 
			{
				;
			}
		}

		public void onProviderEnabled(String provider) 
		{
			if (LocationManager.GPS_PROVIDER.equals(provider)) 
			{
				;
			}
		}

		public void onProviderDisabled(String provider) 
		{
			if (LocationManager.GPS_PROVIDER.equals(provider)) 
			{
				;
			}
		}
	};
	
	Location mCurrentLocation = null;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		mExecutor = Executors.newSingleThreadExecutor();
		setLocationListener();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() 
	{
		removeLocationListener();
		mExecutor.shutdown();
		// Detach before dropping the field, so clients get binderDied and release their reference.
		mBinder.detachFromService();
		mBinder = null;
		
		super.onDestroy();
	}
	
	private void setLocationListener()
	{
		if (mLocationManager != null && mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
		{
			// Zero minimum time and distance request every GPS fix.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
				0/*update as soon as possible*/, 0/*update with every meter change */, 
				mLocationListener
			);
		}
	}
	
	private void removeLocationListener()
	{
		mLocationManager.removeUpdates(mLocationListener);
	}
	
	void updateLocationInBackground(Location l) {
		
		// Only an accepted fix replaces the current location, updates speed and is broadcast.
		if (hasLocationImproved(l, mCurrentLocation)) 
		{
			mCurrentLocation = l;
			setSpeed(mCurrentLocation.getSpeed());
						
			sendLocationBroadcast(R.string.location_id_broadcast_extra, 
					mCurrentLocation.getLatitude(), 
					mCurrentLocation.getLongitude());
		} 
		
		// mSpeed is in mph, so this threshold is 5 mph.
		if ( mSpeed >= 5)//we are in a car
		{
		}
	}

	/**
	 * Fixes newer by more than 60 s always win, and fixes older by more than 60 s always lose.
	 * Within that window, a more accurate fix wins. A newer fix that is no less accurate wins only
	 * if it has an accuracy. A newer fix from the same provider that is at most 200 m worse is
	 * judged by the rolling average.
	 */
	private boolean hasLocationImproved(Location location, Location currentBestLocation) {
		int FIX_THRESHOLD = 10;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		} 
		
		// Check whether the new location fix is newer or older
		boolean isSignificantlyNewer = location.getTime() - currentBestLocation.getTime() > 60000L;
		boolean isSignificantlyOlder = location.getTime() - currentBestLocation.getTime() < -60000L;
		boolean isNewer = location.getTime() - currentBestLocation.getTime() > 0;
		
		// Check whether the new location fix is more or less accurate
		float accuracyDiff = location.getAccuracy() - currentBestLocation.getAccuracy();
		boolean isLessAccurate = accuracyDiff > 0;
		boolean isMoreAccurate = accuracyDiff < 0;
		boolean isSignificantlyLessAccurate = accuracyDiff > 200;
		
		boolean hasImprovedLocation = false;
		if (isSignificantlyNewer)
		{
		    hasImprovedLocation = true;
		    mSumAccuracy = mRollingAvgAccuracy = 0;
		    mRollingN = 1;
		}
		else
		if (isSignificantlyOlder)
		{
		    hasImprovedLocation = false;
		}
		else {
		    // Check if the old and new location are from the same provider
		    boolean isFromSameProvider = isSameProvider(location.getProvider(),
		            currentBestLocation.getProvider());
		    if (isMoreAccurate)
		    {
		        hasImprovedLocation = true;
		        mSumAccuracy = mRollingAvgAccuracy = 0;
		        mRollingN = 1;
		    }
		    else
		    if (isNewer && !isLessAccurate)
		    {
		        hasImprovedLocation = true;
		        mSumAccuracy = mRollingAvgAccuracy = 0;
		        mRollingN = 1;
		        
		        if(location.hasAccuracy())
		        	hasImprovedLocation = true;
		        else
		        	hasImprovedLocation = false;
		    }
		    else
		    if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
		    {
		        // Example: losses of 4 m then 20 m give an average of 4/1 = 4, which is accepted,
		        // then 24/2 = 12, which is rejected. Any other accepted fix resets the sum and
		        // count.
		        mSumAccuracy += accuracyDiff;
		        mRollingAvgAccuracy = mSumAccuracy / mRollingN;
		        mRollingN++;
		        
		        // Accept while the rolling average accuracy loss stays within the threshold
		        hasImprovedLocation = !(mRollingAvgAccuracy > FIX_THRESHOLD);
		    }
		    else {
		        hasImprovedLocation = false;
		    }
		}
		
		return hasImprovedLocation;
	}
	
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as the same.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	public void setSpeed(float mps){
		mSpeed = MPH_OVER_MTPS * mps;
	}
	
	private void sendLocationBroadcast(int broadcastId, double latitude, double longitude)
	{
		Intent intent = new Intent().setAction(
				this.getString(broadcastId)).putExtra(
						this.getString(R.string.location_lat_broadcast_extra), 
						latitude).putExtra(
								this.getString(R.string.location_long_broadcast_extra), 
								longitude);
		
		// Only receivers holding the permission named by broadcast_permission get this broadcast.
		this.sendBroadcast(intent, this.getString(R.string.broadcast_permission));
	}
	
	
	/**
	 * Binder handed to clients of this service.
	 */
	public class LocationBinder extends AbstractBinder 
	{
		public LocationBinder(AbstractService service)
		{
			super(service);
		}
	}
	
	// This is the object that receives interactions from clients.
	LocationBinder mBinder = new LocationBinder(this);

}//end LocationDataService
