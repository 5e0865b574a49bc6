package com.jalteren.lib.data;

import android.location.Location;

/**
 * The wonderful reason this lovely little guy was dreamed up is to give a centralized, generic place that can alert when
 * we've detected "something happend"
 */
public interface SomethingHappendListener {

	/**
	 * Called when the speed changes
	 */
	public void onSpeedUpdate(float speed);
	
	/**
	 * Called when the auth token is expired
	 */
	public void onAuthTokenExpired();
	
	/**
	 * Called when we have a new location update
	 */
	public void onCurrentLocationUpdate(Location updatedLocation);
	
	/**
	 * Called when any the location provider changes
	 */
	public void onLocationProviderChanged(ProviderStatus providerStatus);
	
	/**
	 * Values reported through onLocationProviderChanged.
	 */
	public enum ProviderStatus {
		NO_PROVIDER, NETWORK_DISABLED, NETWORK_ENABLED, GPS_ENABLED, GPS_DIABLED
	}
}
