package com.jalteren.lib.incident;

import android.location.Location;

import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsOperationUtils;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.connectedservices.entities.CsEntityOperation;
import com.jalteren.lib.connectedservices.entities.Incident;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.core.TrafficDebug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Unified and simplified method for requesting Incidents around a location.
 * 
 */
public class IncidentRequestor
{
	/**
	 * Qualified forward reference to a compile-time constant, so this is 50f.
	 */
	public static final float RADIUS_DEFAULT = IncidentRequestor.RADIUS_50_MILES;
	public static final float RADIUS_10_MILES = 10f;
	public static final float RADIUS_25_MILES = 25f;
	public static final float RADIUS_50_MILES = 50f;
	public static final float RADIUS_1_MILE = 1f;


	// Only one request runs at a time; the previous one is cancelled before a new one starts.
	private CsEntityOperation sIncidentOperation; 
	
	public interface IncidentRequestCallback {
		abstract void onIncidentRequestComplete(List<Incident> array);
		abstract void onError(String errorMessage);
	}
	
	
	/**
	 * Request incidents around the given coordinates
	 *  
	 * @param pRadius - search radius
	 * @param pIncidentRequestCallback - callback called when incident data is received
	 */
	public void requestIncidentsRadius(double latitude, double longitude, float pRadius, IncidentRequestCallback pIncidentRequestCallback) {
		// Default type list when the caller gives none.
		requestIncidentsRadius(latitude, longitude, "incidents,construction,events", pRadius, pIncidentRequestCallback);		
	}
	
		
	/**
	 * Request incidents around the current location. using the specified incident type
	 *  
	 * @param pAgiType - incident type string, e.g. "incidents,construction,events"
	 * @param pRadius - search radius
	 * @param pIncidentRequestCallback - callback called when incident data is received
	 */
	public void requestIncidentsRadius(String pAgiType, float pRadius, IncidentRequestCallback pIncidentRequestCallback) {
		// Reads the global current position at call time.
		requestIncidentsRadius(Globals.mCurrentLatitude, Globals.mCurrentLongitude, pAgiType, pRadius, pIncidentRequestCallback);
	}
	
	
	
	/**
	 * Request incidents around any coordinates. using the specified incident type
	 *  
	 * @param pAgiType - incident type string, e.g. "incidents,construction,events"
	 * @param pRadius - search radius
	 * @param pIncidentRequestCallback - callback called when incident data is received
	 */
	public void requestIncidentsRadius(double latitude, double longitude, String pAgiType, float pRadius, IncidentRequestCallback pIncidentRequestCallback) {
		
		// Shared by both requests. A successful result with no list is passed on as an empty list;
		// otherwise the list is sorted before the callback.
		CsEvent.EventHandler csEventhandler = new CsEvent.EventHandler() {
			@Override
			public void onCsEvent(CsEvent csEvent) {
				if (csEvent.EventStatus == CsEvent.Status.Success) {
					if (csEvent.obj != null) {
						List<Incident> incidentList = (List<Incident>) csEvent.obj;
						sortIncidentsFromCurrentLocation(incidentList);
						pIncidentRequestCallback.onIncidentRequestComplete(incidentList);
					}
					else {
						// an answer without any incident: none near
						pIncidentRequestCallback.onIncidentRequestComplete(new ArrayList<Incident>());
					}
    			} else {
					String errorMsg = csEvent.toString();
					pIncidentRequestCallback.onError(errorMsg);
					TrafficDebug.LogE(errorMsg);
    			}
			}
		};
		
        // Two queries with the same center and radius: all sources for the given types, plus
        // community reports of every type.
        CsRequest agiIncidentRequest = new CsRequest(CsRequest.Type.IncidentsRadius)
					.setParameter("incidentsource", "all")
	                .setParameter("incidenttype", pAgiType)
	                .setParameter("center", new double[] { latitude, longitude })
	                .setParameter("radius", pRadius);
        CsRequest ugiIncidentRequest = new CsRequest(CsRequest.Type.IncidentsRadius)
				.setParameter("incidentsource", "community")
	            .setParameter("incidenttype", "all")
	            .setParameter("center", new double[] { latitude, longitude })
	            .setParameter("radius", pRadius);
        
	    // Cancel before overwriting the field, or the old operation can no longer be reached to
	    // cancel it.
	    CsOperationUtils.forceCancelOperation(sIncidentOperation);
        sIncidentOperation = new CsEntityOperation(
        		Incident.IncidentXmlParser.class,
        		csEventhandler);
        // When submit fails, the error is reported immediately to the caller.
        boolean submitted = sIncidentOperation.submit(agiIncidentRequest, ugiIncidentRequest);
        if (!submitted) {
        	pIncidentRequestCallback.onError("IncidentRequestor.requestIncidentsRadius() failed to submit the request");
        }
	}
	
	
	/**
	 * Cancel any open requests
	 */
	public void cancelAnyRequests() {
		CsOperationUtils.forceCancelOperation(sIncidentOperation);
	}
	
	
	/**
	 * Sorts by distance from the global current position, not the request center. Collections.sort
	 * is stable, so the natural-order sort keeps distance order among equal items.
	 */
	public static void sortIncidentsFromCurrentLocation(List<Incident> incidentList) {
		IncidentComparator comparator = new IncidentComparator(Globals.mCurrentLatitude,
				Globals.mCurrentLongitude);
		Collections.sort(incidentList, comparator);
		Collections.sort(incidentList);
	}
	
	
	static class IncidentComparator implements
			Comparator<Incident> {

		double mStartLat;
		double mStartLon;

		public IncidentComparator(double startLat, double startLon) {
			mStartLat = startLat;
			mStartLon = startLon;
		}

		/**
		 * Distances are in meters. They are compared exactly, so 1200.2 m sorts before 1200.7 m.
		 */
		@Override
		public int compare(Incident i1, Incident i2) {

			float distobj1[] = new float[1];
			distobj1[0] = Float.MAX_VALUE;
			float distobj2[] = new float[1];
			distobj2[0] = Float.MAX_VALUE;

			Location.distanceBetween(mStartLat, mStartLon, i1.latitude,
					i1.longitude, distobj1);
			Location.distanceBetween(mStartLat, mStartLon, i2.latitude,
					i2.longitude, distobj2);

			return Float.compare(distobj1[0], distobj2[0]);
		}

	}

	
}
