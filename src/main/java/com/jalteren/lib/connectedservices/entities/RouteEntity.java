/*
 * Holds one traffic route (travel time, distance, quality, summary text, shape points and incident
 * ids) and builds such routes from a SAX stream through the nested RouteXmlParser. The parser
 * creates a RouteEntity at each Route start tag and fills it from attributes and text callbacks,
 * using boolean flags to remember which element is open. At the Route end tag it moves the route
 * into its list. Incident elements outside any route go whole to an Incident.IncidentXmlParser,
 * and their results are copied into placeholder incidents that finished routes registered under
 * the same id. Routes order themselves by travel time, then distance, then uncongested travel
 * time.
 */
package com.jalteren.lib.connectedservices.entities;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RouteEntity extends CsEntity implements Comparable<RouteEntity>{

	private static final String TAG = "RouteEntity";

	/**
	 * Pairs a map point with its sequence number from the XML; points are kept in the order they
	 * were parsed and are not sorted by sequence.
	 */
	public static class RoutePoint{
		public final GeoPoint point;
		public final int sequence;
		
		public RoutePoint(int seq, int latE6, int lonE6)
		{
			sequence = seq;
			point = new GeoPoint(latE6, lonE6);
		}
	}
	/**
	 * Maps the numeric routeQuality attribute to a label; Closed uses 255, and Unknown uses -1,
	 * which the parser keeps when no constant's id matches.
	 */
	public enum RouteQuality
	{
		StopAndGo(0, "Stop & Go"), 
		Heavy(1, "Heavy"), 
		Moderate(2, "Moderate"), 
		FreeFlow(3, "Free flow"), 
		Closed(255, "Closed"), 
		Unknown(-1, "Unknown");

		public int routeQualityId;
		public String behavior;

		RouteQuality(int pRouteQualityId, String pBehavior)
		{
			this.routeQualityId = pRouteQualityId;
			this.behavior = pBehavior;
		}
	}

	/**
	 * Starts as Unknown and is replaced only when the parsed routeQuality id matches a constant.
	 */
	RouteQuality mRouteQuality;
	float mDistance;
	/**
	 * Travel time in minutes, read from travelTimeMinutes; getArrivalTime and compareTo both rely
	 * on that unit.
	 */
	int mTravelTime;
	int mTravelTimeUncongested;
	public int mRouteId;
	/**
	 * Stays -1 until setLocationId is called, since the parser never sets it.
	 */
	int mLocationId = -1;
	int mRouteQualityId;
	String mSummaryText;
	String mDesc;
	/**
	 * Keyed by incident id; inside a Route the parser stores an empty Incident per id, which
	 * addIncidentsToRoutes fills later.
	 */
	HashMap<Long, Incident> mIncidents;
	ArrayList<RoutePoint> mRoutePoints;

	public RouteEntity()
	{
		mIncidents = new HashMap<Long, Incident>();
		mRoutePoints = new ArrayList<RoutePoint>();
		mRouteQuality = RouteQuality.Unknown;
	}

	public int getRouteId()
	{
		return mRouteId;
	}
	public void setRouteId(int pRouteId)
	{
		this.mRouteId = pRouteId;
	}
	public int getLocationId()
	{
		return mLocationId;
	}
	public void setLocationId(int locationId)
	{
		this.mLocationId = locationId;
	}
	public List<RoutePoint> getRoutePoints()
	{
		return mRoutePoints;
	}
	
	@Override
	public EntityXmlParser getXmlParser() 
	{
		return new RouteXmlParser();
	}
	public static RouteXmlParser getRouteXmlParser() 
	{
		return new RouteXmlParser();
	}

	public String getRoadNamesFormatted(){	return mSummaryText;}
	public String getRoadNamesWithoutVia()
	{
		// Removes every occurrence of "Via", not only a leading one, because String.replace
		// replaces all matches.
		return mSummaryText.replace("Via", "");
	}
	public String getArrivalTime(long currentTimeMS, String pFormat)
	{
		long baseTimeMS = currentTimeMS;

		// A base time below 1 ms means none was given, so the clock is read instead; for example,
		// 0 with a 25-minute route yields now plus 1,500,000 ms.
		if(baseTimeMS < 1)
			baseTimeMS = System.currentTimeMillis();

		long newTimeMS = baseTimeMS + (mTravelTime * 60 * 1000);

		return Utility.getTimeFormatFromMs(pFormat, newTimeMS);
	}

	public String getTravelTimeFormatted()
	{
		return Utility.getHumanReadableTime(mTravelTime);
	}
	public String getDistanceWithSuffix(String pSuffix)
	{
		// Truncates rather than rounds, and groups digits by the default locale: 1234.7 with
		// suffix km gives "1,234 km".
		return String.format("%,d", (int) mDistance) + " " + pSuffix;
	}
	public float getDistance()
	{
		return mDistance;
	}

	public int getIncidentCount()
	{
		return mIncidents.size();
	}
	public ArrayList<Incident> getIncidents()
	{
		// Returns a new list, so callers can change it without touching the map; its order follows
		// HashMap iteration and is not fixed.
		ArrayList<Incident> incidents = new ArrayList<Incident>();
		incidents.addAll(mIncidents.values());

		return incidents;
	}

	public RouteQuality getRouteQuality()
	{
		return mRouteQuality;
	}
	
	@Override
	public String toString()
	{
		// Builds a JSON-like dump for logs that shows only quality, travel time, distance, summary
		// text and route id.
		StringBuilder sb = new StringBuilder();
		sb.append('{').append(TAG).append(':').append('\n');
	    sb.append('\t').append('{').append('\n');        	
	    
	    //RouteQuality
	    sb.append('\t').append('\t');
	    sb.append("RouteQuality").append(':');
	    sb.append(' ').append('"').append(mRouteQuality.behavior).append('"').append(',').append('\n');
	    
	    //TravelTime
	    sb.append('\t').append('\t');
	    sb.append("TravelTime").append(':');
	    sb.append(' ').append(mTravelTime).append(',').append('\n');    	 
	    
	    //Distance
	    sb.append('\t').append('\t');
	    sb.append("Distance").append(':');
	    sb.append(' ').append(mDistance).append(',').append('\n');
	    
	    //SummaryText
	    sb.append('\t').append('\t');
	    sb.append("SummaryText").append(':');
	    sb.append(' ').append('"').append(mSummaryText).append('"').append(',').append('\n');    	   

	    //RouteId
	    sb.append('\t').append('\t');
	    sb.append("RouteId").append(':');
	    sb.append(' ').append(mRouteId).append('\n');    	   
	    
	    sb.append('\t').append('}').append('\n');
	    sb.append('}').append('\n');    	 	
		
		return sb.toString();
	}
	
	public static class RouteXmlParser extends EntityXmlParser {
		
		private static final String ELEM_ROUTE = "Route";
		/**
		 * Collects finished routes in document order; getCsEntity returns its first entry.
		 */
		private List<CsEntity> mCsRouteList = new ArrayList<CsEntity>();
		private RouteEntity mRouteEntity = null;
		
		private static final String ELEM_DESCRIPTION = "Description";
		private static final String ELEM_INCIDENT = "Incident";
		private static final String ELEM_SUMMARY = "Summary";
		private static final String ELEM_TEXT = "Text";
		private Incident.IncidentXmlParser mIncidentParser = null;

		private static final String ELEM_POINT = "Point";
		private static final String ATTR_POINT_SEQUENCE = "sequence";
		private static final String ATTR_POINT_LATITUDE = "latitude";
		private static final String ATTR_POINT_LONGITUDE = "longitude";

		private static final String ATTR_ROUTE_ID = "id";
		private static final String ATTR_ROUTE_QUALITY = "routeQuality";
		private static final String ATTR_ROUTE_TRAVEL_TIME = "travelTimeMinutes";
		private static final String ATTR_ROUTE_UNCONGESTED_TRAVEL_TIME = "uncongestedTravelTimeMinutes";
		private static final String ATTR_ROUTE_DISTANCE = "totalDistance";
		private static final String ATTR_INCIDENT_ID = "id";

		/**
		 * These flags carry state between SAX callbacks: startElement sets one, and characters()
		 * appends text under it until the next end tag clears it.
		 */
		boolean mDescParse = false;
		boolean mSummaryParse = false;
		boolean mSummaryTextParse = false;
		boolean mParseIncident = false;

		public RouteXmlParser()
		{
			mRouteEntity = null;
			mIncidentParser = null;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException 
		{
			// While a top-level Incident is open, every start tag goes to the incident parser, so
			// its children are not mistaken for route elements.
			if(mParseIncident)
			{
				mIncidentParser.startElement(uri, localName, name, attributes);
			}
			else if (localName.equals(ELEM_ROUTE))
			{
				mRouteEntity = new RouteEntity();	

				// All five route attributes are read whenever the tag has any attributes; a
				// missing one passes null to parseInt or parseFloat, which throws.
				if (attributes.getLength() > 0)
				{
					mRouteEntity.mRouteId = Integer.parseInt(attributes.getValue(ATTR_ROUTE_ID));
					mRouteEntity.mRouteQualityId = Integer.parseInt(attributes.getValue(ATTR_ROUTE_QUALITY));
					
					// Linear search over the constants; with no match, the Unknown set by the
					// constructor remains.
					for(RouteQuality rq: RouteQuality.values()){
						if(rq.routeQualityId == mRouteEntity.mRouteQualityId){
							mRouteEntity.mRouteQuality = rq;
							break;
						}
					}
					
					mRouteEntity.mTravelTime = Integer.parseInt(attributes.getValue(ATTR_ROUTE_TRAVEL_TIME));
					mRouteEntity.mTravelTimeUncongested = Integer.parseInt(attributes.getValue(ATTR_ROUTE_UNCONGESTED_TRAVEL_TIME));
					mRouteEntity.mDistance = Float.parseFloat(attributes.getValue(ATTR_ROUTE_DISTANCE));
				}
			}
			else if (localName.equals(ELEM_DESCRIPTION))
			{
				mDescParse = true;
			}
			else if (localName.equals(ELEM_SUMMARY))
			{
				mSummaryParse = true;
			}
			else if (localName.equals(ELEM_POINT))
			{
				int sequence;
				int latE6;
				int lonE6;
				if (attributes.getLength() > 0)
				{
					sequence = Integer.parseInt(attributes.getValue(ATTR_POINT_SEQUENCE));
					// Converts degrees to microdegrees and truncates toward zero, so latitude 1.5
					// becomes 1500000.
					latE6 = (int)(Double.parseDouble(attributes.getValue(ATTR_POINT_LATITUDE)) * 1E6);
					lonE6 = (int)(Double.parseDouble(attributes.getValue(ATTR_POINT_LONGITUDE)) * 1E6);	
					// Needs a Route start tag to have come first; points are appended in document
					// order.
					mRouteEntity.mRoutePoints.add(new RoutePoint(sequence, latE6, lonE6));
				}
			}
			else if (localName.equals(ELEM_TEXT))
			{
				// Only the first Text after a Summary tag is captured, because this step clears
				// mSummaryParse as it sets mSummaryTextParse.
				if (mSummaryParse)
				{
					mSummaryParse = false;
					mSummaryTextParse = true;
				}
			}
			else if (localName.equals(ELEM_INCIDENT))
			{
				long incidentId;

				// An Incident with no current route is a full incident record; it gets a fresh
				// IncidentXmlParser only when it carries at least the required number of
				// attributes.
				if (mRouteEntity == null)
				{
					if (attributes.getLength() >= Incident.IncidentXmlParser.sizeOfAttrRequired())
					{
						this.mIncidentParser = new Incident.IncidentXmlParser();
						mIncidentParser.startElement(uri, localName, name, attributes);
						mParseIncident = true;
					}
				}
				else if (mRouteEntity != null)
				{
					if (attributes.getLength() > 0)
					{
						incidentId = Long.parseLong(attributes.getValue(ATTR_INCIDENT_ID));
						
						// Inside a route only the id is kept, with an empty Incident as
						// placeholder; a repeated id replaces the earlier placeholder.
						mRouteEntity.mIncidents.put(incidentId, new Incident());
					}
				}

			}

		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException 
		{
			// Each flag stays set until the next end tag, so every chunk of text is appended.
			if (mParseIncident)
				mIncidentParser.characters(ch, start, length);
			else if (mDescParse)
			{
				// Text is appended chunk by chunk because SAX may split one text node across
				// several characters() calls.
				if (mRouteEntity != null)
					mRouteEntity.mDesc = Incident.IncidentXmlParser.append(mRouteEntity.mDesc, ch, start, length);
			}
			else if (mSummaryTextParse)
			{
				if (mRouteEntity != null)
					mRouteEntity.mSummaryText = Incident.IncidentXmlParser.append(mRouteEntity.mSummaryText, ch, start, length);
			}

		}

		@Override
		public void endElement(String uri, String localName, String qName) 
		{
			// Every end tag closes the Description or summary Text being read.
			mDescParse = false;
			mSummaryTextParse = false;
			if (mParseIncident)
			{
				mIncidentParser.endElement(uri, localName, qName);
				// Only the closing Incident tag ends delegation; nested end tags are forwarded
				// without leaving incident mode.
				if (localName.equalsIgnoreCase(ELEM_INCIDENT))
				{
					mParseIncident = false;
					List<CsEntity> incList = mIncidentParser.getCsEntityList();
					
					// Merges only into routes already in mCsRouteList, so a route's placeholders
					// are filled only if its Route ended before this incident.
					if (incList != null)
						addIncidentsToRoutes(incList);
					
					mIncidentParser = null;
				}	
			}
			else if (localName.equals(ELEM_ROUTE))
			{
				if (mRouteEntity != null)
				{
					mCsRouteList.add(mRouteEntity);
					// Clearing the current route makes a later Incident count as top-level again,
					// so its tags go to the incident parser.
					mRouteEntity = null;
					mDescParse = false;
					mSummaryParse = false;
					mSummaryTextParse = false;
				}		
			}
		}

		/**
		 * For each parsed incident, copies its data into every finished route holding a
		 * placeholder with the same id; incidents whose id no route lists change nothing.
		 */
		private void addIncidentsToRoutes(List<CsEntity> incidentList) {
			for (CsEntity entity : incidentList)
			{
				Incident incident = (Incident)entity;
				for (CsEntity rEntity : this.mCsRouteList)
				{
					RouteEntity route = (RouteEntity)rEntity;
					Incident rIncident = route.mIncidents.get(incident.id);
					if (rIncident != null)
					{
						rIncident.set(incident);
					}
				}
			}			
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (CsEntity csEntity : mCsRouteList) {
				sb.append('[');
				RouteEntity re = (RouteEntity)csEntity;
				String s = re.toString();	        
				sb.append(s).append(']').append('\n');
			}
			return sb.toString();
		}

		@Override
		public CsEntity getCsEntity() {
			// Null when no Route element was parsed.
			return this.mCsRouteList.isEmpty()? null : this.mCsRouteList.get(0);
		}

		@Override
		public List<CsEntity> getCsEntityList() {
			return this.mCsRouteList;
		}
	}

	/**
	 * Orders by travel minutes, then by distance in tenths cast to int, then by uncongested
	 * minutes; for example, 12.34 against 12.30 gives 123.4 minus 123.0, which casts to 0 and
	 * falls through to the last key.
	 */
	public int compareTo(RouteEntity r) {
		int measure = mTravelTime - r.mTravelTime;
		if (measure == 0)
		{
			measure = (int)((mDistance * 10) - (r.mDistance * 10));
		}
		if (measure == 0)
		{
			measure = mTravelTimeUncongested - r.mTravelTimeUncongested;
		}
		return measure;
	}
	
}
