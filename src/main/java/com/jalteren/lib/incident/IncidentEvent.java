/*
 * An event carrying one of six integer codes for incident notifications, plus an incident id and
 * map point that package code sets directly because those fields have no setters. getInstance
 * builds a Success event with the type set; the bare constructor leaves the type 0, which matches
 * none of the constants.
 */
package com.jalteren.lib.incident;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.connectedservices.CsEvent;

/**
 * Class represents an Incident event.
 */
public class IncidentEvent extends CsEvent
{
	public static final int DATA_CHANGED = 1;
	public static final int TIMER_EXPIRED = 2;
	public static final int DEBUG = 3;
	public static final int UGI_MOVING = 4;
	public static final int SELECTED_UGI = 5;
	public static final int SELECTED_AGI = 6;
	
	private int mEventType;
	
	int mIncidentId;
	GeoPoint mGeoPoint;
	
	public IncidentEvent(Status status)
	{
		super(status);
	}
	
	public static IncidentEvent getInstance(int eventType)
	{
		IncidentEvent event = new IncidentEvent(Status.Success);
		event.setEventType(eventType);
		return event;
	}
	
	private void setEventType(int eventType)
	{
		mEventType = eventType;
	}
	
	public int getEventType()
	{
		return mEventType;
	}
	
	public int getIncidentId()
	{
		return mIncidentId;
	}
	
	public GeoPoint getGeoPoint()
	{
		return mGeoPoint;
	}
}
