/*
 * Collects routes from XML events: a route element appends a new RouteObject and makes it the
 * current one, and every later event whose path lies inside a route goes to that current object,
 * whose answer is returned.
 */
package com.jalteren.lib.connectedservices.entities;

import com.jalteren.lib.xml.NamedFields;

import java.util.Vector;

/**
 * The routes of a trip. Each "Jalteren.Trip.Route" element starts a RouteObject, which gets every
 * event inside that element.
 */
public class TripObject extends NamedFields {

	private static final String ROUTE = "Jalteren.Trip.Route";

	private Vector<RouteObject>	routes = new Vector<RouteObject>();
	private RouteObject			m_route;

	public RouteObject	getRoute(int index) { return(routes.get(index)); }

	@Override
	public boolean startElement(String elementName) {
		if (elementName.equals(ROUTE)) {
			m_route = new RouteObject();
			routes.add(m_route);
			return(true);
		}
		return(isInRoute(elementName) && m_route.startElement(elementName));
	}

	@Override
	public boolean endElement(String elementName) {
		return(isInRoute(elementName) && m_route.endElement(elementName));
	}

	@Override
	public boolean setValue(String elementName, String value) {
		return(isInRoute(elementName) && m_route.setValue(elementName, value));
	}

	@Override
	public boolean setValueFromAttribute(String elementName, String attrName, String value) {
		return(isInRoute(elementName) && m_route.setValueFromAttribute(elementName, attrName, value));
	}

	private boolean isInRoute(String elementName) {
		// Events before the first route, or outside it, give false; the trailing "." keeps a path
		// such as "Jalteren.Trip.RouteX" from counting as inside.
		return(m_route != null && (elementName.equals(ROUTE) || elementName.startsWith(ROUTE + ".")));
	}
}
