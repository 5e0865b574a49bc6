/*
 * Tests drive the applink encode and decode requestors against replacement servers, which are
 * started once for the class. Each test checks two things: the query the requestor sent to the
 * mobile gateway path, and what its listener heard. Every test signs in first and calls Host.run
 * before it reads any result or query. lastQuery reads the newest gateway request that Servers
 * recorded. One test sends a saved place through encode and then decode, one checks the parameters
 * of a route encode built from a raw GPS string, and one checks the failure messages and that a
 * third argument of 1 sends nothing.
 */
package com.jalteren.lib.route.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsanex.racc.Host;
import com.jalteren.lib.LibHost;
import com.jalteren.lib.connectedservices.CsCustomOperation;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsQuickOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.location.encode.IMobileLocationEncodeResponseListener;
import com.jalteren.lib.location.encode.MobileLocationEncodeRequestor;
import com.jalteren.lib.positiondecoder.mobile.IMobilePositionDecodeResponseListener;
import com.jalteren.lib.positiondecoder.mobile.MobileGeoPosition;
import com.jalteren.lib.positiondecoder.mobile.MobilePositionDecodeRequestor;

import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;
import server.Servers;

/** The applink encode and decode calls, answered by the traffic server's replacement. */
@RunWith(HostRunner.class)
public class ApplinkCodesTest {

    /** What a caller's listener is told: the payload bits, the position, or the failure message. */
    static class Heard implements IMobileRouteEncodeResponseListener, IMobileLocationEncodeResponseListener,
            IMobilePositionDecodeResponseListener {
        /**
         * Holds whichever callback fired last: a Vector of bits on encode success, a
         * MobileGeoPosition on decode success, or the message string on any failure. It stays null
         * if no callback fired, which the last test relies on.
         */
        Object result;

        public void onMobileRouteEncodingSuccess(Vector<String> bits) { result = bits; }
        public void onMobileRouteEncodingFailed(String message, Throwable t) { result = message; }
        public void onMobileLocationEncodingSuccess(Vector<String> bits) { result = bits; }
        public void onMobileLocationEncodingFailed(String message, Throwable t) { result = message; }
        public void onMobilePositionDecodingSuccess(MobileGeoPosition position) { result = position; }
        public void onMobilePositionDecodingFailed(String message, Throwable t) { result = message; }
    }

    /**
     * Servers.start runs once for the whole class, before any test signs in.
     */
    @BeforeClass
    public static void servers() throws Exception {
        Servers.start();
    }

    @Before
    public void signIn() throws Exception {
        LibHost.signIn();
    }

    /**
     * Returns the query of the most recent request recorded under /MobileGateway/. get throws
     * IndexOutOfBoundsException when none was received, so call this only after a request has gone
     * out.
     */
    static String lastQuery() {
        List<Servers.Request> sent = Servers.received("/MobileGateway/");
        return sent.get(sent.size() - 1).query;
    }

    @Test
    public void aSavedPlaceEncodesToBitsThatDecodeBackToItsPosition() throws Exception {
        // a saved place, created as the route manager creates one
        final String[] id = new String[1];
        // The created place's id arrives as the response string and the handler stores it in
        // id[0]. The one-element array lets the anonymous handler write to it.
        CsRequest create = new CsRequest(CsRequest.Type.LocationCreate).setParameter("name", "Feina")
                .setParameter("point", new double[] { 41.3851, 2.1734 });
        new CsCustomOperation(new CsQuickOperation.CsQuickOpHandler() {
            public void onReponse(CsEvent event, String response) { id[0] = response; }
        }, "Location", "locationId").execute(create);
        // id[0] stays null until this run lets the create finish, and parseInt below would fail on
        // it.
        Host.run(500);

        Heard encoded = new Heard();
        // Only the location id is given, with a third argument of 0. The last test shows that 1 in
        // that position sends no request.
        new MobileLocationEncodeRequestor(Integer.parseInt(id[0]), null, 0, false, 0).requestLocationEncode(encoded);
        Host.run(500);
        assertTrue(lastQuery(), lastQuery().contains("locationId=" + id[0]) && lastQuery().contains("encoding=applink"));
        // Takes the first element as the bits to decode. The cast throws ClassCastException if the
        // listener got a failure message instead.
        String bits = ((Vector<String>) encoded.result).get(0);

        Heard decoded = new Heard();
        new MobilePositionDecodeRequestor(bits, 0, false, "applink").requestLocationDecode(decoded);
        Host.run(500);
        // The decode query must carry the same bits twice, as encodedPosition and as applinkGps.
        assertTrue(lastQuery(), lastQuery().contains("encodedPosition=" + bits) && lastQuery().contains("applinkGps=" + bits));
        MobileGeoPosition position = (MobileGeoPosition) decoded.result;
        // Coordinates compare as strings, so the reply must give them in exactly this form, for
        // example 41.3851 and not 41.38510.
        assertEquals("41.3851", position.getGeoPositionPoint().getLatitude());
        assertEquals("2.1734", position.getGeoPositionPoint().getLongitude());
    }

    @Test
    public void theRouteEncodeSendsTheGpsAsDustWithItsTime() throws Exception {
        Heard encoded = new Heard();
        // routeId -1 with a GPS string and true as the fourth argument. The query must leave out
        // routeId and send the GPS (the comma URL-encoded as %2C), applinkGpsSaveAsDust=true and a
        // timestamp.
        new MobileRouteEncodeRequestor(-1, "41.39,2.17", 0, true, 0).requestRouteEncode(encoded);
        Host.run(500);
        String query = lastQuery();
        assertTrue(query, query.contains("action=Mobile.Route.Encode") && query.contains("applinkGps=41.39%2C2.17")
                && query.contains("applinkGpsSaveAsDust=true") && query.contains("applinkGPSTimestamp=")
                && !query.contains("routeId"));
        // Exactly one encoded string comes back for the route.
        assertEquals(1, ((Vector<String>) encoded.result).size());
    }

    @Test
    public void refusalsReachTheListenerAndOtherEncodingsSendNothing() throws Exception {
        Heard route = new Heard(), place = new Heard(), position = new Heard(), other = new Heard();
        // The replacement server refuses id 999999 and the text nowhere, and each requestor turns
        // its refusal into its own fixed message.
        new MobileRouteEncodeRequestor(999999, null, 0, false, 0).requestRouteEncode(route);
        new MobileLocationEncodeRequestor(999999, null, 0, false, 0).requestLocationEncode(place);
        new MobilePositionDecodeRequestor("nowhere", 0, false, "applink").requestLocationDecode(position);
        Host.run(500);
        assertEquals("Error in getting mobile route encoding.", route.result);
        assertEquals("Error in getting mobile location encoding.", place.result);
        assertEquals("Error in getting mobile position.", position.result);

        // Counts the gateway requests so far, so the next two calls can be shown to add none.
        int sent = Servers.received("/MobileGateway/").size();
        // A third argument of 1 instead of 0: neither requestor contacts the gateway, and the
        // shared listener is never called, so its result stays null.
        new MobileRouteEncodeRequestor(-1, "41.39,2.17", 1, false, 0).requestRouteEncode(other);
        new MobileLocationEncodeRequestor(-1, "41.39,2.17", 1, false, 0).requestLocationEncode(other);
        Host.run(300);
        assertEquals(sent, Servers.received("/MobileGateway/").size());
        assertNull(other.result);
    }
}
