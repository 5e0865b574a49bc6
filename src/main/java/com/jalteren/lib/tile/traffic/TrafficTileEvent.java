/*
 * A connected-services event describing one traffic tile, built by getInstance from a snapshot of
 * the tile's quad key, coordinates and status. It also holds a nested handler type that the tile
 * manager calls when network load crosses its tolerance limit.
 */
package com.jalteren.lib.tile.traffic;

import com.jalteren.lib.connectedservices.CsEvent;

public class TrafficTileEvent extends CsEvent
{
    public static final int         EVENT_UPDATE      = 1;
    public static final int         EVENT_LOADING     = 2;
    public static final int         EVENT_FAILED      = 3;
    public static final int         EVENT_TOKEN_EXPIRED  = 4;
    public static final int         EVENT_EMPTY       = 5;

    private String                  mQuadKey;
    private int                     mLatitudeE6;
    private int                     mLongitudeE6;
    private int                     mEventType;

    private int                     mX;
    private int                     mY;

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTION

    public TrafficTileEvent(Status eventStatus)
    {
        super(eventStatus);
    }


    /**
     * Copies the tile's values instead of keeping the tile, so the event no longer changes once
     * the tile does. DRAW_READY maps to EVENT_UPDATE and REQUEST_PENDING maps to EVENT_LOADING,
     * while WANTS_REQUEST, EXPIRED and RELEASED all map to EVENT_FAILED.
     */
    public static TrafficTileEvent getInstance(TrafficTile tile, Status eventStatus)
    {
        final TrafficTileEvent tileEvent = new TrafficTileEvent(eventStatus);
        tileEvent.mQuadKey      = tile.getQuadKey();
        tileEvent.mLatitudeE6   = tile.getLatitudeE6();
        tileEvent.mLongitudeE6  = tile.getLongitudeE6();
        if (tile.getStatus() == TrafficTile.STATUS_DRAW_READY)
        {
            tileEvent.setEventType(EVENT_UPDATE);
        } else if (tile.getStatus() == TrafficTile.STATUS_REQUEST_PENDING)
        {
            tileEvent.setEventType(EVENT_LOADING);
        } else
        {
            tileEvent.setEventType(EVENT_FAILED);
        }

        return tileEvent;
    }


    /**
     * Returns this so the type can be set in the same expression that builds the event.
     */
    public TrafficTileEvent setEventType(int eventType)
    {
        mEventType = eventType;
        return this;
    }


    public int getEventType()
    {
        return mEventType;
    }


    public String getQuadKey()
    {
        return mQuadKey;
    }


    public int getLatitudeE6()
    {
        return mLatitudeE6;
    }


    public int getLongitudeE6()
    {
        return mLongitudeE6;
    }


    public int getX()
    {
        return mX;
    }


    public int getY()
    {
        return mY;
    }


    /**
     * Receives one of the two constants below as its argument. The manager sends
     * TILE_EVENT_LOADING_START once when pending requests reach its tolerance limit, and
     * TILE_EVENT_LOADING_COMPLETE once when they fall back under it.
     */
    public static abstract class EventHandler extends CsEvent.EventHandler
    {
        ///////////////////
        ///// CONSTANTS ///
        public static final int TILE_EVENT_LOADING_START = 1;
        public static final int TILE_EVENT_LOADING_COMPLETE = 2;


        ///////////////////////////
        ///// ABSTRACT METHODS ///

        /**
         * Called when traffic tile manager lets us know that the state of tile loading has changed.
         * Triggered when tile requests have started and they have reached the tolerance limit,
         * or when they have finished.
         * @param trafficTileLoadingEvent this indicates if the start of loading or the completion of loading
         *                          has occurred.
         */
        public abstract void onTrafficTileUpdate(int trafficTileLoadingEvent);

    }
}
