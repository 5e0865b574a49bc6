/*
 * Holds the process-wide instance that listens for changes in stored application data and relays
 * them to registered SomethingHappendListener objects. newInstance only builds an instance;
 * start() publishes it in sInstance, starts a dedicated HandlerThread and its Handler, and from
 * then on getCurrentInstance returns it instead of throwing. stop() undoes this for the same
 * object.
 */
package com.jalteren.lib.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.jalteren.lib.R;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.provider.ProviderUtils;

/**
 * The Data sergeant enforces the honest-to-goodness truth of what is currently
 * held in SharedPrefernces, Saved places, authtoken. Its job is to then pass
 * out notifications to callers who care
 */
public class DataSergeant {
	private static DataSergeant sInstance;

	/**
	 * Switching to the application context keeps the instance from holding a short-lived context;
	 * the returned object is not reachable through getCurrentInstance until its start() runs.
	 */
	public static synchronized DataSergeant newInstance(Context context) {
		context = context.getApplicationContext();
		ProviderUtils utils = new ProviderUtils(context);
		DataAuscultator dataAuscultator = new DataAuscultator();
		return new DataSergeant(context, utils, dataAuscultator);
	}
	
	/**
	 * Throws IllegalStateException unless some instance's start() has run and its stop() has not.
	 */
	public static DataSergeant getCurrentInstance() {
		if (!isStarted()) throw new IllegalStateException("Attempt to acquire DataSergeant before calling start()");
		return sInstance;
	}

	private final String SETTINGS_KEY_LOGOUT;

	private final ProviderUtils mProviderUtils;
	private final DataAuscultator mDataAuscultator;
	private final Context mContext;
	private Handler mHandler;
	private HandlerThread mHandlerThread;
	private SystemDataChangeListener mSystemDataChangeListener;
	private SystemDataRegistrar.SystemDataChangeDispatcher mSystemDataChangeDispatcher;
	private SystemDataRegistrar mSystemDataRegistrar;
		
	private DataSergeant(Context context, ProviderUtils utils, DataAuscultator dataAuscultator) {
		SETTINGS_KEY_LOGOUT = context.getString(R.string.settings_key_logout);
		
		mContext = context;
		mProviderUtils = utils;
		mDataAuscultator = dataAuscultator;
	}

	/**
	 * Called to have the DataSergeant start listening to callbacks
	 */
	public void start() {
		if (isStarted()) {
			TrafficDebug.LogW("attempt to start DataSergeant on running instance!");
		} else {
			sInstance = this;
			mHandlerThread = new HandlerThread("DataSergeantListenerHandler");
			mHandlerThread.start();
			// The Handler is bound to the new thread's Looper, so work posted to it runs off the
			// caller's thread.
			mHandler = new Handler(mHandlerThread.getLooper());
			mSystemDataChangeListener = new SystemDataChangeListener(mContext);
		}
	}
	
	/**
	 * Called to have the DataSergeant stop running
	 */	
	public void stop() {
		// Only the instance that start() published may stop; any other instance just logs here.
		if (sInstance != this) {
			TrafficDebug.LogW("attempt to stop DataSergeant before calling start()");
		} else {
			sInstance = null;
			// Quitting the looper ends the HandlerThread; nulling the fields lets a later start()
			// on this object build a fresh thread.
			mHandlerThread.getLooper().quit();
			mHandler = null;
			mHandlerThread = null;
		}
	}
	
	public void registerListener(SomethingHappendListener listener) {
		// Holding the auscultator's lock keeps its duplicate check and map update together with
		// the started check below; registering a listener twice makes the auscultator throw
		// IllegalArgumentException.
		synchronized (mDataAuscultator) {
			final DataAuscultator.ListenerProfile profile = mDataAuscultator.registerListener(listener);

			if (isStarted()) {
				makeSomeNoiseForListener(profile);
			}	
		}
	}
	
	private void makeSomeNoiseForListener(final DataAuscultator.ListenerProfile profile) {
		// TODO fill this guy out
	}
	
	private static boolean isStarted() {
		return sInstance != null;
	}

	class TheSystemDataChangeDispatcher implements SystemDataRegistrar.SystemDataChangeDispatcher {
		@Override
		public void dispatchSavedPointsChanged() {
			// TODO fill this guy out
		}

		@Override
		public void dispatchSharedPreferenceChanged(String key) {
			if (SETTINGS_KEY_LOGOUT.equalsIgnoreCase(key)) {
				
			}
		}

		@Override
		public void dispatchAuthTokenChanged() {
			// TODO Fill this guy out
		}
	};
}
