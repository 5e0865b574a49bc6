package com.jalteren.lib.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column information for the auth information. Keeps track of our token,
 * the request time and the expiry time.
 * 
 */
public class UserAuthColumns implements BaseColumns
{
    /**
     * The table name is also the URI path segment. TrafficProvider registers it with and without
     * "/#".
     */
    public static final String TABLE_NAME = "auth";
    private static final String PATH_AUTH = "/" + TABLE_NAME;
    private static final String PATH_AUTH_ID = "/" + TABLE_NAME + "/";
    /**
     * Index of the row id among the path segments; "auth" is segment 0.
     */
    public static final int AUTH_ID_PATH_POSITION = 1;
    
    public static final Uri CONTENT_URI =  Uri.parse("content://" + ProviderData.AUTHORITY + "/" + TABLE_NAME);
    /**
     * With the trailing slash, ContentUris.withAppendedId gives ".../auth/3" for row id 3.
     */
    public static final Uri CONTENT_ID_URI_BASE =  Uri.parse("content://" + ProviderData.AUTHORITY + "/" + TABLE_NAME + "/");
    public static final Uri CONTENT_ID_URI_PATTERN =  Uri.parse("content://" + ProviderData.AUTHORITY + "/" + TABLE_NAME +"/" + "/#");
    
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jalteren.auth";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.jalteren.auth";

    /**
     * Names the expire-time column directly, putting the latest expiry first.
     */
    public static final String DEFAULT_SORT_ORDER = "auth_expire_time DESC";
    
    // The unique device id we registered with
    public static final String COLUMN_NAME_REGISTER_DEVICE_ID = "register_device_id";

    // The authorization token
    public static final String COLUMN_NAME_AUTH_TOKEN = "auth_token";

    // The time that this authorization token expires
    public static final String COLUMN_NAME_AUTH_EXPIRE_TIME = "auth_expire_time";

    // The time of the request
    public static final String COLUMN_NAME_REQUEST_TIME = "request_time";
}
