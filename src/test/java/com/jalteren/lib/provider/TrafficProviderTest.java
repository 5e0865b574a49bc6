/*
 * Tests the traffic content provider through ProviderUtils and, for the failure cases, directly
 * through the application's ContentResolver. It covers saved points from insert to delete, route
 * points stored in bulk and read back thinned out, the user-auth rows from which the
 * latest-expiring token is read, and the MIME types and refusals for each URI. A ProviderUtils is
 * made before each test and released after it.
 */
package com.jalteren.lib.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.SQLException;
import android.net.Uri;

import com.jalteren.lib.connectedservices.entities.LocationEntity;
import com.jalteren.lib.connectedservices.entities.RouteEntity;
import com.jalteren.lib.connectedservices.entities.RouteEntity.RoutePoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.HostRunner;

/** The traffic provider (com.jalteren.trafficprovider) as ProviderUtils uses it. */
@RunWith(HostRunner.class)
public class TrafficProviderTest {
    ProviderUtils provider;

    @Before
    public void acquire() {
        provider = new ProviderUtils(RuntimeEnvironment.getApplication());
    }

    @After
    public void release() {
        provider.release();
    }

    @Test
    public void savedPointsAreInsertedReadUpdatedAndDeleted() {
        Uri row = provider.insertSavedPoint(LocationEntity.create(7, "Home", "Carrer de Sants 80", 41.376, 2.137, 0, 0, -1, 123L));
        // The first row gets provider id 1, and its URI is the table URI with that id appended.
        assertEquals("content://com.jalteren.trafficprovider/savedpoints/1", row.toString());
        LocationEntity home = provider.getSavedPoint(7);
        assertEquals("Home", home.mName);
        assertEquals(41.376, home.mLatitude, 1e-9);
        // The entity read back carries the provider row id as well as its own location id 7.
        assertEquals(1, home.getProviderId());
        home.mName = "Casa";
        assertTrue(provider.updateSavedPoint(home));
        assertEquals("Casa", provider.getSavedPoints().get(0).mName);
        // The location-id list holds the entity's id, 7, not the row id.
        assertEquals(List.of(7), provider.getSavedPointLocationIds());
        assertEquals(1, provider.deleteAllSavedPoints());
        assertTrue(provider.getSavedPoints().isEmpty());
        // a saved point needs its location id, point and name
        ContentValues nameless = ProviderUtils.createSavedPointValues(home);
        nameless.remove("name");
        assertThrows(SQLException.class, () -> resolver().insert(SavedPointColumns.CONTENT_URI, nameless));
    }

    @Test
    public void routePointsAreStoredSampledWithTheirEndPointAndDeleted() {
        RouteEntity route = new RouteEntity();
        route.setRouteId(55);
        route.setLocationId(7);
        // 450 points with sequences 0 to 449, each step adding 100 to both E6 coordinates.
        for (int i = 0; i < 450; i++) route.getRoutePoints().add(new RoutePoint(i, 41000000 + i * 100, 2000000 + i * 100));
        assertEquals(450, provider.bulkInsertRoutePoints(route));
        assertTrue(provider.hasRoutePoints(55));
        assertFalse(provider.hasRoutePoints(56));
        // Reading back thins the points. With these arguments every third point is kept, 0, 3, ...
        // 447, which makes 150, and the last point, 449, is added so the route keeps its end,
        // giving 151.
        List<RoutePoint> sampled = provider.getRoutePoints(55, new ArrayList<RoutePoint>(), 0, 200);
        assertEquals(151, sampled.size());
        assertEquals(0, sampled.get(0).sequence);
        assertEquals(447, sampled.get(149).sequence);
        assertEquals(449, sampled.get(150).sequence);
        // Point 449 sits at 41000000 + 449 × 100 = 41044900.
        assertEquals(41044900, sampled.get(150).point.getLatitudeE6());
        // Deleting by route id reports all 450 stored rows.
        assertEquals(450, provider.deleteRoutePoints(55));
        assertFalse(provider.hasRoutePoints(55));
    }

    @Test
    public void theAuthRowWithTheLatestExpiryIsRead() {
        long now = System.currentTimeMillis();
        // The old row expired an hour ago; the new one expires in an hour.
        provider.insertUserAuthData("D1", "old-token", now - 3600000, now - 7200000);
        provider.insertUserAuthData("D1", "new-token", now + 3600000, now);
        // With both rows stored, the token from the row with the later expiry is read.
        assertEquals("new-token", provider.getAuthToken());
        assertFalse(provider.isAuthTokenExpired());
        // Deleting by device id removes both rows, after which no token is found.
        assertEquals(2, resolver().delete(UserAuthColumns.CONTENT_URI, "register_device_id=?", new String[] { "D1" }));
        assertEquals(null, provider.getAuthToken());
    }

    @Test
    public void theProviderServesItsThreeTablesAndRefusesOtherUris() {
        ContentResolver resolver = resolver();
        assertEquals(SavedPointColumns.CONTENT_TYPE, resolver.getType(SavedPointColumns.CONTENT_URI));
        // A URI ending in a row id is typed as a single item, and the bare table URI as a
        // directory.
        assertEquals(SavedPointColumns.CONTENT_ITEM_TYPE, resolver.getType(Uri.withAppendedPath(SavedPointColumns.CONTENT_URI, "3")));
        assertEquals(RoutePointsColumns.CONTENT_TYPE, resolver.getType(RoutePointsColumns.CONTENT_URI));
        assertEquals(UserAuthColumns.CONTENT_TYPE, resolver.getType(UserAuthColumns.CONTENT_URI));
        ContentValues values = new ContentValues();
        values.put("routeid", 1);
        // Route points accept inserts only at the table URI, not at an item URI.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(Uri.withAppendedPath(RoutePointsColumns.CONTENT_URI, "3"), values));
        // Any table outside the three is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.parse("content://com.jalteren.trafficprovider/incidents"), null, null, null, null));
    }

    /**
     * Goes around ProviderUtils to reach the provider the way any client would.
     */
    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
