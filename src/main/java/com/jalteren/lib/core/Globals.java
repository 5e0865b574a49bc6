package com.jalteren.lib.core;

import android.location.Address;

import com.jalteren.lib.search.YelpEntity;

import java.util.ArrayList;

/**
 * Low-level class for managing any globals in the entire app. Use this sparingly.
 */
public final class Globals {

    /**
     * This is a temporary holder for an address when a commute route is being added or updated.
     */
    public static Address sNewCommuteAddress                    = null;

    /**
     * The version number of the app.
     */
    public static String sAppVersion;

    /**
     * The hashed ID for this device.
     */
    public static String sDeviceIdHash;

    public static String sAuthDeviceId;

    /**
     * A token returned by the server when a new user registers for an account.
     */
    public static String sRegisterToken;

    /**
     * True if the user is logged in.
     */
    public static boolean sIsUserLoggedIn;

    /**
     * Marks the most recent way the user logged in.
     */
    public static int sLastLoginType;

    public static boolean sAllowCameras;

    /**
     * Primitive doubles read 0.0 until assigned, which cannot be told apart from a real zero
     * coordinate.
     */
    public static double sMapCenterLatitude;

    public static double sMapCenterLongitude;

    /**
     * Two booleans that hold information about the GPS and the ability to get Location.
     */
    public static boolean sHaveGps, sHasLocation;

    public static boolean sHasLockedOut;

    /**
     * A temp holder for the yelp business selected from a list.
     */
    public static YelpEntity.YelpBusiness sSelectedYelpBusiness;

    /**
     * The most recent list of Yelp Search results.
     */
    public static ArrayList<YelpEntity.YelpBusiness> sLastSearchResults = new ArrayList<YelpEntity.YelpBusiness>();

    /**
     * The most recent search term that yielded results in Yelp.
     */
    public static String sLastSearchTerm = "";

    /**
     * The last known latitude. Double value in decimal format.
     */
    public static Double mCurrentLatitude = null;

    /**
     * The last known longitude. Double value in decimal format.
     */
    public static Double mCurrentLongitude = null;

    public static boolean FORD_RELEASE = true;

    /** The multiplier for the images coming from the server. */
    public static float OVERSIZE_ROAD_IMAGE        = 1.20f;

    /** The multiplier for the images coming from the server. */
    public static float OVERSIZE_CAMERA_OVERLAY    = 1.50f;

    /** The multiplier for the images coming from the server. */
    public static float OVERSIZE_INCIDENTS_OVERLAY = 2.00f;

    /** Don't show an incident that is further than this many km away. */
    public static double MAX_REPORT_DIST_KM        = 4;

    /** The minimum zoom level of the map. */
    public static int MIN_ZOOM_LEVEL               = 5;

    /** Margin for our own incident-reporting balloon. */
    public static int BALLOON_MARGIN               = 40;

    /**
     * Final, so unlike the settings above it cannot be changed at runtime.
     */
    public static final boolean LOGIN_DOES_REGISTER = false;

}
