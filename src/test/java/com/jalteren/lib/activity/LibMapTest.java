/*
 * Tests the map screen, reached the way the app reaches it: from the splash with a location fix
 * and a sign-in. map() builds and draws it and keeps its controller in a static field that
 * IncidentListTest also pauses and resumes. draw advances the host clock and renders the whole
 * window into a bitmap. count tallies server requests by a piece of their query. drag sends a
 * short horizontal touch gesture. report drives the report screen and hands its result back to the
 * map. The servers start once per class, and the host's traffic is reset before each test.
 */
package com.jalteren.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belsanex.racc.Host;
import com.google.android.maps.GeoPoint;
import com.jalteren.lib.ActivityRequest;
import com.jalteren.lib.R;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.incident.IncidentOverlayItem;
import com.jalteren.lib.incident.UgiOverlayItem;
import com.jalteren.lib.phs.PhsRecorder;
import com.jalteren.lib.view.CustomMapView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import host.HostRunner;
import server.Servers;
import server.TrafficServer;

/** The library's map screen, started from the library's splash: tiles, incidents, icons, report, menu, expiry. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibMapTest {

    /**
     * The fix given to the host; tests expect it back as the map centre, in request queries and as
     * the report location.
     */
    static final double LAT = 41.3874, LON = 2.1686;
    /**
     * Holds only the latest map built by map(); each call replaces it.
     */
    static ActivityController<JalterenMapActivity> controller;

    @BeforeClass
    public static void servers() throws Exception {
        Servers.start();
    }

    @Before
    public void reset() throws Exception {
        Host.resetTraffic();
    }

    /** Signs in at the library's splash with a fix, then opens the map screen it starts and draws it. */
    static JalterenMapActivity map() throws Exception {
        Host.fix(LAT, LON);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 2500 ms for the splash to sign in and start the next screen, whose intent opens the map.
        Host.run(2500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(JalterenMapActivity.class, next).setup().windowFocusChanged(true);
        // The fix is given again once the map is set up; the first one was given before the map
        // existed.
        Host.fix(LAT, LON);
        // Six draws, so 3 s of host time, for tiles and incidents to load.
        draw(controller.get(), 6);
        return controller.get();
    }

    /** Lets the clock run and draws the screen, as the display does. */
    static void draw(Activity activity, int times) throws Exception {
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < times; i++) {
            Host.run(500);
            // The root must already have a non-zero size, since createBitmap throws on a zero
            // width or height.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    static int count(String action) {
        int n = 0;
        // Counts over every request path and skips requests without a query. The match is a
        // substring, so the action name alone is enough.
        for (Servers.Request r : Servers.received("/")) if (r.query != null && r.query.contains(action)) n++;
        return n;
    }

    static void drag(View view, float fromX, float toX, float y) {
        // Down, two moves and up, 50 ms apart and all sharing one down time. For example,
        // drag(view, 40, 200, 420) moves through x=120 and then x=200 at y=420.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void mapShowsTilesAndCommunityIncidentsAroundTheFix() throws Exception {
        JalterenMapActivity map = map();
        GeoPoint center = map.mJalterenMapView.getMapCenter();
        // Allows 1E-4 degrees between the centre and the fix.
        assertEquals(LAT, center.getLatitudeE6() / 1E6, 1E-4);
        assertTrue(Servers.received("/TrafficTileService/").size() >= 9);
        assertEquals(1, count("action=Mobile.Incidents.Box"));
        assertTrue(count("incidentsource=community") == 1);
        // the community reports inside the box around Barcelona's centre: 2001 and 2003
        assertEquals(2, map.mIncidentItemizedOverlay.size());
    }

    @Test
    public void followMeTogglesWithItsMessagesAndPanningTurnsItOff() throws Exception {
        JalterenMapActivity map = map();
        View icon = map.findViewById(R.id.map_icon_currentlocation);
        // Follow-me starts on after map(), so the first click turns it off.
        assertTrue(map.mCurrentLocationOverlay.isFollowMeEnabled());
        icon.performClick();
        assertEquals("Follow-Me mode disabled.", ShadowToast.getTextOfLatestToast());
        assertFalse(map.mCurrentLocationOverlay.isFollowMeEnabled());

        // The centre is moved away first, so turning follow-me back on must bring it back to the
        // fix's longitude within 1500 ms.
        map.mJalterenMapView.getController().setCenter(new GeoPoint(41400000, 2200000));
        icon.performClick();
        assertEquals("Follow-Me mode enabled.", ShadowToast.getTextOfLatestToast());
        Host.run(1500);
        assertEquals(LON, map.mJalterenMapView.getMapCenter().getLongitudeE6() / 1E6, 1E-4);

        // Dragging the map content to the right moves the centre west, to a lower longitude, and
        // turns follow-me off.
        drag(map.mJalterenMapView, 40, 200, 420);
        assertFalse(map.mCurrentLocationOverlay.isFollowMeEnabled());
        assertTrue(map.mJalterenMapView.getMapCenter().getLongitudeE6() < (int) (LON * 1E6));
    }

    @Test
    public void followMeWithoutAFixSaysSo() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Clearing both providers' last locations, and building the map without the splash, leaves
        // the map with no fix to follow.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        JalterenMapActivity map = Robolectric.buildActivity(JalterenMapActivity.class).setup().get();
        map.findViewById(R.id.map_icon_currentlocation).performClick();
        assertEquals("Unable to determine your location at this time.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forecastTimeLineDrivesTheTilesAndWhatsDifferentShowsBannerAndLegend() throws Exception {
        JalterenMapActivity map = map();
        CustomMapView mapView = map.mJalterenMapView;
        View timeLine = map.findViewById(R.id.time_line);
        map.findViewById(R.id.map_icon_forecast).performClick();
        assertTrue(timeLine.isShown());
        // Dragging the time line left from x=300 to 60 sets a forecast time in the future. Tiles
        // drawn after that ask with a starttime.
        drag(timeLine, 300, 60, 30);
        Host.run(700);
        long forecast = mapView.getForecastTime();
        assertTrue(forecast > System.currentTimeMillis());
        Servers.requests.clear();
        draw(map, 2);
        assertTrue(count("starttime=") > 0);

        // What's-different hides the time line, sets the forecast time back to 0 and shows its
        // banner and legend; pressing forecast again reverses this.
        map.findViewById(R.id.map_icon_whatsdifferent).performClick();
        assertFalse(timeLine.isShown());
        assertEquals(0, mapView.getForecastTime());
        assertTrue(map.findViewById(R.id.whats_different_banner).isShown());
        assertTrue(map.findViewById(R.id.icon_map_legend_comparative).isShown());

        map.findViewById(R.id.map_icon_forecast).performClick();
        assertFalse(map.findViewById(R.id.whats_different_banner).isShown());
        assertTrue(timeLine.isShown());
    }

    /** Opens the report screen from the map's icon, clicks its n-th choice and hands the result back. */
    static void report(JalterenMapActivity map, int choice) {
        map.findViewById(R.id.map_icon_report).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(ReportIncidentActivity.class.getName(), intent.getComponent().getClassName());
        ReportIncidentActivity report = Robolectric.buildActivity(ReportIncidentActivity.class, intent).setup().get();
        ((ViewGroup) ((ViewGroup) report.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(choice).performClick();
        assertTrue(report.isFinishing());
        shadowOf(map).receiveResult(intent, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
    }

    @Test
    public void reportAccidentPlacesAMovableCommunityReportThatIsSent() throws Exception {
        JalterenMapActivity map = map();
        // The new report is appended, so it is the item at the old size.
        int before = map.mIncidentItemizedOverlay.size();
        report(map, 1);
        Host.run(300);
        assertEquals(before + 1, map.mIncidentItemizedOverlay.size());
        IncidentOverlayItem item = map.mIncidentItemizedOverlay.getItem(before);
        assertTrue(item instanceof UgiOverlayItem);
        assertEquals(IncidentOverlayItem.Status.MOVABLE, item.getStatus());
        // 41.3874 × 1E6 rounds to 41387400, so the report sits at the fix.
        assertEquals((int) Math.round(LAT * 1E6), item.getPoint().getLatitudeE6());
        assertEquals(map.getString(R.string.toast_longpress_to_move_instruction), ShadowToast.getTextOfLatestToast());
        // Up to 40 single draws of 500 ms each for the report to be sent; incidenttype=4 is the
        // answer from choice 1.
        for (int i = 0; i < 40 && count("Mobile.Incident.Report") == 0; i++) draw(map, 1);
        Servers.Request sent = Servers.received("/MobileGateway/").get(Servers.received("/MobileGateway/").size() - 1);
        assertTrue(sent.query.contains("action=Mobile.Incident.Report"));
        assertTrue(sent.query.contains("incidenttype=4"));
        assertTrue(sent.query.contains("location=41.3874%7C2.1686"));
    }

    @Test
    public void trafficColourWrongTurnsOnTurboProbeMode() throws Exception {
        JalterenMapActivity map = map();
        int before = map.mIncidentItemizedOverlay.size();
        report(map, 2);
        Host.run(300);
        // Choice 2 adds no overlay item; it turns turbo recording on and thanks the user instead.
        assertTrue(PhsRecorder.getInstance().isTurboEnabled());
        assertEquals(map.getString(R.string.toast_traffic_wrong_thank_you), ShadowToast.getTextOfLatestToast());
        assertEquals(before, map.mIncidentItemizedOverlay.size());
    }

    @Test
    public void reportScreenAnswersPoliceSixAccidentFourAndColourWrongMinusTwo() {
        int[] expected = { 6, 4, -2 };
        UserPreferences.load(RuntimeEnvironment.getApplication());
        for (int choice = 0; choice < 3; choice++) {
            // The flag is reset before each choice, so the assertion shows what each choice sets:
            // true for choices 0 and 1, false for choice 2.
            UserPreferences.setShowUGIFlags(false);
            ReportIncidentActivity report = Robolectric.buildActivity(ReportIncidentActivity.class).setup().get();
            ((ViewGroup) ((ViewGroup) report.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(choice).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
            assertEquals(expected[choice], shadowOf(report).getResultIntent().getIntExtra("ReportIncidentActivity", 0));
            assertEquals(choice < 2, UserPreferences.getShowUGIFlags());
        }
        // Turbo is left on by choice 2, the last choice in the loop.
        assertTrue(PhsRecorder.getInstance().isTurboEnabled());
    }

    @Test
    public void optionsMenuOpensIncidentsSettingsRoutesAndRefreshesTraffic() throws Exception {
        JalterenMapActivity map = map();
        shadowOf(map).clickMenuItem(R.id.menu_map_incidents);
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(IncidentListActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ActivityRequest.RequestCode.REQUEST_SELECT_INCIDENT.code(), started.requestCode);
        shadowOf(map).clickMenuItem(R.id.menu_map_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        shadowOf(map).clickMenuItem(R.id.menu_map_route_selection);
        assertEquals(RouteSelectionActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        Servers.requests.clear();
        // With nothing asking for new tiles, a 500 ms draw makes no tile requests; only the
        // refresh item brings at least nine.
        draw(map, 1);
        assertEquals(0, Servers.received("/TrafficTileService/").size());
        shadowOf(map).clickMenuItem(R.id.menu_map_refresh_traffic);
        draw(map, 2);
        assertTrue(Servers.received("/TrafficTileService/").size() >= 9);
    }

    @Test
    public void anExpiredSessionThatCannotSignInAgainClosesTheMap() throws Exception {
        // The 4000 ms lifetime is set before map(), so it applies to the splash's sign-in.
        TrafficServer.tokenLifetimeMs = 4000;
        JalterenMapActivity map = map();
        assertFalse(map.isFinishing());
        TrafficServer.failLogin = 5;
        // The token was issued before the splash's 2500 ms run ended. The six 500 ms draws and
        // this 1500 ms then put at least 4500 ms after it, beyond its 4000 ms lifetime.
        Host.run(1500);
        assertTrue(CsDataStore.getInstance().isAuthTokenExpired());
        shadowOf(map).clickMenuItem(R.id.menu_map_refresh_traffic);
        draw(map, 3);
        // With logins failing, the refresh makes at least two sign-in attempts, and the map then
        // finishes with RESULT_OK.
        assertTrue(count("action=Mobile.Device.Auth") >= 2);
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
    }
}
