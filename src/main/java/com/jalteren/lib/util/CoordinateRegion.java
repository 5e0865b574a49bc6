package com.jalteren.lib.util;

import com.google.android.maps.GeoPoint;

/**
 * A center point with latitude and longitude extents in microdegrees (degrees times 1E6). Values
 * are stored as given, with no range or sign check.
 */
public class CoordinateRegion {

    private GeoPoint center;
    private int latitudeDeltaE6;
    private int longitudeDeltaE6;

    /**
     * The delta arguments are taken as E6 values, like the fields they set.
     */
    public CoordinateRegion(GeoPoint center, int latitudeDelta, int longitudeDelta) {
        this.center = center;
        this.latitudeDeltaE6 = latitudeDelta;
        this.longitudeDeltaE6 = longitudeDelta;
    }
    
    /**
     * @return the center
     */
    public GeoPoint getCenter() {
        return center;
    }
    /**
     * @param center the center to set
     */
    public void setCenter(GeoPoint center) {
        this.center = center;
    }
    /**
     * @return the latitudeDeltaE6
     */
    public int getLatitudeDeltaE6() {
        return latitudeDeltaE6;
    }
    /**
     * @param latitudeDeltaE6 the latitudeDeltaE6 to set
     */
    public void setLatitudeDeltaE6(int latitudeDeltaE6) {
        this.latitudeDeltaE6 = latitudeDeltaE6;
    }
    
    /**
     * @return the longitudeDeltaE6
     */
    public int getLongitudeDeltaE6() {
        return longitudeDeltaE6;
    }
    /**
     * @param longitudeDeltaE6 the longitudeDeltaE6 to set
     */
    public void setLongitudeDeltaE6(int longitudeDeltaE6) {
        this.longitudeDeltaE6 = longitudeDeltaE6;
    }
}
