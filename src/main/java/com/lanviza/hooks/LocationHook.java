package com.lanviza.hooks;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.events.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Locations: the ones the app passes in and, on each run, the last one the system knows.
 */
public class LocationHook extends Hook {

    private final LocationManager locationManager;
    private Location pending;

    public LocationHook(EventManager events, LocationManager locationManager) {
        super(events, 17);
        this.locationManager = locationManager;
    }

    /**
     * Overwrites any location not yet reported, so only the latest one before a run is sent.
     */
    public synchronized void onLocationUpdate(Location location) {
        pending = location;
    }

    @Override
    public void run() {
        try {
            // The passive provider requests no new fix. It returns the last fix the system has,
            // possibly null.
            Location known = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            synchronized (this) {
                // The system location replaces a pending one only if its fix time is later.
                if (known != null && (pending == null || known.getTime() > pending.getTime())) {
                    pending = known;
                }
            }
        } catch (SecurityException e) {
            // no location permission: only passed-in locations are recorded
        }
        // Runs outside the try, so passed-in locations are still sent when the lookup throws.
        flush();
    }

    /**
     * Pending is cleared once sent. The same system location found on a later run adds no event,
     * because report drops equal samples.
     */
    public synchronized void flush() {
        if (pending != null) {
            Map m = new HashMap(4);
            m.put("lat", pending.getLatitude());
            m.put("lon", pending.getLongitude());
            m.put("accuracy", pending.getAccuracy());
            m.put("time", pending.getTime());
            pending = null;
            report(m);
        }
    }
}
