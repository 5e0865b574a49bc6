/*
 * Draws traffic tiles over a map view and fetches missing or stale tiles from the tile server,
 * keeping them in a byte-weighted LRU cache keyed by quad key. drawTiles runs on the caller's
 * drawing thread: it walks tiles outward from the map centre, draws ready bitmaps and starts a
 * TrafficOperation for any tile that needs one. Replies and removals are posted to a handler
 * thread that start creates, where the cache is changed under its own lock. Posts made before
 * start or after stop are dropped. A pending-request counter throttles new requests and reports
 * when loading starts and completes.
 */
package com.jalteren.lib.tile.traffic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.maps.MapView;
import com.jalteren.lib.connectedservices.CsBaseOperation;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.IOUtils;
import com.jalteren.lib.util.Utility;
import com.jalteren.lib.util.ZoomLevelManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.RejectedExecutionException;

public class TrafficTileManager
{
    private static final String                            TAG                      = "TrafficTiles";
    /** The tile cache is a Lru cache that holds TrafficTile resources.
     * Any bitmap resources will be recycled upon removal.
     * */
    private static final int                               CACHE_SIZE               = 1 << 24;  //16 MB: 64 decoded tiles, more than the 50 drawn at most
    /**
     * Shared by every decode. The static block marks decoded pixels as purgeable and
     * input-shareable, which are Android options that let the system reclaim the pixel memory.
     */
    private static final BitmapFactory.Options             BITMAP_OPTIONS           = new BitmapFactory.Options();
    /**
     * Entries are weighed in bitmap bytes, not by count, so tiles without a bitmap weigh 0 and
     * never push other tiles out. For the same reason, size() reports total bytes rather than the
     * number of entries.
     */
    final LruCache<String, TrafficTile> TILE_CACHE = new LruCache<String, TrafficTile>(CACHE_SIZE) {
        @Override
        protected TrafficTile create(String k)
        {
            // Returning null makes get return null on a miss, which getOrCreateCachedTile treats
            // as the signal to build a new tile.
            return null;   //nothing to create
        }

        @Override
        protected int sizeOf(String key, TrafficTile value)
        {
            return value.bitmapSize();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, TrafficTile oldValue, TrafficTile newValue)
        {
            // LruCache calls this on eviction, on explicit removal and when put replaces a key, so
            // putting a fresh tile over a stale one recycles the stale tile's bitmap.
            if (oldValue != null)
            {
                oldValue.release();
            }
        }
    };

    private Handler                                        mUpdateHandler;
    private HandlerThread                                  mUpdateThread;
    private TrafficTileEvent.EventHandler                  mHandler;
    /**
     * Set on every drawTiles call and read later when the request parameters are built.
     */
    private boolean                                        mWhatsDifferentMode      = false;
    /**
     * Limits both how many tiles one frame visits and how many network requests may be pending at
     * once.
     */
    private final int                                      maximumTileCount;

    // TRAFFIC REQUEST THROTTLING
    int                                                    mCurrentPendingNetworkRequests            = 0;
    /**
     * Works as hysteresis: true means the next rise to the limit reports LOADING_START, and false
     * means a LOADING_COMPLETE is owed once the count drops.
     */
    boolean                                                mCallbackUpdateNeeded    = true; //if we have or are ready to hit the limit
    private static final int                               TILE_LOAD_TOLERANCE_LIMIT   = 4;

    static
    {
        BITMAP_OPTIONS.inPurgeable = true;
        BITMAP_OPTIONS.inInputShareable = true;
    }


    public TrafficTileManager(Context context, TrafficTileEvent.EventHandler eventHandler)
    {
        mHandler = eventHandler;
        resetTrafficRequests();
        // The screen's pixel dimensions become a tile span per axis, and their product sets the
        // tile budget. For example, spans of 4 and 5 give 20 tiles per frame and at most 20
        // pending requests, while spans of 8 and 8 are cut to 50.
        DisplayMetrics metrics          = context.getResources().getDisplayMetrics();
        int            tileSpanX        = TrafficTileUtils.getTileSpanForMapViewDim(metrics.widthPixels);
        int            tileSpanY        = TrafficTileUtils.getTileSpanForMapViewDim(metrics.heightPixels);

        // the maximum tile count is capped at 50.
        maximumTileCount = Math.min((tileSpanX * tileSpanY), 50);
    }


    public void start()
    {
        // The thread must be running before its looper can back a Handler, which is why start is
        // called before getLooper.
        mUpdateThread = new HandlerThread("JalterenDataHandlerThread");
        mUpdateThread.start();
        mUpdateHandler = new Handler(mUpdateThread.getLooper());
    }


    public void stop()
    {
        // Quitting the looper discards queued cache updates. Clearing the handler turns later
        // runOnUpdateThread calls into no-ops instead of posts to a dead thread.
        mUpdateThread.getLooper().quit();
        mUpdateThread = null;
        mUpdateHandler = null;
    }


    public void invalidate()
    {
        // Queued behind any pending cache updates, so the eviction runs on the same thread that
        // applies them.
        runOnUpdateThread(new Runnable() {
            @Override
            public void run()
            {
                invalidateNow();
            }
        });
    }


    public void invalidateNow()
    {
        // evictAll sends every tile through entryRemoved, which releases each bitmap.
        synchronized(TILE_CACHE) {
            // This will dispatch bitmap resources to their release method
            TILE_CACHE.evictAll();
        }
    }

    // Evicts all tiles without locking the cache.
    public void invalidateDangerously()
    {
        TILE_CACHE.evictAll();
    }


    private void removeCachedTile(final String quadKey)
    {
        // Removal is deferred to the update thread, so the tile stays cached for the rest of the
        // current frame. The next frame that misses the key creates a fresh tile and requests it
        // again.
        runOnUpdateThread(new Runnable() {
            @Override
            public void run()
            {
                synchronized(TILE_CACHE) {
                    TILE_CACHE.remove(quadKey);
                }
            }
        });
    }


    /**
     * Called when a request finishes. It builds a new tile instead of filling the cached one, and
     * the put replaces and releases whatever tile held the quad key, including the pending
     * placeholder.
     */
    void updateCachedTile(final int tileX, final int tileY, final int zoomLevel, final String quadKey, final long forecastTimeMs, final Bitmap bitmap,
            final int size)
    {
    	runOnUpdateThread(new Runnable() {
            @Override
            public void run()
            {
                synchronized(TILE_CACHE) {
                    TrafficTile tile = TrafficTileUtils.createTile(tileX, tileY, zoomLevel, quadKey, forecastTimeMs);
                    tile.setBitmap(bitmap, size);
                    TILE_CACHE.put(quadKey, tile);
                }
            }
        });
    }


    /**
     * Runs on the drawing thread. The lock makes the get-then-put atomic with respect to the
     * update thread's puts and removals.
     */
    private TrafficTile getOrCreateCachedTile(final int tileX, final int tileY, final int zoomLevel, final long forecastTimeMs)
    {
        String quadKey = TrafficTileUtils.tileXYtoQuadKey(tileX, tileY, zoomLevel);
        synchronized (TILE_CACHE) {
            TrafficTile tile = TILE_CACHE.get(quadKey);
            // Only a null lookup counts as dirty, because the zoom and forecast arguments are not
            // consulted. A cached tile is therefore reused whatever forecast time is requested.
            if (isCachedTileDirty(tile, zoomLevel, forecastTimeMs))
            {
                tile = TrafficTileUtils.createTile(tileX, tileY, zoomLevel, quadKey, forecastTimeMs);
                TILE_CACHE.put(quadKey, tile);
            }

            return tile;
        }
    }


    private boolean isCachedTileDirty(TrafficTile tile, int zoomLevel, long forecastTimeMs)
    {
        return tile == null;
    }

    void runOnUpdateThread(Runnable r)
    {
        // Before start or after stop, the runnable is dropped without running.
        if (mUpdateHandler != null)
        {
            mUpdateHandler.post(r);
        }
    }


    /**
     * Callback from TrafficTileOverlay.draw()
     *
     * Draws any cached tiles, or creates a new tile to be cached and posts traffic requests (if
     * allowed to do so).
     *
     * @param mapView
     * @param canvas
     * @param forecastTimeMs
     * @param whatsDifferent
     */
    final void drawTiles(MapView mapView, Canvas canvas, long forecastTimeMs, boolean whatsDifferent)
    {
        boolean invalidate = false;

        // Latched here so getCsRequestUri, which is called during this walk, sees the current
        // frame's mode.
        mWhatsDifferentMode = whatsDifferent;

        if (!ZoomLevelManager.allowTrafficTiles(mapView.getZoomLevel()))
        {
            // size() sums bitmap bytes, so this fires only while some cached tile still holds a
            // bitmap, and stops posting once the cache is empty of them.
            if (TILE_CACHE.size() > 0)
            {
                invalidate();
            }
        }
        else
        {
            int zoomLevel = mapView.getZoomLevel();

            // The E6 values are integer microdegrees, so 52370216 becomes 52.370216 degrees before
            // the conversion to world pixel coordinates.
            double centerPointLatitude = (double)mapView.getMapCenter().getLatitudeE6() / 1E6;
            double centerPointLongitude = (double)mapView.getMapCenter().getLongitudeE6() / 1E6;

            int mapX = TrafficTileUtils.longitudeToMapX(centerPointLongitude, zoomLevel);
            int mapY = TrafficTileUtils.latitudeToMapY(centerPointLatitude, zoomLevel);

            int centerTileX = TrafficTileUtils.mapPixeltoTilePoint(mapX);
            int centerTileY = TrafficTileUtils.mapPixeltoTilePoint(mapY);
            int tTX, tTY;
            final int tRX, tRY;
            tRX = centerTileX;
            tRY = centerTileY;
            // tTX and tTY are offsets from the centre tile tRX and tRY.
            tTX = tTY = 0;

            // walks the tiles in a spiral outward from the center tile
            int counter = 0;
            do
            {
                // The offsets follow a square spiral. Starting at (0,0), the branches below step
                // to (1,0), (1,1), (0,1), (-1,1), (-1,0), (-1,-1), (0,-1) and (1,-1), which covers
                // the 3 by 3 block in nine tiles, then continue to (2,-1), (2,0) and onward around
                // the next ring.
                int tilePointX2 = tRX + tTX;
                int tilePointY2 = tRY + tTY;

                TrafficTile tile = getOrCreateCachedTile(tilePointX2, tilePointY2, mapView.getZoomLevel(), forecastTimeMs);

                // A DRAW_READY tile whose bitmap is null or recycled cannot draw, so it is dropped
                // and a later frame creates and requests a fresh one.
                if (tile.canDraw())
                {
                    tile.draw(mapView.getProjection(), canvas); // draws the bitmap
                }
                else if (tile.getStatus() == TrafficTile.STATUS_DRAW_READY)
                {
                    //guard against crashes due to failed, corrupted or unavailable tiles
                    removeCachedTile(tile.getQuadKey());
                }

                // UPDATE TIMER, MAKE NETWORK REQUESTS
                switch(tile.getStatus())
                {
                    // A released tile comes from a refused or failed request or from a released
                    // bitmap. Removing it lets the next frame re-create and re-request it.
                    case TrafficTile.STATUS_RELEASED:
                        removeCachedTile(tile.getQuadKey());
                        break;

                    case TrafficTile.STATUS_DRAW_READY:
                        // update may flip the tile to EXPIRED, and a later frame then requests it
                        // again. Its old bitmap keeps drawing meanwhile, because canDraw checks
                        // only the bitmap.
                        tile.update();
                        break;

                    // if the tile is wanting a request, post it.
                    case TrafficTile.STATUS_EXPIRED:
                        invalidate = true;
                        // (intentional fall-through)

                    case TrafficTile.STATUS_WANTS_REQUEST:
                        invalidate = true;
                        // requestTrafficTile moves the tile to pending or released before
                        // returning, so the same tile is not requested again on the next frame.
                        requestTrafficTile(tile, tilePointX2, tilePointY2, mapView.getZoomLevel());
                        break;

                    case TrafficTile.STATUS_REQUEST_PENDING:
                        // Pending tiles keep the redraw loop going until their reply lands.
                        invalidate = true;
                        break;
                }


                ///////
                if (tTX > 0)
                {
                    if (tTY > 0)
                    {
                        if (tTY < tTX)
                        {
                            tTY++;
                        }
                        else
                        {
                            tTX--;
                        }
                    }
                    else
                    {
                        // tTY > -tTX holds until the walk reaches the lower corner of the right
                        // edge, where it steps outward into the next ring. At (1,-1), -1 > -1
                        // fails, so the walk moves to (2,-1).
                        if (tTY > tTX * -1)
                        {
                            tTY++;
                        }
                        else
                        {
                            tTX++;
                        }
                    }
                }
                else
                {
                    if (tTY > 0)
                    {
                        if (tTY > tTX * -1)
                        {
                            tTX--;
                        }
                        else
                        {
                            tTY--;
                        }
                    }
                    else
                    {
                        if (tTY > tTX)
                        {
                            tTY--;
                        }
                        else
                        {
                            tTX++;
                        }
                    }
                }
                // Exactly maximumTileCount tiles are visited per frame, centre first. Because this
                // is a do-while loop, the centre tile is visited even when the count is 0.
                counter++;
            } while( counter < maximumTileCount );

            if (invalidate)
            {
                // postInvalidate can be called from any thread and schedules another draw, which
                // rechecks pending, expired and wanting tiles.
                mapView.postInvalidate();   //tiles still pending, redraw later
            }
        }
    }


    private void requestTrafficTile(TrafficTile tile, int tilePointX, int tilePointY, int zoomLevel)
    {
        // The tile is marked pending before the throttle check, so even a refused tile leaves the
        // wanting or expired state in this frame.
        tile.setStatus(TrafficTile.STATUS_REQUEST_PENDING);
        if( this.isTrafficRequestAllowed() )
        {
            final String quadKey = tile.getQuadKey();
            final long forecastTimeMs = tile.getForecastTimeMs();
            // Captures the coordinates, quad key and forecast time, so the reply can rebuild the
            // tile even if the cached one has been evicted in the meantime.
            final TrafficOperation trafficOp = new TrafficOperation(tilePointX, tilePointY, zoomLevel, quadKey, forecastTimeMs, mHandler);
            boolean executed = false;
            try
            {
                final CsRequest request = getCsRequestUri(tile);
                trafficOp.doExecute(request);
                executed = true;
            }
            catch (RejectedExecutionException rejExecEx)
            {
                Log.e("TrafficTileManager", "requestTrafficTile failed", rejExecEx);
            }
            catch (Exception ex)
            {
                Log.e("TrafficTileManager", "requestTrafficTile failed", ex);
            }

            // A failed start releases the tile so it is removed next frame, and tells the handler
            // through an NA status event. The pending count is not raised.
            if( !executed )
            {
                tile.setStatus(TrafficTile.STATUS_RELEASED);
                mHandler.dispatchEvent(new CsEvent(CsEvent.Status.NA));
            }
            else
            {
                // Counted only after the operation has been handed off, so it pairs with the
                // decrement in onComplete or onCancelled.
                onTrafficRequestStart();
            }
        }
        else
        {
            // will not draw, but we need to let the overlay handle the rest of the work.
            // it won't draw it if the bitmap is null.
            tile.setStatus(TrafficTile.STATUS_RELEASED);
        }
    }


    /**
     * Builds the tile server request. The server and token come from the shared data store, the
     * tile's anchor is sent as a decimal latitude and longitude pair, and the zoom level chooses
     * the road class level and pen width.
     */
    private CsRequest getCsRequestUri(TrafficTile tile)
    {
        // frc level and pen width depend on the zoom level
        int adjZoom            = tile.getZoomLevel();
        String frcLevel     = ZoomLevelManager.getFrcLevelString(adjZoom);
        double penWidth     = ZoomLevelManager.getPenWidth(adjZoom);

        CsRequest request = new CsRequest(CsRequest.Type.TileTraffic);
        request
            .setServerPath(CsDataStore.getInstance().getTileServer())
            .setParameter("token", CsDataStore.getInstance().getAuthToken())
            .setParameter("center", new double[] { (double)tile.getLatitudeE6() / 1E6, (double)tile.getLongitudeE6() / 1E6 })
            .setParameter("zoom", tile.getZoomLevel())
            .setParameter("frclevel", frcLevel)
            .setParameter("penwidth", penWidth)
            .setParameter("opacity", 60);

            if (mWhatsDifferentMode)
            {
                request.setParameter("speedbucketid", "114597240");
            }
            else
            {
                request.setParameter("speedbucketid", "114597240");
            }


            if (tile.getLongitudeE6() < -30000000)
            {
                request.removeParameter("geoid");
            }
            else
            {
                request.removeParameter("geoid");
            }

            long forecastTimeMs = tile.getForecastTimeMs();
            // A positive forecast time requests tiles from that start time. The tile default of 0
            // sends no starttime parameter.
            if (forecastTimeMs > 0)
            {
            	request.setParameter("coverage", "255");
                request.setParameter("starttime", Utility.getCsTimeFormatFromMs(forecastTimeMs));
            }
            else
            {
            	request.setParameter("coverage", "255");
                request.removeParameter("starttime");
            }

            request.setParameter("trs", 2);
            request.setParameter("roadsegmenttype", "XDS");

            request.setParameter("resolution", 100);

        request.getUri().toString();
        return request;
    }


    // ============================================================================================

    void resetTrafficRequests()
    {
        // Also run from the constructor, so a new manager starts with no pending requests and with
        // LOADING_START armed.
        mCurrentPendingNetworkRequests = 0;
        mCallbackUpdateNeeded    = true;
    }


    boolean isTrafficRequestAllowed()
    {
        return mCurrentPendingNetworkRequests < maximumTileCount;
    }


    void onTrafficRequestStart()
    {
        mCurrentPendingNetworkRequests++;
        trafficRequestUpdate();
    }


    void onTrafficRequestComplete()
    {
        mCurrentPendingNetworkRequests--;
        trafficRequestUpdate();
    }


    /**
     * The traffic tile manager is responsible for determining when we have too
     * many traffic tile requests to obey the tolerance limits. So we test for
     * changes in load state here.
     */
    void trafficRequestUpdate()
    {
        // fire off the loading start bit hook
        if (mCurrentPendingNetworkRequests >= TILE_LOAD_TOLERANCE_LIMIT  && mCallbackUpdateNeeded)
        {
            // With the limit of 4, a rise from 3 to 4 pending fires LOADING_START once and a rise
            // to 5 fires nothing. A drop from 4 to 3 fires LOADING_COMPLETE once and re-arms the
            // flag.
            mCallbackUpdateNeeded = false;
            mHandler.onTrafficTileUpdate(TrafficTileEvent.EventHandler.TILE_EVENT_LOADING_START);
        }
        else
        if (mCurrentPendingNetworkRequests < TILE_LOAD_TOLERANCE_LIMIT && !mCallbackUpdateNeeded)
        {
            mCallbackUpdateNeeded = true;
            mHandler.onTrafficTileUpdate(TrafficTileEvent.EventHandler.TILE_EVENT_LOADING_COMPLETE);
        }
    }

    // ============================================================================================
    private class TrafficOperation extends CsOperation<Boolean>
    {
        /**
         * The reply's content type is trimmed and compared ignoring case. Any other type yields no
         * bitmap and a null result.
         */
        private static final String REQUIRED_CONTENT_TYPE = "image/png";

        /**
         * Filled by processInputStream and read by onComplete.
         */
        Bitmap mBitmap;
        int mBitmapSize;
        int mZoomLevel;
        int mTileX;
        int mTileY;
        long mForecastTimeMs;
        String mQuadKey;

        public TrafficOperation(int tX, int tY, int zoomLevel, String quadKey, long forecastTimeMs, CsEvent.EventHandler handler)
        {
            super(handler);
            mTileX = tX;
            mTileY = tY;
            mZoomLevel = zoomLevel;
            mQuadKey = quadKey;
            mForecastTimeMs = forecastTimeMs;
        }

        @Override
        protected Boolean processInputStream(InputStream in, String contentType)
        {
            String contentTypeTrim = contentType.trim();
            boolean contentEquals = REQUIRED_CONTENT_TYPE.equalsIgnoreCase(contentTypeTrim);
            if (contentEquals)
            {
                ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                OutputStream out = new BufferedOutputStream(dataStream, 4096);
                int len;
                byte[] b = new byte[4096];
                try
                {
                    // The whole body is buffered in memory in 4096-byte chunks, because
                    // decodeByteArray needs the complete array.
                    while ((len = in.read(b)) != -1)
                    {
                        out.write(b, 0, len);
                    }
                    
                    // Flushing pushes the buffered stream's last partial chunk into dataStream
                    // before toByteArray reads it.
                    out.flush();
                    
                    byte[] data = dataStream.toByteArray();  
                    // The decoded bitmap's byte size becomes the cache weight of the tile.
                    mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, BITMAP_OPTIONS);
                    if (mBitmap != null)
                    {
                        // For example, a 256 by 256 ARGB_8888 bitmap has 1024 row bytes, giving
                        // 262144 bytes.
                        mBitmapSize = mBitmap.getRowBytes() * mBitmap.getHeight();
                    }

                }
                catch (IOException e)
                {
                    Log.e("JALTEREN", "Couldn't copy int-out stream", e);
                }
                finally
                {
                    // Both streams are closed whether decoding succeeded or the copy threw.
                    IOUtils.closeStream(out);
                    IOUtils.closeStream(in);
                }
                // null rather than false when no bitmap was decoded
                return mBitmap != null ? Boolean.TRUE : null;
            }
            return null;
        }

        @Override
        protected CsEvent onComplete(Boolean result, CsEvent event)
        {
            // A decoded bitmap is handed to the update thread for caching. Without one, the cached
            // tile is left untouched.
            final Bitmap bitmapRef = mBitmap;
            if( bitmapRef != null)
            {
                updateCachedTile( mTileX, mTileY,  mZoomLevel, mQuadKey, mForecastTimeMs, bitmapRef, mBitmapSize );
            }

            // The count is decremented on every completion, decoded or not, which keeps it matched
            // with onTrafficRequestStart.
            TrafficTileManager.this.onTrafficRequestComplete();
            // A decoded reply is reported as a TrafficTileEvent with the same status but no tile
            // fields set. Otherwise the operation's own event is passed through.
            return result != null ? new TrafficTileEvent(event.EventStatus) :  event;
        }

        @Override
        protected void onCancelled(CsBaseOperation.OpStatus pOpStatus)
        {
            TrafficDebug.logVomit(pOpStatus.name());
            // A cancellation also frees a pending slot, so cancelled requests do not hold back
            // later ones.
            TrafficTileManager.this.onTrafficRequestComplete();
        }
    }
}
