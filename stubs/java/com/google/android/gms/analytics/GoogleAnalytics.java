// Stand-in for Google Analytics (com.google.android.gms.analytics): hands out trackers that keep their hits, sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics sInstance;

    private final Logger mLogger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, mLogger);
    }

    /** Nothing is queued for upload: hits stay in Tracker.sentHits. */
    public void dispatchLocalHits() {
        if (mLogger.getLogLevel() <= Logger.LogLevel.INFO) {
            Log.i(TAG, "dispatch: " + Tracker.sentHits.size() + " hits kept, none uploaded");
        }
    }
}
