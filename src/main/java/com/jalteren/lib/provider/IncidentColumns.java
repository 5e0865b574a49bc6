package com.jalteren.lib.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class IncidentColumns implements BaseColumns 
{
    public static final String TABLE_NAME = "incidents";
 
    public static final String COLUMN_NAME_TYPE = "type";
    public static final String DEFAULT_SORT_ORDER = "sequence";
    
    /**
     * Column name for the single-line incident summary.
     */
    public static final String COLUMN_NAME_SHORTDESC = "shortdesc";
    
    /**
     * Column name for the multi-line detailed incident description.
     */
    public static final String COLUMN_NAME_FULLDESC = "fulldesc";
    
    /**
     * Column name for the starting time of the incident.
     */
    public static final String COLUMN_NAME_START_TIME = "starttime";
    public static final String COLUMN_NAME_END_TIME = "endtime";
    public static final String COLUMN_NAME_INCIDENT_ID = "incidentid";
    public static final String COLUMN_NAME_EVENTCODE = "eventcode";
    public static final String COLUMN_NAME_EVENTTEXT = "eventtext";
    public static final String COLUMN_NAME_LATITUDE = "latitude";
    public static final String COLUMN_NAME_LONGITUDE = "longitude";

    
    /**
     * These URIs read ProviderData.AUTHORITY once, when this class is initialized, so a later
     * assignment to AUTHORITY leaves them unchanged.
     */
    public static final Uri CONTENT_URI = Uri.parse(ProviderData.SCHEME + ProviderData.AUTHORITY + "/" + TABLE_NAME);
    /**
     * PATH_INCIDENT_ID is a compile-time constant, so referring to it before its declaration still
     * yields "/incidents/". The base URI ends in that slash, and the pattern adds "#", the number
     * wildcard used by Android's UriMatcher.
     */
    public static final Uri CONTENT_ID_URI_BASE = Uri.parse(ProviderData.SCHEME + ProviderData.AUTHORITY + IncidentColumns.PATH_INCIDENT_ID);
    public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(ProviderData.SCHEME + ProviderData.AUTHORITY + IncidentColumns.PATH_INCIDENT_ID +  "/" + "#");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jalteren.routepoint";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.jalteren.routepoint";
    
    public static final int ROUTEPOINTS_ID_PATH_POSITION = 1;
    public static final String PATH_INCIDENTS = "/incidents";
    public static final String PATH_INCIDENT_ID = "/incidents/";

}
