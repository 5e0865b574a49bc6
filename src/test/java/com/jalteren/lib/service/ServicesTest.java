/*
 * Tests bind the library's notification and location services through their connection classes
 * under Robolectric. system() plays the platform's part: it creates the service and registers its
 * binder, so a bind to that component hands the binder out. The notification test takes one
 * connection through resume, unbind, start and stop. It then checks the notification shown, the
 * About screen its intent opens, and the cleanup when the service is destroyed. The location test
 * registers a permission-guarded receiver and checks that one host GPS fix becomes one broadcast
 * with latitude and longitude extras, and that no broadcast follows after stop and destroy.
 */
package com.jalteren.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.TextView;

import com.belsanex.racc.Host;
import com.jalteren.lib.R;
import com.jalteren.lib.activity.AboutActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import host.HostRunner;

/** The library's services, bound through their connection classes. */
@RunWith(HostRunner.class)
public class ServicesTest {

    final Application app = RuntimeEnvironment.getApplication();

    /** The system's part: the service the connection starts is created, and binding hands out its binder. */
    <S extends Service> ServiceController<S> system(Class<S> type) {
        ServiceController<S> service = Robolectric.buildService(type).create();
        // The binder is registered under the service class's own ComponentName, so only a bind
        // naming that class receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.get().onBind(null));
        return service;
    }

    @Test
    public void theNotificationServiceShowsANotificationThatOpensAbout() throws Exception {
        ServiceController<NotificationService> service = system(NotificationService.class);
        final List<IBinder> binders = new ArrayList<IBinder>();
        final NotificationServiceConnection[] connection = new NotificationServiceConnection[1];
        // The callback records the connection's binder when it fires. The one-element array lets
        // the lambda reach the connection it is passed to.
        connection[0] = new NotificationServiceConnection(app, () -> binders.add(connection[0].getServiceBinder()));

        // resuming binds only to a service the system lists as running, found by its own class
        connection[0].resume();
        Host.run(100);
        // No services are listed as running yet, so resume binds nothing and the binder stays
        // null.
        assertNull(connection[0].getServiceBinder());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotificationService.class);
        // Listing NotificationService as a running service is what lets the second resume bind.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        connection[0].resume();
        Host.run(100);
        // assertSame requires exactly the binder that system() registered, not merely an equal
        // one.
        assertSame(service.get().onBind(null), connection[0].getServiceBinder());
        connection[0].unbind();

        // start, unlike resume, starts the service as well as binding it, so the next started
        // service must name NotificationService.
        connection[0].start();
        Host.run(100);
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(service.get().onBind(null), connection[0].getServiceBinder());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // Sending the notification's content intent opens AboutActivity, which is read back as the
        // next started activity.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("1.0", ((TextView) screen.findViewById(R.id.TextViewVersion)).getText().toString());

        connection[0].stop();
        // stop clears the binder at once, with no Host.run, and stops the service.
        assertNull(connection[0].getServiceBinder());
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service removes its one notification and shows the toast Local service
        // stopped.
        service.destroy();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("Local service stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLocationServiceBroadcastsFixesUntilStopped() throws Exception {
        ServiceController<LocationDataService> service = system(LocationDataService.class);
        // The callback is null here because this test reads the binder directly.
        LocationServiceConnection connection = new LocationServiceConnection(app, null);
        final List<Intent> fixes = new ArrayList<Intent>();
        // The receiver takes the action named by location_id_broadcast_extra, and only from
        // senders holding broadcast_permission.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fixes.add(intent);
            }
        }, new IntentFilter(app.getString(R.string.location_id_broadcast_extra)), app.getString(R.string.broadcast_permission), null);
        connection.start();
        Host.run(100);
        assertNotNull(connection.getServiceBinder());

        // One fix must arrive as exactly one broadcast carrying the same coordinates, within 1e-9.
        Host.fix(41.39, 2.17);
        Host.run(300);
        assertEquals(1, fixes.size());
        assertEquals(41.39, fixes.get(0).getDoubleExtra(app.getString(R.string.location_lat_broadcast_extra), 0), 1e-9);
        assertEquals(2.17, fixes.get(0).getDoubleExtra(app.getString(R.string.location_long_broadcast_extra), 0), 1e-9);

        connection.stop();
        service.destroy();
        // A fix after stop and destroy must produce no broadcast, so the count stays at 1.
        Host.fix(41.40, 2.18);
        Host.run(300);
        assertEquals(1, fixes.size());
    }
}
