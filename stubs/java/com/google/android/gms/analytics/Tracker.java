// Stand-in for Google Analytics (com.google.android.gms.analytics): records each hit it is sent, sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** Every hit sent by any tracker, oldest first, with "trackingId" and "screenName" added. */
    public static final List<Map<String, String>> sentHits =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String mTrackingId;
    private final Logger mLogger;
    private String mScreenName;
    private boolean mAdvertisingIdCollection;

    Tracker(String trackingId, Logger logger) {
        mTrackingId = trackingId;
        mLogger = logger;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        // The hit gets plain trackingId and screenName keys and is kept in sentHits, whereas the
        // Google Analytics library sends it to its servers.
        hit.put("trackingId", mTrackingId);
        if (mScreenName != null) {
            hit.put("screenName", mScreenName);
        }
        sentHits.add(hit);
        if (mLogger.getLogLevel() <= Logger.LogLevel.VERBOSE) {
            Log.v(GoogleAnalytics.TAG, "hit " + hit + (mAdvertisingIdCollection ? " (advertising id on)" : ""));
        }
    }
}
