// Stand-in for the Google Maps add-on (com.google.android.maps): converts between points and screen pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    /** Screen pixel of the point; out is filled and returned, or a new Point when out is null. */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
