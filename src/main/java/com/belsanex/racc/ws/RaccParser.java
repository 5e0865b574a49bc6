/*
 * Parses the POI XML with SAX and turns each station, parking, camera, incident and radar element
 * into the matching RaccItem subclass. Price elements are attached to the most recent gas station.
 * When the document ends, the whole list is passed to the RaccOverlay. Attributes are read through
 * the Parser helpers, so a missing string becomes "" and a missing coordinate falls back to -190.
 * The message of an error element, or the exception text if parsing throws, is kept for getError,
 * and the input stream is closed in every case.
 */
package com.belsanex.racc.ws;

import android.util.Log;
import android.util.Pair;

import com.belsanex.racc.TrafficScreen;
import com.belsanex.racc.overlays.CameraItem;
import com.belsanex.racc.overlays.GasItem;
import com.belsanex.racc.overlays.IncidentItem;
import com.belsanex.racc.overlays.ParkingItem;
import com.belsanex.racc.overlays.RaccItem;
import com.belsanex.racc.overlays.RaccOverlay;
import com.belsanex.racc.overlays.RadarItem;
import com.google.android.maps.GeoPoint;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class that parses the POI XML (stations, parkings, cameras, incidents, radars) from an InputStream and puts the items in a RaccOverlay
 */
public class RaccParser extends Parser{

	/*
	 * Items
	 */
	ArrayList<RaccItem> myItems = new ArrayList<RaccItem>();
	
	/**
	 * Overlay
	 */
	RaccOverlay overlay;
	
	/**
	 * TrafficScreen
	 */
	TrafficScreen activity;
	
	/**
	 * Error
	 */
	String error = "";
	
	/**
	 * Constructor
	 * @param act Activity
	 * @param input InputStream
	 * @param over RaccOverlay
	 */
	public RaccParser(TrafficScreen act, InputStream input, RaccOverlay over) {
		// The superclass keeps the stream in input; the same TrafficScreen is also kept with its
		// own type because the item constructors need it.
		super(act,input);
		this.overlay = over;
		this.activity = act;
	}
	
	/**
	 * Parse and put in a RaccOverlay
	 */
	@Override
	public void parse(){
	
		// A new factory, parser and reader are built on each parse call.
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities
			try {
				// If the reader rejects either feature, the exception is only logged and parsing
				// continues.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			RaccHandler handler = new RaccHandler();
			xr.setContentHandler(handler);
			// Blocks until the stream is consumed, calling the RaccHandler callbacks in document
			// order.
			xr.parse(new InputSource(input));

		} catch (Exception e) {
			e.printStackTrace();
			error = e.toString();
			// Forget the loaded box so the next map update asks for it again.
			overlay.updateCoordinates(0,0,0,0,0);
		} finally {
			try {
				// The stream is closed whether parsing succeeded or not, and any error while
				// closing is ignored.
				input.close();
			} catch (Exception ignored) {
			}
		}
	}
	
	/**
	 * Main Handler for the XML
	 *
	 */
	public class RaccHandler extends DefaultHandler{
		/**
		 * The item created most recently; price elements are added to it only while it is a
		 * GasItem.
		 */
		RaccItem item;
		
		boolean buffering = false;
		StringBuffer buff = null;

		@Override
		public void endDocument(){	
			// The complete list is handed to the overlay in one call once the end of the document
			// is reached.
			overlay.setItems(myItems);
		}
		
		@Override
	    public void startElement(String namespaceURI, String localName,String qName, Attributes atts)throws SAXException {
			// Station is the only element matched on either localName or qName; every other
			// element is matched on localName only.
			if (localName.equalsIgnoreCase("station") || qName.equalsIgnoreCase("station")) {
				try {
					double lat = getDoubleAttribute(atts,"lat",-190);
					double lon = getDoubleAttribute(atts,"lon",-190);
					// GeoPoint takes integer microdegrees, so a lat of 41.3879 becomes 41387900.
					// The cast truncates toward zero, and the -190 fallback becomes -190000000.
					GeoPoint gp = new GeoPoint((int)(lat*1e6),(int)(lon*1e6));
					String title = getStringAttribute(atts,"company");
					String address = getStringAttribute(atts,"address");
					String timetable = getStringAttribute(atts,"timetable");
					String priceDate = getStringAttribute(atts,"pricesDate");
					String source = getStringAttribute(atts,"source");
					item = new GasItem(activity, gp, title, address, timetable, priceDate, source,  lat ,lon);
					myItems.add(item);
				} catch (Exception e) {
					e.printStackTrace();
				} 
		    }
			// A new if/else-if chain begins here, separate from the station check above.
			if (localName.equalsIgnoreCase("price")) {
				try {
					String title = getStringAttribute(atts,"title");
					String value = getStringAttribute(atts,"value");
					Pair<String, String> p = new Pair<String, String>(title,value);
					// Prices titled "Gasolina 97", ignoring case, are skipped; every other
					// title/value pair is appended to the current station's price list.
					if(!title.equalsIgnoreCase("Gasolina 97"))
						 if(item instanceof GasItem) ((GasItem) item).getPrices().add(p);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
			
			else if(localName.equalsIgnoreCase("parking")){
				try {
					double lat = getDoubleAttribute(atts,"lat",-190);
					double lon = getDoubleAttribute(atts,"lon",-190);
					GeoPoint gp = new GeoPoint((int)(lat*1e6),(int)(lon*1e6));
					String title = getStringAttribute(atts,"nom");
					String address = getStringAttribute(atts,"adressa");
					String cobert = getStringAttribute(atts,"cobert");
					String capacitat = getStringAttribute(atts,"capacitat");
					String interval = getStringAttribute(atts,"interval-places");
					String timetable = getStringAttribute(atts,"horari");
					// The tarifes value is passed into the constructor slot after the timetable.
					String priceDate = getStringAttribute(atts,"tarifes");
					String telefono = getStringAttribute(atts,"telefon");
					String email = getStringAttribute(atts,"email");
					String url = getStringAttribute(atts,"url");
					// Logs the tarifes value at error level for every parking; getStringAttribute
					// never returns null, so the log gets "" at worst.
					Log.e("PARKING",priceDate);
					item = new ParkingItem(activity,gp,title,address,cobert,capacitat,interval,timetable,priceDate, lat ,lon, telefono, email, url);
					myItems.add(item);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			
			else if(localName.equalsIgnoreCase("camera")){
				try {
					double lat = getDoubleAttribute(atts,"lat",-190);
					double lon = getDoubleAttribute(atts,"lon",-190);
					GeoPoint gp = new GeoPoint((int)(lat*1e6),(int)(lon*1e6));
					String image = getStringAttribute(atts,"image");
					String location = getStringAttribute(atts,"location");
					String source = getStringAttribute(atts,"source");
					// The constructor takes location, source, image, which is not the order the
					// attributes are read in.
					item = new CameraItem(activity,gp,location,source,image);
					myItems.add(item);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			else if(localName.equalsIgnoreCase("incident")){
				try {
					double lat = getDoubleAttribute(atts,"lat",-190);
					double lon = getDoubleAttribute(atts,"lon",-190);
					GeoPoint gp = new GeoPoint((int)(lat*1e6),(int)(lon*1e6));
					String description = getStringAttribute(atts,"description");
					String road = getStringAttribute(atts,"road");
					String start_kp = getStringAttribute(atts,"start_kp");
					String end_kp = getStringAttribute(atts,"end_kp");
					String source = getStringAttribute(atts,"source");
					String type = getStringAttribute(atts,"type");
					String com = getStringAttribute(atts,"comments");
					// The free-text type is mapped to an item constant by getType.
					item = new IncidentItem(activity, gp, getType(type),description,source, road,start_kp,end_kp, com);
					myItems.add(item);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(localName.equalsIgnoreCase("radar")){
				try {
					double lat = getDoubleAttribute(atts,"lat",-190);
					double lon = getDoubleAttribute(atts,"lon",-190);
					GeoPoint gp = new GeoPoint((int)(lat*1e6),(int)(lon*1e6));
					String speed = getStringAttribute(atts,"speed");
					String type = getStringAttribute(atts,"type");
					// Only the type "17" gives SEMAPHORE_CONTROL; any other value, including "",
					// stays RADAR.
					int t = RaccItem.RADAR;
					if(type.equalsIgnoreCase("17"))
						t = RaccItem.SEMAPHORE_CONTROL;
					
					item = new RadarItem(activity, gp, t,speed);
					myItems.add(item);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(localName.equalsIgnoreCase("error")){
				// The server's error message is kept for getError, and RaccTask shows it as a
				// toast when it has no error of its own.
				error = getStringAttribute(atts,"message");
			}
		}
	}	
	
	/**
	 * Matching ignores case, so "roadworks" gives ROADWORKS, while an unknown or empty type such
	 * as "fog" falls back to CONGESTION.
	 */
	private static int getType(String type){
		int c = RaccItem.CONGESTION;
		if(type.equalsIgnoreCase("meteo")) c = RaccItem.METEO;
		else if(type.equalsIgnoreCase("RoadWorks")) c = RaccItem.ROADWORKS;
		else if(type.equalsIgnoreCase("MountainPass")) c = RaccItem.MOUNTAIN_PASS;
		else if(type.equalsIgnoreCase("Cones")) c = RaccItem.CONES;
		else if(type.equalsIgnoreCase("Congestion")) c = RaccItem.CONGESTION;
		return c;
	}
	
	/**
	 * Returns "" when neither the XML nor the parse step reported an error.
	 */
	public String getError(){
		return error;
	}

}
