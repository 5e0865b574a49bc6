package com.jalteren.lib.xml;

/**
 * An object filled from XML events named by their dotted element path, e.g.
 * "Jalteren.Trip.Route.Points.Point". Each method returns true when the object used the event;
 * by default nothing is used.
 */
public abstract class NamedFields {

	public boolean startElement(String fullName) {
		return false;
	}

	public boolean endElement(String fullName) {
		return false;
	}

	public boolean setValue(String fullName, String value) {
		return false;
	}

	public boolean setValueFromAttribute(String fullName, String attrName, String value) {
		return false;
	}
}
