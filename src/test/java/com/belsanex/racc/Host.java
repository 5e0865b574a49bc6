package com.belsanex.racc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;

/** What the device and the world do for the app in tests: the clock, a location fix, the servers. */
public class Host {

    /** Lets the clock and the background threads run for the given milliseconds. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lets the clock and the background threads run until done holds, for up to 10 s. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) run(100);
        Assert.assertTrue("waited 10 s", done.getAsBoolean());
    }

    /** Turns location on and gives the device a fix. */
    public static void fix(double latitude, double longitude) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(location);
    }

    /** Statics survive between tests: forgets the preferences that the last test's application held. */
    public static void reset() throws Exception {
        java.lang.reflect.Field settings = com.jalteren.lib.BasePreferences.class.getDeclaredField("settings");
        settings.setAccessible(true);
        settings.set(null, null);
        SplashActivity.mLoginInProcess = false;
    }

    /** As reset(), and the traffic server starts over: its state, the requests it saw, no re-authorisation pending. */
    public static void resetTraffic() throws Exception {
        reset();
        server.TrafficServer.reset();
        server.Servers.requests.clear();
        com.jalteren.lib.connectedservices.CsBaseOperation.mAuthInProgress = false;
    }

    /** The view of the given id name in the app's resources. */
    public static int id(String name) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
