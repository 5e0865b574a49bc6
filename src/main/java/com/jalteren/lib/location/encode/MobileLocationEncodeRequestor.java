/*
 * Builds a MobileLocationEncode connected-services request and reports its encoded result to a
 * listener. requestLocationEncode adds the optional parameters, then runs a CsCustomOperation with
 * two parts. A SAX handler collects Bits element text into m_encodedLocationData, and a response
 * callback reads that field. The listener gets success only for HTTP 200 with at least one
 * collected string, and failure otherwise. Only the applink encoding sends anything; for any other
 * encoding value no request is made and the listener is never called.
 */
package com.jalteren.lib.location.encode;

import com.jalteren.lib.connectedservices.IConnectedServicesEncoding;
import com.jalteren.lib.connectedservices.CsCustomOperation;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsQuickOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.StringUtils;
import com.jalteren.lib.util.Utility;

import java.io.StringWriter;
import java.util.Vector;

import org.apache.http.HttpStatus;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileLocationEncodeRequestor
{
    private final int m_locationId;
    
    private final String m_applinkGps;
    
    private final boolean m_applinkGpsSaveAsDust;
    
    /**
     * Not final because a zero timestamp is replaced with the current time on the first request
     * that saves as dust, and later calls reuse that time.
     */
    private long m_applinkGpsTimeStamp;
    
    /**
     * Shared between the XML handler, which builds it, and the response callback, which reports
     * it; reset to null before each request.
     */
    private Vector<String> m_encodedLocationData;
    
    private final int m_connectedServicesEncoding;
    
    public MobileLocationEncodeRequestor(int locationId, String applinkGps, int connectedServicesEncoding, 
        boolean applinkGpsSaveAsDust, long applinkGpsTimeStamp)
    {
        m_locationId = locationId;
        m_applinkGps = applinkGps;
        m_connectedServicesEncoding = connectedServicesEncoding;
        m_applinkGpsSaveAsDust = applinkGpsSaveAsDust;
        m_applinkGpsTimeStamp = applinkGpsTimeStamp;
    }
    
    public void requestLocationEncode(final IMobileLocationEncodeResponseListener responseListener)
    {
        CsRequest mobileLocationEncodingRequest = new CsRequest(CsRequest.Type.MobileLocationEncode);
        
        // -1 means no location id, so the parameter is left out.
        if(m_locationId != -1)
        {
            mobileLocationEncodingRequest.setParameter("locationId", m_locationId);
        }
        
        // encoding 0 is the applink encoding
        if(m_connectedServicesEncoding == IConnectedServicesEncoding.CONNECTED_SERVICES_ENCODING_FORD_APP_LINK)
        {
            mobileLocationEncodingRequest.setParameter("encoding", "applink");
            
            if(StringUtils.isStringValid(m_applinkGps))
            {
                mobileLocationEncodingRequest.setParameter("applinkGps", m_applinkGps);
            }
            if(m_applinkGpsSaveAsDust)
            {
                mobileLocationEncodingRequest.setParameter("applinkGpsSaveAsDust", "true");
                
                // Zero means no timestamp was supplied, so the send time in milliseconds is used
                // and formatted by Utility.getCsTimeFormatFromMs.
                if(m_applinkGpsTimeStamp == 0)
                {
                    m_applinkGpsTimeStamp = System.currentTimeMillis();
                }
                mobileLocationEncodingRequest.setParameter("applinkGPSTimestamp", Utility.getCsTimeFormatFromMs(m_applinkGpsTimeStamp));
            }
        
            CsCustomOperation csCustomOperation = 
                new CsCustomOperation(new CsQuickOperation.CsQuickOpHandler() {

                    @Override
                    public void onReponse(CsEvent csEvent, String rawReponse)
                    {
                        TrafficDebug.logVomit(csEvent.HttpResponseCode, rawReponse);

                        // Without a listener the response is only logged.
                        if(responseListener != null)
                        {
                            if(csEvent.HttpResponseCode == HttpStatus.SC_OK)
                            {
                                // An HTTP 200 whose body had no EncodedLocation element, or no
                                // Bits text accepted by StringUtils.isStringValid, leaves the
                                // vector null or empty and is reported as a failure.
                                if(m_encodedLocationData != null && !m_encodedLocationData.isEmpty())
                                {
                                    responseListener.onMobileLocationEncodingSuccess(m_encodedLocationData);
                                }
                                else
                                {
                                    String errorMessage = "Error in getting mobile location encoding.";
                                    responseListener.onMobileLocationEncodingFailed(errorMessage, null);
                                }
                            }
                            else
                            {
                                String errorMessage = "HTTP response not OK for Mobile.Location.Encode";
                                responseListener.onMobileLocationEncodingFailed(errorMessage, null);
                            }
                        }
                    }
                }, new MobileEncodeLocationResponseXMLHandler());
    
            // Clears data from an earlier request on this object so the callback cannot report
            // stale strings.
            m_encodedLocationData = null;
            csCustomOperation.execute(mobileLocationEncodingRequest);
        }
    }
    
    /**
     * SAX handler for the response body; element names are compared by localName ignoring case,
     * and the collected strings go into the outer m_encodedLocationData.
     */
    class MobileEncodeLocationResponseXMLHandler extends DefaultHandler
    {
        private static final String ELEMENT_APPLINK_OUT_BOUND_MESSAGE = "ApplinkOutboundMessage";
        private static final String ELEMENT_ENCODED_LOCATION = "EncodedLocation";
        private static final String ELEMENT_PAYLOAD_BITS = "PayloadBits";
        private static final String ELEMENT_BITS = "Bits";
        private static final String ATTRIBUTE_ENCODED_LOCATION_ENCODING = "encoding";
        private static final String ATTRIBUTE_PAYLOAD_BITS_SIZE = "size";
        
        private StringWriter m_charactersWriter = new StringWriter();
        
        private boolean m_inBitsElement = false;
        
        public MobileEncodeLocationResponseXMLHandler()
        {
        }

        @Override
        public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, name, attributes);
            
            if(ELEMENT_ENCODED_LOCATION.equalsIgnoreCase(localName))
            {
                // Each EncodedLocation start begins a new list, so if the body has two, only the
                // Bits of the last one survive.
                m_encodedLocationData = new Vector<String>();
            }
            else if(ELEMENT_BITS.equalsIgnoreCase(localName))
            {
                m_inBitsElement = true;
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException
        {
            super.characters(ch, start, length);
            
            // Text outside a Bits element is ignored; inside it, SAX may deliver the text in
            // several chunks, which are appended until the closing tag.
            if(m_inBitsElement)
            {
                if(ch != null && length > 0 && start >= 0 && (start + length) <= ch.length)
                {
                    m_charactersWriter.write(ch, start, length);
                }
            }
        }
        
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            super.endElement(uri, localName, qName);
            
            if(ELEMENT_BITS.equalsIgnoreCase(localName) && m_inBitsElement)
            {
                String characters = m_charactersWriter.toString();
                // Bits text is kept only after an EncodedLocation has created the list; for
                // example, EncodedLocation holding Bits 0101 and Bits 11 gives the list [0101,
                // 11].
                if(StringUtils.isStringValid(characters) && m_encodedLocationData != null)
                {
                    TrafficDebug.LogI("Location encoded payload bits[" + characters + "]");
                    m_encodedLocationData.add(characters);
                }
                // Clearing the buffer and flag keeps one Bits element's text from running into the
                // next.
                m_charactersWriter.getBuffer().setLength(0);
                m_inBitsElement = false;
            }
        }
    }
}
