/*
 * Sends one Mobile.Position.Decode request built from the constructor values and hands the outcome
 * to a listener. requestLocationDecode fills a CsRequest and runs it through a CsCustomOperation
 * that has two collaborators: a SAX handler, which builds m_mobileGeoPosition from the XML
 * response, and a quick-op handler, which forwards the event and raw body to
 * returnMobileGeoPositionOrFailure. That method reads the same m_mobileGeoPosition field the
 * parser wrote, so the listener only sees what the parse stored. The listener gets exactly one
 * callback per response: success, or failure with a message and a null throwable.
 */
package com.jalteren.lib.positiondecoder.mobile;

import java.net.HttpURLConnection;

import com.jalteren.lib.connectedservices.CsCustomOperation;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsQuickOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.StringUtils;
import com.jalteren.lib.util.Utility;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobilePositionDecodeRequestor 
{
	
	private MobileGeoPosition m_mobileGeoPosition;
	private String m_applinkGps;
	private String m_encoding;
	private long   m_applinkGpsTimeStamp;
	private boolean m_applinkGpsSaveAsDust;

	/**
	 * Only stores the values; no request is made until requestLocationDecode is called.
	 */
	public MobilePositionDecodeRequestor( String applinkGps, long applinkGpsTimeStamp, boolean applinkGpsSaveAsDust, String encoding )
	{
		TrafficDebug.LogD("MobilePositionDecodeRequestor", "Constructor");
		m_applinkGps = applinkGps;
		m_applinkGpsTimeStamp = applinkGpsTimeStamp;
		m_applinkGpsSaveAsDust = applinkGpsSaveAsDust;
		m_encoding = encoding;		
	}

	public void requestLocationDecode ( final IMobilePositionDecodeResponseListener responseListener )
	{
		CsRequest csRequest = new CsRequest(CsRequest.Type.MobilePositionDecode);
		
		if (StringUtils.isStringValid(m_applinkGps)) {
			csRequest.setParameter( "applinkGps",      m_applinkGps );
			// The same encoded string is sent under both parameter names.
			csRequest.setParameter( "encodedPosition", m_applinkGps );
		}

		if (StringUtils.isStringValid(m_encoding)) {
			csRequest.setParameter( "encoding", m_encoding );
		}
		
		if (m_applinkGpsSaveAsDust){
			csRequest.setParameter("applinkGpsSaveAsDust", "true");
			// A zero timestamp is replaced by the current time and written back to the field, so a
			// second call on this instance sends that same time rather than a new one.
			if (m_applinkGpsTimeStamp == 0){
				m_applinkGpsTimeStamp = System.currentTimeMillis();
			}
			csRequest.setParameter( "applinkGPSTimestamp", Utility.getCsTimeFormatFromMs(m_applinkGpsTimeStamp));
		}

		// Bridges the operation's response back to this instance so the parsed field and the
		// listener meet in one place.
		CsQuickOperation.CsQuickOpHandler quickOpHandler = new CsQuickOperation.CsQuickOpHandler() {
			public void onReponse(CsEvent csEvent,
					String rawReponse) {
				MobilePositionDecodeRequestor.this.returnMobileGeoPositionOrFailure( csEvent, rawReponse, responseListener );
			}
		};
		
		// A new parser is created for each request, but it writes into this requestor's shared
		// m_mobileGeoPosition field.
		CsCustomOperation csCustomOperation = new CsCustomOperation( quickOpHandler, new MobilePositionDecodeResponseXMLHandler() );
		csCustomOperation.execute(csRequest);
	}
	
	/**
	 * Checks run in a fixed order: a null listener returns silently, then a status other than 200
	 * fails, then a missing or incomplete point fails, and only then is the stored position passed
	 * on.
	 */
	private void returnMobileGeoPositionOrFailure (CsEvent csEvent, String rawReponse, IMobilePositionDecodeResponseListener responseListener )
	{
		TrafficDebug.logVomit( csEvent.HttpResponseCode, rawReponse );
		
		// Sanity check
		if ( responseListener == null ) return;
		
		TrafficDebug.LogI("MobilePositionDecodeRequestor http response = " + csEvent.HttpResponseCode);
		
		// HTTP Response check
		if ( csEvent.HttpResponseCode != HttpURLConnection.HTTP_OK )
		{
			String nsErrorDescription = "HTTP response not OK for Mobile.Position.Decode";
			responseListener.onMobilePositionDecodingFailed(nsErrorDescription, null);
			return;
		}
		
		// Format check
		if (!MobileGeoPosition.isGeoPointValid(m_mobileGeoPosition))
		{
			String nsErrorDescription = "Error in getting mobile position.";
			responseListener.onMobilePositionDecodingFailed(nsErrorDescription, null);
			return;
		}
		
		// SUCCESS!
		responseListener.onMobilePositionDecodingSuccess( m_mobileGeoPosition );

	}

	/**
	 * Inner class so the SAX callbacks can write the enclosing requestor's m_mobileGeoPosition
	 * directly.
	 */
	class MobilePositionDecodeResponseXMLHandler extends DefaultHandler 
	{
		
		/**
		 * Text gathered for the element currently being read.
		 */
		private String m_characters = "";
		
		private static final String ELEMENT_GPS_POSITION = "GpsPosition";
		private static final String ELEMENT_POINT        = "Point";
		private static final String ELEMENT_ACCURACY     = "Accuracy";
		private static final String ELEMENT_SPEED        = "Speed";
		private static final String ELEMNT_HEADING       = "Heading";
		
		private static final String ATTRIBUTE_LOCATION_LATITUDE  = "latitude";
		private static final String ATTRIBUTE_LOCATION_LONGITUDE = "longitude";
		private static final String ATTRIBUTE_LOCATION_ELEVATION = "elevation";
		
		private static final String ATTRIBUTE_ACCURACY_HORIZONTAL = "horizontal";
		private static final String ATTRIBUTE_ACCURACY_VERTICAL   = "vertical";
		
		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) 
		throws SAXException 
		{
			super.startElement(uri, localName, name, attributes);
			m_characters = "";
			
			// Element names are compared case-insensitively against the local name.
			// m_mobileGeoPosition is replaced only when a GpsPosition element starts.
			if (ELEMENT_GPS_POSITION.equalsIgnoreCase(localName))
			{
				m_mobileGeoPosition = new MobileGeoPosition();
			}
			
			else if ( ELEMENT_POINT.equalsIgnoreCase(localName) )
			{
				// A missing attribute leaves its field null, which later makes isGeoPointValid
				// fail for latitude or longitude.
				MobileGeoPositionPoint mobileGeoPoint = new MobileGeoPositionPoint();
				
				if ( attributes != null )
				{
					String latitude  = attributes.getValue(ATTRIBUTE_LOCATION_LATITUDE );
					String longitude = attributes.getValue(ATTRIBUTE_LOCATION_LONGITUDE);
					String elevation = attributes.getValue(ATTRIBUTE_LOCATION_ELEVATION);
					
					mobileGeoPoint.setLatitude ( latitude  );
					mobileGeoPoint.setLongitude( longitude );
					mobileGeoPoint.setElevation( elevation );
				}
				
				// A Point or Accuracy that arrives before any GpsPosition is built and then
				// dropped.
				if ( m_mobileGeoPosition != null )
				{
					m_mobileGeoPosition.setGeoPositionPoint( mobileGeoPoint );
				}
			}
			
			else if ( ELEMENT_ACCURACY.equalsIgnoreCase(localName) )
			{
				MobileGeoPositionAccuracy mobileGeoAccuracy = new MobileGeoPositionAccuracy();
				
				if ( attributes != null )
				{
					String horizontal = attributes.getValue(ATTRIBUTE_ACCURACY_HORIZONTAL);
					String vertical   = attributes.getValue(ATTRIBUTE_ACCURACY_VERTICAL  );
					
					mobileGeoAccuracy.setHorizontal(horizontal);
					mobileGeoAccuracy.setVertical  (vertical  );
				}
				
				if ( m_mobileGeoPosition != null )
				{
					m_mobileGeoPosition.setAccuracy( mobileGeoAccuracy );
				}
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException 
		{
			super.characters(ch, start, length);
			
			// Appends each chunk; startElement resets it, so endElement sees the element's whole
			// text. Empty or out-of-range input adds nothing.
			if (ch != null) 
			{
				if (length > 0 && start >= 0 && (start+length) <= ch.length) 
				{
					m_characters += new String(ch, start, length);
				}
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
		throws SAXException 
		{
			super.endElement(uri, localName, qName);
			
			// Speed and heading take the element text unparsed and untrimmed: for example,
			// <Speed>12</Speed> stores "12".
			if (ELEMENT_SPEED.equalsIgnoreCase(localName))
			{
				if ( m_mobileGeoPosition != null )
				{
					m_mobileGeoPosition.setSpeed( m_characters );
				}
			}
			else if (ELEMNT_HEADING.equalsIgnoreCase(localName))
			{
				if ( m_mobileGeoPosition != null )
				{
					m_mobileGeoPosition.setHeading(m_characters);
				}
			}
		}
	}
}
