package com.jalteren.lib.provider;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.entities.LocationEntity;
import com.jalteren.lib.connectedservices.entities.RouteEntity;
import com.jalteren.lib.connectedservices.entities.RouteEntity.RoutePoint;
import com.jalteren.lib.core.TrafficDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one ContentProviderClient for the app's provider. Call release() once when done; each
 * helper below uses the client without checking whether it is still held.
 */
public class ProviderUtils {

    ContentProviderClient mContentClient;

    public ProviderUtils(Context context){
        // acquireContentProviderClient returns null when no provider is registered for this
        // authority, and every method then dereferences the client. This string must name the same
        // authority as ProviderData.AUTHORITY, which every CONTENT_URI is built from.
        mContentClient = context.getContentResolver().acquireContentProviderClient(context.getString(R.string.app_authority));
    }

    public void release() {
        // ContentProviderClient.release() returns false on a second call, so a repeated release
        // only logs a warning.
        if (!mContentClient.release()) {
            TrafficDebug.LogW("ContentProviderClient.release() already called");
        }
    }

    /**
     * Sum of rows removed across all tables. The incident and traffic tile deletes always return
     * 0, so the total counts only saved points and route points.
     */
    public int deleteAllData() {
        int rowsRemoved = 0;

        rowsRemoved += deleteAllSavedPoints();
        rowsRemoved += deleteAllRoutes();
        rowsRemoved += deleteAllIncidents();
        rowsRemoved += deleteAllTrafficTiles();

        return rowsRemoved;
    }

    public int deleteAllSavedPoints() {
        int rowsRemoved = 0;

        try {

            // The selection "1" is true for every row, so the whole table is cleared. On
            // RemoteException the count stays 0.
            rowsRemoved = mContentClient.delete(SavedPointColumns.CONTENT_URI,
                    "1", // all rows
                    null); // all rows

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return rowsRemoved;
    }

    public int deleteAllRoutes() {
        int rowsRemoved = 0;

        try {

            // This clears every route point for every route. To delete a single route's points,
            // use deleteRoutePoints.
            rowsRemoved = mContentClient.delete(RoutePointsColumns.CONTENT_URI,
                    "1", // all rows
                    null); // all rows

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return rowsRemoved;
    }

    public int deleteAllIncidents(){

        return 0;
    }

    public int deleteAllTrafficTiles(){

        return 0;
    }

    /**
     * Delete route points corresponding to the input route id
     * @param routeId
     * @return number of route points deleted from the content provider or 0 if an exception occurred.
     */
    public int deleteRoutePoints(int routeId) {
        // The route id is bound as a "?" argument rather than concatenated into the selection.
        String where = String.format("%s=?", RoutePointsColumns.COLUMN_NAME_ROUTE_ID);
        String[] whereArgs = {String.valueOf(routeId)};
        int deleted = 0;

        try {
            deleted = mContentClient.delete(RoutePointsColumns.CONTENT_URI, where, whereArgs);
        } catch (RuntimeException e) {
            TrafficDebug.LogE("Caught unexpected exception.", e);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return deleted;
    }

    /**
     * Create a ContentValues instance which contains the authentication data that will be sent to the content provider
     *
     * @param registerDeviceId - unique device id used in user authentication
     * @param authToken - authorization token
     * @param authExpireTimeMs - authorization token expiration time as reported by the server
     * @param serverTimeMs - server's reported time after authentication
     * @return ContentValues with authentication data input by the user
     */
    public static ContentValues createUserAuthValues(String registerDeviceId, String authToken,
            long authExpireTimeMs, long serverTimeMs) {
        ContentValues cv = new ContentValues();
        cv.put("register_device_id", registerDeviceId);
        cv.put("auth_token", authToken);
        cv.put("auth_expire_time", authExpireTimeMs);
        cv.put("request_time", serverTimeMs);
        return cv;
    }

    /**
     * Create a ContentValues instance which contains SavedPoint data.
     *
     * @param location - the location object that will be converted to a ContentValues instance
     * @return ContentValues instance which matches the input location
     */
    public static ContentValues createSavedPointValues(LocationEntity location) {
        // Map location properties to content provider values
        ContentValues cv = new ContentValues();
        // A negative provider id means the location has no row yet. _ID is then left out so the
        // provider assigns one; zero or more updates that exact row.
        long id = location.getProviderId();

        if (id >= 0) {
            cv.put(SavedPointColumns._ID, id);
        }

        cv.put(SavedPointColumns.COLUMN_NAME_LOCATION_ID, location.getLocationId());
        cv.put(SavedPointColumns.COLUMN_NAME_LOCATION_NAME, location.getName());
        cv.put(SavedPointColumns.COLUMN_NAME_ADDRESS, location.getAddress());
        cv.put(SavedPointColumns.COLUMN_NAME_LATITUDE, location.getLatitude());
        cv.put(SavedPointColumns.COLUMN_NAME_LONGITUDE, location.getLongitude());
        cv.put(SavedPointColumns.COLUMN_NAME_EXTERNAL_ID, location.getExternalId());
        cv.put(SavedPointColumns.COLUMN_NAME_POINT_TYPE, location.getPointType());
        cv.put(SavedPointColumns.COLUMN_NAME_TIMESTAMP, location.getTimeStamp());
        return cv;
    }

    /**
     * Create a RoutePoint from route point cursor
     * @param cursor cursor with row pointer at a route point
     * @return RoutePoint for the route point at the cursor row
     */
    public static RoutePoint createRoutePoint(Cursor cursor) {
        // Latitude and longitude are stored as integer microdegrees, so 47.606200 degrees becomes
        // 47606200. Row order is taken from the sequence column.
        int sequenceIndex = cursor.getColumnIndex(RoutePointsColumns.COLUMN_NAME_SEQUENCE);
        int sequence = cursor.getInt(sequenceIndex);
        int latIndex = cursor.getColumnIndex(RoutePointsColumns.COLUMN_NAME_LATITUDE);
        int latE6 = cursor.getInt(latIndex);
        int lonIndex = cursor.getColumnIndex(RoutePointsColumns.COLUMN_NAME_LONGITUDE);
        int lonE6 = cursor.getInt(lonIndex);

        return new RoutePoint(sequence, latE6, lonE6);
    }

    public static ContentValues createRoutePointValues(RoutePoint routePoint, int routeId, int locationId) {
        // Map route point properties to content provider values
        ContentValues cv = new ContentValues();

        cv.put(RoutePointsColumns.COLUMN_NAME_ROUTE_ID, routeId);
        cv.put(RoutePointsColumns.COLUMN_NAME_LOCATION_ID, locationId);

        // Values are written as E6 integers to match what createRoutePoint reads back with getInt.
        cv.put(RoutePointsColumns.COLUMN_NAME_LATITUDE, routePoint.point.getLatitudeE6());
        cv.put(RoutePointsColumns.COLUMN_NAME_LONGITUDE, routePoint.point.getLongitudeE6());
        cv.put(RoutePointsColumns.COLUMN_NAME_SEQUENCE, routePoint.sequence);

        return cv;
    }

    /**
     * Build a Location instance from a content provider cursor.  The caller is expected to have
     * called moveToFirst on the input cursor to position it at the desired item.  When the method
     * completes, the cursor will still be pointing to the original row.
     *
     * @param cursor - the database cursor with the row pointer at the desired location
     * @return a new Location instance initialized with the requested location's values.
     */
    public static LocationEntity createSavedPointLocation(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so the
        // cursor's projection must include all nine columns; a null projection does.
        int idIndex = cursor.getColumnIndexOrThrow(SavedPointColumns._ID);
        int locIndex = cursor.getColumnIndexOrThrow(SavedPointColumns.COLUMN_NAME_LOCATION_ID);
        int nameIndex = cursor.getColumnIndexOrThrow(SavedPointColumns.COLUMN_NAME_LOCATION_NAME);
        int addrIndex = cursor.getColumnIndexOrThrow(SavedPointColumns.COLUMN_NAME_ADDRESS);
        int latIndex = cursor.getColumnIndexOrThrow(SavedPointColumns.COLUMN_NAME_LATITUDE);
        int lonIndex = cursor.getColumnIndexOrThrow(SavedPointColumns.COLUMN_NAME_LONGITUDE);
        int externIndex = cursor.getColumnIndexOrThrow(SavedPointColumns.COLUMN_NAME_EXTERNAL_ID);
        int ptIndex = cursor.getColumnIndexOrThrow(SavedPointColumns.COLUMN_NAME_POINT_TYPE);
        int timeIndex = cursor.getColumnIndexOrThrow(SavedPointColumns.COLUMN_NAME_TIMESTAMP);

        // Location id, name, latitude and longitude are required. Address, external id, point type
        // and timestamp may be null in the row.
        if (cursor.isNull(locIndex) || cursor.isNull(nameIndex) || cursor.isNull(latIndex) ||
                cursor.isNull(lonIndex)) {
            throw new IllegalArgumentException("Cursor returned null columns created location " +
                    "from content provider");
        }

        int providerId = cursor.getInt(idIndex);
        int locationId = cursor.getInt(locIndex);
        String name = cursor.getString(nameIndex);
        String address = cursor.getString(addrIndex);
        double latitude = cursor.getDouble(latIndex);
        double longitude = cursor.getDouble(lonIndex);
        int externalId = cursor.getInt(externIndex);
        int pointType = cursor.getInt(ptIndex);
        long timeStamp = cursor.getLong(timeIndex);

        return LocationEntity.create(locationId, name, address, latitude, longitude, externalId, pointType, providerId, timeStamp);
    }

    /**
     * Builds one ContentValues per location, in array order, and sends them in a single
     * bulkInsert. An empty array makes an empty insert. On RemoteException the result is 0.
     */
    public int bulkInsertSavedPointLocations(LocationEntity[] locations) {
        ContentValues[] cVals = new ContentValues[locations.length];
        int index = 0;
        for (LocationEntity location : locations) {
            ContentValues locCv = ProviderUtils.createSavedPointValues(location);
            cVals[index] = locCv;
            index++;
        }

        int inserted = 0;

        try {

            inserted = mContentClient.bulkInsert(SavedPointColumns.CONTENT_URI, cVals);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return inserted;
    }

    /**
     * Insert all the points in the route into the content provider.  This method will process
     * the route points in chunks of at most 500 route points.  Inserted points are removed
     * from the route's point list.
     *
     * @param route containing points pertaining to a particular route to be added to the content provider
     * @return number of route points successfully inserted into the provider or 0 if an error occurs
     */
    public int bulkInsertRoutePoints(RouteEntity route) {
        // Points are taken from the front of this list until it is empty, and the loop uses its
        // size as the remaining count.
        List<RoutePoint> routePoints = route.getRoutePoints();
        ContentValues[] cVals;
        int inserted = 0;

        final int totalPoints = routePoints.size();
        int pointCount = totalPoints;

        while (pointCount > 0) {
            // Each provider call carries at most 500 rows; 1234 points go out as 500, 500 and 234.
            final int chunkPointCount = Math.min(500, pointCount);

            cVals = new ContentValues[chunkPointCount];

            for (int i = 0; i < chunkPointCount; i++) {
                // remove the first point from the list and insert it to the content provider
                RoutePoint point = routePoints.remove(0);
                ContentValues locCv = ProviderUtils.createRoutePointValues(point, route.getRouteId(),
                        route.getLocationId());

                cVals[i] = locCv;
            }

            try {

                inserted += mContentClient.bulkInsert(RoutePointsColumns.CONTENT_URI, cVals);
                TrafficDebug.logVomit("inserted ", chunkPointCount, "accum ", inserted, "total ", totalPoints);

            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed chunk returns 0 even if earlier chunks were stored. Points already
                // removed from the list are not put back.
                return 0;
            }

            // update our count of the number of route points remaining to be handled
            pointCount = routePoints.size();
        }

        return inserted;
    }

    public Uri insertSavedPoint(LocationEntity location) {
        ContentValues cv = ProviderUtils.createSavedPointValues(location);

        // Uri.EMPTY rather than null is returned when the insert throws.
        Uri insertedUri = Uri.EMPTY;
        try {
            insertedUri = mContentClient.insert(SavedPointColumns.CONTENT_URI, cv);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return insertedUri;
    }

    /**
     *
     * @param registerDeviceId - unique device id used in user authentication
     * @param authToken - authorization token
     * @param authExpireTimeMs - authorization token expiration time in milliseconds as reported by the server
     * @param serverTimeMs - server's reported time in milliseconds after authentication
     * @return URI of inserted data
     */
    public Uri insertUserAuthData(String registerDeviceId, String authToken,
            long authExpireTimeMs, long serverTimeMs){
        ContentValues cv = createUserAuthValues
                (registerDeviceId, authToken, authExpireTimeMs, serverTimeMs);

        // Uri.EMPTY rather than null is returned when the insert throws.
        Uri insertedUri = Uri.EMPTY;
        try {
            insertedUri = mContentClient.insert(UserAuthColumns.CONTENT_URI, cv);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return insertedUri;
    }

    /**
     * Get a list of all points corresponding to the input route id from the content provider
     * in a sparsely sampled list that is of maxSize or less length. Where possible, the first route
     * point (starting point) and the last route point (endpoint) will be included to effectively
     * identify the start and end point of the route.
     *
     * @param routeId for the route from which to return points
     * @param points list to which the sampled route points are added
     * @param offset index from the start of the points array where the first point will be retrieved
     * @param maxSize maximum size the route should be sampled to
     * @return list containing the sparsely sampled points on the route of length maxSize or less
     */
    public List<RoutePoint> getRoutePoints(int routeId, List<RoutePoint> points, int offset, int maxSize) {
        // maxSize must be greater than 0, or the stride division throws ArithmeticException. Rows
        // are read in the order the provider returns them, since no sort order is passed.
        String where = String.format("%s=?", RoutePointsColumns.COLUMN_NAME_ROUTE_ID);
        String[] whereArgs = {String.valueOf(routeId)};
        Cursor cursor = null;
        try {
            cursor = getRoutePointsCursor(null, where, whereArgs);
            if (cursor != null) {
                // Get the total count from the database and divide by the max size to determine what index to retrieve.
                if (cursor.moveToPosition(offset)) {
                    final int totalCount = cursor.getCount() - offset;
                    // Stride between sampled rows. With 1000 rows, offset 0 and maxSize 100, it is
                    // 1000 / 100 + 1 = 11, which samples positions 0, 11, ... 990, giving 91
                    // points.
                    final int idx = (totalCount / maxSize) + 1;

                    do {
                        RoutePoint point = createRoutePoint(cursor);
                        // Points are appended to the caller's list, which is also the return
                        // value.
                        points.add(point);
                    } while (cursor.move(idx));

                    // Add the final point to the array if the stride did not land on it
                    if ((totalCount - 1) % idx != 0) {
                        cursor.moveToLast();
                        points.add(createRoutePoint(cursor));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        TrafficDebug.logVomit(points.size());

        return points;
    }

    /**
     * Returns an empty list when the query fails or finds no rows. Any row with a null required
     * column makes createSavedPointLocation throw, and the cursor is still closed.
     */
    public List<LocationEntity> getSavedPoints() {
        // Execute a content provider query
        Cursor cursor = getSavedPointsCursor(null, null, null);

        List<LocationEntity> savedPoints = new ArrayList<LocationEntity>();

        // Loop on result cursor and set savedPoint array
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        LocationEntity savedPoint = createSavedPointLocation(cursor);
                        savedPoints.add(savedPoint);
                    } while (cursor.moveToNext());
                }
            } finally {
                // Close when finished with cursor
                cursor.close();
            }
        }

        return savedPoints;
    }

    public boolean updateSavedPoint(LocationEntity savedPoint) {
        boolean updateSucceeded = true;
        ContentValues locCv = ProviderUtils.createSavedPointValues(savedPoint);

        try {
            // The id is concatenated into the selection. Exactly one updated row counts as
            // success; 0 rows (no match) or several rows return false.
            final int result = mContentClient.update(SavedPointColumns.CONTENT_URI, locCv,
              SavedPointColumns._ID + "=" + savedPoint.getProviderId(), null);
            if (result != 1) {
                updateSucceeded = false;
            }

        } catch (RuntimeException e) {
            TrafficDebug.LogE("Caught unexpected exception.", e);
            updateSucceeded = false;
        } catch (RemoteException e) {
            e.printStackTrace();
            updateSucceeded = false;
        }

        return updateSucceeded;
    }

    /**
     * Get a saved location with the input location id
     * @param savedLocationId - the location server id
     * @return a LocationEntity instance with the selected id or null if not found
     */
    public LocationEntity getSavedPoint(int savedLocationId) {
        // Get Data cursor
        String where = String.format("%s=?", SavedPointColumns.COLUMN_NAME_LOCATION_ID);
        // Matches on the server location id, not the provider _ID.
        String[] whereArgs = {String.valueOf(savedLocationId)};
        LocationEntity savedLocation = null;

        Cursor dataCursor = getSavedPointsCursor(null, where, whereArgs);

        // Read the first matching row from the result cursor
        if (dataCursor != null) {
            try {
                if (dataCursor.moveToFirst()) {
                    savedLocation = createSavedPointLocation(dataCursor);

                    // After processing the cursor, there should be only 1 entry.
                    if (!dataCursor.isLast()) {
                        TrafficDebug.LogE("letters db has duplicate entries, total" + dataCursor.getCount());
                    }
                }
            } finally {
                // Close when finished with cursor
                dataCursor.close();
            }
        }

        return savedLocation;
    }

    public List<Integer> getSavedPointLocationIds() {

        ArrayList<Integer> savedPointLocationIds = new ArrayList<Integer>();

        // Create query projection
        String[] projection = {
                SavedPointColumns.COLUMN_NAME_LOCATION_ID
        };

        Cursor dataCursor = getSavedPointsCursor(projection, null, null);

        // Loop on result cursor and set savedPoint array
        if (dataCursor != null) {
            if (dataCursor.moveToFirst()) {
                do {
                    // The projection has a single column, so it sits at index 0.
                    savedPointLocationIds.add(dataCursor.getInt(0));

                } while (dataCursor.moveToNext());
            }

            // Close when finished with cursor
            dataCursor.close();
        }

        return savedPointLocationIds;
    }

    /**
     * Determine if the content provider has route points for the input route id.
     *
     * @param routeId ID of the route desired
     * @return boolean indicating whether the provider has any route points for the input route id
     */
    public boolean hasRoutePoints(int routeId) {
        boolean hasPoints = false;
        String where = String.format("%s=?", RoutePointsColumns.COLUMN_NAME_ROUTE_ID);
        String[] whereArgs = {String.valueOf(routeId)};
        Cursor cursor = null;
        try {
            // Only the route id column is projected; the method only needs to know whether a first
            // row exists.
            String[] projection = {RoutePointsColumns.COLUMN_NAME_ROUTE_ID};

            cursor = getRoutePointsCursor(projection, where, whereArgs);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    hasPoints = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasPoints;
    }

    public boolean isAuthTokenExpired() {
        boolean authTokenExpired = true;

        String[] projection = {"auth_expire_time"};

        Cursor cursor = getUserAuthDataCursor(projection, null, null);

        // With no auth row, or a failed query, the expiry stays at Long.MAX_VALUE and the token is
        // reported as not expired.
        long authExpMs = Long.MAX_VALUE;

        try {
            // Read the expiration time of the first row
            if (cursor != null) {
                // The query sorts by auth_expire_time DESC, so the first row carries the latest
                // expiry.
                if (cursor.moveToFirst()) {
                    authExpMs = cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        final long currentTimeMs = System.currentTimeMillis();
        // An expiry equal to the current time is not yet expired.
        authTokenExpired = (authExpMs < currentTimeMs) ? true : false;

        return authTokenExpired;
    }

    public String getAuthToken() {
        String authToken = null;

        String[] projection = {"auth_token"};

        Cursor cursor = getUserAuthDataCursor(projection, null, null);

        try {
            // Read the token of the first row
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The first row in auth_expire_time DESC order holds the token with the latest
                    // expiry. The result is null when there is no row or the query fails.
                    authToken = cursor.getString(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return authToken;
    }

    /**** Methods to return various Cursors to access the Content Provider ****/

    public Cursor getUserAuthDataCursor(String[] projection, String where, String[] whereArgs) {
        Cursor cursor = null;
        try {
            // The descending expiry order is what lets callers read only the first row. Returns
            // null if the provider call throws.
            cursor = mContentClient.query(UserAuthColumns.CONTENT_URI, projection, where, whereArgs,
                    "auth_expire_time DESC");
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // If the Cursor is empty, the provider found no matches
        return  cursor;
    }
    /**
     * Convenience method for getting the saved points
     *
     * @param projection - Each row added to the cursor will consist of these columns
     * @param where - A filter which declares which rows to return
     * @param whereArgs - A list which binds each '?' in 'where' to a value
     * @return A Cursor instance with the requested rows or null if an Exception occurred.
     */
    public Cursor getSavedPointsCursor(String[] projection, String where, String[] whereArgs) {
        Cursor cursor = null;

        try {
            // No sort order is passed, so row order is whatever the provider applies.
            cursor = mContentClient.query(SavedPointColumns.CONTENT_URI, projection, where, whereArgs, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Query the route points in the content provider
     * @return A Cursor instance with the requested rows or null if an Exception occurred.
     */
    public Cursor getRoutePointsCursor(String[] projection, String where, String[] whereArgs) {
        Cursor routeCursor = null;
        
        try {
            // No sort order is passed here either. getRoutePoints samples rows in the order
            // returned.
            routeCursor = mContentClient.query(RoutePointsColumns.CONTENT_URI, projection, where, whereArgs, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return routeCursor;
    }
}
