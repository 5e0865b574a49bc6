/*
 * Fetches incident details over one or more chained connected-service responses. Each response
 * stream is parsed into a list of IncidentObject, and when the chain succeeds the lists are merged
 * into one. The merged list is placed in the event's obj, and the nested EventHandler unpacks it
 * into onComplete(success, list).
 */
package com.jalteren.lib.incident;

import com.jalteren.lib.connectedservices.CsChainedOperation;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.entities.IncidentObject;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.xml.CreateNew;
import com.jalteren.lib.xml.ListNamedFieldsParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MultipleIncidentOperation extends CsChainedOperation<List<IncidentObject>> {
	
	/**
	 * Subclasses implement onComplete. onCsEvent is final, so the cast of obj to a list happens in
	 * one place, and on failure the list passed on is null.
	 */
	public abstract static class EventHandler extends CsEvent.EventHandler {
		public abstract void onComplete(boolean success,
				List<IncidentObject> objects);

		@Override
		public final void onCsEvent(CsEvent csEvent) {
			if (csEvent.EventStatus == CsEvent.Status.Success) {
				List<IncidentObject> incObjList = (List<IncidentObject>) csEvent.obj;
				onComplete(true, incObjList);
			} else {
				onComplete(false, null);
			}
		}
	}

	public MultipleIncidentOperation(EventHandler handler) {
		super(handler);
	}
	
	@Override
	protected List<IncidentObject> processInputStream(InputStream stream, String contentType, int num) 
			throws IOException {
		List<IncidentObject> incObjList = null;
		IncidentObject object = new IncidentObject();
		ListNamedFieldsParser parser = new ListNamedFieldsParser(object, stream);
		int sCSStatus = parser.doParse(stream);
		// A parser status of 0 means success; any other status is logged and yields a null result.
		if (sCSStatus == 0) {
			List<CreateNew> parseList = parser.getObjectList();
	        if (parseList != null) {
	        	TrafficDebug.LogD("parseList size: " + parseList.size());
	        } else {
	        	TrafficDebug.LogD("parseList is null.");
	        }
			if (parseList != null) {
				incObjList = new ArrayList<IncidentObject>();
				// Each parsed entry is copied into a fresh list before the parser's list is
				// cleared, so the returned list survives the clear.
				for (CreateNew obj : parseList) {
					IncidentObject incObj = (IncidentObject)obj;
					incObjList.add(incObj);
				}
				// Start clean every time!
	            try {
	            	if (!parseList.isEmpty()) {
	            		parseList.clear();
	            	}
	            } catch (UnsupportedOperationException e) {
	            	// The parser's list can't be cleared; no result for this stream.
	            	TrafficDebug.LogE("Can't clear the parse results (?)");
	            	return null;
	            } 
			} else {
				TrafficDebug.LogE("Parser returned null results");
			}
			stream.close();
		} else {	
			TrafficDebug.LogE("Bad CS Status: " + sCSStatus);
		}
		return incObjList;
	}

	@Override
	protected Object onComplete(ArrayList<List<IncidentObject>> resultList, CsEvent csEvent) {
		if (csEvent.EventStatus == CsEvent.Status.Success) {
			// The first response's list becomes the result and the others are appended in order;
			// for example, lists of 3 and 2 objects give one list of 5.
			List<IncidentObject> incidentObjectList = resultList.remove(0);
			for (List<IncidentObject> objList : resultList) {
				incidentObjectList.addAll(objList);
			}
			csEvent.obj = incidentObjectList;
			return csEvent;
		}
		return csEvent;
	}

}
