// Stand-in for the Flurry analytics SDK: keeps the events it is given, sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** Every event name given to onEvent, oldest first. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** Sessions started and not yet ended. */
    private static int sOpenSessions;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sOpenSessions++;
        Log.d(TAG, "session started by " + context.getClass().getSimpleName() + ", " + sOpenSessions + " open");
    }

    public static synchronized void onEndSession(Context context) {
        sOpenSessions = Math.max(0, sOpenSessions - 1);
        Log.d(TAG, "session ended by " + context.getClass().getSimpleName() + ", " + sOpenSessions + " open");
    }

    public static void onEvent(String eventId) {
        events.add(eventId);
        Log.d(TAG, "event " + eventId);
    }
}
