package com.jalteren.lib.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * It was decided that since the data layer is responsible for syncing up with
 * all of the persistant data and surfacing up information, we should register
 * callbacks with the system resources that match these data sources so we know
 * when something changes
 */
public class SystemDataChangeListener {
	/**
	 * Both are taken from the context once; preference listeners see only the context's default
	 * shared preferences.
	 */
	private final ContentResolver mContentResolver;
	private final SharedPreferences mSharedPreferences;
	
	public SystemDataChangeListener(Context context) {
		mContentResolver = context.getContentResolver();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * SharedPreferences holds its listeners weakly, so the caller must keep its own reference or
	 * callbacks stop.
	 */
	void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
	}
	
	void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * With descendents true, changes to URIs below contentUri are reported as well.
	 */
	public void registerContentObserver(Uri contentUri, boolean descendents, ContentObserver observer) {
		mContentResolver.registerContentObserver(contentUri, descendents, observer);
	}
	
	public void unregisterContentObserver(ContentObserver observer) {
		mContentResolver.unregisterContentObserver(observer);
	}
	
}
