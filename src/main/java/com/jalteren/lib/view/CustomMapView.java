package com.jalteren.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;

/**
 * The traffic map. It tells its MapChangeListeners when the user has dragged the map and when the
 * zoom level has changed, and keeps the forecast time the traffic tiles are drawn for.
 */
public class CustomMapView extends MapView {

	/**
	 * Told on the UI thread.
	 */
	public interface MapChangeListener {
		/** The user has dragged the map to a new center. */
		void onMapPan(MapView mapView);

		/** The zoom level has changed, by the user or by code; zoomIn is true when it went up. */
		void onZoom(boolean zoomIn);
	}

	/**
	 * Null only while the MapView constructor runs, which may already invalidate.
	 */
	private ArrayList<MapChangeListener> mMapChangeListeners = new ArrayList<MapChangeListener>();
	/**
	 * Forecast time in ms, read by TrafficTileOverlay while drawing. 0 (or less) means now.
	 */
	private long mForecastTime = 0;
	private int mLastZoomLevel = getZoomLevel();
	/**
	 * Map center when the finger went down, to tell a drag from a tap on release.
	 */
	private GeoPoint mTouchDownCenter;

	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds the listener; adding the same one again has no effect.
	 */
	public void setMapChangeListener(MapChangeListener listener) {
		if (!mMapChangeListeners.contains(listener))
			mMapChangeListeners.add(listener);
	}

	public void removeAllMapChangeListeners() {
		mMapChangeListeners.clear();
	}

	public long getForecastTime() {
		return mForecastTime;
	}

	public void setForecastTime(long forecastTime) {
		mForecastTime = forecastTime;
	}

	/**
	 * Adds the overlay on top of the others.
	 */
	public void addOverlay(Overlay overlay) {
		getOverlays().add(overlay);
	}

	/**
	 * Runs one draw pass of the overlays off screen, so overlays that load while drawing (traffic
	 * tiles, incident details) start loading before the map is first shown.
	 */
	public void preLoad() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (Overlay overlay : getOverlays())
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			mTouchDownCenter = getMapCenter();

		boolean handled = super.onTouchEvent(event);

		// A release away from the start center ends a drag.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mTouchDownCenter != null && !mTouchDownCenter.equals(getMapCenter())) {
			mTouchDownCenter = null;
			for (MapChangeListener listener : new ArrayList<MapChangeListener>(mMapChangeListeners))
				listener.onMapPan(this);
		}
		return handled;
	}

	/**
	 * The map redraws after every zoom change, so the zoom level is compared here.
	 */
	@Override
	public void invalidate() {
		super.invalidate();

		if (mMapChangeListeners == null || Looper.myLooper() != Looper.getMainLooper())
			return;

		int zoomLevel = getZoomLevel();
		if (zoomLevel != mLastZoomLevel) {
			// Stored first, so a listener that invalidates again is not told twice.
			boolean zoomIn = zoomLevel > mLastZoomLevel;
			mLastZoomLevel = zoomLevel;
			for (MapChangeListener listener : new ArrayList<MapChangeListener>(mMapChangeListeners))
				listener.onZoom(zoomIn);
		}
	}
}
