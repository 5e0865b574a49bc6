// Stand-in for the Google Maps add-on (com.google.android.maps): moves and zooms its MapView.
package com.google.android.maps;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** Use it on the main thread. A new move, or a touch on the map, cancels a running animation. */
public class MapController {
    private static final long ANIMATION_MS = 400;
    private static final long FRAME_MS = 16;

    private final MapView mMapView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mAnimation;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        stopAnimation();
        mMapView.moveTo(MapView.toWorldX(point.getLongitudeE6()), MapView.toWorldY(point.getLatitudeE6()));
    }

    public void animateTo(GeoPoint point) {
        animateTo(point, null);
    }

    /** Glides to the point; onDone runs once the map is there. */
    public void animateTo(GeoPoint point, final Runnable onDone) {
        stopAnimation();
        final double fromX = mMapView.centerX();
        final double fromY = mMapView.centerY();
        double dx = MapView.toWorldX(point.getLongitudeE6()) - fromX;
        // The short way round the antimeridian.
        final double toDx = dx - Math.rint(dx);
        final double toDy = MapView.toWorldY(point.getLatitudeE6()) - fromY;
        final long start = SystemClock.uptimeMillis();
        mAnimation = new Runnable() {
            @Override
            public void run() {
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) ANIMATION_MS);
                double eased = t * (2 - t);
                mMapView.moveTo(fromX + toDx * eased, fromY + toDy * eased);
                if (t < 1f) {
                    mHandler.postDelayed(this, FRAME_MS);
                } else {
                    mAnimation = null;
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            }
        };
        mHandler.post(mAnimation);
    }

    void stopAnimation() {
        if (mAnimation != null) {
            mHandler.removeCallbacks(mAnimation);
            mAnimation = null;
        }
    }

    /** Returns the zoom level now in force (1 to MapView's maximum). */
    public int setZoom(int zoomLevel) {
        mMapView.zoomTo(zoomLevel);
        return mMapView.getZoomLevel();
    }

    public boolean zoomIn() {
        return mMapView.zoomTo(mMapView.getZoomLevel() + 1);
    }

    public boolean zoomOut() {
        return mMapView.zoomTo(mMapView.getZoomLevel() - 1);
    }
}
