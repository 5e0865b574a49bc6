/*
 * Tests the probe recorder. Locations passed to record are accepted or refused by the time since
 * the last sample and, in turbo mode, by distance as well. Accepted samples are sent together as
 * one Mobile.Send.PHS request once the send timer's minute passes. Each test signs in and restarts
 * the recorder, then stops it afterwards, so samples and timers do not carry over between tests.
 * The sent helper moves the main looper on by a minute, reads the last gateway request and cuts
 * out its phs parameter.
 */
package com.jalteren.lib.phs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.belsanex.racc.Host;
import com.jalteren.lib.LibHost;
import com.jalteren.lib.UserPreferences;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;
import server.Servers;

/** Probe data: samples the location service hands the recorder, sent to the traffic server every minute. */
@RunWith(HostRunner.class)
public class PhsTest {

    PhsRecorder recorder;

    @BeforeClass
    public static void servers() throws Exception {
        Servers.start();
    }

    @Before
    public void start() throws Exception {
        LibHost.signIn();
        recorder = PhsRecorder.getInstance();
        // Stopping before starting resets a recorder that an earlier test left running.
        recorder.stop();
        recorder.start();   // as the location service does when a screen resumes
    }

    @After
    public void stop() {
        recorder.stop();
    }

    /** A moving fix, as the location service records it (speed, bearing and accuracy). */
    static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(10);
        fix.setBearing(90);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Checked here so that a location refused for its fields fails at once, not later as a
        // missing sample.
        assertTrue(PhsRecorder.isLocationRecordable(fix));
        return fix;
    }

    /** The phs parameter of the last Mobile.Send.PHS, after the send timer's minute. */
    static String sent() {
        // Moves the main looper on by sixty seconds so the send timer fires without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        try {
            Host.run(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        List<Servers.Request> requests = Servers.received("/MobileGateway/");
        // Decoded so the separators and values in the query can be matched as plain text.
        String query = URLDecoder.decode(requests.get(requests.size() - 1).query, StandardCharsets.UTF_8);
        assertTrue(query, query.contains("action=Mobile.Send.PHS")
                && query.contains("anonymousvehicleid=" + UserPreferences.getVehicleId()));
        // Keeps only the phs value: everything between "phs=" and the next & or the end of the
        // query.
        return query.replaceAll(".*[?&]phs=([^&]*).*", "$1");
    }

    @Test
    public void aRecordedFixIsSentAMinuteLater() throws Exception {
        // Waits just past five seconds so the first location is accepted even though the recorder
        // has only just started.
        Thread.sleep(5100);
        assertTrue(recorder.record(fix(41.39, 2.17)));
        assertFalse(recorder.record(fix(41.40, 2.17)));   // under 5 s after the last sample
        String[] sample = sent().split("\\|");
        // One sample has six fields split on |: latitude, longitude, bearing, speed, an unchecked
        // fifth field and accuracy.
        assertEquals(6, sample.length);
        assertEquals("41.39", sample[0]);
        assertEquals("2.17", sample[1]);
        assertEquals("90", sample[2]);
        // Speed is sent in miles per hour: 10 m/s times about 2.237 gives 22.37.
        assertEquals(22.37, Double.parseDouble(sample[3]), 0.01);   // 10 m/s in mph
        assertEquals("5.0", sample[5]);
        // Sending clears the recorded samples.
        assertFalse(recorder.hasRecords());
    }

    @Test
    public void turboSamplesEveryTwoSecondsAndSkipsPointsUnderTenMetresApart() throws Exception {
        recorder.startTurboMode();
        // Waits just past two seconds between locations, the turbo interval, so only distance can
        // refuse a point.
        Thread.sleep(2100);
        assertTrue(recorder.record(fix(41.39, 2.17)));
        Thread.sleep(2100);
        // 0.00004 degrees of latitude at about 111 km per degree is roughly 4.4 m, under the 10 m
        // minimum.
        assertFalse(recorder.record(fix(41.39004, 2.17)));   // about 4 m on
        Thread.sleep(2100);
        // 0.0005 degrees is about 56 m from the last accepted point, so this one is kept.
        assertTrue(recorder.record(fix(41.3905, 2.17)));
        // Samples in one request are separated by commas, in the order they were recorded.
        String[] samples = sent().split(",");
        assertEquals(2, samples.length);
        assertTrue(samples[0].startsWith("41.39|2.17|") && samples[1].startsWith("41.3905|2.17|"));
    }
}
