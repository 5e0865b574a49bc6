/*
 * Typed static accessors over the SharedPreferences held by BasePreferences: each getter reads one
 * key with a fixed default, and each setter puts one value through the shared editor and commits
 * at once. BasePreferences.load must run first, because every method dereferences the static
 * settings or editor fields. Stored values cover display and map options, last location and zoom,
 * login flags, server addresses, auth token, vehicle id and device ids.
 */
package com.jalteren.lib;

import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.util.GeoUtils;
import com.jalteren.lib.util.ZoomLevelManager;

public class UserPreferences extends BasePreferences
{

    /**
     * These strings are the stored preference keys; renaming one makes previously saved values
     * unreachable, and the getter then falls back to its default.
     */
    private static final String SEARCH_COUNTRY = "searchCountry";
    private static final String APPLICATION_STAYS_OPEN = "applicationStaysOpen";
    private static final String LAST_LOCATION_LATITUDE = "lastLocationLatitude";
    private static final String LAST_LOCATION_LONGITUDE = "lastLocationLongitude";
    private static final String LAST_SEARCHED_OBJECTS_XML = "lastSearchedPlacesXml";
    private static final String LAST_ZOOM_LEVEL = "last_zoom_level";
    private static final String FOLLOW_ME_ON_MAP = "followMeOnMap";
    private static final String INCIDENT_DISPLAY_NAME = "incidentDisplayName";

    /**
     * All three flag toggles default to true when never set.
     */
    private static final String SHOW_INCIDENT_FLAGS = "showIncidentFlags";
    private static final String SHOW_CAMERA_FLAGS = "showCameraFlags";
    private static final String SHOW_USER_INCIDENT_FLAGS = "showUserIncidentFlags";

    private static final String LOGIN_REMEMBERME = "loginRememberMe";
    private static final String LOGIN_USER_HASH_CODE = "login_hash";

    private static final String DISABLE_LOCKOUT_DIALOG_ON_LOGIN = "disableLockoutDialogOnLogin";
    private static final String AUTH_RENEWAL_GONE = "auth_gone";

    private static final String FILE_LOGGING = "file_logging";

    // Server locations
    private static final String CS_TILE_SERVER_NA = "cs_tile_server_na";
    /**
     * Region server keys hold the addresses chosen by setCsServer; the API keys use
     * cs_mobile_server strings.
     */
    private static final String CS_TILE_SERVER_EU = "cs_tile_server_eu";
    private static final String CS_API_SERVER_NA = "cs_mobile_server_na";
    private static final String CS_API_SERVER_EU = "cs_mobile_server_eu";

    // Auth token and expire time
    private static final String CS_AUTH_TOKEN = "cs_auth_token";
    /**
     * Token and expiry are stored separately, so each must be written by its own setter.
     */
    private static final String CS_AUTH_TOKEN_EXPIRE_TIME = "cs_auth_token_expire_time";

    // Vehicle ID and expiration time
    private static final String VEHICLE_ID = "vehicleID";
    /**
     * Vehicle id and its expiry are likewise independent keys.
     */
    private static final String VEHICLE_ID_EXPIRES = "vehicleIDExpires";
    
    // Dialog and launch flags
    private static final String SHOW_RELOAD_TRAFFIC_DIALOG = "show_reload_traffic_dialog";
    private static final String FIRST_EVER_LAUNCH = "first_ever_launch";
    
    // Device ids
    private static final String INTALLATION_ID_HASH = "InstallationIdHash";
    /**
     * The installation id hash and the device id are written under these two keys and read back as
     * null when absent.
     */
    private static final String DEVICE_ID = "DeviceId";

    /**
     * Defaults to true when never set.
     */
    public static boolean getApplicationStaysOpen()
    {
        return settings.getBoolean(APPLICATION_STAYS_OPEN, true);
    }

    public static boolean getFollowMeOnMap() {
        return settings.getBoolean(FOLLOW_ME_ON_MAP, true);
    }

    public static String getIncidentDisplayName() {
        // Falls back to "anonymous" when no name was stored.
        return settings.getString(INCIDENT_DISPLAY_NAME, "anonymous");
    }

    /**
     * Returns {latitude, longitude}; the values come back as stored floats, so only about seven
     * significant digits survive, and both are 0 when no location was saved.
     */
    public static double[] getKnownLocation()
    {
        double[] out = new double[2];
        out[0] = settings.getFloat(LAST_LOCATION_LATITUDE, 0);
        out[1] = settings.getFloat(LAST_LOCATION_LONGITUDE, 0);
        return out;
    }

    public static GeoPoint getCurrentLocationAsGeoPoint()
    {
        // Reads the same two floats as getKnownLocation, so an unsaved location yields a point at
        // 0, 0.
        double lastLat = settings.getFloat(LAST_LOCATION_LATITUDE, 0);
        double lastLong = settings.getFloat(LAST_LOCATION_LONGITUDE, 0);
        return GeoUtils.createGeoPoint(lastLat, lastLong);
    }

    /**
     * Get the hashcode of the last saved login username.
     * @return - the hashcode of the last saved login username
     */
    public static int getLastLoginUserNameHash() {
        // Returns 0 when nothing was saved, which cannot be told apart from a name whose hash is
        // 0.
        return settings.getInt(LOGIN_USER_HASH_CODE, 0);
    }

    public static String getLastSearchedObjectsXml()
    {
        // Empty string, not null, when nothing was saved.
        return settings.getString(LAST_SEARCHED_OBJECTS_XML, "");
    }

    public static boolean getRememberMeFlag()
    {
        return settings.getBoolean(LOGIN_REMEMBERME, false);
    }

    public static String getSearchCountry() {
        // Defaults to "US".
        return settings.getString(SEARCH_COUNTRY, "US");
    }

    public static boolean getShowCameraFlags()
    {
        return settings.getBoolean(SHOW_CAMERA_FLAGS, true);
    }

    public static boolean getShowIncidentFlags()
    {
        return settings.getBoolean(SHOW_INCIDENT_FLAGS, true);
    }

    public static boolean getShowUGIFlags()
    {
        return settings.getBoolean(SHOW_USER_INCIDENT_FLAGS, true);
    }

    public static String getVehicleId() {
        // Empty string when unset.
        return settings.getString(VEHICLE_ID, "");
    }

    public static long getVehicleIdExpirationDate() {
        // Returns -1 when no expiry was saved.
        return settings.getLong(VEHICLE_ID_EXPIRES, -1);
    }

    public static boolean hasKnownLocation()
    {
        // Checks only the latitude key; setKnownLocation always writes latitude and longitude
        // together in one commit.
        return settings.contains(LAST_LOCATION_LATITUDE);
    }

    public static boolean isAuthRenewalGone()
    {
        return settings.getBoolean(AUTH_RENEWAL_GONE, false);
    }

    public static boolean isDisableLockoutDialogOnLogin()
    {
        return settings.getBoolean(DISABLE_LOCKOUT_DIALOG_ON_LOGIN, false);
    }

    public static boolean isFileLoggingEnabled()
    {
        return settings.getBoolean(FILE_LOGGING, false);
    }

    public static boolean isFirstLaunch()
    {
        // True until setHasLaunched stores false.
        return settings.getBoolean(FIRST_EVER_LAUNCH, true);
    }

    /**
     * Each setter commits immediately and synchronously; since the editor is shared, a commit also
     * writes any pending puts left on it by other code.
     */
    public static void setApplicationStaysOpen(boolean value)
    {
        editor.putBoolean(APPLICATION_STAYS_OPEN, value);
        editor.commit();
    }

    public static void setAuthRenewalGone(boolean gone)
    {
        editor.putBoolean(AUTH_RENEWAL_GONE, gone);
        editor.commit();
    }

    public static void setDiableLockoutDialogOnLogin(boolean value)
    {
        editor.putBoolean(DISABLE_LOCKOUT_DIALOG_ON_LOGIN, value);
        editor.commit();
    }

    public static void setFileLoggingEnabled(boolean enable)
    {
        editor.putBoolean(FILE_LOGGING, enable);
        editor.commit();
    }

    public static void setFollowMeOnMap(boolean value) {
        editor.putBoolean(FOLLOW_ME_ON_MAP, value);
        editor.commit();
    }

    public static void setHasLaunched()
    {
        editor.putBoolean(FIRST_EVER_LAUNCH, false);
        editor.commit();
    }

    public static void setIncidentDisplayName(String s) {
        editor.putString(INCIDENT_DISPLAY_NAME, s);
        editor.commit();
    }

    public static void setKnownLocation(double latitude, double longitude)
    {
        // Narrowing to float keeps about seven significant digits, e.g. 37.123456789 is stored as
        // roughly 37.12346.
        editor.putFloat(LAST_LOCATION_LATITUDE, (float)latitude);
        editor.putFloat(LAST_LOCATION_LONGITUDE, (float)longitude);
        editor.commit();
    }

    public static void setKnownLocation(Location location)
    {
        // location must be non-null; only its latitude and longitude are kept.
        setKnownLocation(location.getLatitude(), location.getLongitude());
    }

    /**
     * Set the hashcode of the login userName.
     * @param loginNameHashCode - the hashcode of current login userName
     */
    public static void setLastLoginUserNameHash(int loginNameHashCode) {
        editor.putInt(LOGIN_USER_HASH_CODE, loginNameHashCode);
        editor.commit();
    }

    public static void setLastSearchedObjectsXml(String value)
    {
        editor.putString(LAST_SEARCHED_OBJECTS_XML, value);
        editor.commit();
    }

    public static void setRememberMeFlag(boolean value)
    {
        editor.putBoolean(LOGIN_REMEMBERME, value);
        editor.commit();
    }

    public static void setSearchCountry(String s) {
        editor.putString(SEARCH_COUNTRY, s);
        editor.commit();
    }

    public static void setShowCameraFlags(boolean value)
    {
        editor.putBoolean(SHOW_CAMERA_FLAGS, value);
        editor.commit();
    }

    public static void setShowIncidentFlags(boolean value)
    {
        editor.putBoolean(SHOW_INCIDENT_FLAGS, value);
        editor.commit();
    }

    public static void setShowUGIFlags(boolean value)
    {
        editor.putBoolean(SHOW_USER_INCIDENT_FLAGS, value);
        editor.commit();
    }

    public static void setVehicleId(String value) {
        editor.putString(VEHICLE_ID, value);
        editor.commit();
    }

    public static void setVehicleIdExpirationDate(long dateMilli) {
        editor.putLong(VEHICLE_ID_EXPIRES, dateMilli);
        editor.commit();
    }
    
    public static String getCsTileServerNA() {
        // The four server getters return null until setCsServer stores an address for that type
        // and region.
        return settings.getString(CS_TILE_SERVER_NA, null);
    }

    public static String getCsTileServerEU() {
        return settings.getString(CS_TILE_SERVER_EU, null);
    }

    public static String getCsApiServerNA() {
        return settings.getString(CS_API_SERVER_NA, null);
    }

    public static String getCsApiServerEU() {
        return settings.getString(CS_API_SERVER_EU, null);
    }

    /**
     * Set the server info for CS
     * @param serverPath The server path
     * @param serverType The type of server we are dealing with
     * @param serverRegion The region for this server
     */
    public static void setCsServer(String serverPath, CsDataStore.ServerType serverType, CsDataStore.ServerRegion serverRegion) {
        // Chooses the key from type and region: ApiServer picks an API key and any other type a
        // tile key, then NorthAmerica picks the NA key and any other region the EU key. E.g.
        // ApiServer with NorthAmerica writes cs_mobile_server_na.
        final String key;

        if(serverType == CsDataStore.ServerType.ApiServer) {
            if(serverRegion == CsDataStore.ServerRegion.NorthAmerica) {
                key = CS_API_SERVER_NA;
            } else {
                key = CS_API_SERVER_EU;
            }
        } else {
            if(serverRegion == CsDataStore.ServerRegion.NorthAmerica) {
                key = CS_TILE_SERVER_NA;
            } else {
                key = CS_TILE_SERVER_EU;
            }
        }
        
        editor.putString(key, serverPath);
        editor.commit();
    }

    public static String getAuthToken() {
        // Null when no token has been stored.
        return settings.getString(CS_AUTH_TOKEN, null);
    }

    public static long getAuthTokenExpireTime() {
        // Returns 0 when no expiry was stored.
        return settings.getLong(CS_AUTH_TOKEN_EXPIRE_TIME, 0);
    }

    public static void setAuthToken(String authToken) {
        editor.putString(CS_AUTH_TOKEN, authToken);
        editor.commit();
    }

    public static void setAuthTokenExpireTime(long expireTime) {
        editor.putLong(CS_AUTH_TOKEN_EXPIRE_TIME, expireTime);
        editor.commit();
    }

    public static boolean isShowRefreshTrafficDialog() {
        // Defaults to true, so the dialog shows until it is turned off.
        return settings.getBoolean(SHOW_RELOAD_TRAFFIC_DIALOG, true);
    }

    public static void setShowRefreshTrafficDialog(boolean show) {
        editor.putBoolean(SHOW_RELOAD_TRAFFIC_DIALOG, show);
        editor.commit();
    }

    public static int getLastZoomLevel() {
        // The default comes from ZoomLevelManager.getInitialZoomLevel, evaluated on every call, so
        // only a stored zoom bypasses it.
        return settings.getInt(LAST_ZOOM_LEVEL, ZoomLevelManager.getInitialZoomLevel());
    }

    public static void setLastZoomLevel(int zoom) {
        editor.putInt(LAST_ZOOM_LEVEL, zoom);
        editor.commit();
    }
    public static String getInstallationIdHash() {
    	// Null when unset; setInstallationIdHash stores its argument under the InstallationIdHash
    	// key.
    	return settings.getString(INTALLATION_ID_HASH, null);
    }
    public static void setInstallationIdHash(String authToken) {
        editor.putString(INTALLATION_ID_HASH, authToken);
        editor.commit();
    }
    public static String getDeviceId() {
    	// Null when unset; setDeviceId writes the same DeviceId key.
    	return settings.getString(DEVICE_ID, null);
    }
    public static void setDeviceId(String authToken) {
        editor.putString(DEVICE_ID, authToken);
        editor.commit();
    }
}
