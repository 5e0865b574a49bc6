package com.jalteren.lib.connectedservices.entities;

import com.jalteren.lib.xml.NamedFields;

/**
 * One maneuver of a route ("Jalteren.Trip.Route.Maneuvers.Maneuver"). No maneuver detail is read
 * anywhere, so none is kept.
 */
public class ManeuverObject extends NamedFields {
}
