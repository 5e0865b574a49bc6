/*
 * Tracks one traffic tile: its geo anchor, zoom level, quad key, forecast time, decoded bitmap and
 * a load status that the tile manager drives. A tile begins in STATUS_WANTS_REQUEST, and the
 * manager moves it to pending or released through setStatus. setBitmap makes it drawable and
 * starts a 90-second lifetime, update marks it expired once that lifetime has passed, and release
 * recycles the bitmap. draw and release both lock the tile, so release cannot recycle the bitmap
 * between draw's canDraw check and its drawBitmap call.
 */
package com.jalteren.lib.tile.traffic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;

public class TrafficTile
{
    private GeoPoint        mGeoPoint;
    private Bitmap          mBitmap        = null;
    private int             mZoomLevel;
    private long            mForecastTimeMs   = 0;

    // How long a bitmap lives before needing to be refreshed
    public static final long DEFAULT_EXPIRE_TIME_MS = 90 * 1000;

    public static final int  STATUS_DRAW_READY     = 0x01;
    public static final int  STATUS_WANTS_REQUEST  = 0x02;
    public static final int  STATUS_REQUEST_PENDING= 0x03;
    public static final int  STATUS_EXPIRED        = 0x04;
    public static final int  STATUS_RELEASED       = 0x05;

    /**
     * Absolute wall-clock deadline in milliseconds, which update compares against
     * System.currentTimeMillis.
     */
    private long      		mExpireTime;
    private int               mStatus    = STATUS_WANTS_REQUEST;
    private String          mQuadKey;
    /**
     * Serves as the tile's weight in the manager's LRU cache. It is 0 until setBitmap runs and
     * drops back to 0 on release.
     */
    private int             mBitmapByteCount;

    public TrafficTile(int latitudeE6, int longitudeE6, int zoomLevel)
    {
        mZoomLevel   = zoomLevel;
        mGeoPoint       = new GeoPoint(latitudeE6, longitudeE6);
        resetTimer();
    }

    public TrafficTile(String quadKey)
    {
        mQuadKey = quadKey;
    }


    public int getStatus()
    {
        return mStatus;
    }


    public boolean canDraw()
    {
        return mBitmap!=null && !mBitmap.isRecycled();
    }


    public void setStatus(int status)
    {
        mStatus = status;
    }


    public GeoPoint getGeoPoint()
    {
        return mGeoPoint;
    }


    public int getLatitudeE6()
    {
        return mGeoPoint.getLatitudeE6();
    }


    public int getLongitudeE6()
    {
        return mGeoPoint.getLongitudeE6();
    }


    public int getZoomLevel()
    {
        return mZoomLevel;
    }


    public String getQuadKey()
    {
        return mQuadKey;
    }


    public void setQuadKey(String quadKey)
    {
        this.mQuadKey = quadKey;
    }


    public void setForecastTimeMs( long forecastTimeMs )
    {
        mForecastTimeMs = forecastTimeMs;
    }


    public long getForecastTimeMs()
    {
        return mForecastTimeMs;
    }


    public void update()
    {
        // This only ever sets EXPIRED and never clears it, so the tile stays expired until
        // setBitmap or setStatus changes it.
        if (System.currentTimeMillis() > mExpireTime)
        {
            mStatus = STATUS_EXPIRED;
        }
    }


    public void setBitmap(Bitmap b, int bytecount)
    {
        mBitmapByteCount = bytecount;
        mBitmap = b;
        // Restarting the timer here gives each newly delivered bitmap a full 90000 ms before
        // update marks it expired.
        resetTimer();
        mStatus = STATUS_DRAW_READY;
    }


    public void resetTimer()
    {
        mExpireTime = System.currentTimeMillis() + DEFAULT_EXPIRE_TIME_MS;
    }

    public synchronized void release()
    {
        if (canDraw())
        {
            mBitmap.recycle();
        }
        mBitmap = null;
        mStatus = STATUS_RELEASED;
        mBitmapByteCount = 0;
    }


    public int bitmapSize()
    {
        return mBitmapByteCount;
    }

    final Point mOutPoint   = new Point();

    public synchronized void draw(Projection proj, Canvas canvas)
    {
        if (canDraw())
        {
            proj.toPixels(getGeoPoint(), mOutPoint);

            // Shifting by 128 pixels left and up puts the anchor 128 pixels inside the bitmap's
            // top-left corner, so a 256-pixel-square bitmap ends up centred on the anchor.
            mOutPoint.x -= 128;
            mOutPoint.y -= 128;

            canvas.drawBitmap(mBitmap, mOutPoint.x, mOutPoint.y, null);
        }
    }
}
