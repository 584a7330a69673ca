/*
 * Launch tests for MainActivity under Robolectric, each run against the server rule and a new
 * database. With no user logged in, the activity hands off to UsersActivity. After a login and a
 * sync, the drawer header shows the username, the planning counter shows the planned records and
 * the record list is not empty.
 */
package app.selnoza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import app.selnoza.R;
import app.selnoza.TestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: MainActivity as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit applies this public rule around every test, so the server it holds is in place for the
     * login and sync calls below.
     */
    @Rule
    public final TestSupport.ServerRule server = new TestSupport.ServerRule();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDb();
    }

    @Test
    public void withoutUserOpensUsers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs the activity through create, start, resume and visible, so any activity
        // started during start-up is already queued on the shadow; the first one queued must be
        // the users screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsersActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void syncedUserSeesDrawerCountersAndRecords() throws Exception {
        TestSupport.login("ana", "ana-secret");
        TestSupport.sync();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> true);

        NavigationView nav = activity.findViewById(R.id.nav_view);
        TextView session = nav.getHeaderView(0).findViewById(R.id.session_username);
        assertEquals("ana", session.getText().toString());
        TextView planning = (TextView) nav.getMenu().findItem(R.id.nav_planning).getActionView();
        // The planning entry's counter is the TextView set as its menu item's action view; the
        // synced data must give two planned records.
        assertEquals("2", planning.getText().toString());
        ListView list = activity.findViewById(android.R.id.list);
        assertTrue(list.getAdapter().getCount() > 0);
    }
}
