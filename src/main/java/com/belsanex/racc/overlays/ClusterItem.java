/*
 * A map marker that stands for several grouped items. Its title is the member count, and tapping
 * it zooms in two levels and centres on it without opening a popup.
 */
package com.belsanex.racc.overlays;

import android.view.View;

import com.belsanex.racc.TrafficScreen;
import com.google.android.maps.GeoPoint;

public class ClusterItem extends RaccItem {

	public ClusterItem(TrafficScreen act, GeoPoint point, int cant) {
		super(act, point, CLUSTER, cant+"", "");
	}

	
	@Override
	public View onClick(RaccOverlay overlay) {
		overlay.map.getController().setZoom(overlay.map.getZoomLevel() + 2);
		overlay.map.getController().animateTo(this.getPoint());
		return null;
	}


	@Override
	public String getTitulo() {
		return this.getTitle();
	}

}
