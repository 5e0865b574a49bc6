package com.jalteren.lib.tile.traffic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.view.CustomMapView;

/**
 * Map overlay that hands each draw to TrafficTileManager and pauses while two or more fingers
 * move.
 */
public class TrafficTileOverlay extends Overlay {

    private TrafficTileManager      mTileManager;

    boolean debugmode = false; //toggles debug drawing mode

    private Point mOutPoint = new Point();  //used for drawing
    boolean mBrieflyPauseDrawing = false;  // pauses tile drawing during multi-touch gestures
    boolean mWaitingToDraw  = false;
    public boolean mWhatsDifferentMode  = false;

    // Colors for debug modes
    private Paint mPendingPaint = new Paint();
    private Paint mExpiredPaint = new Paint();
    private Paint mReleasedPaint = new Paint();
    private Paint mRequestPaint = new Paint();
    Rect          mLastRect;
    int           lastZoomLevel;

    /**
     * Bound to the Looper of the thread that builds the overlay, so it must be built on a thread
     * with a Looper.
     */
    final Handler mTimerHandler = new Handler();

    // Invalidates the tile cache and resumes drawing.
    final Runnable mZoomPauseTask = new Runnable() {
        @Override
        public void run()
        {
            mTileManager.invalidateNow();
            mBrieflyPauseDrawing = false;
            mWaitingToDraw = false;
            TrafficDebug.logD("UNPAUSE!");
        }
    };


    public TrafficTileOverlay(TrafficTileManager tileManager) {
        mTileManager = tileManager;
        // Alpha 64 of 255 makes each debug square about 25% opaque.
        mPendingPaint.setARGB(64, 128, 128, 0);
        mExpiredPaint.setARGB(64, 128, 0, 0);
        mReleasedPaint.setARGB(64, 0, 0, 0);
        mRequestPaint.setARGB(64, 0, 128, 0);
    }

    public TrafficTileManager getTileManager()
    {
        return mTileManager;
    }



    /**
     * draw() is used to draw the traffic tiles on the map view.
     *
     * 1. Only draw traffic tiles in normal mode, not Shadow mode.
     *
     * 2. Do not draw traffic tiles when two-finger gesture detected
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        // Skipping the shadow pass means tiles are drawn once per frame, not twice.
        if (!shadow && !mBrieflyPauseDrawing)
        {
            // The map view must be a CustomMapView, or this cast throws ClassCastException.
            CustomMapView cMapView = (CustomMapView)mapView;
            long forecastTime = cMapView.getForecastTime();
            mTileManager.drawTiles(mapView, canvas, forecastTime, mWhatsDifferentMode);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView)
    {
        // If you have at least two fingers on the screen and you move them, pause
        // all traffic tile drawing.
        if (e.getPointerCount() > 1 && e.getAction() == MotionEvent.ACTION_MOVE)
        {
            mBrieflyPauseDrawing = true;
        }
        else
        {
            mBrieflyPauseDrawing = false;
        }

        // Not consuming the event lets the map still pan and zoom.
        return false;    // (the event is not consumed)
    }


    /**
     * Fills a translucent 256-pixel square at mOutPoint, tinted by status. Draw-ready tiles get no
     * square.
     */
    private void drawDebugTiles(TrafficTile tile, Canvas canvas)
    {
        if (debugmode)
        {
        	int tileStatus = tile.getStatus();
            switch (tileStatus)
            {
                case TrafficTile.STATUS_EXPIRED:
                    canvas.drawRect(mOutPoint.x, mOutPoint.y, mOutPoint.x + TrafficTileUtils.TILE_SIZE, mOutPoint.y + TrafficTileUtils.TILE_SIZE,
                            mExpiredPaint);
                    break;

                case TrafficTile.STATUS_DRAW_READY:
                    break;

                case TrafficTile.STATUS_REQUEST_PENDING:
                    canvas.drawRect(mOutPoint.x, mOutPoint.y, mOutPoint.x + TrafficTileUtils.TILE_SIZE, mOutPoint.y + TrafficTileUtils.TILE_SIZE,
                            mPendingPaint);
                    break;

                case TrafficTile.STATUS_RELEASED:
                    canvas.drawRect(mOutPoint.x, mOutPoint.y, mOutPoint.x + TrafficTileUtils.TILE_SIZE, mOutPoint.y + TrafficTileUtils.TILE_SIZE,
                            mReleasedPaint);
                    break;

                case TrafficTile.STATUS_WANTS_REQUEST:
                    canvas.drawRect(mOutPoint.x, mOutPoint.y, mOutPoint.x + TrafficTileUtils.TILE_SIZE, mOutPoint.y + TrafficTileUtils.TILE_SIZE,
                            mRequestPaint);
                    break;
            }
        }
    }

}
