// Host adjustment: the device's geocoder service. Robolectric's own answers forward lookups on SDK 35 with
// nothing (the call waits for a service that is not there); this one answers from the places the host knows.
package host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Geocoder.class)
public class HostGeocoder {
    /** The places the host's geocoder knows, each with its lines, locality and point. */
    public static final List<Address> places = new CopyOnWriteArrayList<Address>();

    @RealObject
    private Geocoder geocoder;

    /** A known place of the given lines (the last names the locality), at a point. */
    public static void place(double latitude, double longitude, String... lines) {
        places.add(address(Locale.ROOT, latitude, longitude, lines));
    }

    private static Address address(Locale locale, double latitude, double longitude, String... lines) {
        Address address = new Address(locale);
        for (int i = 0; i < lines.length; i++) address.setAddressLine(i, lines[i]);
        address.setThoroughfare(lines[0]);
        address.setLocality(lines[lines.length - 1]);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** A known place as the platform answers it: in the locale of the geocoder that asks. */
    private Address answer(Address place) {
        String[] lines = new String[place.getMaxAddressLineIndex() + 1];
        for (int i = 0; i < lines.length; i++) lines[i] = place.getAddressLine(i);
        return address(ReflectionHelpers.getField(geocoder, "mLocale"), place.getLatitude(), place.getLongitude(), lines);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** Known places in the box (none given: anywhere) whose lines hold every word of the name. */
    @Implementation
    protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
            double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        boolean anywhere = lowerLeftLatitude == 0 && lowerLeftLongitude == 0 && upperRightLatitude == 0 && upperRightLongitude == 0;
        List<Address> found = new ArrayList<Address>();
        for (Address place : places) {
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i <= place.getMaxAddressLineIndex(); i++) lines.append(place.getAddressLine(i)).append(' ');
            boolean matches = anywhere || (place.getLatitude() >= lowerLeftLatitude && place.getLatitude() <= upperRightLatitude
                    && place.getLongitude() >= lowerLeftLongitude && place.getLongitude() <= upperRightLongitude);
            String text = lines.toString().toLowerCase(Locale.ROOT);
            for (String word : name.toLowerCase(Locale.ROOT).split("[\\s,]+")) matches &= text.contains(word);
            if (matches && found.size() < maxResults) found.add(answer(place));
        }
        listener.onGeocode(found);
    }

    /** The known places nearest the point, within 500 m. */
    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<Address>();
        float[] metres = new float[1];
        for (Address place : places) {
            Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), metres);
            if (metres[0] <= 500) found.add(answer(place));
        }
        found.sort((a, b) -> Double.compare(Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude),
                Math.hypot(b.getLatitude() - latitude, b.getLongitude() - longitude)));
        listener.onGeocode(found.subList(0, Math.min(maxResults, found.size())));
    }
}
