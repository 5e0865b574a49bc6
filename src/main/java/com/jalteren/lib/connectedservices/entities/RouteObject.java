/*
 * Keeps one route read from a trip document: scalar attributes of the Route element, lists of
 * summary roads, maneuvers, shape points and per-departure travel times, and two bounding-box
 * corners. Calls must come in the order startElement, then setValue or setValueFromAttribute, then
 * endElement for each path. That order matters because a child's scratch field (m_summaryRoad,
 * m_maneuver, m_travelTime, or the latitude and longitude pair for a point) is shared across those
 * calls. Each handler returns whether it recognised the path, and the getters return the filled
 * vectors themselves.
 */
package com.jalteren.lib.connectedservices.entities;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.util.GeoUtils;
import com.jalteren.lib.util.ParseUtils;
import com.jalteren.lib.xml.NamedFields;

import java.util.Vector;

/**
 * Route record filled from dotted element paths under "Jalteren.Trip.Route". Child objects are
 * created in startElement, filled through setValue and setValueFromAttribute, and appended in
 * endElement.
 */
public class RouteObject extends NamedFields {

	private String		description;
	private double		totalDistance;
	private int			travelTimeMinutes;
	private int			abnormalityMinutes;
	private double		averageSpeed;
	private String		id;
	private boolean		hasClosures;
	private	boolean		trafficConsidered;		
	private String		statusId;
	private int			routeQuality;

	private Vector<RoadObject>			summaryRoads = new Vector<RoadObject>();
	private Vector<ManeuverObject>		maneuvers = new Vector<ManeuverObject>();
	private Vector<GeoPoint>			points = new Vector<GeoPoint>();
	private Vector<TravelTimeObject>	travelTimes = new Vector<TravelTimeObject>();
	private GeoPoint 					corner1;
	private GeoPoint 					corner2;

	/**
	 * Scratch values for the point being read; the Point end tag turns them into a GeoPoint, so an
	 * attribute missing from a later point keeps the previous point's value.
	 */
	private double		m_ptLatitude;
	private double		m_ptLongitude;
	private RoadObject	m_summaryRoad;
	private ManeuverObject m_maneuver;
	private TravelTimeObject m_travelTime;	
	private int uncongestedTravelTimeMinutes;

	/**
	 * Expects "latitude,longitude", such as "40.5,-74.2"; a null input or any other number of
	 * comma-separated parts gives null, and non-numeric parts make parseDouble throw.
	 */
	private GeoPoint parsePoint(String point) {

		GeoPoint	point1 = null;

		if (point != null) {
			String[] matches = point.split(",");
			if (matches != null && matches.length == 2) {
				double	latitude = Double.parseDouble(matches[0]);
				double	longitude = Double.parseDouble(matches[1]);

				point1 = GeoUtils.createGeoPoint(latitude, longitude);
			}
		}

		return point1;
	}

	public String	getId() { return(id); }
	
	public String getDescription() { return(description); }

	// use " " as default separator
	public String	getSummaryText() {
		return(getSummaryText(" "));
	}

	/**
	 * Every road name is followed by the separator, the last one included, so roads A and B with "
	 * " give "A B ".
	 */
	public String	getSummaryText(String separator) {
		StringBuffer sb = new StringBuffer(128);

		for (int iRoad = 0; iRoad < summaryRoads.size(); iRoad++) {
			String	roadName = summaryRoads.get(iRoad).getRoadName();

			sb.append(roadName);
			sb.append(separator);
		}

		return(sb.toString());
	}

	/**
	 * Requires at least one summary road. Writes "Via ", then each road but the last followed by a
	 * comma, newline and tab, and ends with the last road and a newline, so roads A and B give
	 * "Via A,\n\tB\n".
	 */
	public String	getListFormattedSummaryText() {
		StringBuffer sb = new StringBuffer(128);
		
		sb.append("Via ");

		int count = summaryRoads.size();
		
		for (int i = 0; i < count-1; i++) 
		{
			String	roadName = summaryRoads.get(i).getRoadName();

			sb.append(roadName + "," +  "\n\t");
		}

		sb.append(summaryRoads.get(count-1).getRoadName() + "\n");
			
		return(sb.toString());
	}


	/**
	 * Splits minutes into hours and remainder: 135 gives "2 Hours 15 Mins " and 45 gives "45 Mins
	 * ", leaving out the hours part when it is zero.
	 */
	public String	getFormattedTravelTime() {
		StringBuffer sb = new StringBuffer(64);
		int hours = travelTimeMinutes / 60;
		int mins = travelTimeMinutes % 60;

		if (hours > 0) {
			sb.append(hours); sb.append(" Hours ");
		}

		sb.append(mins); sb.append(" Mins ");

		return(sb.toString());
	}

	public Vector<TravelTimeObject>	getTravelTimes() { return(travelTimes); }
	public Vector<RoadObject>		getSummaryRoads() { return(summaryRoads); }
	public Vector<ManeuverObject>	getManeuvers() { return(maneuvers); }
	public Vector<GeoPoint>			getPoints() { return(points); }
	public GeoPoint					getCorner1() { return(corner1); }
	public GeoPoint					getCorner2() { return(corner2); }
	public int						getUncongestedTravelTimeMinutes() { return(uncongestedTravelTimeMinutes); }
	public int						getRouteQuality() { return(routeQuality); }
	public boolean					hasClosures() { return(hasClosures); }
	public int						getTravelTimeMinutes() { return(travelTimeMinutes); }
	public int						getAbnormalityMinutes() { return(abnormalityMinutes); }
	public double					getAverageSpeed() { return(averageSpeed); }
	public boolean					getTrafficConsidered() { return(trafficConsidered); }
	public String					getStatusId() { return(statusId); }
	public double					getTotalDistance() { return(totalDistance); }

	@Override
	public boolean startElement(String elementName) {
		
		// Only these three repeated child paths need an object created up front; false means the
		// path was not handled here.
		boolean	started = true;	// elements are valid by default

		if (elementName.equals("Jalteren.Trip.Route.Summary.Road")) {
			m_summaryRoad = new RoadObject();
		}
		else if (elementName.equals("Jalteren.Trip.Route.Maneuvers.Maneuver")) {
			m_maneuver = new ManeuverObject();
		}
		else if (elementName.equals("Jalteren.Trip.Route.TravelTimes.TravelTime")) {
			m_travelTime = new TravelTimeObject();
		}
		else {
			started = false;
		}

		return(started);
	}

	@Override
	public boolean endElement(String elementName) {
		
		boolean	added = true;

		if (elementName.equals("Jalteren.Trip.Route.Summary.Road")) {
			summaryRoads.add(m_summaryRoad);
		}
		else if (elementName.equals("Jalteren.Trip.Route.Maneuvers.Maneuver")) {
			maneuvers.add(m_maneuver);
		}
		else if (elementName.equals("Jalteren.Trip.Route.Points.Point")) {
			// Points have no start handler; the GeoPoint is built here from the latitude and
			// longitude collected by setValueFromAttribute, scaled to microdegrees and truncated.
			points.add(new GeoPoint((int)(m_ptLatitude * 1e6), (int)(m_ptLongitude * 1e6)));
		}
		else if (elementName.equals("Jalteren.Trip.Route.TravelTimes.TravelTime")) {
			travelTimes.add(m_travelTime);
		}
		else {
			added = false;
		}

		return(added);
	}

	@Override
	public boolean	setValue(String elementName, String value) {
		
		boolean	valueSet = true;

		if (elementName.equals("Jalteren.Trip.Route.Description"))
			description = value;
		else if (elementName.startsWith("Jalteren.Trip.Route.Summary.Road")) {
			// Road child values go to the road object created in startElement, whose result
			// decides whether the value counts as set.
			valueSet = m_summaryRoad.setValue(elementName, value);
			
		}
		else
			valueSet = false;

		return(valueSet);
	}

	@Override
	public boolean	setValueFromAttribute(String elementName, String attrName,
			String value) {
		
		boolean	valueSet = true;

		// startsWith matches the road element and any path below it, forwarding the attribute to
		// the current road object.
		if (elementName.startsWith("Jalteren.Trip.Route.Summary.Road")) {
			m_summaryRoad.setValueFromAttribute(elementName, attrName, value);
			valueSet = false;
		}
		else if (elementName.startsWith("Jalteren.Trip.Route.Maneuvers.Maneuver")) {
			m_maneuver.setValueFromAttribute(elementName, attrName, value);
			valueSet = false;
		}
		else if (elementName.equals("Jalteren.Trip.Route.BoundingBox")) {
			if (attrName.equals("Corner1"))
				corner1 = parsePoint(value);
			else if (attrName.equals("Corner2"))
				corner2 = parsePoint(value);
			else
				valueSet = false;
		}
		else if (elementName.equals("Jalteren.Trip.Route")) {
			// Attributes of the Route element itself; numeric ones use parseInt or parseDouble and
			// throw on malformed text, except routeQuality, which goes through
			// ParseUtils.parseIntSafe with 0 as the fallback.
			if (attrName.equals("id"))
				id = value;
			else if (attrName.equals("hasClosures"))
				hasClosures = Boolean.parseBoolean(value);
			else if (attrName.equals("travelTimeMinutes"))
				travelTimeMinutes = Integer.parseInt(value);
			else if (attrName.equals("abnormalityMinutes"))
				abnormalityMinutes = Integer.parseInt(value);
			else if (attrName.equals("uncongestedTravelTimeMinutes"))
				uncongestedTravelTimeMinutes = Integer.parseInt(value);
			else if (attrName.equals("averageSpeed"))
				averageSpeed = Double.parseDouble(value);
			else if (attrName.equals("trafficConsidered"))
				trafficConsidered = Boolean.parseBoolean(value);
			else if (attrName.equals("statusId"))
				statusId = value;
			else if (attrName.equals("totalDistance"))
				totalDistance = Double.parseDouble(value);
			else if (attrName.equals("routeQuality"))
				routeQuality = ParseUtils.parseIntSafe(value, 0);
			else
				valueSet = false;
		}
		else if (elementName.equals("Jalteren.Trip.Route.Points.Point")) {
			// Stores the coordinates until the Point end tag builds the GeoPoint.
			if (attrName.equals("latitude"))
				m_ptLatitude = Double.parseDouble(value);
			else if (attrName.equals("longitude"))
				m_ptLongitude = Double.parseDouble(value);
			else
				valueSet = false;
		}
		else if (elementName.equals("Jalteren.Trip.Route.TravelTimes.TravelTime")) {
			// Delegates to the travel time object created at this element's start tag.
			valueSet = m_travelTime.setValueFromAttribute(elementName, attrName, value);
		}
		else if (elementName.equals("Jalteren.Trip.Route.BoundingBox")) {
			if (attrName.equals("Corner1"))
				corner1 = parsePoint(value);
			else if (attrName.equals("Corner2"))
				corner2 = parsePoint(value);
			else
				valueSet = false;
		}
		else
			valueSet = false;

		return(valueSet);
	}
}
