/*
 * Drives the real map screen through its buttons, drags, Back key and broadcasts, then checks what
 * it left behind: views and colours, preferences, dialogs, started intents, requests seen by the
 * test servers, and the recorded analytics hits and events. Most tests start with open(), which
 * runs the splash and its device login before building the map screen, so each test begins from a
 * logged-in screen. Host.run advances the main looper clock and real time together, so background
 * requests and timed UI steps finish before the assertions that follow. Server logs and analytics
 * lists outlive a single test, so tests either clear them first or compare counts taken before and
 * after an action.
 */
package com.belsanex.racc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanex.racc.lib.TimeLineControlRacc;
import com.belsanex.racc.overlays.CameraItem;
import com.belsanex.racc.utils.Configuration;
import com.belsanex.racc.utils.Language;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;
import com.google.android.maps.GeoPoint;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.activity.ReportIncidentActivity;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.incident.IncidentOverlayItem;
import com.jalteren.lib.phs.PhsRecorder;

import java.net.URLDecoder;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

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

/**
 * The map screen's panels, prompts and keys: forecast, follow-me, configuration, the legacy report screen,
 * start-up prompts, Back, no network, rotation and analytics.
 */
@RunWith(HostRunner.class)
public class MapPanelsTest {

    /**
     * Microdegrees (E6): 41.3874, 2.1686, the fix open(true) gives, and the point that reports and
     * the centre button are checked against.
     */
    static final GeoPoint USER = new GeoPoint(41387400, 2168600);
    /**
     * 900 000 ms; every forecast the timeline produces is a whole number of these, so forecast %
     * QUARTER is 0.
     */
    static final long QUARTER = 15 * 60000L;

    @BeforeClass
    public static void servers() throws Exception {
        // Started once for the class, so received requests pile up across tests; tests count
        // before and after an action instead of checking absolute sizes.
        Servers.start();
    }

    /** From the app's start: the splash and its device login, then the map screen, with or without a fix. */
    static ActivityController<TrafficScreen> open(boolean fix) throws Exception {
        // Clears static preferences and the login flag left by the previous test, and below the
        // analytics lists, so labels() sees only this test's hits.
        Host.reset();
        Tracker.sentHits.clear();
        FlurryAgent.events.clear();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        UserPreferences.setHasLaunched();
        Configuration.setShowDialogLogin(splash, false);
        // 3.6 s of clock and real time, in 72 steps of 50 ms, for the splash to run its start-up
        // steps before the token wait.
        Host.run(3600);
        // Up to 200 × 100 ms = 20 s more, stopping as soon as the login token is stored; nothing
        // fails here if it never arrives.
        for (int i = 0; i < 200 && !CsDataStore.getInstance().hasAuthToken(); i++) Host.run(100);
        // Given after login and before the map screen is built; E6 divided by 1e6 gives 41.3874,
        // 2.1686 in degrees.
        if (fix) Host.fix(USER.getLatitudeE6() / 1e6, USER.getLongitudeE6() / 1e6);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The map screen is started with the splash's own intent, and then gets window focus as a
        // device gives it once shown.
        ActivityController<TrafficScreen> controller = Robolectric.buildActivity(TrafficScreen.class, next).setup()
                .windowFocusChanged(true);
        Host.run(500);
        return controller;
    }

    static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at, and only while still showing, so null means no
        // alert is open now.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void press(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        // 100 ms let the click's handlers run before the caller checks the result.
        Host.run(100);
    }

    static void back(TrafficScreen screen) throws Exception {
        // Calls the screen's key handler directly instead of dispatching through the window, then
        // lets 700 ms run.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.run(700);
    }

    static void drag(View view, float fromX, float toX, float y) {
        // Down, one move halfway, then up, 50 ms apart on the uptime clock, so the gesture looks
        // real-time ordered; e.g. 200 to 40 moves through 120.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** The screen draws its map once, as a device does after each invalidate. */
    static void drawMap(TrafficScreen screen) {
        View map = screen.findViewById(R.id.map_view);
        // The bitmap is the view's size, so the map must already be laid out: createBitmap rejects
        // a width or height of 0.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static String text(TrafficScreen screen, String id) {
        return ((TextView) screen.findViewById(Host.id(id))).getText().toString();
    }

    static List<String> labels() {
        List<String> labels = new ArrayList<String>();
        // Copied under the list's own lock, so a hit added by another thread during the copy
        // cannot disturb the loop.
        synchronized (Tracker.sentHits) {
            for (Map<String, String> hit : Tracker.sentHits) labels.add(hit.get("label"));
        }
        return labels;
    }

    @Test
    public void forecastPanelMovesTheMapToTheChosenTimeAndAsksForItsTiles() throws Exception {
        TrafficScreen screen = open(true).get();
        drawMap(screen);
        screen.findViewById(R.id.traffic).performClick();
        Host.run(600);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.shape_traffic).getVisibility());

        // 160 px to the left; the comments in the next test put 80 px at 10 minutes, so this is
        // about 20 minutes, which snaps to the nearest quarter, 15.
        drag(screen.findViewById(R.id.time_line), 200, 40, 20);
        Host.run(700);
        long forecast = screen.mJalterenMapView.getForecastTime();
        assertEquals(0, forecast % QUARTER);
        // The forecast is a whole quarter of the clock, so it can lie up to 7.5 minutes from now
        // plus 15 minutes; 5 s more allow for the test's own run time.
        assertTrue(Math.abs(forecast - QUARTER - System.currentTimeMillis()) <= QUARTER / 2 + 5000);

        // Counted first because requests from earlier tests are still in the log.
        int before = Servers.received("/TrafficTileService").size();
        drawMap(screen);
        Host.run(1500);
        List<Servers.Request> tiles = Servers.received("/TrafficTileService");
        assertTrue(tiles.size() > before);
        String query = URLDecoder.decode(tiles.get(tiles.size() - 1).query, "UTF-8");
        // Replaces the whole query with its starttime value; without one the query stays whole and
        // the parse below fails.
        String start = query.replaceAll(".*starttime=([^&]*).*", "$1");
        // The tile request must carry the exact forecast in ms, read as an ISO date-time with
        // offset.
        assertEquals(forecast, OffsetDateTime.parse(start).toInstant().toEpochMilli());

        Host.run(5000);
        // With no touch for 5 s the panel hides by itself, while the traffic button keeps its
        // highlight, opaque 0xffffd600.
        assertEquals(View.GONE, screen.findViewById(R.id.shape_traffic).getVisibility());
        assertEquals(0xffffd600, ((Button) screen.findViewById(R.id.traffic)).getCurrentTextColor());
    }

    @Test
    public void timelineSnapsToQuartersWithinTwelveHours() throws Exception {
        TrafficScreen screen = open(true).get();
        screen.findViewById(R.id.traffic).performClick();
        Host.run(600);
        View line = screen.findViewById(R.id.time_line);

        drag(line, 200, 140, 20);          // 7 minutes: back to now
        Host.run(700);
        // A shift of 0 and a forecast of 0 both mean now.
        assertEquals(0, screen.mTimeLine.getShiftPixels());
        assertEquals(0, screen.mJalterenMapView.getForecastTime());

        drag(line, 200, 120, 20);          // 10 minutes: on to the next quarter
        Host.run(700);
        // The value compared is in minutes: one quarter.
        assertEquals(15, screen.mTimeLine.getTimePositionX());

        drag(line, 300, -20000, 20);       // far into the future: twelve hours at most
        Host.run(700);
        // 12 × 60 = 720 minutes, the furthest the line goes however far it is dragged.
        assertEquals(12 * 60, screen.mTimeLine.getTimePositionX());
        long forecast = screen.mJalterenMapView.getForecastTime();
        assertEquals(0, forecast % QUARTER);
        // 48 quarters are twelve hours.
        assertTrue(Math.abs(forecast - 48 * QUARTER - System.currentTimeMillis()) <= QUARTER / 2 + 5000);

        drag(line, 0, 20000, 20);          // into the past: now
        Host.run(700);
        assertEquals(0, screen.mTimeLine.getShiftPixels());
        assertEquals(0, screen.mJalterenMapView.getForecastTime());
    }

    @Test
    public void pastMarkersJustAfterMidnightReadTheEveningBefore() {
        TimeZone zone = TimeZone.getDefault();
        long day = 24 * 60 * 60000;
        // An offset that puts the local clock at 00:05 now: 5 minutes minus the ms since UTC
        // midnight; at 13:00 UTC that is 300 000 − 46 800 000 = −46 500 000, or −12:55.
        TimeZone.setDefault(new SimpleTimeZone((int) (5 * 60000 - System.currentTimeMillis() % day), "00:05"));
        List<String> labels = new ArrayList<String>();
        try {
            TimeLineControlRacc line = new TimeLineControlRacc(RuntimeEnvironment.getApplication());
            line.layout(0, 0, 300, 60);
            // A canvas that records each drawText string instead of drawing, so labels lists the
            // texts in drawing order.
            line.draw(new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                    labels.add(text);
                }
            });
        } finally {
            // The default zone is JVM-wide; restoring it keeps the fake midnight out of later
            // tests.
            TimeZone.setDefault(zone);
        }
        assertEquals(List.of("23:30", "23:45", "00:15"), labels.subList(0, 3));
    }

    @Test
    public void centreButtonTogglesFollowMeAndGoesBackToTheUser() throws Exception {
        TrafficScreen screen = open(true).get();
        Button center = screen.findViewById(R.id.center);
        // With a fix, the screen opens with follow-me on.
        assertEquals(Language.getString("centered", screen), center.getText().toString());

        center.performClick();
        assertFalse(UserPreferences.getFollowMeOnMap());
        assertEquals(Language.getString("center", screen), center.getText().toString());
        assertEquals(0xff000000, center.getCurrentTextColor());

        // The map is moved away first, so the second click has to bring it back.
        screen.mJalterenMapView.getController().setCenter(new GeoPoint(41000000, 2000000));
        center.performClick();
        // Time for the map to move back to the fix.
        Host.run(1500);
        assertTrue(UserPreferences.getFollowMeOnMap());
        assertEquals(Language.getString("centered", screen), center.getText().toString());
        assertEquals(0xffffd600, center.getCurrentTextColor());
        assertEquals(USER, screen.mJalterenMapView.getMapCenter());
        assertNull(alert());
    }

    @Test
    public void withLocationOffTheScreenAsksForTheLocationSettings() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers off before the screen opens; open(false) gives no fix, since Host.fix
        // would turn them back on.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TrafficScreen screen = open(false).get();
        assertEquals(Language.getString("check_gps", screen), message(alert()));
        press(alert(), AlertDialog.BUTTON_NEGATIVE);   // accept: the country from far out
        Host.run(1000);
        // Zoom 8 over 40.4, −3.7 in E6.
        assertEquals(8, screen.mJalterenMapView.getZoomLevel());
        assertEquals(new GeoPoint(40400000, -3700000), screen.mJalterenMapView.getMapCenter());

        screen.findViewById(R.id.center).performClick();
        assertEquals(Language.getString("check_gps", screen), message(alert()));
        // The centre button cannot turn follow-me on while location is off; it prompts again
        // instead.
        assertFalse(UserPreferences.getFollowMeOnMap());
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutAFixTheReportButtonSaysItNeedsTheGps() throws Exception {
        TrafficScreen screen = open(false).get();
        // Without a fix but with location left on, no prompt appears at start or on the centre
        // button.
        assertNull(alert());
        screen.findViewById(R.id.center).performClick();     // follow-me changes, there is nowhere to go
        Host.run(600);
        assertNull(alert());
        screen.findViewById(R.id.report).performClick();
        Host.run(600);
        assertEquals(Language.getString("need_gps", screen), message(alert()));
        // The report panel stays closed when there is no fix.
        assertEquals(View.GONE, screen.findViewById(R.id.shape_report).getVisibility());
    }

    @Test
    public void configurationPanelTogglesAndShowsHelpShareAndLegend() throws Exception {
        TrafficScreen screen = open(true).get();
        screen.findViewById(R.id.configure).performClick();
        Host.run(600);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.shape_configuration).getVisibility());

        // The starting value is read first, so the test holds whatever the preference was.
        boolean awake = UserPreferences.getApplicationStaysOpen();
        screen.findViewById(R.id.layouton).performClick();
        assertEquals(!awake, UserPreferences.getApplicationStaysOpen());
        // The check mark shows when the option is now on: starting off gives VISIBLE.
        assertEquals(awake ? View.INVISIBLE : View.VISIBLE, screen.findViewById(R.id.check_on).getVisibility());

        boolean community = UserPreferences.getShowUGIFlags();
        // Overlay 1 holds the incidents; toggling community flags replaces it with a new overlay,
        // the one the screen keeps in mIncidentItemizedOverlay.
        Object incidents = screen.mJalterenMapView.getOverlays().get(1);
        screen.findViewById(R.id.layoutcommunity).performClick();
        assertEquals(!community, UserPreferences.getShowUGIFlags());
        assertEquals(community ? View.INVISIBLE : View.VISIBLE, screen.findViewById(R.id.check_community).getVisibility());
        assertNotSame(incidents, screen.mJalterenMapView.getOverlays().get(1));
        assertSame(screen.mIncidentItemizedOverlay, screen.mJalterenMapView.getOverlays().get(1));

        screen.findViewById(R.id.help).performClick();
        Host.run(600);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.options_layout).getVisibility());
        ImageView help = screen.findViewById(R.id.help_image);
        // The Spanish help image, the language in use here.
        assertEquals(R.drawable.help_es, shadowOf(help.getDrawable()).getCreatedFromResId());
        back(screen);                                         // Back closes the popup, the panel comes back
        assertEquals(View.GONE, screen.findViewById(R.id.options_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.shape_configuration).getVisibility());

        screen.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Language.getString("share_text", screen), send.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.legend).performClick();
        Host.run(600);
        assertEquals(Language.getString("traffic_red", screen), text(screen, "trafficredtext"));
        // Hits in click order; the two check rows send none, as the exact list shows.
        assertEquals(List.of("configuracion", "configuracion_ayuda", "configuracion_recomendar", "configuracion_leyenda"),
                labels());
    }

    @Test
    public void languageSwitchChangesTheTextsAndReloadsThePointsInThatLanguage() throws Exception {
        TrafficScreen screen = open(true).get();
        // Lets the first points request finish before counting.
        Host.run(2000);
        screen.findViewById(R.id.configure).performClick();
        Host.run(600);
        screen.findViewById(R.id.language).performClick();
        Host.run(600);
        // The button of the language in use is white.
        assertEquals(0xffffffff, ((Button) screen.findViewById(R.id.icon_es)).getCurrentTextColor());
        int before = Servers.received("/ws/pois.php").size();

        screen.findViewById(R.id.icon_ca).performClick();
        // Up to 10 s for a new points request; the suffix "_ca" goes out without its underscore,
        // as "lang=ca".
        Host.until(() -> Servers.received("/ws/pois.php").size() > before);
        assertEquals("_ca", Configuration.getLanguage(screen));
        assertEquals(screen.getString(R.string.centered_ca), text(screen, "center"));
        assertEquals(screen.getString(R.string.configuration_ca), text(screen, "configure"));
        assertEquals(screen.getString(R.string.help_ca), text(screen, "help"));
        assertEquals(screen.getString(R.string.alertas_ca), text(screen, "alertas"));
        List<Servers.Request> pois = Servers.received("/ws/pois.php");
        assertTrue(pois.size() > before);
        assertTrue(pois.get(pois.size() - 1).query.contains("lang=ca"));

        screen.findViewById(R.id.language).performClick();
        Host.run(600);
        assertEquals(0xffffffff, ((Button) screen.findViewById(R.id.icon_ca)).getCurrentTextColor());
        screen.findViewById(R.id.icon_es).performClick();
        Host.run(600);
        assertEquals(screen.getString(R.string.centered_es), text(screen, "center"));
        assertEquals(screen.getString(R.string.alertas_es), text(screen, "alertas"));
    }

    @Test
    public void legacyReportScreenChoicesComeBackToTheMap() throws Exception {
        TrafficScreen screen = open(true).get();
        screen.findViewById(R.id.report).performClick();
        Host.run(600);
        screen.findViewById(R.id.report_other_text).performClick();
        // The same request intent is reused for each report, as the map started it once.
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReportIncidentActivity.class.getName(), request.getComponent().getClassName());

        report(screen, request, com.jalteren.lib.R.string.report_police);
        assertEquals(Language.getString("ThanksForAlerting", screen), ShadowToast.getTextOfLatestToast());
        // The reported police incident sits at the fix, still movable.
        assertTrue(hasMovableReport(screen, "Police"));

        report(screen, request, com.jalteren.lib.R.string.report_accident);
        assertTrue(hasMovableReport(screen, "Accident"));

        int items = screen.mIncidentItemizedOverlay.size();
        report(screen, request, com.jalteren.lib.R.string.report_color_wrong);
        assertEquals(Language.getString("toast_traffic_wrong_thank_you", screen), ShadowToast.getTextOfLatestToast());
        // A wrong-colour report adds no incident to the map, yet leaves the probe data recorder in
        // turbo mode.
        assertEquals(items, screen.mIncidentItemizedOverlay.size());
        assertTrue(PhsRecorder.getInstance().isTurboEnabled());
    }

    /** Opens the report screen as the map asked, clicks the choice, and hands its result back to the map. */
    static void report(TrafficScreen screen, Intent request, int choice) throws Exception {
        ReportIncidentActivity reportScreen = Robolectric.buildActivity(ReportIncidentActivity.class, request).setup().get();
        // Every child of the content view's first child is cast to Button, so the cast throws if
        // the layout holds anything else.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) reportScreen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (button.getText().toString().equals(reportScreen.getString(choice))) button.performClick();
        }
        // Only true when a button with the chosen text was found and clicked.
        assertTrue(reportScreen.isFinishing());
        // Hands the report screen's result code and intent to the map as its activity result, then
        // lets 1.5 s run.
        shadowOf(screen).receiveResult(request, shadowOf(reportScreen).getResultCode(), shadowOf(reportScreen).getResultIntent());
        Host.run(1500);
    }

    static boolean hasMovableReport(TrafficScreen screen, String title) {
        for (int i = 0; i < screen.mIncidentItemizedOverlay.size(); i++) {
            IncidentOverlayItem item = screen.mIncidentItemizedOverlay.getItem(i);
            // Title, movable status and the exact fix point must all match.
            if (item.getStatus() == IncidentOverlayItem.Status.MOVABLE && title.equals(item.getTitle())
                    && USER.equals(item.getPoint())) return true;
        }
        return false;
    }

    @Test
    public void adviceAndRatingAtTheirLaunchAndAcceptOpensTheMarket() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No open(): the map screen starts directly, without splash, login or fix.
        Host.reset();
        Configuration.setAdviceCount(context, 10);
        // With these counters both prompts are due at this start, advice first and the rating
        // after it.
        Configuration.setLaunchCount(context, 2);
        Configuration.setShowDialogLogin(context, false);
        TrafficScreen screen = Robolectric.buildActivity(TrafficScreen.class).setup().get();
        List<String> shown = new ArrayList<String>();
        // Every dialog shown in this test is cast to AlertDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) shown.add(message((AlertDialog) dialog));
        assertEquals(List.of(Language.getString("advice", screen), Language.getString("please_vote", screen)), shown);
        assertFalse(Configuration.getShowAdvice(context));

        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.belsanex.racc", shadowOf(screen).getNextStartedActivity().getDataString());
        assertFalse(Configuration.getShowVote(context));
    }

    @Test
    public void ratingComesBackTenLaunchesLaterUntilAcceptedAndAdviceOnlyOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Host.reset();
        Configuration.setShowDialogLogin(context, false);
        // Advice already off, so only the rating prompt can appear.
        Configuration.setShowAdvice(context, false);
        Configuration.setAdviceCount(context, 20);
        Configuration.setLaunchCount(context, 12);
        Robolectric.buildActivity(TrafficScreen.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        press(alert(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Configuration.getShowVote(context));
        // Declining keeps the rating on; the launch count went from 12 to 13 while the advice
        // count stays at 20.
        assertEquals(13, Configuration.getLaunchCount(context));
        assertEquals(20, Configuration.getAdviceCount(context));

        Robolectric.buildActivity(TrafficScreen.class).setup();
        // The shown-dialog list keeps every dialog of the test, so a size still of 1 means the
        // second start, launch 14, showed none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(14, Configuration.getLaunchCount(context));
    }

    @Test
    public void roadsideAssistanceAsksThenCalls() throws Exception {
        TrafficScreen screen = open(true).get();
        screen.findViewById(R.id.assistence).performClick();
        assertEquals(Language.getString("assistence_icon_out", screen), message(alert()));
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:900 000 001", call.getDataString());
    }

    @Test
    public void backClosesTheCameraThenAsksToExit() throws Exception {
        TrafficScreen screen = open(true).get();
        // As CameraItem's pop-up does when its image is tapped.
        screen.onCameraClicked(new CameraItem(screen, USER, "Gran Via", "Camera", "http://pois.autoclub.example/cam.jpg"),
                Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_layout).getVisibility());
        back(screen);
        assertEquals(View.GONE, screen.findViewById(R.id.camera_layout).getVisibility());
        assertNull(alert());

        back(screen);
        assertEquals(Language.getString("exit_message", screen), message(alert()));
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void losingTheNetworkShowsTheDataDialog() throws Exception {
        TrafficScreen screen = open(true).get();
        // No active network, then the broadcast that reports its loss.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Host.run(200);
        AlertDialog dialog = alert();
        assertEquals(Language.getString("check_data_title", screen), shadowOf(dialog).getTitle().toString());
        assertEquals(Language.getString("check_data", screen), message(dialog));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the phone's data settings and closes the dialog.
        assertEquals("com.android.phone.Settings", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rotationBringsBackTheMapCentreAndTheForecast() throws Exception {
        ActivityController<TrafficScreen> controller = open(true);
        TrafficScreen screen = controller.get();
        View map = screen.findViewById(R.id.map_view);
        // 200 px across the centre; a pan turns follow-me off.
        drag(map, map.getWidth() / 2f + 100, map.getWidth() / 2f - 100, map.getHeight() / 2f);   // pan: follow-me off
        Host.run(600);
        assertFalse(UserPreferences.getFollowMeOnMap());
        GeoPoint centre = screen.mJalterenMapView.getMapCenter();
        assertFalse(USER.equals(centre));
        screen.findViewById(R.id.traffic).performClick();
        Host.run(600);
        drag(screen.findViewById(R.id.time_line), 200, 40, 20);
        Host.run(700);
        assertEquals(15, screen.mTimeLine.getTimePositionX());
        long forecast = screen.mJalterenMapView.getForecastTime();

        // Destroys the screen and builds a new one from its saved state, as a rotation does.
        controller.recreate();
        Host.run(600);
        TrafficScreen rotated = controller.get();
        assertNotSame(screen, rotated);
        assertEquals(centre, rotated.mJalterenMapView.getMapCenter());
        assertEquals(forecast, rotated.mJalterenMapView.getForecastTime());
        assertEquals(15, rotated.mTimeLine.getShiftPixels());  // minutes, made pixels again at the next layout
        // The traffic button stays highlighted while a forecast is set.
        assertEquals(0xffffd600, ((Button) rotated.findViewById(R.id.traffic)).getCurrentTextColor());
    }

    @Test
    public void eachButtonSendsItsAnalyticsEvent() throws Exception {
        TrafficScreen screen = open(true).get();
        screen.findViewById(R.id.center).performClick();
        screen.findViewById(R.id.layers).performClick();
        screen.findViewById(R.id.traffic).performClick();
        screen.findViewById(R.id.report).performClick();
        Host.run(600);
        ((View) screen.findViewById(R.id.incident_report_text).getParent()).performClick();
        Host.run(600);
        screen.findViewById(R.id.report).performClick();
        Host.run(600);
        ((View) screen.findViewById(R.id.radar_report_text).getParent()).performClick();
        screen.findViewById(R.id.configure).performClick();
        screen.findViewById(R.id.assistence).performClick();
        // One label per click, in click order.
        assertEquals(List.of("centrar", "servicios", "prevision", "reportar", "reportar_accidente", "reportar",
                "reportar_radar", "configuracion", "asistencia"), labels());
        // Only the two report choices send Flurry events.
        assertEquals(List.of("Report Accident", "Report Radar"), FlurryAgent.events);
        assertNotNull(Tracker.sentHits.get(0).get("trackingId"));
    }

    @Test
    public void inBarcelonaTheTrafficWebButtonShowsAndOpensTheCitysPage() throws Exception {
        TrafficScreen screen = open(true).get();
        View button = screen.findViewById(R.id.traffic_web);
        // The button shows at the fix USER.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        WebView page = screen.findViewById(R.id.web);
        // The page loaded is the localised city traffic address.
        assertEquals(Language.getString("traffic_barcelona_web", screen), shadowOf(page).getLastLoadedUrl());
    }
}
