package com.jalteren.lib.connectedservices;

public final class ServerInfo {

    public static final int PRODUCTION_SERVER_ID = 1;
    public static final String PRODUCTION_SERVER_TOKEN = "YOUR_CUSTOMER_ID";
    private static final String PRODUCTION_SERVER_VENDOR_ID = "YOUR_VENDOR_ID";
    private static final String PRODUCTION_PATH = "/MobileGateway/mobile.ashx";
    private static final String PRODUCTION_AUTHORITY = "api.traffic.example";
    private static final String PRODUCTION_SERVER = "http://" + PRODUCTION_AUTHORITY + PRODUCTION_PATH;

    public static final String TRAFFIC_TILE_SERVER = "http://tiles.traffic.example/TrafficTileService/TrafficTile.ashx";
    public static final String EU_TRAFFIC_TILE_SERVER = "http://tiles.traffic.example/TrafficTileService/TrafficTile.ashx";
    public static final int SERVER_TIMEOUT = 30 * 1000; // 30 seconds
    public static int usedServerId = PRODUCTION_SERVER_ID; // we only have production server

    /**
     * Sets the using server.
     *
     */
    public static void setServer(int serverId) {
        usedServerId = serverId;
    }

    /**
     * Gets the server path.
     *
     * @return the server path
     */
    public static final String getServerPath() {
        return PRODUCTION_PATH;
    }

    /**
     * Gets the server authority.
     *
     * @return the server authority
     */
    public static final String getServerAuthority() {
        return PRODUCTION_AUTHORITY;
    }


    /**
     * Gets the server url.
     *
     * @return the server url
     */
    public static final String getServerUrl() {
        return PRODUCTION_SERVER;
    }

    /**
     * Gets the vendor id.
     *
     * @return the vendor id
     */
    public static final String getVendorId() {
        return PRODUCTION_SERVER_VENDOR_ID;
    }

    public static final String getCustomerId() {
        return PRODUCTION_SERVER_TOKEN;
    }

    /**
     * Gets the current server description string representation
     *
     * @return the current server desc
     */
    public static String getCurrentServerDesc() {
        return "Example Prod";
    }

    private ServerInfo() {}
}
