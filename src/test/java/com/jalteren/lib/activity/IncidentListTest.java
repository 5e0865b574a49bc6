/*
 * Tests the incident list that the map opens, against the test servers, which start once per
 * class. Most tests first build a signed-in map with LibMapTest.map(), which also sets the static
 * LibMapTest.controller. openList and pick must be called in that order: openList pauses that
 * controller and pick resumes it before handing back the list's result. The list then asks the
 * gateway for incidents around the map centre held in Globals. The last test calls the sort
 * directly, with no servers or screens involved.
 */
package com.jalteren.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanex.racc.Host;
import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.connectedservices.entities.Incident;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.incident.IncidentRequestor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import host.HostRunner;
import server.Servers;

/** The incident list reached from the library's map menu: incidents around the map centre, the pick shown on the map. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncidentListTest {

    @BeforeClass
    public static void servers() throws Exception {
        Servers.start();
    }

    @Before
    public void reset() throws Exception {
        // Runs before every test, so each test starts from the host's traffic reset rather than
        // from the previous test's state.
        Host.resetTraffic();
    }

    /** The map's incidents menu item: the map pauses (storing its centre) and the list opens for a result. */
    static ShadowActivity.IntentForResult openList(JalterenMapActivity map) {
        shadowOf(map).clickMenuItem(R.id.menu_map_incidents);
        // Pauses the controller of the latest map built by LibMapTest.map(), so this only works on
        // that map and not on one built elsewhere.
        LibMapTest.controller.pause();
        return shadowOf(map).getNextStartedActivityForResult();
    }

    static String text(ListView list, int row, int id) {
        // Builds a fresh row view from the adapter, with no view to reuse, and reads the TextView
        // with the given id. An id that is missing from the row gives a null cast and then a
        // NullPointerException at getText.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Hands the list's result back to the resumed map and lets it animate to the incident. */
    static void pick(JalterenMapActivity map, ShadowActivity.IntentForResult asked, IncidentListActivity list, int row) throws Exception {
        shadowOf(list.getListView()).performItemClick(row);
        // Clicking a row must end the list; otherwise there is no result to hand back.
        assertTrue(list.isFinishing());
        // The map is resumed before it gets the result, which matches the pause done in openList.
        LibMapTest.controller.resume();
        shadowOf(map).receiveResult(asked.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Three draws of 500 ms each give the map time to animate to the incident.
        LibMapTest.draw(map, 3);
    }

    static View bubble(JalterenMapActivity map, int id) {
        // Searches only the direct children of the map view and returns the first visible match,
        // or null, so tests can also assert that a button is absent.
        for (int i = 0; i < map.mJalterenMapView.getChildCount(); i++) {
            View found = map.mJalterenMapView.getChildAt(i).findViewById(id);
            if (found != null && found.isShown()) return found;
        }
        return null;
    }

    @Test
    public void listsIncidentsAroundTheMapCentreAndThePickShowsOnTheMapWithItsBubble() throws Exception {
        JalterenMapActivity map = LibMapTest.map();
        ShadowActivity.IntentForResult asked = openList(map);
        IncidentListActivity list = Robolectric.buildActivity(IncidentListActivity.class, asked.intent).setup().get();
        Host.run(2000);
        List<Servers.Request> radius = Servers.received("/MobileGateway/");
        // Keeps only the radius searches; two are expected, and both use the fix as centre and a
        // radius of 50. %7C is the URL encoding of '|'.
        radius.removeIf(r -> !r.query.contains("action=Mobile.Incidents.Radius"));
        assertEquals(2, radius.size());
        for (Servers.Request r : radius) {
            assertTrue(r.query.contains("center=41.3874%7C2.1686"));
            assertTrue(r.query.contains("radius=50"));
        }

        // both answers merged without repeats: 14 incidents, the 4 community ones first with their reporter
        ListView rows = list.getListView();
        assertEquals(14, rows.getAdapter().getCount());
        assertEquals("Reported by: Joan", text(rows, 0, R.id.description));
        assertTrue(text(rows, 3, R.id.description).startsWith("Reported by: "));
        assertTrue(text(rows, 4, R.id.description).contains(" between "));

        pick(map, asked, list, 0);
        // 41387000 microdegrees is 41.387°, the latitude the picked row 0 is expected to carry.
        assertEquals(41387000, map.mJalterenMapView.getMapCenter().getLatitudeE6());
        assertEquals("Joan", ((TextView) bubble(map, R.id.map_dialog_ugi_contributor)).getText().toString());
        bubble(map, R.id.map_button_up).performClick();
        Host.run(1000);
        // The vote is taken as the last gateway request made after the click.
        Servers.Request vote = Servers.received("/MobileGateway/").get(Servers.received("/MobileGateway/").size() - 1);
        assertTrue(vote.query.contains("action=Mobile.Incident.Review"));
        assertTrue(vote.query.contains("incidentid=2001"));
        assertTrue(vote.query.contains("confirmed=true"));

        // A second round opens the list again and picks row 4, the first row after the four
        // community reports, whose bubble shows the " between " text.
        asked = openList(map);
        list = Robolectric.buildActivity(IncidentListActivity.class, asked.intent).setup().get();
        Host.run(2000);
        pick(map, asked, list, 4);
        assertTrue(((TextView) bubble(map, R.id.map_dialog_full_desc)).getText().toString().contains(" between "));
    }

    @Test
    public void ownReportPickedFromTheListCanBeCancelled() throws Exception {
        JalterenMapActivity map = LibMapTest.map();
        LibMapTest.report(map, 1);
        // Up to 40 single draws of 500 ms each, so up to 20 s, until the accident report has
        // reached the gateway.
        for (int i = 0; i < 40 && Servers.received("/MobileGateway/").stream()
                .noneMatch(r -> r.query.contains("Mobile.Incident.Report")); i++) LibMapTest.draw(map, 1);
        LibMapTest.draw(map, 2);
        ShadowActivity.IntentForResult asked = openList(map);
        IncidentListActivity list = Robolectric.buildActivity(IncidentListActivity.class, asked.intent).setup().get();
        Host.run(2000);
        assertEquals("Reported by: anonymous", text(list.getListView(), 0, R.id.description));
        pick(map, asked, list, 0);
        // Your own report offers no vote-up button, only cancel.
        assertFalse(bubble(map, R.id.map_button_up) != null);
        bubble(map, R.id.map_button_cancel).performClick();
        Host.run(1000);
        Servers.Request cancel = Servers.received("/MobileGateway/").get(Servers.received("/MobileGateway/").size() - 1);
        assertTrue(cancel.query.contains("action=Mobile.Incident.Cancel"));
        assertTrue(cancel.query.contains("incidentid=2005"));
    }

    @Test
    public void refreshReloadsAndAGivenListIsShownAsItIs() throws Exception {
        // The list is built here without openList, so the centre that the map's pause would store
        // is set directly.
        Globals.sMapCenterLatitude = LibMapTest.LAT;
        Globals.sMapCenterLongitude = LibMapTest.LON;
        LibMapTest.map();
        // Clearing after map() means only the list's own requests are counted.
        Servers.requests.clear();
        ActivityController<IncidentListActivity> controller = Robolectric.buildActivity(IncidentListActivity.class).setup();
        Host.run(2000);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_refresh);
        Host.run(2000);
        // Four requests means two radius searches for the first load and two more for the refresh.
        assertEquals(4, Servers.received("/MobileGateway/").size());
        ListView rows = controller.get().getListView();
        assertEquals(14, rows.getAdapter().getCount());

        ArrayList<Incident> route = new ArrayList<Incident>();
        // Rows 5 and 2 are taken in that order; the given list must keep that order and not
        // re-sort it.
        route.add((Incident) rows.getAdapter().getItem(5));
        route.add((Incident) rows.getAdapter().getItem(2));
        Servers.requests.clear();
        Intent intent = new Intent().putParcelableArrayListExtra("jalteren_parcel_incident_array", route);
        ActivityController<IncidentListActivity> given = Robolectric.buildActivity(IncidentListActivity.class, intent).setup();
        // A pause and resume of a list built from given incidents must not reach the servers.
        given.pause().resume();
        rows = given.get().getListView();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(route.get(0).shortDesc, text(rows, 0, R.id.title));
        assertTrue(Servers.requests.isEmpty());
    }

    @Test
    public void noIncidentsNearIsAnEmptyList() throws Exception {
        LibMapTest.map();
        // Moves the centre away from the fix; the list must then be empty with no error.
        Globals.sMapCenterLatitude = 40.4168;
        Globals.sMapCenterLongitude = -3.7038;
        IncidentListActivity empty = Robolectric.buildActivity(IncidentListActivity.class).setup().get();
        Host.run(2000);
        assertEquals(0, empty.getListView().getAdapter().getCount());
        // getLatestAlertDialog must return some dialog here, or the call throws; the test requires
        // that it is no longer showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aFailedRequestShowsTheErrorAndOkCloses() throws Exception {
        LibMapTest.map();
        String api = CsDataStore.getInstance().getApiServer();
        CsDataStore.getInstance().setApiServerEU("http://api.traffic.example/gone.ashx");   // answers 404
        try {
            IncidentListActivity list = Robolectric.buildActivity(IncidentListActivity.class).setup().get();
            Host.run(2000);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(list.getString(R.string.error_connection_failed), shadowOf(error).getMessage());
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.run(100);
            assertTrue(list.isFinishing());
        } finally {
            // CsDataStore is a single shared instance, so the server is restored even when an
            // assertion fails, or later tests would hit the failing address.
            CsDataStore.getInstance().setApiServerEU(api);
        }
    }

    @Test
    public void communityIncidentsComeFirstThenByDistanceFromTheUser() {
        // The user's position is saved here and restored before the assertion, so the sort sees
        // 41.0, 2.0 only for this call.
        double latitude = Globals.mCurrentLatitude, longitude = Globals.mCurrentLongitude;
        Globals.mCurrentLatitude = 41.0;
        Globals.mCurrentLongitude = 2.0;
        List<Incident> incidents = new ArrayList<Incident>();
        double[] latitudes = { 41.3, 41.1, 41.2, 41.05 };
        for (int i = 0; i < latitudes.length; i++) {
            Incident incident = new Incident();
            incident.id = i;
            incident.latitude = latitudes[i];
            incident.longitude = 2.0;
            incidents.add(incident);
        }
        Incident community = incidents.get(0);
        community.mCommunity = new Incident.Community();
        community.mCommunity.accuracy = "1";
        community.mCommunity.displayName = "Joan";
        community.mCommunity.trustLevel = "1";
        // All four incidents share longitude 2.0, so their distance follows latitude: 0.3, 0.1,
        // 0.2 and 0.05 for ids 0 to 3. The community one, id 0, still goes first despite being
        // farthest, then 3, 1, 2.
        IncidentRequestor.sortIncidentsFromCurrentLocation(incidents);
        Globals.mCurrentLatitude = latitude;
        Globals.mCurrentLongitude = longitude;
        long[] order = new long[4];
        for (int i = 0; i < 4; i++) order[i] = incidents.get(i).id;
        assertEquals("[0, 3, 1, 2]", java.util.Arrays.toString(order));
    }
}
