/*
 * Holds the horizontal and vertical accuracy values of a decoded position, kept as the raw
 * attribute text.
 */
package com.jalteren.lib.positiondecoder.mobile;

public class MobileGeoPositionAccuracy 
{
	
	private String m_horizontal;
	private String m_vertical;

	public String getHorizontal() {
		return m_horizontal;
	}

	public String getVertical() {
		return m_vertical;
	}

	public void setHorizontal(String m_horizontal) {
		this.m_horizontal = m_horizontal;
	}
	
	public void setVertical(String m_vertical) {
		this.m_vertical = m_vertical;
	}
}
