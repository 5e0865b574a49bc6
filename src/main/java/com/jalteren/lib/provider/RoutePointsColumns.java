package com.jalteren.lib.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the route points table: URIs, MIME types and column names shared by provider and
 * callers.
 */
public class RoutePointsColumns implements BaseColumns {
    public static final String TABLE_NAME = "routepoints";
    /**
     * The item type is for one row, and the dir type for a set of rows.
     */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.jalteren.routepoint";
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.jalteren.routepoint";
    public static final String PATH_ROUTEPOINTS = "/routepoints";
    /**
     * The trailing slash lets a row id be appended directly: base plus 42 gives
     * .../routepoints/42.
     */
    public static final String PATH_ROUTEPOINTS_ID = "/routepoints/";

    /**
     * The content:// style URL for this table
     */
    public static Uri CONTENT_URI =
            Uri.parse("content://" + ProviderData.AUTHORITY +
                    PATH_ROUTEPOINTS);

    /**
     * The content url used to access a single route point based off of its ID
     */
    public static Uri CONTENT_ID_URI_BASE =
            Uri.parse("content://" + ProviderData.AUTHORITY +
                    PATH_ROUTEPOINTS_ID);

    /**
     * The content URI match pattern for a single route point, specified by its ID. Use this to match
     * incoming URIs or to construct an Intent.
     */
    public static Uri CONTENT_ID_URI_PATTERN =
            Uri.parse("content://" + ProviderData.AUTHORITY +
                    PATH_ROUTEPOINTS + "//#");
    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "sequence";

    /**
     * Column names
     */
    public static final String COLUMN_NAME_SEQUENCE = "sequence";
    public static final String COLUMN_NAME_LATITUDE = "latitude";
    public static final String COLUMN_NAME_LONGITUDE = "longitude";
    /**
     * Columns with the same name in SavedPointColumns are separate columns of a separate table.
     */
    public static final String COLUMN_NAME_LOCATION_ID = "locationid";
    public static final String COLUMN_NAME_ROUTE_ID = "routeid";

    /**
     * 1-based position of an ID value in a content URI
     */
    public static final int ROUTEPOINTS_ID_PATH_POSITION = 1;
}
