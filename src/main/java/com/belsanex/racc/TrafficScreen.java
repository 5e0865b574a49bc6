/*
 * Runs the main traffic map screen: a custom map view carries overlays for traffic tiles,
 * incidents, the point layer and the device location, and a row of buttons opens panels for
 * layers, reporting, the forecast timeline and configuration or login. MapConfigData holds map
 * state kept across rotation and is read back in loadInitialState. Its follow-me flag is changed
 * by the center button, by panning and by checkGPS. onCreate builds the overlays, onStart starts
 * the tile manager and incident overlay, onResume stacks the overlays on the map, onPause removes
 * them and closes dialogs, and onDestroy releases them.
 */
package com.belsanex.racc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belsanex.racc.lib.RaccBaseMapActivity;
import com.belsanex.racc.lib.RaccUgiDialog;
import com.belsanex.racc.lib.TimeLineControlRacc;
import com.belsanex.racc.overlays.CameraItem;
import com.belsanex.racc.overlays.ItemDialog;
import com.belsanex.racc.overlays.RaccItem;
import com.belsanex.racc.overlays.RaccOverlay;
import com.belsanex.racc.overlays.UserLocationDialog;
import com.belsanex.racc.utils.Configuration;
import com.belsanex.racc.utils.Language;
import com.belsanex.racc.utils.Utils;
import com.belsanex.racc.view.MapIconViewer;
import com.belsanex.racc.ws.BannerTask;
import com.belsanex.racc.ws.LoginTask;
import com.belsanex.racc.ws.controller.ControllerResolver;
import com.belsanex.racc.ws.controller.KeyStoreController;
import com.belsanex.racc.ws.model.BannerRetornoBean;
import com.belsanex.racc.ws.model.DatosSocioBean;
import com.belsanex.racc.ws.model.ErrorBean;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.jalteren.lib.ActivityRequest;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.entities.Incident;
import com.jalteren.lib.connectedservices.entities.IncidentObject;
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
import com.jalteren.lib.phs.PhsRecorder;
import com.jalteren.lib.tile.traffic.TrafficTileEvent;
import com.jalteren.lib.tile.traffic.TrafficTileManager;
import com.jalteren.lib.tile.traffic.TrafficTileOverlay;
import com.jalteren.lib.util.GeoUtils;
import com.jalteren.lib.util.Utility;
import com.jalteren.lib.view.CustomMapView;

import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements MapChangeListener so the map view can call onMapPan and onZoom. It is registered in
 * onResume and every listener is removed again in onPause, so pan and zoom callbacks only arrive
 * while the screen is resumed.
 */
public class TrafficScreen extends RaccBaseMapActivity implements CustomMapView.MapChangeListener {
	
	public static final String TAG = "TrafficScreen";
	
	/**
	 * Report type for the "traffic colour is wrong" action. ReportIncidentRun.run places a map
	 * item only for positive types, so this negative value takes the toast-only branch instead.
	 */
	public static final int ACTIVITY_REQUEST_PHS_TURBO = -2;
	/**
	 * Positive report type, so ReportIncidentRun places a movable user incident item at the
	 * current location; onReportAccident posts it directly.
	 */
	public static final int ACTIVITY_REQUEST_UGI_ACCIDENT = 0x04;
	/**
	 * Positive report type used by onReportRadar; like the accident type it leads to a
	 * UgiOverlayItem at the user's location.
	 */
	public static final int ACTIVITY_REQUEST_UGI_POLICE = 0x06;
	
	/**
	 * Key under which onSaveInstanceState stores the map view's forecast time;
	 * onRestoreInstanceState reads back only the map-center key.
	 */
	public static final String BUNDLE_KEY_FORECASTING = "forecasting";
	/**
	 * Key for the map center saved as a Location; onRestoreInstanceState uses it to recenter only
	 * when follow-me is off in the user preferences.
	 */
	public static final String BUNDLE_KEY_MAP_CENTER_LOCATION = "maplocation";
	/**
	 * Key for the user's position, written only when getMyLocation returns a point.
	 */
	public static final String BUNDLE_KEY_USER_LOCATION = "userlocation";
	
	/**
	 * Id handed to showDialog when the birth-date field gains focus; onCreateDialog matches it and
	 * builds the DatePickerDialog seeded from the year, month and day fields.
	 */
	static final int DATE_DIALOG_ID = 999;
	
	/**
	 * Created in loadInitialState, replaced when the community toggle changes, and set to null in
	 * onDestroy; the incident event handler checks for null before using it.
	 */
	IncidentItemizedOverlay   mIncidentItemizedOverlay;
	/**
	 * One reused instance: every caller cancels its toasts and removes pending posts of it before
	 * setting mReportType and posting it again.
	 */
	ReportIncidentRun         mIncidentRun;
	/**
	 * Set to this in onCreate and passed as the Context for overlay items, dialogs and the
	 * incident overlay.
	 */
	Activity                  mActivity;
	/**
	 * Forecast timeline control found in loadInitialState; its handler sends forecast times, and
	 * onDestroy clears that handler.
	 */
	TimeLineControlRacc       mTimeLine;
	/**
	 * Either a fresh instance or the one retained from the previous configuration; see
	 * loadInitialState.
	 */
	MapConfigData             mMapConfigData;
	TrafficTileOverlay        mTrafficTileOverlay;
	/**
	 * Main map view; every overlay, controller call, dialog and pan or zoom callback in this class
	 * goes through it.
	 */
	CustomMapView          mJalterenMapView;
	/**
	 * Created here, then create, resume, pause and destroy are called on it from the matching
	 * activity callbacks; user interaction also animates it.
	 */
	MapIconViewer             mMapIconViewer = new MapIconViewer();
	/**
	 * One reused instance; onActivityResultForIncidentList fills its incident object before
	 * posting it.
	 */
	DisplayIncidentRun        mDisplayIncidentRun = new DisplayIncidentRun();
	/**
	 * Used as the lock object around the code that builds dialogs.
	 */
	private Boolean mutex_dialog = false;
	
	/** Wrapper class to hold the map state kept across configuration changes */
	class MapConfigData {

		GeoPoint mMapCenter;
	    /**
	     * Follow-me starts on; the center button flips it, and onMapPan and checkGPS turn it off.
	     */
	    boolean  mForecastEnabled = true;
	    /**
	     * Timeline handle position saved when a forecast time arrives, so loadInitialState can put
	     * the handle back after rotation.
	     */
	    int      mForecastTimePosX;
	    boolean  mFollowMeEnabled = true;
	    boolean  mComparativeEnabled = false;
	    /**
	     * Last forecast time from the timeline; 0 is what the handler stores when the message
	     * carries no time, and it is also the starting value.
	     */
	    long     mForecastTime = 0;
	    ArrayList<IncidentOverlayItem> mPrematureUgiItems = new ArrayList<IncidentOverlayItem>();
	}
	
	/**
	 * Shows an incident chosen from the list: run adds it to the incident overlay as ready to
	 * draw, then animates the map to it. onAnimCallback opens the dialog only after the animation
	 * ends. mIncidentObject must be set before the instance is posted.
	 */
	class DisplayIncidentRun implements Runnable {
		IncidentObject mIncidentObject;
		
		/**
		 * Runs when animateTo finishes, so the dialog is placed on the final map position. User
		 * incidents get a UgiDialog; others get an IncidentDialog in full form. The point overlay
		 * is then refreshed for the new view.
		 */
		Runnable onAnimCallback = new Runnable(){

			@Override
			public void run() {
				if (mIncidentObject.isUgi()){
						UgiDialog dialog = UgiDialog.create(mJalterenMapView);
						dialog.setIncidentObject(mIncidentObject);
						dialog.show(mJalterenMapView, mIncidentObject.getLocation());
				} else {
						IncidentDialog dialog = IncidentDialog.create(mJalterenMapView);
						dialog.setIncidentObject(mIncidentObject);
						dialog.showFull(mJalterenMapView, mIncidentObject.getLocation());	
				}
				raccOverlay.update(mJalterenMapView, true);
			}};
		
		@Override
		public void run() {
			GeoPoint gp = mIncidentObject.getLocation();
			
			IncidentOverlayItem ioi;
			if (mIncidentObject.isUgi()){
				ioi  = new UgiOverlayItem(mActivity, mIncidentObject);
			} else {
				ioi = new IncidentOverlayItem(mActivity, mIncidentObject);				
			}
			// DRAW_READY, unlike the MOVABLE status used for new user reports, marks an item that
			// only needs drawing.
			ioi.setStatus(IncidentOverlayItem.Status.DRAW_READY); 
			mIncidentItemizedOverlay.addOverlay(ioi, IncidentOverlayItem.BITSET_DEFAULT);
			// The callback passed here is what opens the dialog, so the dialog waits for the pan.
			mJalterenMapView.getController().animateTo(gp, onAnimCallback);
		}
		
	}
	
	/**
	 * Acts on mReportType, which the caller sets before posting. Positive types place a movable
	 * user incident at the current location and show a thanks toast. ACTIVITY_REQUEST_PHS_TURBO
	 * shows the traffic-wrong toast. 0 and other negative values do nothing, which is what happens
	 * when onActivityResult finds no report type extra.
	 */
	class ReportIncidentRun implements Runnable {
		int mReportType;
		GeoPoint mIncidentGeoPoint;
		/**
		 * Reused buffer that toPixels fills with the screen position of the reported point.
		 */
		Point point = new Point();
		Toast mThankYouToast;
		Toast mTrafficWrongToast; 
		
		/**
		 * Both toasts exist from construction, so removeVisableToasts can cancel them even before
		 * the first report runs.
		 */
		public ReportIncidentRun(Activity act) {
			mThankYouToast = Toast.makeText(act, Language.getString("ThanksForAlerting", act), Toast.LENGTH_SHORT);
			mThankYouToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
			mTrafficWrongToast = Toast.makeText(act, Language.getString("toast_traffic_wrong_thank_you", act), Toast.LENGTH_SHORT);
			mTrafficWrongToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
			
		}

		@Override
		public void run() {
			if (mReportType > 0) {
				// add to our map.
				mIncidentGeoPoint = myLocationOverlay.getMyLocation();
				
				// getMyLocation falls back to the last fix and then to a stored location; if all
				// are missing, nothing is added and no toast is shown.
				if (mIncidentGeoPoint != null) {
					// The map pans to the report position and refreshes the point overlay once it
					// gets there.
					mJalterenMapView.getController().animateTo(mIncidentGeoPoint, new Runnable() {
						@Override
						public void run() {
							raccOverlay.update(mJalterenMapView, true);
						}
					});

					mJalterenMapView.getProjection().toPixels(mIncidentGeoPoint, point);
					UgiOverlayItem item = new UgiOverlayItem(mActivity, mIncidentGeoPoint, mReportType);
					// MOVABLE status, and the drop animation built for this item and map, mark it
					// as a fresh user report rather than a loaded incident.
					item.setStatus(IncidentOverlayItem.Status.MOVABLE);
					mIncidentItemizedOverlay.addOverlay(item, 
							IncidentItemizedOverlay.AnimationRunnable.createAnimation(item, TrafficScreen.this.mJalterenMapView));
					
					// A new toast replaces the field each time, so removeVisableToasts cancels the
					// one that is actually on screen.
					mThankYouToast = Toast.makeText(TrafficScreen.this, Language.getString("ThanksForAlerting", TrafficScreen.this), Toast.LENGTH_SHORT);
					mThankYouToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
					mThankYouToast.show();
				}
			} else if (mReportType == ACTIVITY_REQUEST_PHS_TURBO){
				// Same replacement as above, so cancelling hits the most recent toast.
				mTrafficWrongToast = Toast.makeText(TrafficScreen.this, Language.getString("toast_traffic_wrong_thank_you", TrafficScreen.this), Toast.LENGTH_SHORT);
				mTrafficWrongToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
				mTrafficWrongToast.show();
				
			}
		}
		
		/**
		 * Called before each repost and in onPause so toasts from an earlier report don't stay on
		 * screen.
		 */
		public void removeVisableToasts(){
			mThankYouToast.cancel();
			mTrafficWrongToast.cancel();
		}
	}
	
	
	// --  Listeners
	
	final CsEvent.EventHandler mIncidentHandler = new CsEvent.EventHandler() {

		// Receives incident events from the incident overlay built with this handler. Runnables
		// are also posted to it and removed from it, so report and display actions run through it.
		public void onCsEvent(CsEvent event) {
			
			// On expired authentication no event is processed; onAuthExpired closes the screen.
			if ( event.EventStatus == CsEvent.Status.AuthExpired ) {
				// Don't process on authentication expired
				onAuthExpired();
				
			} else if ( event instanceof IncidentEvent ) {
				// This is an IncidentEvent, reload the items on the map
				IncidentEvent ie = (IncidentEvent)event;
				
				// TIMER_EXPIRED reloads the incidents for the map.
				if (ie.getEventType() == IncidentEvent.TIMER_EXPIRED) {
					// timer expired
					if (mIncidentItemizedOverlay == null) {
						TrafficDebug.LogE("TIMER_EXPIRED sent after release");
						return;
					}
					
					mIncidentItemizedOverlay.reload(mActivity, mJalterenMapView);
				} else if (ie.getEventType() == IncidentEvent.DATA_CHANGED) {
					// data changed
					if (mIncidentItemizedOverlay == null) {
						TrafficDebug.LogE("DATA_CHANGED sent after release");
						return;
					}
					
					
					// After a refresh the overlay is put back on the map only if it is missing and
					// now has items. It is appended, so it ends above overlays already in the
					// list.
					mIncidentItemizedOverlay.refresh(mActivity);		
					List<Overlay> mapOverlays = mJalterenMapView.getOverlays();
					if (!mapOverlays.contains (mIncidentItemizedOverlay)) {
						if (mIncidentItemizedOverlay.size() > 0) {
							mapOverlays.add(mIncidentItemizedOverlay);
						}
					}
					
				} else if (ie.getEventType() == IncidentEvent.SELECTED_AGI) {
					// incident selected
					if (ie.obj != null) {
						// A provider incident that was tapped; obj can be null, and then nothing
						// opens.
						IncidentObject io = (IncidentObject)ie.obj;
						onIncidentSelected(io);						
					}
				} else if (ie.getEventType() == IncidentEvent.SELECTED_UGI) {
					// user incident selected
					if (ie.obj != null) {
						IncidentObject io = (IncidentObject)ie.obj;
						// Marks whether this incident was created by the current user, by looking
						// up its id in IncidentManager.CURRENT_USER_INCIDENTS, before the dialog
						// opens.
						io.createdByUser = IncidentManager.CURRENT_USER_INCIDENTS.contains(io.id);  
						onUgiSelected(io);						
					} else {
						// A user incident event with no object yet shows a "loading" toast at the
						// top instead of a dialog.
						Toast userIncidentToast = Toast.makeText(mActivity, 
								Language.getString("toast_user_incident_is_loading", TrafficScreen.this), Toast.LENGTH_SHORT);
						userIncidentToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
						userIncidentToast.show();
					}	
				}
				// Every incident event redraws the map; expired-auth events do not reach this
				// line.
				mJalterenMapView.invalidate();
			}
		}
		
	};

	/**
	 * Handles tile events: expired authentication closes the screen. Fail and CsError are logged
	 * with the error code and message, or a placeholder when obj is null. Any other status,
	 * success included, only redraws the map.
	 */
	TrafficTileEvent.EventHandler mTrafficTileHandler = new TrafficTileEvent.EventHandler() {

		public void onCsEvent(CsEvent event) {
			
			if ( event.EventStatus == CsEvent.Status.AuthExpired ) {
				// Don't process on authentication expired
				onAuthExpired();
				
			} else {
				// Dispatch result to GUI
				if ( event.EventStatus != CsEvent.Status.Success ) {
					
					if (   event.EventStatus == CsEvent.Status.Fail
						|| event.EventStatus == CsEvent.Status.CsError ) {
						String str;
						if (event.obj == null) {
							str = " no message ";
						} else {
							str = event.obj.toString();
						}
						TrafficDebug.LogW("CS Returned Bad Status (" + event.CsErrorCode + "), " + str);
					}
				}
				mJalterenMapView.invalidate();
			}
		}

		// Tile update codes are ignored; redraws come from onCsEvent.
		@Override
		public void onTrafficTileUpdate(int tileEventCode) {
			// no-op
			
		}
		
	};
	
	/**
	 * Overlay holding at most one marker for the user's position: size is 1 when item is set and 0
	 * otherwise. populate is called after every change so the base class reads the new item
	 * through createItem.
	 */
	public class UserLocationOverlay extends ItemizedOverlay<OverlayItem> implements LocationService.GeoPointListener {
		protected OverlayItem item;
		Drawable marker = null;
		GeoPoint mLastReceivedGeoPoint;
		CustomMapView map;
		
		public UserLocationOverlay(Activity act, CustomMapView m) {
			super(null);
			map = m;
			// Bounds centered on the point: a 40x40 drawable gets bounds (-20,-20,20,20), so the
			// icon's middle sits on the location instead of its corner.
			marker = getResources().getDrawable(R.drawable.icon_currentlocation);
			marker.setBounds(-marker.getIntrinsicWidth()/2, -marker.getIntrinsicHeight()/2,
					 marker.getIntrinsicWidth()/2, marker.getIntrinsicHeight()/2);

			populate();
		}
		
		public void setOverlay(OverlayItem overlay)
		{
			item = overlay;
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return item;
		}

		public int size()
		{
			return (item == null) ? 0 : 1;
		}
		
		public void clear() {
			item = null;
			populate();
		}
		
		public void update(GeoPoint point) {
			item = new OverlayItem(point, "", "");
			item.setMarker(marker);
			populate();
		}
		
		/**
		 * A null Location is ignored and the old marker stays. Degrees are scaled by 1e6 and
		 * truncated to the integer microdegrees GeoPoint needs, e.g. 2.5 becomes 2500000.
		 */
		public void update(Location loc) {
			if (loc != null) {
				item =  new OverlayItem(new GeoPoint((int)(loc.getLatitude() * 1000000), (int)(loc.getLongitude() * 1000000)), "", "");
				item.setMarker(marker);
				populate();
			}
		}

		/**
		 * Opens the user-location dialog for the single item; if creating or showing it throws,
		 * the trace is printed and the tap is reported as not handled.
		 */
		protected boolean onTap(int i) {
			boolean ret = false;
			try {
				UserLocationDialog dialog = UserLocationDialog.create(map);
				dialog.show(map, item, raccOverlay);
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ret;
		}
		
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow){
		    super.draw(canvas, mapView, false);
		}

		@Override
		public void onGeoPointReceived(GeoPoint geoPoint) {
			mLastReceivedGeoPoint = geoPoint;
			
			CsDataStore.getInstance().setRegion(mLastReceivedGeoPoint.getLongitudeE6());
			
			if (mMapConfigData.mFollowMeEnabled) {
		        mJalterenMapView.getController().animateTo (mLastReceivedGeoPoint, new Runnable(){
	                public void run() {
	                    raccOverlay.update(mJalterenMapView, true);
		            }});
			}
			
		}
		
		public GeoPoint getCurrentGeoPoint() {
			return mLastReceivedGeoPoint;
		}
	}
	/**
	 * Created with the activity on the main thread; timer tasks post through it so panel hiding
	 * runs on the UI thread.
	 */
	Handler handler = new Handler();
	
	/**
	 * Location overlay used on the map: it draws its own marker bitmap over the default drawing,
	 * follows the user while follow-me is on, and getMyLocation falls back when there is no live
	 * fix.
	 */
	public class RaccMyLocationOverlay extends MyLocationOverlay {
	    Bitmap marker;
	    
		public RaccMyLocationOverlay(Context c, MapView map) {
			super(c, map);
			marker = BitmapFactory.decodeResource(c.getResources(), R.drawable.icon_currentlocation);
		}
		
	    @Override
	    public void onLocationChanged(Location location) {
	    	// Null locations are ignored.
	    	if (location != null) {
				super.onLocationChanged(location);
				
				try {
					// The region is set from the longitude in microdegrees; e.g. 2.185 degrees
					// gives 2185000.
					CsDataStore.getInstance().setRegion((int)(location.getLongitude() * 1E6));
					// Follow the user when follow-me is enabled
					if (mMapConfigData.mFollowMeEnabled) {
						mJalterenMapView.getController().animateTo(Utils.getGeoPoint(location), new Runnable(){
			                public void run() {
			                    raccOverlay.update(mJalterenMapView, true);
				            }});
					}
				} catch (Exception e){
					e.printStackTrace();	
				}
	    	}

	    }
	    
		@Override
		protected void drawMyLocation(Canvas canvas, MapView mapView, 
				Location lastFix, GeoPoint myLocation, long when) {
			super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
			
			try {
				Point myLocationPoint = new Point();
				mapView.getProjection().toPixels(myLocation, myLocationPoint);
				// Draws the bitmap centered on the projected point: a 48-pixel marker at (100,200)
				// is drawn from (76,176).
				canvas.drawBitmap(marker, myLocationPoint.x - marker.getWidth() / 2, myLocationPoint.y - marker.getHeight() / 2, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * Tries in order: the base overlay's location, a point from the last fix, then the
		 * location saved in user preferences. Returns null and logs an error when none exist.
		 * Callers such as the report run, hasGPS and getBanner rely on this null.
		 */
		public GeoPoint getMyLocation() {
			GeoPoint myLocation = super.getMyLocation();

			if(myLocation == null) {
				final Location lastFix = getLastFix();
				
				if (lastFix != null) {
					myLocation = GeoUtils.createGeoPoint(lastFix.getLatitude(), lastFix.getLongitude()); 
				}
				else if(UserPreferences.hasKnownLocation()) {
					myLocation = UserPreferences.getCurrentLocationAsGeoPoint();
				}
				else {
					Log.e(TAG, "Could not get current location");
				}
			}

			return myLocation;
		}
		
        @Override
        public boolean dispatchTap() {
        	super.dispatchTap();
			boolean ret = false;
			try {
				GeoPoint point = getMyLocation();
				OverlayItem item = new OverlayItem(point, "", "");
				UserLocationDialog dialog = UserLocationDialog.create(mJalterenMapView);
				dialog.show(mJalterenMapView, item, raccOverlay);
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ret;
        }
		
	};
	/**
	 * Point overlay built in onCreate, refreshed on pans, zooms, layer toggles and language
	 * changes, and set to null in onDestroy.
	 */
	RaccOverlay raccOverlay;
	RaccMyLocationOverlay myLocationOverlay;
	/**
	 * Dimming view shown while a panel is open and hidden when panels close or the map is touched.
	 */
	View shadow;
	Button center;
	/**
	 * Static, so it survives activity recreation. loginUser sets it; showBanner clears it when the
	 * banner layout exists; while it is true onResume does not request a banner.
	 */
	static boolean isGettingBannerForLogin = false;
	
	/**
	 * Order matters: the center button is looked up before loadInitialState, which styles it and
	 * sets its listener. The map view is needed by every overlay. The panel views are found after
	 * the map touch listener is set, but that listener only reads them when a touch arrives. The
	 * first-login dialog, the advice dialog and the vote prompt come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main_free);
	    
		// Starts with the Europe server region; location and pan callbacks later set the region
		// from longitude.
		CsDataStore.getInstance().setRegion(CsDataStore.ServerRegion.Europe);

		inflater = this.getLayoutInflater();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen density converts the dp sizes used for the panels into pixels.
		density = dm.density;
		mActivity = this;
		mIncidentRun = new ReportIncidentRun(mActivity);
	    mJalterenMapView = (CustomMapView)findViewById(R.id.map_view);
	    mJalterenMapView.setEnabled(true);
	    mJalterenMapView.setClickable(true);
	    mJalterenMapView.setLongClickable(true);	  
	    center = (Button)findViewById(R.id.center);
	    shadow = findViewById(R.id.shadow);
	    // Any touch on the map hides the dimming view and fades out whichever panels are visible.
	    mJalterenMapView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//Hide shadow, layers and reports
				shadow.setVisibility(View.GONE);
				if (layersShape.getVisibility() == View.VISIBLE) {
					animate(layersShape, 1, 0, true);
				}
				if (reportShape.getVisibility() == View.VISIBLE) {
					animate(reportShape, 1, 0, true);
				}
				if (trafficShape.getVisibility() == View.VISIBLE) {
					animate(trafficShapeAnimation, 1, 0, true);
					animate(trafficShape, 1, 0, true);
					updateTrafficIcon();
				}
				if (configurationShape.getVisibility() == View.VISIBLE) {
					
					animate(configurationShape, 1, 0, true);
				}
				
				// Returns false so the touch still reaches the map for panning and taps.
				return false;
			}
	    	
	    });
	    LinearLayout layout = (LinearLayout) findViewById(R.id.layout_zoom);
	    View zoomControls = mJalterenMapView.getZoomControls();
	    // The map's zoom controls are moved into the layout's zoom container instead of drawing
	    // over the map.
	    layout.addView(zoomControls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    mJalterenMapView.displayZoomControls(true);
    
	    mMapIconViewer.create(this);

	    mTrafficTileOverlay = new TrafficTileOverlay(new TrafficTileManager(this, mTrafficTileHandler));
	    myLocationOverlay =  new RaccMyLocationOverlay(this, mJalterenMapView);
	    // Needs the handlers and the tile overlay above; it creates the incident overlay, timeline
	    // hookup and button listeners.
	    loadInitialState();
	    
	    raccOverlay = new RaccOverlay(this, mJalterenMapView);
	    layersShape = (LinearLayout)findViewById(R.id.shape_layers);
	    reportShape = (LinearLayout)findViewById(R.id.shape_report);
	    trafficShape = findViewById(R.id.shape_traffic);
	    trafficShapeAnimation = findViewById(R.id.shape_traffic_animation);
	    configurationShape = (LinearLayout)findViewById(R.id.shape_configuration);
	    showLoginFirstTime();
	    
	    /*
	     * Show advice every 10 launches
	     */
	    if (Configuration.getShowAdvice(this)) {
	    	// The advice dialog shows when the stored count is a multiple of 10, e.g. 0, 10 or 20,
	    	// and the count is raised by one on each launch while the flag is on.
	    	int count = Configuration.getAdviceCount(this);
	    	
	    	if (count % 10 == 0) {
			    synchronized (mutex_dialog) { 
			    	// Showing the advice clears its flag, so later launches skip this whole block
			    	// while it stays false.
			    	Configuration.setShowAdvice(this, false);
			    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    	builder.setMessage(Language.getString("advice", this))
			    	       .setCancelable(true)
			    	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int id) {
				        		   dialog.cancel();
			    	           }
			    	       });
			        builder.create().show();
			        UserPreferences.setHasLaunched();
			    }
	    	}
	    	
	    	Configuration.setAdviceCount(this, count + 1);
	    }
	    
	    UserPreferences.setHasLaunched();
	    
	    if (Configuration.getShowVote(this)) {
	    	int count = Configuration.getLaunchCount(this);
	    	
	    	// The vote prompt shows when the count modulo 10 is 2, e.g. launch counts 2, 12 and
	    	// 22. Accepting opens the store listing and turns the prompt off for good; cancelling
	    	// leaves it on for the next cycle.
	    	if (count % 10 == 2) {
			    synchronized (mutex_dialog) { 
			    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    	builder.setMessage(Language.getString("please_vote", this))
			    	       .setCancelable(true)
			    	       .setPositiveButton(Language.getString("accept", this), new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int id) {
			    				   Intent intent = new Intent(Intent.ACTION_VIEW, 
			  					         Uri.parse("market://details?id=com.belsanex.racc"));
			    				   startActivity(intent);
			    				   Configuration.setShowVote(TrafficScreen.this, false);
				        		   dialog.cancel();
			    	           }
			    	       })
			    	       .setNegativeButton(Language.getString("cancel", this), new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int id) {
			    	                dialog.cancel();
			    	           }
			    	       });
			        builder.create().show();
			    }
	    	}
	    	
	    	Configuration.setLaunchCount(this, count + 1);
	    }
	}
	
	LayoutInflater inflater;
	float density = 0;
	LinearLayout layersShape;
	LinearLayout reportShape;
	View trafficShape;
	View trafficShapeAnimation;
	LinearLayout configurationShape;
	
	/**
	 * Shown only while the stored first-login flag is set. "Yes" opens the login panel and "No"
	 * opens an information dialog; both clear the flag. Leaving the dialog without a button keeps
	 * the flag, so it shows again next launch.
	 */
	@SuppressLint("NewApi")
	private void showLoginFirstTime() {
    	if (Configuration.getShowDialogLogin(this)) {
		    synchronized (mutex_dialog) { 
    			mutex_dialog = false;
			    LayoutInflater inflater = getLayoutInflater();
			    final View layout = inflater.inflate(R.layout.dialog_socio_bold, null);
			    final Dialog builder = new Dialog(this);
			    builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    // Alpha 14 of 255 leaves the window background almost fully transparent around the
			    // custom layout.
			    builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(14, 0, 0, 0)));
    			builder.setContentView(layout); 
			    TextView mensaje = (TextView)layout.findViewById(R.id.textViewTitle);
			    mensaje.setTypeface(null, Typeface.BOLD);
			    mensaje.setText(Language.getString("eressocio", getApplicationContext()));
			    Button b_si = (Button)layout.findViewById(R.id.buttonYes);
			    b_si.setText(Language.getString("yes", this));
			    b_si.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
			    		builder.dismiss();
			    		showLoginShape(true);
						Configuration.setShowDialogLogin(getApplicationContext(), false);
					}
				});
			    Button b_no = (Button)layout.findViewById(R.id.buttonNo);
			    b_no.setText(Language.getString("no", this));
			    b_no.setOnClickListener(new View.OnClickListener() {
			     public void onClick(View v) {
			    	 builder.dismiss();
						Configuration.setShowDialogLogin(getApplicationContext(), false);
			    	 showRememberLoginDialog();
			     }
			    });
			    builder.show();
		    }
    	}
    }
	
	/**
	 * Information dialog for users who said they are not members; its text is rendered as HTML and
	 * the single button only dismisses it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showRememberLoginDialog() {
	    synchronized (mutex_dialog) { 
	    	mutex_dialog = false;
		    LayoutInflater inflater = getLayoutInflater();
		    final View layout = inflater.inflate(R.layout.dialog_text, null);
		    final Dialog builder = new Dialog(this);
		    builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(14, 0, 0, 0)));
		    builder.setContentView(layout); 
		    TextView mensaje = (TextView)layout.findViewById(R.id.textViewText);
		    mensaje.setText(Html.fromHtml(Language.getString("dialognosocio", getApplicationContext())));
		    Button b_continue = (Button)layout.findViewById(R.id.buttonContinue);
		    b_continue.setText(Language.getString("continue", this));
		    b_continue.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		    		builder.dismiss();
				}
			});
		    builder.show();
	    }
    }
	
	/**
	 * A null bundle is ignored. When follow-me is off the map is recentered on the saved center;
	 * otherwise onResume centers on the user's location.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			super.onRestoreInstanceState(savedInstanceState);
			
			if (!UserPreferences.getFollowMeOnMap()) {
				MapController mapController = mJalterenMapView.getController();
				
				if (savedInstanceState.containsKey(BUNDLE_KEY_MAP_CENTER_LOCATION)) {
					Location mapCenter = (Location)savedInstanceState.getParcelable(BUNDLE_KEY_MAP_CENTER_LOCATION);
					
					if (mapCenter != null) {
						GeoPoint mapCenterGeoPoint = GeoUtils.createGeoPoint(mapCenter.getLatitude(), mapCenter.getLongitude()); 
						mapController.setCenter(mapCenterGeoPoint);
					}
				}
			}
		}
	}
		
	/**
	 * Pairs with onStop: the tile manager is started and the incident overlay started and reloaded
	 * each time the screen becomes visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		
		mTrafficTileOverlay.getTileManager().start();
		mIncidentItemizedOverlay.start();
		mIncidentItemizedOverlay.reload(mActivity, mJalterenMapView);
	}

	/**
	 * Stacking order decides drawing order: tile overlay inserted at index 0 at the bottom, then
	 * incidents, the point overlay, and the location overlay on top. onPause removes all four, so
	 * each resume adds them exactly once.
	 */
	@Override
	public void onResume() { 
	    super.onResume();
	    
	    shadow.setVisibility(View.GONE);

	    mJalterenMapView.getOverlays().add(0, mTrafficTileOverlay);
	    mJalterenMapView.getOverlays().add(mIncidentItemizedOverlay);
	    
	    // The point overlay is populated before it is added to the map.
	    raccOverlay.Populate();
	    
	    mJalterenMapView.getOverlays().add(raccOverlay);
	    myLocationOverlay.enableMyLocation();
	    mJalterenMapView.getOverlays().add(myLocationOverlay);
	    mJalterenMapView.postInvalidate();
	    mJalterenMapView.preLoad();
	    
	    //Customize map controls
        mJalterenMapView.setOnLongClickListener(mIncidentItemizedOverlay);
        mJalterenMapView.setMapChangeListener(this);
        // onPause() paused the incidents; after onStart() this does nothing
        mIncidentItemizedOverlay.start();

		mMapIconViewer.resume();
        
		// Recenters on the user when follow-me is on and a location is known; the zoom is reset to
		// 16 on every resume either way.
		GeoPoint newLocation = myLocationOverlay.getMyLocation();
		if (mMapConfigData.mFollowMeEnabled && newLocation != null) {
			mJalterenMapView.getController().setCenter(newLocation);
		}
		mJalterenMapView.getController().setZoom(16);

		updateTrafficIcon();
		
		setTexts();
		animateMenu();
		
		raccOverlay.update(mJalterenMapView, false);
		mJalterenMapView.postInvalidate();
		
		checkIfIsInBarcelona();
		// Passing true means that if the location dialog is dismissed with "accept", the map zooms
		// out and moves to a fixed point.
		checkGPS(true);
		
		// Banners are fetched only in portrait and not while a login-driven banner request is
		// pending.
		if (this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT 
				&& !isGettingBannerForLogin) {
			getBanner();
		}
	}
	
	/**
	 * Stores the map center and forecast time, plus the user's location when one is known.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// If you update what we save, remember to also update onRestoreInstanceState
		Location currentMapCenterLoc = Utility.createLocation(mJalterenMapView.getMapCenter());
		outState.putParcelable(BUNDLE_KEY_MAP_CENTER_LOCATION, currentMapCenterLoc);
		outState.putLong(BUNDLE_KEY_FORECASTING, mJalterenMapView.getForecastTime());
		
		final GeoPoint currentGeoPoint = myLocationOverlay.getMyLocation();
		if (currentGeoPoint != null) {
			Location currentLoc = Utility.createLocation(currentGeoPoint);
			outState.putParcelable(BUNDLE_KEY_USER_LOCATION, currentLoc);
		}
		
		super.onSaveInstanceState(outState);
	}	


	/**
	 * Undoes onResume: pending report and display runnables and their toasts are cancelled, the
	 * map center is saved as degrees, overlays are removed, location updates stop, the auto-hide
	 * timer is cancelled, open panels are hidden at once without animation and any map dialogs are
	 * released.
	 */
	@Override 
	public void onPause() {
		System.gc();
		
		mIncidentRun.removeVisableToasts();
		mIncidentHandler.removeCallbacks(mDisplayIncidentRun);
		mIncidentHandler.removeCallbacks(mIncidentRun);
	    
		// Microdegrees divided by 1e6: 41386799 becomes 41.386799.
		Globals.sMapCenterLatitude = mJalterenMapView.getMapCenter().getLatitudeE6() / 1e6;
		Globals.sMapCenterLongitude= mJalterenMapView.getMapCenter().getLongitudeE6() / 1e6;
		

		mJalterenMapView.getOverlays().remove(mTrafficTileOverlay);
	    mJalterenMapView.getOverlays().remove(mIncidentItemizedOverlay);
	    mJalterenMapView.getOverlays().remove(raccOverlay);
	    mJalterenMapView.getOverlays().remove(myLocationOverlay);
	    myLocationOverlay.disableMyLocation();
	    mJalterenMapView.postInvalidate();

	    mMapIconViewer.pause();
	    
	    mJalterenMapView.removeAllMapChangeListeners();
	    // Clears every child view of the map view.
	    mJalterenMapView.removeAllViews();
	    
        mIncidentItemizedOverlay.pause();
        if(animationTimer != null){
        	animationTimer.cancel();
        }
        
        if (reportShape.getVisibility() == View.VISIBLE) {
        	reportShape.setVisibility(View.GONE);
        }
        if (layersShape.getVisibility() == View.VISIBLE) {
        	layersShape.setVisibility(View.GONE);
        }
        if (trafficShape.getVisibility() == View.VISIBLE) {
        	trafficShapeAnimation.setVisibility(View.GONE);
        	trafficShape.setVisibility(View.GONE);
        }
        if (configurationShape.getVisibility() == View.VISIBLE) {
        	configurationShape.setVisibility(View.GONE);
        }
        ItemDialog.releasePreviousFromMap(mJalterenMapView);
        UserLocationDialog.releasePreviousFromMap(mJalterenMapView);
        raccOverlay.onPause();
        RaccItem.clearIcons();
        // Dialog release failures are only printed so the rest of the pause still runs.
        try {
        	IncidentDialog.release(mJalterenMapView);
        	UgiDialog.release(mJalterenMapView);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
	    super.onPause();
	}
	
	
	/**
	 * Pairs with onStart: ends the analytics session, stops the tile manager and pauses the
	 * incident overlay.
	 */
	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		TrafficDebug.LogLineNumber();
		mTrafficTileOverlay.getTileManager().stop();
		mIncidentItemizedOverlay.pause();

		super.onStop();
	}


	/**
	 * The timeline handler is cleared first so a late forecast message can't reach fields nulled
	 * below. Overlays are released and dropped, then after super.onDestroy the map internals are
	 * cleared and drawables unbound from the root view.
	 */
	@Override
	public void onDestroy() {
		mMapIconViewer.destroy();
		
		mTimeLine.setHandler(null);
		
		mIncidentItemizedOverlay.release();
		mIncidentItemizedOverlay = null;
		mTrafficTileOverlay = null;
		raccOverlay = null;
		myLocationOverlay = null;
		
		super.onDestroy();
		destroyMap();
	    Utility.unbindDrawables(findViewById(R.id.wrap));
		System.gc();			
	}
	
	/**
	 * Uses reflection to null private fields of the map activity and map view. All lookups share
	 * one try block, so the first missing field or access failure prints a trace and the fields
	 * after it keep their values.
	 */
	private void destroyMap() {
		try {
			Field field = MapActivity.class.getDeclaredField("mMap");
			AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
			field.set(this, null);
			
			field = MapView.class.getDeclaredField("mMap");
			AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
			field.set(mJalterenMapView, null);
			
			field = MapView.class.getDeclaredField("mConverter");
			AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
			field.set(mJalterenMapView, null);
			
			field = MapView.class.getDeclaredField("mController");
			AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
			field.set(mJalterenMapView, null);
			
			field = MapView.class.getDeclaredField("mZoomHelper");
			AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
			field.set(mJalterenMapView, null);
			
			// The context inside the config object is nulled before the config field itself; a
			// null config is left alone.
			field = MapActivity.class.getDeclaredField("mConfig");
			field.setAccessible(true);
			Object config = field.get(this);
			if (config != null) {
				Field contextField = config.getClass().getDeclaredField("context");
				contextField.setAccessible(true);
				contextField.set(config, null);
				field.set(this, null);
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
	 * Hands the live MapConfigData to the next instance, which picks it up in loadInitialState.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
        return mMapConfigData;
    	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returning false means no options menu is shown.
	    return false;  
	}
	
    @Override  
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent outputIntent) {  
    	// Only RESULT_OK results are handled; cancelled screens change nothing.
    	if (resultCode == Activity.RESULT_OK) {
	        if (requestCode == ActivityRequest.RequestCode.REQUEST_CREATE_USER_INCIDENT.code()){
	            mIncidentRun.removeVisableToasts();
	            mIncidentHandler.removeCallbacks(mIncidentRun);
	            // The report type comes from the result extra with default 0, and 0 makes
	            // ReportIncidentRun do nothing.
	            mIncidentRun.mReportType = outputIntent.getIntExtra("ReportIncidentActivity", 0);
	            mIncidentHandler.post(mIncidentRun);
	        } 

	        else if (requestCode == ActivityRequest.RequestCode.REQUEST_SELECT_INCIDENT.code()) {
	            onActivityResultForIncidentList( outputIntent);
	        } 
	    }
    }
    
    /** Allows for subclasses to set own activity result handler */
    protected void onActivityResultForIncidentList ( Intent outputIntent) {
    	mIncidentHandler.removeCallbacks(mDisplayIncidentRun);
    	if (outputIntent.hasExtra("jalteren_parcel_incident")) {
    		Incident incident = (Incident) outputIntent.getParcelableExtra("jalteren_parcel_incident");
    		mDisplayIncidentRun.mIncidentObject = Incident.convertToIncidentObject(incident);
    		// The incident id is cast to int for the lookup in the user incident id collection.
    		mDisplayIncidentRun.mIncidentObject.createdByUser = IncidentManager.CURRENT_USER_INCIDENTS.contains((int)incident.id);
    		mIncidentHandler.post(mDisplayIncidentRun);
    	}
    }
    @Override
	public void onUserInteraction(){
		// Any user interaction is passed to the icon viewer's animation.
		this.mMapIconViewer.animateUserInteraction();
	}
    
    /**
     * Fades the bottom buttons in one after another: each lasts 300 ms and starts at 100, 300,
     * 500, 700 and 900 ms. The assistance button and top banner share one 500 ms fade starting at
     * 300 ms.
     */
    public void animateMenu(){
	    
	    Button center = (Button)findViewById(R.id.center);
	    Button layers = (Button)findViewById(R.id.layers);
	    Button traffic = (Button)findViewById(R.id.traffic);
	    Button report = (Button)findViewById(R.id.report);
	    Button configure = (Button)findViewById(R.id.configure);
	    View assistence = findViewById(R.id.assistence);
	    View icon = findViewById(R.id.banner_top);
	    
	    Animation a2 = new AlphaAnimation(0.0f, 1.0f);
	    a2.setDuration(300);
	    a2.setStartOffset(100);
	    center.startAnimation(a2);
		
	    Animation a1 = new AlphaAnimation(0.0f, 1.0f);
	    a1.setDuration(300);
	    a1.setStartOffset(300);
	    layers.startAnimation(a1);
		
	    Animation a3 = new AlphaAnimation(0.0f, 1.0f);
	    a3.setDuration(300);
	    a3.setStartOffset(500);
	    traffic.startAnimation(a3);
		
	    Animation a4 = new AlphaAnimation(0.0f, 1.0f);
	    a4.setDuration(300);
	    a4.setStartOffset(700);
	    report.startAnimation(a4);
		
	    Animation a5 = new AlphaAnimation(0.0f, 1.0f);
	    a5.setDuration(300);
	    a5.setStartOffset(900);
	    configure.startAnimation(a5);
	    
	    Animation a11 = new AlphaAnimation(0.0f, 1.0f);
	    a11.setDuration(500);
	    a11.setStartOffset(300);
	    assistence.startAnimation(a11);
	    icon.startAnimation(a11);

    }
    
    /**
     * Sets up four layer toggles: radars, gas stations, cameras and parkings. Each check image
     * starts hidden when its static RaccOverlay flag is off, and its visibility is what a click
     * reads as the current state.
     */
    public void loadLayersActions(final View shape){
    	((TextView)shape.findViewById(R.id.checktext3)).setText(Language.getString("radars", this));
    	((TextView)shape.findViewById(R.id.checktext4)).setText(Language.getString("gas", this));
    	((TextView)shape.findViewById(R.id.checktext5)).setText(Language.getString("cameras", this));
    	((TextView)shape.findViewById(R.id.checktext6)).setText(Language.getString("parkings", this));

    	View lay = shape.findViewById(R.id.layout3);
    	if (!RaccOverlay.showRadars) {
    		shape.findViewById(R.id.check3).setVisibility(View.INVISIBLE);
    	}
    	lay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageView iv = (ImageView)shape.findViewById(R.id.check3);
				// A click flips the check, the static flag and the stored setting together and
				// sends an analytics event with 1 for on and 0 for off. Open map dialogs are
				// released and the point overlay refreshed so hidden layers disappear.
				if(iv.getVisibility() == View.VISIBLE){
					iv.setVisibility(View.INVISIBLE);
					RaccOverlay.showRadars = false;
					RaccApplication.sendAnalyticsEvent("ENABLED_SERVICES", "services_press", "radares", 0L);
					Configuration.setRadars(TrafficScreen.this, false);
				} else{
					iv.setVisibility(View.VISIBLE);
					RaccOverlay.showRadars = true;
					RaccApplication.sendAnalyticsEvent("ENABLED_SERVICES", "services_press", "radares", 1L);
					Configuration.setRadars(TrafficScreen.this, true);
				}
				ItemDialog.releasePreviousFromMap(mJalterenMapView);
				UserLocationDialog.releasePreviousFromMap(mJalterenMapView);
				raccOverlay.update(mJalterenMapView, false);
				updateLayerIcon();
				
				// Restarts the single shared auto-hide timer: the old one is cancelled and the
				// layers panel fades out 5 seconds after the last toggle. The task runs on the
				// timer thread and posts the UI work through handler.
				if(animationTimer != null){
					animationTimer.cancel();
				}
			    animationTimer = new Timer();
			    animationTimer.schedule(new TimerTask() {
		            @Override
		            public void run() {
		                handler.post(new Runnable() {
		                    public void run() {
			        		    animate(layersShape, 1, 0, true);
			        		    shadow.setVisibility(View.GONE);
		                    }
		                });
		            }
		        }, 5000);
			}
    	});
    	
    	lay = shape.findViewById(R.id.layout4);
    	if (!RaccOverlay.showGas) {
    		shape.findViewById(R.id.check4).setVisibility(View.INVISIBLE);
    	}
    	lay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageView iv = (ImageView)shape.findViewById(R.id.check4);
				if(iv.getVisibility() == View.VISIBLE){
					iv.setVisibility(View.INVISIBLE);
					// Same toggle pattern as radars, for the gas-station flag and setting.
					RaccOverlay.showGas = false;
					RaccApplication.sendAnalyticsEvent("ENABLED_SERVICES", "services_press", "gasolineras", 0L);
					Configuration.setGas(TrafficScreen.this, false);
				} else{
					iv.setVisibility(View.VISIBLE);
					RaccOverlay.showGas = true;
					RaccApplication.sendAnalyticsEvent("ENABLED_SERVICES", "services_press", "gasolineras", 1L);
					Configuration.setGas(TrafficScreen.this, true);
				}
				ItemDialog.releasePreviousFromMap(mJalterenMapView);
				UserLocationDialog.releasePreviousFromMap(mJalterenMapView);
				raccOverlay.update(mJalterenMapView, false);
				updateLayerIcon();
				
				if(animationTimer != null){
					animationTimer.cancel();
				}
			    animationTimer = new Timer();
			    animationTimer.schedule(new TimerTask() {
		            @Override
		            public void run() {
		                handler.post(new Runnable() {
		                    public void run() {
			        		    animate(layersShape, 1, 0, true);
			        		    shadow.setVisibility(View.GONE);
		                    }
		                });
		            }
		        }, 5000);
			}
    	});
    	
    	lay = shape.findViewById(R.id.layout5);
    	if (!RaccOverlay.showCameras) {
    		shape.findViewById(R.id.check5).setVisibility(View.INVISIBLE);
    	}
    	lay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageView iv = (ImageView)shape.findViewById(R.id.check5);
				if(iv.getVisibility() == View.VISIBLE){
					iv.setVisibility(View.INVISIBLE);
					// Same toggle pattern, for the camera flag and setting.
					RaccOverlay.showCameras = false;
					RaccApplication.sendAnalyticsEvent("ENABLED_SERVICES", "services_press", "camaras", 0L);
					Configuration.setCameras(TrafficScreen.this, false);
				} else{
					iv.setVisibility(View.VISIBLE);
					RaccOverlay.showCameras = true;
					RaccApplication.sendAnalyticsEvent("ENABLED_SERVICES", "services_press", "camaras", 1L);
					Configuration.setCameras(TrafficScreen.this, true);
				}
				ItemDialog.releasePreviousFromMap(mJalterenMapView);
				UserLocationDialog.releasePreviousFromMap(mJalterenMapView);
				raccOverlay.update(mJalterenMapView, false);
				updateLayerIcon();
				
				if(animationTimer != null){
					animationTimer.cancel();
				}
			    animationTimer = new Timer();
			    animationTimer.schedule(new TimerTask() {
		            @Override
		            public void run() {
		                handler.post(new Runnable() {
		                    public void run() {
			        		    animate(layersShape, 1, 0, true);
			        		    shadow.setVisibility(View.GONE);
		                    }
		                });
		            }
		        }, 5000);
			}
    	});
    	
    	lay = shape.findViewById(R.id.layout6);
    	if (!RaccOverlay.showParkings) {
    		shape.findViewById(R.id.check6).setVisibility(View.INVISIBLE);
    	}
    	lay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageView iv = (ImageView)shape.findViewById(R.id.check6);
				if(iv.getVisibility() == View.VISIBLE){
					iv.setVisibility(View.INVISIBLE);
					// Same toggle pattern, for the parking flag and setting.
					RaccOverlay.showParkings = false;
					RaccApplication.sendAnalyticsEvent("ENABLED_SERVICES", "services_press", "parkings", 0L);
					Configuration.setParkings(TrafficScreen.this, false);
				} else{
					iv.setVisibility(View.VISIBLE);
					RaccOverlay.showParkings = true;
					RaccApplication.sendAnalyticsEvent("ENABLED_SERVICES", "services_press", "parkings", 1L);
					Configuration.setParkings(TrafficScreen.this, true);
				}
				ItemDialog.releasePreviousFromMap(mJalterenMapView);
				UserLocationDialog.releasePreviousFromMap(mJalterenMapView);
				raccOverlay.update(mJalterenMapView, false);
				updateLayerIcon();
				
				if(animationTimer != null){
					animationTimer.cancel();
				}
			    animationTimer = new Timer();
			    animationTimer.schedule(new TimerTask() {
		            @Override
		            public void run() {
		                handler.post(new Runnable() {
		                    public void run() {
			        		    animate(layersShape, 1, 0, true);
			        		    shadow.setVisibility(View.GONE);
		                    }
		                });
		            }
		        }, 5000);
			}
    	});
    }
    
    /**
     * Fills and wires the configuration panel: keep-screen-on and community-content checks, and
     * buttons for profile, help, share, legend and language. Help, legend and language open
     * full-screen popups inside optionsLayout over the panel.
     */
    public void loadConfigurationActions(final View shape){
    	((TextView)shape.findViewById(R.id.check_on_text)).setText(Language.getString("wakeup", this));
    	((TextView)shape.findViewById(R.id.check_community_text)).setText(Language.getString("community_content", this));
    	((Button)shape.findViewById(R.id.help)).setText(Language.getString("help", this));
    	((Button)shape.findViewById(R.id.share)).setText(Language.getString("share", this));
    	((Button)shape.findViewById(R.id.legend)).setText(Language.getString("legend_title", this));
    	((Button)shape.findViewById(R.id.language)).setText(Language.getString("language", this));
    	((Button)shape.findViewById(R.id.alertas)).setText(Language.getString("alertas", this));
    	((Button)shape.findViewById(R.id.perfil)).setText(Language.getString("perfil", this));
    	
    	final ImageView onCheck = (ImageView)shape.findViewById(R.id.check_on);
    	if (UserPreferences.getApplicationStaysOpen()) {

    		onCheck.setVisibility(View.VISIBLE);
    	} else {
    		onCheck.setVisibility(View.INVISIBLE);
    	}
    	
    	View on = shape.findViewById(R.id.layouton);
    	on.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		    	// The check is set from the old value before the preference is flipped; the screen
		    	// then stays on or not according to the new value.
		    	if (!UserPreferences.getApplicationStaysOpen()) {
		    		onCheck.setVisibility(View.VISIBLE);
		    	} else {
		    		onCheck.setVisibility(View.INVISIBLE);
		    	}
				UserPreferences.setApplicationStaysOpen(!UserPreferences.getApplicationStaysOpen());
				Utils.keepScreenOn(UserPreferences.getApplicationStaysOpen(), TrafficScreen.this);
			}
		});
    	
    	final ImageView communityCheck = (ImageView)shape.findViewById(R.id.check_community);
    	if (UserPreferences.getShowUGIFlags()) {

    		communityCheck.setVisibility(View.VISIBLE);
    	} else {
    		communityCheck.setVisibility(View.INVISIBLE);
    	}
    	
    	View community = shape.findViewById(R.id.layoutcommunity);
    	community.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		    	// Same old-value check as above, for showing user incident flags.
		    	if (!UserPreferences.getShowUGIFlags()) {		    		
		    		communityCheck.setVisibility(View.VISIBLE);
		    	} else {
		    		communityCheck.setVisibility(View.INVISIBLE);
		    	}
		    	
		    	UserPreferences.setShowUGIFlags(!UserPreferences.getShowUGIFlags());
		    	
		        // Recreate the incident overlay so the new setting applies
		        mJalterenMapView.getOverlays().remove(mIncidentItemizedOverlay);
			    mIncidentItemizedOverlay.pause();
				mIncidentItemizedOverlay.release();
		    	mIncidentItemizedOverlay = new IncidentItemizedOverlay(TrafficScreen.this, mIncidentHandler);
		    	mIncidentItemizedOverlay.start();
		        mJalterenMapView.getOverlays().add(1, mIncidentItemizedOverlay);
		        mJalterenMapView.setOnLongClickListener(mIncidentItemizedOverlay);
			}
		});
    	
    	// Shared full-screen container for the help, legend and language popups; a touch or the
    	// back key empties it and fades the configuration panel back in.
    	final RelativeLayout optionsLayout = (RelativeLayout)findViewById(R.id.options_layout);
    	
    	Button perfil = (Button)shape.findViewById(R.id.perfil);
    	perfil.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				RaccApplication.sendAnalyticsEvent("VIEW_SECTION", "section_press", "configuracion_perfil", null);
				showLoginShape(true);
			}
		});
    	
    	Button help = (Button)shape.findViewById(R.id.help);
    	help.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				RaccApplication.sendAnalyticsEvent("VIEW_SECTION", "section_press", "configuracion_ayuda", null);
				final View helpPopup = inflater.inflate(R.layout.configuration_help_popup, null);
				helpPopup.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
				// The configuration panel fades out with clear set to false, so its content is
				// still there when the popup closes and fades it back in.
				optionsLayout.removeAllViews();
				optionsLayout.addView(helpPopup);
				optionsLayout.setVisibility(View.VISIBLE);
				optionsLayout.setBackgroundColor(0x22000000);
				optionsLayout.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						optionsLayout.setVisibility(View.GONE);
				        optionsLayout.removeAllViews();
				        optionsLayout.setOnTouchListener(null);
						animate(configurationShape, 0, 1, true);
						return true;
					}
				});
				
				ImageView imhelp = (ImageView)helpPopup.findViewById(R.id.help_image);
				Resources res = getResources(); 
		    	// The help image is found by name from the language suffix, e.g. "_ca" gives
		    	// "help_ca".
		    	imhelp.setImageResource(Utils.getResourceIdentifier("help" + Configuration.getLanguage(TrafficScreen.this), "drawable", res));
		    	
				animate(configurationShape, 1, 0, false);
			}
		});
    	
    	Button share = (Button)shape.findViewById(R.id.share);
    	share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RaccApplication.sendAnalyticsEvent("VIEW_SECTION", "section_press", "configuracion_recomendar", null);
				shadow.setVisibility(View.GONE);
		        
		        // Plain-text share intent with localized subject and body, shown through a
		        // chooser.
		        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		        emailIntent.setType("text/plain");
		        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, (Language.getString("share_title", TrafficScreen.this)));
		        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, (Language.getString("share_text", TrafficScreen.this)));
		        startActivity(Intent.createChooser(emailIntent, ""));
			}
		});
    	
    	Button legend = (Button)shape.findViewById(R.id.legend);
    	legend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				RaccApplication.sendAnalyticsEvent("VIEW_SECTION", "section_press", "configuracion_leyenda", null);
				animate(configurationShape, 1, 0, false);
				final View legendScroll = inflater.inflate(R.layout.configuration_legend_popup, null);
				legendScroll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
				((TextView)legendScroll.findViewById(R.id.traffictext)).setText(Language.getString("traffic_status", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.trafficclosedtext)).setText(Language.getString("traffic_closed", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.trafficredtext)).setText(Language.getString("traffic_red", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.trafficyellowtext)).setText(Language.getString("traffic_yellow", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.trafficgreentext)).setText(Language.getString("traffic_green", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.parkingtext)).setText(Language.getString("parkings", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.gastext)).setText(Language.getString("gas", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.cameratext)).setText(Language.getString("cameras", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.radartext)).setText(Language.getString("radars", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.semaphoretext)).setText(Language.getString("semaphore", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.congestiontext)).setText(Language.getString("congestion", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.meteotext)).setText(Language.getString("meteo", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.roadworkstext)).setText(Language.getString("roadworks", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.mountaintext)).setText(Language.getString("mountain_pass", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.conestext)).setText(Language.getString("cones", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.clustertext)).setText(Language.getString("cluster", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.ugi_accident_text)).setText(Language.getString("ugi_accident", TrafficScreen.this));
				((TextView)legendScroll.findViewById(R.id.ugi_radar_text)).setText(Language.getString("ugi_radar", TrafficScreen.this));
				optionsLayout.removeAllViews();
				optionsLayout.addView(legendScroll);
				optionsLayout.setVisibility(View.VISIBLE);
				optionsLayout.setBackgroundColor(0xCC000000);
				
				// Only a single tap closes the legend; the other callbacks return false, so
				// scrolls and flings still reach the scrolling legend view.
				final GestureDetector gesture = new GestureDetector(TrafficScreen.this, 
						new GestureDetector.OnGestureListener() {

							@Override
							public boolean onDown(MotionEvent e) {
								return false;
							}

							@Override
							public boolean onFling(MotionEvent arg0, MotionEvent arg1,
									float arg2, float arg3) {
								return false;
							}

							@Override
							public void onLongPress(MotionEvent arg0) {
								
							}

							@Override
							public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
									float arg2, float arg3) {
								return false;
							}

							@Override
							public void onShowPress(MotionEvent arg0) {
								
							}

							@Override
							public boolean onSingleTapUp(MotionEvent arg0) {
								optionsLayout.setVisibility(View.GONE);
						        optionsLayout.removeAllViews();
								animate(configurationShape, 0, 1, true);
								return true;
							}
					
				});
				
				legendScroll.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return gesture.onTouchEvent(event);
						}
				});
			}
		});
    	
    	Button language = (Button)shape.findViewById(R.id.language);
    	language.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				RaccApplication.sendAnalyticsEvent("VIEW_SECTION", "section_press", "configuracion_idioma", null);
				final View languagePopup = inflater.inflate(R.layout.configuration_language_popup, null);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				languagePopup.setLayoutParams(params);
				optionsLayout.removeAllViews();
				optionsLayout.addView(languagePopup);
				optionsLayout.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						optionsLayout.setVisibility(View.GONE);
				        optionsLayout.removeAllViews();
				        optionsLayout.setOnTouchListener(null);
						animate(configurationShape, 0, 1, true);
						return true;
					}
				});
				
				final Button icon_es = ((Button)languagePopup.findViewById(R.id.icon_es));
				final Button icon_ca = ((Button)languagePopup.findViewById(R.id.icon_ca));
				icon_es.setText(Language.getString("spanish", TrafficScreen.this));
				icon_ca.setText(Language.getString("catalan", TrafficScreen.this));
		    	// The stored language suffix decides which button gets the selected background and
		    	// white text; any value other than "_ca" highlights Spanish.
		    	if (Configuration.getLanguage(TrafficScreen.this).equalsIgnoreCase("_ca")) {
		    		icon_ca.setBackgroundResource(R.drawable.button_conf_lan_selected);
		    		icon_ca.setTextColor(0xffffffff);
		    		icon_es.setBackgroundResource(R.drawable.button_conf_lan);
		    		icon_es.setTextColor(0xff000000);
		    	} else {
		    		icon_es.setBackgroundResource(R.drawable.button_conf_lan_selected);
		    		icon_es.setTextColor(0xffffffff);
		    		icon_ca.setBackgroundResource(R.drawable.button_conf_lan);
		    		icon_ca.setTextColor(0xff000000);
		    	}
				icon_es.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Choosing a language stores its suffix, relabels the main buttons, closes
						// the popup and rebuilds the point overlay. It clears the overlay and
						// zeroes its coordinates through updateCoordinates before update, then
						// relabels this panel's own texts, since they were set before the change.
						Configuration.setLanguage(TrafficScreen.this, "_es");
			        	setTexts();
						optionsLayout.setVisibility(View.GONE);
				        optionsLayout.removeAllViews();
				        optionsLayout.setOnTouchListener(null);
						animate(configurationShape, 0, 1, true);
						
						raccOverlay.clear();
						raccOverlay.updateCoordinates(0, 0, 0, 0, 0);
						raccOverlay.update(mJalterenMapView, false);

				    	((TextView)shape.findViewById(R.id.check_on_text)).setText(Language.getString("wakeup", TrafficScreen.this));
				    	((TextView)shape.findViewById(R.id.check_community_text)).setText(Language.getString("community_content", TrafficScreen.this));
				    	((Button)shape.findViewById(R.id.help)).setText(Language.getString("help", TrafficScreen.this));
				    	((Button)shape.findViewById(R.id.share)).setText(Language.getString("share", TrafficScreen.this));
				    	((Button)shape.findViewById(R.id.legend)).setText(Language.getString("legend_title", TrafficScreen.this));
				    	((Button)shape.findViewById(R.id.language)).setText(Language.getString("language", TrafficScreen.this));
				    	((Button)shape.findViewById(R.id.alertas)).setText(Language.getString("alertas", TrafficScreen.this));
				    	((Button)shape.findViewById(R.id.perfil)).setText(Language.getString("perfil", TrafficScreen.this));
					}
				});
				icon_ca.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Same as the Spanish branch but stores "_ca".
						Configuration.setLanguage(TrafficScreen.this, "_ca");
			        	setTexts();
						optionsLayout.setVisibility(View.GONE);
				        optionsLayout.removeAllViews();
				        optionsLayout.setOnTouchListener(null);
						animate(configurationShape, 0, 1, true);
						
						raccOverlay.clear();
						raccOverlay.updateCoordinates(0, 0, 0, 0, 0);
						raccOverlay.update(mJalterenMapView, false);

				    	((TextView)shape.findViewById(R.id.check_on_text)).setText(Language.getString("wakeup", TrafficScreen.this));
				    	((TextView)shape.findViewById(R.id.check_community_text)).setText(Language.getString("community_content", TrafficScreen.this));
				    	((Button)shape.findViewById(R.id.help)).setText(Language.getString("help", TrafficScreen.this));
				    	((Button)shape.findViewById(R.id.share)).setText(Language.getString("share", TrafficScreen.this));
				    	((Button)shape.findViewById(R.id.legend)).setText(Language.getString("legend_title", TrafficScreen.this));
				    	((Button)shape.findViewById(R.id.language)).setText(Language.getString("language", TrafficScreen.this));
				    	((Button)shape.findViewById(R.id.alertas)).setText(Language.getString("alertas", TrafficScreen.this));
				    	((Button)shape.findViewById(R.id.perfil)).setText(Language.getString("perfil", TrafficScreen.this));
					}
				});
				optionsLayout.setVisibility(View.VISIBLE);
				optionsLayout.setBackgroundColor(0xCC000000);
				animate(configurationShape, 1, 0, false);
				
				// Both flag buttons drop in from 60% of the parent's height above, over 700 ms
				// after a 200 ms delay, with a bounce; one Animation object serves both.
				Animation am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, -0.6f,Animation.RELATIVE_TO_SELF,0f );
				am.setDuration(700);
				am.setStartOffset(200);
				am.setInterpolator(AnimationUtils.loadInterpolator(TrafficScreen.this, android.R.anim.bounce_interpolator));
				icon_es.startAnimation(am);
				icon_ca.startAnimation(am);
			}
		});
    }

    /**
     * One auto-hide timer shared by all panels: opening or using any panel cancels the previous
     * one, so only the latest 5-second hide is pending.
     */
    Timer animationTimer;
    private DatePicker dpResult;
    /**
     * Date picker seed values; month is zero-based as Calendar and DatePicker use it, so March is
     * 2.
     */
    private int day;
    private int month;
    private int year;
    private EditText editTextFechaNacimiento;
    private EditText editTextDNI;
    
    
    /**
     * Must run after the center button is looked up. It takes the retained MapConfigData or a new
     * one, creates the tile and incident overlays, styles the center button for follow-me, and
     * wires the center, assistance, web and timeline controls. The forecast time and timeline
     * position are restored last.
     */
    public void loadInitialState() {
		Object retained = getLastNonConfigurationInstance();
		if (retained == null) {
		    mMapConfigData = new MapConfigData();
		} else {
		    mMapConfigData = (MapConfigData)retained;
		}

	    
	    mTrafficTileOverlay = new TrafficTileOverlay(new TrafficTileManager(this, mTrafficTileHandler));
	    mIncidentItemizedOverlay = new IncidentItemizedOverlay(this, mIncidentHandler);
	    
	    if (mMapConfigData.mFollowMeEnabled) {
	    	center.setBackgroundResource(R.drawable.button_center_selected);
		     ((Button)findViewById(R.id.center)).setTextColor(0xffffd600);
		     ((Button)findViewById(R.id.center)).setText(Language.getString("centered", this));
	    }
	    
	    center.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RaccApplication.sendAnalyticsEvent("VIEW_SECTION", "section_press", "centrar", null);
				animateRotate(v);
				animate(trafficShapeAnimation, 1, 0, true);
				animate(configurationShape, 1, 0, true);
			    animate(reportShape, 1, 0, true);
				animate(trafficShape, 1, 0, true);
				animate(layersShape, 1, 0, true);
				updateTrafficIcon();
				shadow.setVisibility(View.GONE);
				// Toggle follow-me only when location is enabled
				if (checkGPS(false)) {
					mMapConfigData.mFollowMeEnabled = !mMapConfigData.mFollowMeEnabled;
					UserPreferences.setFollowMeOnMap(mMapConfigData.mFollowMeEnabled);
				     
				     if (mMapConfigData.mFollowMeEnabled) {
				    	 center.setBackgroundResource(R.drawable.button_center_selected);
				    	 ((Button)findViewById(R.id.center)).setText(Language.getString("centered", TrafficScreen.this));
					     // Turning follow-me on pans to the user only when a location is known;
					     // the style changes either way.
					     if (myLocationOverlay.getMyLocation() != null) {
				    		 mJalterenMapView.getController().animateTo(myLocationOverlay.getMyLocation(),
				    				 	new Runnable(){
						                	public void run() {
						                    raccOverlay.update(mJalterenMapView, true);
							            }});
					     }
					     ((Button)findViewById(R.id.center)).setTextColor(0xffffd600);
				     } else {
					     ((Button)findViewById(R.id.center)).setText(Language.getString("center", TrafficScreen.this));
					     center.setBackgroundResource(R.drawable.button_center_enabled);
					     ((Button)findViewById(R.id.center)).setTextColor(0xff000000);
				     }
				}
			}
		});
	    
	    Button assistence = (Button)findViewById(R.id.assistence);
	    assistence.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RaccApplication.sendAnalyticsEvent("VIEW_SECTION", "section_press", "asistencia", null);
			    synchronized (mutex_dialog) { 
			    	AlertDialog.Builder builder = new AlertDialog.Builder(TrafficScreen.this);
			    	builder.setMessage(Language.getString("assistence_icon_out", TrafficScreen.this))
			    	       .setCancelable(true)
			    	       .setPositiveButton(Language.getString("accept", TrafficScreen.this), new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int id) {
			    	        	   // The number dialled depends on the stored language suffix:
			    	        	   // "_es" picks one number, any other value the other.
			    	        	   if (Configuration.getLanguage(TrafficScreen.this).equalsIgnoreCase("_es")) {
			    	        		   startActivity(new Intent(Intent.ACTION_VIEW, 
			    	        				   Uri.parse("tel:900 000 001")));
			    	        	   } else {
			    	        		   startActivity(new Intent(Intent.ACTION_VIEW, 
			    	        				   Uri.parse("tel:900 000 002")));
			    	        	   }
			    	           }
			    	       })
			    	       .setNegativeButton(Language.getString("cancel", TrafficScreen.this), new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int id) {
			    	                dialog.cancel();
			    	           }
			    	       });
			        AlertDialog alert = builder.create();
			        alert.show();
			    }
			}
		});
	    
	    View web = findViewById(R.id.traffic_web);
	    web.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onTrafficWebClicked();
			}
		});
	    
		mTimeLine = (TimeLineControlRacc)findViewById(R.id.time_line);
		mTimeLine.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only down and up events restart the 5-second timer that hides the traffic panel,
				// so it stays open while the timeline is being used. Returning false lets the
				// timeline handle the touch.
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
					if(animationTimer != null){
						animationTimer.cancel();
					}
				    animationTimer = new Timer();
				    animationTimer.schedule(new TimerTask() {
			            @Override
			            public void run() {
			                handler.post(new Runnable() {
			                    public void run() {
						        	animate(trafficShapeAnimation, 1, 0, true);
						        	animate(trafficShape, 1, 0, true);
									shadow.setVisibility(View.GONE);
									updateTrafficIcon();
			                    }
			                });
			            }
			        }, 5000);  
				}
				return false;
			}
		});
		// Messages from the timeline carry a Long forecast time, or null, which is stored as 0.
		// The time goes to the map view and MapConfigData, the handle position is saved, and tiles
		// are invalidated at once so the forecast layer redraws.
		mTimeLine.setHandler( new Handler() {
			@Override
			public void handleMessage(Message msg) {
				long forecastTime = 0;				
				if (msg.obj != null)
				{
					forecastTime = (Long) msg.obj;
				}
				mJalterenMapView.setForecastTime(forecastTime);
				mMapConfigData.mForecastTime = forecastTime;
				mMapConfigData.mForecastTimePosX = mTimeLine.getTimePositionX();
				
				mTrafficTileOverlay.getTileManager().invalidateNow();
				mJalterenMapView.invalidate();
			}
			
	        });
		// Restores the forecast after rotation; a new MapConfigData gives 0 and position 0.
		mJalterenMapView.setForecastTime(mMapConfigData.mForecastTime);
	
		mTimeLine.setTimePositionX(mMapConfigData.mForecastTimePosX);
    }
    
    /**
     * A pan turns follow-me off and restyles the center button, since the user moved the map away.
     * Every pan then sets the data store region from the new center's longitude, refreshes the
     * point overlay and updates the web button.
     */
    @Override
	public void onMapPan(MapView view) {
		// Disable follow-me when the user pans the map
    	if (mMapConfigData.mFollowMeEnabled) {
	    	mMapConfigData.mFollowMeEnabled = !mMapConfigData.mFollowMeEnabled;
	    	UserPreferences.setFollowMeOnMap(mMapConfigData.mFollowMeEnabled);
	        ((Button)findViewById(R.id.center)).setText(Language.getString("center", this));
			center.setBackgroundResource(R.drawable.button_center_enabled);
		    ((Button)findViewById(R.id.center)).setTextColor(0xff000000);
    	}
    	
		GeoPoint geoPoint = view.getMapCenter();
		CsDataStore.getInstance().setRegion(geoPoint.getLongitudeE6());
		TrafficDebug.LogD("la,lo: " + view.getLatitudeSpan() + ", " +
				view.getLongitudeSpan() + "| w,h" + view.getWidth() + ", " + view.getHeight());
		raccOverlay.update(mJalterenMapView, true);
		checkIfIsInBarcelona();
	}
	
	@Override
	public void onZoom(boolean zoomIn) {
		Log.i("zoom", String.valueOf(mJalterenMapView.getZoomLevel()));
		raccOverlay.update(mJalterenMapView, false);
		updateLayerIcon();
		checkIfIsInBarcelona();
	}
    
	/**
	 * Closes the report panel and opens the report activity by class name; its result comes back
	 * to onActivityResult with the create-incident request code.
	 */
	public void onReportIconClicked(View v) {
	    // Open the incident report screen
		if(animationTimer != null){
			animationTimer.cancel();
		}
		animate(reportShape, 1, 0, true);
		
		Intent intent = new Intent();
		intent.setClassName("com.belsanex.racc", "com.jalteren.lib.activity.ReportIncidentActivity");
		startActivityForResult(intent, ActivityRequest.RequestCode.REQUEST_CREATE_USER_INCIDENT.code());
	}
	
	/**
	 * Toggles the configuration panel; when it opens, showConfigShape rebuilds its content.
	 */
	public void onConfigureIconClicked(View v) {
		RaccApplication.sendAnalyticsEvent("VIEW_SECTION", "section_press", "configuracion", null);
		animateRotate(v);
		if(animationTimer != null){
			animationTimer.cancel();
		}
		//Show configuration options
		if (configurationShape.getVisibility() == View.VISIBLE) {
			//If configuration is visible, hide it
			animate(configurationShape, 1, 0, true);
			shadow.setVisibility(View.GONE);
		} else {
			showConfigShape();
		}
	}
	
	/**
	 * Inflates a fresh configuration view each time, 292 by 270 dp with a 9 dp left margin. At
	 * density 1.5 this is 438 by 405 pixels and a 13 pixel margin, as 13.5 is truncated. The view
	 * is then wired and shown while the other panels fade out.
	 */
	public void showConfigShape(){
		View v = inflater.inflate(R.layout.shape_configuration, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int)(292 * density),
				(int)(270 * density));
		params.setMargins((int)(9 * density), 0, 0, 0);
		v.setLayoutParams(params);
		configurationShape.removeAllViews();
		configurationShape.addView(v);
		loadConfigurationActions(v);
		
		//Show configuration, hide the other shapes
		animate(trafficShapeAnimation, 1, 0, true);
		animate(configurationShape, 0, 1, true);
		animate(reportShape, 1, 0, true);
		animate(trafficShape, 1, 0, true);
		animate(layersShape, 1, 0, true);
		updateTrafficIcon();
		shadow.setVisibility(View.VISIBLE);
	}

	private View shape_login;
    /**
     * The login view lives in the same container as configuration, so a visible container is
     * closed instead of opened.
     */
    public void onLoginIconClicked(View v) {
		animateRotate(v);
		if(animationTimer != null){
			animationTimer.cancel();
		}
		if (configurationShape.getVisibility() == View.VISIBLE) {
			//If configuration is visible, hide it
			animate(configurationShape, 1, 0, true);
			shadow.setVisibility(View.GONE);
		} else {
			showLoginShape(true);
		}
    }
    
    /**
     * Shows the login form in the configuration container, 330 dp high in portrait and 290 dp in
     * landscape. With fromConfig the back button reopens configuration; otherwise it just fades
     * the container out. A logged-in user sees disabled, filled fields and the edit buttons;
     * otherwise the date picker is seeded with today.
     */
    private void showLoginShape(final boolean fromConfig) {
		View v = inflater.inflate(R.layout.shape_login, null);
		shape_login = v;
		LinearLayout.LayoutParams params = null;
		// Checks the orientation of the screen
		if (this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT){
			params = new LinearLayout.LayoutParams(
				(int)(292 * density),
				(int)(330 * density));
		}else {
			params = new LinearLayout.LayoutParams(
					(int)(292 * density),
					(int)(290 * density));
		}
		params.setMargins((int)(9 * density), 0, 0, 0);
		v.setLayoutParams(params);
		configurationShape.removeAllViews();
		configurationShape.addView(v);
		
		//Show login, hide the other shapes
		animate(trafficShapeAnimation, 1, 0, true);
		animate(configurationShape, 0, 1, true);
		animate(reportShape, 1, 0, true);
		animate(trafficShape, 1, 0, true);
		animate(layersShape, 1, 0, true);
		updateTrafficIcon();
		shadow.setVisibility(View.VISIBLE);
		
		// Consume touches so they don't reach the map
		shape_login.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		v.findViewById(R.id.close_web).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (fromConfig) {
					showConfigShape();
				} else {
					configurationShape.removeAllViews();
					animate(configurationShape, 1, 0, true);
				}
			}
		});

		((Button) v.findViewById(R.id.close_web)).setText(Language.getString("login_back", this));
		((TextView)v.findViewById(R.id.textViewSeccion)).setText(Language.getString("login_title", this));
		((TextView)v.findViewById(R.id.textViewTitulo)).setText(Language.getString("login_subtitle", this));
		((TextView)v.findViewById(R.id.textViewNif)).setText(Language.getString("login_fielddni", this));
		((TextView)v.findViewById(R.id.textViewFechaNacimiento)).setText(Language.getString("login_fieldfecha", this));
		((Button) v.findViewById(R.id.buttonSend)).setText(Language.getString("login_send", this));
		((Button) v.findViewById(R.id.buttonModificar)).setText(Language.getString("login_edit", this));
		((Button) v.findViewById(R.id.buttonCerrar)).setText(Language.getString("login_logout", this));
		((Button) v.findViewById(R.id.buttonSave)).setText(Language.getString("login_guardar", this));
		((Button) v.findViewById(R.id.buttonCancel)).setText(Language.getString("login_cancel", this));

		editTextDNI=(EditText) v.findViewById(R.id.editTextNIF);
		editTextFechaNacimiento = (EditText) v.findViewById(R.id.editTextFechaNacimiento);
		// Done, next, search or the Enter key moves focus to the date field, and gaining focus
		// opens the date picker.
		editTextDNI.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			 @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				 	Log.e("RACC","Entra en onEditorAction");
				 	boolean handled = false;
		        	//	Perform action on some keys
		        	if (       (actionId == EditorInfo.IME_ACTION_DONE)
		        			|| (actionId == EditorInfo.IME_ACTION_NEXT)
		        			|| (actionId == EditorInfo.IME_ACTION_SEARCH)
		        			|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		        	) {
		        		Log.e("RACC","Entra en onEditorAction done");
		        		editTextFechaNacimiento.requestFocus();
		        		handled = true;
		        	}
		        	return handled;
		        }
			});

		editTextFechaNacimiento.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	Log.e("RACC","cambia foco fecha");
               if (hasFocus) {
				    // The date picker is a managed dialog: onCreateDialog builds it on the first
				    // showDialog and later calls reuse it.
				    showDialog(DATE_DIALOG_ID);
            	   Log.e("RACC","tiene foco fecha");
               }
            }
		});

		shape_login.findViewById(R.id.layout_loginButton).setVisibility(View.VISIBLE);
		shape_login.findViewById(R.id.layout_editButton).setVisibility(View.GONE);
		if (KeyStoreController.getKeyStore(getApplicationContext()).isUserLogged()) {
			editTextDNI.setEnabled(false);
			editTextFechaNacimiento.setEnabled(false);
			DatosSocioBean ds = KeyStoreController.getKeyStore(getApplicationContext()).getDatosSocio();
			editTextDNI.setText(ds.getDNI());
			editTextFechaNacimiento.setText(ds.getFECHANACIMIENTO());

			// The stored date must be day/month/year with three numeric parts, e.g. "05/03/1980"
			// gives day 5, month 2 and year 1980. The month is lowered by one for the zero-based
			// picker, and any other shape throws here.
			String[] arrayFecha=ds.getFECHANACIMIENTO().split("/");
			day = Integer.parseInt(arrayFecha[0]);
			month = Integer.parseInt(arrayFecha[1]) - 1;
			year = Integer.parseInt(arrayFecha[2]);
			shape_login.findViewById(R.id.layout_loginButton).setVisibility(View.GONE);
			shape_login.findViewById(R.id.layout_editButton).setVisibility(View.VISIBLE);
		} else {
			setCurrentDateOnView();
		}
		
	}

    /**
     * Seeds the picker with today's date when no user is logged in.
     */
    public void setCurrentDateOnView() {

       Calendar c = Calendar.getInstance();
       year = c.get(Calendar.YEAR);
       month = c.get(Calendar.MONTH);
       day = c.get(Calendar.DAY_OF_MONTH);

    }

    /**
     * Toggles the layers panel: 160 by 250 dp with a 121 dp right margin, rebuilt on each opening,
     * and hidden again after 5 seconds by the shared timer.
     */
    public void onLayersIconClicked(View v) {
		RaccApplication.sendAnalyticsEvent("VIEW_SECTION", "section_press", "servicios", null);
	    //Show layer options
		animateRotate(v);
		if(animationTimer != null){
			animationTimer.cancel();
		}
		if(layersShape.getVisibility() == View.VISIBLE){
			//If layers is visible, hide it
			animate(layersShape, 1, 0, true);
			shadow.setVisibility(View.GONE);
		} else {
			View v1 = inflater.inflate(R.layout.shape_layers, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(160 * density), (int)(250 * density));
			params.setMargins(0,0, (int)(121 * density), 0);
			v1.setLayoutParams(params);
			layersShape.removeAllViews();
			layersShape.addView(v1);
			
			loadLayersActions(v1);
			
			//Show layers, hide the other shapes
			animate(trafficShapeAnimation, 1, 0, true);
			animate(layersShape, 0, 1, true);
			animate(reportShape, 1, 0, true);
			animate(trafficShape, 1, 0, true);
			animate(configurationShape, 1, 0, true);
			updateTrafficIcon();
			shadow.setVisibility(View.VISIBLE);
			
			animationTimer = new Timer();
			animationTimer.schedule(new TimerTask() {
	            @Override
	            public void run() {
	                handler.post(new Runnable() {
	                    public void run() {
		        		    animate(layersShape, 1, 0, true);
		        		    shadow.setVisibility(View.GONE);
	                    }
	                });
	            }
	        }, 5000);
			
		}
    }
    
    /**
     * Below zoom 15, e.g. at 14, the layers button is greyed and the loading indicator hidden; at
     * 15 or more the normal icon returns.
     */
    public void updateLayerIcon(){
    	if(mJalterenMapView.getZoomLevel() < 15){
        	findViewById(R.id.loading).setVisibility(View.GONE);
    		((Button)findViewById(R.id.layers)).setBackgroundResource(R.drawable.button_layer_gray);
    	} else{
    		((Button)findViewById(R.id.layers)).setBackgroundResource(R.drawable.button_layer);
    	}
    }

    /**
     * Toggles the report panel. Opening needs checkGPS(false) and then hasGPS(); either can show
     * its own dialog and block it, and hasGPS is not called when checkGPS fails.
     */
    public void onReportingIconClicked(View v) {
		RaccApplication.sendAnalyticsEvent("VIEW_SECTION", "section_press", "reportar", null);
	    //Show reporting options
    	animateRotate(v);
		if(animationTimer != null){
			animationTimer.cancel();
		}
		if(reportShape.getVisibility() == View.VISIBLE){
			//If report options are visible, hide them
			shadow.setVisibility(View.GONE);
    	    animate(reportShape, 1, 0, true);
		} else{
			if(checkGPS(false) && hasGPS()){
				
				View v1 = inflater.inflate(R.layout.shape_report, null);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(150 * density), (int)(120 * density));
				params.setMargins((int)(122 * density), 0, 0,0);
				v1.setLayoutParams(params);
				((TextView)v1.findViewById(R.id.incident_report_text)).setText(Language.getString("accident", this));
				((TextView)v1.findViewById(R.id.radar_report_text)).setText(Language.getString("radar_report", this));
				((TextView)v1.findViewById(R.id.traffic_wrong_text)).setText(Language.getString("traffic_wrong", this));
				((TextView)v1.findViewById(R.id.report_other_text)).setText(Language.getString("report_other", this));
				reportShape.removeAllViews();
				reportShape.addView(v1);
 	    		
 	    		//Show report options, hide the other shapes
 	    		animate(trafficShapeAnimation, 1, 0, true);
 	    		animate(reportShape, 0, 1, true);
 	    		animate(layersShape, 1, 0, true);
 	    		animate(trafficShape, 1, 0, true);
 	    		animate(configurationShape, 1, 0, true);
 	    		updateTrafficIcon();
 	    		shadow.setVisibility(View.VISIBLE);
 				
 				animationTimer = new Timer();
 			    animationTimer.schedule(new TimerTask() {
 		            @Override
 		            public void run() {
 		                handler.post(new Runnable() {
 		                    public void run() {
 			        		    animate(reportShape, 1, 0, true);
 			        		    shadow.setVisibility(View.GONE);
 		                    }
 		                });
 		            }
 		        }, 5000);  
 			}
		}
    }
    
    /**
     * Toggles the forecast panel. Opening resets the timeline, shows the panel with a hint
     * animation, and arms the 5-second auto-hide. Closing fades it out and restyles the traffic
     * button to show whether the timeline is shifted.
     */
    public void onTrafficIconClicked(View v) {
		RaccApplication.sendAnalyticsEvent("VIEW_SECTION", "section_press", "prevision", null);
	    //Show traffic options
    	animateRotate(v);
		if(animationTimer != null){
			animationTimer.cancel();
		}
		if(trafficShape.getVisibility() == View.VISIBLE){
			//If traffic options are visible, hide them
			animate(trafficShapeAnimation, 1, 0, true);
    	    animate(trafficShape, 1, 0, true);
    	    shadow.setVisibility(View.GONE);
			updateTrafficIcon();
		} else{
			mTimeLine.reset();
			updateTrafficIcon();
			//Show traffic options, hide the other shapes
	    	animate(trafficShape, 0, 1, true);
	    	animate(layersShape, 1, 0, true);
 	    	animate(reportShape, 1, 0, true);
 	    	animate(configurationShape, 1, 0, true);
 	    	shadow.setVisibility(View.VISIBLE);
 	    	trafficShapeAnimation.setVisibility(View.VISIBLE);
 	    	final View trafficHand = findViewById(R.id.traffic_hand);
 	    	// The hand moves from one width left to one width right over 700 ms, repeated 4 times
 	    	// in reverse, so 5 passes take 3.5 seconds.
 	    	Animation am2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f,
 			            Animation.RELATIVE_TO_SELF, 1f,
 			            Animation.RELATIVE_TO_SELF, 0f,
 			            Animation.RELATIVE_TO_SELF, 0f);
 	    	am2.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));
 			am2.setRepeatCount(4);
 			am2.setRepeatMode(Animation.REVERSE);
 			am2.setDuration(700);
 			trafficHand.startAnimation(am2);
 			
 			// The hint layer shrinks to nothing around its center from 2000 to 2300 ms, then is
 			// hidden when the animation ends.
 			Animation am5 = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
 			am5.setDuration(300);
 			am5.setStartOffset(2000);
 			trafficShapeAnimation.startAnimation(am5);
 			am5.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					trafficShapeAnimation.setVisibility(View.GONE);
				}
			});
			
			animationTimer = new Timer();
		    animationTimer.schedule(new TimerTask() {
	            @Override
	            public void run() {
	                handler.post(new Runnable() {
	                    public void run() {
		        		    animate(trafficShapeAnimation, 1, 0, true);
		        		    animate(trafficShape, 1, 0, true);
							shadow.setVisibility(View.GONE);
							updateTrafficIcon();
	                    }
	                });
	            }
	        }, 5000);  
	    	
	    	// Puts the map back on the stored forecast time after the timeline reset.
	    	mJalterenMapView.setForecastTime(mMapConfigData.mForecastTime);
		}
    }
    
    /**
     * Reports an accident straight from the panel without the report activity: user flags are
     * switched on so the new item is visible, then the report run is reposted with the accident
     * type.
     */
    public void onReportAccident(View v) {
		RaccApplication.sendAnalyticsEvent("VIEW_SECTION", "section_press", "reportar_accidente", null);
    	animate(reportShape, 1, 0, true);
		shadow.setVisibility(View.GONE);
		FlurryAgent.onEvent("Report Accident");
	    UserPreferences.setShowUGIFlags(true);
	    mIncidentRun.removeVisableToasts();
	    mIncidentHandler.removeCallbacks(mIncidentRun);
	    mIncidentRun.mReportType = ACTIVITY_REQUEST_UGI_ACCIDENT;
	    mIncidentHandler.post(mIncidentRun);
    }
    
    
    /**
     * Same as onReportAccident, with the radar type.
     */
    public void onReportRadar(View v) {
		RaccApplication.sendAnalyticsEvent("VIEW_SECTION", "section_press", "reportar_radar", null);
    	animate(reportShape, 1, 0, true);
		shadow.setVisibility(View.GONE);
		FlurryAgent.onEvent("Report Radar");
	    UserPreferences.setShowUGIFlags(true);
	    mIncidentRun.removeVisableToasts();
	    mIncidentHandler.removeCallbacks(mIncidentRun);
	    mIncidentRun.mReportType = ACTIVITY_REQUEST_UGI_POLICE;
	    mIncidentHandler.post(mIncidentRun);
    }
    
    /**
     * Starts turbo recording and posts the negative report type, which only shows the
     * traffic-wrong toast.
     */
    public void onReportData(View v) {
		if(animationTimer != null){
			animationTimer.cancel();
		}
    	animate(reportShape, 1, 0, true);
		shadow.setVisibility(View.GONE);
		FlurryAgent.onEvent("Traffic Color is Wrong");
		// start a record turbo mode
		PhsRecorder.getInstance().startTurboMode();

		mIncidentRun.removeVisableToasts();
		mIncidentHandler.removeCallbacks(mIncidentRun);
		mIncidentRun.mReportType = ACTIVITY_REQUEST_PHS_TURBO;
		mIncidentHandler.post(mIncidentRun);
    }

	/**
	 * Ends the screen with RESULT_OK; the isFinishing check keeps it from running twice when more
	 * than one handler sees expired authentication.
	 */
	protected void onAuthExpired() {
		if ( !this.isFinishing() ) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Fades target from alpha a to b over 500 ms. It is skipped when fading out a view that isn't
	 * visible, so closed panels don't flash. b equal to 1 makes the view visible at the start. b
	 * equal to 0 makes it GONE at the end and, with clear set, empties a LinearLayout so the next
	 * opening reinflates it.
	 */
	public void animate(final View target, float a, final float b, final boolean clear){
		if (b != 0 || target.getVisibility() == View.VISIBLE){
		    Animation a1 = new AlphaAnimation(a, b);
		    a1.setDuration(500);
		    a1.setStartOffset(0);
		    a1.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					if(b == 1){
						target.setVisibility(View.VISIBLE);
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if(b == 0){
						target.setVisibility(View.GONE);
						if(target instanceof LinearLayout && clear){
							((LinearLayout)target).removeAllViews();
						}
					}
				}
			});
		    
		    target.startAnimation(a1);
		}
	}
	
	/**
	 * Mirrors the view horizontally over 100 ms and back, as one reverse repeat, so a button flip
	 * takes 200 ms.
	 */
	public void animateRotate(View target){
		Animation am5 = new ScaleAnimation(1.0f, -1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		am5.setDuration(100);
		am5.setStartOffset(0);
		am5.setRepeatMode(Animation.REVERSE);
		am5.setRepeatCount(1);
		target.startAnimation(am5);
	}
	
	/**
	 * Relabels the main buttons in the current language. The center label follows follow-me, and
	 * the timeline arrow image is chosen by language suffix, e.g. "icon_timeline_ca".
	 */
	public void setTexts(){
		((TextView)findViewById(R.id.assistence)).setText(Language.getString("assistence_icon", this));
		((TextView)findViewById(R.id.traffic_web)).setText(Language.getString("traffic_barcelona", this));
		if (mMapConfigData.mFollowMeEnabled) {
			((Button)findViewById(R.id.center)).setText(Language.getString("centered", this));
		} else {
			((Button)findViewById(R.id.center)).setText(Language.getString("center", this));
		}
		((Button)findViewById(R.id.layers)).setText(Language.getString("layers", this));
		((Button)findViewById(R.id.traffic)).setText(Language.getString("prediction", this));
		((Button)findViewById(R.id.report)).setText(Language.getString("report", this));
		((Button)findViewById(R.id.configure)).setText(Language.getString("configuration", this));
		mTimeLine.refreshText();
		((ImageView)findViewById(R.id.traffic_arrow)).setImageResource(Utils.getResourceIdentifier("icon_timeline" + Configuration.getLanguage(this), "drawable", getResources()));
	}
	
	/**
	 * A timeline shifted by any positive number of pixels highlights the traffic button with
	 * yellow text; otherwise the plain style returns.
	 */
	public void updateTrafficIcon(){
		if(mTimeLine.getShiftPixels() > 0){
			((Button)findViewById(R.id.traffic)).setBackgroundResource(R.drawable.button_traffic_moved);
		    ((Button)findViewById(R.id.traffic)).setTextColor(0xffffd600);
		} else{
			((Button)findViewById(R.id.traffic)).setBackgroundResource(R.drawable.button_traffic);
		    ((Button)findViewById(R.id.traffic)).setTextColor(0xff000000);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the top layer first: an open popup returns to configuration, and an open
		// camera or web view fades out. Only when neither is shown does it ask before leaving.
		// Back is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final RelativeLayout optionsLayout = (RelativeLayout)findViewById(R.id.options_layout);
			final RelativeLayout cameraLay = (RelativeLayout)findViewById(R.id.camera_layout);
			if (optionsLayout.getVisibility() == View.VISIBLE) {
				optionsLayout.setVisibility(View.GONE);
		        optionsLayout.removeAllViews();
		        optionsLayout.setOnTouchListener(null);
				animate(configurationShape, 0, 1, true);
			} else if (cameraLay.getVisibility() == View.VISIBLE) {
				Animation a1 = new AlphaAnimation(1, 0);
		    	a1.setDuration(500);
		    	a1.setAnimationListener(new Animation.AnimationListener() {
		    		
		    		@Override
		    		public void onAnimationStart(Animation arg0) {
		    			
		    		}
		    		
		    		@Override
		    		public void onAnimationRepeat(Animation arg0) {
		    		
		    		}
		    		
		    		@Override
		    		public void onAnimationEnd(Animation arg0) {
		    			cameraLay.setVisibility(View.GONE);
		    			cameraLay.removeAllViews();
		    			cameraLay.setOnClickListener(null);
		    		}
		    	});
		    	
		    	cameraLay.startAnimation(a1);
		    } else {
			    synchronized (mutex_dialog) { 
			    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    	builder.setMessage(Language.getString("exit_message", this))
			    	       .setCancelable(true)
			    	       .setPositiveButton(Language.getString("yes", this), new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int id) {
			    	                TrafficScreen.this.finish();
			    	           }
			    	       })
			    	       .setNegativeButton(Language.getString("no", this), new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int id) {
			    	                dialog.cancel();
			    	           }
			    	       });
			        AlertDialog alert = builder.create();
			        alert.show();
			    }
		    }
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Shows a large camera popup with the item's title, source and image in the camera layer,
	 * faded in; tapping the layer fades it out and empties it.
	 */
	public void onCameraClicked(CameraItem item, Bitmap image){
		
		View v = inflater.inflate(R.layout.camera_popup_big, null);
		((TextView)v.findViewById(R.id.location)).setText(item.getTitle());
		((TextView)v.findViewById(R.id.source)).setText(item.getSnippet());
		((ImageView)v.findViewById(R.id.image)).setImageBitmap(image);
		
		Animation a1 = new AlphaAnimation(0, 1);
    	a1.setDuration(500);
		
    	RelativeLayout cameraLay = (RelativeLayout)findViewById(R.id.camera_layout);
    	cameraLay.removeAllViews();
    	cameraLay.addView(v);
    	cameraLay.setVisibility(View.VISIBLE);
    	cameraLay.startAnimation(a1);
    	cameraLay.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
    			Animation a1 = new AlphaAnimation(1, 0);
    	    	a1.setDuration(500);
    	    	a1.setAnimationListener(new Animation.AnimationListener() {
    	    		
    	    		@Override
    	    		public void onAnimationStart(Animation arg0) {
    	    			
    	    		}
    	    		
    	    		@Override
    	    		public void onAnimationRepeat(Animation arg0) {
    	    		
    	    		}
    	    		
    	    		@Override
    	    		public void onAnimationEnd(Animation arg0) {
    	    			cameraLay.setVisibility(View.GONE);
    	    			cameraLay.removeAllViews();
    	    			cameraLay.setOnClickListener(null);
    	    		}
    	    	});
    	    	
    	    	cameraLay.startAnimation(a1);
    		}
    	});
	}
	
	/**
	 * Opens the traffic web page from the localized strings in a WebView inside the camera layer.
	 * Links load in the same view because shouldOverrideUrlLoading returns true after loading them
	 * itself. The back button fades the layer out.
	 */
	public void onTrafficWebClicked() {
		View v = inflater.inflate(R.layout.web_popup, null);
		WebView web = ((WebView)v.findViewById(R.id.web));
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setPluginsEnabled(true);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setLoadWithOverviewMode(true);
		web.setWebViewClient(new WebViewClient(){
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        view.loadUrl(url);

		        return true;
		    }
		});
		web.loadUrl(Language.getString("traffic_barcelona_web", this));
		
		Animation a1 = new AlphaAnimation(0, 1);
    	a1.setDuration(500);
		
    	RelativeLayout cameraLay = (RelativeLayout)findViewById(R.id.camera_layout);
    	cameraLay.removeAllViews();
    	cameraLay.addView(v);
    	cameraLay.setVisibility(View.VISIBLE);
    	cameraLay.startAnimation(a1);
    	Button close = ((Button)v.findViewById(R.id.close_web));
    	close.setText(Language.getString("back", this));
    	close.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
    			Animation a1 = new AlphaAnimation(1, 0);
    	    	a1.setDuration(500);
    	    	a1.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
				    	cameraLay.setVisibility(View.GONE);
		    			cameraLay.removeAllViews();
		    			cameraLay.setOnClickListener(null);
					}
				});
    	    	
    	    	cameraLay.startAnimation(a1);
    		}
    	});
	}

	/**
	 * Opens the standard incident dialog at the incident's location.
	 */
	protected void onIncidentSelected(IncidentObject incObj) {
		IncidentDialog dialog = IncidentDialog.create(mJalterenMapView);
		dialog.setIncidentObject(incObj);
		dialog.show(mJalterenMapView, incObj.getLocation());
	}
	
	/**
	 * Opens the user incident dialog with a start-time line built as "<hour word> <time> <day
	 * word> <date>". The time is read with the ISO-style pattern passed to Utils.getFormattedTime.
	 */
	protected void onUgiSelected(IncidentObject incObj) {
		RaccUgiDialog dialog = RaccUgiDialog.create(mJalterenMapView);
		dialog.setIncidentObject(incObj);
		
		String date = Utils.getFormattedDate(mActivity, incObj.startTime);
	    String time = Utils.getFormattedTime(mActivity, incObj.startTime, "yyyy-MM-dd'T'HH:mm:ss'Z'");
	    String startTimeString = Language.getString("hour", this) + " " + time + " "+ Language.getString("day", this) + " " + date;
	    dialog.setStartTime(startTimeString);
	    dialog.show(mJalterenMapView, incObj.getLocation(), raccOverlay);
	}
	
	/**
	 * The traffic web button is visible only while Utils.isInBarcelona reports true for the
	 * current map view.
	 */
	public void checkIfIsInBarcelona() {
		if (Utils.isInBarcelona(mJalterenMapView)) {
			findViewById(R.id.traffic_web).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.traffic_web).setVisibility(View.GONE);
		}
		
	}
	
	boolean showingGPS = false;
	boolean showingCheckData = false;
	
	/**
	 * Returns false only when it shows the location dialog. That happens when no GPS dialog is
	 * already open and location updates are disabled, and it also forces follow-me off. With a
	 * dialog already open it returns true. Settings opens location settings. Accept with goCenter
	 * zooms to level 8 and moves to 40.4, -3.7 degrees, given in microdegrees.
	 */
	public boolean checkGPS(final boolean goCenter){
		boolean validate = true;
		if(!showingGPS & !myLocationOverlay.isMyLocationEnabled()){
			mMapConfigData.mFollowMeEnabled = false;
	    	UserPreferences.setFollowMeOnMap(mMapConfigData.mFollowMeEnabled);
	    	((Button)findViewById(R.id.center)).setText(Language.getString("center", this));
			center.setBackgroundResource(R.drawable.button_center_enabled);
		    ((Button)findViewById(R.id.center)).setTextColor(0xff000000);
			    

    		synchronized (mutex_dialog) { 
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage(Language.getString("check_gps", this))
		    	       .setCancelable(false)
		    	       .setPositiveButton(Language.getString("settings", this), new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    	        	   startActivity(intent);
		    	        	   dialog.cancel();
		    	        	   showingGPS = false;
		    	           }
		    	       })
		    	       .setNegativeButton(Language.getString("accept", this), new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	                dialog.cancel();
			        		   showingGPS = false;
		    	        		if (goCenter) {
		    	        			mJalterenMapView.getController().setZoom(8);
		    	        			mJalterenMapView.getController().animateTo(new GeoPoint(40400000, -3700000));//Center on Madrid
		    	        		}
		    	           }
		    	       });
		        showingGPS = true;
		        builder.create().show();
		    
		        validate = false;
    		}
		}
		return validate;
	}
	
	/**
	 * Managed dialogs by id: the date id gives a picker seeded with the current year, month and
	 * day, DIALOG_NO_NETWORK gives checkData's result, which can be null, and any other id goes to
	 * createDialog.
	 */
	@Override
	protected final Dialog onCreateDialog(int id) {
	    synchronized (mutex_dialog) { 
		    mutex_dialog = false;
		    switch (id) {
			    case DATE_DIALOG_ID:
			    	 Dialog picker = new DatePickerDialog(this, datePickerListener, year, month, day);
			    	 picker.setOnDismissListener(onDismissDatePickerListener);
				     return picker;
				     
			    case DIALOG_NO_NETWORK: // data connection check
				     return checkData();
				     
			    default: 						
				     return createDialog(id);
		    }
	    }
	}
	
	/**
	 * Builds the no-data dialog only when none is showing and there is no active network, or it
	 * isn't connected or connecting; otherwise returns null. Settings opens the phone settings
	 * screen, and both buttons reset the showing flag.
	 */
	public Dialog checkData(){
		Dialog dialog = null;
		if(!showingCheckData){
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnectedOrConnecting()){
	    		synchronized (mutex_dialog) { 
			    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    	builder.setTitle(Language.getString("check_data_title", this));
			    	builder.setMessage(Language.getString("check_data", this))
			    	       .setCancelable(false)
			    	       .setPositiveButton(Language.getString("settings", this), new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int id) {
			    	        	   Intent intent = new Intent(Intent.ACTION_MAIN);
			    	        	   intent.setClassName(
			    	        			    "com.android.phone", 
			    	        			    "com.android.phone.Settings");
			    	        	   startActivity(intent);
			    	        	   dialog.cancel();
			    	        	   showingCheckData = false;
			    	           }
			    	       })
			    	       .setNegativeButton(Language.getString("accept", this), new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int id) {
			    	                dialog.cancel();
			    	                showingCheckData = false;
			    	           }
			    	       });
			        showingCheckData = true;
			        dialog = builder.create();
	    		}
			}
		}
		return dialog;
	}
	
	/**
	 * Returns true when getMyLocation finds any location. Otherwise it shows a "need GPS" dialog
	 * and returns false.
	 */
	public boolean hasGPS(){
		boolean validate = false;
		if(myLocationOverlay.getMyLocation() == null){
			synchronized (mutex_dialog) { 
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage(Language.getString("need_gps", this))
		    	       .setCancelable(false)
		    	       .setNegativeButton(Language.getString("accept", this), new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	                dialog.cancel();
		    	           }
		    	       });
		        builder.create().show();
			}
		} else{
			validate = true;
		}
		return validate;
	}
	
	/**
	 * Stores the chosen date and writes it as day/month/year with the month padded to two digits
	 * and the day not padded. For example, picker month 2 and day 5 in 1980 give "5/03/1980".
	 * Clearing focus lets the next focus open the picker again.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener 
    = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
			int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
	
			// set selected date into textview
			DecimalFormat formatter = new DecimalFormat("00");
			editTextFechaNacimiento.setText(new StringBuilder().append(day)
				.append("/").append(formatter.format(month + 1)).append("/").append(year));
			editTextFechaNacimiento.clearFocus();
			view.clearFocus();
		}
    };

	/**
	 * Cancelling the picker also clears focus, so tapping the field again reopens it.
	 */
	private DialogInterface.OnDismissListener onDismissDatePickerListener = new DialogInterface.OnDismissListener(){

		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			editTextFechaNacimiento.clearFocus();

		}
	};

	/**
	 * Portrait only. The banner is requested with the stored member data and the user's position
	 * in degrees, e.g. 41386799 microdegrees gives "41.386799". Fixed default coordinates are used
	 * when no location is known.
	 */
	public void getBanner()
	{
		//Can´t show banner on landscape mode
		if (this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			DatosSocioBean ds = KeyStoreController.getKeyStore(getApplicationContext()).getDatosSocio();
			
			String latitude="41.386799";
			String longitude="2.185366";
			GeoPoint currentGp=null;
			if (myLocationOverlay!=null){
				currentGp=myLocationOverlay.getMyLocation();
			}

			if (currentGp!=null){
				Double latitud= (double)currentGp.getLatitudeE6() / 1000000;
				Double longitud= (double)currentGp.getLongitudeE6() / 1000000;
				latitude=String.valueOf(latitud);
				longitude=String.valueOf(longitud);
			}
			new BannerTask(this, ds, latitude, longitude).execute();
		}
	}

	/**
	 * The image is hidden first. With a stored banner, a background thread downloads the image
	 * while still in portrait and posts to the UI thread to show it, or keep it hidden when the
	 * download fails. The layout shows right away and the login-banner flag is cleared.
	 */
	public void showBanner()
	{
		final ImageView imageView = (ImageView) findViewById(R.id.banner_image);
		imageView.setVisibility(View.GONE);
		BannerRetornoBean banner= KeyStoreController.getKeyStore(getApplicationContext()).getDatosBanner();
		if (banner!=null){
			final LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.banner_layout);
			Thread thread = new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						BannerRetornoBean banner= KeyStoreController.getKeyStore(getApplicationContext()).getDatosBanner();
						if (TrafficScreen.this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
							final Bitmap downloadBitmap = Utils.downloadBitmap(banner.getImagen());
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (downloadBitmap != null && imageView != null) {
										imageView.setVisibility(View.VISIBLE);
										imageView.setImageBitmap(downloadBitmap);
									} else {
										imageView.setVisibility(View.GONE);
									}
								}
							});
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();

			if(bannerLayout!=null)
			{
				// Set is getting banner for login to false to enble banner recovery until logout
				isGettingBannerForLogin = false;
				bannerLayout.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * The click is reported on a background thread, with "WSOK000" as success. Type "L" opens the
	 * banner URL when it is not empty; any other type offers to dial the banner's phone number
	 * after confirmation.
	 */
	public void clickBanner(View view)
	{
		new Thread( new Runnable() {

			@Override
			public void run() {
				BannerRetornoBean banner= KeyStoreController.getKeyStore(getApplicationContext()).getDatosBanner();
				ErrorBean result=ControllerResolver.getBannerservice().clickBanner(banner);
				if (result!=null && result.getCodigoRetorno().equalsIgnoreCase("WSOK000")){
					Log.e("RACC", "banner click ok");

				}else{
					Log.e("RACC", "banner click error");
				}
			}
		}).start();

		BannerRetornoBean banner= KeyStoreController.getKeyStore(getApplicationContext()).getDatosBanner();
		if (banner!=null){
			if (banner.getTipo_accion().equalsIgnoreCase("L")){
				if (!banner.getUrl().equals("")){
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getUrl()));
					startActivity(browserIntent);
				}
			}else{
				if (!banner.getTel().equals("")){
					final String telefono="tel:"+banner.getTel();
				    synchronized (mutex_dialog) { 
				    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    	builder.setMessage(Language.getString("bannercall", this))
				    	       .setCancelable(true)
				    	       .setPositiveButton(Language.getString("accept", this), new DialogInterface.OnClickListener() {
				    	           public void onClick(DialogInterface dialog, int id) {
				    	        	   startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(telefono)));
				    	           }
				    	       })
				    	       .setNegativeButton(Language.getString("cancel", this), new DialogInterface.OnClickListener() {
				    	           public void onClick(DialogInterface dialog, int id) {
				    	                dialog.cancel();
				    	           }
				    	       });
				        AlertDialog alert = builder.create();
				        alert.show();
				    }
				}
			}
		}
	}
	
	/**
	 * Only a valid DNI and date start the login task. The flag set here stops onResume from
	 * requesting another banner until showBanner clears it.
	 */
	public void loginUser(View v)
	{
		if (Utils.isValidDNI(this.getApplicationContext(), editTextDNI.getText().toString()) &&
			Utils.isValidDate(this.getApplicationContext(), editTextFechaNacimiento.getText().toString())){
			// After one try to login, set to true the loging for banner to allow the banner redirection
			// until user logout 
			isGettingBannerForLogin = true;
			RaccApplication.sendAnalyticsEvent("LOGIN_WORKFLOW", "user_login", "", null);
			new LoginTask(this,editTextDNI.getText().toString(),Utils.getValidDate(editTextFechaNacimiento.getText().toString())).execute();
		}
		
	}
	
	/**
	 * Unlocks both fields and swaps view-mode buttons for save and cancel.
	 */
	public void changeToEditUser(View v){
		editTextDNI.setEnabled(true);
		editTextFechaNacimiento.setEnabled(true);
		
		shape_login.findViewById(R.id.buttonModificar).setVisibility(View.GONE);
		shape_login.findViewById(R.id.buttonCerrar).setVisibility(View.GONE);
		shape_login.findViewById(R.id.buttonSave).setVisibility(View.VISIBLE);
		shape_login.findViewById(R.id.buttonCancel).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Locks the fields and restores the modify and logout buttons.
	 */
	public void changeToViewUser(View v){
		editTextDNI.setEnabled(false);
		editTextFechaNacimiento.setEnabled(false);
		
		shape_login.findViewById(R.id.buttonModificar).setVisibility(View.VISIBLE);
		shape_login.findViewById(R.id.buttonCerrar).setVisibility(View.VISIBLE);
		shape_login.findViewById(R.id.buttonSave).setVisibility(View.GONE);
		shape_login.findViewById(R.id.buttonCancel).setVisibility(View.GONE);
	}
	
	/**
	 * Starts a login with the edited values, when they validate, and returns to view mode either
	 * way.
	 */
	public void saveModifyUser(View v){
		loginUser(v);
		changeToViewUser(v);
	}
	
	public void cancelModifyUser(View v){
		changeToViewUser(v);
	}
	
	/**
	 * Logs out, clears and unlocks the form, shows the login button again, and requests a new
	 * banner with the member data now held after closeSession.
	 */
	public void cerrarSesion(View v){
		KeyStoreController.getKeyStore(getApplicationContext()).closeSession();
		changeToEditUser(v);
		shape_login.findViewById(R.id.layout_editButton).setVisibility(View.GONE);
		shape_login.findViewById(R.id.layout_loginButton).setVisibility(View.VISIBLE);
		editTextDNI.setText("");
		editTextFechaNacimiento.setText("");
		
		RaccApplication.sendAnalyticsEvent("LOGIN_WORKFLOW", "user_logout", "", null);
		getBanner();
	}
}
