/*
 * Represents one traffic incident as a map overlay item. It holds the location, a numeric type
 * code, an optional IncidentObject with details, and a lifecycle Status plus a state bitset that
 * together decide how the marker is drawn. Items built from an IncidentObject start as
 * NEEDS_MARKER and take their id and expiry from it, and createMarker gives them a type-specific
 * marker. getMarker(int) picks the current state frame and resizes it per status, while
 * startMoveTimer and stopMoveTimer use a Handler to run a timed movable phase. isStale moves
 * finished items into EXPIRED or RELEASED, and destroy frees the marker bitmap.
 */
package com.jalteren.lib.incident;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.entities.Incident;
import com.jalteren.lib.connectedservices.entities.IncidentObject;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.Utility;

/**
 * IncidentOverlayItem
 *   Stores information necessary to identify and animate an incident item as part of a MapView overlay.
 * 
 */
public class IncidentOverlayItem extends OverlayItem
{
	/**
	 * Lifecycle states; in getMarker only DRAW_DISABLED and MOVING change the drawn bounds, and
	 * isStale is where EXPIRED and RELEASED get set.
	 */
	public enum Status { DRAW_DISABLED, DRAW_READY, MOVABLE, MOVING, WANTS_REQUEST, REQUEST_PENDING, NEEDS_MARKER, EXPIRED, RELEASED }  
	/**
	 * Type codes as returned by IncidentObject.getTypeCode(); 5 has no constant, so it falls to
	 * the default title and the default drawable.
	 */
	public static final int CONSTRUCTION = 1;
	public static final int EVENT        = 2;
	public static final int INCIDENT     = 3;
	public static final int ACCIDENT     = 4;
	public static final int POLICE		 = 6;
	public static final int CAMERA		 = 7;
	
	private static final int MOVABLE_TIME_MS = 15000; 	// How long an item stays movable.
    /**
     * Flags kept in currentBitset, which getMarker passes to OverlayItem.setState to choose the
     * marker's state frame.
     */
    public static final int BITSET_DEFAULT = 1;
    public static final int BITSET_SELECTED = 1 << 1;
    public static final int BITSET_PENDING = 1 << 2;
    protected static final String sConstructionTitle = "Construction";
    protected static final String sEventTitle = "Event";
    protected static final String sIncidentTitle = "Incident";
    protected static final String sAccidentTitle = "Accident";
    protected static final String sPoliceTitle = "Police";
    protected static final String sCameraTitle = "Camera";
    protected static final String sDefaultTitle = "Unknown Incident Id (this is a bug)";
    protected Incident mIncident;
    protected Status mStatus = Status.WANTS_REQUEST;
    /**
     * Items built without an IncidentObject start as pending; the IncidentObject constructor
     * switches this to BITSET_DEFAULT.
     */
    int currentBitset = BITSET_PENDING;
    protected int mZoomLevel;
    int mId = -1;
    /**
     * Compared against the millisecond time passed to isStale; -1, or any value not above zero,
     * turns off time-based expiry.
     */
    long mExpireTime = -1;
    boolean isCommunityIncident = false;
    
    IncidentItemizedOverlay.AnimationRunnable mAnimationRunnable;
    private final Handler mTimerHandler = new Handler();
    /**
     * Fires MOVABLE_TIME_MS after startMoveTimer posts it: an item still MOVABLE falls back to
     * WANTS_REQUEST, and any running animation is stopped and dropped.
     */
    private final Runnable mRefreshTimer = new Runnable() {
    	@Override
    	public void run() {
    		if (mStatus == Status.MOVABLE) {
    			setStatus(Status.WANTS_REQUEST);
    		}
    		if (mAnimationRunnable != null) {
    			mAnimationRunnable.stop();
    			mAnimationRunnable = null;
    		}
    	}
    };

    protected static final int[] STATE_SELECTED = {
        android.R.attr.state_selected
    };
    protected static final int[] STATE_DEFAULT = {
        android.R.attr.state_pressed
    };
    protected static final int[] STATE_PENDING = {
        android.R.attr.state_focused
    };
    

    boolean seen = false;
    GeoPoint mPoint;
    final int mIncidentType;
	protected IncidentObject mIncidentObject;
   
    public IncidentOverlayItem(Drawable marker, GeoPoint point, int type) {
    	super(point, null, null);
    	mPoint = point;
    	mIncidentType = type;
        setMarker(marker);
    }

    
    public IncidentOverlayItem(GeoPoint point, int type) {
    	super(point, null, null);
    	mPoint = point;
    	mIncidentType = type;
    }
    
    public IncidentOverlayItem(IncidentObject incidentObject) {
		super(incidentObject.getLocation(), null, null);
		mPoint =incidentObject.getLocation();
		mId = incidentObject.id;
		mIncidentType = incidentObject.getTypeCode(); 
		mIncidentObject = incidentObject;
		currentBitset = BITSET_DEFAULT;
		mStatus = Status.NEEDS_MARKER;
		// endTime is parsed with this pattern, which includes a numeric zone offset, and the
		// result drives expiry in isStale.
		mExpireTime = Utility.parseTimeToMs(incidentObject.endTime, "yyyy-MM-dd'T'HH:mm:ssZ");
	}
    
    public IncidentOverlayItem(Activity activity, IncidentObject incidentObject) {
    	this(incidentObject);
    	// Status stays NEEDS_MARKER here even though a marker has just been set.
    	createMarker(activity.getResources());
    }

    
    @Override
    public GeoPoint getPoint() {
    	return mPoint;
    }

    
    /**
     * Only construction, event and accident get their own icon. Every other type, police and
     * camera included, gets null_image, unlike getIncidentDrawableId.
     */
    public Drawable createMarker(Resources res) {
    	TrafficDebug.LogLineNumber();
    	switch (mIncidentType) {
	    	case CONSTRUCTION:
	    		setMarker(res.getDrawable(R.drawable.icon_map_construction));
	    		break;
	    	case EVENT:
	    		setMarker(res.getDrawable(R.drawable.icon_map_event));
	    		break;
	    	case ACCIDENT:
	    		setMarker(res.getDrawable(R.drawable.icon_map_accident));
	    		break;
	    	default:
	    		setMarker(res.getDrawable(R.drawable.null_image));
    	}
        return mMarker;
    }

    
    @Override
    public String getTitle() {
    	String retString;
        switch (mIncidentType) {
            case CONSTRUCTION:
            	retString =  sConstructionTitle;
                break;
            case EVENT:
            	retString =  sEventTitle;
                break;
            case INCIDENT:
            	retString =  sIncidentTitle;
                break;
            case ACCIDENT:
            	retString =  sAccidentTitle;
            	break;
            case POLICE:
            	retString =  sPoliceTitle;
            	break;
            case CAMERA:
            	retString =  sCameraTitle;
            	break;	
            default:
            	retString =  sDefaultTitle;
                break;
        }
        return retString;
    }

    public Drawable getMarker(int stateBitset) {
    	Drawable image = null;
    	if (mMarker != null) {
    		// Selects the frame for currentBitset, then copies the marker's bounds onto that frame
    		// so it is drawn in the same place as the marker.
    		this.setState(mMarker, currentBitset);
    		image = mMarker.getCurrent();
    		Rect mR = mMarker.copyBounds();
    		image.setBounds(mR);
	    	switch (mStatus) {
		        case DRAW_DISABLED:
		        	// getBounds returns the frame's own Rect, so emptying it hides the frame.
		        	image.getBounds().setEmpty();
		        	break;
		        case MOVING:
		        	// Doubles every edge around the anchor point; for example, bounds
		        	// (-10,-20,10,0) become (-20,-40,20,0), twice as wide and tall with the bottom
		        	// center kept.
		        	image.setBounds(mR.left * 2, mR.top * 2,
		        					mR.right * 2, mR.bottom * 2);
		        	break;
		        case DRAW_READY:
		        case MOVABLE:
		        case REQUEST_PENDING:
		        case WANTS_REQUEST:
		        case NEEDS_MARKER:
		        default:
    		}
    	}
    	return image;
    }
    
    public Drawable getMarker() {
    	return mMarker;
    }
    @Override
    public void setMarker(Drawable anImg) {
    	super.setMarker(anImg);
    }
    
    /** 
     * Used by the provider to assign full info incidentObjects for display with metadata. 
     * */
    public void addIncidentObject(IncidentObject incObj) {
    	// Only the first object is kept and later calls are ignored. On an id mismatch a warning
    	// is logged, but the object's id still replaces mId.
    	if (mIncidentObject == null) {
    		mIncidentObject = incObj;
        	if (mId > 0 && mIncidentObject.id != mId) {
        		TrafficDebug.LogW("Overriding non-matching IncidentObject!");
        	}
        	mId = mIncidentObject.id;
    	}
    }
    
	public boolean hasIncidentObject() {
		return (mIncidentObject != null);
	}

    public Status getStatus() { return mStatus; }
    public void setStatus(Status s) { mStatus = s; }
    
    /** If we have an incidentobject, ask it, otherwise use the stored id. */
    public int getId() { return (mIncidentObject == null) ? mId : mIncidentObject.id;}

    public void setZoomLevel(int level) {
        mZoomLevel = level;
    }
    public int getZoomLevel() {
        return mZoomLevel;
    }
    
    /**
     * Starts the animation (if none is running yet) and schedules the item
     * to leave the movable state after MOVABLE_TIME_MS.
     */
    void startMoveTimer(IncidentItemizedOverlay.AnimationRunnable animation) {
    	// A second call keeps the animation that is already running, but the refresh timer is
    	// posted again on each call.
    	if (mAnimationRunnable == null) {
    		mAnimationRunnable = animation;
    		mAnimationRunnable.run();
    	}
    	mTimerHandler.postDelayed(mRefreshTimer, MOVABLE_TIME_MS);
    }
    
    /**
     * Precondition: a marker is set, since it is dereferenced. Alpha 255 is fully opaque.
     */
    void stopMoveTimer() {
    	// turn off movable animation graphics
    	mMarker.setAlpha(255);
    	// Removes every pending post of the refresh runnable, so the item cannot fall back to
    	// WANTS_REQUEST later.
    	mTimerHandler.removeCallbacks(mRefreshTimer);
    	if (mAnimationRunnable != null) {
    		mAnimationRunnable.stop();
    	}
    	mAnimationRunnable = null;
    }

    boolean isStale(long currentMsTime) {
    	boolean stale = false;
    	// Cancellation is checked before time expiry. For example, with mExpireTime 1000 and
    	// currentMsTime 1500, an uncancelled item becomes EXPIRED. Items without an IncidentObject
    	// never go stale here.
    	if (mStatus == Status.EXPIRED || mStatus == Status.RELEASED) {
    		stale = true;
    	} else if (mIncidentObject != null) {
    		if (mIncidentObject.isCancelled) {
    			mStatus = Status.RELEASED;
    			stale = true;
    		} else if (mExpireTime > 0 && mExpireTime < currentMsTime) {
    			mStatus = Status.EXPIRED;
    			stale = true;
    		}
    	}
    	return stale;
    }
    
    /** Marker Destructor! */
    public void destroy() {
    	Drawable d = getMarker();
    	if (d != null) {
    		if (d instanceof BitmapDrawable) {
    			Utility.destroyBitmapDrawable((BitmapDrawable)d);
    		} else {
    			// For container drawables, only the current frame's bitmap is released.
    			if (d.getCurrent() != null && (d.getCurrent() instanceof BitmapDrawable)) {
    				Utility.destroyBitmapDrawable((BitmapDrawable)d.getCurrent());
    			}
    		}
    		setMarker(null);
    	}
    }
    
	/**
	 * Static lookup that needs no item; unknown codes, INCIDENT included, map to the congestion
	 * icon.
	 */
	public static int getIncidentDrawableId(int typeCode) {
		int colorToUse;
		switch (typeCode) {
        case IncidentOverlayItem.ACCIDENT:
        	colorToUse = R.drawable.icon_map_accident;
        	break;
        case IncidentOverlayItem.CONSTRUCTION:
        	colorToUse = R.drawable.icon_map_construction;
        	break;
        case IncidentOverlayItem.EVENT:
        	colorToUse = R.drawable.icon_map_event;
        	break;	
        case IncidentOverlayItem.POLICE:
        	colorToUse = R.drawable.icon_map_police_ugi;
        	break;
        case IncidentOverlayItem.CAMERA:
        	colorToUse = R.drawable.icon_map_camera_redlight;
        	break;
        default:
        	colorToUse = R.drawable.icon_map_congestion;
        }
		return colorToUse;
	}
}
