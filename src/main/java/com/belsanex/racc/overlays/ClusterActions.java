/*
 * Groups the overlay's visible items by geographic distance and returns what should be drawn: lone
 * items as themselves, and groups of several as one ClusterItem at the group centroid. The public
 * cluster checks its input, then starts the recursive pass with INIT_FRAC and an empty group list.
 * Each pass assigns items greedily in list order. An item within distance*frac of a group centre
 * joins that group, and the centre is recomputed. An item with no group centre within distance
 * starts its own group. An item only in the ring between the two radii makes the pass ambiguous,
 * so all groups are discarded and the pass reruns with frac doubled.
 */
package com.belsanex.racc.overlays;

import android.location.Location;
import android.util.Pair;

import com.belsanex.racc.TrafficScreen;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class ClusterActions {

	
	/**
	 * On the first pass an item joins a group only within 80% of the distance. The retry doubles
	 * this to 1.6, where the inner radius exceeds the distance, so nothing can be ambiguous and
	 * clustering ends after at most two passes.
	 */
	static final double INIT_FRAC = 0.8;
	static final double FRAC_MULTIPLIER = 2.0;
	
	

	/**
	 * Distance is in metres, as returned by distanceBetween. A null or empty item list, or a
	 * distance of zero or less, yields an empty list.
	 */
	public static ArrayList<RaccItem> cluster(TrafficScreen activity, RaccOverlay overlay, double distance) {
		ArrayList<RaccItem> items = overlay.items;
		ArrayList<RaccItem> res = new ArrayList<RaccItem>();
		if (items != null && items.size() > 0 && distance > 0) {
			res = ClusterActions.cluster(
				activity,
				overlay,
				distance,
				INIT_FRAC,
				new ArrayList<Pair<GeoPoint, ArrayList<RaccItem>>>());
		}
		return res;
	}
	
	
	private static ArrayList<RaccItem> cluster(TrafficScreen activity, RaccOverlay overlay, double distance, double frac, ArrayList<Pair<GeoPoint, ArrayList<RaccItem>>> groups) {
		boolean uncategorized = false;
		Pair<GeoPoint, ArrayList<RaccItem>> group;
		Pair<Integer, Pair<GeoPoint, ArrayList<RaccItem>>> groupLocation;
		ArrayList<RaccItem> list;
		ArrayList<RaccItem> items = overlay.items;
		RaccItem item;
		
		// Items that mustBeShown rejects are skipped completely and appear neither in a group nor
		// in the result.
		for (int i=0; i<items.size(); i++) {
			item = items.get(i);
			if (overlay.mustBeShown(item)) {
				groupLocation = ClusterActions.locate(item, groups, distance, frac);
				//El elemento no pertenece a ningún grupo
				if (groupLocation.first == 0) {
					list = new ArrayList<RaccItem>();
					list.add(item);
					group = new Pair<GeoPoint, ArrayList<RaccItem>>(item.getPoint(), list);
					groups.add(group);
				}
				//El elemento es candidato a varios grupos
				else if (groupLocation.first == 1) {	 
					uncategorized = true;
				}
				//El elemento es candidato a un grupo
				else if (groupLocation.first == 2) {
					// The item joins the group that locate found, and that group's centre moves to
					// the new centroid.
					ClusterActions.updateGroup(groups, groupLocation.second, item);
				}
			}
		}
		//Si hay (al menos) un elemento candidato a varios grupos, reiniciamos
		if (uncategorized) {
			//Descartamos los grupos y volvemos a clusterizar todo
			ClusterActions.clearGroups(groups);
			// The same groups list, now emptied, is reused by the next pass.
			list = ClusterActions.cluster(activity, overlay, distance, 2*frac, groups);
		}
		//Ya están todos los elementos en grupos...
		else {
			//Hacemos los ítems finales
			list = ClusterActions.createItems(activity, groups);
		}
		return list;
	}
	
	
	/**
	 * Returns code 0 when no group centre lies within distance. It returns 2 with the first group,
	 * in list order, whose centre lies inside distance*frac. It returns 1 with the last group
	 * found in the ring between the two radii. Example with distance 100 and frac 0.8: a centre 50
	 * m away gives 2, 90 m gives 1, and 120 m gives 0.
	 */
	private static Pair<Integer, Pair<GeoPoint, ArrayList<RaccItem>>> locate(RaccItem item, ArrayList<Pair<GeoPoint, ArrayList<RaccItem>>> groups, double distance, double frac) {
		Pair<Integer, Pair<GeoPoint, ArrayList<RaccItem>>> pair = null;
		Pair<GeoPoint, ArrayList<RaccItem>> group;
		double mydistance;
		
		int i=0;
		while (i<groups.size()) {
			group = groups.get(i);
			mydistance = distanceBetween(item.getPoint(), group.first);
			if (mydistance<distance*frac) {
				pair = new Pair<Integer, Pair<GeoPoint,ArrayList<RaccItem>>>(2, group);
				return pair;
			} else if (mydistance < distance) {
				pair = new Pair<Integer, Pair<GeoPoint,ArrayList<RaccItem>>>(1, group);
			}
			i++;
		}
		if (pair == null)
			pair = new Pair<Integer, Pair<GeoPoint,ArrayList<RaccItem>>>(0, null);
		return pair;
	} 
	
	
	/**
	 * Divides E6 microdegrees by a million, so 41385000 becomes 41.385 degrees. Returns the
	 * straight-line distance in metres.
	 */
	public static double distanceBetween(GeoPoint g1, GeoPoint g2) {
		Location l1 = new Location("racc");
		l1.setLatitude(g1.getLatitudeE6() / 1000000.0);
		l1.setLongitude(g1.getLongitudeE6() / 1000000.0);
		Location l2 = new Location("racc");
		l2.setLatitude(g2.getLatitudeE6() / 1000000.0);
		l2.setLongitude(g2.getLongitudeE6() / 1000000.0);
		return l1.distanceTo(l2);
	}
	
	
	private static void updateGroup(ArrayList<Pair<GeoPoint, ArrayList<RaccItem>>> groups, Pair<GeoPoint, ArrayList<RaccItem>> group, RaccItem item) {
			
		// Pair is immutable, so the group is replaced by a new pair that shares the same member
		// list. The updated group moves to the end of the list, which changes which group locate
		// checks first.
		groups.remove(group);
		group.second.add(item);
		groups.add(new Pair<GeoPoint, ArrayList<RaccItem>>(getCentroid(group.second), group.second));
	}
	

	/**
	 * Averages the E6 coordinates in long so the sums cannot overflow int. Integer division
	 * truncates, so 41000000 and 41000003 average to 41000001.
	 */
	private static GeoPoint getCentroid(ArrayList<RaccItem> items) {
		int size = items.size();
		long x, y;
		x = y = 0;
		for (int i=0; i<size; i++) {
			x += items.get(i).getPoint().getLatitudeE6();
			y += items.get(i).getPoint().getLongitudeE6();
		}
		x/=size;
		y/=size;
		GeoPoint res = new GeoPoint((int) x, (int) y);
		return res;
	}
	
	
	private static void clearGroups(ArrayList<Pair<GeoPoint, ArrayList<RaccItem>>> groups) {
		// Each member list is emptied before the group list itself is cleared.
		for (int i = 0; i<groups.size(); i++)
			groups.get(i).second.clear();
		groups.clear();
	}
	
	
	/**
	 * A one-member group yields its original item; a larger group becomes a ClusterItem at the
	 * centroid, labelled with its member count.
	 */
	private static ArrayList<RaccItem> createItems(TrafficScreen activity, ArrayList<Pair<GeoPoint, ArrayList<RaccItem>>> groups) {
		ArrayList<RaccItem> res = new ArrayList<RaccItem>();
		for (int i=0; i<groups.size(); i++) {
			if (groups.get(i).second.size() == 1)
				res.add(groups.get(i).second.get(0));
			else
				res.add(new ClusterItem(activity, groups.get(i).first, groups.get(i).second.size()));
		}
		return res;
	}
		
}
