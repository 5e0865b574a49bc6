/*
 * Exercises the saved-places screen, which the map screen opens from its menu, against local
 * servers, a host geocoder and an in-memory contacts provider. signIn runs before each test: it
 * clears leftover state, logs in through the splash and builds the map screen from the intent the
 * splash started. open() then clicks the menu item and builds the place list from the map's
 * request, keeping that request in asked so results can be fed back to the map. Helpers create
 * places through the server API, count gateway actions, wait for dialogs or finishing child
 * screens, and return child results to the list. Assertions cover the expandable list, the local
 * database and the recorded request queries.
 */
package com.jalteren.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belsanex.racc.Host;
import com.jalteren.lib.ActivityRequest;
import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.connectedservices.entities.LocationEntity;
import com.jalteren.lib.connectedservices.entities.RouteEntity;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.data.TrafficDatabase;
import com.jalteren.lib.provider.ProviderUtils;
import com.jalteren.lib.route.RouteOverlay;
import com.jalteren.lib.view.CustomMapView;
import com.google.android.maps.GeoPoint;
import com.jalteren.lib.util.Utility;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import host.HostGeocoder;
import host.HostRunner;
import server.Servers;
import server.TrafficServer;

/** Saved places and their routes, from the map screen's menu (jobs 1-4 of route selection). */
@RunWith(HostRunner.class)
public class SavedPlacesTest {
    /**
     * The device's fix in every test; the place created at the current location must carry exactly
     * these coordinates in its query.
     */
    static final double LAT = 41.3874, LON = 2.1686;
    /**
     * The map's controller is kept so tests can pause and resume the map screen around the place
     * list.
     */
    ActivityController<JalterenMapActivity> mapScreen;
    JalterenMapActivity map;
    /**
     * The list's controller is set only by open() or by a test that rebuilds the list; leave()
     * tears it down.
     */
    ActivityController<RouteSelectionActivity> controller;
    /**
     * The map's request for the place list; its intent is reused when a result is handed back to
     * the map with receiveResult.
     */
    ShadowActivity.IntentForResult asked;
    RouteSelectionActivity places;

    @BeforeClass
    public static void servers() throws Exception {
        Servers.start();
    }

    @Before
    public void signIn() throws Exception {
        // Server state, recorded requests, host state and geocoder entries are all cleared, so
        // each test starts with no saved places and no request history.
        TrafficServer.reset();
        Servers.requests.clear();
        Host.reset();
        HostGeocoder.places.clear();
        // the location service of an earlier test listens to that test's device
        Field service = Class.forName("com.jalteren.lib.core.IBaseInterface$BaseServices").getDeclaredField("sLocationService");
        service.setAccessible(true);
        service.set(null, null);
        // and a task of an earlier test may still hold the serial executor: this device starts with its own
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        // The fix is given before the splash is built, so the splash's wait for a fix can end
        // within the 2500 ms below.
        Host.fix(LAT, LON);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.run(2500);
        // The map screen is built from the intent the splash actually started, the same hand-off
        // the app performs.
        mapScreen = Robolectric.buildActivity(JalterenMapActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        map = mapScreen.get();
        // The fix is given again once the map screen exists, and 500 ms let the map handle it
        // before any test starts.
        Host.fix(LAT, LON);
        Host.run(500);
    }

    @After
    public void leave() {
        // The map controller is not torn down here; only the place list is, and only if a test
        // opened it.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The user opens "commutes" from the map screen's menu. */
    RouteSelectionActivity open() throws Exception {
        shadowOf(map).clickMenuItem(R.id.menu_map_route_selection);
        // The map is paused, as it would be when another screen comes to the front, before its
        // request for a result is read.
        mapScreen.pause();
        asked = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(ActivityRequest.RequestCode.REQUEST_ROUTE_SELECTION.code(), asked.requestCode);
        controller = Robolectric.buildActivity(RouteSelectionActivity.class, asked.intent).setup();
        places = controller.get();
        // 2000 ms of host time let the list fetch the places and their routes before the caller
        // asserts on it.
        Host.run(2000);
        return places;
    }

    /** A place saved on the server (as from another device), through its own API. */
    static String create(String name, double lat, double lon) throws Exception {
        // The token comes from the signed-in store. Name and address are URL-encoded, the point is
        // lat and lon joined by an encoded pipe (for example 41.4036%7C2.1744), and the address is
        // the name plus " street".
        String query = "action=Mobile.Location.Create&token=" + CsDataStore.getInstance().getAuthToken() + "&name="
                + URLEncoder.encode(name, "UTF-8") + "&point=" + lat + "%7C" + lon + "&address=" + URLEncoder.encode(name + " street", "UTF-8");
        try (InputStream in = new URL("http://api.traffic.example/MobileGateway/mobile.ashx?" + query).openStream()) {
            // The response body is returned as text; the tests here ignore it.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static int count(String action) {
        int n = 0;
        // Matching "action=X&" or a query ending in "action=X" keeps a longer action name that
        // merely starts with X from being counted.
        for (Servers.Request r : Servers.received("/MobileGateway/")) if (r.query.contains("action=" + action + "&") || r.query.endsWith("action=" + action)) n++;
        return n;
    }

    ExpandableListView list() {
        return places.getExpandableListView();
    }

    @Test
    public void savedPlacesShowTheirRoutesArrivalAndIncidents() throws Exception {
        create("Work", 41.4036, 2.1744);
        open();
        ExpandableListAdapter adapter = list().getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertEquals("Work", adapter.getGroup(0));
        // Each reachable place is expected to list three routes.
        assertEquals(3, adapter.getChildrenCount(0));
        View group = adapter.getGroupView(0, false, null, list());
        assertEquals(View.VISIBLE, group.findViewById(R.id.list_view_route_group_arrival_time).getVisibility());
        RouteEntity best = (RouteEntity) adapter.getChild(0, 0);
        View child = adapter.getChildView(0, 0, false, null, list());
        // The first route's row shows its arrival time for departure offset 0, in the system time
        // format.
        assertEquals(best.getArrivalTime(0, Utility.getSystemTimeFormat(places)),
                ((TextView) child.findViewById(R.id.list_view_route_child_travel_time)).getText().toString());
        assertEquals(best.getRoadNamesFormatted(), ((TextView) child.findViewById(R.id.list_view_route_child_title)).getText().toString());
        // The place from the server is also stored in the local database.
        assertEquals("Work", TrafficDatabase.getCurrentInstance().blockedRetrieveLocationEntities().get(0).mName);
        assertEquals(View.GONE, places.findViewById(R.id.button_route_list_empty_create).getVisibility());

        // a later departure on the timeline asks for the routes at that time
        View timeLine = places.findViewById(R.id.time_line);
        int before = Servers.received("/MobileGateway/").size();
        long now = SystemClock.uptimeMillis();
        // Each drag runs from x=310 to x=10 and ends with an up event; two such drags are made
        // before host time runs.
        for (int drag = 0; drag < 2; drag++) {
            timeLine.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 310, 10, 0));
            timeLine.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 10, 0));
            timeLine.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        Host.run(2000);
        List<Servers.Request> after = Servers.received("/MobileGateway/");
        // The timeline time must now lie in the future, and a Route.Find sent after the drags must
        // carry it as departuretime, encoded the same way.
        assertTrue(places.mTimeLineTime > System.currentTimeMillis());
        assertTrue(after.subList(before, after.size()).stream().anyMatch(r -> r.query.contains("action=Mobile.Route.Find")
                && r.query.contains("departuretime=" + Uri.encode(Utility.getCsTimeFormatFromMs(places.mTimeLineTime)))));
        // After the refetch the place still lists three routes.
        assertEquals(3, adapter.getChildrenCount(0));
    }

    @Test
    public void noSavedPlacesShowsTheCreateButton() throws Exception {
        open();
        assertEquals(0, list().getExpandableListAdapter().getGroupCount());
        assertEquals(View.VISIBLE, places.findViewById(R.id.button_route_list_empty_create).getVisibility());
    }

    @Test
    public void aFailedFetchOfThePlacesShowsTheCreateButton() throws Exception {
        // Both regional API servers now point at a path other than /MobileGateway/, so the list's
        // request for places does not reach the gateway.
        String gone = CsDataStore.getInstance().getApiServer().replace("/MobileGateway/", "/Gone/");
        CsDataStore.getInstance().setApiServerNA(gone);
        CsDataStore.getInstance().setApiServerEU(gone);
        open();
        assertEquals(View.VISIBLE, places.findViewById(R.id.button_route_list_empty_create).getVisibility());
    }

    /** The host's contacts: the legacy contact methods, answered from an in-memory database. */
    public static class Contacts extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that exists only for this provider instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY, name TEXT, display_name TEXT, kind INTEGER, data TEXT, aux_data TEXT)");
            return true;
        }

        void add(String name, int kind, String data) {
            ContentValues row = new ContentValues();
            row.put("name", name);
            row.put("display_name", name);
            row.put("kind", kind);
            row.put("data", data);
            db.insert("contact_methods", null, row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The caller's projection, selection, arguments and sort order are passed straight to
            // SQL, so the contact screen's own filtering really runs.
            return db.query("contact_methods", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) { return null; }
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Opens the create-place choices (from the menu) and picks one. */
    void choose(int choice) throws Exception {
        shadowOf(places).clickMenuItem(R.id.menu_create_point);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu offers five ways to create a place; callers pick one through
        // RouteSelectionActivity's CREATE_NEW constants.
        assertEquals(5, choices.getListView().getAdapter().getCount());
        shadowOf(choices).clickOnItem(choice);
        Host.run(1500);
    }

    /** The name/address dialog shows the given name and address. */
    static Dialog saveDialog(String name, String address) throws Exception {
        // Polls up to 40 times at 200 ms, about 8 s of host time, until the latest dialog is
        // showing and has an address text. That address field tells the save dialog apart from the
        // choice and lookup dialogs.
        for (int wait = 0; wait < 40 && !(ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_commute_address) != null); wait++) Host.run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(name, ((TextView) dialog.findViewById(R.id.edittext_commute_name)).getText().toString());
        assertEquals(address, ((TextView) dialog.findViewById(R.id.text_commute_address)).getText().toString());
        return dialog;
    }

    /** Finishes a started activity with its result and hands that to the place list. */
    void result(Intent started, Activity child) throws Exception {
        // Waits up to 8 s of host time for the child screen to finish. Its result code and intent
        // are then handed to the list by hand, because the two screens were built separately.
        for (int wait = 0; wait < 40 && !child.isFinishing(); wait++) Host.run(200);
        shadowOf(places).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Host.run(500);
    }

    @Test
    public void createAPlaceByEachChoice() throws Exception {
        // The geocoder knows the fix and two street addresses; the fifth contact's address is not
        // among them, so its lookup fails.
        HostGeocoder.place(LAT, LON, "Plaça de Catalunya 1", "Barcelona");
        HostGeocoder.place(41.3960, 2.1610, "Carrer de Mallorca 401", "Barcelona");
        HostGeocoder.place(41.3760, 2.1370, "Carrer de Sants 80", "Barcelona");
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, "contacts");
        // Kind 2 rows are postal addresses. The search "Mar" matches three rows, but only the two
        // postal ones are expected in the list, so the kind 1 row must be filtered out.
        contacts.add("Marta Puig", 2, "Carrer de Mallorca 401");
        contacts.add("Maria Soler", 2, "Carrer de Sants 80");
        contacts.add("Maria Soler", 1, "maria@example.com");
        contacts.add("Jordi Vila", 2, "Carrer de Sants 80");
        contacts.add("Pau Riera", 2, "Carrer del Far 9");
        open();
        places.findViewById(R.id.button_route_list_empty_create).performClick();
        // The create button on the empty list opens the same choice dialog as the menu.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(RouteSelectionActivity.CREATE_NEW_CURRENT_LOCATION);
        Host.run(1500);
        // For a new place the dialog proposes the locality as its name, and the street and
        // locality joined by a newline as its address.
        Dialog save = saveDialog("Barcelona", "Plaça de Catalunya 1\nBarcelona");
        ((EditText) save.findViewById(R.id.edittext_commute_name)).setText("Home");
        save.findViewById(R.id.button_commute_ok).performClick();
        Host.run(2500);
        Servers.Request created = Servers.received("/MobileGateway/").stream().filter(r -> r.query.contains("Location.Create")).findFirst().get();
        // The Create query must carry the typed name and the fix's coordinates.
        assertTrue(created.query, created.query.contains("name=Home") && created.query.contains("point=41.3874%7C2.1686"));
        LocationEntity home = TrafficDatabase.getCurrentInstance().blockedRetrieveLocationEntities().get(0);
        assertEquals("Home", home.mName);
        // The stored place has a positive id, taken from the server's response.
        assertTrue(home.mLocationId > 0);
        assertEquals("Home", list().getExpandableListAdapter().getGroup(0));
        assertEquals(3, list().getExpandableListAdapter().getChildrenCount(0));

        // a contact: typing filters the postal addresses, the tapped one is geocoded
        choose(RouteSelectionActivity.CREATE_NEW_CONTACTS);
        Intent started = shadowOf(places).getNextStartedActivity();
        ContactListActivity contactList = Robolectric.buildActivity(ContactListActivity.class, started).setup().get();
        ListView rows = contactList.findViewById(R.id.contactListView);
        // an address the geocoder does not know: a toast, and the list is usable again
        ((EditText) contactList.findViewById(R.id.search_text)).setText("Pau");
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(contactList.getString(R.string.error_address_lookup_failed), ShadowToast.getTextOfLatestToast());
        // After the failed lookup no dialog is left showing, so the list can be used again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ((EditText) contactList.findViewById(R.id.search_text)).setText("Mar");
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        Host.run(1500);
        result(started, contactList);
        // Cancel closes the save dialog without creating a second place.
        saveDialog("Marta Puig", "Carrer de Mallorca 401\nBarcelona").findViewById(R.id.button_commute_cancel).performClick();

        // a typed address
        choose(RouteSelectionActivity.CREATE_NEW_ADDRESS);
        Dialog lookup = ShadowDialog.getLatestDialog();
        ((EditText) lookup.findViewById(R.id.edittext_commute_address)).setText("Carrer de Sants 80");
        // The typed address is geocoded after OK, and the save dialog then shows the geocoder's
        // street and locality.
        lookup.findViewById(R.id.button_commute_ok).performClick();
        Host.run(1500);
        saveDialog("Barcelona", "Carrer de Sants 80\nBarcelona").findViewById(R.id.button_commute_cancel).performClick();

        // a business
        choose(RouteSelectionActivity.CREATE_NEW_BUSINESS);
        started = shadowOf(places).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        assertEquals("Pizzeria Sant Antoni", search(search, "pizza").get(0));
        shadowOf(search.getListView()).performItemClick(0);
        result(started, search);
        // The business's address comes from the global that the search screen fills when a row is
        // picked.
        saveDialog("Pizzeria Sant Antoni", Globals.sSelectedYelpBusiness.address);

        // a point on the map: the list hands the choice to the map screen
        choose(RouteSelectionActivity.CREATE_NEW_MAP);
        // Choosing the map does not open a dialog: the list finishes, and its result intent
        // carries the select-point action for the map screen.
        assertTrue(places.isFinishing());
        assertEquals("com.jalteren.lib.SELECT_POINT_ON_MAP", shadowOf(places).getResultIntent().getAction());
    }

    @Test
    public void aPointTappedOnTheMapBecomesAPlace() throws Exception {
        HostGeocoder.place(41.3790, 2.1740, "Rambla del Raval 10", "Barcelona");
        open();
        choose(RouteSelectionActivity.CREATE_NEW_MAP);
        // The list is torn down first, then its result is delivered to the map under the map's
        // original request, and the map is resumed with focus.
        controller.pause().stop().destroy();
        shadowOf(map).receiveResult(asked.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        mapScreen.resume().windowFocusChanged(true);
        assertEquals("Tap the map to select a point.", ShadowToast.getTextOfLatestToast());

        // the next tap on the map, 100 m from the known place, is reverse-geocoded and opens the places again
        CustomMapView mapView = map.findViewById(R.id.map_view);
        // GeoPoint takes microdegrees, so this is 41.3798, 2.1745; the map's projection turns it
        // into the pixel position that is tapped.
        android.graphics.Point tap = mapView.getProjection().toPixels(new GeoPoint(41379800, 2174500), null);
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tap.x, tap.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, tap.x, tap.y, 0));
        Host.run(1500);
        // The tap makes the map open the place list again, with the same request code as open().
        asked = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(ActivityRequest.RequestCode.REQUEST_ROUTE_SELECTION.code(), asked.requestCode);
        controller = Robolectric.buildActivity(RouteSelectionActivity.class, asked.intent).setup();
        places = controller.get();
        Dialog save = saveDialog("Barcelona", "Rambla del Raval 10\nBarcelona");
        ((EditText) save.findViewById(R.id.edittext_commute_name)).setText("Raval");
        save.findViewById(R.id.button_commute_ok).performClick();
        Host.run(2500);
        // The created point is the geocoded place's point, 41.379|2.174, not the tapped one.
        assertTrue(Servers.received("/MobileGateway/").stream().anyMatch(r -> r.query.contains("action=Mobile.Location.Create")
                && r.query.contains("name=Raval") && r.query.contains("point=41.379%7C2.174")));
        assertEquals("Raval", TrafficDatabase.getCurrentInstance().blockedRetrieveLocationEntities().get(0).mName);
        assertEquals("Raval", list().getExpandableListAdapter().getGroup(0));
        assertEquals(3, list().getExpandableListAdapter().getChildrenCount(0));
    }

    /** Taps a route under its place and returns the options dialog. */
    AlertDialog routeOptions(int group, int child) throws Exception {
        // The row view comes from the adapter and is tapped at (5, 5) with a down and an up event;
        // that tap is what opens the options dialog.
        View row = list().getExpandableListAdapter().getChildView(group, child, false, null, list());
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Host.run(200);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aRouteShowsItsDetailsItsIncidentsAndGoesOnTheMap() throws Exception {
        create("Work", 41.4036, 2.1744);
        open();
        RouteEntity route = (RouteEntity) list().getExpandableListAdapter().getChild(0, 0);
        assertTrue(route.getIncidentCount() > 0);
        AlertDialog options = routeOptions(0, 0);
        ListAdapter rows = options.getListView().getAdapter();
        // The dialog has three rows: details at 0, incidents at 1, show on the map at 2.
        assertEquals(3, rows.getCount());
        View details = rows.getView(0, null, options.getListView());
        assertEquals(route.getDistanceWithSuffix(places.getString(R.string.unit_miles)),
                ((TextView) details.findViewById(R.id.list_view_route_child_distance)).getText().toString());
        assertEquals(route.getRouteQuality().behavior,
                ((TextView) details.findViewById(R.id.list_view_route_child_travel_time_uncongested)).getText().toString());
        assertEquals(String.format(places.getString(R.string.commutes_route_detail_incidents_along_route), route.getIncidentCount()),
                ((TextView) details.findViewById(R.id.list_view_route_child_incidents_along_route)).getText().toString());

        shadowOf(options).clickOnItem(1);
        Intent incidents = shadowOf(places).getNextStartedActivity();
        assertEquals(IncidentListActivity.class.getName(), incidents.getComponent().getClassName());
        // The incident list receives exactly as many incidents as the route reports.
        assertEquals(route.getIncidentCount(), incidents.getParcelableArrayListExtra("jalteren_parcel_incident_array").size());

        shadowOf(routeOptions(0, 0)).clickOnItem(2);
        Host.run(2000);
        // Showing a route on the map first fetches its points with Route.Get for that route id.
        assertTrue(Servers.received("/MobileGateway/").stream().anyMatch(r -> r.query.contains("action=Mobile.Route.Get")
                && r.query.contains("routeid=" + route.mRouteId) && r.query.contains("routeoutputfields=points")));
        assertTrue(places.isFinishing());
        Intent shown = shadowOf(places).getResultIntent();
        assertEquals(route.mRouteId, shown.getIntExtra("jalteren_route_id", -1));
        ProviderUtils provider = new ProviderUtils(places);
        // The stored points are read back through the provider, which is released afterwards; the
        // test server's route has five points.
        List<RouteEntity.RoutePoint> points = provider.getRoutePoints(route.mRouteId, new ArrayList<RouteEntity.RoutePoint>(), 0, 200);
        provider.release();
        assertEquals(5, points.size());

        // the map screen draws the route and centres on it
        shadowOf(map).receiveResult(asked.intent, Activity.RESULT_OK, shown);
        mapScreen.resume();
        CustomMapView mapView = map.findViewById(R.id.map_view);
        RouteOverlay drawn = (RouteOverlay) mapView.getOverlays().stream().filter(o -> o instanceof RouteOverlay).findFirst().get();
        // The expected centre is the midpoint of the first and the last of the five points. Each
        // coordinate is halved before adding, so each half truncates on its own, and the equality
        // depends on that order.
        assertEquals(drawn.getCenter(), new GeoPoint((points.get(0).point.getLatitudeE6() / 2) + (points.get(4).point.getLatitudeE6() / 2),
                (points.get(0).point.getLongitudeE6() / 2) + (points.get(4).point.getLongitudeE6() / 2)));
        Host.run(1000);
        // After 1000 ms the map has moved its centre to the route's centre.
        assertEquals(drawn.getCenter(), mapView.getMapCenter());
    }

    @Test
    public void deleteReorderAndRefreshFromTheMenu() throws Exception {
        create("Work", 41.4036, 2.1744);
        create("Gym", 41.3760, 2.1370);
        open();
        ExpandableListAdapter adapter = list().getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        // Server order is not assumed: both names are read from the adapter before reordering.
        String first = (String) adapter.getGroup(0), second = (String) adapter.getGroup(1);

        // reorder: drag the first row below the second by its grabber, then Done
        shadowOf(places).clickMenuItem(R.id.menu_reorder_points);
        Intent started = shadowOf(places).getNextStartedActivity();
        ReorderListActivity reorder = Robolectric.buildActivity(ReorderListActivity.class, started).setup().get();
        Host.run(200);
        ListView rows = reorder.getListView();
        long now = SystemClock.uptimeMillis();
        // The press at x=10, y=24 is on the first row's grabber; moving to y=72 and releasing
        // drops that row below the second.
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 24, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 72, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 72, 0));
        assertEquals(second, ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.reorder_list_row_label)).getText());
        shadowOf(reorder).clickMenuItem(R.id.menu_done_reordering);
        result(started, reorder);
        Host.run(2500);
        // Done sends one Update per place, and the place now first is sent with externalid=0.
        assertEquals(2, count("Mobile.Location.Update"));
        assertTrue(Servers.received("/MobileGateway/").stream().anyMatch(r -> r.query.contains("action=Mobile.Location.Update")
                && r.query.contains("name=" + second) && r.query.contains("externalid=0")));
        assertEquals(second, adapter.getGroup(0));
        assertEquals(first, adapter.getGroup(1));

        // delete: the menu turns delete mode on, a tap on a place asks, OK deletes it here and on the server
        shadowOf(places).clickMenuItem(R.id.menu_delete_point);
        // With delete mode on, a click on a group asks for confirmation instead of expanding it.
        list().performItemClick(null, 0, adapter.getGroupId(0));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(3000);
        assertEquals(1, count("Mobile.Location.Delete"));
        assertEquals(1, adapter.getGroupCount());
        assertEquals(first, adapter.getGroup(0));
        // The deletion also removes the place from the local database.
        assertEquals(1, TrafficDatabase.getCurrentInstance().blockedRetrieveLocationEntities().size());

        // refresh asks the server again
        int gets = count("Mobile.Location.Get");
        shadowOf(places).clickMenuItem(R.id.menu_refresh);
        Host.run(1500);
        // Refresh sends exactly one more Location.Get and leaves the single place.
        assertEquals(gets + 1, count("Mobile.Location.Get"));
        assertEquals(1, adapter.getGroupCount());
    }

    /** Searches the term on the business search screen and returns the titles of its rows. */
    static List<String> search(SearchActivity screen, String term) throws Exception {
        ((EditText) screen.findViewById(R.id.edittext_search)).setText(term);
        ((ViewGroup) screen.findViewById(R.id.edittext_search).getParent()).getChildAt(1).performClick();
        // Polls while the progress bar is visible, up to 40 times at 250 ms, about 10 s of host
        // time, then reads each row's title from its view.
        for (int wait = 0; wait < 40 && screen.findViewById(R.id.search_progress_bar).getVisibility() == View.VISIBLE; wait++) Host.run(250);
        List<String> titles = new ArrayList<String>();
        ListAdapter rows = screen.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            titles.add(((TextView) rows.getView(i, null, screen.getListView()).findViewById(R.id.list_view_row_search_title)).getText().toString());
        return titles;
    }

    @Test
    public void businessSearchOrdersByNameThenDistanceAndShowsTheChosenResult() throws Exception {
        // The last search term and results are globals that an earlier test may have filled, so
        // they are cleared first.
        Globals.sLastSearchTerm = "";
        Globals.sLastSearchResults.clear();
        // This geocoder entry is named like a business whose name contains the term without
        // starting with it.
        HostGeocoder.place(41.3900, 2.1800, "Passatge del Restaurant 1", "Torre Restaurant");
        open();
        choose(RouteSelectionActivity.CREATE_NEW_BUSINESS);
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, shadowOf(places).getNextStartedActivity()).setup().get();
        int searches = Servers.received("/v2/search").size();
        // A blank term gives no rows and a toast, and sends no request to the search server.
        assertEquals(0, search(screen, "   ").size());
        assertEquals("Please enter some text to search.", ShadowToast.getTextOfLatestToast());
        assertEquals(searches, Servers.received("/v2/search").size());

        // names starting with the term, then containing it, then the rest, each nearest first
        List<String> titles = search(screen, "restaurant");
        // Expected order: names starting with the term, then names containing it, then the rest,
        // each group nearest first.
        assertEquals(List.of("Restaurant La Sagrera", "Restaurant Platja Castelldefels", "Torre Restaurant",
                "Sushi Eixample", "Pizzeria Sant Antoni", "Bar Tapes del Port"), titles);
        assertTrue(Servers.received("/v2/search").get(searches).query.contains("term=restaurant"));
        shadowOf(screen.getListView()).performItemClick(4);
        assertEquals("Pizzeria Sant Antoni", Globals.sSelectedYelpBusiness.name);
        // the search opened again shows the same rows, without a copy of the picked one
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals(titles.size(), again.getListAdapter().getCount());

        // the chosen business: its details, its rating image, and a route there
        SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class).setup().get();
        Host.run(1500);
        assertEquals("Pizzeria Sant Antoni", ((TextView) result.findViewById(R.id.yelp_business_name)).getText().toString());
        assertEquals("(+34) 933-100102", ((TextView) result.findViewById(R.id.yelp_phone)).getText().toString());
        assertEquals("87 Reviews", ((TextView) result.findViewById(R.id.yelp_review_count)).getText().toString());
        assertEquals(View.VISIBLE, result.findViewById(R.id.yelp_details_link).getVisibility());
        assertTrue(((ImageView) result.findViewById(R.id.yelp_image_stars)).getDrawable() != null);
        // The rating image is fetched from the server exactly once.
        assertEquals(1, Servers.received("/yelp/ratings/4.0.png").size());
        ArrayList<View> routeThere = new ArrayList<View>();
        // The route button is found by its text, which comes from a different R class.
        result.getWindow().getDecorView().findViewsWithText(routeThere, result.getString(com.belsanex.racc.R.string.button_text_route), View.FIND_VIEWS_WITH_TEXT);
        routeThere.get(0).performClick();
        Host.run(2000);
        assertTrue(Servers.received("/MobileGateway/").stream().anyMatch(r -> r.query.contains("action=Mobile.Route.Find")
                && r.query.contains("wp_2=41.3776%2C2.1599") && r.query.contains("routeoutputfields=points")));
        assertTrue(result.isFinishing());
        int routeId = shadowOf(result).getResultIntent().getIntExtra("jalteren_route_id", -1);
        ProviderUtils provider = new ProviderUtils(result);
        // The route id in the result must have points stored locally.
        assertTrue(provider.hasRoutePoints(routeId));
        provider.release();
    }

    @Test
    public void businessSearchWorksOnASpanishDevice() throws Exception {
        Locale device = Locale.getDefault();
        // The default Locale is changed for the whole JVM, so the finally block restores it even
        // when the test fails.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            open();
            choose(RouteSelectionActivity.CREATE_NEW_BUSINESS);
            SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, shadowOf(places).getNextStartedActivity()).setup().get();
            assertEquals("Restaurant La Sagrera", search(screen, "restaurant").get(0));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void aPlaceOver200MilesAwayGetsItsRoutesOnlyFromTheCalcButton() throws Exception {
        create("Madrid", 40.4168, -3.7038);
        create("Work", 41.4036, 2.1744);
        open();
        ExpandableListAdapter adapter = list().getExpandableListAdapter();
        // The far place's index is read from its name rather than assumed from server order.
        int far = "Madrid".equals(adapter.getGroup(0)) ? 0 : 1;
        assertEquals(0, adapter.getChildrenCount(far));
        assertEquals(3, adapter.getChildrenCount(1 - far));
        View group = adapter.getGroupView(far, false, null, list());
        assertEquals(View.VISIBLE, group.findViewById(R.id.list_view_route_group_too_far_away).getVisibility());
        // A reachable place already has its routes, so its calc button is hidden.
        assertEquals(View.GONE, adapter.getGroupView(1 - far, false, null, list()).findViewById(R.id.button_route_calc).getVisibility());
        String toMadrid = "wp_2=40.4168%2C-3.7038";
        // Before the click, no request carries the far place's point as its destination.
        assertEquals(0, Servers.received("/MobileGateway/").stream().filter(r -> r.query.contains(toMadrid)).count());
        group.findViewById(R.id.button_route_calc).performClick();
        Host.run(2000);
        // The calc button sends exactly one request for the far place.
        assertEquals(1, Servers.received("/MobileGateway/").stream().filter(r -> r.query.contains(toMadrid)).count());
        // The index is read again because the list may have been rebuilt after the routes arrived.
        far = "Madrid".equals(adapter.getGroup(0)) ? 0 : 1;
        assertEquals(3, adapter.getChildrenCount(far));
    }
}
