package com.belsanex.racc.ws;

import com.belsanex.racc.utils.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Builds the requests to the points-of-interest service of the environment in
 * Configuration.ENVIROMENT.
 */
public class RequestBuilder {

	public static final String SERVER_POIS_PRO = "http://pois.autoclub.example/ws/pois.php";
	public static final String SERVER_POIS_PRE = "http://pre.pois.autoclub.example/ws/pois.php";

	/**
	 * Requests the points of interest inside a box, longitude before latitude.
	 * @param languageSuffix "_es" or "_ca", sent without its underscore
	 * @param lowZoom true below zoom 15
	 * @return The XML answer, to be read and closed by the caller
	 * @throws IOException when the service cannot be reached or answers with an error
	 */
	public static InputStream getPois(double lonWest, double latNorth, double lonEast, double latSouth,
			String languageSuffix, boolean lowZoom) throws IOException {
		final String server = Configuration.ENVIROMENT == Configuration.ENVIROMENT_PRE ? SERVER_POIS_PRE : SERVER_POIS_PRO;
		// Locale.US keeps a decimal point whatever the device language.
		final String url = String.format(Locale.US, "%s?lonW=%.6f&latN=%.6f&lonE=%.6f&latS=%.6f&lang=%s&lowZoom=%d",
				server, lonWest, latNorth, lonEast, latSouth, languageSuffix.replace("_", ""), lowZoom ? 1 : 0);
		return new URL(url).openConnection().getInputStream();
	}
}
