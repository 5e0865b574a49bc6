// Stand-in for the Google Maps add-on (com.google.android.maps): one marker of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
    private final GeoPoint mPoint;
    private final String mTitle;
    private final String mSnippet;
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /** The item's own marker in the given state, or null to use the overlay's default marker. */
    public Drawable getMarker(int stateBitset) {
        if (mMarker != null) {
            setState(mMarker, stateBitset);
        }
        return mMarker;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    /** Bit 1 = pressed, 2 = selected, 4 = focused. */
    public static void setState(Drawable d, int stateBitset) {
        if (d == null) {
            return;
        }
        int[] states = new int[3];
        int n = 0;
        if ((stateBitset & 1) != 0) {
            states[n++] = android.R.attr.state_pressed;
        }
        if ((stateBitset & 2) != 0) {
            states[n++] = android.R.attr.state_selected;
        }
        if ((stateBitset & 4) != 0) {
            states[n++] = android.R.attr.state_focused;
        }
        d.setState(java.util.Arrays.copyOf(states, n));
    }
}
