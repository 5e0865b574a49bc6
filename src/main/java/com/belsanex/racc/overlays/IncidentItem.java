/*
 * Represents a traffic incident on the map. Tapping it builds a popup with the title, the incident
 * comments and the source, then shows it through the shared ItemDialog.
 */
package com.belsanex.racc.overlays;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.belsanex.racc.R;
import com.belsanex.racc.TrafficScreen;
import com.belsanex.racc.utils.Language;
import com.google.android.maps.GeoPoint;

public class IncidentItem extends RaccItem {

	
	String road, start_kp, end_kp, comments;
	
	
	public IncidentItem(TrafficScreen act, GeoPoint point, int type, String country, String description, String road, String start_kp, String end_kp, String comments) {
		// Country and description go into the same constructor positions that other items use for
		// title and snippet, so the popup's location and source rows show them.
		super(act, point, type, country, description);
		this.road = road;
		this.start_kp = start_kp;
		this.end_kp = end_kp;
		this.comments = comments;
	}

	
	@Override
	public View onClick(RaccOverlay overlay) {
		Log.i("RACC", "Incident View");
		View res = this.activity.getLayoutInflater().inflate(R.layout.incident_popup, null);		
		TextView location = (TextView)res.findViewById(R.id.location);
		location.setText(this.getTitle());
		// The popup's description row shows the comments field, not the description argument.
		String desc = this.comments;
		TextView descripcion = (TextView)res.findViewById(R.id.description);
		descripcion.setText(desc);
		TextView source = (TextView)res.findViewById(R.id.source);
		source.setText(Language.getString("source", this.activity) + ": " + this.getSnippet());
		
		DisplayMetrics metrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		ItemDialog dialog = ItemDialog.create(overlay.map);
		dialog.show(overlay.map, this, res, overlay);
		
		return res;
	}

	
	@Override
	public String getTitulo() {
		return this.getTitle();
	}

}
