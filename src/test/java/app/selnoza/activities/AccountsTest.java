/*
 * Tests account handling by driving the screens as a user would: typing into fields, clicking, and
 * playing back the Google sign-in result. Then they check the database and whether the screen
 * finished. Each test gets a fresh database and a running server replacement, and reaches each
 * screen from the intent the previous one started. Work in the background is waited for with
 * idleUntil, which runs the main looper until a condition holds or 20 s pass. The logins used here
 * are ones the tests expect the server replacement to accept or refuse.
 */
package app.selnoza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.navigation.NavigationView;

import app.selnoza.R;
import app.selnoza.TestSupport;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.User;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Accounts: adding one by password or Google sign-in, the accounts list, switching, editing and
 * logging out, each reached from MainActivity as the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The rule starts the server before setUp, so freshDb and every login in the test already
     * reach it, and it stops the server after the test.
     */
    @Rule
    public final TestSupport.ServerRule server = new TestSupport.ServerRule();
    private SelnozaDbHelper db;

    @Before
    public void setUp() throws Exception {
        // With a fresh database there is no current user, so MainActivity opens the accounts list
        // on start; addAccountScreen relies on this.
        db = TestSupport.freshDb();
    }

    /**
     * Opens the screen that the given one started last, with the intent it was started with.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks that the expected screen was opened before building it, and the same intent is
        // passed so its extras reach the new screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The add-account screen, reached as a first start reaches it: MainActivity opens the
     * accounts list, whose add option opens EditUserActivity.
     */
    private static EditUserActivity addAccountScreen() {
        UsersActivity users = next(Robolectric.buildActivity(MainActivity.class).setup().get(), UsersActivity.class);
        shadowOf(users).clickMenuItem(1); // the add option, its only menu item
        return next(users, EditUserActivity.class);
    }

    private static void login(Activity screen, String username, String password) {
        ((EditText) screen.findViewById(R.id.username)).setText(username);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.login).performClick();
    }

    @Test
    public void passwordLoginAddsCurrentUserThatNeedsSync() throws Exception {
        EditUserActivity screen = addAccountScreen();
        login(screen, "ana", "ana-secret");
        // The screen finishes only after the login task has stored the user.
        TestSupport.idleUntil(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        User ana = db.getCurrentUser();
        assertEquals("ana", ana.getUsername());
        assertTrue(ana.isNeedSync());
        assertFalse(ana.isGoogle());
    }

    @Test
    public void loginEndingAfterRotationLeavesTheNewScreenOpen() throws Exception {
        // AsyncTasks are held in this executor and do not run until runAll, so the login can be
        // made to end after the screen is rebuilt.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        UsersActivity users = next(Robolectric.buildActivity(MainActivity.class).setup().get(), UsersActivity.class);
        shadowOf(users).clickMenuItem(1);
        ActivityController<EditUserActivity> screen =
                Robolectric.buildActivity(EditUserActivity.class, shadowOf(users).getNextStartedActivity()).setup();
        login(screen.get(), "ana", "ana-secret");
        // Destroys the screen and builds a new instance, as a rotation does.
        screen.recreate();
        tasks.runAll();
        // The condition is already true, so this runs the main looper once to deliver what the
        // finished task posted.
        TestSupport.idleUntil(() -> true);

        assertEquals("ana", db.getCurrentUser().getUsername());
        // The user is stored, yet the new instance stays open: the end of a task started by the
        // old instance does not finish it.
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void emptyFieldOrWrongPasswordSignsNobodyIn() throws Exception {
        EditUserActivity screen = addAccountScreen();
        EditText username = screen.findViewById(R.id.username);
        EditText password = screen.findViewById(R.id.password);
        View progress = screen.findViewById(R.id.login_progress);

        login(screen, "", "ana-secret");
        // Only the empty field gets the required-field error; the other field's error stays null.
        assertEquals(screen.getString(R.string.error_field_required), username.getError().toString());
        assertNull(password.getError());
        login(screen, "ana", "");
        assertEquals(screen.getString(R.string.error_field_required), password.getError().toString());
        assertNull(username.getError());
        // Nothing was sent: the form never gave way to the progress view.
        assertEquals(View.GONE, progress.getVisibility());

        // A wrong password does reach the server: the progress view shows and then goes away, and
        // the form is shown again.
        login(screen, "ana", "wrong");
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_form).getVisibility());
        assertFalse(screen.isFinishing());
        assertNull(db.getCurrentUser());
    }

    /**
     * Plays the user's pick in the Google sign-in screen that the button opens.
     */
    private static void googleSignIn(EditUserActivity screen, String idToken) {
        screen.findViewById(R.id.sign_in_button).performClick();
        // The sign-in intent that the button started is taken and answered with a result carrying
        // an email and the given id token, as the chooser would return it.
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "field@example.com")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken));
    }

    @Test
    public void googleSignInAddsEveryUserTheServerNames() throws Exception {
        EditUserActivity screen = addAccountScreen();
        googleSignIn(screen, "google-id-token-demo");
        TestSupport.idleUntil(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        try (Cursor users = db.getAllUsers()) {
            // The token names two users on the server replacement; both are added, ana marked as a
            // Google account and ben left current.
            assertEquals(2, users.getCount());
        }
        assertTrue(db.findUserById(db.getUserIdFromUsername("ana")).isGoogle());
        assertEquals("ben", db.getCurrentUser().getUsername());
    }

    @Test
    public void unknownGoogleTokenSignsNobodyIn() throws Exception {
        EditUserActivity screen = addAccountScreen();
        googleSignIn(screen, "unknown-token");
        View progress = screen.findViewById(R.id.login_progress);
        TestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);

        assertFalse(screen.isFinishing());
        assertNull(db.getCurrentUser());
    }

    @Test
    public void accountsListSwitchesEditsAndLogsOut() throws Exception {
        // ana is synced while she is the current user, then ben signs in and becomes current, as
        // the header shows.
        User ana = TestSupport.login("ana", "ana-secret");
        TestSupport.sync();
        TestSupport.login("ben", "ben-secret");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView nav = main.get().findViewById(R.id.nav_view);
        TextView session = nav.getHeaderView(0).findViewById(R.id.session_username);
        assertEquals("ben", session.getText().toString());

        UsersActivity users = openUsers(main, session);
        ListView list = (ListView) ((ViewGroup) users.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount());
        // The current user is listed first.
        assertEquals("ben", username(list, 0));

        // Row 1 is ana; clicking it switches to her and finishes the list.
        shadowOf(list).performItemClick(1);
        assertTrue(users.isFinishing());
        // MainActivity comes back to the front with the new intent, as a singleTop activity does.
        main.restart().newIntent(shadowOf(users).getNextStartedActivity()).resume();
        assertEquals("ana", db.getCurrentUser().getUsername());
        assertEquals("ana", session.getText().toString());

        users = openUsers(main, session);
        list = (ListView) ((ViewGroup) users.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("ana", username(list, 0));
        // The long-click listener is called directly, with no row view, to open the edit screen of
        // the user in row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        EditUserActivity edit = next(users, EditUserActivity.class);
        assertEquals("ana", ((EditText) edit.findViewById(R.id.username)).getText().toString());
        edit.findViewById(R.id.logout).performClick();
        TestSupport.idleUntil(edit::isFinishing);

        // Logging out removes the user together with her stored form data and form type cache.
        assertNull(db.findUserById(ana.getId()));
        assertTrue(db.getAllFormDatas(ana.getId()).isEmpty());
        assertTrue(db.getFormTypeCache(ana.getId()).isEmpty());
    }

    private static UsersActivity openUsers(ActivityController<MainActivity> main, TextView session) {
        session.performClick();
        // The main screen is paused and stopped as it would be behind the accounts list, so the
        // later restart follows a valid lifecycle.
        main.pause().stop();
        return next(main.get(), UsersActivity.class);
    }

    private static String username(ListView list, int position) {
        // The list's items are Cursors already moved to the row at that position.
        Cursor row = (Cursor) list.getItemAtPosition(position);
        return row.getString(row.getColumnIndexOrThrow("username"));
    }
}
