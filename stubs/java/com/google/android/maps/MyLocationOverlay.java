// Stand-in for the Google Maps add-on (com.google.android.maps): shows the device's position from LocationManager.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * enableMyLocation() listens to the GPS and network providers that are enabled (on the main
 * looper) and starts from their last known fix; each fix redraws the map. A tap near the
 * position calls dispatchTap().
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private static final String TAG = "MyLocationOverlay";
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
    private static final long MIN_TIME_MS = 1000;
    private static final int DOT_RADIUS_DP = 8;

    private final MapView mMapView;
    private final LocationManager mLocationManager;
    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile Location mLastFix;
    private volatile boolean mEnabled;

    public MyLocationOverlay(Context context, MapView mapView) {
        mMapView = mapView;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /** Returns true when at least one provider is enabled and now listened to. */
    public synchronized boolean enableMyLocation() {
        mEnabled = false;
        for (String provider : PROVIDERS) {
            try {
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, Looper.getMainLooper());
                    Location last = mLocationManager.getLastKnownLocation(provider);
                    if (last != null && (mLastFix == null || last.getTime() > mLastFix.getTime())) {
                        mLastFix = last;
                    }
                    mEnabled = true;
                }
            } catch (SecurityException e) {
                Log.w(TAG, "No permission for " + provider, e);
            }
        }
        return mEnabled;
    }

    public synchronized void disableMyLocation() {
        mLocationManager.removeUpdates(this);
        mEnabled = false;
    }

    public boolean isMyLocationEnabled() {
        return mEnabled;
    }

    /** The last fix as a point, or null before the first fix. */
    public GeoPoint getMyLocation() {
        Location fix = mLastFix;
        return fix == null ? null : toGeoPoint(fix);
    }

    public Location getLastFix() {
        return mLastFix;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastFix = location;
        mMapView.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Location fix = mLastFix;
        if (!shadow && mEnabled && fix != null) {
            drawMyLocation(canvas, mapView, fix, toGeoPoint(fix), System.currentTimeMillis());
        }
    }

    /** Draws a blue dot with a white rim at the position. */
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        Point p = mapView.getProjection().toPixels(myLocation, null);
        float radius = DOT_RADIUS_DP * mDensity;
        mPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(p.x, p.y, radius, mPaint);
        mPaint.setColor(0xFF2A6FDB);
        canvas.drawCircle(p.x, p.y, radius * 0.7f, mPaint);
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        GeoPoint me = getMyLocation();
        if (me == null) {
            return false;
        }
        Point a = mapView.getProjection().toPixels(me, null);
        Point b = mapView.getProjection().toPixels(p, null);
        return Math.hypot(a.x - b.x, a.y - b.y) <= 3 * DOT_RADIUS_DP * mDensity && dispatchTap();
    }

    /** Called on a tap on the position; true means it was handled. */
    protected boolean dispatchTap() {
        return false;
    }

    private static GeoPoint toGeoPoint(Location fix) {
        return new GeoPoint((int) Math.round(fix.getLatitude() * 1E6), (int) Math.round(fix.getLongitude() * 1E6));
    }
}
