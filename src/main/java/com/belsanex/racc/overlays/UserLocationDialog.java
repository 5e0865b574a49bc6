/*
 * Shows a popup at the user's position on a map, both as a child view pinned to the item's
 * GeoPoint and as an overlay that catches the next map tap to close it. create() hands out one
 * shared instance per map context. show() attaches the popup, plays the pop-in animation, pans the
 * map to the point and then refreshes the RaccOverlay. releasePreviousFromMap() detaches the popup
 * from the map again, and the popup view is held statically for all of them.
 */
package com.belsanex.racc.overlays;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsanex.racc.R;
import com.belsanex.racc.utils.Language;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.view.CustomMapView;

public class UserLocationDialog extends Overlay {

	static UserLocationDialog sLocationDialog = null;

	private MapView.LayoutParams mDialogLayoutParams;
	/**
	 * Static and replaced by each new instance, so releasePreviousFromMap removes whichever layout
	 * the latest dialog built.
	 */
	protected static RelativeLayout mDialogLayout;
	Context ctx;

	protected OverlayItem item;
	private TextView text;
	private Animation mPopInAnimation;
	Animation mPopOutAnimation;

	protected UserLocationDialog(MapView mapView) {
		ctx = mapView.getContext();
		mDialogLayout = (RelativeLayout)LayoutInflater.from(ctx).inflate(R.layout.mylocation_popup, null, false);
		mPopInAnimation = AnimationUtils.loadAnimation(ctx, R.anim.pop_in);
		mPopOutAnimation = AnimationUtils.loadAnimation(ctx, R.anim.pop_out);
		text = (TextView)mDialogLayout.findViewById(R.id.text);
	}

	/**
	 * Anchors the popup's bottom centre on the item's point, raised 12 pixels; the map params stay
	 * in mDialogLayoutParams for addView, while a RelativeLayout copy is set on the view itself.
	 */
	protected ViewGroup.LayoutParams getLayoutParams() {
		// configure popup window position relative to the point of tap
		mDialogLayoutParams =  new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,
				item.getPoint(),
				0,
				-12,
				MapView.LayoutParams.BOTTOM_CENTER);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mDialogLayoutParams);
		return params;
	}

	/**
	 * The context and layout are kept until a MapView with a different context is passed in.
	 */
	public static UserLocationDialog create(MapView mapView) {
		// Contexts are compared by identity, so a map in another activity gets a fresh instance
		// and layout.
		if (sLocationDialog == null || sLocationDialog.ctx != mapView.getContext()) {
			TrafficDebug.LogD("UgiDialog instantiated");
			sLocationDialog = new UserLocationDialog(mapView);
		}
		return sLocationDialog;
	}

	public void show(final CustomMapView mapView, OverlayItem it,final RaccOverlay raccOverlay) {
		item = it;
		mDialogLayout.setAnimation(null);
		if (mDialogLayoutParams == null) {
			// this will only be called the first time the dialog is shown
			mDialogLayout.setLayoutParams(getLayoutParams());
		} else {
			// get rid of the old popup
			releasePreviousFromMap(mapView);
		}
		text.setText(Language.getString("actual_location", ctx));

		mDialogLayout.invalidate();
		// A start time of -1 makes the reused animation restart from its first frame.
		mPopInAnimation.setStartTime(-1);
		mDialogLayout.startAnimation(mPopInAnimation);
		// put the new popup info in place
		mDialogLayoutParams.point = item.getPoint();
		mDialogLayout.requestLayout();
		// Registering this overlay lets onTap close the popup on the next map tap.
		mapView.getOverlays().add(sLocationDialog);

		try {
			mapView.addView(mDialogLayout,mDialogLayoutParams);
		} catch(IllegalStateException ex) {
			// If the view can't be attached, both additions are undone and the map is not panned.
			Log.e("UserLocationDialog","Error adding user location dialog (was the screen recently rotated?)",ex);
			mapView.removeView(mDialogLayout);
			mapView.getOverlays().remove(sLocationDialog);
			return;
		}


		// make active overlay item centered on map
		// last parm of animateTo is a runable.
		mapView.getController().animateTo( new GeoPoint((int)(item.getPoint().getLatitudeE6()), (int)(item.getPoint().getLongitudeE6())),
				     new Runnable() { 
                             public void run() {
                            	 // Runs once panning ends, so the overlay refresh sees the final
                            	 // map position.
                            	 raccOverlay.update(mapView, true);
                             }
		});
	}

	/**
	 * Consumes any tap while the popup is registered by returning true, and detaches the popup
	 * after starting the pop-out animation.
	 */
	public boolean onTap(GeoPoint gp, MapView mapView) {
		mPopOutAnimation.setStartTime(-1);
		mDialogLayout.startAnimation(mPopOutAnimation);
		releasePreviousFromMap(mapView);
		return true;
	}

	public static void releasePreviousFromMap(MapView mapView) {
		try{
			if (sLocationDialog != null && mDialogLayout != null) {
				mapView.getOverlays().remove(sLocationDialog);
				mapView.removeView(mDialogLayout);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

}
