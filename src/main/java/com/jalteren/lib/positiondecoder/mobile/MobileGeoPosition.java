/*
 * Holds one decoded mobile position as unparsed text values: speed, heading, a point with
 * coordinates and an accuracy block. The XML response handler in the requestor fills it through
 * the setters while parsing. isGeoPointValid is the gate the requestor applies before it reports
 * success.
 */
package com.jalteren.lib.positiondecoder.mobile;

import com.jalteren.lib.util.StringUtils;

public class MobileGeoPosition 
{
	private String                  m_speed;
	private String                  m_heading;
	private MobileGeoPositionPoint  m_point;
	private MobileGeoPositionAccuracy m_accuracy;

	public String getSpeed() {
		return m_speed;
	}

	public String getHeading() {
		return m_heading;
	}

	public MobileGeoPositionAccuracy getAccuracy() {
		return m_accuracy;
	}

	public MobileGeoPositionPoint getGeoPositionPoint() {
		return m_point;
	}
	
	public void setSpeed(String m_speed) {
		this.m_speed = m_speed;
	}

	public void setHeading(String m_heading) {
		this.m_heading = m_heading;
	}

	public void setAccuracy(MobileGeoPositionAccuracy m_accuracy) {
		this.m_accuracy = m_accuracy;
	}

	public void setGeoPositionPoint(MobileGeoPositionPoint m_point) {
		this.m_point = m_point;
	}
	
	/**
	 * Uses a do/while(false) block so each failed check can break straight to the false result.
	 * The result is true only when the position and its point are non-null and both latitude and
	 * longitude pass StringUtils.isStringValid; speed, heading, accuracy and elevation are not
	 * checked.
	 */
	public static boolean isGeoPointValid(MobileGeoPosition mobileGeoPosition)
	{
		boolean isGeoPointValid = false;
		do
		{
			if (mobileGeoPosition == null) break;
			
			MobileGeoPositionPoint mobileGeoPoint = mobileGeoPosition.getGeoPositionPoint();
			if (mobileGeoPoint == null) break;
			
			String latitude  = mobileGeoPoint.getLatitude();
			String longitude = mobileGeoPoint.getLongitude();
			
			if (!StringUtils.isStringValid(latitude)) break;
			if (!StringUtils.isStringValid(longitude)) break;
			
			isGeoPointValid = true;
			
		} while (false);
		
		return isGeoPointValid;
	}
}
