/*
 * A map overlay that holds one inflated dialog layout and hands out a shared instance through
 * create; callers set its title and get map layout params anchored at its point.
 */
package com.jalteren.lib.search;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jalteren.lib.R;

public class SearchResultDialog extends Overlay implements View.OnClickListener {	

	private GeoPoint mGeoPoint;
	private RelativeLayout mDialogLayout;
	private TextView mTitleView;

	private MapView.LayoutParams mDialogLayoutParams; 

	private static SearchResultDialog sSearchDialog = null;	

	protected SearchResultDialog(MapView mapView) {
		super();
		// Inflation uses the application context, so the static instance keeps no reference to the
		// map's own context.
		Context c = mapView.getContext().getApplicationContext();
		mDialogLayout = (RelativeLayout)LayoutInflater.from(c)
				.inflate(R.layout.view_map_bubble, null, false);
		mDialogLayout.setFocusable(true);		
		mDialogLayout.setOnClickListener(this);
		onCreateLayout(mDialogLayout);
	}


	protected void onCreateLayout(ViewGroup layout) {
		mTitleView = (TextView)layout.findViewById(R.id.map_dialog_title);
	}
	
	/**
	 * Builds a fresh params object on each call, placed bottom-center at the stored point and
	 * shifted 40 px up.
	 */
	protected android.view.ViewGroup.LayoutParams getLayoutParams() {
		mDialogLayoutParams = new MapView.LayoutParams( 
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, mGeoPoint ,
				0 , -40 , MapView.LayoutParams.BOTTOM_CENTER);
		return mDialogLayoutParams;
	}

	/**
	 * The first call builds the instance from its map; later calls return that same instance and
	 * ignore the map passed in.
	 */
	public static SearchResultDialog create(MapView mapView) {
		if ( sSearchDialog == null){
			Log.d("sSearchDialog", "creating singleton");
			sSearchDialog = new SearchResultDialog(mapView);
		}else{
			Log.d("SearchDialog", "returning singleton");
		}
		return sSearchDialog;
	}


	public void setTitle(String title) {
		mTitleView.setText(title);
	}



	@Override
	public void onClick(View v) {
	}
}
