/*
 * Manages shared background services for the app and ties them to an activity's lifecycle, mostly
 * through static state and the fields in Globals. BaseServices.create must run before start,
 * resume, pause or stop, because it builds the process-wide LocationService and data holder they
 * use. resume registers a screen receiver and a connectivity receiver on the given activity, and
 * pause unregisters them from that same activity. Turning the screen off stops the services, and a
 * flag shared with ScreenReceiver makes the next resume restart them. Connectivity broadcasts are
 * turned into handler messages that show or dismiss a no-network dialog.
 */
package com.jalteren.lib.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.entities.RouteEntity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public interface IBaseInterface {

	// dialogs
	static final int DIALOG_LOADING = 0xF00;
	/**
	 * Dialog id passed to showDialog and dismissDialog, so the activity's dialog-creation code
	 * must handle this same value.
	 */
	static final int DIALOG_NO_NETWORK  = 0xF000;
	
	public LocationService getLocationService();
	
	/**
	 * The BaseServices manages several important components of the JALTEREN Traffic application.
	 * It provides an interface for starting, stopping, and creating background (non-ui) processes.
	 */
	static class BaseServices {

		public static final String TAG = "BaseServices";

		private static NetStatusChangeReceiver sNetStatusChangeReceiver;
		
		private static LocationService sLocationService = null;
		private static JalterenData sJalterenData;
		
		private static Dialog mLockoutDialog;
		
		/**
		 * Preferences are loaded first because the fallback below reads the saved location from
		 * them. The LocationService is built once per process, and later calls only refresh
		 * sJalterenData.
		 */
		public static void create(Context context) {
			// Load user preferences
			UserPreferences.load(context);
			
			sJalterenData = JalterenData.create(context);
			
			if (sLocationService == null) {
				sLocationService = new LocationService(context);
				// When no provider had a cached fix, the saved coordinates go into Globals.
				// createFakeLocation then gives the service a fixed fake location, so
				// hasLocation() becomes true.
				if(!sLocationService.hasLocation()) {
					if (UserPreferences.hasKnownLocation()) {
						Log.d(TAG, "UserPreferences.hasKnownLocation() is true");
						double [] savedLoc = UserPreferences.getKnownLocation();
						Globals.mCurrentLatitude = savedLoc[0];
						Globals.mCurrentLongitude = savedLoc[1];
						Globals.sHasLocation = true;
						sLocationService.createFakeLocation();
					} else {
						Log.d(TAG, "Executing last resort locator");
						// Runs asynchronously, so Globals.sHasLocation stays false until
						// onPostExecute runs.
						new LastResortLocator(context).execute(0);
					}
				} else{
					Log.d(TAG, "mLocationService found my location");
				}
				
			}

		}

		public static void start() {
			sJalterenData.init();
			sLocationService.start();
		}

		/**
		 * Accepts an Activity for showing a dialog during onResume
		 * events if away from network coverage area.
		 * */
		public static void resume(Activity a) {
			
			// A false flag means ScreenReceiver already called stop() on screen-off, so the data
			// and location service are restarted before resuming.
			if(!ScreenReceiver.wasScreenOn){
				BaseServices.start();
				ScreenReceiver.wasScreenOn = true;
			}
			sLocationService.resume();
			
			// receiver for screen on/off events, registered on the given activity
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			// Each resume replaces sReceiver and sNetStatusChangeReceiver. Calling resume twice
			// without a pause leaves the earlier receivers registered with no reference left to
			// unregister them.
			sReceiver = new ScreenReceiver();
			a.registerReceiver(sReceiver, filter);
			
			sNetStatusChangeReceiver = new NetStatusChangeReceiver(a);
			a.registerReceiver(
					sNetStatusChangeReceiver, 
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		public static void pause(Activity a) {
			// Pause the LocationService
			sLocationService.pause(a);
			// Android throws IllegalArgumentException when unregistering a receiver that is not
			// registered, so pause must follow a resume on the same activity.
			a.unregisterReceiver(sReceiver);
			a.unregisterReceiver(sNetStatusChangeReceiver);
		} 

		public static void stop() {
			sLocationService.stop();
			sJalterenData.release();
		}

		public static LocationService getLocationService() {
			return sLocationService;
		}
		
		@Deprecated
		public static NetStatusChangeReceiver getNetworkConnectivityChangeReceiver() {
			return sNetStatusChangeReceiver;
		}

		private static BroadcastReceiver sReceiver;

		public static Dialog getLockoutDialog() {
			return mLockoutDialog;
		}

	}

	static class ScreenReceiver extends BroadcastReceiver {

		/**
		 * Static so that BaseServices.resume can read what the receiver last saw.
		 */
		public static boolean wasScreenOn = true;

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				BaseServices.stop();
				wasScreenOn = false;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				wasScreenOn = true;
			}
		}

	}
	
	static class LastResortLocator extends AsyncTask<Integer, Void, GeoPoint> {

		private Locale mDefaultLocale;
		private Geocoder mGeocoder;
		
		public LastResortLocator(Context context) {
			mDefaultLocale = context.getResources().getConfiguration().locale;
			mGeocoder = new Geocoder(context, mDefaultLocale);
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected GeoPoint doInBackground(Integer... params) {
			GeoPoint geopoint = null;
			
			try {
				surpress_warnings:{
					// Uses the device locale's country display name as a place query and takes at
					// most one match.
					String addressString = mDefaultLocale.getDisplayCountry();
					List<Address> addresses = mGeocoder.getFromLocationName(addressString, 1);
					if(addresses != null && !addresses.isEmpty()){
						if(addresses.get(0).hasLatitude() && addresses.get(0).hasLongitude()){
							// Converts degrees to the integer microdegrees GeoPoint stores. For
							// example, 51.5 becomes 51500000, and the cast truncates any fraction
							// toward zero.
							int lat = (int) (addresses.get(0).getLatitude() * 1e6);
							int lng = (int) (addresses.get(0).getLongitude() * 1e6);
							geopoint = new GeoPoint(lat, lng);
						} else{
							geopoint = new GeoPoint(39 * 1000000, -100 * 1000000);
						}
					} else {
						geopoint = new GeoPoint(39 * 1000000, -100 * 1000000);
					}
				}
			} catch (IllegalArgumentException ia){
				// do nothing
			} catch (IOException e){
				// do nothing
			}
			
			// Null only when the geocoder threw, and onPostExecute handles that case with its own
			// fixed coordinates.
			return geopoint;
		}
		
		@Override
		protected void onPostExecute(GeoPoint result) {
			if(result == null){
				Globals.mCurrentLatitude = 40.0;
				Globals.mCurrentLongitude = -100.0;
			} else {
				// Converts microdegrees back to degrees; for example, 39000000 becomes 39.0.
				Globals.mCurrentLatitude = result.getLatitudeE6() / 1E6;
				Globals.mCurrentLongitude = result.getLongitudeE6() / 1E6;
			}
			// Set in both branches, so a location always counts as known once the task finishes.
			Globals.sHasLocation = true;
		}
		
	}
	
	static class JalterenData {
		
		private static JalterenData sJalterenData;
		
		private JalterenData(Context context) {
		}
		
		/**
		 * Returns the same instance on every call, and the context argument is not stored.
		 */
		static JalterenData create(Context context) {
			if (sJalterenData == null) {
				sJalterenData = new JalterenData(context);
			}

			return sJalterenData;
		}
		
		void init() {
		}
		
		void release() {
		}
		
		void pushData(Object data) {
		}
		
		void saveRoute(RouteEntity route) {
		}
	}
	
	public static class NetStatusChangeReceiver extends BroadcastReceiver {
		public static final int SHOW_NO_NETWORK_DIALOG = 1;
		public static final int DISMISS_NO_NETWORK_DIALOG = 2;

		/**
		 * Static and shared by every receiver instance. It keeps dismiss from being attempted when
		 * no dialog was shown.
		 */
		public static boolean sDialogShowing = false;

		final Handler mHandler;

		public NetStatusChangeReceiver(final Activity activity) {
			// A Handler built without a Looper binds to the constructing thread's Looper, so the
			// dialog calls run on the thread that called resume.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					// Skips dialog work for an activity that is finishing.
					if (!activity.isFinishing()) {
						if (message.what == SHOW_NO_NETWORK_DIALOG) {
							sDialogShowing = true;
							activity.showDialog(DIALOG_NO_NETWORK);
						} else if (message.what == DISMISS_NO_NETWORK_DIALOG) {
							if (sDialogShowing) {
								try {
									// Android throws IllegalArgumentException here if this
									// activity never showed the dialog. The flag is cleared either
									// way.
									activity.dismissDialog(DIALOG_NO_NETWORK);
								} catch (IllegalArgumentException e) {
									TrafficDebug.LogW("IllegalArgumentException on dismissDialog(), but it's not a big deal");
								}
								sDialogShowing = false;
							}
						}
					}
				}
			};
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to false, so any broadcast without it dismisses the dialog.
			Boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			if (noConnectivity) {
				mHandler.obtainMessage(SHOW_NO_NETWORK_DIALOG).sendToTarget();
			} else {
				mHandler.obtainMessage(DISMISS_NO_NETWORK_DIALOG).sendToTarget();
			}
		}

	}
	
}
