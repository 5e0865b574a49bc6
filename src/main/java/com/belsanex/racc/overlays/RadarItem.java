/*
 * Builds the popup content for a tapped radar or traffic-light marker and hands it to the shared
 * ItemDialog, which shows it on the item's map; the same inflated view is then returned to the
 * caller.
 */
package com.belsanex.racc.overlays;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanex.racc.R;
import com.belsanex.racc.TrafficScreen;
import com.belsanex.racc.utils.Language;
import com.belsanex.racc.utils.Utils;
import com.google.android.maps.GeoPoint;

public class RadarItem extends RaccItem {

	public RadarItem(TrafficScreen act, GeoPoint point, int type, String title) {
		super(act, point, type,title,"");
	}

	@Override
	public View onClick(RaccOverlay overlay) {
		View res = activity.getLayoutInflater().inflate(R.layout.radar_popup,null);
		// type 1 is a radar, anything else a traffic light
		if(type==RADAR){
			((TextView)res.findViewById(R.id.location)).setText(Language.getString("radar", activity));
			// A non-empty title picks the drawable named "r" plus the title, so title "50" loads
			// drawable "r50"; an empty title keeps the layout's own image.
			if(!getTitle().equalsIgnoreCase("")){
				((ImageView)res.findViewById(R.id.speed)).setImageResource(Utils.getResourceIdentifier("r"+getTitle(), "drawable", activity.getResources()));
		    }
		}else{
			((TextView)res.findViewById(R.id.location)).setText(Language.getString("semaphore", activity));
			((ImageView)res.findViewById(R.id.speed)).setVisibility(View.GONE);
		}

    	final ItemDialog dialog = ItemDialog.create(overlay.map);
    	dialog.show(overlay.map, this, res, overlay);
    	return res;
	}

	@Override
	public String getTitulo() {
		return getTitle();
	}
}
