package app.selnoza.services;

import android.Manifest;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.selnoza.data.GeoLocation;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.utils.LocationUtils;
import app.selnoza.utils.Server;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound service that records the device's location while any EseaActivity keeps it bound. Each fix
 * from the platform's GPS and network providers is stored in geolocations, then the stored fixes
 * are sent to the heartbeat server and deleted once it accepts them; a failed send keeps them for
 * the next fix. Database and network work runs on one background thread, in order.
 */
public class LocationUpdatesService extends Service {

    private static final String TAG = "LocationUpdatesService";

    /**
     * Shortest time between two fixes of one provider.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 60000;

    private final IBinder binder = new LocalBinder();
    private LocationManager locationManager;
    private ExecutorService executor;
    private boolean updating = false;

    /**
     * Gives clients in this process the service itself.
     */
    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        // Abstract before API 30.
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

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (updating) {
            locationManager.removeUpdates(listener);
            updating = false;
        }
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Records that updates are wanted (LocationUtils) and starts them once. Without the location
     * permission nothing starts: MainActivity asks for it while the flag is set and calls this
     * again when it is granted.
     */
    public void requestLocationUpdates() {
        LocationUtils.setRequestingLocationUpdates(this, true);
        if (updating) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "No location permission yet");
            return;
        }
        List<String> providers = locationManager.getAllProviders();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_IN_MILLISECONDS,
                        0, listener, Looper.getMainLooper());
                updating = true;
            }
        }
    }

    private void onNewLocation(Location location) {
        final GeoLocation geoLocation = new GeoLocation(location.getLatitude(),
                location.getLongitude(), location.getAccuracy(), location.getTime());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SelnozaDbHelper.getInstance(getApplicationContext()).insertGeoLocation(geoLocation);
                sendStoredLocations();
            }
        });
    }

    /**
     * Sends one batch of stored fixes as the heartbeat payload, each fix a JSON object with the
     * columns it is stored with. The device id comes with the first login; until then fixes wait.
     */
    private void sendStoredLocations() {
        SelnozaDbHelper db = SelnozaDbHelper.getInstance(getApplicationContext());
        String devId = db.getDeviceId();
        List<GeoLocation> locations = db.getGeoLocations();
        if (devId == null || devId.isEmpty() || locations.isEmpty()) {
            return;
        }
        JSONArray payload = new JSONArray();
        try {
            for (GeoLocation geoLocation : locations) {
                ContentValues values = geoLocation.toContentValues();
                JSONObject fix = new JSONObject();
                for (String key : values.keySet()) {
                    fix.put(key, values.get(key));
                }
                payload.put(fix);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Invalid location", e);
            return;
        }
        if (Server.sendHeartbeat(devId, payload).getError() == Server.ErrorType.NO_ERRORS) {
            db.deleteGeoLocations(locations);
        } else {
            Log.w(TAG, "Heartbeat failed, " + locations.size() + " locations kept");
        }
    }
}
