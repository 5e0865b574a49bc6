/*
 * Builds the debug activity as if it were the first screen and checks its list: the device rows it
 * shows, which rows take taps, and that tapping the first row hands a plain-text mail of the other
 * rows to a chooser. The test sets the shared position globals to null, so their values are
 * captured when the test instance is made and put back after the test.
 */
package com.jalteren.lib.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belsanex.racc.Host;
import com.jalteren.lib.core.Globals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import host.HostRunner;

/** The debug screen, started directly (its menu stays off as the code sets it). */
@RunWith(HostRunner.class)
public class DebugTest {

    /**
     * Captured when JUnit creates the test instance, before the test changes the globals.
     */
    final Double latitude = Globals.mCurrentLatitude, longitude = Globals.mCurrentLongitude;

    @After
    public void restore() {
        Globals.mCurrentLatitude = latitude;
        Globals.mCurrentLongitude = longitude;
    }

    @Test
    public void rowsShowTheDeviceAndTheFirstMailsTheRest() throws Exception {
        // Resets the host and then sets a position, so the GPS row reads enabled while the
        // coordinate globals stay unknown.
        Host.reset();
        Host.fix(41.39, 2.17);
        // started as the first screen: no library screen has run, so no position is known yet
        Globals.mCurrentLatitude = null;
        Globals.mCurrentLongitude = null;
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        ListView list = (ListView) debug.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        // Eleven rows: the send action, then ten device rows.
        assertEquals(11, rows.getCount());
        assertEquals("Send Debug Data", rows.getItem(0));
        assertEquals("App Version:\nTraffic 1.0", rows.getItem(1));
        assertEquals("GPS Enabled:\nYES", rows.getItem(3));
        // Null globals print as the text "null".
        assertEquals("Current Coords:\nnull, null", rows.getItem(6));
        assertTrue(rows.getView(0, null, list).isEnabled());
        // Only the action row takes taps; information rows such as row 5 are disabled.
        assertFalse(rows.getView(5, null, list).isEnabled());

        list.performItemClick(null, 0, 0);
        // The mail goes out wrapped in a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(debug).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("plain/text", mail.getType());
        assertEquals("debug-reports@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body joins the information rows, each followed by a blank line, and leaves out the
        // action row's label.
        assertTrue(body.contains("App Version:\nTraffic 1.0\n\n") && body.contains("Mem Alloc:"));
        assertFalse(body.contains("Send Debug Data"));

        list.performItemClick(null, 3, 0);
        // Tapping an information row starts nothing.
        assertEquals(null, shadowOf(debug).getNextStartedActivity());
    }
}
