package com.jalteren.lib.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the saved points table: URIs, MIME types and column names shared by provider and
 * callers.
 */
public class SavedPointColumns implements BaseColumns {
    public static final String TABLE_NAME = "savedpoints";
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.jalteren.location";
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.jalteren.location";
    private static final String PATH_SAVEDPOINTS = "/savedpoints";
    /**
     * The trailing slash lets a row id be appended directly: base plus 7 gives .../savedpoints/7.
     */
    private static final String PATH_SAVEDPOINT_ID = "/savedpoints/";

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + ProviderData.AUTHORITY +
                    PATH_SAVEDPOINTS);

    /**
     * The content url used to access a single saved point based off of its ID
     */
    public static final Uri CONTENT_ID_URI_BASE =
            Uri.parse("content://" + ProviderData.AUTHORITY +
                    PATH_SAVEDPOINT_ID);

    /**
     * The content URI match pattern for a single saved point, specified by its ID. Use this to match
     * incoming URIs or to construct an Intent.
     */
    public static final Uri CONTENT_ID_URI_PATTERN =
            Uri.parse("content://" + ProviderData.AUTHORITY +
                    PATH_SAVEDPOINTS + "//#");
    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "name DESC"; // A descending sort order

    /**
     * Column names
     */
    public static final String COLUMN_NAME_LOCATION_NAME = "name";
    public static final String COLUMN_NAME_ADDRESS = "address";
    /**
     * Latitude and longitude hold degrees as doubles here, unlike the E6 integers in the route
     * points table.
     */
    public static final String COLUMN_NAME_LATITUDE = "latitude";
    public static final String COLUMN_NAME_LONGITUDE = "longitude";
    public static final String COLUMN_NAME_LOCATION_ID = "locationid";
    public static final String COLUMN_NAME_EXTERNAL_ID = "externalid";
    public static final String COLUMN_NAME_POINT_TYPE = "pointtype";
    public static final String COLUMN_NAME_TIMESTAMP = "timestamp";

    /**
     * 1-based position of an ID value in a content URI
     */
    public static final int SAVEDPOINT_ID_PATH_POSITION = 1;
}
