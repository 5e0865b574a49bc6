package com.jalteren.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.jalteren.lib.R;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.phs.PhsRecorder;

/**
 * Shows the user's position with the user icon: blue normally, green while the probe data
 * recorder runs in turbo mode. With follow-me on, each new fix moves the map there. The follow-me
 * setting is kept in UserPreferences.
 */
public class CurrentLocationOverlay extends MyLocationOverlay {

	private final CustomMapView mMapView;
	private final Drawable mUserIcon;
	private final Drawable mTurboUserIcon;
	private final Point mPoint = new Point();
	private boolean mFollowMeEnabled;
	private boolean mTurboEnabled = false;

	public CurrentLocationOverlay(Context context, CustomMapView mapView) {
		super(context, mapView);
		mMapView = mapView;
		mUserIcon = context.getResources().getDrawable(R.drawable.icon_map_user_blue);
		mTurboUserIcon = context.getResources().getDrawable(R.drawable.icon_map_user_green);
		mFollowMeEnabled = UserPreferences.getFollowMeOnMap();
	}

	public boolean isFollowMeEnabled() {
		return mFollowMeEnabled;
	}

	public void setFollowMeEnabled(boolean enabled) {
		mFollowMeEnabled = enabled;
		UserPreferences.setFollowMeOnMap(enabled);
	}

	/**
	 * Centers the map on the last fix, if there is one.
	 */
	public void moveToCurrentLocation(boolean animate) {
		GeoPoint myLocation = getMyLocation();
		if (myLocation == null)
			return;

		if (animate)
			mMapView.getController().animateTo(myLocation);
		else
			mMapView.getController().setCenter(myLocation);
	}

	/**
	 * Turbo mode records probe data at the faster rate for a while; the icon turns green until the
	 * recorder leaves turbo mode.
	 */
	public void setTurboEnabled(boolean enabled) {
		mTurboEnabled = enabled;
		if (enabled && !PhsRecorder.getInstance().isTurboEnabled())
			PhsRecorder.getInstance().startTurboMode();
		mMapView.invalidate();
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		if (mFollowMeEnabled)
			moveToCurrentLocation(true);
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		if (mTurboEnabled && !PhsRecorder.getInstance().isTurboEnabled())
			mTurboEnabled = false;

		Drawable icon = mTurboEnabled ? mTurboUserIcon : mUserIcon;
		mapView.getProjection().toPixels(myLocation, mPoint);
		// The icon is centered on the position.
		int halfWidth = icon.getIntrinsicWidth() / 2;
		int halfHeight = icon.getIntrinsicHeight() / 2;
		icon.setBounds(mPoint.x - halfWidth, mPoint.y - halfHeight, mPoint.x + halfWidth, mPoint.y + halfHeight);
		icon.draw(canvas);
	}
}
