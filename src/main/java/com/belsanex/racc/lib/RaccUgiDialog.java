package com.belsanex.racc.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsanex.racc.R;
import com.belsanex.racc.overlays.RaccOverlay;
import com.belsanex.racc.utils.Language;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsQuickOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.connectedservices.entities.IncidentObject;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.view.CustomMapView;

import java.util.concurrent.RejectedExecutionException;

/**
 * Map popup for one reported incident, drawn as a view on the MapView while this overlay stays
 * added to catch the next tap. One instance is shared through create(), so its views, requests and
 * animations are reused for every incident.
 */
public class RaccUgiDialog extends Overlay {
	/**
	 * The tag identifying messages from this class.
	 */
	private static final String TAG = "UgiDialog";

	/**
	 * Built on the first create() call and rebuilt when create() gets a different MapView, so map
	 * and ctx belong to the latest map.
	 */
	static RaccUgiDialog sIncidentDialog = null;

	// Map the dialog is shown on
	MapView map;
	// Context of the map
	Context ctx;

	// Map layout object
	protected RelativeLayout mDialogLayout;
	private Animation mPopInAnimation;
	Animation mPopOutAnimation;

	// The location of the icon on the map
	protected GeoPoint mGeoPoint;

	// The incident associated with this dialog
	IncidentObject mIncidentObject;

	// The underlying incident id (used for incident ack)
	int mIncidentId;
	String mVersion;

	// Request to confirm or cancel the incident
	CsRequest mReviewRequest;
	CsRequest mCancelRequest;

	// Outstanding operations; a pending delete is cancelled before a new one is submitted
	AsyncTask<?, ?, ?> mArrowOperation;
	AsyncTask<?, ?, ?> mCancelOperation;

	// Down arrow button for traffic report
	ImageView mDownArrow;

	// Cancel button
	Button mMapButtonCancel;
	private Drawable mCancelBackground;

	// Up arrow button for traffic report
	ImageView mUpArrow;

	// Layout parameter settings
	private MapView.LayoutParams mDialogLayoutParams;
	private TextView mGradeView;
	private TextView mStartTimeView;
	private TextView mTitleView;
	private TextView mNameView;

	/**
	 * onCreateLayout runs from here, so overrides of it and getRootLayoutId run before any
	 * subclass fields are set.
	 */
	protected RaccUgiDialog(MapView mapView) {
		this.ctx = mapView.getContext();
		this.map = mapView;

		Context context = mapView.getContext();

		// The cancel request is reused and each delete overwrites its parameters; each vote gets a new review request.
		mCancelRequest = new CsRequest(CsRequest.Type.IncidentCancel);

		// Retrieve the layout
		mDialogLayout = (RelativeLayout) LayoutInflater.from(context).inflate(getRootLayoutId(), null, false);

		mPopInAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_in);
		mPopOutAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_out);
		onCreateLayout(mDialogLayout);
	}

	/**
	 * Also stores mDialogLayoutParams, which show() later updates and re-adds. The bubble is
	 * anchored bottom-centre to mGeoPoint and drawn 40 pixels above it.
	 */
	protected ViewGroup.LayoutParams getLayoutParams() {
		mDialogLayoutParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, mGeoPoint, 0, -40, MapView.LayoutParams.BOTTOM_CENTER);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mDialogLayoutParams);
		return layoutParams;
	}

	protected int getRootLayoutId() {
		return R.layout.racc_map_dialog_ugi;
	}

	protected void onCreateLayout(ViewGroup layout) {
		// Find the text view for the grade
		mGradeView = (TextView) mDialogLayout.findViewById(R.id.map_dialog_ugi_grade);
		mStartTimeView = (TextView) mDialogLayout.findViewById(R.id.map_dialog_ugi_time);
		mTitleView = (TextView) mDialogLayout.findViewById(R.id.map_dialog_ugi_title);
		mNameView = (TextView) mDialogLayout.findViewById(R.id.map_dialog_ugi_contributor);

		// Configure and find arrow button view
		mUpArrow = (ImageView) mDialogLayout.findViewById(R.id.map_button_up);
		mUpArrow.setOnClickListener(mArrowClickListener);
		mDownArrow = (ImageView) mDialogLayout.findViewById(R.id.map_button_down);
		mDownArrow.setOnClickListener(mArrowClickListener);

		// Configure and find cancel button view
		mMapButtonCancel = (Button) mDialogLayout.findViewById(R.id.map_button_cancel);
		mCancelBackground = mMapButtonCancel.getBackground();
		mMapButtonCancel.setText(Language.getString("delete", ctx));
		mMapButtonCancel.setOnClickListener(mCancelClickListener);
	}

	public static RaccUgiDialog create(MapView mapView) {
		if (sIncidentDialog == null || sIncidentDialog.map != mapView) {
			TrafficDebug.LogD("UgiDialog instantiated");
			sIncidentDialog = new RaccUgiDialog(mapView);
		}

		return sIncidentDialog;
	}

	/**
	 * setIncidentObject must be called first, since mIncidentObject is read here. On later calls
	 * the layout is taken off the map before addView, because a view that still has a parent
	 * cannot be added again.
	 */
	public void show(final CustomMapView mapView, GeoPoint bubbleLocation, final RaccOverlay overlay) {
		// Set location of the bubble
		mGeoPoint = bubbleLocation;

		// Clear any pending animation
		mDialogLayout.setAnimation(null);

		// Reset, or configure
		if (mDialogLayoutParams == null) {
			mDialogLayout.setLayoutParams(getLayoutParams());
		} else {
			// Remove the previous dialog from the map
			releasePreviousFromMap(mapView);
		}
		// Invalidate the layout views before we pass off control to the
		// animation class
		mUpArrow.invalidate();
		mDownArrow.invalidate();
		mDialogLayout.invalidate();

		// Hide or show the arrows/clear, based on createdByUser
		if (mIncidentObject.createdByUser) {
			mUpArrow.setVisibility(View.GONE);
			mDownArrow.setVisibility(View.GONE);

			mMapButtonCancel.setVisibility(View.VISIBLE);
			mMapButtonCancel.setBackgroundDrawable(mCancelBackground);
			mGradeView.setVisibility(View.INVISIBLE);
		} else {
			mUpArrow.setVisibility(View.VISIBLE);
			mDownArrow.setVisibility(View.VISIBLE);

			mMapButtonCancel.setVisibility(View.INVISIBLE);
			mGradeView.setVisibility(View.VISIBLE);

			// Clear the tinting from the arrows (previously tapped)
			mUpArrow.clearColorFilter();
			mDownArrow.clearColorFilter();

			// tint if previously acknowledged
			if (mIncidentObject.userHasTouched) {
				TrafficDebug.LogD("arrow has been touched for " + mIncidentObject.id);
				// Multiplying by grey 100 darkens each channel to 100/255, so white 255 becomes
				// 100.
				mUpArrow.setColorFilter(Color.argb(255, 100, 100, 100), PorterDuff.Mode.MULTIPLY);
				mDownArrow.setColorFilter(Color.argb(255, 100, 100, 100), PorterDuff.Mode.MULTIPLY);
			} else {
				TrafficDebug.LogD("Arrow never been touched for " + mIncidentObject.id);
			}
		}

		// Start animation
		mPopInAnimation.setStartTime(-1);
		mDialogLayout.startAnimation(mPopInAnimation);

		// Update layout parameters
		mDialogLayoutParams.point = mGeoPoint;

		// Trigger layout
		mDialogLayout.requestLayout();

		// Begin displaying the dialog
		mapView.getOverlays().add(sIncidentDialog);

		// If adding fails, the overlay added just above is removed too, so it is never left
		// catching taps with no dialog shown.
		try {
			mapView.addView(mDialogLayout, mDialogLayoutParams);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Error adding ugi dialog (was the screen recently rotated?)", e);
			mapView.removeView(mDialogLayout);
			mapView.getOverlays().remove(sIncidentDialog);
			return;
		}

		// Animate the center of the map, so that the info window is completely visible
		int offset = (int) (mapView.getLatitudeSpan() * 0.2);
		GeoPoint centerLoc = new GeoPoint(bubbleLocation.getLatitudeE6() + offset, bubbleLocation.getLongitudeE6());
		mapView.getController().animateTo(centerLoc, new Runnable() {
			@Override
			public void run() {
				// Runs only after the pan animation ends.
				overlay.update(mapView, true);
			}
		});
	}

	/**
	 * Configure the grade section of the dialog.
	 * 
	 * @param grade
	 */
	public void setGrade(String grade) {
		if (grade != null) {
			mGradeView.setText(Language.getString(grade.toLowerCase(), ctx));
		} else {
			// A null grade clears the text from the previous incident.
			mGradeView.setText("");
		}
	}

	/**
	 * Configure the start time section of the dialog.
	 * 
	 * @param reportTime
	 */
	public void setStartTime(String reportTime) {
		mStartTimeView.setText(reportTime);
	}

	/**
	 * Configure the name (of the contributor who reported in) section of the
	 * dialog.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		// name must not be null. The match ignores case.
		if (name.equalsIgnoreCase("Anonymous")) {
			// Localize 'anonymous'
			name = Language.getString("anonymous", ctx);
		}

		mNameView.setText(Language.getString("reported_by", ctx) + " " + name);
	}

	/**
	 * Configure the title of the dialog
	 * 
	 * @param eventTitle
	 */
	public void setTitle(String eventTitle) {
		// "Road Closed" becomes the key "road_closed". eventTitle must not be null.
		String localizedKey = eventTitle.toLowerCase().replace(" ", "_");

		mTitleView.setText(Language.getString(localizedKey, ctx));
	}

	/**
	 * Configure the incident id associated with the dialog.
	 * 
	 * @param id
	 */
	public void setId(int id) {
		this.mIncidentId = id;
	}

	/**
	 * Configure the incident version associated with the dialog.
	 * 
	 * @param version
	 */
	public void setVersion(String version) {
		this.mVersion = version;
	}

	/**
	 * Configure the whole shebang
	 * 
	 * @param incident
	 *            the object that describes the incident
	 */
	public void setIncidentObject(IncidentObject incident) {
		this.mIncidentObject = incident;

		this.setTitle(mIncidentObject.shortDesc);
		this.setName(mIncidentObject.contributorName);
		this.setGrade(mIncidentObject.accuracy);
		this.setId(mIncidentObject.id);
		this.setVersion(mIncidentObject.version);
	}

	/**
	 * Returning true consumes every map tap while the overlay is attached. Any tap dismisses the
	 * dialog, and the arrow listener calls this with a null point.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Play the cancel animation
		mPopOutAnimation.setStartTime(-1);
		mDialogLayout.startAnimation(mPopOutAnimation);

		// Remove dialog
		releasePreviousFromMap(mapView);

		return true;
	}

	private void releasePreviousFromMap(MapView mapView) {
		// Remove the overlay and the dialog view from the map
		mapView.getOverlays().remove(RaccUgiDialog.sIncidentDialog);
		mapView.removeView(mDialogLayout);
	}

	private View.OnClickListener mArrowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Determine if the user has previously touched the arrow on this
			// reported incident
			if (!mIncidentObject.userHasTouched) {
				// Only the first vote or delete per incident sends a request. The flag is set
				// before sending and cleared if the send is rejected; once set, show() greys the
				// arrows next time.
				mIncidentObject.userHasTouched = true;

				// get the expected state of the ui based on the click input
				boolean expectedState = false;

				// tint the arrow based on up/down direction
				if (v.getId() == R.id.map_button_up) {
					// The up arrow is clicked, so confirm this incident
					expectedState = true;
					
					TrafficDebug.LogD("Up Arrow clicked");

					// Tint the arrow gray
					mUpArrow.setColorFilter(Color.argb(255, 100, 100, 100), PorterDuff.Mode.MULTIPLY);
					mUpArrow.invalidate();
				} else {
					TrafficDebug.LogD("Down Arrow clicked");

					// Tint the arrow gray
					mDownArrow.setColorFilter(Color.argb(255, 100, 100, 100), PorterDuff.Mode.MULTIPLY);
					mDownArrow.invalidate();
				}

				// Up sends confirmed=true and down sends false.
				mReviewRequest = new CsRequest(CsRequest.Type.IncidentReview);
				mReviewRequest.setParameter("confirmed", expectedState).setParameter("incidentid", mIncidentId)
						.setParameter("incidentversion", mVersion);

				// Earlier votes keep running, since each one is for another incident

				// submit the operation
				try {
					// A rejected submit is logged and the touched flag cleared, so the vote can be retried.
					mArrowOperation = new CsQuickOperation(mOpHandler).execute(mReviewRequest);
				} catch (RejectedExecutionException exception) {
					Log.e(TAG, "Too many connections in the pipe, bailing.", exception);
					mIncidentObject.userHasTouched = false;
				}
			}

			// Remove previous map icon, overlay
			RaccUgiDialog.this.onTap(null, map);
		}
	};

	private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Determine if user has touched delete
			if (!mIncidentObject.userHasTouched) {
				// set touch to true
				mIncidentObject.userHasTouched = true;
				// Set incident to cancelled
				mIncidentObject.isCancelled = true;

				// Set up request parameters
				mCancelRequest.setParameter("incidentid", mIncidentId);
				// isCancelled and the touched flag are cleared again if this submit is rejected.
				mCancelRequest.setParameter("incidentversion", mVersion);

				// Cancel any outstanding
				if ((mCancelOperation != null) && (!mCancelOperation.isCancelled())
						&& (mCancelOperation.getStatus() != AsyncTask.Status.FINISHED)) {
					mCancelOperation.cancel(true);
				}

				// Submit the operation
				try {
					mCancelOperation = new CsQuickOperation(mOpHandler).execute(mCancelRequest);
				} catch (RejectedExecutionException e) {
					Log.e(TAG, "Traffic app is stuck in network traffic. Traffic app needs a traffic app of it's own",
							e);
					mIncidentObject.userHasTouched = false;
					mIncidentObject.isCancelled = false;
				}
			}

			// Show the pressed background on the button
			mMapButtonCancel.setBackgroundResource(R.drawable.map_dialog_light_pressed);
			mMapButtonCancel.invalidate();

			// Start animation
			mPopOutAnimation.setStartTime(-1);
			mDialogLayout.startAnimation(mPopOutAnimation);

			// Remove previous map icon, overlay
			RaccUgiDialog.this.releasePreviousFromMap(map);
		}
	};

	/**
	 * Results are not reflected in the UI. The dialog is already gone by the time a request
	 * finishes.
	 */
	final CsEvent.EventHandler mOpHandler = new CsEvent.EventHandler() {
		@Override
		public void onCsEvent(CsEvent event) {
			// Results of the requests are not acted upon
			switch (event.EventStatus) {
			case AuthExpired:
				// API call failed due to an invalidated token
				break;
			default:
				break;
			}
		}
	};
}
