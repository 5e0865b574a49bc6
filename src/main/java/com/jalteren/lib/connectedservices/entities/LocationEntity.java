/*
 * Represents a named geographic point, such as a saved point, web point, gas station or previous
 * destination, with ids that tie it to the server and to a local database. An instance comes from
 * a database cursor row, from the nested SAX parser that reads Location elements, as a copy made
 * through set, from explicit values, or from a Parcel written by writeToParcel. getLocationType
 * combines the point type and the external id into one LOCATION_TYPE_ code. isWithinDistanceOf
 * measures against the current position held in Globals.
 */
package com.jalteren.lib.connectedservices.entities;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LocationEntity extends CsEntity implements Parcelable {

    private static final String TAG = LocationEntity.class.getSimpleName();

    public static final String WEB_POINT_NAME = "Web Point";

    /**
     * Stays -1 until a server id is set; existsOnServer treats only positive values as present on
     * the server.
     */
    public int mLocationId = -1;
    /**
     * Stays -1 when no externalId was given. isWebPoint needs a positive value here.
     */
    public int mExternalId = -1;
    public int mInternalId;
    public long mTimeStampMS;
    public boolean mMarkedForDelete = false;

    public int mPointType;
    public double mLatitude;
    public double mLongitude;
    public String mAddress;
    public String mName;

    /**
     * Converts the metres returned by Location.distanceBetween into miles.
     */
    public static final double MILES_PER_METER = 0.000621371192;

    public static final int EXTERNAL_ID_PREVIOUS_DESTINATIONS = 0;
    public static final int EXTERNAL_ID_WEB_POINT = 4;

    /**
     * Point type codes stored in mPointType. Web points and previous-destination points share the
     * value 2, so getLocationType separates them by external id.
     */
    public static final int POINT_TYPE_SAVED_POINT = 0;
    public static final int POINT_TYPE_GAS_STATION_POINT = 1;
    public static final int POINT_TYPE_WEB_POINT = 2;
    public static final int POINT_TYPE_PREV_DEST_POINT = 2;

    public static final String DBKEY = "_ID";
    public static final String INTER_ID = "INTERNALID";
    public static final String CUSTOMROUTEID = "CUSTOMROUTEID";
    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String DESTADDR = "DESTADDR";
    public static final String DESTLAT = "DESTLAT";
    public static final String DESTLON = "DESTLON";
    public static final String DESTDESC = "DESTDESC";
    public static final String MARKEDDELETE = "MARKEDDELETE";

    /**
     * Codes returned by getLocationType, numbered independently of the point type codes above.
     */
    public static final int LOCATION_TYPE_UNKNOWN = -1;
    public static final int LOCATION_TYPE_SAVED_POINT = 0;
    public static final int LOCATION_TYPE_PREVIOUS_DESTINATIONS = 1;
    public static final int LOCATION_TYPE_WEB_POINT = 2;
    public static final int LOCATION_TYPE_GAS_STATION = 3;

    public static final int INVALID_ID = -1;

    /**
     * Creates an empty location entity.
     */
    public LocationEntity() {
    }

    /**
     * Creates a location entity from a Database cursor.
     * 
     * @param c
     *            the cursor with the entity data.
     * @return the new location entity.
     */
    public static LocationEntity createFromDatabaseCursor(final Cursor c) {

        // Reads by column position, so the query behind the cursor must return latitude,
        // longitude, address, timestamp, delete flag, location id, name, point type and external
        // id in exactly that order. The internal id is not read and stays 0.
        LocationEntity le = new LocationEntity();

        le.mLatitude = c.getDouble(0);
        le.mLongitude = c.getDouble(1);
        le.mAddress = c.getString(2);
        le.mTimeStampMS = c.getLong(3);
        int markedForDelete = c.getInt(4);
        // The delete flag is stored as an integer; any positive value counts as marked.
        le.mMarkedForDelete = markedForDelete > 0;
        le.mLocationId = c.getInt(5);
        le.mName = c.getString(6);
        le.mPointType = c.getInt(7);
        le.mExternalId = c.getInt(8);

        return le;
    }

    /**
     * Create a copy of a location entity from another location entity.
     * 
     * @param locationEntity
     *            the entity to copy.
     * @return the new copy.
     */
    public static LocationEntity create(final LocationEntity locationEntity) {

        // The copy is made through set, so it carries only the fields declared in this class.
        LocationEntity le = new LocationEntity();
        le.set(locationEntity);
        return le;
    }

    /**
     * Creates a location entity with all metadata supplied.
     * 
     * @param locationId
     *            database location id
     * @param name
     *            the name of the location
     * @param address
     *            the address of the location
     * @param latitude
     *            the latitude of the location.
     * @param longitude
     *            the longitude of the location.
     * @param externalId
     *            the external id of this location.
     * @param pointType
     *            the type of location point
     * @param providerId
     *            the provider that set this location
     * @param timeStamp
     *            timeStamp in milliseconds from epoch
     * @return the location entity created.
     */
    public static LocationEntity create(final int locationId, final String name,
                    final String address, final double latitude, final double longitude,
                    final int externalId, final int pointType, final int providerId, long timeStamp) {
        // Unlike set, this also records the provider id. The internal id and the delete flag keep
        // their defaults of 0 and false.
        LocationEntity le = new LocationEntity();

        le.mLatitude = latitude;
        le.mLongitude = longitude;
        le.mAddress = address;
        le.mTimeStampMS = timeStamp;

        le.mLocationId = locationId;

        le.mName = name;
        le.mPointType = pointType;
        le.mExternalId = externalId;
        le.mProviderId = providerId;

        return le;

    }

    /**
     * Indicates whether this entity exists on the server.
     * 
     * @return true if the entity exists on the server.
     */
    public boolean existsOnServer() {
        // A fresh entity with -1, or one with id 0, counts as local only.
        return mLocationId > 0;
    }

    public int getPointType() {
        return mPointType;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public int getExternalId() {
        return mExternalId;
    }

    public int getInternalId() {
        return mInternalId;
    }

    public void setInternallId(final int internalId) {
        this.mInternalId = internalId;
    }

    public String getName() {
        return mName;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getAddress() {
        return mAddress;
    }

    public GeoPoint getGeoPoint() {
        // Microdegrees truncated toward zero, so 42.5 becomes 42500000.
        int pointLat = (int) (mLatitude * 1e6);
        int pointLon = (int) (mLongitude * 1e6);
        return new GeoPoint(pointLat, pointLon);
    }

    public long getTimeStamp() {
        return mTimeStampMS;
    }

    public void setMarkedForDelete(boolean markedForDelete) {
        mMarkedForDelete = markedForDelete;
    }

    public boolean isMarkedForDelete() {
        return mMarkedForDelete;
    }

    /**
     * pDistance is in miles. Example: 1609.344 m × 0.000621371192 ≈ 1.0 mile. A point exactly at
     * pDistance is not within, because the test is strict.
     */
    public boolean isWithinDistanceOf(float pDistance) {

        float[] distanceArr = new float[1];
        Location.distanceBetween(mLatitude, mLongitude, Globals.mCurrentLatitude,
                        Globals.mCurrentLongitude, distanceArr);
        double distMiles = MILES_PER_METER * distanceArr[0];
        return distMiles < pDistance;
    }

    /**
     * Copies every field declared in this class. Fields inherited from CsEntity, such as
     * mProviderId, are left as they were.
     */
    public void set(final LocationEntity setLocation) {

        mLocationId = setLocation.mLocationId;
        mInternalId = setLocation.mInternalId;
        mExternalId = setLocation.mExternalId;
        mMarkedForDelete = setLocation.mMarkedForDelete;
        mPointType = setLocation.mPointType;
        mLatitude = setLocation.mLatitude;
        mLongitude = setLocation.mLongitude;
        mAddress = setLocation.mAddress;
        mName = setLocation.mName;
        mTimeStampMS = setLocation.mTimeStampMS;

    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;

        if (o instanceof LocationEntity) {
            final LocationEntity test = (LocationEntity) o;

            // Coordinates are compared after Math.round to whole degrees, so 42.3 and 41.6 both
            // round to 42 and count as equal. Address and name are compared ignoring case, and two
            // nulls are equal. The internal id, timestamp and delete flag are not compared.
            if ((this.mLocationId == test.mLocationId)
                            && (this.mPointType == test.mPointType)
                            && (Math.round(this.mLatitude) == Math.round(test.mLatitude))
                            && (Math.round(this.mLongitude) == Math.round(test.mLongitude))
                            && (this.mAddress == null ? test.mAddress == null
                                            : this.mAddress.equalsIgnoreCase(test.mAddress))
                            && (this.mExternalId == test.mExternalId)
                            && (this.mName == null ? test.mName == null
                                            : this.mName.equalsIgnoreCase(test.mName))) {
                equal = true;
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public EntityXmlParser getXmlParser() {
        // Each call returns a new parser with its own empty list, so results from separate parses
        // do not mix.
        return new LocationXmlParser();
    }

    public static LocationXmlParser getLocationXmlParser() {
        return new LocationXmlParser();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append("LocationId[").append(mLocationId).append(']');
        buf.append(" ExternalId[").append(mExternalId).append(']');
        buf.append(" InternalId[").append(mInternalId).append(']');
        buf.append(" PointType[").append(mPointType).append(']');
        buf.append(" Latitude[").append(mLatitude).append(']');
        buf.append(" Longitude[").append(mLongitude).append(']');
        buf.append(" TimeStampMS[").append(mTimeStampMS).append(']');
        buf.append(" MarkedForDelete[").append(mMarkedForDelete).append(']');
        buf.append(" Address[").append(mAddress).append(']');
        buf.append(" Name[").append(mName).append(']');
        buf.append(' ');

        return buf.toString();
    }

    // class that extends the xml parser
    public static class LocationXmlParser extends EntityXmlParser {

        private static final String ELEM_LOCATION = "Location";
        private static final String ELEM_DESCRIPTION = "Description";

        private static final String ATTR_LOCATION_ID = "locationId";
        private static final String ATTR_NAME = "name";
        private static final String ATTR_POINT = "point";
        private static final String ATTR_POINT_TYPE = "pointType";
        private static final String ATTR_ADDRESS = "address";
        private static final String ATTR_EXTERNAL_ID = "externalId";

        /**
         * One entity per Location element that parsed without error, in document order.
         */
        private List<CsEntity> mCsLocationList = new ArrayList<CsEntity>();

        private boolean mHasLocation = false;

        @Override
        public void startElement(final String uri, final String localName, final String name,
                        final Attributes attributes) throws SAXException {
            // The base parser handles every element first; mTimeStamp, copied below, is inherited
            // from it.
            super.startElement(uri, localName, name, attributes);

            // If this is a Location element, create a new Location
            // entity for the elements.
            if (localName.equalsIgnoreCase(ELEM_LOCATION)) {
                try {
                    mHasLocation = true;

                    // The entity is added to the list only after every field is read. If any step
                    // throws, the catch logs it and this element is skipped.
                    LocationEntity csLocation = new LocationEntity();

                    csLocation.mTimeStampMS = mTimeStamp;

                    // A missing or non-numeric locationId makes Integer.valueOf throw, which skips
                    // this element.
                    csLocation.mLocationId = Integer.valueOf(attributes.getValue(ATTR_LOCATION_ID));
                    csLocation.mName = attributes.getValue(ATTR_NAME);

                    // point is "latitude|longitude"
                    final String pointStr = attributes.getValue(ATTR_POINT);
                    // Example: "42.5|-83.1" gives latitude 42.5 and longitude -83.1. Without a
                    // '|', indexOf returns -1 and substring throws, which skips the element.
                    final int separatorIndex = pointStr.indexOf('|');

                    final String latStr = pointStr.substring(0, separatorIndex);
                    final String lonStr = pointStr.substring(separatorIndex + 1, pointStr.length());

                    csLocation.mLatitude = Double.parseDouble(latStr);
                    csLocation.mLongitude = Double.parseDouble(lonStr);

                    csLocation.mPointType = Integer.valueOf(attributes.getValue(ATTR_POINT_TYPE));
                    csLocation.mAddress = attributes.getValue(ATTR_ADDRESS);

                    // A missing address is stored as "" rather than null.
                    if (csLocation.mAddress == null) {
                        csLocation.mAddress = "";
                    }

                    // Check if external id is specified
                    final String externalId = attributes.getValue(ATTR_EXTERNAL_ID);

                    // When the attribute is absent or fails the validity check, mExternalId keeps
                    // its default of -1.
                    if (StringUtils.isStringValid(externalId)) {
                        csLocation.mExternalId = Integer.valueOf(externalId);
                    }

                    mCsLocationList.add(csLocation);
                } catch (Exception e) {
                    Log.e(TAG, "Exception in startElement", e);
                }
            } else if (localName.equalsIgnoreCase(ELEM_DESCRIPTION)) {
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Do nothing; character content is ignored.
        }

        @Override
        public CsEntity getCsEntity() {

            // return the first entry from the list, or null when none was parsed.
            return mCsLocationList.isEmpty() ? null : mCsLocationList.get(0);
        }

        @Override
        public List<CsEntity> getCsEntityList() {
            return mCsLocationList;
        }
    }

    /* Used to determine the location type. */

    /**
     * Returns the real location type (one of the LOCATION_TYPE_ constants) based on the
     * locationEntity fields.
     * 
     * @param locationEntity
     *            the entity we are checking.
     * @return the location type.
     */
    public static int getLocationType(LocationEntity locationEntity) {
        // Examples: null gives UNKNOWN. Type 2 with external id 4 gives WEB_POINT. Type 2 with
        // external id -1 gives PREVIOUS_DESTINATIONS. Type 1 gives GAS_STATION. Type 5 gives
        // UNKNOWN.
        int locationType = LOCATION_TYPE_UNKNOWN;

        if (locationEntity != null) {
            // The web-point test must come first, because it shares point type 2 with previous
            // destinations and only the positive external id tells them apart.
            if (isWebPoint(locationEntity)) {
                locationType = LocationEntity.LOCATION_TYPE_WEB_POINT;
            } else if (locationEntity.mPointType == POINT_TYPE_PREV_DEST_POINT) {
                locationType = LocationEntity.LOCATION_TYPE_PREVIOUS_DESTINATIONS;
            } else if (locationEntity.mPointType == POINT_TYPE_SAVED_POINT) {
                locationType = LocationEntity.LOCATION_TYPE_SAVED_POINT;
            } else if (locationEntity.mPointType == POINT_TYPE_GAS_STATION_POINT) {
                locationType = LocationEntity.LOCATION_TYPE_GAS_STATION;
            }
        }
        return locationType;
    }

    private static boolean isWebPoint(LocationEntity locationEntity) {
        return (locationEntity.mPointType == POINT_TYPE_WEB_POINT)
                        && (locationEntity.mExternalId > 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Parcel has no single-boolean write here, so the flag goes as a one-element array.
        boolean[] arr = new boolean[] { mMarkedForDelete };

        // Write order must match the read order in LocationEntity(Parcel) exactly, because a
        // Parcel is read sequentially.
        out.writeInt(mLocationId);
        out.writeInt(mExternalId);
        out.writeInt(mInternalId);
        out.writeInt(mPointType);
        out.writeDouble(mLatitude);
        out.writeDouble(mLongitude);
        out.writeLong(mTimeStampMS);
        out.writeBooleanArray(arr);
        out.writeString(mAddress);
        out.writeString(mName);
    }

    /**
     * Creator that Parcelable requires; it rebuilds each entity through the Parcel constructor.
     */
    public static final Parcelable.Creator<LocationEntity> CREATOR =
                    new Parcelable.Creator<LocationEntity>() {
                        @Override
                        public LocationEntity createFromParcel(final Parcel in) {
                            return new LocationEntity(in);
                        }

                        @Override
                        public LocationEntity[] newArray(final int size) {
                            return new LocationEntity[size];
                        }
                    };

    /**
     * Reads in the order writeToParcel writes. The array must have the written length of 1 for
     * readBooleanArray to fill it. mProviderId is not carried through the parcel.
     */
    public LocationEntity(final Parcel in) {
        boolean[] arr = new boolean[] { false };

        mLocationId = in.readInt();
        mExternalId = in.readInt();
        mInternalId = in.readInt();
        mPointType = in.readInt();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mTimeStampMS = in.readLong();

        in.readBooleanArray(arr);

        mMarkedForDelete = arr[0];

        mAddress = in.readString();
        mName = in.readString();
    }
}
