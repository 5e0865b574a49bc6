package com.jalteren.lib.xml;

/**
 * An object that a list parser creates once for every element whose path is getXMLTag().
 */
public abstract class CreateNew extends NamedFields {

	/**
	 * Returns a new, empty object of the same class.
	 */
	public abstract CreateNew create();

	/**
	 * The dotted path of the element that starts a new object, e.g. "Jalteren.Incidents.Incident".
	 */
	public abstract String getXMLTag();
}
