package com.jalteren.lib.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.jalteren.lib.phs.PhsRecorder;
import com.jalteren.lib.util.Utility;
import com.jalteren.lib.util.ZoomLevelManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The LocationService organizes Location updates from the LocationManager
 * for use elsewhere in the application, including lockout and PHS recording.
 */
public class LocationService implements LocationListener, GpsStatus.Listener {

	/**
	 * Marker supertype only. It declares no methods.
	 */
	private static interface ILocationServiceListener { }

	public static interface GeoPointListener extends ILocationServiceListener {
		public void onGeoPointReceived(GeoPoint geopoint);
	}

	public static interface CurrentLocationListener extends ILocationServiceListener {
		public void onLocationReceived(Location location);
	}

	public static interface LockoutListener extends ILocationServiceListener {
		
		public void start();

		public void onLockoutStatusChanged(int status);
		
		public void stop();

	}

	public static final int LOCKOUT_ENABLED = 1;
	public static final int LOCKOUT_DISABLED = 2;
	public static final int UPDATE_PHS = 5;

	/**
	 * HasProviderLocation is set true when real (from location provider) location data is available.
	 */
	public static boolean HasProviderLocation = false;

	
	private final String TAG = "LocationService";
	/**
	 * Converts m/s to mph, for example 10 m/s is about 22.37 mph.
	 */
	private final float MPH_OVER_MTPS = 2.2369363f;
	
	private HandlerThread mHandlerThread;
	private Handler mHandler;

	private float mSpeed = 0;
	private LocationManager mLocationManager = null;
	private PendingIntent mPendingIntent = null;
	boolean mCurrentlyLocked = false;
	Location mCurrentLocation = null;
	final ArrayList<GeoPointListener> mGeoPointListener;
	LockoutListener mLockoutListener = null;

	private float mSumAccuracy = 0f;
	private float mRollingAvgAccuracy = 0f;
	/**
	 * Starts at 1 so the rolling average never divides by zero.
	 */
	private float mRollingN = 1f;
	
	PhsRecorder mPhsRecorder = PhsRecorder.getInstance();
	/**
	 * Bound to the looper of the thread that constructs the service. Listener and PHS calls run
	 * there, not on mHandlerThread.
	 */
	final Handler mLocationHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what){
			case LOCKOUT_ENABLED:
				if(mLockoutListener != null){
					mLockoutListener.onLockoutStatusChanged(msg.what);
				}
				break;
			case LOCKOUT_DISABLED:
				if(mLockoutListener != null){
					mLockoutListener.onLockoutStatusChanged(msg.what);
				}
				break;
			case UPDATE_PHS:
				// This records mCurrentLocation as it is when the message is handled, which may be
				// newer than the fix that queued it.
				if(PhsRecorder.isLocationRecordable(mCurrentLocation)){
					mPhsRecorder.record(mCurrentLocation);
				}
			default:
				break;
			}
		}
	};
	
	/**
	 * The first provider in getAllProviders order that has a cached fix wins. No age or accuracy
	 * comparison is made.
	 */
	public LocationService(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		mGeoPointListener = new ArrayList<GeoPointListener>();
		
		List<String> providers = mLocationManager.getAllProviders();
		
		for(String provider : providers){
			
			TrafficDebug.LogI("Provider [" + provider + "] is enabled: " + mLocationManager.isProviderEnabled(provider));
			
			mCurrentLocation = mLocationManager.getLastKnownLocation(provider);
			
			if (mCurrentLocation != null) {
				TrafficDebug.LogI("Provider [" + provider + "] has a cached location!");
				break;
			} else {
				TrafficDebug.LogI("Provider [" + provider + "] does not know my location.");
			}
		}
		// Have we found a device location?
		if (mCurrentLocation == null) {
			TrafficDebug.LogW("Phone has no location data avaible.");
		}

		// With no cached fix, this clears sHasLocation and sHaveGps.
		updateLocationGlobals();
	}

	/**
	 * Add a listener for GeoPoint objects created from a Location
	 */
	public void addGeoPointListener(GeoPointListener listener) {
		// A null listener is ignored and leaves the current listener in place.
		if (listener != null) {
			// Only ever maintain a single listener at a time.
			synchronized (mGeoPointListener) {
				if (!mGeoPointListener.isEmpty()) {
					mGeoPointListener.clear();
				}
				
				mGeoPointListener.add(listener);
			}

			// The new listener gets the current location at once, on the caller's thread.
			if (mCurrentLocation != null) {
				GeoPoint geoPoint = getCurrentLocationAsGeopoint();
				listener.onGeoPointReceived(geoPoint);
			}
		}
	}

	/**
	 * Set a single LockoutListener for the LocationService
	 */
	public void addLockoutListener(LockoutListener listener) {
		mLockoutListener = listener;
		// The listener must be non-null, because start() is called on it immediately.
		mLockoutListener.start();
	}

	public LocationService.LockoutListener getLockoutListener(){
		return this.mLockoutListener;
	}
	
	/**
	 * Clears the listeners on the LocationService.
	 * 
	 */
	public void removeListenerCallbacks() {
		// This is also called from pause() through unregisterListeners(), so listeners must be
		// added again after every resume.
		synchronized (mGeoPointListener) {
			mGeoPointListener.clear();
		}
		
		if (mLockoutListener != null) {
			mLockoutListener.stop();
		}
		
		mLockoutListener = null;
	}

	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	/**
	 * Throws when there is no location. Check hasLocation() first.
	 */
	public GeoPoint getCurrentLocationAsGeopoint() {
		return Utility.createGeoPoint(
				mCurrentLocation.getLatitude(),
				mCurrentLocation.getLongitude());
	}

	public boolean hasLocation() {
		return mCurrentLocation != null;
	}

	public boolean hasGps() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** Requests updates from all enabled providers through a broadcast PendingIntent. */
	public void requestBroadcastLocationUpdates(Activity activity){

		Intent intent = new Intent(activity, MyBroadcastReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mPendingIntent = pendingIntent;

		
		List<String> providers = mLocationManager.getProviders(true);
		for(String provider : providers){
			mLocationManager.requestLocationUpdates(provider, 0, 0, pendingIntent);
		}
		
	}


	public void start() { }

	public void resume() {

		TrafficDebug.logD("resuming location service");
	
		// A new thread is made on each resume, so every resume needs a matching pause to quit it.
		mHandlerThread = new HandlerThread("JALTERENLocationService");
		mHandlerThread.start();
		
		// The handler is created before registerListeners(). Until it exists, onLocationChanged
		// drops every update.
		mHandler = new Handler(mHandlerThread.getLooper());
		
		// Start the PHS recorder thread
		mPhsRecorder.start();
		
		registerListeners();

		if (mPendingIntent != null) {
			for (String provider : mLocationManager.getProviders(true)) {
				mLocationManager.requestLocationUpdates(provider, 0, 0, mPendingIntent);
			}
		}
	}

	public void pause(Context a) {
		
		TrafficDebug.logD("pausing location service");
		
		// Listeners are removed before the looper quits, so no callback posts to a dead thread.
		// Nulling mHandler makes any late update get logged and dropped.
		unregisterListeners();
		if (mPendingIntent != null) {
			mLocationManager.removeUpdates(mPendingIntent);
		}
		// Stop the PHS recorder thread
		mPhsRecorder.stop();
		
	
		if (mHandlerThread != null) {
			final Looper looper = mHandlerThread.getLooper();
			if (looper != null) {
				looper.quit();
			}
		}
		
		mHandlerThread = null;
		mHandler = null;
	
	} 
	

	public void stop() { }

	private void registerListeners() {
		final LocationProvider lp;

		/**
		 * GPS first (best quality)
		 */
		lp = mLocationManager.getProvider(LocationManager.GPS_PROVIDER);
		// Without a GPS provider, only network updates are requested and sHaveGps is forced false.
		if(lp == null){
			Globals.sHaveGps = false;
		} else {
			mLocationManager.addGpsStatusListener(this);
			mLocationManager.requestLocationUpdates(lp.getName(), 0, 0, this);
		}

		/**
		 * Network second (faster)
		 */
		if (mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ONE_HOUR / 12, 0, this);
		}
	}

	private void unregisterListeners() {
		mLocationManager.removeUpdates(this);
		mLocationManager.removeGpsStatusListener(this);
		this.removeListenerCallbacks();
	}

	/**
	 * Whether the lockout is currently active.
	 * **/
	public boolean isLockedOut() {
		return mCurrentlyLocked;
	}

	/**
	 * Converts the location's speed to mph and turns the lockout state on or off.
	 * */
	public void setSpeed(Location location){

		float speed = location.getSpeed();
		
		mSpeed = speed * MPH_OVER_MTPS;
		
		// Once a lockout has happened, losing GPS keeps the lock on whatever the speed, because
		// sHasLockedOut is never cleared here.
		if (!Globals.sHaveGps && Globals.sHasLockedOut) {
			mCurrentlyLocked = true;
		} else if (mSpeed >= 5 && mSpeed < 150) {
			mCurrentlyLocked = true;
			Globals.sHasLockedOut = true;
		} else{
			mCurrentlyLocked = false;
		}
		
	}

	private static final int ONE_HOUR = 3600000;
	
	/**
	 * Decides whether a new location should replace the current best location,
	 * based on its age, accuracy and provider.
	 */
	private boolean hasLocationImproved(Location l, Location oldBestLocation) {
		
		/** Max accuracy expressed in meters **/
		final int maxLocationAccuracy = 10;
		boolean isAccurateEnough = false;
		
		// A new location is always better than no location
		if (oldBestLocation == null) {
			isAccurateEnough =  true;
		} else {
			/** Time in milliseconds since the new location was acquired **/ 
			long timeDeltaInMillis = l.getTime() - oldBestLocation.getTime();
			
			/** Allow for time spread of location estimates **/
			final long timeThreshold = 1000 * 60;
			
			boolean isSignificantlyNewer = timeDeltaInMillis > timeThreshold;
			boolean isSignificantlyOlder = timeDeltaInMillis < -timeThreshold;
			boolean isNewer = timeDeltaInMillis > 0;
			
			/** Difference in value between the new update accuracy and the known best accuracy.  **/
			float accuracyDelta = l.getAccuracy() - oldBestLocation.getAccuracy();
			// Check whether the new fix is more or less accurate
			
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			
			/** This is more an indicator of the "badness" of the new location update than the practical relative difference in accuracy.
			 * At this time it is associated with the maximum allowable distance, in meters, of the new location.
			 */ 
			final int maxDistanceInMeters = 200;
			boolean isSignificantlyLessAccurate = (accuracyDelta > maxDistanceInMeters);
			
			// Determine location quality using a combination of timeliness and accuracy
			if (isSignificantlyNewer) {
				
				isAccurateEnough = true;
				
				mSumAccuracy = 0;
				mRollingAvgAccuracy = 0;
				mRollingN = 1;
				
			} else if (isSignificantlyOlder) {
				
				isAccurateEnough = false;
				
			} else {
				
				boolean isFromSameProvider = isSameProvider(l.getProvider(), oldBestLocation.getProvider());
				
				if (isMoreAccurate) {
					isAccurateEnough = true;
					mSumAccuracy = 0;
					mRollingAvgAccuracy = 0;
					mRollingN = 1; 
				} else {
					// This branch is reached only when accuracyDelta is 0. A newer fix with equal
					// accuracy is accepted and the rolling counters reset.
					if (isNewer && !isLessAccurate) {
						isAccurateEnough = true;
						mSumAccuracy = 0;
						mRollingAvgAccuracy = 0;
						mRollingN = 1;
					} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
						// Added a ridiculous 200 meter allowance for accuracy decay
						isAccurateEnough = false;
						// For example, deltas of 6 and then 20 give averages of 6/1 (rejected) and
						// then 26/2 = 13 (accepted). Acceptance here does not reset the counters.
						mSumAccuracy = mSumAccuracy + accuracyDelta;
						mRollingAvgAccuracy = mSumAccuracy / mRollingN;
						mRollingN++;
						
						isAccurateEnough = (mRollingAvgAccuracy >= maxLocationAccuracy) ? true : false;
					}
				}
				
            }    
        }
		return isAccurateEnough;
	}
	
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

	@Override
	public void onLocationChanged(final Location location) {

		// Updates that arrive between pause and resume are dropped without changing
		// mCurrentLocation.
		if (mHandler == null) {
		
			Log.w(TAG, "Should not be receiving updates after pause!");
		
		} else if (hasLocationImproved(location, mCurrentLocation)) {
			
			// The runnable uses the captured fix for speed and the geopoint. updateLocationGlobals
			// reads mCurrentLocation, which may already be newer.
			mCurrentLocation = location;
			
			mHandler.post(new Runnable(){
				@Override
				public void run(){
					
					setSpeed(location);
					updateLocationGlobals();

					// A lockout message is sent for every accepted fix, even when the state has
					// not changed.
					if (mCurrentlyLocked) {
						enableLockout();
					} else{
						disableLockout();
					}
					
					if (mGeoPointListener != null) {
						// Locked because addGeoPointListener can replace the listener from another
						// thread.
						synchronized (mGeoPointListener) {
							if (!mGeoPointListener.isEmpty()) {
								mGeoPointListener.get(0).onGeoPointReceived(Utility.createGeoPoint(
										location.getLatitude(),
										location.getLongitude()));
							}
						}
					}
					
					updatePhs();
				}
			});
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		/**
		 * Called when the provider status changes. This method is called when a provider is unable to fetch a location or if the provider has recently
		 * become available after a period of unavailability.
		 */

		if(provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)){
			switch(status){
			case LocationProvider.OUT_OF_SERVICE:
				Globals.sHaveGps = false;
				break;

			case LocationProvider.TEMPORARILY_UNAVAILABLE:
			default:
				Globals.sHaveGps = false;
				break;

			// Only AVAILABLE sets sHaveGps true. All other statuses clear it.
			case LocationProvider.AVAILABLE:
				Globals.sHaveGps = true;
				break;
			}

		}

	}

	/**
	 * The "fake" provider name is the marker that createMapCenteredLocation checks. Globals and
	 * HasProviderLocation are left unchanged here.
	 */
	public void createFakeLocation() {
		/**
		 * Fake location as if GPS located. 
		 * Sets starting lat/lng to center of continental US, but with far away zoom.
		 */
		mCurrentLocation  = new Location("fake");
		mCurrentLocation.setLatitude(40.0);
		mCurrentLocation.setLongitude(-100.0);
		
		ZoomLevelManager.setInitialZoomLevel(5);
	}

	public void createMapCenteredLocation(MapView mapView) {
		/**
		 * Make lat/long equal to the map center when the location is fake,
		 * keeping the map's zoom level.
		 */
		Globals.sMapCenterLatitude = mapView.getMapCenter().getLatitudeE6() / 1E6;
		Globals.sMapCenterLongitude = mapView.getMapCenter().getLongitudeE6() / 1E6;
		
		// Requires a current location, because getProvider() is called on it.
		if(mCurrentLocation.getProvider().equals("fake")){
			mCurrentLocation.setLatitude(Globals.sMapCenterLatitude);
			mCurrentLocation.setLongitude(Globals.sMapCenterLongitude);
	
			Globals.mCurrentLatitude = Globals.sMapCenterLatitude;
			Globals.mCurrentLongitude = Globals.sMapCenterLongitude;
			
			ZoomLevelManager.setInitialZoomLevel(mapView.getZoomLevel());
		}
	}

	private void updateLocationGlobals() {
		/** Copies location attributes to global variables for use elsewhere in app
		 * This method gets called in the constructor and again in the location update callback. 
		 */
		
		if(hasLocation()){
			Globals.mCurrentLatitude = this.mCurrentLocation.getLatitude();
			Globals.mCurrentLongitude = this.mCurrentLocation.getLongitude();
			Globals.sHasLocation = true;
			HasProviderLocation = true;
			// Any location, including the "fake" one, sets HasProviderLocation, and each accepted
			// fix resets the zoom to 14.
			ZoomLevelManager.setInitialZoomLevel(14);
		} else {
			Globals.sHasLocation = false;
			Globals.sHaveGps = false;
			HasProviderLocation = false;
		}
	}

	void enableLockout(){

		Message msg = Message.obtain();
		msg.what = LOCKOUT_ENABLED;

		mLocationHandler.sendMessage(msg);

	}

	void disableLockout(){

		Message msg = Message.obtain();
		msg.what = LOCKOUT_DISABLED;

		mLocationHandler.sendMessage(msg);

	}

	void updatePhs(){

		Message msg = Message.obtain();	
		msg.what = UPDATE_PHS;

		mLocationHandler.sendMessage(msg);
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		// Only the first fix is handled. Later GPS events leave sHaveGps unchanged.
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			Globals.sHaveGps = true;
		}
	}

	/**
	 * BroadcastReceiver for the location updates requested in requestBroadcastLocationUpdates().
	 */
	static class MyBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}
	
}
