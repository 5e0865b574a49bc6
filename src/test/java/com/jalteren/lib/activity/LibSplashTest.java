/*
 * Drives the splash screen under Robolectric against local servers that are started once for the
 * whole class. Before each test, recorded traffic is reset and the device gets a fixed position.
 * Each test then builds the splash activity and advances host time with Host.run or Host.until.
 * Afterwards it checks the gateway requests, the dialogs shown and the activity started. The tests
 * cover a normal login that hands off to the map screen, a device with no network, and a login
 * that fails and then offers retry and cancel.
 */
package com.jalteren.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.belsanex.racc.Host;
import com.jalteren.lib.R;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsDataStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import host.HostRunner;
import server.Servers;
import server.TrafficServer;

/** The library's splash: the network dialog, the device login, the wait for a fix, then the library's map screen. */
@RunWith(HostRunner.class)
public class LibSplashTest {

    @BeforeClass
    public static void servers() throws Exception {
        // The servers start once per class and keep recording requests; each test reads what
        // reached them through Servers.received or Servers.requests.
        Servers.start();
    }

    @Before
    public void reset() throws Exception {
        // This runs before every test, so the exact request counts asserted below refer only to
        // that test's traffic.
        Host.resetTraffic();
        // The map test's coordinates give the splash a position, so its wait for a fix can end
        // during the test.
        Host.fix(LibMapTest.LAT, LibMapTest.LON);
    }

    @Test
    public void logsInThenAtAFixOpensTheMapScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Right after setup nothing has been started yet; the hand-off happens only once host time
        // is advanced.
        assertNull(shadowOf(splash).getNextStartedActivity());
        Host.run(2500);
        // There are exactly two gateway calls, and their order is checked: register first, then
        // auth.
        assertEquals(2, Servers.received("/MobileGateway/").size());
        assertTrue(Servers.received("/MobileGateway/").get(0).query.contains("action=Mobile.Device.Register"));
        assertTrue(Servers.received("/MobileGateway/").get(1).query.contains("action=Mobile.Device.Auth"));
        assertTrue(CsDataStore.getInstance().hasAuthToken());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(JalterenMapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A completed login also clears the first-launch flag.
        assertFalse(UserPreferences.isFirstLaunch());
    }

    @Test
    public void withoutANetworkItShowsTheNetworkDialogAndSendsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the splash.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.run(1500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.error_network_unavailable_title), shadowOf(dialog).getTitle());
        // The assertion is on all recorded requests, not just gateway ones, so no server at all
        // may be contacted while offline.
        assertTrue(Servers.requests.isEmpty());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.run(100);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aFailedLoginOffersRetryOrCancel() throws Exception {
        // A non-zero failLogin makes the test server refuse the login, so the connection-failed
        // dialog appears instead of a hand-off.
        TrafficServer.failLogin = 5;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.error_connection_failed), shadowOf(dialog).getMessage());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Logins are allowed again before Retry is pressed, so the positive button restarts the
        // login, which now reaches the map screen.
        TrafficServer.failLogin = 0;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait uses peek, so the intent stays queued for the getNextStartedActivity call
        // below.
        Host.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(JalterenMapActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        TrafficServer.failLogin = 5;
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
        // The latest dialog is still the first one until the second splash shows its own, so the
        // wait compares against that earlier dialog.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        // The negative button cancels: the splash finishes and starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(100);
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
