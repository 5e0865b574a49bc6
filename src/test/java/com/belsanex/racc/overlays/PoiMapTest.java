/*
 * Tests the points-of-interest layer of the map screen: which layers show, how the visible box is
 * fetched from /ws/pois.php, clustering, each kind of pop-up and the bubble for the user's own
 * position. start() builds the screen, finds the RaccOverlay among the map's overlays and waits in
 * loaded() until the overlay's task has finished; tap(), panTo() and tapElsewhere() drive the map
 * with dispatched touches and then run the clock. Static pop-up layouts, overlay state and
 * recorded requests are cleared before each test, since statics outlive a screen. The last tests
 * call the overlay and ClusterActions directly on hand-made items, with the screen paused.
 */
package com.belsanex.racc.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsanex.racc.Host;
import com.belsanex.racc.R;
import com.belsanex.racc.TrafficScreen;
import com.belsanex.racc.utils.Configuration;
import com.belsanex.racc.ws.RaccTask;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.jalteren.lib.view.CustomMapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.HostRunner;
import server.Servers;

/** The points of interest on the map screen: layers, loading, clusters, pop-ups, the "you are here" bubble. */
@RunWith(HostRunner.class)
public class PoiMapTest {

    ActivityController<TrafficScreen> controller;
    TrafficScreen screen;
    CustomMapView map;
    /**
     * Set by start(); when the map has several RaccOverlays, the last one wins.
     */
    RaccOverlay overlay;

    @BeforeClass
    public static void servers() throws Exception {
        Servers.start();
    }

    @Before
    public void reset() throws Exception {
        Host.reset();
        // The pop-ups are held in static fields and nulled here; clearing the recorded requests
        // lets query() read only this test's requests.
        ItemDialog.sIncidentDialog = null;
        UserLocationDialog.sLocationDialog = null;
        RaccOverlay.release();
        Servers.requests.clear();
    }

    /** Starts the map screen with the device at the given place (the map follows it) and lets it load. */
    void start(double lat, double lon) throws Exception {
        // The screen starts without an intent, and the fix is given only after setup.
        controller = Robolectric.buildActivity(TrafficScreen.class).setup().windowFocusChanged(true);
        screen = controller.get();
        map = (CustomMapView) screen.findViewById(R.id.map_view);
        for (Overlay o : map.getOverlays()) if (o instanceof RaccOverlay) overlay = (RaccOverlay) o;
        Host.fix(lat, lon);
        loaded();
    }

    /** Lets the clock run until the last load of points has been shown. */
    void loaded() throws Exception {
        // Waits 300 ms, then steps of 100 ms while the overlay's task is unfinished, at most 200
        // steps or 20 s of clock, then 300 ms more for the result to be shown; a null task ends
        // the loop at once.
        Host.run(300);
        for (int i = 0; i < 200 && overlay.task != null && overlay.task.getStatus() != AsyncTask.Status.FINISHED; i++) Host.run(100);
        Host.run(300);
    }

    static void touch(View map, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A finger tap on the marker of the point (markers stand above their point). */
    void tap(GeoPoint p) throws Exception {
        Point pt = map.getProjection().toPixels(p, null);
        // The touch goes 8 px up from the projected point.
        touch(map, MotionEvent.ACTION_DOWN, pt.x, pt.y - 8);
        touch(map, MotionEvent.ACTION_UP, pt.x, pt.y - 8);
        // 1000 ms give a tapped cluster time to zoom, or a pop-up time to open.
        Host.run(1000);
    }

    /** A tap where there is no point. */
    void tapElsewhere() throws Exception {
        // The pixel (5, 5) near the map's top-left corner.
        touch(map, MotionEvent.ACTION_DOWN, 5, 5);
        touch(map, MotionEvent.ACTION_UP, 5, 5);
        Host.run(300);
    }

    /** Drags the map so that the place comes to the centre. */
    void panTo(double lat, double lon) throws Exception {
        // The touch goes from the place's pixel to the centre in two moves, and loaded() then
        // waits for the fetch the pan causes.
        Point from = map.getProjection().toPixels(at(lat, lon), null);
        int x = map.getWidth() / 2, y = map.getHeight() / 2;
        touch(map, MotionEvent.ACTION_DOWN, from.x, from.y);
        touch(map, MotionEvent.ACTION_MOVE, (from.x + x) / 2, (from.y + y) / 2);
        touch(map, MotionEvent.ACTION_MOVE, x, y);
        touch(map, MotionEvent.ACTION_UP, x, y);
        loaded();
    }

    RaccItem shown(String title) {
        // Searches the shown items, mOverlays, not the loaded list; returns null when no shown
        // item has that title.
        for (RaccItem item : overlay.mOverlays) if (item.getTitle().equals(title)) return item;
        return null;
    }

    /** Taps the shown point of that title and returns its pop-up. */
    View popUp(String title) throws Exception {
        tap(shown(title).getPoint());
        // The pop-up is one static layout that counts as open while the map is its parent; the
        // title labels a failed assertion.
        assertTrue(title, ItemDialog.mDialogLayout.getParent() == map);
        return ItemDialog.mDialogLayout;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String query() {
        List<Servers.Request> asked = Servers.received("/ws/pois.php");
        // The query of the last pois request.
        return asked.get(asked.size() - 1).query;
    }

    static double param(String query, String name) {
        // The regex keeps the number after name=, so for 'latN=41.39&lonE=2.17' and latN it gives
        // 41.39; \b stops the name matching inside a longer one.
        return Double.parseDouble(query.replaceAll(".*\\b" + name + "=([-0-9.]+).*", "$1"));
    }

    @Test
    public void layerSwitchesShowTheirPointsAndAreKeptAcrossARestart() throws Exception {
        start(41.3874, 2.1686); // the Saba car park of the data is 120 m away
        // The car park is not shown until its layer is on.
        assertNull(shown("Saba Plaça Catalunya"));
        screen.findViewById(R.id.layers).performClick();
        // Rows 3 to 6 turn four layers on; clicking row 6 again turns the car parks off, and each
        // choice is saved in the 'racc' preferences.
        for (int i = 3; i <= 6; i++) screen.findViewById(Host.id("layout" + i)).performClick();
        Host.run(1000);
        for (int i = 3; i <= 6; i++) assertEquals(View.VISIBLE, screen.findViewById(Host.id("check" + i)).getVisibility());
        assertNotNull(shown("Saba Plaça Catalunya"));
        screen.findViewById(Host.id("layout6")).performClick();
        Host.run(1000);
        assertNull(shown("Saba Plaça Catalunya"));
        SharedPreferences racc = screen.getSharedPreferences("racc", Context.MODE_PRIVATE);
        assertTrue(racc.getBoolean("radar", false) && racc.getBoolean("gas", false) && racc.getBoolean("cameras", false));
        assertFalse(racc.getBoolean("parkings", true));

        controller.pause().stop().destroy();
        RaccOverlay.showRadars = RaccOverlay.showGas = RaccOverlay.showCameras = false; // a new process
        start(41.3874, 2.1686);
        screen.findViewById(R.id.layers).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(Host.id("check3")).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(Host.id("check5")).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(Host.id("check6")).getVisibility());
        // showGas comes back true from the saved preferences after being set false above.
        assertTrue(RaccOverlay.showGas);
    }

    @Test
    public void pointsLoadForTheVisibleBoxOnResumeAfterAPanAndAfterAZoom() throws Exception {
        start(41.3874, 2.1686);
        String q = query();
        GeoPoint c = map.getMapCenter();
        // At this zoom the query ends with lang=es and lowZoom=0.
        assertTrue(q, q.endsWith("&lang=es&lowZoom=0"));
        double lat = c.getLatitudeE6() / 1E6, lon = c.getLongitudeE6() / 1E6;
        // The spans are in microdegrees; dividing by 2E6 gives half a span in degrees.
        double height = map.getLatitudeSpan() / 2E6, width = map.getLongitudeSpan() / 2E6;
        // North and south reach past the visible half-height, while west and east are the centre,
        // plus or minus the visible half-width plus 0.005°.
        assertTrue(q, param(q, "latN") > lat + height && param(q, "latS") < lat - height);
        assertEquals(lon - width - 0.005, param(q, "lonW"), 1E-5);
        assertEquals(lon + width + 0.005, param(q, "lonE"), 1E-5);
        View loading = screen.findViewById(R.id.loading);
        assertEquals(View.GONE, loading.getVisibility());

        panTo(41.3874, 2.1900);
        assertTrue(param(query(), "lonE") > 2.1900 + width);
        int asked = Servers.received("/ws/pois.php").size();
        map.getController().zoomIn(); // inside the loaded box: clustered again, not fetched
        // The loading view shows at once and hides after the points are clustered again, with no
        // new request.
        assertEquals(View.VISIBLE, loading.getVisibility());
        Host.run(1000);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(asked, Servers.received("/ws/pois.php").size());
        // Zooming out twice goes back below the starting level; exactly one new request follows.
        map.getController().zoomOut();
        map.getController().zoomOut(); // at 15 the box is too small: fetched again
        assertEquals(View.VISIBLE, loading.getVisibility());
        loaded();
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(asked + 1, Servers.received("/ws/pois.php").size());
        map.getController().zoomOut(); // below 15 only incidents are asked for
        loaded();
        assertTrue(query().endsWith("&lowZoom=1"));
        // At that zoom every loaded item is an incident, and some are shown.
        for (RaccItem item : overlay.items) assertTrue(item instanceof IncidentItem);
        assertFalse(overlay.items.isEmpty() || overlay.mOverlays.isEmpty());
    }

    @Test
    public void aClusterTapZoomsInByTwoAndSplitsIt() throws Exception {
        start(41.3790, 2.1560);
        // One step out merges three points into a cluster titled with its count, '3'.
        map.getController().zoomOut();
        loaded();
        RaccItem cluster = null;
        for (RaccItem item : overlay.mOverlays) if (item instanceof ClusterItem) cluster = item;
        assertEquals("3", cluster.getTitle());
        assertNull(shown("Plaça d'Espanya"));
        tap(cluster.getPoint());
        // The tap zooms in by two, from 15 to 17, and no shown item is a cluster any more.
        assertEquals(17, map.getZoomLevel());
        for (RaccItem item : overlay.mOverlays) assertFalse(item instanceof ClusterItem);
        assertNotNull(shown("Plaça d'Espanya"));
        assertNotNull(shown("Gran Via, Fira"));
    }

    @Test
    public void incidentRadarAndTrafficLightPopUpsAndATapElsewhereClosesThem() throws Exception {
        // The radar layer is turned on in configuration before the screen starts.
        Configuration.setRadars(RuntimeEnvironment.getApplication(), true);
        start(41.3790, 2.1560);
        panTo(41.3750, 2.1491);
        // The incident pop-up shows description and source, and tapElsewhere takes it off the map.
        View pop = popUp("Plaça d'Espanya");
        assertEquals("Retenciones en la rotonda", text(pop, R.id.description));
        assertEquals("Fuente: SCT", text(pop, R.id.source));
        tapElsewhere();
        assertNull(ItemDialog.mDialogLayout.getParent());

        panTo(41.3700, 2.1700);
        // The radar titled '80' shows the r80 drawable in its speed view.
        pop = popUp("80");
        assertEquals("Radar", text(pop, R.id.location));
        ImageView speed = (ImageView) pop.findViewById(R.id.speed);
        assertEquals(R.drawable.r80, shadowOf(speed.getDrawable()).getCreatedFromResId());
        tapElsewhere();
        panTo(41.3925, 2.1650);
        // The traffic-light camera has an empty title, and its speed view is gone.
        pop = popUp("");
        assertEquals("Semáforo con cámara", text(pop, R.id.location));
        assertEquals(View.GONE, pop.findViewById(R.id.speed).getVisibility());
    }

    @Test
    public void aCameraPopUpShowsTheLiveImageAndATapEnlargesIt() throws Exception {
        Configuration.setCameras(RuntimeEnvironment.getApplication(), true);
        start(41.3790, 2.1560);
        panTo(41.3760, 2.1850);
        View pop = popUp("Ronda Litoral, Port Vell");
        // Host.until runs the clock until the image is clickable; by then the image request has
        // carried an aaa= query and the progress view is gone.
        Host.until(() -> pop.findViewById(R.id.image).hasOnClickListeners());
        assertTrue(Servers.received("/cameras/c101.png").get(0).query.startsWith("aaa="));
        assertEquals(View.GONE, pop.findViewById(R.id.progress).getVisibility());
        pop.findViewById(R.id.image).performClick();
        View big = screen.findViewById(R.id.camera_layout);
        assertEquals(View.VISIBLE, big.getVisibility());
        assertEquals("Ronda Litoral, Port Vell", text(big, R.id.location));
        assertNotNull(((ImageView) big.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void petrolStationAndCarParkPopUpsShowTheirPanesAndOfferDirections() throws Exception {
        Configuration.setGas(RuntimeEnvironment.getApplication(), true);
        Configuration.setParkings(RuntimeEnvironment.getApplication(), true);
        start(41.3790, 2.1560);
        panTo(41.3810, 2.1380);
        View pop = popUp("REPSOL");
        assertEquals("Horario: 24 horas", text(pop, R.id.timetable));
        // The prices pane lists three fuels, and the first price is written with a decimal comma.
        pop.findViewById(R.id.more).performClick();
        assertEquals(View.VISIBLE, pop.findViewById(R.id.prices_layout).getVisibility());
        LinearLayout prices = (LinearLayout) pop.findViewById(R.id.prices);
        assertEquals(3, prices.getChildCount()); // Gasolina 97 is left out
        assertEquals("1,659 EUR", ((TextView) ((LinearLayout) prices.getChildAt(0)).getChildAt(1)).getText().toString());
        // After closing the prices and opening and closing the discount, the data pane is visible
        // again.
        pop.findViewById(R.id.close).performClick();
        pop.findViewById(R.id.more_descuento).performClick();
        assertTrue(text(pop, R.id.discountText).startsWith("2 céntimos"));
        pop.findViewById(R.id.closeDiscount).performClick();
        assertEquals(View.VISIBLE, pop.findViewById(R.id.data_layout).getVisibility());
        tapElsewhere();

        panTo(41.4036, 2.1744);
        pop = popUp("Aparcament Sagrada Família");
        assertEquals("Capacidad: 300-400 plazas", text(pop, R.id.capacidad_p));
        assertEquals("CARRER DE SARDENYA 301", text(pop, R.id.address_p));
        pop.findViewById(R.id.more_descuento).performClick();
        assertTrue(text(pop, R.id.discountText).startsWith("10 por ciento"));
        // Asking for directions and confirming the dialog starts a maps intent from the fix
        // 41.379,2.156 to the car park, and finishes the screen.
        pop.findViewById(R.id.more_p).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        Intent directions = shadowOf(screen).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?saddr=41.379,2.156&daddr=41.4036,2.1744", directions.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTapOnTheUserShowsTheYouAreHereBubble() throws Exception {
        start(41.3790, 2.1560);
        // The fix in microdegrees, where the user's dot stands.
        tap(new GeoPoint(41379000, 2156000));
        assertTrue(UserLocationDialog.mDialogLayout.getParent() == map);
        assertEquals("Estás aquí", text(UserLocationDialog.mDialogLayout, R.id.text));
        tapElsewhere();
        assertNull(UserLocationDialog.mDialogLayout.getParent());
    }

    // ---- the rules these jobs rest on

    static GeoPoint at(double lat, double lon) {
        // Degrees scaled by 1E6 and truncated toward zero to the microdegrees GeoPoint takes.
        return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
    }

    @Test
    public void layersShowFromZoom15IncidentsFrom10AndNothingIsClusteredAbove19() throws Exception {
        start(41.3874, 2.1686);
        controller.pause(); // the overlay keeps its map; zooming no longer loads
        RaccItem radar = new RadarItem(screen, at(41.3874, 2.1686), 1, "80");
        RaccItem incident = new IncidentItem(screen, at(41.3875, 2.1686), 10, "", "", "", "", "", "");
        RaccOverlay.showRadars = true;
        // Below 15 the radar is hidden while the incident still shows; at 15 the radar shows only
        // while showRadars is on.
        map.getController().setZoom(14);
        assertFalse(overlay.mustBeShown(radar));
        assertTrue(overlay.mustBeShown(incident));
        map.getController().setZoom(15);
        assertTrue(overlay.mustBeShown(radar));
        RaccOverlay.showRadars = false;
        assertFalse(overlay.mustBeShown(radar));

        RaccOverlay.showRadars = true;
        overlay.setItems(new ArrayList<RaccItem>(Arrays.asList(radar, incident)));
        // At 15 the two points, 0.0001° or about 11 m apart, become one cluster first in the list;
        // at 20 they stay apart in their order; at 9 nothing is shown.
        overlay.cluster(map);
        assertTrue(overlay.mOverlays.get(0) instanceof ClusterItem);
        map.getController().setZoom(20);
        overlay.cluster(map);
        assertEquals(Arrays.asList(radar, incident), overlay.mOverlays);
        map.getController().setZoom(9);
        overlay.cluster(map);
        assertEquals(0, overlay.size());
    }

    @Test
    public void pointsWithinFourFifthsOfTheDistanceOfAGroupJoinIt() throws Exception {
        start(41.3874, 2.1686);
        controller.pause();
        RaccItem a = new RadarItem(screen, at(41.3800, 2.1700), 1, "");
        RaccItem b = new RadarItem(screen, at(41.3800, 2.1724), 1, ""); // 200 m east
        RaccItem c = new RadarItem(screen, at(41.3818, 2.1712), 1, ""); // 200 m north of their middle
        RaccItem far = new RadarItem(screen, at(41.3980, 2.1700), 1, "");
        RaccOverlay.showRadars = true;
        map.getController().setZoom(16);
        overlay.setItems(new ArrayList<RaccItem>(Arrays.asList(a, b, c, far)));
        // With 300 m the limit is 0.8 × 300 = 240 m: b at 200 m joins a, c at 200 m from their
        // middle joins too, the cluster stands at the mean (41.3806, 2.1712), and far, 0.018° or
        // about 2 km north, stays alone.
        List<RaccItem> shown = ClusterActions.cluster(screen, overlay, 300);
        assertEquals(2, shown.size());
        assertEquals("3", shown.get(0).getTitle());
        assertEquals(at(41.3806, 2.1712), shown.get(0).getPoint());
        assertEquals(far, shown.get(1));
        shown = ClusterActions.cluster(screen, overlay, 200); // b is beyond 0.8 x 200 m of a
        assertEquals(4, shown.size());
        // A distance of 0 gives an empty list.
        assertTrue(ClusterActions.cluster(screen, overlay, 0).isEmpty());
    }

    @Test
    public void aServerErrorShowsItsMessage() throws Exception {
        start(41.3874, 2.1686);
        // north and south swapped: the service answers <error message="...">
        overlay.task = new RaccTask(screen, map, overlay, 41.3700, 2.1600, 41.3900, 2.1700, 16);
        // The task set by hand replaces the overlay's task, so loaded() waits for it.
        overlay.task.execute();
        loaded();
        // Each side is padded by 0.005°: longitudes widen from 2.16 to 2.155 and from 2.17 to
        // 2.175, but the swapped latitudes move inward, 41.37 to 41.375 and 41.39 to 41.385,
        // leaving north below south.
        assertTrue(query().startsWith("lonW=2.155000&latN=41.375000&lonE=2.175000&latS=41.385000"));
        // The error message is shown as a toast.
        assertEquals("Área vacía", ShadowToast.getTextOfLatestToast());
    }
}
