// Stand-in for the Google Maps add-on (com.google.android.maps): a layer drawn over the map.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
    /** Called once per frame, in the order of MapView.getOverlays(); shadow is always false here. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Called topmost overlay first on a tap, until one returns true. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    /** Called topmost overlay first for every touch event, before the map pans; true consumes it. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
