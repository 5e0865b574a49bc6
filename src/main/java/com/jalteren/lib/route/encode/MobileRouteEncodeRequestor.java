package com.jalteren.lib.route.encode;

import com.jalteren.lib.connectedservices.IConnectedServicesEncoding;
import com.jalteren.lib.connectedservices.CsCustomOperation;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsQuickOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.StringUtils;
import com.jalteren.lib.util.Utility;

import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class to request a Route.Encode from the server based on routeId and/or Applink GPS
 * <p>Returns results asynchronously to an IMobileRouteEncodeResponseListener via onMobileRouteEncodingSuccess()
 * and onMobileRouteEncodingFailed() methods<p>
 */
public class MobileRouteEncodeRequestor {

    /**
     * Not final because requestRouteEncode replaces a 0 with the current time. A later call on the
     * same object then reuses that first timestamp instead of taking a new one.
     */
    private long m_applinkGpsTimeStamp;

    /**
     * Internal SAX handler collecting the encoded route data from the Route.Encode response
     */
    class MobileEncodeRouteResponseXMLHandler extends DefaultHandler {
        private static final String ELEMENT_APPLINK_OUT_BOUND_MESSAGE = "ApplinkOutboundMessage";
        private static final String ELEMENT_ENCODED_ROUTE = "EncodedRoute";
        private static final String ELEMENT_PAYLOAD_BITS = "PayloadBits";
        private static final String ATTRIBUTE_PAYLOAD_BITS_SIZE = "size";
        private static final String ATTRIBUTE_ENCODED_ROUTE_ENCODING = "encoding";
        private static final String ELEMENT_BITS = "Bits";

        /**
         * Set on a Bits start tag. While it is set, character data collects in m_charactersWriter.
         */
        private boolean m_inBitsElement = false;
        private StringWriter m_charactersWriter = new StringWriter();

        @Override
        public void startElement(String uri, String localName, String rawName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, rawName, attributes);

            // Element names are compared without case. Each EncodedRoute start replaces the outer
            // list. Only Bits from the last EncodedRoute reach the listener, and Bits before any
            // EncodedRoute are not kept.
            if (ELEMENT_ENCODED_ROUTE.equalsIgnoreCase(localName)) {
                //create a new vector for the encoded route data pieces
                m_encodedRouteData = new Vector<String>();
            } else if (ELEMENT_BITS.equalsIgnoreCase(localName)) {
                m_inBitsElement = true;
            }

        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);

            // SAX may split one Bits text into several calls, and these are joined here. The
            // bounds checks skip any chunk that would make write() throw.
            if (m_inBitsElement && ch != null && length > 0 && start >= 0 && start + length <= ch.length) {
                m_charactersWriter.write(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String rawName) throws SAXException {
            super.endElement(uri, localName, rawName);

            if (ELEMENT_BITS.equalsIgnoreCase(localName) && m_inBitsElement) {
                //collect the encoded route data string
                String encodedRouteDataString = m_charactersWriter.toString();

                // Empty text, or Bits outside any EncodedRoute, is not added.
                if (StringUtils.isStringValid(encodedRouteDataString) && (m_encodedRouteData != null)) {
                    TrafficDebug.LogI("Route encoded payload bits[" + encodedRouteDataString + "]");
                    m_encodedRouteData.add(encodedRouteDataString);
                }
                // Clearing the buffer gives each Bits element its own string in the list.
                m_charactersWriter.getBuffer().setLength(0);
                m_inBitsElement = false;

            }
        }
    }

    private final int m_routeId;
    private final String m_applinkGps;
    private final int m_connectedServicesEncoding;
    private final boolean m_applinkGpsSaveAsDust;
    /**
     * Filled by the SAX handler and read in onReponse. This field is the only path from the parsed
     * response to the listener.
     */
    private Vector<String> m_encodedRouteData;

    /**
     * Constructs a encoded route data request object
     * @param routeId the route ID in the JALTEREN routing database, not sent when -1
     * @param applinkGps Applink GPS string, sent only when valid
     * @param connectedServicesEncoding The connected services encoding type; the request is only sent when this is 0
     * @param applinkGpsSaveAsDust when true, the Applink GPS is to be saved as dust and a timestamp is sent
     * @param applinkGpsTimeStamp timestamp in milliseconds sent with the dust flag; 0 means the current time
     */
    public MobileRouteEncodeRequestor(int routeId, String applinkGps, int connectedServicesEncoding, boolean applinkGpsSaveAsDust, long applinkGpsTimeStamp){
        m_routeId = routeId;
        m_applinkGps = applinkGps;
        m_connectedServicesEncoding = connectedServicesEncoding;
        m_applinkGpsSaveAsDust = applinkGpsSaveAsDust;
        m_applinkGpsTimeStamp = applinkGpsTimeStamp;
    }
    /**
     * Method to initiate async Encoded Route Data Request to server
     * @param responseListener callback for returned encoded route data string
     */
    public void requestRouteEncode(final IMobileRouteEncodeResponseListener responseListener){

        final CsRequest mobileRouteEncodingRequest = new CsRequest(CsRequest.Type.MobileRouteEncode);

        // -1 means no route ID, and the parameter is then left out.
        if (m_routeId != -1) {
            mobileRouteEncodingRequest.setParameter("routeId", m_routeId);
        }

        // Any other encoding value sends no request and never calls the listener.
        if (m_connectedServicesEncoding == IConnectedServicesEncoding.CONNECTED_SERVICES_ENCODING_FORD_APP_LINK){

            mobileRouteEncodingRequest.setParameter("encoding", "applink");

            if (StringUtils.isStringValid(m_applinkGps)){
                mobileRouteEncodingRequest.setParameter("applinkGps", m_applinkGps);
            }

            if (m_applinkGpsSaveAsDust) {
                mobileRouteEncodingRequest.setParameter("applinkGpsSaveAsDust", String.valueOf(true));

                if (m_applinkGpsTimeStamp == 0) {
                    //no GPS timestamp specified, use current time as default
                    m_applinkGpsTimeStamp = System.currentTimeMillis();
                }

                mobileRouteEncodingRequest.setParameter("applinkGPSTimestamp", Utility.getCsTimeFormatFromMs(m_applinkGpsTimeStamp));
            }

            CsCustomOperation csCustomOperation = new CsCustomOperation(
                    new CsQuickOperation.CsQuickOpHandler() {

                        @Override
                        public void onReponse(CsEvent request, String data) {
                            TrafficDebug.logVomit(request.HttpResponseCode, data);
                            // With a null listener the request still runs, but the result is only
                            // logged.
                            if (responseListener != null) {

                                // A 200 response with no collected Bits is still reported as a
                                // failure. The throwable passed on failure is always null here.
                                if (request.HttpResponseCode == HttpURLConnection.HTTP_OK) {

                                    if ((m_encodedRouteData != null) && !m_encodedRouteData.isEmpty()) {
                                        responseListener.onMobileRouteEncodingSuccess(m_encodedRouteData);
                                    } else {
                                        String failureMessage = "Error in getting mobile route encoding.";
                                        responseListener.onMobileRouteEncodingFailed(failureMessage, null);
                                    }
                                } else {
                                    String failureMessage = "HTTP response not OK for Mobile.Route.Encode";
                                    responseListener.onMobileRouteEncodingFailed(failureMessage, null);
                                }
                            }
                        }

                    }, new MobileEncodeRouteResponseXMLHandler());

            m_encodedRouteData = null;
            csCustomOperation.execute(mobileRouteEncodingRequest);
        }
    }

}
