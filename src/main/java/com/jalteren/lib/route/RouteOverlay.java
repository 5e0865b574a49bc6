package com.jalteren.lib.route;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.entities.RouteEntity;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.provider.ProviderUtils;
import com.jalteren.lib.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay for handling a route.  Display it, offscreen it, and handle path caching
 */
public class RouteOverlay extends Overlay
{
    public static final String TAG = "RouteOverlay";

    // Debugging flag
    public static boolean Debugging = false;
    
    // Default color of the route
    private static final int COLOR_DEFAULT = 0xAA800080;
    
    // Message to display for debugging
    private static final String DEBUG_MSG = "Points drawn: %d";

    private Context mContext; 
    
    // Drawables used at the endpoints of the route. 
    private BitmapDrawable mStartPointDrawable;
    private BitmapDrawable mEndPointDrawable;

    // The id of the current route.   
    private int mRouteId;
    
    // Reload flag, reported in the debug log when the path is rebuilt
    boolean isReLoading = false;
    
    // Span of the currently loaded route, from start point to end point.
    private int mLatSpan;
    private int mLonSpan;

    // Paint used for drawing the path onto the canvas
    private Paint mDebugPaint = new Paint();
    private Paint mPaint = new Paint();
    private float mLineWidth;

    // Optimization objects. Allocated once and reused for all different kinds of optimization
    private Point mPoint = new Point();
    private Path mPath = new Path();
    /**
     * Guarded by locking on the list itself. load, reloadRoutePoints, unload and draw all take
     * this lock, so a draw never sees a half-filled list. The list object is never replaced.
     */
    private List< RouteEntity.RoutePoint > mPoints = new ArrayList< RouteEntity.RoutePoint >();
    private int mLastZoom;
    private GeoPoint mLastRefPoint;

    final Rect mStartPointBounds = new Rect();
    final Rect mEndPointBounds = new Rect();
    /**
     * Starts empty, and an empty Rect contains nothing, so the first updatePath always builds a
     * path.
     */
    Rect mLastRect = new Rect(0, 0, 0, 0);
    
    // Stats
    private int mPointsDrawn;
    
    // Flag to enable drawing. Required as the route may not be loaded from the provider yet. 
    private boolean mDrawEnabled = false;
    private GeoPoint mCenterPoint;
    
    // Constants
    private static final int MIN_POINTS = 100;
    /**
     * Upper limit on points fetched per load, passed to getRoutePoints.
     */
    private static final int MAX_POINTS = 200;

    /**
     * Constructs the overlay and loads the resources.  
     * 
     * @param context Context
     */
    public RouteOverlay(Context context)
    {
        mLineWidth = 6;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(COLOR_DEFAULT);
        mPaint.setStrokeWidth(mLineWidth);
        mPaint.setAntiAlias(true);
        
        mDebugPaint.setColor(Color.BLACK);
        mDebugPaint.setTextSize(40);

        // Load the drawables and resources. 
        loadRes(context);
    }

    /**
     * Loads the specified route
     * 
     * @param context The context this is loading in
     * @param id The id of the route to load
     */
    public void load(Context context, int id)
    {
        mRouteId = id;

        // we lock here as we need to stop any drawing until we finish loading the points. Then we can
        // draw
        synchronized (mPoints)
        {
            // Initially we load the first set of points.
            loadRoutePoints(context, mRouteId, 0);

            // If for some reason the load failed we don't have a valid route.  
            if (mPoints.size() < 2)
            {
                Toast.makeText(context, "Error loading your route at this time.", Toast.LENGTH_LONG)
                    .show();
                return;
            }

            // Calculate the span, center point for the route. 
            int totalSize = mPoints.size();
            int startLat = mPoints.get(0).point.getLatitudeE6();
            int startLon = mPoints.get(0).point.getLongitudeE6();
            int endLat = mPoints.get(totalSize - 1).point.getLatitudeE6();
            int endLon = mPoints.get(totalSize - 1).point.getLongitudeE6();

            // The spans use only the two endpoints, not the bounding box of every point. A route
            // that loops out and back can have spans near zero.
            mLatSpan = Math.abs(startLat - endLat);
            mLonSpan = Math.abs(startLon - endLon);

            // Halving before adding keeps the sum within int range: 47600000/2 + 47700000/2 =
            // 47650000. With odd values the result can be up to 1 microdegree low.
            int centLatE6 = (startLat / 2) + (endLat / 2);
            int centLonE6 = (startLon / 2) + (endLon / 2);
            mCenterPoint = new GeoPoint(centLatE6, centLonE6);
            TrafficDebug.logVomit(totalSize, startLat, startLon, endLat, endLon, mLatSpan, mLonSpan, mCenterPoint);
        }

        // when we finish loading the initial points we can now enable the map to start
        // drawing it.
        mDrawEnabled = true;
    }

    /**
     * Reloads the points, starting at the given index.
     */
    private void reloadRoutePoints(Context context, int startIndex)
    {
        synchronized (mPoints)
        {
            mPoints.clear();
            loadRoutePoints(context, mRouteId, startIndex);
            TrafficDebug.logVomit("Reload complete", mPoints.size(), mPoints.get(0).sequence);
        }
    }

    /**
     * Loads the route from the routepoints table.
     */
    private void loadRoutePoints(Context context, int routeId, int begin)
    {
        ProviderUtils pu = new ProviderUtils(context);
        pu.getRoutePoints(routeId, mPoints, begin, MAX_POINTS);
        pu.release();
    }

    /**
     * Unloads the route
     */
    public void unload()
    {
        // Drawing is switched off first, so draw() stops touching the list before it is cleared
        // under the lock.
        mDrawEnabled = false;
        synchronized (mPoints)
        {
            mPoints.clear();
        }
        mCenterPoint = null;
    }

    /**
     * Loads resources
     */
    private void loadRes(Context context)
    {
        // The casts require both resources to be bitmaps.
        mStartPointDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.image_route_startpoint);
        mEndPointDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.image_route_endpoint);

        // Bounds sit at the origin; drawCanvas moves the canvas to place each icon.
        mStartPointDrawable.setBounds(0, 0, mStartPointDrawable.getIntrinsicWidth(), mStartPointDrawable.getIntrinsicHeight());
        mEndPointDrawable.setBounds(0, 0, mEndPointDrawable.getIntrinsicWidth(), mEndPointDrawable.getIntrinsicHeight());

        mStartPointDrawable.getPaint().setShadowLayer(15, 0, 0, Color.BLACK);
        mEndPointDrawable.getPaint().setShadowLayer(15, 0, 0, Color.BLACK);
    }

    /**
     * Getter. Retrieves the center point of this route.
     */
    public GeoPoint getCenter()
    {
        return mCenterPoint;
    }

    /**
     * Getter. The latitude span calculated for the route
     */
    public int getLatSpan()
    {
        return mLatSpan;
    }

    /**
     * Getter. The longitude span calculated for the route
     */
    public int getLonSpan()
    {
        return mLonSpan;
    }

    /**
     * Sets the color of the path.
     * @param color The color to set it to.
     */
    public void setColor(int color)
    {
        mPaint.setColor(color);
    }
    
    /**
     * Resets the color to the default
     */
    public void resetColor()
    {
        mPaint.setColor(COLOR_DEFAULT);
    }
    
    /**
     * Setter. Copies the settings of the given paint object into the paint used for the path. This
     * allows the consumer to specify how the overlay should be drawn. Color and line width set
     * earlier are overwritten by the settings of the paint object.
     * 
     * @param paint The paint object
     */
    public void setPaint(Paint paint)
    {
        // This copies every attribute, color and stroke width included. mLineWidth is not updated
        // to match.
        mPaint.set(paint);
    }
    
    /**
     * Getter.  Retrieves the paint object being used for the path. 
     */
    public Paint getPaint()
    {
        return mPaint;
    }
    /**
     * Sets the width of the path line
     * 
     * @param width The width in pixels
     */
    public void setLineWidth(float width)
    {
        mLineWidth = width;
        mPaint.setStrokeWidth(mLineWidth);
    }

    /**
     * Update the route path. This is used either when the path is not loaded or when moving offscreen.
     */
    protected void updatePath(MapView mapView, Projection pj, Rect screenRect)
    {
        Path path = null;
        boolean updatePath = true;

        // The geo point at the screen's top-left corner. If it is unchanged and the screen still
        // lies inside the last enlarged rect, the cached path is reused.
        GeoPoint refPoint = pj.fromPixels(0, 0);

        // This is our initial optimization, determine if the screen moved at all.
        if(mLastRect.contains(screenRect) && refPoint.equals(mLastRefPoint))
        {
            updatePath = false;
        }
        
        // Enlarge the rect by half its size on every side to include slightly offscreen points
        screenRect.inset(-screenRect.width() / 2, -screenRect.height() / 2);
        mLastRect = screenRect;

        // Now we've got to update the path
        if (mPath == null || updatePath)
        {
            path = new Path();
            path.incReserve(mPoints.size());
            
            int seqStart = 0;
            boolean isStarted = false;
            mPointsDrawn = 0;
            for (RouteEntity.RoutePoint point : mPoints)
            {
                if (isPointVisible(point.point, screenRect))
                {
                    pj.toPixels(point.point, mPoint);
                    if(!isStarted)
                    {
                        seqStart = point.sequence;
                        path.moveTo(mPoint.x, mPoint.y);
                        isStarted = true;
                    }

                    // lineTo followed by moveTo to the same point joins each visible point to the
                    // previous visible one. The first point adds a zero-length segment. Points
                    // left out are bridged by a straight line.
                    path.lineTo(mPoint.x, mPoint.y);
                    path.moveTo(mPoint.x, mPoint.y);
                    mPointsDrawn++;
                }
            }
            

            // log the stats
            TrafficDebug.logVomit("Need new points:", isReLoading, mPointsDrawn, seqStart);
        }
        else
        {
            // if the view hasn't changed then we reuse the last path we created.
            path = mPath;
        }

        mPath = path;
        mLastRefPoint = refPoint;
    }

    /**
     * Determines if the point needs to be drawn or not.
     * 
     * @param geoPoint The point to test for.
     * @return false if not visible, true if visible
     */
    private boolean isPointVisible(GeoPoint geoPoint, Rect screenRect)
    {
        return screenRect.contains(geoPoint.getLongitudeE6(), geoPoint.getLatitudeE6());
    }

    /**
     * Draws the route and points onto the screen.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        // Nothing is drawn in the shadow pass or before a successful load.
        if (!shadow && mDrawEnabled)
        {
            // This is the same lock that load and unload use, so the path and the endpoints come
            // from one consistent list.
            synchronized (mPoints)
            {
                if (!mDrawEnabled)
                {
                    return;
                }
                Rect screen = Utility.getMapViewRect(mapView);
                Projection pj = mapView.getProjection();

                updatePath(mapView, pj, screen);
                drawCanvas(canvas, pj);
            }
        }
    }

    /**
     * This is what actually gets drawn onto the screen. 
     * @param canvas The canvas to draw on
     * @param pj The projection of the map
     */
    protected void drawCanvas(Canvas canvas, Projection pj)
    {
        // draw the path.
        canvas.drawPath(mPath, mPaint);
        
        // draw the end point
        pj.toPixels(mPoints.get(mPoints.size() - 1).point, mPoint);
        canvas.save();
        // The icon's bottom-center is placed on the point. A 40x60 icon at (100,200) is drawn from
        // (80,140). The start icon is drawn after this one, so it lands on top where the two
        // overlap.
        canvas.translate(mPoint.x - mEndPointDrawable.getIntrinsicWidth() / 2, mPoint.y - mEndPointDrawable.getIntrinsicHeight());
        mEndPointDrawable.draw(canvas);
        canvas.restore();

        // draw the start point
        pj.toPixels(mPoints.get(0).point, mPoint);
        canvas.save();
        canvas.translate(mPoint.x - mStartPointDrawable.getIntrinsicWidth() / 2, mPoint.y - mStartPointDrawable.getIntrinsicHeight());
        mStartPointDrawable.draw(canvas);
        canvas.restore();
        
        if (Debugging)
        {
            canvas.drawText(String.format(DEBUG_MSG, mPointsDrawn), 20, 300, mDebugPaint);
        }
    }
}
