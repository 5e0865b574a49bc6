package com.jalteren.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belsanex.racc.Host;
import com.jalteren.lib.R;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.connectedservices.entities.LocationEntity;
import com.jalteren.lib.connectedservices.entities.RouteEntity;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.data.TrafficDatabase;
import com.jalteren.lib.util.Utility;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import host.HostGeocoder;
import host.HostRunner;
import server.Servers;
import server.TrafficServer;

/** Saved places and their routes, from the map screen's menu (jobs 1-4 of route selection). */
@RunWith(HostRunner.class)
@Config(shadows = HostGeocoder.class)
public class SavedPlacesTest {
    static final double LAT = 41.3874, LON = 2.1686;
    JalterenMapActivity map;
    ActivityController<RouteSelectionActivity> controller;
    RouteSelectionActivity places;

    @BeforeClass
    public static void servers() throws Exception {
        Servers.start();
    }

    @Before
    public void signIn() throws Exception {
        TrafficServer.reset();
        Host.reset();
        HostGeocoder.places.clear();
        Host.fix(LAT, LON);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.run(2500);
        map = Robolectric.buildActivity(JalterenMapActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    @After
    public void leave() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The user opens "commutes" from the map screen's menu. */
    RouteSelectionActivity open() throws Exception {
        shadowOf(map).clickMenuItem(R.id.menu_map_route_selection);
        controller = Robolectric.buildActivity(RouteSelectionActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        places = controller.get();
        Host.run(2000);
        return places;
    }

    /** A place saved on the server (as from another device), through its own API. */
    static String create(String name, double lat, double lon) throws Exception {
        String query = "action=Mobile.Location.Create&token=" + CsDataStore.getInstance().getAuthToken() + "&name="
                + URLEncoder.encode(name, "UTF-8") + "&point=" + lat + "%7C" + lon + "&address=" + URLEncoder.encode(name + " street", "UTF-8");
        try (InputStream in = new URL("http://api.traffic.example/MobileGateway/mobile.ashx?" + query).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static int count(String action) {
        int n = 0;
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
        assertEquals(3, adapter.getChildrenCount(0));
        View group = adapter.getGroupView(0, false, null, list());
        assertEquals(View.VISIBLE, group.findViewById(R.id.list_view_route_group_arrival_time).getVisibility());
        RouteEntity best = (RouteEntity) adapter.getChild(0, 0);
        View child = adapter.getChildView(0, 0, false, null, list());
        assertEquals(best.getArrivalTime(0, Utility.getSystemTimeFormat(places)),
                ((TextView) child.findViewById(R.id.list_view_route_child_travel_time)).getText().toString());
        assertEquals(best.getRoadNamesFormatted(), ((TextView) child.findViewById(R.id.list_view_route_child_title)).getText().toString());
        assertEquals("Work", TrafficDatabase.getCurrentInstance().blockedRetrieveLocationEntities().get(0).mName);
        assertEquals(View.GONE, places.findViewById(R.id.button_route_list_empty_create).getVisibility());

        // a later departure on the timeline asks for the routes at that time
        View timeLine = places.findViewById(R.id.time_line);
        int before = Servers.received("/MobileGateway/").size();
        long now = SystemClock.uptimeMillis();
        for (int drag = 0; drag < 2; drag++) {
            timeLine.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 310, 10, 0));
            timeLine.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 10, 0));
            timeLine.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        Host.run(2000);
        List<Servers.Request> after = Servers.received("/MobileGateway/");
        assertTrue(places.mTimeLineTime > System.currentTimeMillis());
        assertTrue(after.subList(before, after.size()).stream().anyMatch(r -> r.query.contains("action=Mobile.Route.Find")
                && r.query.contains("departuretime=" + Uri.encode(Utility.getCsTimeFormatFromMs(places.mTimeLineTime)))));
        assertEquals(3, adapter.getChildrenCount(0));
    }

    @Test
    public void noSavedPlacesShowsTheCreateButton() throws Exception {
        open();
        assertEquals(0, list().getExpandableListAdapter().getGroupCount());
        assertEquals(View.VISIBLE, places.findViewById(R.id.button_route_list_empty_create).getVisibility());
    }
}
