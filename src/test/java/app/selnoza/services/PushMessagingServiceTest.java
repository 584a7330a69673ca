/*
 * Hands push intents to PushMessagingService the way the system starts it, then checks what a
 * message or token leaves in the database and what follows. One test follows a message to an open
 * MainActivity that starts a sync; the other checks that a new token is stored and then sent by
 * the next login. startsSync drains Robolectric's started-service queue, so each call sees only
 * what came after the previous one.
 */
package app.selnoza.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.selnoza.R;
import app.selnoza.TestSupport;
import app.selnoza.activities.MainActivity;
import app.selnoza.data.DeviceMessage;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.User;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Push messages and tokens, delivered to PushMessagingService as the push stand-in starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
    @Rule
    public final TestSupport.ServerRule server = new TestSupport.ServerRule();
    private SelnozaDbHelper db;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.freshDb();
    }

    private static void push(Intent intent) throws Exception {
        // setClass aims the intent at the service while keeping its action and extras;
        // runStartedServices then passes it to onStartCommand.
        TestSupport.app().startService(intent.setClass(TestSupport.app(), PushMessagingService.class));
        TestSupport.runStartedServices();
    }

    /**
     * Whether SyncService is among the services started or bound since the last call (Robolectric
     * lists both).
     */
    private static boolean startsSync() {
        boolean sync = false;
        Intent intent;
        while ((intent = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            // Matched by class name because the queue also holds other services.
            sync |= SyncService.class.getName().equals(intent.getComponent().getClassName());
        }
        return sync;
    }

    @Test
    public void messageMarksRecordAndMainActivitySyncs() throws Exception {
        User ana = TestSupport.login("ana", "ana-secret");
        // A first pass clears the user's need-sync flag, so the later sync can only come from the
        // message.
        assertTrue(TestSupport.sync());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipe_container);
        // The spinner starts idle, so its refreshing state at the end is due to the push.
        assertFalse(spinner.isRefreshing());
        startsSync(); // the screen's own bindings

        push(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("id", "push-1")
                .putExtra("user", "u-ana").putExtra("type", "update").putExtra("formType", "visit")
                .putExtra("formDataId", "v-1").putExtra("code", "V-001"));
        // The message is stored as processed and mapped to the local user id; its formDataId is
        // queued for download and the user is flagged for sync.
        DeviceMessage stored = db.getDeviceMessage("push-1", "u-ana");
        assertTrue(stored.isProcessed());
        assertEquals(ana.getId(), stored.getUserId());
        assertEquals(Set.of("v-1"), db.getFormDatasToDownload(ana.getId()));
        assertTrue(db.getCurrentUser().isNeedSync());

        // The broadcast makes the open screen check its user, which now needs a sync.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startsSync());
        assertTrue(spinner.isRefreshing());
    }

    @Test
    public void newTokenIsSentAtNextLogin() throws Exception {
        push(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, "push-token-1"));
        // The token is kept locally before any user signs in.
        assertEquals("push-token-1", db.getFirebaseToken());
        TestSupport.login("ana", "ana-secret");
        // login passes db.getFirebaseToken to Server.login, so the server's device info now holds
        // the token.
        assertEquals("push-token-1", server.get().deviceInfo(db.getDeviceId()).path("firebaseToken").asText());
    }
}
