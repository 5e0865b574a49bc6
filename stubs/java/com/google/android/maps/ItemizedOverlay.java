// Stand-in for the Google Maps add-on (com.google.android.maps): an overlay of tappable markers.
package com.google.android.maps;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Subclasses supply the items through size() and createItem(int); populate() copies them into an
 * immutable snapshot that draw and tap read, so populate() may run on any thread.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private static final int STATE_FOCUSED = 4;
    /** Reach around the point, in dp, of a marker whose bounds are empty (e.g. a custom drawable). */
    private static final int EMPTY_MARKER_REACH_DP = 33;

    private static final class Snapshot {
        final List<OverlayItem> items;
        final Integer[] order;

        Snapshot(List<OverlayItem> items, Integer[] order) {
            this.items = items;
            this.order = order;
        }
    }

    private final Drawable mDefaultMarker;
    private volatile Snapshot mSnapshot = new Snapshot(new ArrayList<OverlayItem>(), new Integer[0]);
    private volatile int mFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Anchors the drawable's bottom centre on the point. */
    protected static Drawable boundCenterBottom(Drawable d) {
        d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        int n = size();
        final List<OverlayItem> items = new ArrayList<OverlayItem>(n);
        for (int i = 0; i < n; i++) {
            items.add(createItem(i));
        }
        // North first, so markers further south are drawn over them.
        Integer[] order = new Integer[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Integer.compare(latitude(items.get(b)), latitude(items.get(a)));
            }
        });
        mSnapshot = new Snapshot(items, order);
    }

    private static int latitude(OverlayItem item) {
        return item == null || item.getPoint() == null ? Integer.MIN_VALUE : item.getPoint().getLatitudeE6();
    }

    protected void setLastFocusedIndex(int i) {
        mFocusedIndex = i;
    }

    protected int getIndexToDraw(int drawingOrder) {
        return mSnapshot.order[drawingOrder];
    }

    @SuppressWarnings("unchecked")
    public final Item getItem(int position) {
        return (Item) mSnapshot.items.get(position);
    }

    @SuppressWarnings("unchecked")
    public Item getFocus() {
        List<OverlayItem> items = mSnapshot.items;
        int i = mFocusedIndex;
        return i >= 0 && i < items.size() ? (Item) items.get(i) : null;
    }

    public void setFocus(Item item) {
        mFocusedIndex = item == null ? -1 : mSnapshot.items.indexOf(item);
    }

    /** Called with the index of the item that was tapped; true means the tap was handled. */
    protected boolean onTap(int index) {
        return false;
    }

    /** hitX, hitY are relative to the item's point, like the marker's bounds. */
    protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
        Rect bounds = marker.getBounds();
        if (bounds.isEmpty()) {
            int reach = (int) (EMPTY_MARKER_REACH_DP * Resources.getSystem().getDisplayMetrics().density);
            return Math.abs(hitX) <= reach && Math.abs(hitY) <= reach;
        }
        return bounds.contains(hitX, hitY);
    }

    private Drawable markerOf(OverlayItem item, int index) {
        int state = index == mFocusedIndex ? STATE_FOCUSED : 0;
        Drawable marker = item.getMarker(state);
        if (marker == null && mDefaultMarker != null) {
            marker = mDefaultMarker;
            OverlayItem.setState(marker, state);
        }
        return marker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Snapshot s = mSnapshot;
        Projection projection = mapView.getProjection();
        Point pt = new Point();
        for (int index : s.order) {
            OverlayItem item = s.items.get(index);
            Drawable marker = item == null ? null : markerOf(item, index);
            if (marker != null) {
                projection.toPixels(item.getPoint(), pt);
                canvas.save();
                canvas.translate(pt.x, pt.y);
                marker.draw(canvas);
                canvas.restore();
            }
        }
    }

    /** Hit-tests the items, topmost first; the first hit goes to onTap(int). */
    @Override
    @SuppressWarnings("unchecked")
    public boolean onTap(GeoPoint p, MapView mapView) {
        Snapshot s = mSnapshot;
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point pt = new Point();
        for (int i = s.order.length - 1; i >= 0; i--) {
            int index = s.order[i];
            OverlayItem item = s.items.get(index);
            Drawable marker = item == null ? null : markerOf(item, index);
            if (marker != null) {
                projection.toPixels(item.getPoint(), pt);
                if (hitTest((Item) item, marker, tap.x - pt.x, tap.y - pt.y)) {
                    return onTap(index);
                }
            }
        }
        return false;
    }
}
