/*
 * Shows incident markers held by an IncidentManager on a map, drawing nothing and refusing touches
 * below zoom level 12. Each draw pass sends the visible map area to the manager and re-evaluates
 * the status of one item in round-robin order, possibly starting a request, before the base
 * overlay draws. Adding or refreshing items sets marker drawable states, repopulates through
 * doPopulate and notifies the event handler. A long click sets mLongClicked so that hitTest picks
 * up a MOVABLE item and marks it MOVING; onTouchEvent then drags it with the finger and on release
 * starts a pulsing AnimationRunnable on its marker. mZoomLevel is written by draw, onLongClick and
 * onTouchEvent and read by onTap and hitTest.
 */
package com.jalteren.lib.incident;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.jalteren.lib.R;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.core.TrafficDebug;

import java.util.ArrayList;
import java.util.List;

public class IncidentItemizedOverlay extends ItemizedOverlay<IncidentOverlayItem>
        implements View.OnLongClickListener {
    // =========================================================================
    // Inner class
    // =========================================================================
    public static class AnimationRunnable implements Runnable {
        final Drawable mMarker;
        /**
         * Self reference so the handler calls below can remove and repost this same runnable.
         */
        final Runnable thisRunnable;
        final MapView mMapView;
        /**
         * Alpha change per frame; starting from 255 it falls 255, 239, ... 15, then rises 31, 47,
         * ... 255, so the marker never fully disappears.
         */
        private final int ALPHA_INT = 16;
        private final int ANIM_SPEED = 10;
        private int alpha = 255;
        private boolean forward = true;
        private boolean stop = false;

        AnimationRunnable(Drawable marker, MapView mapView) {
            mMarker = marker;
            thisRunnable = this;
            mMapView = mapView;
        }

        public static AnimationRunnable createAnimation(IncidentOverlayItem incidentOverlayItem,
                MapView mapView) {
            AnimationRunnable anim = new AnimationRunnable(incidentOverlayItem.getMarker(),
                    mapView);
            return anim;
        }

        @Override
        public void run() {
            Handler handler = mMapView.getHandler();
            // With no handler (view not attached) nothing happens and nothing is reposted, so the
            // pulse ends without the alpha being reset.
            if (handler != null) {
                if (alpha < ALPHA_INT) {
                    forward = false;
                }
                if (alpha >= 255) {
                    forward = true;
                }

                if (forward) {
                    alpha -= ALPHA_INT;
                } else {
                    alpha += ALPHA_INT;
                }

                if (stop == false) {
                    mMarker.setAlpha(alpha);

                    // Removing first keeps at most one pending post of this runnable, even if run
                    // is also triggered from elsewhere.
                    handler.removeCallbacks(thisRunnable);
                    handler.postDelayed(thisRunnable, ANIM_SPEED);
                } else {
                    // Stopping is only noticed here, on the next scheduled frame; the marker gets
                    // full opacity back and no further frame is posted.
                    mMarker.setAlpha(255);
                    handler.removeCallbacks(thisRunnable);
                }

                mMapView.invalidate(); // always invalidate once when back
            }
        }

        /**
         * Only sets the flag; the loop ends on its next run.
         */
        public void stop() {
            stop = true;
        }
    }

    // =========================================================================
    // Member variable
    // =========================================================================
    IncidentManager mIncidentManager;
    /**
     * Reused by every hitTest call to hold the expanded marker bounds.
     */
    private Rect mHitTestRect = new Rect();
    /**
     * Position in draw order of the item whose status the next draw pass re-evaluates.
     */
    private int mDrawRank = 0;

    // last touched position
    private GeoPoint mGeoPoint;
    /**
     * Screen pixels of mGeoPoint, recomputed on each touch event.
     */
    private Point mPoint = new Point();
    /**
     * True only while onLongClick runs its lookup; switches hitTest from selecting items to
     * picking up a movable one.
     */
    private boolean mLongClicked = false;

    private CsEvent.EventHandler mHandler;
    private int mZoomLevel;
    /**
     * Last animation started by onTouchEvent; pause and release stop only this one.
     */
    AnimationRunnable mAnimationRunnable;

    // =========================================================================
    // Constructor
    // =========================================================================
    public IncidentItemizedOverlay(Context context, CsEvent.EventHandler handler) {
        // The base overlay gets a placeholder default marker anchored at its bottom centre; each
        // item carries its own marker.
        super(boundCenterBottom(
                context.getResources().getDrawable(R.drawable.null_image)));
        mHandler = handler;
        mIncidentManager = new IncidentManager(mHandler);

        // Populating here lets the base class learn the item count before the first draw.
        doPopulate();
    }

    // =========================================================================
    // Implements ItemizedOverlay methods
    // =========================================================================
    protected IncidentOverlayItem createItem(int i) {
        // Called by the base class during populate; the index refers to the manager's item list.
        return mIncidentManager.getIncidentItem(i);
    }

    public int size() {
        return mIncidentManager.getIncidentListSize();
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow == true || mapView == null) {
            return;
        }

        // check zoom level
        mZoomLevel = mapView.getZoomLevel();
        // Below zoom 12 super.draw is skipped, so no marker is shown.
        if (mZoomLevel < 12) {
            return;
        }

        // update current map state
        mIncidentManager.updateMapValues(mapView.getMapCenter(),
                mapView.getLatitudeSpan(),
                mapView.getLongitudeSpan());

        // update the status of one overlay per draw pass
        if (mDrawRank >= size()) {
            // Wraps the rank when the list shrank since the last pass.
            mDrawRank = 0;
        }
        // Also guards an empty list: size 0 leaves the rank at 0 and skips the update.
        if (mDrawRank < size()) {
            IncidentOverlayItem item;

            int indexToDraw = getIndexToDraw(mDrawRank);
            item = getItem(indexToDraw);

            // Cameras become drawable only at zoom 18 or more; at zoom 15, say, a camera is
            // disabled on its turn.
            if (item.mIncidentType == IncidentOverlayItem.CAMERA
                    && mZoomLevel >= 18) {
                item.setStatus(IncidentOverlayItem.Status.DRAW_READY);
            } else if (item.mIncidentType == IncidentOverlayItem.CAMERA) {
                item.setStatus(IncidentOverlayItem.Status.DRAW_DISABLED);
            }

            // Runs after the camera check, so a disabled preference wins over a camera made
            // DRAW_READY above.
            if (item.isCommunityIncident == true) {
                if (UserPreferences.getShowUGIFlags() == false) {
                    item.setStatus(IncidentOverlayItem.Status.DRAW_DISABLED);
                }
            } else {
                if (UserPreferences.getShowIncidentFlags() == false) {
                    item.setStatus(IncidentOverlayItem.Status.DRAW_DISABLED);
                }
            }
            // send request operation, place icon to state 'pending'
            if (item.getStatus() == IncidentOverlayItem.Status.WANTS_REQUEST) {
                // Marking the item REQUEST_PENDING right after the request keeps later passes from
                // sending it again.
                mIncidentManager.invokeNewUgiRequestOperation(item, item.mId);
                item.setStatus(IncidentOverlayItem.Status.REQUEST_PENDING);
            }

            // Advances the round robin; with 3 items the rank goes 0, 1, 2, 0, so each item is
            // re-evaluated once every 3 draw passes.
            mDrawRank = (mDrawRank >= size() - 1 ? 0 : mDrawRank + 1);
        }

        super.draw(canvas, mapView, shadow);
    }

    // =========================================================================
    // public functions
    // =========================================================================
    public void addOverlay(IncidentOverlayItem item) {
        addOverlay(item, null);
    }

    public void addOverlay(IncidentOverlayItem item, AnimationRunnable anim) {
        TrafficDebug.LogLineNumber();

        // New items start with the pending marker look.
        addOverlay(item, IncidentOverlayItem.BITSET_PENDING);

        if (anim != null) {
            item.startMoveTimer(anim);
        }
    }

    /**
     * Stores state in currentBitset whatever its value, but only the three known bitsets change
     * the drawable state.
     */
    public void addOverlay(IncidentOverlayItem item, int state) {
        TrafficDebug.LogLineNumber();
        Drawable drawable = item.getMarker();
        item.currentBitset = state;

        switch (state) {
        case IncidentOverlayItem.BITSET_DEFAULT:
            drawable.setState(IncidentOverlayItem.STATE_DEFAULT);
            break;

        case IncidentOverlayItem.BITSET_SELECTED:
            drawable.setState(IncidentOverlayItem.STATE_SELECTED);
            break;

        case IncidentOverlayItem.BITSET_PENDING:
            drawable.setState(IncidentOverlayItem.STATE_PENDING);
            break;
        }

        // Anchoring at bottom centre puts the marker's tip on the item's geo point; hitTest relies
        // on bounds relative to that anchor.
        drawable = boundCenterBottom(drawable);
        item.setMarker(drawable);
        mIncidentManager.addIncidentItem(item);

        // Repopulates so the base class sees the new item, then tells listeners the data changed.
        doPopulate();
        sendEvent(IncidentEvent.DATA_CHANGED);
    }

    public void reload(Activity context, MapView mapView) {
        // check zoom level
        if (mapView.getZoomLevel() < 12) {
            // Below zoom 12 nothing is reloaded or refreshed.
            return;
        }

        TrafficDebug.LogLineNumber();

        // update current map state
        mIncidentManager.updateMapValues(mapView.getMapCenter(),
                mapView.getLatitudeSpan(),
                mapView.getLongitudeSpan());
        // Constraints are reset after the new map area is set so refresh works from the current
        // view.
        mIncidentManager.resetDrawConstraints();

        refresh(context);
    }

    public void refresh(Activity context) {
        // Populating after each manager change keeps the base class's item cache in line with the
        // manager's list before the next step.
        mIncidentManager.flushPendingOverlays();
        doPopulate();

        mIncidentManager.clearStaleData();
        doPopulate();

        // Each item returned gets a fresh marker in the default state; cameras stay disabled until
        // a draw pass at zoom 18 or more enables them.
        List<IncidentOverlayItem> overlays = mIncidentManager.updateDrawableStatus();
        Drawable marker;
        for (IncidentOverlayItem item : overlays) {
            marker = item.createMarker(context.getResources());
            marker.setState(IncidentOverlayItem.STATE_DEFAULT);
            item.currentBitset = IncidentOverlayItem.BITSET_DEFAULT;
            marker = boundCenterBottom(marker);
            item.setMarker(marker);
            marker.invalidateSelf();

            if (item.mIncidentType == IncidentOverlayItem.CAMERA) {
                item.setStatus(IncidentOverlayItem.Status.DRAW_DISABLED);
            } else {
                item.setStatus(IncidentOverlayItem.Status.DRAW_READY);
            }
        }

        doPopulate();
    }

    void sendEvent(int type) {
        // Events sent this way carry no geo point or object.
        IncidentEvent event = IncidentEvent.getInstance(type);
        mHandler.dispatchEvent(event);
    } // end of sendEvent()

    // =========================================================================
    // implements ItemizedOverlay
    // =========================================================================
    @Override
    public boolean onTap(int index) {
        // Returning true reports the tap as handled, so the base class does no further tap
        // processing; otherwise false lets it continue.
        if (mZoomLevel < 12) {
            TrafficDebug.LogD("Zoom level Denied touch event: " + mZoomLevel);
            return true;
        }

        // Guards against an index from a lookup made before the list shrank.
        if (index >= mIncidentManager.getIncidentListSize()) {
            TrafficDebug.LogD("Index asynchronous denied touch event");
            return true;
        }

        return false;
    }

    @Override
    public boolean hitTest(IncidentOverlayItem item, Drawable marker,
            int hitX, int hitY) {
        if (mZoomLevel < 12) {
            TrafficDebug.LogD("Zoom level Denied touch event: " + mZoomLevel);
            return false;
        }

        // Scaling by 1.3 enlarges the bounds around the anchor, truncating to int: left -20, right
        // 20, top -40, bottom 0 become -26, 26, -52, 0, so the area grows sideways and upward but
        // not below the anchor.
        marker.copyBounds(mHitTestRect);

        // expand rect bound
        mHitTestRect.left *= 1.3;
        mHitTestRect.right *= 1.3;
        mHitTestRect.top *= 1.3;
        mHitTestRect.bottom *= 1.3;

        boolean isHit = mHitTestRect.contains(hitX, hitY);
        IncidentOverlayItem.Status itemStatus = item.getStatus();

        if (isHit) {
            // In long-click mode only a MOVABLE item is picked up; any other hit is reported as a
            // miss.
            if (mLongClicked == true) {
                if (itemStatus == IncidentOverlayItem.Status.MOVABLE) {
                    item.setStatus(IncidentOverlayItem.Status.MOVING);
                    item.stopMoveTimer();
                    setFocus(item);

                    // Clearing the flag returns later hit tests to normal selection.
                    mLongClicked = false; // reset flag

                    sendEvent(IncidentEvent.UGI_MOVING);
                } else {
                    isHit = false;
                }
            } else {
                // A pending item raises SELECTED_UGI without a geo point or object attached.
                if (itemStatus == IncidentOverlayItem.Status.REQUEST_PENDING) {
                    IncidentEvent event = IncidentEvent.getInstance(IncidentEvent.SELECTED_UGI);
                    mHandler.dispatchEvent(event);
                } else if (itemStatus == IncidentOverlayItem.Status.DRAW_READY) {
                    IncidentEvent event;
                    if (item.isCommunityIncident == true) {
                        event = IncidentEvent.getInstance(IncidentEvent.SELECTED_UGI);
                        event.mGeoPoint = item.mPoint;
                        event.obj = item.mIncidentObject;
                    } else {
                        event = IncidentEvent.getInstance(IncidentEvent.SELECTED_AGI);
                        event.mGeoPoint = item.mPoint;
                        event.obj = item.mIncidentObject;
                    }
                    mHandler.dispatchEvent(event);
                }
            }
        } else {
            // A miss on a drawable item resets its marker to the default look, undoing a selected
            // appearance.
            if (item.getStatus() == IncidentOverlayItem.Status.DRAW_READY) {
                item.currentBitset = IncidentOverlayItem.BITSET_DEFAULT;
                IncidentOverlayItem
                        .setState(item.getMarker(), item.currentBitset);
            }
        }

        TrafficDebug.LogD("hit?: " + isHit
                + ", id: " + item.mId
                + ", ugi?: " + item.isCommunityIncident
                + ", type: " + item.mIncidentType
                + ", status: " + item.getStatus().name());

        return isHit;
    }

    // =========================================================================
    // implements onLongClickListener
    // =========================================================================
    @Override
    public boolean onLongClick(View v) {
        if (v == null) {
            return false;
        }

        // v must be the MapView this overlay listens on; the cast throws otherwise.
        MapView mapView = (MapView) v;
        // check zoom level
        mZoomLevel = mapView.getZoomLevel();
        if (mZoomLevel < 12) {
            TrafficDebug.LogD("Zoom level Denied touch event: " + mZoomLevel);
            return false;
        }

        mLongClicked = true;
        boolean isHit = false;
        TrafficDebug.LogD("onLongClick");
        // loop through all overlays and check each of hit test
        List<IncidentOverlayItem> items = mIncidentManager.getAllItems();
        // Each item with a negative id triggers one base tap lookup at mGeoPoint, the last touch
        // position stored by onTouchEvent; the loop stops at the first lookup that reports a hit,
        // and with no negative-id items nothing is tested.
        for (IncidentOverlayItem item : items) {
            // invoke methods via myself
            if (item.mId < 0 && onTap(mGeoPoint, (MapView) v)) {
                isHit = true;
                break;
            }
        } // end of for()
        // Reset even when nothing was hit, so ordinary taps select rather than pick up.
        mLongClicked = false;

        // invoke vibrator
        mapView.performHapticFeedback(1);

        if (isHit) {
            // The focus was set by hitTest when it picked up the item.
            IncidentOverlayItem focus = (IncidentOverlayItem) getFocus();
            TrafficDebug.LogD("hit! item: " + focus.getStatus().name());
        }

        return isHit;
    }

    // =========================================================================
    // public functions
    // =========================================================================
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Consuming the event keeps the map from handling it while it has no window focus.
        if (mapView == null || mapView.hasWindowFocus() == false) {
            return true; // consume event
        }

        // check zoom level
        mZoomLevel = mapView.getZoomLevel();
        // Returning false here leaves the gesture to the map itself.
        if (mZoomLevel < 12) {
            TrafficDebug.LogD("Zoom level Denied touch event: " + mZoomLevel);
            return false;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        Projection pj = mapView.getProjection();
        // mGeoPoint is kept for a following onLongClick; converting back gives the pixel position
        // of that geo point.
        mGeoPoint = pj.fromPixels(x, y);
        pj.toPixels(mGeoPoint, mPoint);

        IncidentOverlayItem item = (IncidentOverlayItem) getFocus();

        // A moving item follows the finger and the event is consumed so the map does not pan.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (item != null
                    && item.getStatus() == IncidentOverlayItem.Status.MOVING) {
                item.mPoint = mGeoPoint; // changing geo point
                mapView.invalidate();

                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (item != null
                    && item.getStatus() == IncidentOverlayItem.Status.MOVING) {
                mapView.invalidate();

                // On release the item becomes MOVABLE again and its marker pulses; the new
                // runnable replaces the tracked one.
                item.setStatus(IncidentOverlayItem.Status.MOVABLE);
                mAnimationRunnable = new AnimationRunnable(item.getMarker(), mapView);
                item.startMoveTimer(mAnimationRunnable);

                return true;
            }
        }

        return false;
    }

    /**
     * Dispatches the same selection event as a tap on a DRAW_READY item, but looks the item up by
     * id and skips the zoom and status checks.
     */
    public void performTap(int id) {
        IncidentOverlayItem item = mIncidentManager.getIncidentItemById(id);

        IncidentEvent event;
        if (item.isCommunityIncident == true) {
            event = IncidentEvent.getInstance(IncidentEvent.SELECTED_UGI);
        } else {
            event = IncidentEvent.getInstance(IncidentEvent.SELECTED_AGI);
        }

        event.mGeoPoint = item.mPoint;
        event.obj = item.mIncidentObject;

        mHandler.dispatchEvent(event);
    }

    public ArrayList<IncidentOverlayItem> getPrematureUgiItems() {
        return mIncidentManager.getPrematureUgiItems();
    }

    public void start() {
        mIncidentManager.start();
    }

    public void pause() {
        mIncidentManager.pause();

        // The animation stops on its next frame, which resets the marker's alpha.
        if (mAnimationRunnable != null) {
            mAnimationRunnable.stop();
        }
    }

    public void release() {
        mIncidentManager.release();

        if (mAnimationRunnable != null) {
            mAnimationRunnable.stop();
        }
    }

    /**
     * Clearing the last focused index before populate stops the base class from using an index
     * that may be stale after the list changed.
     */
    private void doPopulate() {
        setLastFocusedIndex(-1);
        populate();
    } // end of doPopulate()
}
