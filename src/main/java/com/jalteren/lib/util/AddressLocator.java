/*
 * Resolves an address on an AsyncTask background thread from a place-name string, a Location, a
 * GeoPoint, a pair of Float coordinates or the current position held in Globals, then reports it
 * on the UI thread through one of two callback interfaces. Each getAddress variant calls execute,
 * and doInBackground picks the lookup by the runtime type of the first parameter. Each lookup
 * retries up to five times with a one-second sleep between misses and yields null on an exception.
 * onPostExecute accepts a result only when the first address's locale equals Locale.US and
 * rewrites addresses lacking a thoroughfare. It calls the single-address callback if set,
 * otherwise the list callback; since AsyncTask runs only once, each instance serves one lookup.
 */
package com.jalteren.lib.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.core.TrafficDebug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddressLocator extends AsyncTask<Object, Void, List<Address>> {

    public interface AddressLocatorCallback {
        public void onAddressFound(Address address);
        public void onNoAddressFound();
    }
    
    public interface AddressLocatorListCallback {
        public void onAddressListFound(List<Address> addrs);
        public void onNoAddressFound();
    }
    
    /**
     * Passed as an Integer by getCurrentAddress; doInBackground tests only that the parameter is
     * an Integer, so any Integer value selects the current-position lookup.
     */
    public static final int CURRENT_LOCATION = 1;
    private Geocoder mGeocoder;
    
    class LookupGeoHandler extends Handler {
        
        private Address mLookupGeoAddress = null;
        private boolean mGettingAddress = false;

        @Override
        public void handleMessage(Message msg) {
        }

        public boolean gettingAddress() {
            return (mGettingAddress);
        }

        public boolean hasAddress() {
            return mLookupGeoAddress != null;
        }

        public Address getAddress() {
            return mLookupGeoAddress;
        }
    }

    protected AddressLocatorCallback mAddressLocatorCallback;
    protected AddressLocatorListCallback mAddressLocatorListCallback;
    
    public static final String TAG = "AddressLocatorTask";

    private LookupGeoHandler mLookupGeoHandler = new LookupGeoHandler();

    /**
     * Each constructor sets only one callback. onPostExecute checks the single-address callback
     * first, so calling setLocationCallback on a list-based instance stops the list callback from
     * being reached.
     */
    public AddressLocator(Context context, AddressLocatorCallback callback) {
        mGeocoder = new Geocoder(context);
        mAddressLocatorCallback = callback;
    }
    
    public AddressLocator(Context context, AddressLocatorListCallback callback) {
        mGeocoder = new Geocoder(context);
        mAddressLocatorListCallback = callback;
    }
    
    public AddressLocator setLocationCallback(AddressLocatorCallback callback) {
    	this.mAddressLocatorCallback = callback;
    	return this;
    }

    protected void onPreExecute() { }
    
    public void getAddress(String location) {
        execute(location);
    }
    
    public void getAddress(Location location) {
        execute(location);
    }
    
    public void getAddress(float latitude, float longitude) {
        // Both floats are boxed as Float; doInBackground reads params[0] as latitude and params[1]
        // as longitude.
        execute(latitude, longitude);
    }
    
    public void getCurrentAddress() {
        execute(CURRENT_LOCATION);
    }
    
    @Override
    protected List<Address> doInBackground(Object... params) {
        List<Address> addresses = null;
        Object obj = null;

        // A null parameter array leaves obj null, so no branch matches and null is returned, which
        // onPostExecute reports as no address found.
        if (params != null) {
             obj = params[0];
        }

        if (obj instanceof String) {
            addresses = getAddressFromString((String) obj);
        } else if (obj instanceof Location) {
            // The single-address lookups return null on failure, so this list can hold one null
            // entry, which onPostExecute treats as no address.
            addresses = new ArrayList<Address>();
            addresses.add(getAddressFromLocation((Location) obj));
        } else if (obj instanceof GeoPoint) {
            addresses = new ArrayList<Address>();
            addresses.add(getAddressFromLocation((GeoPoint) obj));
        } else if (obj instanceof Integer) {
            addresses = new ArrayList<Address>();
            addresses.add(getNearestAddress());
        } else if (obj instanceof Float) {
            addresses = new ArrayList<Address>();
            addresses.add(getAddressFromLocation(((Float) params[0]).floatValue(),
                    ((Float) params[1]).floatValue()));
        }

        return addresses;
    }

    private List<Address> getAddressFromString(String s) {
        List<Address> addrs = null;

        s = s.trim();

        // Together with the trim, this turns a multi-line address into a single-line query.
        s = s.replace('\n', ' ');

        try {
            // Get addresses within a box around the current location, widening
            // the box by one degree on each attempt.
            for (int i = 1; i < 6; i++) {
                // The search box grows by one degree per attempt. From current position (40, -75),
                // attempt 1 searches latitude 39 to 41 and longitude -76 to -74, and attempt 5
                // searches 35 to 45 and -80 to -70.
                double latll = Globals.mCurrentLatitude - i;
                double lonll = Globals.mCurrentLongitude - i;

                double lattr = Globals.mCurrentLatitude + i;
                double lontr = Globals.mCurrentLongitude + i;

                TrafficDebug.logVomit("Google rev-geo attempt", i, "for", s);
                // Asks for at most one match inside the box.
                addrs = mGeocoder.getFromLocationName(s, 1, latll, lonll, lattr, lontr);

                // If there are addresses returned, return them. If
                // not, just try again inside the loop.
                if (addrs != null && !addrs.isEmpty()) {
                    return addrs;
                }

                // Pause for a second.
                Thread.sleep(1000);
            }
        } catch (IOException ioex) {
            // An I/O failure ends all remaining attempts at once and the method returns null.
            Log.e(TAG, "Reverse-Geocoding IO Failed", ioex);
        } catch (InterruptedException e) {
            Log.e(TAG, "Reverse-Geocoding Interrupted", e);
        } catch (Exception e) {
            // Any other exception from the geocoder also ends the lookup with null.
            Log.e(TAG, "Reverse-Geocoding Failed", e);
        }
        return null;
    }

    private Address getNearestAddress() {
        // Reads the shared static fields in Globals, so the result depends on whatever position
        // they hold when the task runs.
        return getAddressFromLocation(Globals.mCurrentLatitude, Globals.mCurrentLongitude);
    }

    private Address getAddressFromLocation(GeoPoint point) {
        // Micro-degrees to degrees: 40712800 becomes 40.7128.
        double latitude = (double) (point.getLatitudeE6()) / 1000000;
        double longitude = (double) (point.getLongitudeE6()) / 1000000;

        return getAddressFromLocation(latitude, longitude);
    }

    private Address getAddressFromLocation(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        return getAddressFromLocation(latitude, longitude);
    }

    private Address getAddressFromLocation(double latitude, double longitude) {
        try {
            for (int i = 1; i < 6; i++) {
                // The same coordinates are queried on every attempt; only the one-second sleep
                // separates them. A full miss therefore takes about five seconds plus request
                // time.
                List<Address> addrs = mGeocoder.getFromLocation(latitude, longitude, 1);

                if (addrs != null && !addrs.isEmpty()) {
                    return addrs.get(0);
                }
                Thread.sleep(1000);
            }
        } catch (IOException e) {
            // An IOException stops the retries immediately rather than waiting for the next
            // attempt.
            Log.w(TAG, "Cannot resolve address. GPS or network is down");
        } catch (InterruptedException e) {
            Log.w(TAG, "Thread interrupted");
        }
        return null;
    }

    /**
     * Moves the first address line (plus postal code) to the second line when
     * the address has no thoroughfare.
     */
     private void fixAddressThoroughfare(Address address) {
         
         if (address != null) {
             String thoroughFare = address.getThoroughfare();
             if (thoroughFare == null) {
                 String postalCode = address.getPostalCode();
                 String firstAddr = address.getAddressLine(0);
                 if (postalCode != null) {
                     firstAddr = firstAddr + " " + postalCode;
                 }
                 address.setAddressLine(1, firstAddr);
                 address.setAddressLine(0, "");
             }
         }
    }
     
     @Override
     protected void onPostExecute(List<Address> addressList) {
         
         boolean validAddress = false;
         Address address = null;
         if (addressList != null && !addressList.isEmpty()) {
             address = addressList.get(0);

             if (address != null) {
                 Locale locale = address.getLocale();
                 // Only the first address's locale is checked, and it must equal Locale.US in both
                 // language and country. An address with another locale is rejected, and for the
                 // list callback this one check admits the whole list.
                 if (locale != null && locale.equals(Locale.US)) {
                     validAddress = true;
                 }
             }
         }

         if (validAddress) {
             // The single-address callback wins when both are set; it receives only the first
             // address, adjusted in place.
             if (mAddressLocatorCallback != null && address != null) {
                 fixAddressThoroughfare(address);
                 mAddressLocatorCallback.onAddressFound(address);
             } else if (mAddressLocatorListCallback != null && addressList != null && !addressList.isEmpty()) {
            	 
            	 // Every address in the list is adjusted in place before the list is delivered.
            	 for (Address currentAddress : addressList) {
            		 fixAddressThoroughfare(currentAddress);
            	 }
                 mAddressLocatorListCallback.onAddressListFound(addressList);
             }
         } else {
        	 // When neither callback is set, a missing address produces no call at all.
        	 if (mAddressLocatorCallback != null) {
        		 mAddressLocatorCallback.onNoAddressFound();
        	 } else if (mAddressLocatorListCallback != null) {
        		 mAddressLocatorListCallback.onNoAddressFound();
        	 }
         }
     }
}
