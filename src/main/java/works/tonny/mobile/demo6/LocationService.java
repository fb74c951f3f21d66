/*
 * Gets one location and reports it through OnLocationChanged. locate first scans the enabled
 * providers for a recent cached fix. Failing that, it picks network or GPS as Options says,
 * requests updates on the main looper and arms a main-thread timeout, which stops the updates and
 * reports an error. The first fix cancels both the updates and the timeout. deliver then builds a
 * GPS value and, if asked, fills in its address on a pool thread before posting the result back.
 */
package works.tonny.mobile.demo6;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.Log;

/**
 * One-shot location through Android's LocationManager: a last known fix younger than ten minutes,
 * otherwise the first fix of the chosen provider (at most 30 s). With needAddress() the fix also
 * carries the Geocoder's address. Answers arrive on the main thread; onError gets 1 (no enabled
 * provider), 2 (no location permission) or 3 (no fix in time).
 */
public class LocationService {
    /**
     * Ten minutes and thirty seconds, in milliseconds.
     */
    private static final long MAX_AGE = 10 * 60 * 1000L, TIMEOUT = 30 * 1000L;

    public static void locate(Options options) {
        LocationManager manager = (LocationManager) options.context.getSystemService(Context.LOCATION_SERVICE);
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            // A cached fix from any enabled provider counts, whatever the preferred mode; the
            // first one younger than MAX_AGE wins, so a fix taken four minutes ago is reported at
            // once.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && System.currentTimeMillis() - last.getTime() < MAX_AGE) {
                    deliver(options, last, handler);
                    return;
                }
            }
            String first = options.network ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            String second = options.network ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // Falls back to the other provider when the preferred one is off; with both off the
            // result is null.
            String provider = manager.isProviderEnabled(first) ? first : manager.isProviderEnabled(second) ? second : null;
            if (provider == null) {
                options.listener.onError(1);
                return;
            }
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    manager.removeUpdates(this);
                    // Cancels the pending timeout; otherwise onError(3) would follow a fix that
                    // has already been reported.
                    handler.removeCallbacksAndMessages(null);
                    deliver(options, location, handler);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // A minimum time and distance of zero let the first fix come as soon as the provider
            // has one; the callbacks run on the main looper.
            manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            handler.postDelayed(() -> {
                manager.removeUpdates(listener);
                options.listener.onError(3);
            }, TIMEOUT);
        } catch (SecurityException e) {
            Log.error(e);
            options.listener.onError(2);
        }
    }

    /**
     * Hands the fix on; the address lookup may block, so it runs off the main thread.
     */
    private static void deliver(Options options, Location location, Handler handler) {
        GPS gps = new GPS(location.getLatitude(), location.getLongitude());
        // Without an address request, or without a Geocoder backend, the fix goes to the listener
        // directly, on the thread that called deliver.
        if (!options.address || !Geocoder.isPresent()) {
            options.listener.onChanged(gps);
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                // The lookup may do network I/O; it asks for at most one address, in the Chinese
                // locale.
                List<Address> list = new Geocoder(options.context, Locale.CHINA).getFromLocation(gps.latitude, gps.longitude, 1);
                if (list != null && !list.isEmpty()) {
                    Address a = list.get(0);
                    // Prefers the first formatted address line; otherwise it joins the admin area,
                    // locality and thoroughfare, with missing parts as empty strings.
                    gps.address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0)
                            : StringUtils.defaultString(a.getAdminArea()) + StringUtils.defaultString(a.getLocality())
                            + StringUtils.defaultString(a.getThoroughfare());
                }
            } catch (Exception e) {
                Log.error(e);
            }
            handler.post(() -> options.listener.onChanged(gps));
        });
    }

    /**
     * What to locate and whom to tell.
     */
    public static class Options {
        private final Context context;
        private final OnLocationChanged listener;
        private boolean network;
        private boolean address;

        /**
         * Both flags start false, which means GPS first and no address lookup.
         */
        private Options(Context context, OnLocationChanged listener) {
            this.context = context;
            this.listener = listener;
        }

        public static Options buildOptions(Context context, OnLocationChanged listener) {
            return new Options(context, listener);
        }

        /**
         * Prefers the network provider (quick, coarse) to GPS.
         */
        public Options networkMode() {
            network = true;
            return this;
        }

        /**
         * Looks up the fix's address too (GPS.getAddress()).
         */
        public Options needAddress() {
            address = true;
            return this;
        }
    }

    public interface OnLocationChanged {
        void onChanged(GPS gps);

        void onError(int errorCode);
    }

    /**
     * A fix: latitude and longitude in degrees, and the address when it was asked for and found.
     */
    public static class GPS {
        private final double latitude;
        private final double longitude;
        /**
         * Written by the geocoding task before the result is posted; null when the address was not
         * asked for or not found.
         */
        private String address;

        GPS(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getAddress() {
            return address;
        }
    }
}
