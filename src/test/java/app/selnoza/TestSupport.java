package app.selnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.User;
import app.selnoza.services.LocationUpdatesService;
import app.selnoza.services.SyncService;
import app.selnoza.utils.Results;
import app.selnoza.utils.Server;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.ServerReplacement;

/**
 * What the tests share: the server replacement, a fresh database per test, and the part of the
 * device that Robolectric leaves to the test (binding the app's services and running the ones it
 * starts).
 */
public final class TestSupport {
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a fresh server replacement on a free port and points the auth and heartbeat hosts at it.
     */
    public static ServerReplacement startServer() throws Exception {
        ServerReplacement server = new ServerReplacement();
        String url = server.start(0);
        Server.AUTH_HOST = url;
        Server.HEARTBEAT_HOST = url;
        return server;
    }

    /**
     * A test's server replacement, as a rule: started before the test's setUp and stopped after its
     * tearDown.
     */
    public static final class ServerRule extends ExternalResource {
        private ServerReplacement server;

        @Override
        protected void before() throws Exception {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }

        public ServerReplacement get() {
            return server;
        }
    }

    /**
     * The database helper is a singleton that outlives Robolectric's application; each test gets
     * its own.
     */
    public static SelnozaDbHelper freshDb() throws Exception {
        Field instance = SelnozaDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        services.clear();
        bindLocalServices();
        return SelnozaDbHelper.getInstance(app());
    }

    /**
     * Robolectric hands a bound service a null binder unless one is registered: the app's screens
     * bind SyncService and LocationUpdatesService, so each gets its real binder.
     */
    private static void bindLocalServices() {
        for (Class<? extends Service> type : new Class[]{SyncService.class, LocationUpdatesService.class}) {
            Intent intent = new Intent(app(), type);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app(), type), service(type).onBind(intent));
        }
    }

    /**
     * The one instance of a service, created as the system would on first use.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /**
     * Runs every service the app has started since the last call, as the system would.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(type).onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Lets background work and the main looper run until the condition holds (at most 20 s).
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /**
     * Starts SyncService as MainActivity does, waits for the pass to end and returns the result
     * that it broadcasts.
     */
    public static boolean sync() throws Exception {
        Boolean[] result = new Boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent.getBooleanExtra(SyncService.EXTRA_SYNC_RESULT, false);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app());
        broadcasts.registerReceiver(receiver, new IntentFilter(SyncService.ACTION_BROADCAST));
        app().startService(new Intent(app(), SyncService.class));
        runStartedServices();
        idleUntil(() -> result[0] != null);
        broadcasts.unregisterReceiver(receiver);
        return result[0];
    }

    /**
     * Signs a seeded user in as EditUserFragment does, making it the current user.
     */
    public static User login(String username, String password) {
        SelnozaDbHelper db = SelnozaDbHelper.getInstance(app());
        Results.Login login = Server.login(username, password, db.getFirebaseToken());
        assertEquals(Server.ErrorType.NO_ERRORS, login.getError());
        assertNotEquals(-1, db.addUserFromLogin(login.getUserInfo()));
        return db.getCurrentUser();
    }
}
