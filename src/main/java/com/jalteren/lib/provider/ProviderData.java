/*
 * Shared provider constants: integer codes from 1 to 8, one per collection or single-id kind, and
 * the content scheme and authority.
 */
package com.jalteren.lib.provider;

public class ProviderData {
    
    public static final int AUTH_CODE = 7;
    public static final int AUTH_ID_CODE = 8;    
    public static final int SAVED_LOCATION_ID_CODE = 2;
    public static final int SAVED_LOCATIONS_CODE = 1;
    public static final int ROUTEPOINTS_CODE = 3;
    public static final int ROUTEPOINT_ID_CODE = 4;
    public static final int ROUTES_CODE = 5;
    public static final int ROUTE_ID_CODE = 6;
    
    public static final String SCHEME = "content://";
    /**
     * Not final, so it is not inlined into other classes and is read at the moment each user's
     * static fields are initialized.
     */
    public static String AUTHORITY = "com.jalteren.trafficprovider";
        
}
