/*
 * Holds latitude, longitude and elevation as the raw attribute text. Any of them is null when its
 * attribute is absent from the Point element.
 */
package com.jalteren.lib.positiondecoder.mobile;

public class MobileGeoPositionPoint 
{

	private String m_latitude;
	private String m_longitude;
	private String m_elevation;

	public String getLatitude() {
		return m_latitude;
	}

	public String getLongitude() {
		return m_longitude;
	}
	
	public String getElevation() {
		return m_elevation;
	}

	public void setElevation(String m_elevation) {
		this.m_elevation = m_elevation;
	}

	public void setLatitude(String m_latitude) {
		this.m_latitude = m_latitude;
	}
	
	public void setLongitude(String m_longitude) {
		this.m_longitude = m_longitude;
	}
}
