/*
 * Shared constants: time formats, HTTP header values and timeouts, bundle and parcel keys, route
 * quality and incident type codes, Yelp search settings, map tuning values and an intent action.
 */
package com.jalteren.lib;

public class Constants {

    /**
     * Pattern h:mm aa gives a 12-hour time with an AM/PM marker, such as 3:05 PM.
     */
    public static final String DATE_FORMAT_12_HOUR = "h:mm aa";
    public static final String DATE_FORMAT_24_HOUR = "kk:mm";

    public static final String HTTP_HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String HTTP_HEADER_VAL_GZIP = "gzip";
    public static final String HTTP_UA_STRING = "android-jalteren-mobile-app";
    /**
     * Both timeouts are 60000 ms, that is 60 seconds.
     */
    public static final int HTTP_CONNECTION_TIMEOUT_MS = 60000;
    public static final int HTTP_SOCKET_TIMEOUT_MS = 60000;

    public static final int TEMP_LOCATION_ID = -1;

    // Bundle and saved state keys
    public static final String BUNDLE_KEY_ROUTE_ID = "jalteren_route_id";
    /**
     * Keys under which route and location data are put into bundles and saved state; changing a
     * value stops state saved under the old key from being read back.
     */
    public static final String BUNDLE_KEY_ROUTE_WP_1 = "jalteren_route_wp_1";
    public static final String BUNDLE_KEY_ROUTE_WP_2 = "jalteren_route_wp_2";
    public static final String BUNDLE_KEY_ROUTE_LATS = "jalteren_route_lats";
    public static final String BUNDLE_KEY_ROUTE_LONS = "jalteren_route_lons";
    public static final String BUNDLE_KEY_LOCATION_NAME = "jalteren_location_name";
    public static final String BUNDLE_KEY_ADDRESS = "jalteren_address";
    public static final String PARCELABLE_KEY_INCIDENT = "jalteren_parcel_incident";
    public static final String PARCELABLE_KEY_ARRAY = "jalteren_parcel_array";
    public static final String PARCELABLE_KEY_INCIDENT_ARRAY = "jalteren_parcel_incident_array";

    // Route qualities
    public static final int ROUTE_QUALITY_STOPANDGO = 0;
    /**
     * Qualities 0 through 3 run from stop-and-go to free flow; closed uses 255 rather than the
     * next value, 4.
     */
    public static final int ROUTE_QUALITY_HEAVY = 1;
    public static final int ROUTE_QUALITY_MODERATE = 2;
    public static final int ROUTE_QUALITY_FREEFLOW = 3;
    public static final int ROUTE_QUALITY_CLOSED = 255; // 0xFF

    // ConnectedServices incident types
    public static final int CS_INCIDENT_TYPE_CONSTRUCTION = 1;
    /**
     * Incident type codes as numbered by ConnectedServices; value 5 has no constant here.
     */
    public static final int CS_INCIDENT_TYPE_EVENT = 2;
    public static final int CS_INCIDENT_TYPE_INCIDENT = 3;
    public static final int CS_INCIDENT_TYPE_ACCIDENT = 4;
    public static final int CS_INCIDENT_TYPE_POLICE = 6;
    public static final int CS_INCIDENT_TYPE_CAMERA = 7;

    // Maximum number of route points drawn on the map
    public static final int MAX_ROUTE_POINTS_DRAWN_ON_MAP = 200;

    /**
     * Negative, so it cannot collide with the positive ConnectedServices incident types above.
     */
    public static final int INCIDENT_TYPE_PHS_TURBO = -2;

    // Yelp search API
    public static final String  YELP_API_KEY = "YOUR_YELP_API_KEY";
    /**
     * Credentials and key used with the Yelp v2 search endpoint in YELP_SERVER_PATH; the param
     * keys below name its query parameters, e.g. ll for latitude,longitude.
     */
    public static final String YELP_VALUE_OAUTH_CONSUMER_KEY = "YOUR_YELP_CONSUMER_KEY";
    public static final String YELP_VALUE_OAUTH_CONSUMER_SECRET = "YOUR_YELP_CONSUMER_SECRET";
    public static final String YELP_VALUE_OAUTH_TOKEN = "YOUR_YELP_TOKEN";
    public static final String YELP_VALUE_OAUTH_TOKEN_SECRET = "YOUR_YELP_TOKEN_SECRET";
    public static final String YELP_SERVER_PATH ="http://api.yelp.com/v2/search" ;
    public static final String YELP_PARAM_KEY_SEARCH_TERM = "term";
    public static final String YELP_PARAM_KEY_LIMIT_ON_RESULTS = "limit";
    public static final String YELP_PARAM_KEY_SEARCH_RADIUS = "radius_filter";
    public static final String YELP_PARAM_KEY_LATITUDE_LONGITUDE = "ll";
    public static final String YELP_PARAM_KEY_SORT_MODE_ON_RESULTS = "sort";

    public static final int TRAFFIC_TILE_OPACITY = 60;

    //Action to select a point on the map
    public static final String ACTION_SELECT_ON_MAP = "com.jalteren.lib.SELECT_POINT_ON_MAP";

	
}
