/*
 * Holds one departure-time entry of a route's travel times, filled attribute by attribute from the
 * TravelTime element; numeric attributes throw on malformed text.
 */
package com.jalteren.lib.connectedservices.entities;

import com.jalteren.lib.xml.NamedFields;

public class TravelTimeObject extends NamedFields {

	public String mDepartureTime = "";
	public int mTravelTimeMinutes = 0;
	public int mAbnormalityMinutes = 0;
	public float mAverageSpeed = 0;
	public boolean mRouteHasClosures = false;
	public boolean mRouteRestricted = false;
	
	@Override
	public boolean setValueFromAttribute(String elementName, String attrName,
			String value) {
		
		// Unknown attributes on the TravelTime path return false, while attributes on any other
		// path are ignored and still return true.
		if (elementName.equals("Jalteren.Trip.Route.TravelTimes.TravelTime")) {
			if (attrName.equals("departureTime"))
				mDepartureTime = value;
			else if (attrName.equals("travelTimeMinutes"))
				mTravelTimeMinutes = Integer.parseInt(value);
			else if (attrName.equals("abnormalityMinutes"))
				mAbnormalityMinutes = Integer.parseInt(value);
			else if (attrName.equals("averageSpeed"))
				mAverageSpeed = Float.parseFloat(value);
			else if (attrName.equals("routeHasClosures"))
				mRouteHasClosures = Boolean.parseBoolean(value);
			else if (attrName.equals("routeRestricted"))
				mRouteRestricted = Boolean.parseBoolean(value);
			else 
				return(false);
		}

		return(true);
	}

}
