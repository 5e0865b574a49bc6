package com.jalteren.lib.connectedservices;

public interface IConnectedServicesEncoding {
    
    /**
     * The number of supported connected services encodings
     *
     */
    public static final int CONNECTED_SERVICES_ENCODING_COUNT = 2;
    
    /**
     * Ford AppLink Integration Encoding.
     *
     */
    public static final int CONNECTED_SERVICES_ENCODING_FORD_APP_LINK = 0;
    
    /**
     * Unknown type of connected services
     *
     */
    public static final int CONNECTED_SERVICES_ENCODING_UNKNOWN = -1;
}
