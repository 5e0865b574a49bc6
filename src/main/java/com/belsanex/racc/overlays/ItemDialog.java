package com.belsanex.racc.overlays;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belsanex.racc.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.view.CustomMapView;

public class ItemDialog extends Overlay {
	private MapView.LayoutParams mDialogLayoutParams;

	/** Incident associated with this dialog */
	protected static RaccItem item = null;

	/**
	 * Instance supplied with the overlay to handle tap events and launch this
	 * dialog.
	 */
	 static ItemDialog sIncidentDialog = null;

	/** The pop-up dialog */
	protected static RelativeLayout mDialogLayout;

	
	private LinearLayout centerLayout;
	
	Animation mPopOutAnimation;
	private Animation mPopInAnimation;

	/**
	 * Constructor
	 * 
	 * @param mapView
	 *            MapView instance
	 */
	protected ItemDialog(MapView mapView) {
		mDialogLayout = (RelativeLayout) LayoutInflater.from(mapView.getContext()).inflate(R.layout.item_popup, null, false);
		
		mPopInAnimation = AnimationUtils.loadAnimation(mapView.getContext(), R.anim.pop_in);
		mPopOutAnimation = AnimationUtils.loadAnimation(mapView.getContext(), R.anim.pop_out);
		centerLayout = (LinearLayout)mDialogLayout.findViewById(R.id.layout);
	}

	/**
	 * Generate the layout parameters for this incident dialog
	 * 
	 * @return LayoutParams
	 */
	protected ViewGroup.LayoutParams getLayoutParams() {
		mDialogLayoutParams = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), 0, -40, MapView.LayoutParams.BOTTOM_CENTER);
		return new RelativeLayout.LayoutParams(mDialogLayoutParams);
	}
	
	/**
	 * Create the dialog
	 * 
	 * @param mapView
	 *            the mapView instance
	 * 
	 * @return the dialog object.
	 */
	public static ItemDialog create(MapView mapView) {
		if (sIncidentDialog == null || mDialogLayout.getContext() != mapView.getContext()) {
			TrafficDebug.LogD("UgiDialog instantiated");
			sIncidentDialog = new ItemDialog(mapView);
		}

		return sIncidentDialog;
	}
	
	/**
	 * Show the dialog for this overlay on the MapView
	 * 
	 * @param mapView
	 * @param item
	 * @param view
	 * @param raccOverlay
	 */
	public void show(final CustomMapView mapView, RaccItem item, View view, final RaccOverlay raccOverlay) {
		ItemDialog.item = item;

		// Close animation if running by removing it.
		mDialogLayout.setAnimation(null);

		// Reuse the layout parameters, so instantiate them only once
		if (mDialogLayoutParams == null) {
			mDialogLayout.setLayoutParams(getLayoutParams());
		} else {
			releasePreviousFromMap(mapView);
		}

		centerLayout.removeAllViews();
		centerLayout.addView(view);

		mDialogLayout.invalidate();

		mPopInAnimation.setStartTime(-1);

		// Auto-Animate on show
		mDialogLayout.startAnimation(mPopInAnimation);

		mDialogLayoutParams.point = item.getPoint();
		mDialogLayout.requestLayout();
		mapView.getOverlays().add(sIncidentDialog);
		
		try {
			mapView.addView(mDialogLayout, mDialogLayoutParams);
		}
		catch (IllegalStateException e) {
			// The view may still be attached (e.g. after a screen rotation); remove it from its current parent and give up
			Log.e("ItemDialog", "Error adding incident dialog (was the screen recently rotated?)", e);
			if (mDialogLayout.getParent() instanceof ViewGroup) {
				((ViewGroup) mDialogLayout.getParent()).removeView(mDialogLayout);
			}
			mapView.getOverlays().remove(sIncidentDialog);
			return;
		}
		int span = (int)(0.3*mapView.getLatitudeSpan());
		mapView.getController().animateTo(new GeoPoint(item.getPoint().getLatitudeE6()+span,item.getPoint().getLongitudeE6()), new Runnable() {
			
			@Override
			public void run() {
				raccOverlay.update(mapView, true);
			}
		});
	}
	


	/**
	 * Tracks tap events and is used to close the dialog when the user taps the
	 * map screen outside of the dialog.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		mPopOutAnimation.setStartTime(-1);
		mDialogLayout.startAnimation(mPopOutAnimation);
		releasePreviousFromMap(mapView);
		
		// Return true to consume the event.
		return true;
	}

	/**
	 * Helper method to release this dialog instance from the mapView if it is
	 * shown.
	 * 
	 * @param mapView
	 */
	public static void releasePreviousFromMap(MapView mapView) {
		try {
			if (sIncidentDialog != null && mDialogLayout != null) {
				mapView.getOverlays().remove(sIncidentDialog);
				mapView.removeView(mDialogLayout);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public static RaccItem getItem() {
		return item;
	}


}
