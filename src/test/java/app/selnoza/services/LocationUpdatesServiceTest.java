/*
 * Checks that location fixes reach the server replacement's heartbeat host. Each test signs a
 * seeded user in against a fresh database, feeds GPS fixes through Robolectric's LocationManager
 * shadow, then waits until the heartbeat shows on the server and the local fix table has emptied.
 * The first test drives MainActivity's permission flow before any fix is sent. The second points
 * the heartbeat host at a failing path and back, so a stored fix must survive one failed send.
 * ServerRule starts the server before setUp runs, so login already reaches it.
 */
package app.selnoza.services;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.selnoza.TestSupport;
import app.selnoza.activities.MainActivity;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.utils.LocationUtils;
import app.selnoza.utils.Server;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Location tracking: LocationUpdatesService, bound as the app's screens bind it, stores fixes and
 * sends them to the heartbeat host of the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesServiceTest {
    @Rule
    public final TestSupport.ServerRule server = new TestSupport.ServerRule();
    private SelnozaDbHelper db;
    /**
     * Heartbeats are looked up on the server by this device id, read once the user is signed in.
     */
    private String device;

    @Before
    public void setUp() throws Exception {
        // freshDb must run first: it drops the singleton helper and registers the service binders
        // that the screens bind later.
        db = TestSupport.freshDb();
        TestSupport.login("ana", "ana-secret");
        device = db.getDeviceId();
    }

    /**
     * A GPS fix delivered by the platform, a minute and more after the one before.
     */
    private static void fix(double latitude, long minute) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2.17);
        location.setAccuracy(5);
        // Minute n sets both wall and elapsed time to n × 61 000 ms, e.g. minute 2 gives 122 000
        // ms, so consecutive fixes are over a minute apart.
        location.setTime(minute * 61_000);
        location.setElapsedRealtimeNanos(minute * 61_000_000_000L);
        LocationManager manager = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Idling the main looper lets the simulated fix reach listeners that run on it before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The heartbeats the server holds once the app has deleted what it sent.
     */
    private JsonNode sent(int beats) throws InterruptedException {
        // The server count is awaited before the local table empties, because deletion follows the
        // send; the last heartbeat's payload is an indexed list of fixes.
        TestSupport.idleUntil(() -> server.get().heartbeats(device).size() == beats);
        TestSupport.idleUntil(() -> db.getGeoLocations().isEmpty());
        return server.get().heartbeats(device).get(beats - 1).get("payload");
    }

    @Test
    public void mainActivityAsksPermissionThenFixesReachHeartbeatHost() throws Exception {
        // Binding asks for updates: without the permission only the wish is kept.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The wish to track is stored even though no permission has been granted yet.
        assertTrue(LocationUtils.requestingLocationUpdates(TestSupport.app()));

        // The next start asks for it; a refusal offers the app's own settings page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar's action opens the app's details screen, whose data URI names this package.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("package:app.selnoza", shadowOf(activity).getNextStartedActivity().getDataString());

        // The grant is made on the shadow application first, since a result callback alone does
        // not change what permission checks return.
        shadowOf(TestSupport.app()).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED});
        // The grant can come back to a screen whose service is not connected yet, as after a rotation.
        Robolectric.buildActivity(MainActivity.class).create().start().get().onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        // Only after both grants does a fix go out; the payload must hold just this one, with the
        // accuracy set in fix.
        fix(41.38, 1);
        JsonNode payload = sent(1);
        assertEquals(1, payload.size());
        assertEquals(41.38, payload.get(0).get("latitude").asDouble(), 1e-9);
        assertEquals(5, payload.get(0).get("accuracy").asDouble(), 1e-9);
    }

    @Test
    public void failedSendKeepsFixesForTheNextOne() throws Exception {
        // Here the service is driven directly, not through a screen: the permission first, then a
        // request on the single instance that TestSupport keeps.
        shadowOf(TestSupport.app()).grantPermissions(ACCESS_FINE_LOCATION);
        TestSupport.service(LocationUpdatesService.class).requestLocationUpdates();
        String host = Server.HEARTBEAT_HOST;
        // Appending /down makes the heartbeat fail; the original host is saved so it can be
        // restored.
        Server.HEARTBEAT_HOST = host + "/down";
        fix(41.38, 1);
        // The failure is detected through the service's logged message instead of a fixed wait.
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("LocationUpdatesService").stream()
                .anyMatch(log -> log.msg.startsWith("Heartbeat failed")));
        // The unsent fix stays stored after the failure.
        assertEquals(1, db.getGeoLocations().size());

        Server.HEARTBEAT_HOST = host;
        fix(41.39, 2);
        // The next successful heartbeat carries both the kept fix and the new one in a single
        // payload.
        assertEquals(2, sent(1).size());
    }
}
