/*
 * Exposes three SQLite tables (saved points, route points and auth records) through content URIs,
 * mapping each URI pattern to a table and running inserts, queries, updates and deletes against
 * one writable database opened in onCreate. The static block builds an empty UriMatcher and
 * identity projection maps; onCreate adds the URI patterns under the authority read from
 * resources, so every call falls to the Unknown URI branch until onCreate has added them. Each
 * write notifies the content resolver, so cursors that query registered on a URI are told their
 * data changed. DatabaseHelper creates the schema and, on a version change, drops and recreates
 * all three tables.
 */
package com.jalteren.lib.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.jalteren.lib.R;
import com.jalteren.lib.core.TrafficDebug;

import java.util.HashMap;

/**
 * ContentProvider that provides access to the various datatypes stored by
 * Smart Traffic.
 * 
 */
public class TrafficProvider extends ContentProvider
{
    /**
     * Each map sends a column name to itself. SQLiteQueryBuilder uses it to accept only the listed
     * columns and, when the caller passes a null projection, to select all of them.
     */
    private static HashMap<String, String> sLocationProjectionMap;
    private static HashMap<String, String> sRoutePointsProjectionMap;
    private static HashMap<String, String> sUserAuthProjectionMap;

    private static final String[] LOCATION_PROJECTION = new String[] {
            "_id",
            "locationid",
            "name",
            "address",
            "latitude",
            "longitude",
            "externalid",
            "pointtype",
            "timestamp"
    };

    private static final String[] ROUTE_POINTS_PROJECTION = new String[] {
            "_id",
            "locationid",
            "latitude",
            "longitude",
            "sequence",
            "routeid"
    };

    private static final String[] USER_AUTH_PROJECTION = new String[] {
	    UserAuthColumns._ID,
		    UserAuthColumns.COLUMN_NAME_REGISTER_DEVICE_ID,
		    UserAuthColumns.COLUMN_NAME_AUTH_TOKEN,
		    UserAuthColumns.COLUMN_NAME_AUTH_EXPIRE_TIME,
		    UserAuthColumns.COLUMN_NAME_REQUEST_TIME
	};
    
    /**
     * Shared by every instance; patterns are added in onCreate and matched by every other method.
     * An unmatched URI yields NO_MATCH, which each switch sends to its default branch.
     */
    private static UriMatcher sUriMatcher;

    private static final int SAVED_POINTS = 1;
    private static final int SAVED_POINTS_ID = 2;
    private static final int ROUTE_POINTS = 3;
    private static final int ROUTE_POINTS_ID = 4;
    private static final int AUTH = 7;
    private static final int AUTH_ID = 8;
    
    /**
     * Owns the database file and schema; also used by onCreate to obtain db.
     */
    private DatabaseHelper mOpenHelper;
    
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "jalteren.db";
    
    /**
     * Opened once in onCreate and used by every operation afterward; stays null if opening failed.
     */
    SQLiteDatabase db;

    /**
     * {@inheritDoc}
     */
    public boolean onCreate()
    {
        Context context = getContext();
        mOpenHelper = new DatabaseHelper(context);

        String authority = context.getString(R.string.app_authority);
        
        try
        {
            // The patterns are added only after the database opens, so if opening throws, none are
            // registered.
            db = mOpenHelper.getWritableDatabase();
            sUriMatcher.addURI(authority, "savedpoints", SAVED_POINTS);
            sUriMatcher.addURI(authority, "savedpoints/#", SAVED_POINTS_ID);
            sUriMatcher.addURI(authority, "routepoints", ROUTE_POINTS);
            sUriMatcher.addURI(authority, "routepoints/#", ROUTE_POINTS_ID);
            sUriMatcher.addURI(authority, UserAuthColumns.TABLE_NAME, AUTH);
            sUriMatcher.addURI(authority, UserAuthColumns.TABLE_NAME + "/#", AUTH_ID);
        }
        catch (SQLiteException e)
        {
            TrafficDebug.LogE("Unable to open database for writing", e);
        }

        // Reports success to the framework only when the writable database was obtained.
        return (db == null) ? false : true;
    }

    /**
     * {@inheritDoc}
     */
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        int count;
        // Only the collection URIs and savedpoints/# are accepted; the other id URIs throw like
        // unknown ones.
        switch (sUriMatcher.match(uri))
        {
            case SAVED_POINTS:
                count = db.delete("savedpoints", where, whereArgs);
                break;
            case SAVED_POINTS_ID:
                // Segment 1 is the numeric id, so for savedpoints/42 with where "name=?" the
                // clause becomes "_id=42 AND (name=?)". The parentheses keep an OR in the caller's
                // clause from widening the delete past row 42.
                String noteId = uri.getPathSegments().get(1);
                String newwhere = "_id=" + noteId;
                if (null != where)
                    newwhere += " AND (" + where + ")";

                count = db.delete("savedpoints", newwhere, whereArgs);
                break;
            case ROUTE_POINTS:
                count = db.delete("routepoints", where, whereArgs);
                break;
            case AUTH:
                count = db.delete(UserAuthColumns.TABLE_NAME, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Fires on the request URI even when no rows were removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * {@inheritDoc}
     */
    public String getType(Uri uri)
    {
        String retVal = null;
        // Only three collection types and the saved-point item type are returned; any other URI,
        // including route point and auth id URIs, throws.
        switch(sUriMatcher.match(uri))
        {
            case SAVED_POINTS:
                retVal = "vnd.android.cursor.dir/vnd.jalteren.location";
                break;
            case SAVED_POINTS_ID:
                retVal = "vnd.android.cursor.item/vnd.jalteren.location";
                break;
            case ROUTE_POINTS:
                retVal = "vnd.android.cursor.dir/vnd.jalteren.routepoint";
                break;
            case AUTH:
                retVal = UserAuthColumns.CONTENT_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        // Validate the requested uri
        switch(sUriMatcher.match(uri))
        {
            // Only collection URIs accept inserts; an id URI such as savedpoints/5 is rejected
            // here.
            case SAVED_POINTS:
            case ROUTE_POINTS:
            case AUTH:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Validate all the required values are present
        ContentValues values;
        if (initialValues != null)
        { 
            // Copying lets the checks and the insert work on their own object instead of the
            // caller's values.
            values = new ContentValues(initialValues);
        }
        else
        {
            values = new ContentValues();
        }

        String tableName = null;
        Uri contentUri = null;
        
        long rowId = -1;
        // Only saved points must carry locationid, latitude, longitude and name; route point and
        // auth rows are inserted with whatever columns are given.
        if (sUriMatcher.match(uri) == SAVED_POINTS) 
        {
            if (values.containsKey("locationid") == false)
            {
                throw new SQLException("Failed to insert row into " + uri + " missing column locationid");
            }
            if (values.containsKey("latitude") == false)
            {
                throw new SQLException("Failed to insert row into " + uri + " missing column latitude");
            }
            if (values.containsKey("longitude") == false)
            {
                throw new SQLException("Failed to insert row into " + uri + " missing column longitude");
            }
            if (values.containsKey("name") == false)
            {
                throw new SQLException("Failed to insert row into " + uri + " missing column name");
            }
            tableName = "savedpoints";
            contentUri = SavedPointColumns.CONTENT_ID_URI_BASE;
        }
        else if (sUriMatcher.match(uri) == ROUTE_POINTS)
        {
            tableName = "routepoints";
            contentUri = RoutePointsColumns.CONTENT_ID_URI_BASE;
        }
        else if (sUriMatcher.match(uri) == AUTH)
        {
            tableName = UserAuthColumns.TABLE_NAME;
            contentUri = UserAuthColumns.CONTENT_ID_URI_BASE;
        }
        // Because the switch above admits only these three matches, both values are always set at
        // this point.
        if (tableName != null && contentUri != null)
        {
            rowId = db.insert(tableName, null, values);
        }

        // SQLiteDatabase.insert returns -1 on error, so any non-positive id is treated as a failed
        // insert.
        if (rowId <= 0)
        {
            throw new SQLException("Failed to insert row into " + uri);
        }

        // Builds the new row's URI, for example the saved-point id base with 17 appended for row
        // 17, and notifies on that row URI rather than the collection URI.
        Uri rowUri = ContentUris.withAppendedId(contentUri, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        // Auth URIs are not accepted here, only saved and route points.
        switch (sUriMatcher.match(uri))
        {
            case SAVED_POINTS:
            case ROUTE_POINTS:
                try
                {
                    // All rows share one transaction: if any insert throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls back every row
                    // added so far.
                    db.beginTransaction();
                    int i = 0;
                    for (i = 0; i < values.length; i++)
                    {
                        insert(uri, values[i]);
                    }
                    db.setTransactionSuccessful();
                    // On success i equals values.length, so the count is the number of rows given;
                    // each insert has also sent its own change notification.
                    return i;
                }
                finally
                {
                    db.endTransaction();
                }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public Cursor query(
        Uri uri,
        String[] projection,
        String selection,
        String[] selectionArgs,
        String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri))
        {
            case SAVED_POINTS:
                qb.setTables("savedpoints");
                qb.setProjectionMap(sLocationProjectionMap);
                break;
            case SAVED_POINTS_ID:
                qb.setTables("savedpoints");
                qb.setProjectionMap(sLocationProjectionMap);
                // appendWhere restricts the query to the id from the path, and the builder ANDs it
                // with the caller's selection.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case ROUTE_POINTS:
                qb.setTables("routepoints");
                qb.setProjectionMap(sRoutePointsProjectionMap);
                break;
            case AUTH:
                qb.setTables(UserAuthColumns.TABLE_NAME);
                qb.setProjectionMap(sUserAuthProjectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // No grouping or having clause is applied; the projection is checked against the map set
        // above.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * {@inheritDoc}
     */
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        int count;
        // Follows the same URI rules and id handling as delete: savedpoints/# ANDs the caller's
        // clause in parentheses after the id test, and other id URIs throw.
        switch (sUriMatcher.match(uri))
        {
            case SAVED_POINTS:
                count = db.update("savedpoints", values, where, whereArgs);
                break;
            case SAVED_POINTS_ID:
                String noteId = uri.getPathSegments().get(1);
                String newwhere = "_id=" + noteId;
                if (null != where)
                    newwhere += " AND (" + where + ")";

                count = db.update("savedpoints", values, newwhere, whereArgs);
                break;
            case ROUTE_POINTS:
                count = db.update("routepoints", values, where, whereArgs);
                break;
            case AUTH:
                count = db.update(UserAuthColumns.TABLE_NAME, values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the request URI regardless of how many rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Helper class to setup the database schema
     */
    static class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Opens the file named by DATABASE_NAME at DATABASE_VERSION; the helper calls onCreate or
         * onUpgrade when the database is first opened.
         */
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Column names match the projection arrays above, which the query maps depend on; a
            // column added here must also be added there to become queryable.
            db.execSQL("CREATE TABLE savedpoints ("
                + "_id INTEGER PRIMARY KEY, "
                + "locationid INTEGER, "
                + "name TEXT, "
                + "address TEXT, "
                + "latitude REAL, "
                + "longitude REAL, "
                + "externalid INTEGER, "
                + "pointtype INTEGER, "
                + "timestamp INTEGER"
                + ");");

            // Route point coordinates are declared INTEGER, unlike the REAL columns of
            // savedpoints.
            db.execSQL("CREATE TABLE routepoints ("
                + "_id INTEGER PRIMARY KEY, "
                + "locationid INTEGER, "
                + "latitude INTEGER, "
                + "longitude INTEGER, "
                + "sequence INTEGER, "
                + "routeid INTEGER"
                + ");");
	    
	    db.execSQL("CREATE TABLE " + UserAuthColumns.TABLE_NAME + " ("
			    + UserAuthColumns._ID + " INTEGER PRIMARY KEY, "
			    + UserAuthColumns.COLUMN_NAME_REGISTER_DEVICE_ID + " STRING, "
			    + UserAuthColumns.COLUMN_NAME_AUTH_TOKEN + " STRING, "
			    + UserAuthColumns.COLUMN_NAME_AUTH_EXPIRE_TIME + " INTEGER, "
			    + UserAuthColumns.COLUMN_NAME_REQUEST_TIME + " INTEGER"
			    + ");");
        }

        /**
         * Any version change discards every stored row, since all tables are dropped before
         * onCreate rebuilds them empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS savedpoints");
            db.execSQL("DROP TABLE IF EXISTS routepoints");
	    db.execSQL("DROP TABLE IF EXISTS " + UserAuthColumns.TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * Runs at class load, before any onCreate, so the matcher and projection maps exist when
     * onCreate adds patterns.
     */
    static
    {
        // Create the URI matcher; the url patterns are added in onCreate.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // location handling
        sLocationProjectionMap = new HashMap<String, String>();
        for (String col : LOCATION_PROJECTION)
        {
            sLocationProjectionMap.put(col, col);
        }

        // route points handling
        sRoutePointsProjectionMap = new HashMap<String, String>();
        for (String col : ROUTE_POINTS_PROJECTION)
        {
            sRoutePointsProjectionMap.put(col, col);
        }

	// user auth handling
	sUserAuthProjectionMap = new HashMap<String, String>();
	for (String col : USER_AUTH_PROJECTION)
	{
	    sUserAuthProjectionMap.put(col, col);
	}
    }
}
