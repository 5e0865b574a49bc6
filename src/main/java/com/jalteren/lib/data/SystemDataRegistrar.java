package com.jalteren.lib.data;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;

import com.jalteren.lib.provider.SavedPointColumns;

/**
 * data layer is responsible for maintaining a current state for all persistent
 * data. the data layer needs to register and synch with where data is held in
 * the system (content providers, shared preferences, etc...).
 * 
 * @see SystemDataChangeDispatcher
 */
public class SystemDataRegistrar {
	final Handler mHandler;
	final SystemDataChangeDispatcher mChangeDispatcher;
	final SystemDataChangeListener mChangeListener;
	final TheSharedPreferenceChangeListener mPrefChangeListener;
	final AuthTokenChangeListener mAuthTokenChangeListener;
	final SavedPointChangeListener mSavedPointChangeListener;
	/**
	 * Ideal SystemDataChangeDispatcher is going to be DataSergeant but all it's responsible for is
	 * populating these callback methods.
	 * @param notifier
	 * @param listener
	 */

	public SystemDataRegistrar(final SystemDataChangeDispatcher notifier, final SystemDataChangeListener listener) {
		mChangeDispatcher = notifier;
		mChangeListener = listener;
		// The no-argument Handler binds to the constructing thread's Looper, so this must be built
		// on a thread that has one; observer callbacks run there.
		mHandler = new Handler();
		mPrefChangeListener = new TheSharedPreferenceChangeListener();
		mAuthTokenChangeListener = new AuthTokenChangeListener();
		mSavedPointChangeListener = new SavedPointChangeListener();
	}
	
	public void registerSystemListeners() {
		// Saved-point changes are watched only at that exact URI, not at its descendants.
		mChangeListener.registerContentObserver(SavedPointColumns.CONTENT_URI, false, mSavedPointChangeListener);
		mChangeListener.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
	}
	
	public void unregisterSystemListeners() {
		mChangeListener.unregisterContentObserver(mSavedPointChangeListener);
		mChangeListener.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
	}
	
	/**
	 * Saved-point and auth-token calls arrive on mHandler's thread; preference calls arrive on the
	 * thread SharedPreferences delivers them on.
	 */
	interface SystemDataChangeDispatcher {
		void dispatchSharedPreferenceChanged(String key);
		void dispatchSavedPointsChanged();
		void dispatchAuthTokenChanged();
	}

	class SavedPointChangeListener extends ContentObserver {

		public SavedPointChangeListener() {
			super(mHandler);
		}
		
		/**
		 * selfChange is ignored, so every change notification becomes exactly one dispatch.
		 */
		@Override
		public void onChange(boolean selfChange) {
			mChangeDispatcher.dispatchSavedPointsChanged();
		}
	}
	
	class AuthTokenChangeListener extends ContentObserver {

		public AuthTokenChangeListener() {
			super(mHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			mChangeDispatcher.dispatchAuthTokenChanged();
		}
	}

	class TheSharedPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// The key is forwarded unchanged; filtering by key is left to the dispatcher.
			mChangeDispatcher.dispatchSharedPreferenceChanged(key);
			
		}
	}
}
