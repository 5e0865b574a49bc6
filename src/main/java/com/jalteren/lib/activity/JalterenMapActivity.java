package com.jalteren.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jalteren.lib.ActivityRequest;
import com.jalteren.lib.Constants;
import com.jalteren.lib.R;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.entities.Incident;
import com.jalteren.lib.connectedservices.entities.IncidentObject;
import com.jalteren.lib.core.BaseMapActivity;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.core.LocationService;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.incident.IncidentDialog;
import com.jalteren.lib.incident.IncidentEvent;
import com.jalteren.lib.incident.IncidentItemizedOverlay;
import com.jalteren.lib.incident.IncidentManager;
import com.jalteren.lib.incident.IncidentOverlayItem;
import com.jalteren.lib.incident.UgiDialog;
import com.jalteren.lib.incident.UgiOverlayItem;
import com.jalteren.lib.route.RouteOverlay;
import com.jalteren.lib.tile.traffic.TrafficTileEvent;
import com.jalteren.lib.tile.traffic.TrafficTileManager;
import com.jalteren.lib.tile.traffic.TrafficTileOverlay;
import com.jalteren.lib.util.AddressLocator;
import com.jalteren.lib.util.GeoUtils;
import com.jalteren.lib.util.Utility;
import com.jalteren.lib.view.CurrentLocationOverlay;
import com.jalteren.lib.view.CustomMapView;
import com.jalteren.lib.view.MapIconViewer;
import com.jalteren.lib.view.TimeLineControl;
import com.jalteren.lib.view.TimeLineControl2;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.List;

/**
 * JalterenMapActivity contains a common implementation of the
 * MapView used by JalterenMaps.
 */
public class JalterenMapActivity extends BaseMapActivity implements CustomMapView.MapChangeListener, LocationService.GeoPointListener {

    // Members
    public Activity mActivity;
    private ImageView mFollowMeIcon;
    private ImageView mForecastIcon;
    
    private ImageView mComparativeIcon;
    private TextView mBannerView;

    /** Handles auto hiding of the icons */
    protected MapIconViewer mMapIconViewer = new MapIconViewer();
    
    PowerManager.WakeLock mWakeLock = null; 
    
    /**
     * time line control (forecasting!)
     */
    TimeLineControl mTimeLine;    
    
    /** Traffic Overlay (draws traffic tiles) */
    private TrafficTileOverlay mTrafficTileOverlay;
    
    /**
     * Incident Overlay
     */
    IncidentItemizedOverlay mIncidentItemizedOverlay;
    
    /**
     * Current location overlay
     */
    CurrentLocationOverlay mCurrentLocationOverlay;
    
    protected MapConfigData mMapConfigData;
    
    /**
     * Map state kept across configuration changes. A forecast time of 0 is the value used when
     * forecasting is off.
     */
    protected class MapConfigData {
    	long mForecastTime;
    	boolean mForecastEnabled = false;
    	boolean mComparativeEnabled= false;
    	int mForecastTimePosX;
    	GeoPoint mMapCenter;
    }
    
    /**
     * Bundle / Saved Instance State
     */
    public static final String BUNDLE_KEY_FORECASTING = "forecasting";
    public static final String BUNDLE_KEY_MAP_CENTER_LOCATION = "maplocation";
    public static final String BUNDLE_KEY_USER_LOCATION = "userlocation";
    public static final String TAG = "JalterenMapActivity";
    
    /**
     * Miscellaneous
     */
    public static final int ACTIVITY_REQUEST_PHS_TURBO=-2;
    public static final int ACTIVITY_REQUEST_UGI_ACCIDENT=4;
    public static final int ACTIVITY_REQUEST_UGI_POLICE=6;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_inrixmap_activity);
        
        /**
         * Widget Initialization 
         */
        mBannerView = (TextView)findViewById(R.id.whats_different_banner);
        mFollowMeIcon=(ImageView)findViewById(R.id.map_icon_currentlocation);
        mComparativeIcon=(ImageView)findViewById(R.id.map_icon_whatsdifferent);
        mForecastIcon=(ImageView)findViewById(R.id.map_icon_forecast);
        
        /** 
         * Map View Initialization.
         */ 
        mActivity=this;
        mIncidentRun = new ReportIncidentRun(mActivity);
        mJalterenMapView = (CustomMapView)findViewById(R.id.map_view);
        mJalterenMapView.setEnabled(true);
        mJalterenMapView.setClickable(true);
        mJalterenMapView.setBuiltInZoomControls(true);

        mJalterenMapView.setLongClickable(true);
        
        // Enable pinch selection
        mJalterenMapView.requestFocus();
        
        mLoadingSpinner = (ProgressBar)findViewById(R.id.map_icon_progress_bar);
        
        // create the handler for the icon fade and add the follow-me, forecast, report, and comparative icons
        mMapIconViewer.create(this);
        mMapIconViewer.addIcon(mFollowMeIcon);
        mMapIconViewer.addIcon(mForecastIcon);
        mMapIconViewer.addIcon(R.id.map_icon_report);

        mMapIconViewer.addIcon(mComparativeIcon);
        
        // Called last because it needs the map view, the icons and mActivity set above.
        loadInitialState();
        
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
    	if (bundle != null) {
    		super.onRestoreInstanceState(bundle);
    		
    		// When follow-me is on, the saved center is not restored; the overlay keeps the map on
    		// the current location instead. The overlay exists here because onCreate() built it.
    		if (!mCurrentLocationOverlay.isFollowMeEnabled()) {

    		MapController controller = mJalterenMapView.getController();
    		
    		// Restore Map Center
    		if( bundle.containsKey(BUNDLE_KEY_MAP_CENTER_LOCATION) )
    		{
    	    	Location loc=bundle.getParcelable(BUNDLE_KEY_MAP_CENTER_LOCATION);
    	    	if( loc != null )
    	    		controller.setCenter(GeoUtils.createGeoPoint(loc.getLatitude(), loc.getLongitude()));
    		}
    		}
    		
    	}
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Brings the icon highlight back in line with the follow-me state, which may have changed
        // while the activity was stopped.
        if (mCurrentLocationOverlay.isFollowMeEnabled())
        {
    		mFollowMeIcon.setColorFilter(0xff000000, PorterDuff.Mode.MULTIPLY);
        }
        else
        {
    		mFollowMeIcon.clearColorFilter();
    		
        }

        // restore the last zoom level
        mJalterenMapView.getController().setZoom(UserPreferences.getLastZoomLevel());
		
		// resume the traffic overlay update manager
		mTrafficTileOverlay.getTileManager().start();
		
		// resume the incident overlay update manager
		mIncidentItemizedOverlay.start();
		
		// reload the incident overlay
		mIncidentItemizedOverlay.reload(mActivity,mJalterenMapView);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
		// Paired with disableMyLocation() in onPause().
		mCurrentLocationOverlay.enableMyLocation();
        mJalterenMapView.setMapChangeListener(this);
        
        getLocationService().addGeoPointListener(this);
        
        //enable icon fading
         mMapIconViewer.resume();
         // The follow-me icon is kept from fading while follow-me is on, matching the click
         // listener.
         mMapIconViewer.setIconFadeEnabled(R.id.map_icon_currentlocation, !mCurrentLocationOverlay.isFollowMeEnabled());
        
        mJalterenMapView.postInvalidate();

    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    	// Record center of map view
    	outState.putParcelable(BUNDLE_KEY_MAP_CENTER_LOCATION, Utility.createLocation(mJalterenMapView.getMapCenter()));
    	
    	outState.putLong(BUNDLE_KEY_FORECASTING, mJalterenMapView.getForecastTime());

    	GeoPoint currentGp=mCurrentLocationOverlay.getMyLocation();
    	if( currentGp != null )
    	{
    		Location currentLoc=Utility.createLocation(currentGp);
        	outState.putParcelable(BUNDLE_KEY_USER_LOCATION, currentLoc);
    	}
    	
        super.onSaveInstanceState(outState);
        
	}

	@Override
    public void onPause() {
		
		// Collect garbage on activity pause 
		System.gc();
		
        //stop the location listener
		mCurrentLocationOverlay.disableMyLocation();
        
        // Do we really want all these removed
        mIncidentRun.removeVisableToasts();
        // Drops pending report and display runs so they do not fire while paused.
        mIncidentHandler.removeCallbacks(mDisplayIncidentRun);
        mIncidentHandler.removeCallbacks(mIncidentRun);

        // stash the map center back away in case we come around again
    	Globals.sMapCenterLatitude =   ((double)mJalterenMapView.getMapCenter().getLatitudeE6()) / 1000000.0;
    	Globals.sMapCenterLongitude =   ((double)mJalterenMapView.getMapCenter().getLongitudeE6()) / 1000000.0;
    	
        mMapIconViewer.pause();      
        
        mJalterenMapView.removeAllMapChangeListeners();
        
        // release the remnants of the embedded resources if the user ever wants them back
        IncidentDialog.release(mJalterenMapView);
        UgiDialog.release(mJalterenMapView);

        super.onPause();
    }

    @Override
    public void onStop() {
    	
    	// Saved here and reapplied in onStart(), so the zoom level persists across visits.
    	UserPreferences.setLastZoomLevel(mJalterenMapView.getZoomLevel());
    	TrafficDebug.LogLineNumber();
    	
    	// suspend the traffic overlay update manager
    	mTrafficTileOverlay.getTileManager().stop();
    	
    	// suspend the incident overlay
    	mIncidentItemizedOverlay.pause();

        super.onStop();
    }



    @Override
    public void onDestroy() {
    	
    	// stop and release the traffic service associated with this map
    	mIncidentItemizedOverlay.release();
    	mTrafficTileOverlay = null;
    	mIncidentItemizedOverlay = null;
    	mCurrentLocationOverlay = null;
    	
    	mMapIconViewer = null;
    	
    	// Drops the anonymous timeline Handler, which captures this activity.
    	mTimeLine.setHandler(null);
    	
    	super.onDestroy();
    	
    	// Runs after super.onDestroy(), so the base teardown still sees the fields that
    	// destroyMap() clears.
    	destroyMap();
    	
    	Utility.unbindDrawables(findViewById(R.id.root_layout_jalteren_map));
    	System.gc();
    }

	/**
	 * Clears private references held by the map base classes so they do not outlive this activity.
	 * All steps share one try block, so if any field is missing or inaccessible, the fields after
	 * it are left as they were and only a stack trace is printed.
	 */
	private void destroyMap() {
		// Reference MapActivity mMap (private).
		Field fMapInActivity;
		
		// Reference MapView mMap (private).
		Field fMapInView;
		
		// Reference MapView mConverter (private).
		Field fConverterInView;
		
		// Reference MapView mController (private).
		Field fControllerInView;
		
		// Reference MapView mZoomHelper (private).
		Field fZoomHelperInView;
		
		try {
			fMapInActivity = MapActivity.class.getDeclaredField("mMap");
			
			AccessibleObject.setAccessible(new AccessibleObject[] { fMapInActivity }, true);
			
			fMapInActivity.set(this, null);
			
			fMapInView = MapView.class.getDeclaredField("mMap");
			
			AccessibleObject.setAccessible(new AccessibleObject[] { fMapInView }, true);
			
			fMapInView.set(mJalterenMapView, null);
			
			fConverterInView = MapView.class.getDeclaredField("mConverter");
			
			AccessibleObject.setAccessible(new AccessibleObject[] { fConverterInView }, true);
			
			fConverterInView.set(mJalterenMapView, null);
			
			fControllerInView = MapView.class.getDeclaredField("mController");
			
			AccessibleObject.setAccessible(new AccessibleObject[] { fControllerInView }, true);
			
			fControllerInView.set(mJalterenMapView, null);
			
			fZoomHelperInView = MapView.class.getDeclaredField("mZoomHelper");
			
			AccessibleObject.setAccessible(new AccessibleObject[] { fZoomHelperInView }, true);
			
			fZoomHelperInView.set(mJalterenMapView, null);
			
			Field mConfigField = MapActivity.class.getDeclaredField("mConfig");
			mConfigField.setAccessible(true);
			
			Object mConfig = mConfigField.get(this);
			
			// mConfig may already be null. In that case neither its context nor the field itself
			// is touched.
			if (mConfig != null) {
				Field mConfigContextField = mConfig.getClass().getDeclaredField("context");
				mConfigContextField.setAccessible(true);
				
				/* Release the context reference */
				mConfigContextField.set(mConfig, null);
				
				mConfigField.set(this, null);
			}
			
		} catch (SecurityException e) {
			e.printStackTrace();

		} catch (NoSuchFieldException e) {
			e.printStackTrace();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();

		} catch (IllegalAccessException e) {
			e.printStackTrace();

		}
	}

    /**
     * Hands MapConfigData (forecast and what's-different state, timeline position) across a
     * configuration change. getLastNonConfigurationInstance() reads it back.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	return mMapConfigData;
    }
    
    
    private RouteOverlay mRouteOverlay;

    /**
     * Takes one tap on the map, reverse-geocodes its point and opens route selection again with
     * that address, which shows the new place's name/address dialog.
     */
    private final Overlay mSelectPointOverlay = new Overlay() {
    	@Override
    	public boolean onTap(GeoPoint p, MapView mapView) {
    		mapView.getOverlays().remove(this);
    		new AddressLocator(mActivity, new AddressLocator.AddressLocatorCallback() {
    			public void onAddressFound(Address address) {
    				Intent intent = new Intent(mActivity, RouteSelectionActivity.class);
    				intent.putExtra(Constants.BUNDLE_KEY_ADDRESS, address);
    				startActivityForResult(intent, ActivityRequest.RequestCode.REQUEST_ROUTE_SELECTION.code());
    			}
    			public void onNoAddressFound() {
    				Toast.makeText(mActivity, R.string.error_address_lookup_failed, Toast.LENGTH_SHORT).show();
    			}
    		}).execute(p);
    		return true;
    	}
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_menu, menu);
        
        return true;
    }
    
    /**
     * Handles the results of the report incident, incident list and route selection activities.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent outputIntent)
    {
    	super.onActivityResult(requestCode, resultCode, outputIntent);
    	
    	if (resultCode == Activity.RESULT_OK)
    	{
    		if( requestCode == ActivityRequest.RequestCode.REQUEST_CREATE_USER_INCIDENT.code() )
    		{
    			// Toasts and any pending run from an earlier report are cleared before posting, so
    			// two reports never overlap.
    			mIncidentRun.removeVisableToasts();
    			
                mIncidentHandler.removeCallbacks(mIncidentRun);
                // With no extra the type is 0, and ReportIncidentRun then does nothing.
                mIncidentRun.mReportType=outputIntent.getIntExtra("ReportIncidentActivity", 0);
                mIncidentHandler.post(mIncidentRun);
    		}
    		else if (requestCode==ActivityRequest.RequestCode.REQUEST_SELECT_INCIDENT.code() ) 
			{
    			onActivityResultForIncidentList(outputIntent);
    		}
    		else if (requestCode==ActivityRequest.RequestCode.REQUEST_ROUTE_SELECTION.code() && outputIntent.hasExtra("jalteren_route_id"))
    		{
    			// "Show on Map": the route's points are in the provider; one overlay draws the latest route
    			if (mRouteOverlay == null) {
    				mRouteOverlay = new RouteOverlay(this);
    				mJalterenMapView.addOverlay(mRouteOverlay);
    			}
    			mRouteOverlay.unload();
    			mRouteOverlay.load(this, outputIntent.getIntExtra("jalteren_route_id", -1));
    			if (mRouteOverlay.getCenter() != null) mJalterenMapView.getController().animateTo(mRouteOverlay.getCenter());
    		}
    		else if (requestCode==ActivityRequest.RequestCode.REQUEST_ROUTE_SELECTION.code() )
    		{
    			onActivityResultForIncidentList(outputIntent);
    			// "a point on the map": the next tap on the map picks the point of the new place
    			if (Constants.ACTION_SELECT_ON_MAP.equals(outputIntent.getAction())) {
    				mJalterenMapView.addOverlay(mSelectPointOverlay);
    				Toast.makeText(mActivity, "Tap the map to select a point.", Toast.LENGTH_SHORT).show();
    			}
    		}
    		
    	}
    	
    }

	protected void onActivityResultForIncidentList(Intent outputIntent) {
    	// Follow-me is turned off first so the map is not pulled away from the incident being
    	// shown.
    	if( mCurrentLocationOverlay.isFollowMeEnabled() )
    	{
    		toggleFollowMe();
    	}
        
		// Cancels a pending display so only the latest selection is shown.
		mIncidentHandler.removeCallbacks(mDisplayIncidentRun);
		
		if (outputIntent.hasExtra("jalteren_parcel_incident")) {
			Incident incident = outputIntent.getParcelableExtra("jalteren_parcel_incident");
			
			mDisplayIncidentRun.mIncidentObject = Incident.convertToIncidentObject(incident);
			
			mDisplayIncidentRun.mIncidentObject.createdByUser = IncidentManager.CURRENT_USER_INCIDENTS.contains((int) incident.id);
			
			mIncidentHandler.post(mDisplayIncidentRun);
			
		}
	}

	
	
    /**
	 * User has chosen one of the menu items in the options menu.
	 * 
	 * @param item
	 * @return always <b>true</b>
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

        Intent intent=new Intent();
        
        // The incident list and route selection are started for a result. Their selections
        // arrive in onActivityResult().
        if (itemId== R.id.menu_map_incidents) {
            
    		intent.setClass(this, IncidentListActivity.class);
    		startActivityForResult(intent, ActivityRequest.RequestCode.REQUEST_SELECT_INCIDENT.code());
    		
        } else if (itemId== R.id.menu_map_settings) {
        	
		    intent.setClass(this, SettingsActivity.class);
		    startActivity(intent);
		    
        } else if (itemId== R.id.menu_map_route_selection) {
        	
		    intent.setClass(this, RouteSelectionActivity.class);
		    startActivityForResult(intent, ActivityRequest.RequestCode.REQUEST_ROUTE_SELECTION.code());
		    
        } else if (itemId== R.id.menu_map_refresh_traffic) {
        	
			forceLoadTraffic();
			
		} else {
			
			// Unhandled items still go to the superclass, but true is returned regardless.
			super.onOptionsItemSelected(item);
			
		}
        
        //don't propagate menu event further
        return true;

	}

    
    @Override
    public void onUserInteraction() {
    	// reset the icon fade manager
        mMapIconViewer.animateUserInteraction();
    }
    
    
    /**
     * Basic initialization of particulars for derived classes.
     */
    public void loadInitialState() {

    	// attempt to restore forecast time
    	mMapConfigData = (MapConfigData)getLastNonConfigurationInstance();
    	
		mIncidentItemizedOverlay = new IncidentItemizedOverlay(this,mIncidentHandler);
		mTrafficTileOverlay = new TrafficTileOverlay(new TrafficTileManager(this, mTrafficTileHandler));
		mCurrentLocationOverlay = new CurrentLocationOverlay(this, mJalterenMapView);
        
		//just in case a user relaunched this activity
		mFollowMeIcon.setTag(Boolean.TRUE);
		// The listener's field initializer reads mActivity, so mActivity must already be set
		// (onCreate() sets it before calling this method).
		mFollowMeIcon.setOnClickListener(new FollowMeIconClickListener());
		
		/**
		 * Time Line Controls
		 */
		mTimeLine = (TimeLineControl2)findViewById(R.id.time_line);
		
		mTimeLine.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				long longValue = 0;
				// A message without a payload resets the forecast time to 0, the same value used
				// when forecasting is off.
				if( msg.obj != null )
				{
					longValue = ((Long)msg.obj);
				}
				mJalterenMapView.setForecastTime(longValue);
				
				// Stored in the retained config so the chosen time and slider position survive a
				// rotation.
				mMapConfigData.mForecastTime = longValue;
				mMapConfigData.mForecastTimePosX = mTimeLine.getTimePositionX();

				// Forces a tile reload for the new time rather than waiting for the next scheduled
				// update.
				mTrafficTileOverlay.getTileManager().invalidateNow();
				mJalterenMapView.invalidate();
			}
		});
		
		mJalterenMapView.setForecastTime(mMapConfigData.mForecastTime);
    	// Restores retained state without animation. Both toggles need mTimeLine and
    	// mTrafficTileOverlay, which are created above.
    	toggleWhatsDifferentBanner(mComparativeIcon, mMapConfigData.mComparativeEnabled, false);
    	toggleForecastMode(mForecastIcon, mMapConfigData.mForecastEnabled, false);
    	
    	// Set after toggleForecastMode(), because disabling forecast zeroes mForecastTime but not
    	// the slider position.
    	mTimeLine.setTimePositionX(mMapConfigData.mForecastTimePosX);
		
		// the incident overlay should handle the long tap
        mJalterenMapView.setOnLongClickListener(mIncidentItemizedOverlay);
        
		// add all... includes : traffic tile, incident icons, and current location
        mJalterenMapView.addOverlay(mTrafficTileOverlay);
        mJalterenMapView.addOverlay(mIncidentItemizedOverlay);
		mJalterenMapView.addOverlay(mCurrentLocationOverlay);
        
		// attempt to preload
		mJalterenMapView.preLoad();
		
    }
    

    /**
     * Never returns null. It either returns the retained MapConfigData or a fresh one from
     * getMapConfig(), and it also assigns mMapConfigData as a side effect.
     */
    @Override
    public Object getLastNonConfigurationInstance() {
    	
    	// returns whatever Object is placed in onRetainNonConfigurationInstance()
    	Object obj=super.getLastNonConfigurationInstance();
    	
    	if (obj==null) {
    		mMapConfigData=getMapConfig();
    	} else {
    		mMapConfigData=(MapConfigData)obj;
    	}
    	
    	return mMapConfigData;
    }
    
    /**
     * Hook for subclasses to supply the starting config when nothing was retained.
     */
    protected MapConfigData getMapConfig() {
    	return new MapConfigData();
    }
  
	
     //////////////////////////////////////////////////////////////////////////////////////////
     /**
      *  Incident event listeners
      */
     CsEvent.EventHandler             mIncidentHandler = new CsEvent.EventHandler() {
        @Override
        public void onCsEvent(CsEvent csEvent) { 
        	if (csEvent.EventStatus == CsEvent.Status.AuthExpired) {
        		onAuthExpired();
        	} else if (csEvent instanceof IncidentEvent) {
        		IncidentEvent event = ((IncidentEvent)csEvent);
        		
				// check for a timer event
				if (event.getEventType() == IncidentEvent.TIMER_EXPIRED) {
					// this is important to guard against as the timer
					//   will continue to run even if the overlay is null
					if (mIncidentItemizedOverlay==null) {
						TrafficDebug.LogE("TIMER_EXPIRED sent after release");
						return;
					}
					
					mIncidentItemizedOverlay.reload(mActivity,mJalterenMapView);
				}
				
				// check for a data changed event
				else if (event.getEventType() == IncidentEvent.DATA_CHANGED) {
					// this is important to guard against as the timer
					//   will continue to run even if the overlay is null
					if (mIncidentItemizedOverlay==null) {
						TrafficDebug.LogE("DATA_CHANGED sent after release");
						return;
					}
					
					// refresh the item positions
					mIncidentItemizedOverlay.refresh(mActivity);
					
					// add the overlay if it isn't already there by chance
					
					List<Overlay> overlays=mJalterenMapView.getOverlays();
					
					// Adds the overlay only if it is missing and has items, so it is never added
					// twice and never added empty.
					if (!overlays.contains(mIncidentItemizedOverlay) && mIncidentItemizedOverlay.size()>0) {
						mJalterenMapView.addOverlay(mIncidentItemizedOverlay);	
					}
					
				}

				// incident selected
				else if (event.getEventType() == IncidentEvent.SELECTED_AGI) {
					Object obj=event.obj;
					if (obj!=null) {
						IncidentObject incObj=(IncidentObject)obj;
						onIncidentSelected(incObj);
					}
					
				} 
				
				// user generated incident selected or reported
				else if (event.getEventType() == IncidentEvent.SELECTED_UGI) {
					Object obj=event.obj;
					// A null payload on this event type only thanks the user. A non-null payload
					// opens that incident's dialog.
					if (obj==null) {
						Toast.makeText(mActivity,getString(R.string.toast_alert_community_thank_you), Toast.LENGTH_SHORT).show();
						
					} else {
						
						IncidentObject incObj=(IncidentObject)obj;
						onUgiSelected(incObj);
					}
				} 
				
				else {
					event.getEventType();
				}
				
				mJalterenMapView.invalidate();
        	}
        }
     };

     /**
      * Traffic tile event listener
      */
     TrafficTileEvent.EventHandler             mTrafficTileHandler = new TrafficTileEvent.EventHandler() {
        @Override
        public void onCsEvent(CsEvent csEvent) { 
        	if (csEvent.EventStatus == CsEvent.Status.AuthExpired) {
        		onAuthExpired();
        	} else {
        		
        		 // Success needs no handling beyond the redraw below. Statuses other than Fail and
        		 // CsError are not logged.
        		 if (csEvent.EventStatus == CsEvent.Status.Success ) {

     			} else if (csEvent.EventStatus == CsEvent.Status.Fail || csEvent.EventStatus == CsEvent.Status.CsError) {
         			String errMessage;
         			// Falls back to a placeholder so the log line is always complete.
         			if (csEvent.obj==null) {
     					errMessage=" no message ";
         			} else {
         				errMessage=csEvent.obj.toString();
         			}
     				TrafficDebug.LogW("CS Returned Bad Status ("+csEvent.CsErrorCode+"), "+errMessage);
         		}
        		
                mJalterenMapView.invalidate();
        	}
        }
        
        /**
         * Sent from the traffic manager to either show or hide the loading
         * spinner.
         * 
         * @param tileEventCode 1 to show the spinner, 2 to hide it
         */
        @Override
        public void onTrafficTileUpdate(int tileEventCode) {
        	 
			// spin the spinner 
        	if (tileEventCode == TrafficTileEvent.EventHandler.TILE_EVENT_LOADING_START) {
				if (mActivity!=null) {
					mLoadingSpinner.setVisibility(View.VISIBLE);					
				}
				
			 // dry the spinner
			 } else if (tileEventCode == TrafficTileEvent.EventHandler.TILE_EVENT_LOADING_COMPLETE) {
				 if (mActivity!=null) {
					 mLoadingSpinner.setVisibility(View.INVISIBLE);
				 }
			 }
        }
     };
     
     
    /**
     * Adds the selected incident to the incident overlay, animates to it
     * and then opens its dialog.
     */
    class DisplayIncidentRun implements Runnable {
    	
    	IncidentObject mIncidentObject;
    	
    	Runnable onAnimCallback = new Runnable() {
			@Override
			public void run() {
				if (mIncidentObject.isUgi()) {
					UgiDialog dialog = UgiDialog.create(mJalterenMapView);
					dialog.setIncidentObject(mIncidentObject);
					dialog.show(mJalterenMapView,mIncidentObject.getLocation());
					
				} else {
					IncidentDialog dialog = IncidentDialog.create(mJalterenMapView);
					dialog.setIncidentObject(mIncidentObject);
					dialog.showFull(mJalterenMapView, mIncidentObject.getLocation());
				}
			}
		};
    	
        @Override
        public void run() {

        	GeoPoint gp = mIncidentObject.getLocation();
        	
        	IncidentOverlayItem item;
        	
        	if (mIncidentObject.isUgi()) {
        		item=new UgiOverlayItem(mActivity,mIncidentObject);

        	} else {
        		item=new IncidentOverlayItem(mActivity,mIncidentObject);
        	}
        	
        	// Marked ready so the item draws at once, before the dialog opens.
        	item.setStatus(IncidentOverlayItem.Status.DRAW_READY);
        	mIncidentItemizedOverlay.addOverlay(item,IncidentOverlayItem.BITSET_DEFAULT);
        	
        	// animate to the selected incident
        	mJalterenMapView.getController().animateTo(gp,onAnimCallback);
        }
     }
    
    
    DisplayIncidentRun mDisplayIncidentRun = new DisplayIncidentRun();


    // Called when the GPS signal has changed; nothing to do here
    @Override
	public void onGeoPointReceived(GeoPoint geoPoint) {
	}
    
    /**
     * Posted after a report returns. Positive types add a movable report at the user's location.
     * -2 (the value of ACTIVITY_REQUEST_PHS_TURBO) enables turbo on the location overlay. Any
     * other value does nothing.
     */
    class ReportIncidentRun implements Runnable {
    	
    	Point point=new Point();
    	Toast mIconMoveToast;
    	Toast mThankYouToast;
    	Toast mTrafficWrongToast;
    	GeoPoint mIncidentGeoPoint;
    	int mReportType;
    	

        /**
         * The toasts are built once, so removeVisableToasts() cancels the same instances that
         * run() shows.
         */
        public ReportIncidentRun(Activity activity) {  
        	mIconMoveToast=Toast.makeText(activity, getString(R.string.toast_longpress_to_move_instruction), Toast.LENGTH_SHORT);
        	mThankYouToast=Toast.makeText(activity, getString(R.string.toast_alert_community_thank_you), Toast.LENGTH_SHORT);
        	mTrafficWrongToast=Toast.makeText(activity, getString(R.string.toast_traffic_wrong_thank_you), Toast.LENGTH_SHORT);
        }

        @Override
        public void run() {

    		if (mReportType > 0) {
    			// create new report traffic ugi item
    			GeoPoint currentPoint=mCurrentLocationOverlay.getMyLocation();
    			UgiOverlayItem item=null;
    			
    			// Without a location fix nothing is added and no toast is shown.
    			if (currentPoint!=null) {
        			mIncidentGeoPoint=currentPoint;

        			// animate to the created report incident
            		mJalterenMapView.getController().animateTo(mIncidentGeoPoint);
            		
            		// screen position of the report, used to place the toast
            		mJalterenMapView.getProjection().toPixels(mIncidentGeoPoint, point);
                	
            		item=new UgiOverlayItem(mActivity,mIncidentGeoPoint,mReportType);
                	
                	// the user may still move the new item
                	item.setStatus(IncidentOverlayItem.Status.MOVABLE);
                	
            		mIncidentItemizedOverlay.addOverlay(item,IncidentItemizedOverlay.AnimationRunnable.createAnimation(item,mJalterenMapView));
                	
            		// offset the gravity of the toast, notify user that he can move the incident
                	mIconMoveToast.setGravity(Gravity.TOP|Gravity.LEFT, point.x - 100, point.y - 125);
                	
                	mThankYouToast.show();
                	mIconMoveToast.show();
    			}
                
    		} else if (mReportType==ACTIVITY_REQUEST_PHS_TURBO) {
    			
    			mCurrentLocationOverlay.setTurboEnabled(true);
    			
    			mTrafficWrongToast.show();
    		}
    		
        }
        
        public void removeVisableToasts() {
        	mThankYouToast.cancel();
        	mIconMoveToast.cancel();
        	mTrafficWrongToast.cancel();
        	
        }
     }
    
    
    
    ReportIncidentRun   mIncidentRun;
    CustomMapView mJalterenMapView;
    ProgressBar mLoadingSpinner;
    
    class FollowMeIconClickListener implements View.OnClickListener
    {

    	private static final String sEnableToastMsg = "Follow-Me mode enabled.";

    	private static final String sDisableToastMsg = "Follow-Me mode disabled.";
    	
    	private final Toast mToast = Toast.makeText(mActivity, "Unable to determine your location at this time.", Toast.LENGTH_SHORT);
    	    	
    	/**
    	 * Toggles the follow-me mode of this map and, when it is turned on, centers
    	 * the map on the current location.
    	 * 
    	 * Note: a FALSE tag on the icon suppresses the toast for a single click.
    	 */
        @Override
        public void onClick(View view)
        {
        	
        	GeoPoint myLocGp=mCurrentLocationOverlay.getMyLocation();
        	
        	if (myLocGp==null) {
        		// no position fix for the gps yet
        		mToast.cancel();
        		mToast.show();
        		
	        } else {
	        	
	        	// changes from follow me to not follow me
	        	boolean followMeOn=mCurrentLocationOverlay.isFollowMeEnabled();
	        	
	        	if( followMeOn )
				{
					mCurrentLocationOverlay.setFollowMeEnabled(false);

					// de-highlight "Follow Me" icon.
					((ImageView)view).clearColorFilter();
        			 mMapIconViewer.setIconFadeEnabled(R.id.map_icon_currentlocation, true);
				}
				else
				{
					mCurrentLocationOverlay.setFollowMeEnabled(true);
					mCurrentLocationOverlay.moveToCurrentLocation(true);
					
					// Highlight "Follow Me" icon
					((ImageView)view).setColorFilter(0xFF000000, PorterDuff.Mode.MULTIPLY);
        			 mMapIconViewer.setIconFadeEnabled(R.id.map_icon_currentlocation, false);

				}
				
				// A FALSE tag (set by toggleFollowMe()) suppresses the toast once and is reset to
				// TRUE. If there is no location fix, the tag stays FALSE until the next click that
				// has one.
				if( !((Boolean)view.getTag()).booleanValue())
				{
					view.setTag(Boolean.TRUE);
				}
				else
				{	
					view.setTag(Boolean.TRUE);
					showToast(view);
				}
				
		        // redraw
				mJalterenMapView.invalidate();
	        }

        }
        
        private void showToast(View view)
        {
			String toastMsg = sDisableToastMsg;
			
			// Reads the state after the toggle, so the message describes the new mode.
			if( mCurrentLocationOverlay.isFollowMeEnabled() )
			{
				toastMsg = sEnableToastMsg;
			}

			Toast.makeText(view.getContext(), toastMsg, Toast.LENGTH_SHORT).show();        	
        }
    }
	
	/**
	 * Turns follow-me off or on through the normal click path, without the toast. Callers use it
	 * to turn follow-me off when the user moves the map or picks an incident.
	 */
	protected void toggleFollowMe()
	{
		mFollowMeIcon.setTag(Boolean.FALSE);
		mFollowMeIcon.performClick();
	}

	/**
	 * icon listeners
	 */
	public void onReportIconClicked(View view)
	{
		Intent intent=new Intent(this, ReportIncidentActivity.class);
		startActivityForResult(intent, ActivityRequest.RequestCode.REQUEST_CREATE_USER_INCIDENT.code());
	}
	
	public void onForecastIconClicked(View view)
	{
	    // cancel the map whats' different banner
    	toggleWhatsDifferentBanner(mComparativeIcon, false, false);

    	// Turning one mode on always turns the other off first (see the call above and
    	// onWhatsDifferentIconClicked()), so forecast and what's-different are never both on after
    	// a click.
    	if( mMapConfigData.mForecastEnabled )
		{
    		mMapConfigData.mForecastEnabled = false;

        	toggleForecastMode((ImageView)view, false, true);

        	
		}
		else
		{
			
			mMapConfigData.mForecastEnabled = true;

			toggleForecastMode((ImageView)view, true, true);
		}


		mTrafficTileOverlay.getTileManager().invalidateNow();
		mJalterenMapView.invalidate();
        
	}
	
	/** 
	 * Handles the state of the forecast interface elements.
	 * 
	 * @param view The image being changed.
	 * @param show <b>true</b> if icon will be visible, <b>false</b> otherwise
	 * @param invokeAnim <b>true</b> to invoke animation, <b>false</b> otherwise
	 */
	private void toggleForecastMode(ImageView view, boolean show, boolean invokeAnim)
	{
		if (show) 
		{
	    	mMapIconViewer.setIconFadeEnabled(R.id.map_icon_forecast, false);
	    	
			view.setColorFilter(0xFF000000, PorterDuff.Mode.MULTIPLY);
			
			mJalterenMapView.setForecastTime(mMapConfigData.mForecastTime);
			mTimeLine.setVisibility(View.VISIBLE);
			
			if( invokeAnim) {
				Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		    	mTimeLine.startAnimation(anim1);
			}
			
		} else {
			mMapIconViewer.setIconFadeEnabled(R.id.map_icon_forecast, true);
			
			view.clearColorFilter();
			
	    	// Resets the time so the next enable starts at 0 rather than the old forecast.
	    	mMapConfigData.mForecastTime = 0;
	    	mJalterenMapView.setForecastTime(mMapConfigData.mForecastTime);
	    	mTimeLine.setVisibility(View.GONE);
			
			if( invokeAnim ) {
				Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.fade_out);
				mTimeLine.startAnimation(anim1);
			} else {
				// Clears any animation still attached from an earlier fade so the timeline just
				// disappears.
				mTimeLine.setAnimation(null);
			}
		}

	}
	
	public void onWhatsDifferentIconClicked(View view)
	{
    	// cancel the time line
		mMapConfigData.mForecastEnabled = false;
		toggleForecastMode(mForecastIcon, false, false);
	    	
        // The current mode is read from the overlay flag. toggleWhatsDifferentBanner() keeps that
        // flag and mComparativeEnabled in step.
        if( mTrafficTileOverlay.mWhatsDifferentMode )
		{
        	toggleWhatsDifferentBanner((ImageView)view, false, true);

		}
		else
		{	
			// invoke the what's different interface elements
			toggleWhatsDifferentBanner((ImageView)view, true, true);
			
		}

        // redraw the map
		mTrafficTileOverlay.getTileManager().invalidateNow();
		mJalterenMapView.invalidate();
        
	}
	
	/** 
	 * Handles the state of the what's different interface elements.
	 * 
	 * @param view The image being changed.
	 * @param show <b>true</b> if icon will be visible, <b>false</b> otherwise
	 * @param invokeAnim <b>true</b> to invoke animation, <b>false</b> otherwise
	 */
	private void toggleWhatsDifferentBanner(ImageView view, boolean show, boolean invokeAnim)
	{

    	if (show) {
			findViewById(R.id.icon_map_legend_comparative).setVisibility(View.VISIBLE);
			mMapConfigData.mComparativeEnabled = true;
    		
        	
    		view.setColorFilter(0xFF000000, PorterDuff.Mode.MULTIPLY);
    		
        	mTrafficTileOverlay.mWhatsDifferentMode = true;
        			
        	mMapIconViewer.setIconFadeEnabled(R.id.map_icon_whatsdifferent, false);
        	mBannerView.setVisibility(View.VISIBLE);
        	
        	// Show what's different
        	if( invokeAnim ) {
        		Animation anim = AnimationUtils.loadAnimation(this, R.anim.pop_in);
	    		// Overrides the duration from the animation resource.
	    		anim.setDuration(700); 
				mBannerView.startAnimation(anim);
        	}
        	
			
		} else {
			findViewById(R.id.icon_map_legend_comparative).setVisibility(View.GONE);
			
			
			mMapConfigData.mComparativeEnabled = false;
			

    		// return map to solid mode view
    		mTrafficTileOverlay.mWhatsDifferentMode= false;
        	
        	mMapIconViewer.setIconFadeEnabled(R.id.map_icon_whatsdifferent, true);
			
        	view.clearColorFilter();

			mBannerView.setVisibility(View.GONE);

			// Hide what's different
        	if( invokeAnim ) {
        		Animation anim = AnimationUtils.loadAnimation(this, R.anim.pop_out);
        		anim.setDuration(700);  	
    			mBannerView.startAnimation(anim);
        	}
        	
		}
	}
	
	public MapIconViewer getMapIconViewer() {
		return mMapIconViewer;
	}
	
	/**
	 * Called to notify that credentials have expired.
	 */
    protected void onAuthExpired() {
		// Do nothing if we are already shutting down
    	if (!isFinishing()) {
    		setResult(Activity.RESULT_OK);
    		finish();
    	}
	}

	@Override
	public void onMapPan(MapView MapView) {
		// Any pan ends follow-me; otherwise the overlay would pull the map back.
		if( mCurrentLocationOverlay.isFollowMeEnabled() )
    	{
    		toggleFollowMe();
    	}
		
		// set the new center as the region in the datastore
		int center = MapView.getMapCenter().getLongitudeE6();
		
		CsDataStore.getInstance().setRegion(center);
		
		TrafficDebug.LogD("la,lo: "+MapView.getLatitudeSpan()+", "+MapView.getLongitudeSpan()+"| w,h"+MapView.getWidth()+", "+MapView.getHeight());
	}

	@Override
	public void onZoom(boolean zoomIn) {
		
	}

	/**
	 * Displays the dialog for the given user generated incident.
	 * 
	 * @param incObj the incident to be displayed
	 */
    protected void onUgiSelected(IncidentObject incObj) {
		UgiDialog dialog = UgiDialog.create(mJalterenMapView);
		dialog.setIncidentObject(incObj);
		dialog.setStartTime(incObj.startTime);
		dialog.show(mJalterenMapView,incObj.getLocation());
		
	}
    
    /**
     * Displays the dialog for the given incident.
     * 
     * @param incObj the incident to be displayed
     */
    protected void onIncidentSelected(IncidentObject incObj) {
		IncidentDialog dialog = IncidentDialog.create(mJalterenMapView);
		dialog.setIncidentObject(incObj);
		dialog.show(mJalterenMapView,incObj.getLocation());
		
	}
    
	protected void forceLoadTraffic() {
		mTrafficTileOverlay.getTileManager().invalidate();
	}   

}
