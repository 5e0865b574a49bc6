/*
 * Pops up a bubble anchored to a map point that shows an incident's title and short description
 * and, when expanded, its full description plus a travel time fetched by a speed request. The
 * class is an Overlay kept as one static instance: create returns it, show attaches the inflated
 * layout to the MapView at the point and adds the overlay, and onTap on the map pops it out and
 * detaches the view. Expanding, through showFull or a click on the collapsed bubble, sends the
 * incident's TMC codes. The response is parsed by TmcXmlHandler, whose summed minutes reach
 * showFullIncidentDialog. setIncidentObject must be called before any expansion, because the
 * request reads that object.
 */
package com.jalteren.lib.incident;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.CsCustomOperation;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsOperationUtils;
import com.jalteren.lib.connectedservices.CsQuickOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.connectedservices.entities.IncidentObject;
import com.jalteren.lib.core.TrafficDebug;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * RelativeLayout based dialog box drawn on top of a MapView
 */
public class IncidentDialog extends Overlay implements View.OnClickListener{

	private static final String TAG = "IncidentDialog";
	protected RelativeLayout mDialogLayout;
	protected TextView mTitleView;
	protected TextView mFullDescView;
	private TextView mTravelTimeView;
	private TextView mSnippetView;
	private ProgressBar mProgressBar;
	protected GeoPoint mGeoPoint;
	private MapView.LayoutParams mDialogLayoutParams;

	private Animation mPopInAnimation;

	private Animation mPopOutAnimation;
	

	private IncidentObject mIncidentObject;

	private CsRequest mSpeedRequest;
	/**
	 * The single instance: create builds it once and release clears it.
	 */
	private static IncidentDialog sIncidentDialog = null;
	/**
	 * The current speed operation, handed to forceCancelOperation before a new one replaces it.
	 */
	CsCustomOperation mOperation;
	/**
	 * One handler is reused for every response; startDocument resets its sum.
	 */
	TmcXmlHandler mTmcXmlHandler;
	
	
	/**
	 * onCreateLayout and getRootLayoutId are overridable and run from this constructor, so a
	 * subclass override runs before that subclass's own fields are initialized.
	 */
	protected IncidentDialog(MapView mapView) {
		
		Context context = mapView.getContext();
		mSpeedRequest = new CsRequest(CsRequest.Type.SpeedsTMCs);
		mTmcXmlHandler = new TmcXmlHandler();
		
		mPopInAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_in);
		mPopOutAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_out);
		// Inflated without a parent because show attaches it to the MapView later.
		mDialogLayout = (RelativeLayout) LayoutInflater.from(context).inflate(getRootLayoutId(), null, false);
		mDialogLayout.setFocusable(true);
		// Clicking the bubble toggles between collapsed and expanded through onClick.
		mDialogLayout.setOnClickListener(this);

		onCreateLayout(mDialogLayout);
	}

	protected int getRootLayoutId() {
		return R.layout.view_map_bubble;
	}

	protected void onCreateLayout(ViewGroup rootView) {

		mTitleView = (TextView) rootView.findViewById(R.id.map_dialog_title) ;
		mSnippetView = (TextView) rootView.findViewById(R.id.map_dialog_snippet) ;
		mFullDescView = (TextView) rootView.findViewById(R.id.map_dialog_full_desc);
		mTravelTimeView = (TextView)rootView.findViewById(R.id.map_dialog_traveltime);
		mProgressBar = (ProgressBar)mDialogLayout.findViewById(R.id.map_dialog_progress);
	}

	protected ViewGroup.LayoutParams getLayoutParams() {
		// BOTTOM_CENTER with a y offset of -40 puts the bubble's bottom centre 40 pixels above
		// mGeoPoint. The params are kept in a field so show can pass the same object to addView.
		mDialogLayoutParams = new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				mGeoPoint, 0, -40, MapView.LayoutParams.BOTTOM_CENTER);
		// The caller receives a RelativeLayout copy, while addView in show uses
		// mDialogLayoutParams itself.
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(mDialogLayoutParams);
		return rlParams;
	}
	/**
	 * Creates a singleton dialog box in which information can later be updated
	 */
	public static  IncidentDialog create(MapView mapView) {
		// Later calls ignore the mapView argument and return the instance built with the first
		// map's context.
		if (sIncidentDialog == null) {
			Log.d(TAG, "creating singleton");
			sIncidentDialog =  new IncidentDialog(mapView);
		} else {
			Log.d(TAG, "returning singleton");
		}

		return sIncidentDialog;
	}

	/**
	 * Sets up dialog's parameters and displays it on the screen
	 */
	public void show(MapView mapView, GeoPoint geoPoint) {

		mGeoPoint = geoPoint;

		// Clears any leftover pop-out animation, and the lines below reset the bubble to its
		// collapsed state on every show.
		mDialogLayout.setAnimation(null);
		mDialogLayout.setLayoutParams(getLayoutParams());
		mProgressBar.setVisibility(View.GONE);
		mTravelTimeView.setVisibility(View.GONE);
		mFullDescView.setVisibility(View.GONE);
		
		// -1 is START_ON_FIRST_FRAME, so the pop-in begins when the view is next drawn instead of
		// at a stale start time.
		mPopInAnimation.setStartTime(-1);
		mDialogLayout.startAnimation(mPopInAnimation);
		
		mDialogLayoutParams.point = mGeoPoint;
		mDialogLayout.requestLayout();
		
		// add this overlay to the map if it is not there yet
		List<Overlay> overlays = mapView.getOverlays();
		// The contains check keeps repeated shows from stacking the overlay, which is what
		// receives onTap.
		if (!overlays.contains(sIncidentDialog)) {
			overlays.add(sIncidentDialog);
		}

		try {
			// addView throws IllegalStateException if the layout still has a parent; the catch
			// undoes both attachments and returns without focusing or panning.
			mapView.addView(mDialogLayout, mDialogLayoutParams);
		} catch (IllegalStateException ex) {
			Log.w(TAG, "Error adding incident dialog (was the screen recently rotated?)", ex);
			mapView.removeView(mDialogLayout);
			mapView.getOverlays().remove(sIncidentDialog);
			return;
		}

		mDialogLayout.requestFocus();
		
		//center map on the incident point
		mapView.getController().animateTo(geoPoint);		
	}
	/**
	 * show full incident dialog -- with description and travel time
	 */
	public void showFull(MapView mapView, GeoPoint geoPoint) {
		
		show(mapView, geoPoint);
		// show must run first so the layout is attached and showFullIncidentDialog can find the
		// MapView as its parent.
		invokeTmcSpeedRequest();

	}
	public void setTitle(String title) {
		mTitleView.setText(title);
	}

	public void setSnippet(String snippet) {
		mSnippetView.setText(snippet);
	}
	
	public void setIncidentObject (IncidentObject obj) {
		mIncidentObject = obj;
		setTitle(mIncidentObject.eventText);
		setSnippet(mIncidentObject.shortDesc);
		mFullDescView.setText(mIncidentObject.fullDesc);
	}

	@Override
	public void onClick(View v) {
		// The full description's visibility marks the expanded state: collapse if shown, otherwise
		// fetch and expand.
		if (mFullDescView.getVisibility() == View.VISIBLE) {
			mTravelTimeView.setVisibility(View.GONE);
			mFullDescView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			mDialogLayout.requestLayout();
		} else 	
			invokeTmcSpeedRequest();
	}
	
	/**
	 * Any map tap dismisses the bubble. Only the view is removed; the overlay stays in the list,
	 * and false lets other overlays handle the tap too.
	 */
	public boolean onTap(GeoPoint gp, MapView mapView) {
		
		mPopOutAnimation.setStartTime(-1);
		mDialogLayout.startAnimation(mPopOutAnimation);
		releasePreviousFromMap(mapView);

		return false;
	}
	
	void invokeTmcSpeedRequest ()
	{
		
		// The spinner stays visible until showFullIncidentDialog hides it.
		mProgressBar.setVisibility(View.VISIBLE);
		// Without TMCs the dialog expands at once, with a null travel time that leaves the
		// travel-time view empty.
		if (mIncidentObject.hasTMCs()) {
			
			mSpeedRequest.setParameter("tmcs", mIncidentObject.getTmcsString());
			
			CsOperationUtils.forceCancelOperation(mOperation);
			try
			{
				// The operation is given mTmcXmlHandler as its parser, and the callback reads the
				// travel time text from that handler.
				mOperation = new CsCustomOperation(new CsQuickOperation.CsQuickOpHandler() {
					
					@Override
					public void onReponse(CsEvent event, String rawResponse) {
						showFullIncidentDialog(mTmcXmlHandler.getTravelTime());
					}
				}, mTmcXmlHandler);
				mOperation.execute(mSpeedRequest);
			} catch (RejectedExecutionException e)
			{
				Log.e(TAG, "Not my fault, OS won't let me do it. What am I supposed to do?", e);
				showFullIncidentDialog(null);
			}
		} else {
			showFullIncidentDialog(null);
		}
	}

	/**
	 * update text fields with travel time and display the updated dialog
	 * @param travelTime travel time text, may be null
	 */
	void showFullIncidentDialog(String travelTime) {
		
		mTravelTimeView.setVisibility(View.VISIBLE);
		mFullDescView.setVisibility(View.VISIBLE);
		mTravelTimeView.setText(travelTime);
		
		mProgressBar.setVisibility(View.GONE);
		mDialogLayout.requestLayout();
		
		// The parent is null once the view has been removed, by a tap or a failed show, and then
		// the map is not moved.
		MapView mapView = (MapView)mDialogLayout.getParent();
	
		if (mapView != null) {
			int w = mapView.getWidth();
			int h = mapView.getHeight();
			
			// Recentring on the point a quarter down pushes the incident lower, e.g. with h=800
			// the point at y=200 becomes centre and the incident at 400 moves to 600, leaving room
			// above it for the expanded bubble.
			GeoPoint offsetGeo = mapView.getProjection().fromPixels(w/2, h/4);
			
			mapView.getController().animateTo(offsetGeo);
		}
	}

	/**
	 * Removes itself from the MapView if it exists
	 */
	private void releasePreviousFromMap(MapView mapView) {

		// Removes only the view; the overlay itself stays in the map's overlay list.
		TrafficDebug.LogD("removing overlay and view");
		mDialogLayout.setAnimation(null);
		mapView.removeView(mDialogLayout);

	}
	/**
	 * Removes the singleton reference to this instance
	 */
	public static void release(MapView mapView) {

		if (sIncidentDialog != null) {
			sIncidentDialog.releasePreviousFromMap(mapView);
		}

		// Cleared unconditionally, so the next create builds a new dialog.
		sIncidentDialog = null;
	}
	
	/**
	 * handler summing travel times from the TMC elements of the speed response
	 */
	class TmcXmlHandler extends DefaultHandler {

		/**
		 * Sum over the TMC elements of the last parsed response.
		 */
		float mTravelTime = 0f;
		String mParsedValue;
		private static final String ELEM_TMC = "TMC";
		
		@Override
		public void startDocument() {
			// Reset per document so the reused handler does not carry the previous response's
			// total.
			mTravelTime = 0f;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			if (localName.equals(ELEM_TMC)) {
				// Reads the attribute at index 5 of each TMC element, and empty values are
				// skipped.
				mParsedValue = attributes.getValue(5);
				if (mParsedValue.length() > 0)
					mTravelTime += Float.parseFloat(attributes.getValue(5));
			}
		}
		
		String getTravelTime () {
			StringBuilder sb = new StringBuilder();
			sb.append("Travel Time: ");
			
			// A sum below 1 prints "Normal"; otherwise it is rounded, e.g. 12.6 gives "Travel
			// Time: 13  minutes".
			if (mTravelTime < 1f) {
				sb.append("Normal");
			} else
				sb.append(Math.round(mTravelTime)).append("  minutes");
			
			return(sb.toString());
		}

	}
}
