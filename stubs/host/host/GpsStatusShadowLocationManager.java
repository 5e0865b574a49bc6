// Host adjustment: Robolectric's LocationManager shadow refuses GpsStatus listeners on SDK 35 whatever the
// app's target, while a device allows them for targets up to 30 (this app's). This shadow accepts them.
package host;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class GpsStatusShadowLocationManager extends ShadowLocationManager {
    public final Set<GpsStatus.Listener> gpsListeners = new HashSet<GpsStatus.Listener>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }
}
