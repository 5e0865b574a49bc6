/*
 * Holds one traffic incident and the details of its report. An instance is filled field by field
 * through the XML hooks inherited from CreateNew: create supplies a blank instance, and setValue
 * and setValueFromAttribute claim dotted element paths under the incident tag. It can also be
 * rebuilt from the intent extras that writeToIntent stores, with coordinates carried as integer
 * microdegrees. setDistance stores a mileage from an origin, compareTo orders by that mileage, and
 * match decides whether two records describe the same incident, either by id or by closeness and
 * type.
 */
package com.jalteren.lib.connectedservices.entities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.R;
import com.jalteren.lib.util.DateUtils;
import com.jalteren.lib.util.GeoUtils;
import com.jalteren.lib.util.ParseUtils;
import com.jalteren.lib.xml.CreateNew;

import java.util.Date;
import java.util.Vector;

/**
 * Incident parsed from the "Jalteren.Incidents.Incident" XML element, also carried between screens as
 * intent extras. Instances sort by distance, so setDistance must run on every element before
 * sorting.
 */
public class IncidentObject extends CreateNew implements Comparable<IncidentObject> {

	private static final String TAG = IncidentObject.class.getSimpleName();
	
	/**
	 * Incident type codes read from the "type" attribute. getIncidentType maps each of these codes
	 * to a string resource, and any other value, such as 5, falls to the unknown string.
	 */
	public static final int JALTERENIncidentTypeConstruction = 1;
	public static final int JALTERENIncidentTypeEvent = 2;
	public static final int JALTERENIncidentTypeCongestion = 3;
	public static final int JALTERENIncidentTypeAccidents = 4;
	public static final int JALTERENIncidentPoliceTrap = 6;
	public static final int JALTERENIncidentCameraTrap = 7;


	/**
	 * setDistance multiplies the central angle by this radius to get kilometres, then divides by
	 * milesPerKm to get miles.
	 */
	private static final double earthRadius = 6371.0; // Earth's radius in km

	private static final double milesPerKm = 1.609344;

	public double latitude;
	public double longitude;

	public String roadName;
	public int type;

	public String reportedTime;
	public String endTime;

	public String startTime;

	public String expectedDelay;
	public int id;
	public String version;

	public String shortDesc;
	public String fullDesc;
	
	// From the ParameterizedDescription
	public String eventText;
	public String eventCode;
	public Integer eventCodeInt;
	public String directions;
	/**
	 * Tolerance for match, compared against the sum of the absolute latitude and longitude
	 * differences in degrees.
	 */
	private final double MATCH_PROXIMITY_ARCDEG = 0.0001; // ~11 meters
	
	public String tmc;
	public String severity;
	public String impacting;

	public String confirmation;
	/**
	 * Miles from the last origin passed to setDistance. It stays 0 until that call, and compareTo
	 * orders by it.
	 */
	public double distance;
	public String accuracy;
	public String contributorName;
	public String contributorTrustLevel;

	/**
	 * TMC codes in arrival order. setValueFromAttribute appends one for each TMC element, so a
	 * repeated code is kept twice.
	 */
	public Vector<String> Tmcs;

	public String crossroad1;
	public String crossroad2;
	public String position1;
	public String position2;

	public boolean userHasTouched = false;
	public boolean createdByUser = false;
	public boolean isCancelled = false;

	/**
	 * Builds a report from the user's own input. The reported time and the start time both become
	 * the ISO string of createdDate, and the empty strings set first are overwritten by userName
	 * and userTrustLevel.
	 */
	public IncidentObject(int type, String description, String location,
			String userName, String userTrustLevel, double latitude,
			double longitude, Date createdDate) {
		Tmcs = new Vector<String>();
		contributorName = "";
		contributorTrustLevel = "";
		confirmation = "";
		this.latitude = latitude;
		this.longitude = longitude;
		fullDesc = description;
		this.type = type;
		roadName = location;
		contributorName = userName;
		contributorTrustLevel = userTrustLevel;
		reportedTime = DateUtils.ISOStringFromDate(createdDate);
		startTime = reportedTime;

	}

	// see intent extra code
	public IncidentObject(Bundle i) {
		Tmcs = new Vector<String>();
		contributorName = "";
		contributorTrustLevel = "";
		confirmation = "";

		// Coordinates arrive as integer microdegrees, so 42500000 becomes 42.5. A missing key
		// reads as 0.
		int lat = i.getInt("latitude");
		int lon = i.getInt("longitude");
		latitude = (double) lat / 1E6;
		longitude = (double) lon / 1E6;
		type = i.getInt("type");
		roadName = i.getString("roadname");
		startTime = i.getString("startTime");
		fullDesc = i.getString("fullDesc");
		expectedDelay = i.getString("expectedDelay");
		contributorName = i.getString("contributorName");
		contributorTrustLevel = i.getString("contributorTrustLevel");
		reportedTime = i.getString("reportedTime");
		endTime = i.getString("endTime");
		reportedTime = i.getString("reportedTime");
		id = i.getInt("id");
		shortDesc = i.getString("shortDesc");
		eventText = i.getString("eventText");
		eventCode = i.getString("eventCode");
		// Without a "tmcs" key, the empty Vector created above stays in place, so hasTMCs and
		// getTmcsString still work.
		if (i.containsKey("tmcs") == true) {
			String[] incidentTmcs = i.getStringArray("tmcs");
			Tmcs = new Vector<String>(incidentTmcs.length);
			for (int ii = 0; ii < incidentTmcs.length; ii++) {
				Tmcs.add(incidentTmcs[ii]);
			}
		}

	}
	
	/**
	 * Blank instance returned by create for the XML parser. Text fields start empty so getTitle
	 * and getDescription see non-null values until parsing fills them.
	 */
	public IncidentObject() {
		Tmcs = new Vector<String>();
		contributorName = "";
		contributorTrustLevel = "";
		confirmation = "";
		roadName = "";
		shortDesc = "";
		fullDesc = "";
	}

	@Override
	public CreateNew create() {
		return new IncidentObject();
	}

	@Override
	public String getXMLTag() {
		return "Jalteren.Incidents.Incident";
	}

	/**
	 * Stores element text only for the listed paths under the incident tag and returns true for
	 * them; any other path returns false and changes nothing.
	 */
	@Override
	public boolean setValue(String pName, String pText) {
		String tag = "Jalteren.Incidents.Incident";
		boolean wasSet = false;
		
		if (pName.equals(tag + ".ShortDesc")) {
			shortDesc = pText;
			wasSet = true;
		} else if (pName.equals(tag + ".FullDesc")) {
			fullDesc = pText;
			wasSet = true;
		} else if (pName.equals(tag + ".ParameterizedDescription.EventText")) {
			eventText = pText;
			wasSet = true;
		} else if (pName.equals(tag + ".ParameterizedDescription.RoadName")) {
			roadName = pText;
			wasSet = true;
		} else if (pName.equals(tag + ".ParameterizedDescription.Direction")) {
			directions = pText;
			wasSet = true;
		} else if (pName.equals(tag + ".ParameterizedDescription.Crossroad1")) {
			crossroad1 = pText;
			wasSet = true;
		} else if (pName.equals(tag + ".ParameterizedDescription.Crossroad2")) {
			crossroad2 = pText;
			wasSet = true;
		} else if (pName.equals(tag + ".ParameterizedDescription.Position1")) {
			position1 = pText;
			wasSet = true;
		} else if (pName.equals(tag + ".ParameterizedDescription.Position2")) {
			position2 = pText;
			wasSet = true;
		}
		
		return wasSet;
	}

	@Override
	public boolean setValueFromAttribute(String pName, String attrName, String value) {
		String tag = "Jalteren.Incidents.Incident";
		String jalterenTag = "Jalteren";
		// wasSet starts true, so the TMC, Community and Contributor branches report true even when
		// the attribute name is not one they store.
		boolean wasSet = true;

		// createdDate is read from the root Jalteren element rather than the incident element, and
		// becomes reportedTime.
		if (pName.equals(jalterenTag)) {
			if (attrName.equals("createdDate")) {
				reportedTime = value;
			} else {
                wasSet = false;
            }
		} else if (pName.equals(tag)) {
			if (attrName.equals("id")) {
				id = ParseUtils.parseIntSafe( value, 0 );
			} else if (attrName.equals("version")) {
				version = value;
			} else if (attrName.equals("type")) {
				type = ParseUtils.parseIntSafe(value, 0);
			} else if (attrName.equals("severity")) {
				severity = value;
			} else if (attrName.equals("eventCode")) {
				eventCode = value;
				// A non-numeric code becomes 0 instead of throwing, like the id and type above;
				// IncidentManager unboxes eventCodeInt, so it must not be left null.
				eventCodeInt = ParseUtils.parseIntSafe(eventCode, 0);
			} else if (attrName.equals("latitude")) {
				// Unlike id and type, coordinates use Double.parseDouble, which throws
				// NumberFormatException on a non-numeric value.
				latitude = Double.parseDouble(value);
			} else if (attrName.equals("longitude")) {
				longitude = Double.parseDouble(value);
			} else if (attrName.equals("impacting")) {
				impacting = value;
			} else if (attrName.equals("startTime")) {
				startTime = value;
			} else if (attrName.equals("endTime")) {
				endTime = value;
			} else {
                wasSet = false;
            }
		} else if (pName.equals(tag + ".ParameterizedDescription")) {
			if (attrName.equals("eventCode")) {
				eventCode = value;
			} else {
                wasSet = false;
            }
		} else if (pName.equals(tag + ".TMCs.TMC")) {
			if (attrName.equals("code")) {
				Tmcs.add( value );
			}
		} else if (pName.equals(tag + ".Community")) {
			if (attrName.equals("accuracy")) {
				accuracy = value;
			}
		} else if (pName.equals(tag + ".Community.Contributor")) {
			if (attrName.equals("displayName")) {
				contributorName = value;
			} else if (attrName.equals("trustLevel")) {
				contributorTrustLevel = value;
			}
		} else {
            wasSet = false;
        }

		return wasSet;
	}

	public void setTmcs(String value) {
		Tmcs.add(value);
	}
	
	/**
	 * Example: a road name of "I-94" with type 4 gives the accident string followed by " on I-94".
	 * A null or empty road name gives the type string alone.
	 */
	public String getTitle(Resources resources) {

		if (roadName != null && ! roadName.equals("")) {
			return (getIncidentType(resources) + " on " + roadName);
		} else {
			return getIncidentType(resources);
		}

	}

	/**
	 * A non-empty contributor name marks a user report, which shows its reporter instead of the
	 * full description.
	 */
	public String getDescription(Resources resources) {
		if (contributorName.equals(""))
			return fullDesc;
		else {
			return "Reported by " + contributorName;
		}
	}

	public int getTypeCode() {
		return type;
	}

	public String getIncidentType(Resources resources) {

		String type_str;
		String unknown = resources.getString(R.string.incident_unknown);
		switch (type) {
		case JALTERENIncidentTypeConstruction:
			type_str = resources.getString(R.string.incident_construction);
			break;
		case JALTERENIncidentTypeEvent:
			type_str = resources.getString(R.string.incident_event);
			break;
		case JALTERENIncidentTypeCongestion:
			type_str = resources.getString(R.string.incident_congestion);
			break;
		case JALTERENIncidentTypeAccidents:
			type_str = resources.getString(R.string.incident_accident);
			break;
		case JALTERENIncidentPoliceTrap:
			type_str = resources.getString(R.string.incident_police);
			break;
		case JALTERENIncidentCameraTrap:
			type_str = resources.getString(R.string.incident_camera_redlight);
			break;
		default:
			type_str = unknown;
			break;
		}

		return type_str;
	}

	// Great circle distance in miles from the given point to this incident.
	public void setDistance( double origLatitude, double origLongitude) {
		double scLatitude = latitude;
		double scLongitude = longitude;


		double dlat = Math.toRadians(scLatitude - origLatitude);
		double dlon = Math.toRadians(scLongitude - origLongitude);

		double a = Math.sin(dlat / 2) * Math.sin(dlat / 2)
				+ Math.cos(Math.toRadians(origLatitude))
				* Math.cos(Math.toRadians(scLatitude)) * Math.sin(dlon / 2)
				* Math.sin(dlon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		distance = (earthRadius * c) / milesPerKm;
	}

	/**
	 * Ascending distance, so a sort puts the nearest incident first. Equal distances compare as 0.
	 */
	@Override
	public int compareTo(IncidentObject incidentToCompare) {
		if (this.distance < incidentToCompare.distance)
			return -1;
		else if (this.distance > incidentToCompare.distance)
			return 1;
		else
			return 0;

	}


	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public GeoPoint getLocation() {
		return GeoUtils.createGeoPoint(getLatitude(),getLongitude());
	}

	/**
	 * Writes the keys that the Bundle constructor reads. Latitude and longitude are multiplied by
	 * 1E6 and truncated to int, so 42.5 is sent as 42500000 and anything finer than a microdegree
	 * is dropped.
	 */
	public void writeToIntent(Intent i) {
		i.putExtra("latitude", (int) (getLatitude() * 1E6));
		i.putExtra("longitude", (int) (getLongitude() * 1E6));
		i.putExtra("type", type);
		i.putExtra("roadname", roadName);
		i.putExtra("startTime", startTime);
		i.putExtra("fullDesc", fullDesc);
		i.putExtra("contributorName", contributorName);
		i.putExtra("contributorTrustLevel", contributorTrustLevel);
		i.putExtra("reportedTime", reportedTime);
		i.putExtra("endTime", endTime);
		i.putExtra("reportedTime", reportedTime);
		i.putExtra("id", id);
		i.putExtra("shortDesc", shortDesc);
		i.putExtra("eventText", eventText);
		i.putExtra("eventCode", eventCode);
		// TMC codes travel as a String array in stored order, under the key the Bundle constructor
		// checks for.
		if (Tmcs != null) {
			String[] tmcs = new String[Tmcs.size()];
			for (int ii = 0; ii < Tmcs.size(); ii++) {
				tmcs[ii] = Tmcs.elementAt(ii);
			}
			i.putExtra("tmcs", tmcs);
		}
	}

	/**
	 * Returns a new array in stored order, so a caller can change it without touching Tmcs.
	 */
	public String [] getTMCs(){
		if (Tmcs != null) {
			String[] tmcs = new String[Tmcs.size()];
			for (int ii = 0; ii < Tmcs.size(); ii++) {
				tmcs[ii] = Tmcs.elementAt(ii);
			}
			return tmcs;
		}
		return null;
	}
	
	public boolean hasTMCs() {
		return Tmcs.size() > 0;
	}

	/**
	 * Joins the codes with commas: ["A","B"] gives "A,B", and no codes gives "".
	 */
	public String getTmcsString() {
		StringBuilder sb = new StringBuilder();
		for (String t : Tmcs) {
			sb.append(t).append(',');
		}
		// lose last comma,
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() -1);
		return sb.toString();
	}

	/**
	 * A shared non-zero id alone is enough; incidents that kept the default id of 0 match only by
	 * proximity and type. Example of the proximity test: 0.00004 + 0.00005 = 0.00009 < 0.0001 matches if the
	 * types are equal.
	 */
	public boolean match(IncidentObject i) {
		// two are a match if either:
		// - they have same non-zero id
		// - they have the same type and are within MATCH_PROXIMITY_ARCDEG
		return (id != 0 && id == i.id) ||
			(Math.abs(latitude - i.latitude) + 
				Math.abs(longitude - i.longitude) < MATCH_PROXIMITY_ARCDEG &&
				type == i.type);
	}
	
	public boolean isUgi() {
		// User-generated incident if it has a username.
		return this.contributorName != null && this.contributorName.length() >= 1;
	}

}
