/*
 * Turns the device's newest last known location into an Address through the platform Geocoder.
 * findAddress runs the lookup in an AsyncTask and delivers the result to a callback on the main
 * thread. refresh runs the lookup on a plain thread, stores the country and city in the profile,
 * then calls ServerAPI.sendLocation. No location updates are requested, so the result is only as
 * fresh as the last fix the system already holds.
 */
package ru.elvodex.lockfree.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import java.util.List;

import ru.elvodex.lockfree.ui.SwipeApp;

/**
 * Finds the country and city of the device from its last known location.
 */
public class Locator {

    public interface LocatorCallback {
        /**
         * Called on the UI thread, with null when there is no location or no address for it.
         */
        void onGetAddress(Address address);
    }

    /**
     * Each call starts a new task, and the callback may receive null.
     */
    public void findAddress(final LocatorCallback callback) {
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                return getAddress();
            }

            @Override
            protected void onPostExecute(Address address) {
                callback.onGetAddress(address);
            }
        }.execute();
    }

    /**
     * Saves the current country and city in the profile and sends them to the server.
     */
    public static void refresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Address address = getAddress();
                // Without a country nothing is saved or sent, so the previously stored location
                // stays as it was.
                if (address == null || address.getCountryName() == null) {
                    return;
                }
                SharedPrefsAPI.Profile profile = SharedPrefsAPI.getProfileInfo();
                profile.countryName = address.getCountryName();
                // A missing locality is stored as "Unknown", so the saved city is never null.
                profile.cityName = address.getLocality() != null ? address.getLocality() : "Unknown";
                // The profile must be saved before sendLocation runs, since no address is passed
                // to it.
                SharedPrefsAPI.setProfileInfo(profile);
                ServerAPI.sendLocation();
            }
        }).start();
    }

    /**
     * The newest last known location of the enabled providers, through the Geocoder.
     */
    private static Address getAddress() {
        Context context = SwipeApp.getAppContext();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            // Only enabled providers are asked, and the fix with the newest time wins. For
            // example, a network fix at 10:05 beats a GPS fix at 09:50.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            if (last == null) {
                return null;
            }
            // Asks for at most one result. Both callers run this off the main thread, because the
            // Geocoder may block on network I/O.
            List<Address> addresses = new Geocoder(context).getFromLocation(last.getLatitude(), last.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            L.d("myLogs", "locator " + e);
            return null;
        }
    }
}
