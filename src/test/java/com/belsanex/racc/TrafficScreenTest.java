/*
 * Checks the map screen's network work against the test servers: sign-in during the splash, tiles,
 * incident boxes, user reports and votes, probe samples and token renewal. Most tests get the
 * screen through map(), which runs splash() at a fix and then builds the screen from the intent
 * the splash started, lets it draw, and checks what the servers received through sent() and
 * param(). Static state the app keeps between tests is cleared before each test, and the traffic
 * server's switches are reset after it. Touch helpers dispatch motion events to views; time moves
 * through Host.run and the main looper.
 */
package com.belsanex.racc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.incident.IncidentManager;
import com.jalteren.lib.incident.IncidentOverlayItem;
import com.jalteren.lib.phs.PhsRecorder;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import host.HostRunner;
import server.Servers;
import server.TrafficServer;

/** The traffic jobs of the map screen, from the splash's sign-in: tiles, incidents, reports, probe data, re-auth. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrafficScreenTest {

    /**
     * Default fix; the report and probe queries below are checked against these digits.
     */
    static final double LAT = 41.3874, LON = 2.1686;

    @BeforeClass
    public static void servers() throws Exception {
        Servers.start();
    }

    @Before
    public void reset() throws Exception {
        Host.resetTraffic();
        // The data store is a singleton, so the connection a previous test made is broken before
        // this test signs in.
        CsDataStore.getInstance().breakConnectionToCS();
        // Static fields are set to null so that no test finds a dialog or location service made
        // for an earlier test.
        forget("com.belsanex.racc.lib.RaccUgiDialog", "sIncidentDialog");
        // the location service of an earlier test listens to that test's location manager
        forget("com.jalteren.lib.core.IBaseInterface$BaseServices", "sLocationService");
    }

    /** Later test classes sign in too: no refusal nor expired tokens left behind. */
    @After
    public void serverAsLoaded() {
        // Clears switches such as failLogin and expired tokens that a test has set on the traffic
        // server.
        TrafficServer.reset();
    }

    /**
     * Nulls a static field by reflection whatever its access; the type is a binary class name, so
     * a nested class is written with '$'.
     */
    static void forget(String type, String field) throws Exception {
        java.lang.reflect.Field f = Class.forName(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The splash at a fix (given first, as a device that knows where it is), then the map screen it opens. */
    static SplashActivity splash(double lat, double lon) throws Exception {
        Host.fix(lat, lon);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Marked as launched after setup but before the clock runs, which is still in time to skip
        // the terms.
        UserPreferences.setHasLaunched();
        Host.run(3600);
        return splash;
    }

    static TrafficScreen map(double lat, double lon) throws Exception {
        // The screen is built from the intent the splash itself started.
        Intent next = shadowOf(splash(lat, lon)).getNextStartedActivity();
        // Focus and four 500 ms frames let the map lay out, request tiles and draw before tests
        // look at it.
        TrafficScreen map = Robolectric.buildActivity(TrafficScreen.class, next).setup().windowFocusChanged(true).get();
        frames(map, 4);
        return map;
    }

    /** Lets the clock run and the screen draw, as a device does. */
    static Bitmap frames(TrafficScreen map, int count) throws Exception {
        View root = map.getWindow().getDecorView();
        // The bitmap is sized from the decor view, so the window must already be laid out.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            Host.run(500);
            // The bitmap is cleared each round, so the returned bitmap holds only the last frame.
            screen.eraseColor(0);
            root.draw(new Canvas(screen));
        }
        return screen;
    }

    static void touch(View view, int action, float x, float y) {
        // Down and event time are both 'now'; x and y are pixels in the view's own coordinates.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A finger tap on a marker standing on the given point, above the dot of the user's own position. */
    static void tap(MapView mapView, GeoPoint at) {
        // The point is projected to its pixel, and the touch goes 28 px above it, since screen y
        // grows downward.
        Point p = mapView.getProjection().toPixels(at, null);
        touch(mapView, MotionEvent.ACTION_DOWN, p.x, p.y - 28);
        touch(mapView, MotionEvent.ACTION_UP, p.x, p.y - 28);
    }

    static IncidentOverlayItem item(TrafficScreen map, int id) {
        // A linear search of the incident overlay by id, returning null when no item has it; the
        // user's own unsent report has id -1 in the tests below.
        for (int i = 0; i < map.mIncidentItemizedOverlay.size(); i++)
            if (map.mIncidentItemizedOverlay.getItem(i).getId() == id) return map.mIncidentItemizedOverlay.getItem(i);
        return null;
    }

    static void drag(MapView mapView, float dx, float dy) {
        // The drag starts at the view's centre and moves halfway, then the full offset, before
        // lifting, so dx = -400 slides the map 400 px left.
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        touch(mapView, MotionEvent.ACTION_DOWN, x, y);
        touch(mapView, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(mapView, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(mapView, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** A fix from a moving car (speed, heading), as the probe recorder keeps; each more accurate than the last (LocationService takes those). */
    static void drive(double latitude, double longitude, float accuracy) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix moving at 12 m/s with bearing 90 (east), stamped with wall-clock time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setSpeed(12);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
    }

    static String param(String query, String name) throws Exception {
        // Returns the URL-decoded value of the first pair whose name matches; including '=' in the
        // prefix stops 'deviceid' from matching a longer name, and an absent name gives null.
        for (String pair : query.split("&"))
            if (pair.startsWith(name + "=")) return java.net.URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        return null;
    }

    static List<Servers.Request> sent(String action) {
        // Every request under '/' is collected, then filtered by action.
        List<Servers.Request> found = Servers.received("/");
        // Keeps requests whose action is followed by '&' or ends the query, so one action does not
        // match a longer action starting with the same text; a null query is dropped first, since
        // && binds tighter than ||.
        found.removeIf(r -> r.query == null || !r.query.contains("action=" + action + "&") && !r.query.endsWith("action=" + action));
        return found;
    }

    @Test
    public void splashSignsInAndKeepsTokenServersAndLoginData() throws Exception {
        SplashActivity splash = splash(LAT, LON);
        List<Servers.Request> gateway = Servers.received("/MobileGateway/");
        // Register comes first and auth second, and auth carries the device id.
        assertTrue(gateway.get(0).query.contains("action=Mobile.Device.Register"));
        assertTrue(gateway.get(1).query.contains("action=Mobile.Device.Auth"));
        assertTrue(gateway.get(1).query.contains("deviceid=D1001"));

        CsDataStore cs = CsDataStore.getInstance();
        assertNotNull(cs.getAuthToken());
        assertFalse(cs.isAuthTokenExpired());
        assertEquals("http://tiles.traffic.example/TrafficTileService/TrafficTile.ashx", cs.getTileServer());
        assertEquals("http://api.traffic.example/MobileGateway/mobile.ashx", cs.getApiServer());
        // The token is in the store and in user preferences, and the login_preferences file holds
        // the device id and the token.
        assertEquals(cs.getAuthToken(), UserPreferences.getAuthToken());
        SharedPreferences login = splash.getSharedPreferences("login_preferences", 0);
        assertEquals("D1001", login.getString("pref_auth_param_device_id", null));
        assertNotNull(login.getString("pref_auth_param_token", null));
        assertEquals(TrafficScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedSignInStillOpensTheMap() throws Exception {
        // failLogin = 26 makes the traffic server refuse the sign-in; the @After reset clears it.
        TrafficServer.failLogin = 26;
        SplashActivity splash = splash(LAT, LON);
        // Exactly two gateway calls, register and auth, with no retry after the refusal.
        assertEquals(2, Servers.received("/MobileGateway/").size());
        assertNull(CsDataStore.getInstance().getAuthToken());
        assertNull(splash.getSharedPreferences("login_preferences", 0).getString("pref_auth_param_token", null));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TrafficScreen.class.getName(), next.getComponent().getClassName());

        // without a token nor saved sign-in data, the map's first request ends in AuthExpired
        TrafficScreen map = Robolectric.buildActivity(TrafficScreen.class, next).setup().windowFocusChanged(true).get();
        frames(map, 2);
        // No tile is ever requested, and the screen finishes instead.
        assertTrue(Servers.received("/TrafficTileService/").isEmpty());
        assertTrue(map.isFinishing());
    }

    @Test
    public void tilesAreDrawnAndAskedAgainAfterAZoom() throws Exception {
        TrafficScreen map = map(LAT, LON);
        List<Servers.Request> tiles = Servers.received("/TrafficTileService/");
        assertFalse(tiles.isEmpty());
        // The first tiles ask for zoom 15 and carry the token from sign-in.
        assertTrue(tiles.get(0).query.contains("zoom=15"));
        assertTrue(tiles.get(0).query.contains("token=" + CsDataStore.getInstance().getAuthToken()));
        MapView mapView = map.findViewById(R.id.map_view);
        Bitmap drawn = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(drawn));
        // A pixel near the top-left corner has some alpha, so tiles were drawn.
        assertTrue(Color.alpha(drawn.getPixel(5, 5)) > 0);

        ViewGroup zoom = (ViewGroup) mapView.getZoomControls();
        // Child 1 of the zoom controls zooms in: the map reaches level 17 and asks for zoom=16
        // tiles, so tile zoom runs one below map level, and the first zoom=15 tiles came from
        // level 16.
        zoom.getChildAt(1).performClick();
        frames(map, 4);
        assertEquals(17, mapView.getZoomLevel());
        assertTrue(Servers.received("/TrafficTileService/").stream().anyMatch(r -> r.query.contains("zoom=16")));
    }

    @Test
    public void incidentsOnTheMapOpenTheirBubbleWithTravelTime() throws Exception {
        // A fix whose incident box from the server holds incident 1101.
        TrafficScreen map = map(47.6100, -122.3335);
        List<Servers.Request> boxes = sent("Mobile.Incidents.Box");
        assertTrue(boxes.stream().anyMatch(r -> r.query.contains("incidentsource=default")));
        IncidentOverlayItem incident = item(map, 1101);
        assertNotNull(incident);

        MapView mapView = map.findViewById(R.id.map_view);
        mapView.performLongClick();  // on no report of the user's own: the next tap is a plain one
        tap(mapView, incident.getPoint());
        Host.run(500);
        // The bubble is a view added inside the map view, found by id name.
        View bubble = mapView.findViewById(Host.id("map_dialog_title"));
        assertEquals("Accident", ((TextView) bubble).getText().toString());
        ((View) bubble.getParent()).performClick();
        // Clicking the bubble asks Mobile.Speeds.TMCs for the incident's code, with '+' encoded as
        // %2B, and fills in the travel time.
        Host.run(1000);
        assertTrue(sent("Mobile.Speeds.TMCs").get(0).query.contains("tmcs=114%2B04567"));
        TextView travelTime = mapView.findViewById(Host.id("map_dialog_traveltime"));
        assertEquals("Travel Time: 3  minutes", travelTime.getText().toString());
        ((View) bubble.getParent()).performClick();
        ((View) bubble.getParent()).performClick();
        // Two more clicks leave the travel time text unchanged.
        Host.run(1000);
        assertEquals("Travel Time: 3  minutes", travelTime.getText().toString());

        int asked = sent("Mobile.Incidents.Box").size();
        // Advancing the main looper by 91 s and drawing two frames leads to more incident box
        // requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        frames(map, 2);
        assertTrue(sent("Mobile.Incidents.Box").size() > asked);
    }

    @Test
    public void reportedAccidentTakesTheServersIdAndCommunityReportsAreVotedAndDeleted() throws Exception {
        TrafficScreen map = map(LAT, LON);
        MapView mapView = map.findViewById(R.id.map_view);
        map.findViewById(R.id.report).performClick();
        // The report button, then the accident row, clicked through the parent of its text.
        Host.run(600);
        ((View) map.findViewById(Host.id("incident_report_text")).getParent()).performClick();
        Host.run(600);
        // The new report stands on the map as a movable item with id -1, and nothing is sent yet.
        IncidentOverlayItem mine = item(map, -1);
        assertEquals(IncidentOverlayItem.Status.MOVABLE, mine.getStatus());
        assertTrue(sent("Mobile.Incident.Report").isEmpty());

        // After 16 s the report is sent with type 4, event 201, and the fix as lat|lon, with '|'
        // encoded as %7C.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        frames(map, 3);
        Servers.Request report = sent("Mobile.Incident.Report").get(0);
        assertTrue(report.query.contains("incidenttype=4") && report.query.contains("eventcode=201"));
        assertTrue(report.query.contains("location=41.3874%7C2.1686"));
        // The server's id has replaced -1; it is above 2004 and recorded as one of the user's own
        // incidents.
        int id = mine.getId();
        assertTrue(id > 2004);
        assertTrue(IncidentManager.CURRENT_USER_INCIDENTS.contains(id));

        // Item 2001 is a community report whose title here is Spanish.
        tap(mapView, item(map, 2001).getPoint());
        Host.run(500);
        assertEquals("Accidente", ((TextView) mapView.findViewById(R.id.map_dialog_ugi_title)).getText().toString());
        // The up button sends a confirming review with the report's id and version.
        mapView.findViewById(Host.id("map_button_up")).performClick();
        Host.run(1000);
        String review = sent("Mobile.Incident.Review").get(0).query;
        assertTrue(review.contains("confirmed=true") && review.contains("incidentid=2001") && review.contains("incidentversion=1"));

        // After 31 s more, tapping the user's own marker shows a delete button that sends a cancel
        // with the server's id and version 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        frames(map, 3);
        tap(mapView, mine.getPoint());
        Host.run(500);
        View delete = mapView.findViewById(Host.id("map_button_cancel"));
        assertTrue(delete.isShown());
        delete.performClick();
        Host.run(1000);
        String cancel = sent("Mobile.Incident.Cancel").get(0).query;
        assertTrue(cancel.contains("incidentid=" + id) && cancel.contains("incidentversion=1"));
    }

    @Test
    public void trafficColourWrongSendsProbeSamplesInTurboMode() throws Exception {
        TrafficScreen map = map(LAT, LON);
        map.findViewById(R.id.report).performClick();
        Host.run(600);
        // The wrong-traffic entry of the report menu turns on turbo recording.
        TextView wrong = map.findViewById(Host.id("traffic_wrong_text"));
        assertEquals("El tráfico mostrado es incorrecto", wrong.getText().toString());
        wrong.performClick();
        assertTrue(PhsRecorder.getInstance().isTurboEnabled());
        for (int i = 1; i <= 3; i++) {
            // Three fixes 0.0005° apart going east, with accuracy 9, 8 and 7, each better than the
            // last, 2.1 s apart.
            drive(LAT, LON + 0.0005 * i, 10 - i);
            Host.run(2100);
        }
        // After 61 s the samples go out in one PHS request: three comma-separated entries, the
        // first at longitude 2.1686 + 0.0005 = 2.1691, hence the '2.169' prefix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Host.run(1000);
        String query = sent("Mobile.Send.PHS").get(0).query;
        assertEquals(3, param(query, "phs").split(",").length);
        assertTrue(param(query, "phs").startsWith("41.3874|2.169"));
        assertEquals(PhsRecorder.getInstance().ANONYMOUS_VEHICLE_ID, param(query, "anonymousvehicleid"));
    }

    @Test
    public void expiredTokenIsRenewedOnTheNextRequest() throws Exception {
        TrafficScreen map = map(LAT, LON);
        MapView mapView = map.findViewById(R.id.map_view);
        String old = CsDataStore.getInstance().getAuthToken();
        // The server forgets its tokens and the store's expiry is set to 1 ms, long past, so the
        // next request has to renew.
        TrafficServer.expireTokens();
        CsDataStore.getInstance().setAuthTokenExpireTimeMs(1);
        // Dragging the map 400 px left makes it request new tiles.
        drag(mapView, -400, 0);
        frames(map, 3);
        List<Servers.Request> auths = sent("Mobile.Device.Auth");
        // Two auths in all: the splash's and one renewal with the same device id.
        assertEquals(2, auths.size());
        assertEquals("D1001", param(auths.get(1).query, "deviceid"));
        String renewed = CsDataStore.getInstance().getAuthToken();
        assertNotEquals(old, renewed);
        assertFalse(CsDataStore.getInstance().isAuthTokenExpired());

        drag(mapView, -400, 0);
        frames(map, 3);
        List<Servers.Request> tiles = Servers.received("/TrafficTileService/");
        // The latest tile request carries the renewed token, and the screen stays open.
        assertEquals(renewed, param(tiles.get(tiles.size() - 1).query, "token"));
        assertFalse(map.isFinishing());
    }

    @Test
    public void refusedReAuthorisationClosesTheMap() throws Exception {
        TrafficScreen map = map(LAT, LON);
        // With the sign-in now refused and the token expired, the renewal attempt fails: one more
        // auth is sent and the screen finishes.
        TrafficServer.failLogin = 26;
        CsDataStore.getInstance().setAuthTokenExpireTimeMs(1);
        drag(map.findViewById(R.id.map_view), -400, 0);
        frames(map, 3);
        assertEquals(2, sent("Mobile.Device.Auth").size());
        assertTrue(map.isFinishing());
    }
}
