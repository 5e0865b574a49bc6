/*
 * Holds the traffic markers for a map and decides which ones are drawn at the current zoom. Two
 * lists work together: items holds every loaded item, filled by setItems or addItem, while
 * mOverlays holds what is actually drawn, built by cluster or noCluster and read by
 * ItemizedOverlay through size and createItem. update is the entry point when the map moves: from
 * the zoom level and whether the stored bounding box still covers the view, it clears the layer,
 * runs a RaccMiniTask, or starts a new RaccTask for the visible box. Each change to the drawn list
 * is followed by setLastFocusedIndex(-1) and populate() so the base class rebuilds its item cache.
 */
package com.belsanex.racc.overlays;

import android.graphics.Canvas;

import com.belsanex.racc.TrafficScreen;
import com.belsanex.racc.utils.Configuration;
import com.belsanex.racc.ws.RaccMiniTask;
import com.belsanex.racc.ws.RaccTask;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.jalteren.lib.view.CustomMapView;

import java.util.ArrayList;

public class RaccOverlay extends ItemizedOverlay<RaccItem> {
	/**
	 * Visibility switches are static and shared by every overlay; the constructor reloads them
	 * from Configuration and mustBeShown reads them.
	 */
	public static final boolean showIncidents = true;
	public static boolean showRadars = false;
	public static boolean showGas = false;
	public static boolean showCameras = false;
	public static boolean showParkings = false;

	/**
	 * Zoom bands: below INCIDENT_ZOOM nothing is shown, MIN_ZOOM or more is needed for parkings,
	 * gas, cameras and radars, and above MAX_ZOOM clustering is skipped.
	 */
	public static final int MAX_ZOOM = 19;
	public static final int MIN_ZOOM = 15;
	public static final int INCIDENT_ZOOM = 10;

	public boolean isLoading = false;
	RaccTask task = null;

	public ArrayList<RaccItem> items = new ArrayList<RaccItem>();
	public ArrayList<RaccItem> mOverlays = new ArrayList<RaccItem>();

	TrafficScreen activity;
	CustomMapView map;

	/**
	 * Static bounding box and zoom of the last area loaded, written by updateCoordinates and
	 * compared in isLoaded and isLayersLoaded.
	 */
	private static double lat1 = 0;
	private static double lon1 = 0;
	private static double lat2 = 0;
	private static double lon2 = 0;
	private static int zoom = 0;

	public RaccOverlay(TrafficScreen act, CustomMapView m) {
		// No default marker is given; each item supplies its own drawable through getMarker.
		super(null);
		activity = act;
		map = m;
		setLastFocusedIndex(-1);
		// Populating the empty list puts the base class in a consistent state before the first
		// draw.
		populate();
		showRadars = Configuration.getRadars(act);
		showGas = Configuration.getGas(act);
		showCameras = Configuration.getCameras(act);
		showParkings = Configuration.getParkings(act);
	}

	public void addOverlay(RaccItem overlay) {
		// The lock on mOverlays keeps size and createItem from reading the list while it is being
		// replaced.
		synchronized (mOverlays) {
			mOverlays.add(overlay);
			setLastFocusedIndex(-1);
			populate();
		}
	}

	public void setOverlays(ArrayList<RaccItem> overlays) {
		synchronized (mOverlays) {
			mOverlays.clear();
			mOverlays.addAll(overlays);
			setLastFocusedIndex(-1);
			populate();
		}
	}

	/**
	 * Replaces the full item list without the lock; populate here still rebuilds from mOverlays,
	 * so new items are only drawn after cluster or noCluster.
	 */
	public void setItems(ArrayList<RaccItem> ins) {
		items.clear();
		items.addAll(ins);
		setLastFocusedIndex(-1);
		populate();
	}

	// PARA CLUSTERING
	public void addItem(RaccItem item) {
		items.add(item);
	}

	@Override
	protected RaccItem createItem(int i) {
		RaccItem item = null;
		synchronized (mOverlays) {
			try {
				item = mOverlays.get(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return item;
		}
	}

	@Override
	public int size() {
		synchronized (mOverlays) {
			int size = mOverlays.size();
			return size;
		}
	}

	public int itemsSize() {
		return items.size();
	}

	public void clear() {
		synchronized (mOverlays) {
			mOverlays.clear();
		}
	}

	public void clearItems() {
		items.clear();
	}

	/**
	 * Public wrapper so callers outside the class can trigger the protected populate.
	 */
	public void Populate() {
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	protected boolean onTap(int i) {
		boolean res = false;
		try {
			mOverlays.get(i).onClick(this);
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		try {
			// The shadow flag is always passed as false; if drawing throws, the map is invalidated
			// so it redraws later.
			super.draw(canvas, mapView, false);
		} catch (Exception e) {
			mapView.invalidate();
		}
	}

	public void cluster(CustomMapView map) {

		try {

			if (map != null) {
				
				// Three zoom bands: too far out clears the layer, beyond MAX_ZOOM shows every
				// allowed item, and anything between is clustered.
				if (map.getZoomLevel() < RaccOverlay.INCIDENT_ZOOM) {
					// Si el zoom es menor del mnimo, no se muestran los
					// incidentes.
					clear();
				} else if (map.getZoomLevel() > RaccOverlay.MAX_ZOOM) {
					// Beyond the maximum zoom every visible item is shown
					// without clustering.
					setOverlays(noCluster());
				} else {
					// Si el zoom es mayor que el mnimo, se realiza el
					// clustering.
					double distance;
					double l1, l2;

					// l1 and l2 bracket the centre longitude by half of the smaller of the two
					// spans, in micro-degrees converted to degrees.
					if ((map.getLongitudeSpan()) > (map.getLatitudeSpan())) {
						l1 = ((map.getMapCenter().getLongitudeE6() - (map
								.getLatitudeSpan() / 2)) / 1E6);
						l2 = ((map.getMapCenter().getLongitudeE6() + (map
								.getLatitudeSpan() / 2)) / 1E6);
					} else {
						l1 = ((map.getMapCenter().getLongitudeE6() - (map
								.getLongitudeSpan() / 2)) / 1E6);
						l2 = ((map.getMapCenter().getLongitudeE6() + (map
								.getLongitudeSpan() / 2)) / 1E6);
					}

					// Example: a 50000 micro-degree span gives l2 - l1 = 0.05, so distance = 0.05
					// / 5 * 3600 * 30 = 1080, which is the grouping distance passed to
					// ClusterActions.
					distance = (l2 - l1) / 5;
					distance = distance * 3600 * 30;
					ArrayList<RaccItem> cluster = ClusterActions.cluster(
							activity, RaccOverlay.this, distance);

					setOverlays(cluster);
				}

			}
		} catch (Exception ex) {
		}

	}

	/**
	 * The box runs from the north-west corner (lat1, lon1) to the south-east corner (lat2, lon2)
	 * of the visible map; the new RaccTask replaces the stored task reference.
	 */
	public void reloadOverlay(CustomMapView map) {
		double lat1 = (map.getMapCenter().getLatitudeE6() + (map
				.getLatitudeSpan() / 2)) / 1E6;
		double lon1 = (map.getMapCenter().getLongitudeE6() - (map
				.getLongitudeSpan() / 2)) / 1E6;
		double lat2 = (map.getMapCenter().getLatitudeE6() - (map
				.getLatitudeSpan() / 2)) / 1E6;
		double lon2 = (map.getMapCenter().getLongitudeE6() + (map
				.getLongitudeSpan() / 2)) / 1E6;
		task = new RaccTask(activity, map, this, lat1, lon1, lat2, lon2,
				map.getZoomLevel());
		task.execute(new Void[0]);
	}

	/**
	 * The fields are static, so writing them through this updates the box shared by every overlay.
	 */
	public void updateCoordinates(double la1, double lo1, double la2,
			double lo2, int zoom) {
		this.lat1 = la1;
		this.lon1 = lo1;
		this.lat2 = la2;
		this.lon2 = lo2;
		this.zoom = zoom;
	}

	/**
	 * True only when the visible box lies inside the stored one, e.g. stored latitudes 41.5 to
	 * 41.3 and visible 41.45 to 41.35 passes on latitude.
	 */
	public boolean isLoaded(CustomMapView map) {
		double Lat1 = ((map.getMapCenter().getLatitudeE6() + (map
				.getLatitudeSpan() / 2)) / 1E6);
		double Lon1 = ((map.getMapCenter().getLongitudeE6() - (map
				.getLongitudeSpan() / 2)) / 1E6);
		double Lat2 = ((map.getMapCenter().getLatitudeE6() - (map
				.getLatitudeSpan() / 2)) / 1E6);
		double Lon2 = ((map.getMapCenter().getLongitudeE6() + (map
				.getLongitudeSpan() / 2)) / 1E6);
		if ((Lat1 <= lat1) && (Lon1 >= lon1) && (Lat2 >= lat2)
				&& (Lon2 <= lon2))
			return true;
		else
			return false;
	}

	/**
	 * Layers count as loaded below MIN_ZOOM, where they are not shown, or when the last load was
	 * made at MIN_ZOOM or more.
	 */
	public boolean isLayersLoaded() {
		if (map.getZoomLevel() < MIN_ZOOM)
			return true;
		else if (zoom >= MIN_ZOOM)
			return true;
		else
			return false;
	}

	/**
	 * Pending loads are cancelled before any clear or reload, so an older RaccTask does not keep
	 * running alongside the new one.
	 */
	public void update(CustomMapView map, boolean isPan) {
		RaccMiniTask t = null;
		if (map.getZoomLevel() < INCIDENT_ZOOM) {
			// Si el zoom es menor que el mnimo, borramos todos los incidentes.
			if (task != null) {
				task.cancel(true);
				task = null;
			}

			clear();
			setLastFocusedIndex(-1);
			populate();
			map.invalidate();
		} else if (isLayersLoaded()) {
			if (isLoaded(map)) {
				// On a pan within the loaded area nothing is refreshed; only a non-pan change
				// re-runs RaccMiniTask on the data already held.
				if (!isPan) {
					// Si el zoom es superior al mnimo, cargamos la capa con la
					// informacin obtenida.

					t = new RaccMiniTask(activity, map, this);
					t.execute(new Void[0]);

				} else { // NO refresca al pasar el dedo por la pantalla si ha
							// cargado...
					// do not refresh
				}
			} else {
				if (task != null) {
					task.cancel(true);
					task = null;
				}
				reloadOverlay(map);
			}
		} else {

			if (task != null) {
				task.cancel(true);
				task = null;
			}
			reloadOverlay(map);
		}

	}

	/**
	 * Resetting the stored zoom to 0 makes isLayersLoaded false at MIN_ZOOM or more, so the next
	 * update reloads from scratch.
	 */
	public void onPause() {

		if (task != null) {
			task.cancel(true);
		}
		updateCoordinates(0, 0, 0, 0, 0);
		items.clear();
		mOverlays.clear();
		setLastFocusedIndex(-1);
		populate();
	}

	/**
	 * Resets only the stored box; the stored zoom keeps its value.
	 */
	public static void release() {
		lat1 = 0;
		lon1 = 0;
		lat2 = 0;
		lon2 = 0;
	}

	/**
	 * Parkings, gas, cameras, radars and traffic-light controls need their switch on and zoom of
	 * MIN_ZOOM or more, e.g. a camera at zoom 14 is hidden; all other types always pass.
	 */
	public boolean mustBeShown(RaccItem item) {
		switch (item.type) {
		case RaccItem.PARKINGS:
			return showParkings && map.getZoomLevel() >= MIN_ZOOM;
		case RaccItem.GAS:
			return showGas && map.getZoomLevel() >= MIN_ZOOM;
		case RaccItem.CAMERA:
			return showCameras && map.getZoomLevel() >= MIN_ZOOM;
		case RaccItem.SEMAPHORE_CONTROL:
		case RaccItem.RADAR:
			return showRadars && map.getZoomLevel() >= MIN_ZOOM;
		default:
			return true;
		}
	}

	/**
	 * Keeps the order of items and drops the entries mustBeShown rejects, without grouping
	 * anything.
	 */
	public ArrayList<RaccItem> noCluster() {
		ArrayList<RaccItem> result = new ArrayList<RaccItem>();
		for (int i = 0; i < items.size(); i++)
			if (mustBeShown(items.get(i)))
				result.add(items.get(i));
		return result;
	}

	/**
	 * Compares in integer micro-degrees against the visible box and stops at the first drawn item
	 * found inside it; an empty list gives false.
	 */
	public boolean itemsInsideMap() {
		boolean res = false;
		int lat1 = (map.getMapCenter().getLatitudeE6() + (map.getLatitudeSpan() / 2));
		int lon1 = (map.getMapCenter().getLongitudeE6() - (map.getLongitudeSpan() / 2));
		int lat2 = (map.getMapCenter().getLatitudeE6() - (map.getLatitudeSpan() / 2));
		int lon2 = (map.getMapCenter().getLongitudeE6() + (map.getLongitudeSpan() / 2));

		try {

			for (int i = 0; (i < mOverlays.size())&&(!res); i++) {
				RaccItem item = mOverlays.get(i);
				if (	(item.getPoint().getLatitudeE6() <= lat1) &&
						(item.getPoint().getLatitudeE6() >= lat2) &&
						(item.getPoint().getLongitudeE6() >= lon1) &&
						(item.getPoint().getLongitudeE6() <= lon2)	)
					res = true;
				else
					res = false;
				

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

}
