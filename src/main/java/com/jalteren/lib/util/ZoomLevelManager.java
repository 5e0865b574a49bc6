package com.jalteren.lib.util;

import com.jalteren.lib.core.Globals;

/**
 * Zoom-dependent settings: the zoom the map opens at, and how traffic tiles are requested at each
 * zoom. Traffic tiles are asked for with the tile zoom, one less than the map zoom.
 */
public class ZoomLevelManager {

	/**
	 * Street level, the zoom set on every location fix.
	 */
	private static int sInitialZoomLevel = 14;

	public static int getInitialZoomLevel() {
		return sInitialZoomLevel;
	}

	public static void setInitialZoomLevel(int zoomLevel) {
		sInitialZoomLevel = zoomLevel;
	}

	/**
	 * Traffic tiles are drawn from the map's minimum zoom on.
	 */
	public static boolean allowTrafficTiles(int mapZoomLevel) {
		return mapZoomLevel >= Globals.MIN_ZOOM_LEVEL;
	}

	/**
	 * Functional road classes the tile server draws at a tile zoom: motorways only when far out,
	 * down to local roads when close in, e.g. 8 gives "1,2" and 15 gives "1,2,3,4,5".
	 */
	public static String getFrcLevelString(int tileZoomLevel) {
		final int lowestClass;
		if (tileZoomLevel < 7)
			lowestClass = 1;
		else if (tileZoomLevel < 10)
			lowestClass = 2;
		else if (tileZoomLevel < 12)
			lowestClass = 3;
		else if (tileZoomLevel < 14)
			lowestClass = 4;
		else
			lowestClass = 5;

		final StringBuilder sb = new StringBuilder("1");
		for (int frc = 2; frc <= lowestClass; frc++)
			sb.append(',').append(frc);
		return sb.toString();
	}

	/**
	 * Line width in pixels of the traffic drawn on a tile: 2 when far out, growing by half a pixel
	 * a zoom level from tile zoom 10, up to 6.
	 */
	public static double getPenWidth(int tileZoomLevel) {
		return Math.max(2.0, Math.min(6.0, 2.0 + (tileZoomLevel - 10) * 0.5));
	}
}
