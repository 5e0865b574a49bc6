// Stand-in for the Google Maps add-on (com.google.android.maps): a plain map with no base map, a Web-Mercator projection and overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows a light plain background, then each overlay in list order, then the child views, each
 * placed at its MapView.LayoutParams point. Zoom level z shows the world 256 * 2^(z-1) pixels
 * wide. A drag pans the map; a tap goes to the overlays, topmost first, until one takes it; a
 * long press goes to the OnLongClickListener.
 */
public class MapView extends ViewGroup {
    private static final int BACKGROUND = 0xFFF2EFE9;
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final int TILE_SIZE = 256;

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        /** Where the child is anchored; null anchors it at pixel (x, y) of the map instead. */
        public GeoPoint point;
        int x;
        int y;
        int alignment;

        /** x, y shift the anchor in pixels; alignment (Gravity bits) says which side of the child sits on it. */
        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }

    private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
    private final MapController mMapController = new MapController(this);
    private final Projection mProjection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            Point p = out != null ? out : new Point();
            double size = worldSize();
            double dx = toWorldX(in.getLongitudeE6()) - mCenterX;
            dx -= Math.rint(dx);
            p.x = (int) Math.round(dx * size + getWidth() / 2.0);
            p.y = (int) Math.round((toWorldY(in.getLatitudeE6()) - mCenterY) * size + getHeight() / 2.0);
            return p;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double size = worldSize();
            return toGeoPoint(mCenterX + (x - getWidth() / 2.0) / size, mCenterY + (y - getHeight() / 2.0) / size);
        }
    };

    /** The centre as a fraction of the world, 0..1 from west to east and from north to south. */
    private volatile double mCenterX = 0.5;
    private volatile double mCenterY = 0.5;
    private volatile int mZoomLevel = MIN_ZOOM;

    private ZoomControls mZoomControls;
    private final int mTouchSlop;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;
    private boolean mLongPressed;
    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            mLongPressed = true;
            performLongClick();
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        // Unlike the Google Maps view, which throws when it has no apiKey or is not created inside
        // a MapActivity, this constructor reads no apiKey and accepts any Context.
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return mMapController;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public GeoPoint getMapCenter() {
        return toGeoPoint(mCenterX, mCenterY);
    }

    /** Latitude from the top edge to the bottom edge, in microdegrees. */
    public int getLatitudeSpan() {
        double half = getHeight() / 2.0 / worldSize();
        return toGeoPoint(0, mCenterY - half).getLatitudeE6() - toGeoPoint(0, mCenterY + half).getLatitudeE6();
    }

    /** Longitude from the left edge to the right edge, in microdegrees. */
    public int getLongitudeSpan() {
        return (int) Math.round(Math.min(1.0, getWidth() / worldSize()) * 360E6);
    }

    /** Zoom buttons driving getController(); the caller places the view. */
    public View getZoomControls() {
        if (mZoomControls == null) {
            mZoomControls = new ZoomControls(getContext());
            mZoomControls.setOnZoomInClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMapController.zoomIn();
                }
            });
            mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMapController.zoomOut();
                }
            });
            updateZoomControls();
        }
        return mZoomControls;
    }

    public void displayZoomControls(boolean takeFocus) {
        getZoomControls().setVisibility(View.VISIBLE);
        if (takeFocus) {
            mZoomControls.requestFocus();
        }
    }

    /** Shows the zoom buttons at the bottom centre of the map. */
    public void setBuiltInZoomControls(boolean on) {
        View controls = getZoomControls();
        if (on && controls.getParent() == null) {
            addView(controls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
                    getWidth() / 2, getHeight(), LayoutParams.BOTTOM_CENTER));
        } else if (!on && controls.getParent() == this) {
            removeView(controls);
        }
    }

    private void updateZoomControls() {
        if (mZoomControls != null) {
            mZoomControls.setIsZoomInEnabled(mZoomLevel < MAX_ZOOM);
            mZoomControls.setIsZoomOutEnabled(mZoomLevel > MIN_ZOOM);
        }
    }

    // ----- state changes, used by MapController

    double centerX() {
        return mCenterX;
    }

    double centerY() {
        return mCenterY;
    }

    void moveTo(double x, double y) {
        mCenterX = x - Math.floor(x);
        mCenterY = Math.max(0, Math.min(1, y));
        requestLayout();
        invalidate();
    }

    /** Returns whether the level changed. */
    boolean zoomTo(int zoomLevel) {
        int level = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        if (level == mZoomLevel) {
            return false;
        }
        mZoomLevel = level;
        updateZoomControls();
        requestLayout();
        invalidate();
        return true;
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, mZoomLevel - 1);
    }

    static double toWorldX(int longitudeE6) {
        return (longitudeE6 / 1E6 + 180) / 360;
    }

    static double toWorldY(int latitudeE6) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitudeE6 / 1E6))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static GeoPoint toGeoPoint(double x, double y) {
        x -= Math.floor(x);
        y = Math.max(0, Math.min(1, y));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round((x * 360 - 180) * 1E6));
    }

    // ----- drawing and layout

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A flat colour stands where the Google Maps view draws its map tiles.
        canvas.drawColor(BACKGROUND);
        for (Overlay overlay : mOverlays) {
            // Each overlay is drawn once, with shadow false. The Google Maps view also makes a
            // shadow pass, with true, before the normal pass.
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mZoomControls != null && mZoomControls.getParent() == this) {
            LayoutParams lp = (LayoutParams) mZoomControls.getLayoutParams();
            lp.x = w / 2;
            lp.y = h;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point anchor = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.point != null) {
                mProjection.toPixels(lp.point, anchor);
            } else {
                anchor.set(0, 0);
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = anchor.x + lp.x;
            int top = anchor.y + lp.y;
            int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
            if (horizontal == Gravity.CENTER_HORIZONTAL) {
                left -= w / 2;
            } else if (horizontal == Gravity.RIGHT) {
                left -= w;
            }
            if (vertical == Gravity.CENTER_VERTICAL) {
                top -= h / 2;
            } else if (vertical == Gravity.BOTTOM) {
                top -= h;
            }
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0,
                Gravity.TOP | Gravity.LEFT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, null, 0, 0, Gravity.TOP | Gravity.LEFT);
    }

    // ----- touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Overlay[] overlays = mOverlays.toArray(new Overlay[0]);
        for (int i = overlays.length - 1; i >= 0; i--) {
            if (overlays[i].onTouchEvent(event, this)) {
                removeCallbacks(mLongPress);
                return true;
            }
        }
        float x = event.getX();
        float y = event.getY();
        // Only a single pointer's position is followed here, so a second finger gives no pinch
        // zoom as it does in the Google Maps view.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mMapController.stopAnimation();
            mDownX = mLastX = x;
            mDownY = mLastY = y;
            mDragging = false;
            mLongPressed = false;
            if (isLongClickable()) {
                postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                mDragging = true;
                removeCallbacks(mLongPress);
            }
            if (mDragging) {
                double size = worldSize();
                moveTo(mCenterX - (x - mLastX) / size, mCenterY - (y - mLastY) / size);
                mLastX = x;
                mLastY = y;
            }
            break;
        case MotionEvent.ACTION_UP:
            removeCallbacks(mLongPress);
            if (!mDragging && !mLongPressed) {
                GeoPoint p = mProjection.fromPixels((int) x, (int) y);
                for (int i = overlays.length - 1; i >= 0; i--) {
                    if (overlays[i].onTap(p, this)) {
                        break;
                    }
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            removeCallbacks(mLongPress);
            break;
        }
        return true;
    }
}
