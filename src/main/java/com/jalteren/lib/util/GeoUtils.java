package com.jalteren.lib.util;

import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;

public class GeoUtils {
    
	/**
     * Identifier constant used to output log messages
     */
    private static final String TAG = "Utility";
    
    
    /**
     * Returns a string with the formatted point.
     * 
     * @param Latitude
     *            The latitude value.
     * @param Longitude
     *            The longitude value.
     * @return A string with the formatted point: "latitude|longitude".
     */
    public static String getFormattedPoint(double Latitude, double Longitude) {
        // %s on a double uses Double.toString, so the decimal point ignores the locale. Small
        // values switch to exponent form, e.g. 0.0001 becomes "1.0E-4".
        return String.format("%s|%s", Latitude, Longitude);
    }

    /**
     * Returns a string with the formatted point.
     * 
     * @param Latitude
     *            The latitude value.
     * @param Longitude
     *            The longitude value.
     * @param delimiter
     *            Delimiter to separate the point.
     * @return A string with the latitude and longitude separated by the delimiter.
     */
    public static String getFormattedPoint(double Latitude, double Longitude, String delimiter) {
        return String.format("%s%s%s", Latitude, delimiter, Longitude);
    }

    /**
     * Returns a string with the formatted point.
     * 
     * @param Latitude
     *            The latitude value multiplied by 1E6
     * @param Longitude
     *            The longitude value multiplied by 1E6
     * @return A string with the formatted point in degrees.
     */
    public static String getFormattedPoint(int Latitude, int Longitude) {
        // Converts microdegrees to degrees, e.g. 47606209 becomes 47.606209.
        return getFormattedPoint(Latitude / 1E6, Longitude / 1E6);
    }

    /**
     * Returns a string with the formatted point.
     * 
     * @param gPoint
     *            GeoPoint object
     * @return A string with the formatted point in degrees.
     */
    public static String getFormattedPoint(GeoPoint gPoint) {
        return getFormattedPoint(gPoint.getLatitudeE6(), gPoint.getLongitudeE6());
    }
    
    /**
     * Returns a string with the formatted point.
     * 
     * @param gPoint
     *            Location object
     * @return A string with the formatted point in degrees.
     */
    public static String getFormattedPoint(Location gPoint) {
        return getFormattedPoint(gPoint.getLatitude(), gPoint.getLongitude());
    }
    
    /**
     * Creates the geo point
     * 
     * @param Latitude
     *            The latitude.
     * @param Longitude
     *            The longitude.
     * @return A GeoPoint struct decomposed into micro degrees.
     */
    public static GeoPoint createGeoPoint(double Latitude, double Longitude) {
        // The cast truncates toward zero and drops anything below a microdegree, so -122.3320708
        // becomes -122332070.
        return new GeoPoint((int) (Latitude * 1E6), (int) (Longitude * 1E6));
    }

    /**
     * Creates the geo point
     * 
     * @param Latitude
     *            The latitude.
     * @param Longitude
     *            The longitude.
     * @return A GeoPoint struct decomposed into micro degrees.
     */
    public static GeoPoint createGeoPoint(String Latitude, String Longitude) {
        GeoPoint gPoint = null;
        // Unparseable text returns null. A null string makes parseDouble throw
        // NullPointerException, which is not caught here.
        try {
            double y = Double.parseDouble(Latitude);
            double x = Double.parseDouble(Longitude);
            gPoint = createGeoPoint(y, x);
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage());
        }

        return gPoint;
    }
    
    public static double toRadians(double deg) {
        return deg * Math.PI / 180.0;
    }

    public static double kmToMi(double km) {
        return km / 1.609344;
    }

    public static double miToKm(double mi) {
        return mi * 1.609344;
    }

    /**
     * Haversine distance in km on a sphere of radius 6371 km. Inputs are in degrees, and the order
     * of the two points does not matter.
     */
    public static double distanceKM(double lat, double lon, double lat0, double lon0) {
        double R = 6371; // km
        double dLat = toRadians(lat0 - lat);
        double dLon = toRadians(lon0 - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(toRadians(lat))
                * Math.cos(toRadians(lat0)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;
        return d;
    }
    
    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private GeoUtils() {
        super();
    }


    /**
     * return true if value is between a and b
     */
    public static boolean between(double a, double b, double value)
            {
                // Inclusive at both ends, and a and b may come in either order.
                return (value >= a && value <= b) || (value <= a && value >= b);
            }

    /**
     *  return true if p is between A and B
     */
    public static boolean betweenPoint(GeoPoint A, GeoPoint B, GeoPoint P)
    {
        double Ax = A.getLongitudeE6();
        double Ay = A.getLatitudeE6();
        double Bx = B.getLongitudeE6();
        double By = B.getLatitudeE6();
        double Px = P.getLongitudeE6();
        double Py = P.getLatitudeE6();
        // True if P falls within A–B's range on either axis alone. For example, with A (0,0) and B
        // (10,10), a P with longitude 5 but latitude 100 passes.
        return      between(Ax, Bx, Px) || between(Ay, By, Py);
    }
     
     /**
      * return distance from the line to point P.
      */ 
    public static double pointToLineDistance(GeoPoint A, GeoPoint B, GeoPoint P)
    {
        double Ax = A.getLongitudeE6();
        double Ay = A.getLatitudeE6();
        double Bx = B.getLongitudeE6();
        double By = B.getLatitudeE6();
        double Px = P.getLongitudeE6();
        double Py = P.getLatitudeE6();
        // Treats microdegree longitude and latitude as plane coordinates and measures to the
        // infinite line through A and B, not the segment. If A equals B the length is 0 and the
        // result is NaN or Infinity.
        final double normalLength = Math.sqrt((Bx-Ax)*(Bx-Ax)+(By-Ay)*(By-Ay));
        //distance of P to the line through A and B
        return Math.abs((Px - Ax) * (By - Ay) - (Py - Ay) * (Bx - Ax)) / normalLength;  
    }
    
    public static int parseIntSafe(String val, int def)
    {
        try {
            // Null, blank, non-numeric or out-of-int-range text all return def, since parseInt
            // throws NumberFormatException for each.
            return Integer.parseInt(val);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    
}
