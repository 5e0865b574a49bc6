/*
 * Turns an incident response stream into a list of IncidentObject for subclasses.
 * processInputStream parses with an IncidentObject prototype, copies the parsed items into a new
 * list, clears the parser's list, then passes the copy to processIncidentsInBackground before
 * returning it.
 */
package com.jalteren.lib.incident;

import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsOperation;
import com.jalteren.lib.connectedservices.entities.IncidentObject;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.xml.CreateNew;
import com.jalteren.lib.xml.ListNamedFieldsParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class IncidentOperation extends CsOperation<List<IncidentObject>> {

	private static final String TAG = "IncidentOperation";

	public IncidentOperation(CsEvent.EventHandler handler) {
		super(handler);
	}

	@Override
	protected List<IncidentObject> processInputStream(InputStream stream, String contentType) throws IOException {
		IncidentObject prototype = new IncidentObject();
		ListNamedFieldsParser parser = new ListNamedFieldsParser(prototype, stream);
		// Only status 0 counts as success; any other status is logged and gives null.
		int status = parser.doParse(stream);
		if (status == 0) {
			final List<CreateNew> objList = parser.getObjectList();
			List<IncidentObject> incidents = null;
			if (objList != null) {
				incidents = new ArrayList<IncidentObject>();
				IncidentObject obj = null;
				for (CreateNew create : objList) {
					obj = (IncidentObject) create;
					incidents.add(obj);
				}
				try {
					if (!objList.isEmpty()) {
						objList.clear();
					}
				} catch (UnsupportedOperationException e) {
					TrafficDebug.LogE("Can't clear the parse results (?)");
					return null;
				}
				// An empty response still reaches the hook, with an empty list.
				processIncidentsInBackground(incidents);
			} else {
				TrafficDebug.LogE("Parser returned null results");
			}
			return incidents;
		} else {
			TrafficDebug.LogE("Bad CS Status: " + status);
		}
		return null;
	}

	protected abstract void processIncidentsInBackground(List<IncidentObject> incidentList);
}
