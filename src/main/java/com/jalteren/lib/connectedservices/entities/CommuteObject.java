/*
 * Holds one commute destination (coordinates, name, address, timestamp, custom route id) together
 * with in-memory route state. It is built from a cursor row or from values, stored with saveToDB,
 * and removed with deleteFromDB, which matches on name and/or address. Route state comes from the
 * trip object, the mWantsRoute flag, the error flag that a failed insert sets, and the delete
 * mark. gettingRoute and wantsRoute both return false once the error flag or the delete mark is
 * set. The database key and the string id are held apart and are never written by saveToDB.
 */
package com.jalteren.lib.connectedservices.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalteren.lib.util.GeoUtils;
import com.jalteren.lib.util.StringUtils;
import com.jalteren.lib.xml.PlaceObjectType;

public class CommuteObject implements PlaceObjectType {

	protected double mLatitude;
	protected double mLongitude;
	protected String mName;
	protected String mAddress;
	protected String mTimeStamp;
	protected boolean mError;
	protected int mCustomRouteId;
	protected TripObject mTripObject;
	/**
	 * Set and returned by reference, so a copy made by copy() shares this same array with its
	 * source.
	 */
	protected String[] mRouteIds;

	public final static String DBKEY = "_ID"; // corresponds to the TABLE key value
    public final static String ID = "PLACESID";
	public final static String DESTLAT = "DESTLAT";
	public final static String DESTLON = "DESTLON";
	public final static String DESTDESC = "DESTDESC";
	public final static String DESTADDR = "DESTADDR";
	public final static String CUSTOMROUTEID = "CUSTOMROUTEID";
	public static final String MARKEDDELETE = "MARKEDDELETE";
	public static final String TIMESTAMP = "TIMESTAMP";

	/**
	 * Stays null until setKey is called, which lets callers tell an unsaved object from one with a
	 * key.
	 */
	private Integer mDbKey = null;
	private boolean mMarkedForDelete = false;
	/**
	 * False until setTripObject or setWantsRoute is called.
	 */
	private boolean mWantsRoute = false;
    private String mId;

    public CommuteObject(){
		// don't fill anything in
	}

	public  CommuteObject(double latdest, double londest, String descdest, String addrdest)
	{
		mLatitude = latdest;
		mLongitude = londest;
		mName = descdest;
		mAddress = addrdest;
		mError = false;
	}

	public CommuteObject(double latDest, double lonDest, String descDest, String addrDest, String timeStamp, int customRouteId) {
		this.mLatitude = latDest;
		this.mLongitude = lonDest;
		this.mName = descDest;
		this.mAddress = addrDest;
		this.mTimeStamp = timeStamp;
		this.mCustomRouteId = customRouteId;
	}

    /**
     * The custom route id keeps its default of 0 here.
     */
    public CommuteObject(double latDest, double lonDest, String descDest, String addrDest, String timeStamp, String id) {
        mLatitude = latDest;
        mLongitude = lonDest;
        mName = descDest;
        mAddress = addrDest;
        mTimeStamp = timeStamp;
        mId = id;
    }

	/**
	 * Columns are read by position, not by name, so the query must select lat, lon, desc, addr,
	 * timestamp and custom route id in that order. The cursor must already be on a row.
	 */
	public CommuteObject(Cursor cursor)
	{
		mLatitude = cursor.getDouble(0);
		mLongitude = cursor.getDouble(1);
		mName = cursor.getString(2);
		mAddress =  cursor.getString(3);
		mTimeStamp = cursor.getString(4);
		mCustomRouteId = cursor.getInt(5);
		mError = false;
	}

	/**
	 * A failed insert sets the error flag, so gettingRoute() and wantsRoute() return false for
	 * this instance from then on. DESTDESC is the column SQLite may fill with null if the values
	 * are empty.
	 */
	public void saveToDB(SQLiteDatabase db, String tablename)
	{
		ContentValues values = new ContentValues();
		values.put(DESTLAT, mLatitude);
		values.put(DESTLON, mLongitude);
		values.put(DESTDESC, mName);
		values.put(DESTADDR, mAddress);
		values.put(TIMESTAMP, mTimeStamp);
		values.put(CUSTOMROUTEID, mCustomRouteId);
		mError = db.insert(tablename, DESTDESC, values) == -1;
	}

	// return a cloned copy of the current object
	public CommuteObject copy()
	{
		// Only the six constructor values, the trip object and the route ids carry over. The error
		// flag, the delete mark, the key and mId do not. Because setTripObject runs here, the
		// copy's mWantsRoute is true only when the trip object is null, whatever the source's flag
		// was.
		CommuteObject tmp = new CommuteObject( this.mLatitude, this.mLongitude, 
				this.mName, this.mAddress, this.mTimeStamp, this.mCustomRouteId);
		tmp.setTripObject(this.mTripObject);
		tmp.setRouteIds(this.mRouteIds);
		return tmp;
	}

	public void deleteFromDB(SQLiteDatabase db, String tablename)
	{
		// With both name and address null, where stays null and delete() applies to every row in
		// the table.
		String where = null;

		// check for name plus address  or just name or address, then delete
		if (mName != null  && mAddress != null)
			where = "(" +DESTDESC + " = '" + StringUtils.escapeString(mName, "'", '\'') + "') and (" 
								 + DESTADDR + " = '" +  StringUtils.escapeString(mAddress, "'", '\'') + "')";
		else if (mName != null)
			where = "(" +DESTDESC + " = '" +  StringUtils.escapeString(mName, "'", '\'') + "')";
		else if (mAddress != null)
			where =  "(" + DESTADDR + " = '" + StringUtils.escapeString(mAddress, "'", '\'') + "')";

		db.delete(tablename, where, null);
	}

    public void setRouteIds(String[] routeIds) {
		mRouteIds = routeIds;
	}

	public String[] getRouteIds() { return mRouteIds; }

	public int getCustomRouteId()
    {
        return mCustomRouteId;
    }

	public TripObject getTripObject() { return mTripObject; }

	public void setTripObject(TripObject to) {
		// A null trip object means a route is wanted for this object.
		if (to == null) {
			mWantsRoute = true;
		} else {
			mWantsRoute = false;
		}

		mTripObject = to;
	}

	public boolean gettingRoute()
	{
		// This ignores mWantsRoute. For example, after setWantsRoute(false) with no trip object,
		// gettingRoute() is still true while wantsRoute() is false.
		return mTripObject == null && !mError && !mMarkedForDelete;
	}
	
	/**
	 *
	 * @return true if this commute object would like to have a route retrieved for it.
	 */
	public boolean wantsRoute() {
		return mWantsRoute && !mError && !mMarkedForDelete;
	}

	public void setWantsRoute(boolean bvalue) {
		mWantsRoute = bvalue;
	}

	public double getLatitude() { return mLatitude; }

	public double getLongitude() { return mLongitude; }

	// calculate distance in miles to passed in lat lng
	public double distanceMiles(double oLatitude, double oLongitude)
	{
		// distanceKM is given the other point first and this object's point second. The result in
		// kilometres is then converted to miles.
		return GeoUtils.kmToMi(GeoUtils.distanceKM(oLatitude, oLongitude, mLatitude, mLongitude));
	}

	public String getName() { return mName; }

	public String getAddress() { return mAddress; }

	public void setLatitude(double latitude) { mLatitude = latitude; }

	public void setLongitude(double longitude) { mLongitude = longitude; }

	public void setName(String name) { mName = name;}

	public void setAddress(String address) { mAddress = address; }

	public String getTimeStamp() {
		return mTimeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.mTimeStamp = timeStamp;
	}

	public boolean getError() {
		return mError;
	}

	public void setError(boolean error) {
		this.mError = error;
	}

	public void setMarkedForDelete(boolean markedForDelete) {
		this.mMarkedForDelete = markedForDelete;
	}

	public boolean isMarkedForDelete() {
		return mMarkedForDelete;
	}

	/**
	 * returns 0 for false, 1 for true.
	 */
	public int isMarkedForDeleteAsInt() {
		return ((mMarkedForDelete) ? 1 : 0);
	}

    public void setId (String id) { mId = id; }
    public String getId() { return mId; }

	public void setKey(int key) {
		mDbKey = key;
	}

	/**
	 * @return the key used in the database
	 */
	public Integer getKey() {
		return mDbKey;
	}
}
