/*
 * Returns the latest GPS fix as a JSON string and starts GPS updates when asked. It stops them
 * after a while with no requests. The first call registers a listener that ignores its callbacks;
 * keeping updates running is what refreshes getLastKnownLocation. A check posted to the main
 * looper every 4 s counts up and is reset by each getLastLocation. Once the count reaches
 * navStopTimerMaxCnt it unregisters the listener and clears the manager, so the next call starts
 * GPS again.
 */
package com.cyderix.obd.huawei;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

class MtdLocation {
    private final String TAG = "motordataobd.location";
    /**
     * Milliseconds between shutdown checks.
     */
    private final int navStopCheckInterval = 4000;
    private final int navStopTimerMaxCnt = 5;
    /**
     * Reset to 0 by every getLastLocation; counted up by the check task.
     */
    private int navStopTimerCounter;

    private LocationManager locationManager = null;
    private LocationListener locationListener = null;

    private DataService dataService;
    private Handler mUpdateTimeHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run adds 1 and posts itself again, and a run that finds the count at 5 shuts GPS down.
     * From a reset, the ticks take the count 0 to 5 and the sixth tick stops, which is 20 to 24 s
     * after the last request. Because it runs on the main looper, it runs on the same thread as
     * the location callbacks.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (navStopTimerCounter >= navStopTimerMaxCnt) {
                if (locationManager != null) {
                    if (locationListener != null) {
                        locationManager.removeUpdates(locationListener);
                        locationListener = null;
                    }
                    locationManager = null;
                }
            } else {
                navStopTimerCounter++;
                mUpdateTimeHandler.postDelayed(mUpdateTimeTask, navStopCheckInterval);
            }
        }
    };

    public MtdLocation(DataService Service) {
        dataService = Service;
    }

    public String getLastLocation() {
        // The GPS provider needs fine permission, which comes with coarse. Without it, it returns
        // "{}" and does not touch GPS.
        if (ContextCompat.checkSelfPermission(dataService.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(dataService.getApplicationContext(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "{}";
        }

        navStopTimerCounter = 0;

        // A non-null manager means updates and the check task are already running, so nothing is
        // registered or posted twice.
        if (locationManager == null) {
            locationManager = (LocationManager) dataService.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            // Define a listener that responds to location updates
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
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

            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());

            mUpdateTimeHandler.postDelayed(mUpdateTimeTask, navStopCheckInterval);

        }

        JSONObject json = new JSONObject();
        try {
            if (locationManager != null) {
                // May be null before the first fix or after a long stop, and the result is then
                // "{}".
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    json.put("latitude", location.getLatitude());
                    json.put("longitude", location.getLongitude());
                    if (location.hasAltitude()) json.put("altitude", location.getAltitude());
                    // Location speed is in m/s, so 3.6 gives km/h: 10 m/s becomes 36.0.
                    if (location.hasSpeed()) json.put("speed", location.getSpeed() * 3.6);
                }
            }
        } catch (JSONException e) {

        }
        // If put throws (JSONObject rejects NaN or infinite numbers), the keys added before the
        // throw are still returned.
        return json.toString();
    }
}
