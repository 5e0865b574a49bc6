package com.jalteren.lib.connectedservices.entities;

import com.jalteren.lib.xml.NamedFields;

/**
 * One road of a route summary, named by the text of its "Jalteren.Trip.Route.Summary.Road"
 * element.
 */
public class RoadObject extends NamedFields {

	private String roadName = "";

	public String getRoadName() { return(roadName); }

	@Override
	public boolean setValue(String elementName, String value) {
		if (elementName.equals("Jalteren.Trip.Route.Summary.Road")) {
			roadName = value;
			return(true);
		}
		return(false);
	}
}
