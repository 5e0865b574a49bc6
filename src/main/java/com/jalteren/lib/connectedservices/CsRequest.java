/*
 * Builds query-string requests for a set of remote traffic API actions and turns them into Android
 * Uri objects. Constructing a CsRequest with a Type runs createDefaultHash, which takes the
 * matching nested class's default parameter map and picks the base server path. Callers then fill
 * in or override values through the chaining setParameter overloads before calling getUri. Each
 * nested defaults class builds its map by starting from a parent's or the base
 * getDefaultParamHash, then overwriting the action and adding its own keys. Server addresses and
 * the auth token are read from the CsDataStore singleton when a request or default map is created,
 * not when the Uri is built; static helpers also derive a per-installation MD5 device id and SHA-1
 * tokens.
 */
package com.jalteren.lib.connectedservices;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.Utility;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Mutable and unsynchronized: every setter edits the one HashMap in place, so to branch a request
 * into two variants, clone it first and change the copy.
 */
public class CsRequest {

  /**
   * Set from the constructor argument and copied by clone. It is not updated when the action
   * parameter is overwritten, so it can disagree with getCsApiName.
   */
  private Type mCsApiName;
  /**
   * Query parameters keyed by wire name. Keys whose value is null or empty stay in the map but are
   * skipped by getUri, so defaults can hold placeholders that only reach the URI once a caller
   * fills them.
   */
  private HashMap<String, String> mParamHash;
  /**
   * Passed to Uri.Builder.encodedPath, so it is used as already-encoded text and is not escaped
   * again.
   */
  private String mServerPath;
  /**
   * Only the two HTTP_TYPE constants are recognised. Any other int makes both isHttpGet and
   * isHttpPost return false.
   */
  private int mHttpConnectionType = HTTP_TYPE_GET;
  /**
   * Nothing in this class reads the flag beyond its getter; it is carried for whatever code sends
   * the request.
   */
  private boolean mCookiesEnabled = false;
  
  public static final int HTTP_TYPE_GET = 1;
  public static final int HTTP_TYPE_POST = 2;

  /**
   * Each constant selects one branch of createDefaultHash. A new constant needs a matching case
   * there, otherwise mParamHash stays null and the first getUri or setParameter call throws a
   * NullPointerException. A null Type throws a NullPointerException at the switch.
   */
  public enum Type {
    CameraImage,
    CameraBox,
    ContributorsTop,
    DeviceAuth,
    DeviceRegister,
    IncidentCancel,
    IncidentReport,
    IncidentReview,
    IncidentsBox,
    IncidentsGet,
    IncidentsRadius,
    LocationCreate,
    LocationDelete,
    LocationGet,
    LocationUpdate,
    LookupGeo,
    SendPHS,
    RouteFind,
    RouteGet,
    SpeedsTMCs,
    TileSets,
    TileTraffic,
    UserLogin,
    UserSummary,
    UserUpdate,
    MobilePositionDecode,
    MobileRouteEncode,
    MobileLocationEncode,
  }
  /**
   * Called only by clone, which then replaces the map, path and type. Building the base map here
   * still calls CsDataStore for the auth token and the API server.
   */
  private CsRequest() {
    mParamHash = Params.getDefaultParamHash();
    mServerPath = CsDataStore.getInstance().getApiServer();
  }
  /**
   * The path is assigned before createDefaultHash because that method starts from mServerPath and
   * keeps it for the types that have no dedicated server.
   */
  public CsRequest(Type csApiName) {
    this.mCsApiName = csApiName;
    mServerPath = CsDataStore.getInstance().getApiServer();
    createDefaultHash(csApiName);
  }
  
  /**
   * Stored without validation; see the field comment for what values outside 1 and 2 do.
   */
  public void setHttpConnectionType(int httpConnectionType){
    mHttpConnectionType = httpConnectionType;
  }
  
  public boolean isHttpGet(){
    return mHttpConnectionType == HTTP_TYPE_GET;
  }
  
  public boolean isHttpPost(){
    return mHttpConnectionType == HTTP_TYPE_POST;
  }
  
  public boolean isCookiesEnabled(){
    return mCookiesEnabled;
  }
  
  public void setCookiesEnabled(boolean enabled){
    mCookiesEnabled = enabled;
  }

  /**
   * Returns the action parameter value, not the enum name: "Mobile.Route.Find" for Type.RouteFind.
   * For CameraImage, CameraBox and TileSets the action stays the base empty value. If the action
   * key was removed, the result is null.
   */
  public String getCsApiName() {
    return getParameter(CsRequest.Params.PARAM_ACTION);
  }
  
  /**
   * Reflects the constructor argument, even after a caller overwrites the action parameter.
   */
  public Type getCsApiType(){
    return mCsApiName;
  }

  /**
   * Combines the server path with every non-empty parameter. With no scheme or authority set on
   * the builder, the built Uri's string is the path followed by "?" and the query, each key and
   * value percent-encoded by appendQueryParameter.
   */
  public Uri getUri() {
    Uri.Builder b = new Uri.Builder();
    b.encodedPath(mServerPath);
    // HashMap gives no order, so the order of query parameters can differ between runs and between
    // requests with the same values.
    Set<String> keys = mParamHash.keySet();
    for (String k : keys) {
      String val = mParamHash.get(k);
      // Null and "" are both dropped. Example: a fresh RouteFind request sends action,
      // collapsemaneuvers=true and the token if present, but none of its empty waypoint or time
      // keys.
      if (val != null && val.length() > 0) {
        b.appendQueryParameter(k, val);
      }
    }
    // query parameters carry the auth token and credentials, so only the path is logged
    Log.d("URI", b.build().buildUpon().clearQuery().build().toString());
    return b.build();
  }

  /**
   * Overwrites any earlier value for the key. Passing null or "" keeps the key but leaves it out
   * of the URI, the same as removing it. Returns this so calls can chain, e.g. new
   * CsRequest(Type.LocationDelete).setParameter(LocationDelete.PARAM_LOCATION_ID, id).
   */
  public CsRequest setParameter(String key, String value) {
    mParamHash.put(key, value);
    return this;
  }
  
  /**
   * String.valueOf gives "true" or "false", matching Params.TRUE and Params.FALSE.
   */
  public CsRequest setParameter(String key, boolean value) {
    return setParameter(key, String.valueOf(value));
  }
  public CsRequest setParameter(String key, int value) {
    return setParameter(key, String.valueOf(value));
  }
  public CsRequest setParameter(String key, long value) {
    return setParameter(key, String.valueOf(value));
  }
  /**
   * Uses Double.toString rules: 47.5 becomes "47.5", but 0.00001 becomes "1.0E-5", so very small
   * or large values appear in exponent form.
   */
  public CsRequest setParameter(String key, double value) {
    return setParameter(key, String.valueOf(value));
  }
  /**
   * Java tries non-varargs overloads first, so a single double goes to setParameter(String,
   * double); two or more go here and are joined with '|', e.g. (47.6, -122.3) becomes
   * "47.6|-122.3".
   */
  public CsRequest setParameter(String key, double ...value){
    return setParameterSeparated(key, '|', value);
  }
  /**
   * Reads only value[0] and value[1]. Fewer than two values throw ArrayIndexOutOfBoundsException,
   * and values after the second are ignored. Example: separator ',' with 47.6 and -122.3 gives
   * "47.6,-122.3".
   */
  public CsRequest setParameterSeparated(String key, char separator, double ...value){
    StringBuilder sb = new StringBuilder();
    sb.append(value[0]).append(separator).append(value[1]);
    mParamHash.put(key, sb.toString());
    return this;
  }
  /**
   * Same two-value rule as the double form. String values are appended as they are, and a null
   * element becomes the text "null".
   */
  public CsRequest setParameterSeparated(String key, char separator, String ...value){
    StringBuilder sb = new StringBuilder();
    sb.append(value[0]).append(separator).append(value[1]);
    mParamHash.put(key, sb.toString());
    return this;
  }
  
  /**
   * Joins exactly the first two values with a comma, e.g. ("a", "b") gives "a,b". A call with a
   * single String resolves to setParameter(String, String), not to this method.
   */
  public CsRequest setParameter(String key, String ...value){
    StringBuilder sb = new StringBuilder();
    sb.append(value[0]).append(',').append(value[1]);
    mParamHash.put(key, sb.toString());
    return this;
  }
  /**
   * Returns the value that was stored, or null if the key was absent. Removing a key affects the
   * URI the same way as emptying it.
   */
  public String removeParameter(String key){
    return mParamHash.remove(key);
  }
  
  public String getParameter(String key){
    return mParamHash.get(key);
  }
  
  /**
   * True even when the stored value is null or empty, which getUri would skip, so this does not
   * tell whether the key will be sent.
   */
  public boolean hasKey(String key){
    return mParamHash.containsKey(key);
  }
  
  /**
   * Returns the map's live key set, not a copy. Removing from it removes parameters, and adding a
   * new key through setParameter while iterating it throws ConcurrentModificationException.
   */
  public Set<String> getParams(){
    return mParamHash.keySet();
  }
  
  /**
   * createDefaultHash also ends with this call, so a path set before construction finishes is
   * replaced by the per-type default.
   */
  public CsRequest setServerPath(String path){
    mServerPath = path;
    return this;
  }

  /**
   * Does not call Object.clone; it builds a fresh instance through the private constructor and
   * overwrites its state.
   */
  @Override
  public CsRequest clone(){
    CsRequest clone = new CsRequest();
    
    // A separate map keeps later setParameter calls on either request from affecting the other.
    // Copying the String references is enough because Strings are immutable.
    HashMap<String, String> deepCopy = new HashMap<String, String>();
    Set<Map.Entry<String, String>> set = mParamHash.entrySet();
    for(Map.Entry<String, String> me : set){
       deepCopy.put(me.getKey(), me.getValue());
    }
    
    // mHttpConnectionType and mCookiesEnabled are not copied, so the clone reverts to GET with
    // cookies disabled until the caller sets them again.
    clone.mServerPath = mServerPath;
    clone.mCsApiName = mCsApiName;
    clone.mParamHash = deepCopy;
    
    return clone;
  }

  /*
   * define default parameter hashmaps for each type
   */
  public abstract static class Params {
    // ALL PARAMETERS
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_ECHO = "echoinputparameters";
    public static final String PARAM_COMPRESS = "compress";
    public static final String PARAM_TOKEN = "token";
    /**
     * SendPHS declares its own PARAM_PHS with a different value ("phs"). Code inside SendPHS, or
     * code that names SendPHS.PARAM_PHS, gets that key, while Params.PARAM_PHS is this one.
     */
    public static final String PARAM_PHS = "phsx";
    public static final String PARAM_FULL_TMC = "fulltmc";
    // ALL CONSTANTS
    public static final String EMPTY = "";
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    /**
     * Seeds the keys shared by every request. Each key except the token starts empty and is
     * therefore sent only once set. The token is read from CsDataStore at this moment. If that
     * call returns null or "", no token is sent.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = new HashMap<String, String>();
      hash.put(PARAM_ACTION, EMPTY);
      hash.put(PARAM_COMPRESS, EMPTY);
      hash.put(PARAM_ECHO, EMPTY);
      hash.put(PARAM_FULL_TMC, EMPTY);
      hash.put(PARAM_PHS, EMPTY);
      hash.put(PARAM_TOKEN, CsDataStore.getInstance().getAuthToken());
      return hash;
    }
  }
 
  /**
   * Contributors
   */
  public static class ContributorsTop extends Params {
    public static final String ACTION = "Mobile.Contributors.Top";

    /**
     * Static, so it hides rather than overrides the Params version. It must be called through the
     * class name, as createDefaultHash does, to get these defaults.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      return hash;
    }
  }
  
  /**
   * Device Authorize
   *
   */
  public static class DeviceAuth extends DeviceRegister{
    public static final String ACTION = "Mobile.Device.Auth";
    /**
     * Not seeded in the defaults below; the caller has to set it for it to be sent.
     */
    public static final String PARAM_DEVICE_ID = "deviceid";

    /**
     * Starts from the DeviceRegister map, so device model, system version and vendor id are
     * already present. It then replaces the action and re-puts the vendor id and a null token, so
     * no token is sent unless the caller sets one.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = DeviceRegister.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_VENDOR_ID, ServerInfo.getVendorId());
      hash.put(PARAM_TOKEN, null);
      return hash;
    }
  }
  
  /**
   * Device Register
   *
   */
  public static class DeviceRegister extends Params {
    public static final String ACTION = "Mobile.Device.Register";
    public static final String PARAM_APP_VERSION = "appversion";
    public static final String PARAM_DEVICE_MODEL = "devicemodel";
    public static final String PARAM_HARDWARE_ID = "hardwareid";
    public static final String PARAM_SYSTEM_VERSION = "systemversion";
    public static final String PARAM_VENDOR_ID = "vendorid";
    
    /**
     * Reads device model and system version through Utility and the vendor id through ServerInfo
     * each time it is called. appversion and hardwareid are declared but not seeded. The base
     * token is replaced with null, so it is dropped from the URI.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_DEVICE_MODEL, Utility.getDeviceModel());
      hash.put(PARAM_SYSTEM_VERSION, Utility.getSystemVersion());
      hash.put(PARAM_VENDOR_ID, ServerInfo.getVendorId());
      hash.put(PARAM_TOKEN, null);
      return hash;
    }
  }
  
  /**
   * Returns the stored installation hash if there is one. Otherwise it generates a new one,
   * persists it and returns it, so later calls return the same value for as long as
   * UserPreferences keeps it.
   */
  public static String getDeviceIdAsMd5Hash(Context pContext)
  {   
      String deviceId = UserPreferences.getInstallationIdHash();
      if ( deviceId == null )
      {
        // A new installation hash is being created, so the stored device id is cleared before the
        // new value is saved.
        UserPreferences.setDeviceId( null );
        
        try
        {
          SecureRandom random = new SecureRandom();
          // Produces a random non-negative number below 2^130 written in base 32, which takes at
          // most 26 characters.
          deviceId = new BigInteger(130, random).toString(32);
          MessageDigest aMD5 = MessageDigest.getInstance( ENCRYPTION_TYPE ); 
  
          // getBytes uses the platform default charset; the string holds only digits and lowercase
          // letters, which encode the same way in common charsets.
          byte[] hashValue = aMD5.digest( deviceId.getBytes() );
          // Signum 1 treats the 16 digest bytes as a positive number, so toString(16) never has a
          // minus sign. It does drop leading zero digits.
          BigInteger bigInt = new BigInteger(1, hashValue);
          deviceId = bigInt.toString(16);
          
          // left-pad to the full 32 hex digits
          while(deviceId.length() < 32) {
            // Example: a digest whose first byte is 0x0f yields only 31 hex digits from
            // toString(16), so one '0' is prepended to make 32.
            deviceId = '0' + deviceId;
          }
        }
        catch(NoSuchAlgorithmException e)
        {
          // If MD5 is unavailable, deviceId still holds the random base-32 string from above. That
          // string, not a hash, is what gets stored and returned.
          TrafficDebug.LogE( e.getMessage() );
        }
        UserPreferences.setInstallationIdHash( deviceId );
      }
      return deviceId;
  }
  
  public static String getApplicationVersion( Context pContext ) {
    return Utility.getAppVersion( pContext );
  }
  
  /**
   * Joins vendor id, device id, app version, device model, system version and customer id with
   * '|', lowercases the result and returns its SHA-1 string from Utility. Example:
   * "V1","AbC","2.0","X","9","C" gives the seed "v1|abc|2.0|x|9|c". Changing the order, the
   * separator or the case changes the token, and a null argument is formatted as the text "null".
   */
  public static String getTokenForDeviceRegister( String pDeviceId, String pAppVersion ) {
      String tokenSeed = String.format( "%s|%s|%s|%s|%s|%s", ServerInfo.getVendorId(), pDeviceId, pAppVersion, Utility.getDeviceModel(), Utility.getSystemVersion(), ServerInfo.getCustomerId());
      tokenSeed = tokenSeed.toLowerCase();
      return Utility.getSha1String( tokenSeed );
  }
  
  
  /**
   * Same scheme with three fields. Example: vendor "V1", device id "Dev", hash "0a1b" gives the
   * seed "v1|dev|0a1b" before SHA-1.
   */
  public static String getTokenForDeviceAuth( String jalterenDeviceId, String deviceIdAsMd5Hash ) {
    String tokenSeed = String.format( "%s|%s|%s", ServerInfo.getVendorId(), jalterenDeviceId, deviceIdAsMd5Hash);
    tokenSeed = tokenSeed.toLowerCase();
    return Utility.getSha1String( tokenSeed );
  }
  
  /**
   * The algorithm name passed to MessageDigest.getInstance in getDeviceIdAsMd5Hash.
   */
  private static final String ENCRYPTION_TYPE = "MD5";
  
  /**
   * Incidents BOX
   *
   */
  public static class IncidentsBox extends Incident {
    public static final String ACTION = "Mobile.Incidents.Box";
    public static final String PARAM_CORNER1 = "corner1";
    public static final String PARAM_CORNER2 = "corner2";
    
    /**
     * Starts from Incident's map, which already has output fields set to all. It adds empty
     * corners for the caller to fill, and it asks for all incident types and all sources by
     * default.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Incident.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_CORNER1, EMPTY);
      hash.put(PARAM_CORNER2, EMPTY);
      hash.put(PARAM_INCIDENT_TYPE, IncidentsGet.TYPE_ALL);
      hash.put(Incident.PARAM_INCIDENT_SOURCE, Incident.SOURCE_ALL);
      return hash;
    }
  }

  
  /**
   * Incidents GET
   *
   */
  public static class IncidentsGet extends Params {
    public static final String ACTION = "Mobile.Incidents.Get";
    
    public static final String PARAM_INCIDENT_ID = "incidentid";
    /**
     * Shared by the incident subclasses through inheritance. Only IncidentsGet, IncidentsBox and
     * IncidentsRadius seed it in their defaults.
     */
    public static final String PARAM_INCIDENT_TYPE = "incidenttype";
    public static final String TYPE_ALL = "all";
    public static final String TYPE_CONSTRUCTION = "construction";
    public static final String TYPE_DEFAULT = "incidents,construction,events";
    public static final String TYPE_EVENTS = "events";
    public static final String TYPE_INCIDENTS = "incidents";
        
    public static final String PARAM_INCIDENT_OUTPUT_FIELDS = "incidentoutputfields";
    public static final String OUTPUT_FIELD_ALL = "all";
    public static final String OUTPUT_FIELD_AREA = "area";
    public static final String OUTPUT_FIELD_ENDTIME = "endtime";
    public static final String OUTPUT_FIELD_EVENTCODE = "eventcode";
    public static final String OUTPUT_FIELD_ID = "id";
    public static final String OUTPUT_FIELD_IMPACTING = "impacting";
    public static final String OUTPUT_FIELD_LATLONG = "latlong";
    public static final String OUTPUT_FIELD_RDS = "rds";
    public static final String OUTPUT_FIELD_SEVERITY = "severity";
    public static final String OUTPUT_FIELD_STARTTIME = "starttime";
    public static final String OUTPUT_FIELD_TYPE = "type";
    public static final String OUTPUT_FIELD_VERSION = "version";
    
    /**
     * The incident type placeholder is empty, so no type filter is sent until the caller picks one
     * of the TYPE_ values.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_INCIDENT_OUTPUT_FIELDS, OUTPUT_FIELD_ALL);
      hash.put(PARAM_INCIDENT_TYPE, EMPTY);
      return hash;
    }
  }
  
  /**
   * Incident
   *
   */
  public static class Incident extends IncidentsGet{
    public static final String ACTION = "Mobile.Incidents.Box";
    /**
     * Seeded as SOURCE_ALL only by IncidentsBox and IncidentsRadius. Other incident requests send
     * it only if the caller sets it.
     */
    public static final String PARAM_INCIDENT_SOURCE = "incidentsource";
    
    public static final String SOURCE_DEFAULT = "default";
    public static final String SOURCE_JALTEREN_ONLY = "inrixonly";
    public static final String SOURCE_COMMUNITY = "community";
    public static final String SOURCE_OTHERS = "others";
    public static final String SOURCE_ALL = "all";
    public static final String SOURCE_NONE = "none";
    
    /**
     * Builds from the Params base map rather than from IncidentsGet's defaults, so the
     * incidenttype key is absent here even though the class extends IncidentsGet.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_INCIDENT_OUTPUT_FIELDS, OUTPUT_FIELD_ALL);
      return hash;
    }
  }
  
  /**
   * Incident Cancel
   *
   */
  public static class IncidentCancel extends IncidentsGet {
    public static final String ACTION = "Mobile.Incident.Cancel";
    public static final String PARAM_INCIDENT_VERSION = "incidentversion";
    /**
     * Builds from the Params base map, so it carries only the action, the empty id and version
     * placeholders and the common keys. It has no output fields entry.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(IncidentsGet.PARAM_INCIDENT_ID, EMPTY);
      hash.put(PARAM_INCIDENT_VERSION, EMPTY);
      return hash;
    }
  }
  
  /**
   * Incident Report
   *
   */
  public static class IncidentReport extends Incident{
    public static final String ACTION = "Mobile.Incident.Report";
    public static final String PARAM_CODE="eventcode";
    public static final String PARAM_LOCATION = "location";

    public static final String TYPE_POLICE = "6";
    public static final String CODE_POLICE = "1477";
    public static final String TYPE_ACCIDENT = "4";
    public static final String CODE_ACCIDENT = "201";
    
    /**
     * Inherits Incident's output fields setting. eventcode and location are declared but not
     * seeded, so they are sent only when the caller sets them.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Incident.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      return hash;
    }
  }
  
  /**
   * Incident Review
   *
   */
  public static class IncidentReview extends IncidentCancel {
    public static final String ACTION = "Mobile.Incident.Review";
    public static final String PARAM_CONFIRMED = "confirmed";
    /**
     * Extends IncidentCancel for its constants but seeds from Incident's map. As a result it also
     * sends incidentoutputfields=all, which IncidentCancel's own defaults lack.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Incident.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_INCIDENT_ID, EMPTY);
      hash.put(PARAM_INCIDENT_VERSION, EMPTY);
      hash.put(PARAM_CONFIRMED, EMPTY);
      return hash;
    }
  }
  
  /**
   * Incidents Radius
   *
   */
  public static class IncidentsRadius extends Incident {
    public static final String ACTION = "Mobile.Incidents.Radius";
    public static final String PARAM_RADIUS = "radius";
    public static final String PARAM_CENTER = "center";
    /**
     * Center and radius start empty. Type and source default to all, so the request is unfiltered
     * unless the caller narrows it.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Incident.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_CENTER, EMPTY);
      hash.put(PARAM_RADIUS, EMPTY);
      hash.put(PARAM_INCIDENT_TYPE, IncidentsGet.TYPE_ALL);
      hash.put(Incident.PARAM_INCIDENT_SOURCE, Incident.SOURCE_ALL);
      return hash;
    }
  }
  
  /**
   * Location Create
   *
   */
  public static class LocationCreate extends Params {
    public static final String ACTION = "Mobile.Location.Create";
    
    public static final String PARAM_NAME = "name";
    public static final String PARAM_POINT = "point";
    public static final String PARAM_POINT_TYPE = "pointtype";
    public static final String PARAM_ADDRESS = "address";
    public static final String PARAM_RUN_VALIDATION = "runvalidation";
    public static final String PARAM_EXTERNAL_ID = "externalid";
    
    public static final String EXTERNAL_ID_SYNC = "4";
    
    /**
     * Seeds only address, name and point as empty placeholders. pointtype, runvalidation and
     * externalid are declared but sent only when the caller sets them.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_ADDRESS, EMPTY);
      hash.put(PARAM_NAME, EMPTY);
      hash.put(PARAM_POINT, EMPTY);
      return hash;
    }
  }
  
  /**
   * Location Delete
   *
   */
  public static class LocationDelete extends Params {
    public static final String ACTION = "Mobile.Location.Delete";
    public static final String PARAM_LOCATION_ID = "locationid";
    /**
     * The location id starts empty and is sent only once the caller sets it.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_LOCATION_ID, EMPTY);
      return hash;
    }
  }
  
  /**
   * Location Get
   *
   */
  public static class LocationGet extends Params {
    public static final String ACTION = "Mobile.Location.Get";
    /**
     * Sends only the action and the common base keys.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      return hash;
    }
  }
  
  /**
   * Location Update
   *
   */
  public static class LocationUpdate extends Params {
    public static final String ACTION = "Mobile.Location.Update";
    public static final String PARAM_ADDRESS = "address";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_LOCATION_ID = "locationid";
    public static final String PARAM_EXTERNAL_ID = "externalid";
    public static final String PARAM_EXTERNAL_POINT_TYPE = "externalpointid";
    
    public static final String EXTERNAL_ID_SYNC = "4";
    
    /**
     * Seeds address and name only. The location id and external keys declared above are sent only
     * when the caller sets them.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_ADDRESS, EMPTY);
      hash.put(PARAM_NAME, EMPTY);
      return hash;
    }
  }
  
  /**
   * Location Look Up Geo
   *
   */
  public static class LookupGeo extends Params {
    public static final String ACTION = "Mobile.Lookup.Geo";
    public static final String PARAM_GEOCODE_INPUT = "geocodeinput";
    public static final String PARAM_FREEFORM = "freeform";
    
    /**
     * freeform is seeded as "true", so it is always sent unless the caller overwrites or removes
     * it. The geocode input starts empty.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_GEOCODE_INPUT, EMPTY);
      hash.put(PARAM_FREEFORM, TRUE);
      return hash;
    }
  }
  
  /**
   * Send PHS
   *
   */
  public static class SendPHS extends Params {
    public static final String ACTION = "Mobile.Send.PHS";
    public static final String PARAM_ANONYMOUS_VEHICLE_ID = "anonymousvehicleid";
    /**
     * Hides Params.PARAM_PHS, so the map below holds both the base "phsx" key and this "phs" key,
     * each empty until set.
     */
    public static final String PARAM_PHS = "phs";
    
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_ANONYMOUS_VEHICLE_ID, EMPTY);
      hash.put(PARAM_PHS, EMPTY);
      return hash;
    }
  }
  
  /**
   * Route Find
   */
  public static class RouteFind extends Params {
    public static final String ACTION = "Mobile.Route.Find";
    
    public static final String PARAM_ARRIVAL_TIME = "arrivaltime";
    public static final String PARAM_COLLAPSE_MANEUVERS = "collapsemaneuvers";
    public static final String PARAM_DEPARTURE_TIME = "departuretime";
    public static final String PARAM_GEOMETRY_TOLERANCE = "geometrytolerance";
    public static final String PARAM_MAX_ALTERNATIVES = "maxalternates";
    public static final String MAX_ALTERNATES_1 = "1";
    public static final String MAX_ALTERNATES_2 = "2";
    public static final String PARAM_ROUTE_OUTPUT_FIELDS = "routeoutputfields";
    public static final String ROUTE_OUTPUT_FIELDS_ALL = "all";
    public static final String ROUTE_OUTPUT_FIELDS_BOUNDINGBOX = "boundingbox";
    public static final String ROUTE_OUTPUT_FIELDS_DESCRIPTIONS = "descriptions";
    public static final String ROUTE_OUTPUT_FIELDS_INCIDENTS = "incidents";
    public static final String ROUTE_OUTPUT_FIELDS_MANEUVERS = "maneuvers";
    public static final String ROUTE_OUTPUT_FIELDS_POINTS = "points";
    public static final String ROUTE_OUTPUT_FIELDS_SUMMARY = "summary";
    public static final String ROUTE_OUTPUT_FIELDS_WAYPOINTS = "waypoints";
    public static final String ROUTE_OUTPUT_FIELDS_DEFAULT = "d,s,m,w,b,i";
    public static final String PARAM_ROUTE_TYPE = "routetype";
    public static final String PARAM_UNITS = "units";
    public static final String PARAM_USE_TRAFFIC = "usetraffic";
    public static final String PARAM_WP_1 = "wp_1";
    public static final String PARAM_WP_1_DESCRIPTION = "wp_1description";
    public static final String PARAM_WP_2 = "wp_2";
    public static final String PARAM_WP_2_DESCRIPTION = "wp_2description";
    
    /**
     * Every key here starts empty except collapsemaneuvers, which is seeded as Params.TRUE. A
     * default RouteFind request therefore sends only the action, that flag and any token.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_DEPARTURE_TIME, EMPTY);
      hash.put(PARAM_ARRIVAL_TIME, EMPTY);
      hash.put(PARAM_USE_TRAFFIC, EMPTY);
      hash.put(PARAM_ROUTE_TYPE, EMPTY);
      hash.put(PARAM_COLLAPSE_MANEUVERS, Params.TRUE);
      hash.put(PARAM_UNITS, EMPTY);
      hash.put(PARAM_ROUTE_OUTPUT_FIELDS, EMPTY);
      hash.put(PARAM_WP_1, EMPTY);
      hash.put(PARAM_WP_2, EMPTY);
      hash.put(PARAM_WP_1_DESCRIPTION, EMPTY);
      hash.put(PARAM_WP_2_DESCRIPTION, EMPTY);
      return hash;
    }
  }
  
  /*
   * Route Get, built on the Route Find defaults
   */

  public static class RouteGet extends RouteFind {
    public static final String ACTION = "Mobile.Route.Get";
    public static final String PARAM_ROUTE_ID = "routeid";
    /**
     * Starts from the full RouteFind map, so all route-finding keys remain available and are sent
     * once set. It adds an empty route id.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = RouteFind.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_ROUTE_ID, EMPTY);
      return hash;
    }
  }
  
  /**
   * Speeds TMC
   *
   */

  public static class SpeedsTMCs extends Params {
    public static final String ACTION = "Mobile.Speeds.TMCs";

    public static final String PARAM_COVERAGE = "coverage";
    public static final String PARAM_FRC_LEVEL = "frclevel";
    public static final String PARAM_INCLUDE_SUMMARY = "includesummary";
    public static final String PARAM_TMCS = "tmcs";
    public static final String PARAM_UNITS = "units";

    public static final String PARAM_CONGESTION_FILTER = "congestionfilter";
    public static final String PARAM_CONGESTION_REPORT_TYPE = "congestionreporttype";

    public static final String PARAM_DURATION = "duration";
    public static final String PARAM_INTERVAL = "interval";
    public static final String PARAM_STARTTIME = "starttime";
    
    public static final String PARAM_SPEED_FILTER = "speedfilter";
    public static final String PARAM_SPEED_OUTPUT_FIELDS = "speedoutputfields";
    public static final String SPEED_OUTPUT_FIELD_CONGESTION = "congestion";
    public static final String SPEED_OUTPUT_FIELD_DELTA = "delta";
    public static final String SPEED_OUTPUT_FIELD_REFERENCE = "reference";
    public static final String SPEED_OUTPUT_FIELD_SPEED = "speed";
    public static final String SPEED_OUTPUT_FIELD_AVERAGE = "average";
    public static final String SPEED_OUTPUT_FIELD_TTM = "ttm";
    public static final String SPEED_OUTPUT_FIELD_ALL = "all";
    
    public static final String PARAM_SPEEDBUCKET_ID = "speedbucketid";
    public static final String PARAM_SPEEDBUCKET_OUTPUT_FILTER = "speedbucketoutputfilter";

    /**
     * Speed output fields default to all. The other keys declared above are sent only when the
     * caller sets them.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_SPEED_OUTPUT_FIELDS, SPEED_OUTPUT_FIELD_ALL);
      return hash;
    }
  }

  /**
   *  Tile Traffic
   */
  public static class TileTraffic extends Params {
    public static final String ACTION = "Mobile.Tile.Traffic";
    public static final String WIDTH_HEIGHT = "256";
    public static final String FORMAT_GIF = "gif";
    public static final String FORMAT_PNG = "png";
    public static final String SPEEDBUCKET_DEFAULT = "114597240";
    public static final String SPEEDBUCKET_DIFFERENCE = "114597240";
    
    public static final String PARAM_CENTER = "center";
    public static final String PARAM_COVERAGE = "coverage";
    public static final String PARAM_FRC_LEVEL = "frclevel";
    public static final String PARAM_FORMAT = "format";
    public static final String PARAM_HEIGHT = "height";
    public static final String PARAM_OPACITY = "opacity";
    public static final String PARAM_PENWIDTH = "penwidth";
    public static final String PARAM_RESOLUTION = "resolution";
    public static final String PARAM_ROADSEGMENTTYPE = "roadsegmenttype";
    public static final String PARAM_SPEEDBUCKET_ID = "speedbucketid";
    public static final String PARAM_STARTTIME = "starttime";
    public static final String PARAM_TRS = "trs";
    public static final String PARAM_WIDTH = "width";
    public static final String PARAM_ZOOM = "zoom";
    
    public static final String COVERAGE_ALL = "255";
    public static final String COVERAGE_RTEX = "255"; // same value as COVERAGE_ALL

    public static final String GEOID_EU = "3,6,8,10,11,12,13,15,16,269";

    /**
     * Null placeholders for center, coverage, frc level, pen width and zoom keep those keys out of
     * the URI until set. Width and height are both seeded from WIDTH_HEIGHT, and the format
     * defaults to PNG.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      // Re-reads the same auth token that the base map already stored, so the value matches what
      // Params.getDefaultParamHash put.
      hash.put(PARAM_TOKEN, CsDataStore.getInstance().getAuthToken());
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_CENTER, null);
      hash.put(PARAM_COVERAGE, null);
      hash.put(PARAM_FORMAT, FORMAT_PNG);
      hash.put(PARAM_FRC_LEVEL, null);
      hash.put(PARAM_HEIGHT, WIDTH_HEIGHT);
      hash.put(PARAM_PENWIDTH, null);
      hash.put(PARAM_SPEEDBUCKET_ID, SPEEDBUCKET_DEFAULT);
      hash.put(PARAM_WIDTH, WIDTH_HEIGHT);
      hash.put(PARAM_ZOOM, null);
      return hash;
    }
  }
  
  /**
   * User Login
   */
  public static class UserLogin extends DeviceRegister {
    public static final String ACTION = "Mobile.User.Login";
    public static final String PARAM_USER_ID = "userid";
    public static final String PARAM_PASSWORD = "password";
    /**
     * Inherits the DeviceRegister map, including its null token, so device model, system version
     * and vendor id go along with the login. The user id and password start empty.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = DeviceRegister.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_USER_ID, EMPTY);
      hash.put(PARAM_PASSWORD, EMPTY);
      return hash;
    }
  }
  
  /**
   * User Summary
   *
   */
  public static class UserSummary extends Params {
    public static final String ACTION = "Mobile.User.Summary";
    public static final String PARAM_OUTPUT_FIELDS = "outputfields";
    public static final String OUTPUT_FIELDS_ALL = "all";
    /**
     * Output fields default to all.
     */
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      hash.put(PARAM_OUTPUT_FIELDS, OUTPUT_FIELDS_ALL);
      return hash;
    }
  }

  /**
   * User Update
   *
   */
  public static class UserUpdate extends Params {
    public static final String ACTION = "Mobile.User.Update";
    public static final String PARAM_DISPLAY_NAME = "displayname";
    public static HashMap<String, String> getDefaultParamHash() {
      HashMap<String, String> hash = Params.getDefaultParamHash();
      hash.put(PARAM_ACTION, ACTION);
      // The display name is null, so it is omitted until the caller sets it.
      hash.put(PARAM_DISPLAY_NAME, null);
      return hash;
    }
  }
  
  
  /**
   * Mobile Position Decode
   */
  public static class MobilePositionDecode extends Params{
    public static final String ACTION = "Mobile.Position.Decode";
    /**
     * These keys use mixed case, unlike the rest of the file. HashMap keys are case-sensitive, so
     * always use the constants; "encodedposition" would be a separate, different parameter.
     */
    public static final String PARAM_ENCODED_POSITION = "encodedPosition";
    public static final String PARAM_APP_LINK_GPS = "applinkGps";
    public static final String PARAM_APP_LINK_GPS_TIME_STAMP = "applinkGPSTimestamp";
    public static final String PARAM_APP_LINK_GPS_SAVE_AS_DUST = "applinkGpsSaveAsDust";
    public static final String PARAM_ENCODING = "encoding";
   
    /**
     * Seeds only the action; every parameter declared above must be set by the caller.
     */
    public static HashMap<String, String> getDefaultParamHash(){
     HashMap<String, String> hash = Params.getDefaultParamHash();
     hash.put(PARAM_ACTION, ACTION);
     return hash;
    }
 }
  
  /**
   * Mobile Route Encode
   */
  public static class MobileRouteEncode extends Params{
    public static final String ACTION = "Mobile.Route.Encode";
    public static final String PARAM_ROUTE_ID = "routeId";
    public static final String PARAM_APP_LINK_GPS = "applinkGps";
    public static final String PARAM_APP_LINK_GPS_TIME_STAMP = "applinkGPSTimestamp";
    public static final String PARAM_APP_LINK_GPS_SAVE_AS_DUST = "applinkGpsSaveAsDust";
    public static final String PARAM_ENCODING = "encoding";
   
    /**
     * Seeds only the action; the route id and applink keys must be set by the caller.
     */
    public static HashMap<String, String> getDefaultParamHash(){
     HashMap<String, String> hash = Params.getDefaultParamHash();
     hash.put(PARAM_ACTION, ACTION);
     return hash;
    }
 }
  
  /**
   * Mobile Location Encode
   */
  public static class MobileLocationEncode extends Params{
    public static final String ACTION = "Mobile.Location.Encode";
    public static final String PARAM_LOCATION_ID = "locationId";
    public static final String PARAM_APP_LINK_GPS = "applinkGps";
    public static final String PARAM_APP_LINK_GPS_TIME_STAMP = "applinkGPSTimestamp";
    public static final String PARAM_APP_LINK_GPS_SAVE_AS_DUST = "applinkGpsSaveAsDust";
    public static final String PARAM_ENCODING = "encoding";
   
    /**
     * Seeds only the action; the location id and applink keys must be set by the caller.
     */
    public static HashMap<String, String> getDefaultParamHash(){
     HashMap<String, String> hash = Params.getDefaultParamHash();
     hash.put(PARAM_ACTION, ACTION);
     return hash;
    }
 }
  
  /**
   * Assigns mParamHash from the defaults class that matches t and chooses the server path. Device
   * calls use ServerInfo's URL, TileTraffic uses the tile server, and the rest use the API server.
   * The switch covers every Type constant, so mParamHash is always set for a non-null t.
   */
  private void createDefaultHash(Type t) {
    // Starts from the path the constructor set, which the branches without their own path keep.
    String path = mServerPath;
    switch (t) {
    // CameraImage, CameraBox and TileSets get only the base map, so their action stays empty and
    // is not sent. Callers must set PARAM_ACTION for these requests.
    case CameraImage:
      mParamHash = Params.getDefaultParamHash();
      break;
    case CameraBox:
      mParamHash = Params.getDefaultParamHash();
      break;
    case ContributorsTop:
      mParamHash = ContributorsTop.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case DeviceAuth:
      mParamHash = DeviceAuth.getDefaultParamHash();
      // Device authorization and registration go to ServerInfo's server URL rather than the
      // CsDataStore API server.
      path = ServerInfo.getServerUrl();
      break;
    case DeviceRegister:
      mParamHash = DeviceRegister.getDefaultParamHash();
      path = ServerInfo.getServerUrl();
      break;
    case IncidentCancel:
      mParamHash = IncidentCancel.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case IncidentReport:
      mParamHash = IncidentReport.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case IncidentReview:
      mParamHash = IncidentReview.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case IncidentsBox:
      mParamHash = IncidentsBox.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case IncidentsGet:
      mParamHash = IncidentsGet.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case IncidentsRadius:
      mParamHash = IncidentsRadius.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case LocationCreate:
      mParamHash = LocationCreate.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case LocationDelete:
      mParamHash = LocationDelete.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case LocationGet:
      mParamHash = LocationGet.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case LocationUpdate:
      mParamHash = LocationUpdate.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case LookupGeo:
      mParamHash = LookupGeo.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case SendPHS:
      mParamHash = SendPHS.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case RouteFind:
      mParamHash = RouteFind.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case RouteGet:
      mParamHash = RouteGet.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case SpeedsTMCs:
      mParamHash = SpeedsTMCs.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case TileSets:
      mParamHash = Params.getDefaultParamHash();
      break;
    case TileTraffic:
      mParamHash = TileTraffic.getDefaultParamHash();
      // Only TileTraffic uses the tile server.
      path = CsDataStore.getInstance().getTileServer();
      break;
    case UserLogin:
      mParamHash = UserLogin.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case UserSummary:
      mParamHash = UserSummary.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case UserUpdate:
      mParamHash = UserUpdate.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case MobilePositionDecode:
      mParamHash = MobilePositionDecode.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case MobileRouteEncode:
      mParamHash = MobileRouteEncode.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    case MobileLocationEncode:
      mParamHash = MobileLocationEncode.getDefaultParamHash();
      path = CsDataStore.getInstance().getApiServer();
      break;
    }
    // Goes through setServerPath so the chosen path replaces whatever the constructor stored.
    setServerPath(path);
  }
}
