/*
 * Drives the launch activity through its first-run and later-run paths: each test builds the
 * splash, lets the host clock run, then checks the terms panel and any activity the splash
 * started. The servers start once for the class, and Host.reset runs before each test. The last
 * test also switches the shadow network off and back on, to check that the splash goes on only
 * when it is both online and resumed.
 */
package com.belsanex.racc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.jalteren.lib.UserPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.HostRunner;
import server.Servers;

/** The start: the splash, the terms on first launch, then the map screen. */
@RunWith(HostRunner.class)
public class SplashTest {

    @BeforeClass
    public static void servers() throws Exception {
        Servers.start();
    }

    @Before
    public void reset() throws Exception {
        Host.reset();
    }

    @Test
    public void firstLaunchShowsTermsThenAcceptOpensTheMapScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View terms = splash.findViewById(R.id.layout_welcome_message);
        // Right after setup the terms panel is not yet visible; it appears only once the clock has
        // run 3600 ms.
        assertTrue(terms.getVisibility() != View.VISIBLE);
        Host.run(3600);
        assertEquals(View.VISIBLE, terms.getVisibility());
        // While the terms wait for an answer, the splash has not started any activity.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Accepting starts the map screen and finishes the splash in the same click.
        splash.findViewById(R.id.button_ok_welcome_message).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TrafficScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The fix is given before the map screen is built from the splash's own intent, and 500 ms
        // then let it lay out its map and centre button.
        Host.fix(41.3874, 2.1686);
        TrafficScreen map = Robolectric.buildActivity(TrafficScreen.class, next).setup().get();
        Host.run(500);
        assertNotNull(map.findViewById(R.id.map_view));
        assertTrue(map.findViewById(R.id.center).isShown());
        // Accepting the terms also cleared the first-launch flag.
        assertTrue(!UserPreferences.isFirstLaunch());
    }

    @Test
    public void cancelOnTheTermsFinishes() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.run(3600);
        splash.findViewById(R.id.button_cancel_welcome_message).performClick();
        assertTrue(splash.isFinishing());
        // Cancel finishes the splash without starting any activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void laterLaunchesGoStraightToTheMapScreen() throws Exception {
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Marking the app as launched after setup but before the clock runs is enough to skip the
        // terms, so the splash makes that choice only when its wait ends.
        UserPreferences.setHasLaunched();
        Host.run(3600);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(TrafficScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSplashStartedOfflineGoesOnWhenBackOnlineAndOnlyWhileShown() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The original network info is kept so that the same network can be restored further down;
        // with none active, the splash starts nothing even after the full wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        UserPreferences.setHasLaunched();
        Host.run(3600);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Pausing, resuming and pausing again leaves the splash in the background while online, so
        // the next clock run must still start nothing.
        splash.pause().resume().pause();
        Host.run(3600);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Only after it is resumed again does the next wait open the map screen.
        splash.resume();
        Host.run(3600);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(TrafficScreen.class.getName(), next.getComponent().getClassName());
    }
}
