/*
 * Drives MainActivity under Robolectric as the launcher would, against the server rule and a new
 * database for each test. The start helper discards services bound in onStart, tapDrawer taps
 * drawer rows by scrolling the navigation RecyclerView, and pull fires the swipe layout's refresh
 * listener by reflection. assertSyncStarted and awaitSyncEnd capture the sync pattern: a queued
 * SyncService, a spinning SwipeRefreshLayout and a drawer locked closed, then unlocked with
 * counters reloaded. The other tests cover filtering by drawer entry and by search, planning day
 * headers, the zipped debug dump written through MediaStore, and the support entry.
 */
package app.selnoza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;

import app.selnoza.R;
import app.selnoza.TestSupport;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.services.DebugDumpService;
import app.selnoza.services.SyncService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity's own jobs, from its start: sync from the screen, the drawer's lists with their
 * counters, search, planning, the debug dump and the support entry.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final TestSupport.ServerRule server = new TestSupport.ServerRule();
    /**
     * Database helper that tests read to check user flags after the screen acts.
     */
    private SelnozaDbHelper db;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a new database, so counters such as 3 and 2 come only from the
        // sync that the test runs.
        db = TestSupport.freshDb();
    }

    /**
     * MainActivity as the app starts it, for ana with her data synced.
     */
    private static MainActivity syncedMain() throws Exception {
        TestSupport.login("ana", "ana-secret");
        // The assertion stops the test here if the sync fails, instead of failing later on a
        // counter.
        assertTrue(TestSupport.sync());
        return start();
    }

    /**
     * MainActivity as the app starts it. Robolectric lists the services that onStart binds with the
     * started ones: they are left out, so that only what the screen starts remains.
     */
    private static MainActivity start() {
        // Stopping after start lets the loop below drain the services queued so far; postCreate,
        // resume and visible then follow in the same order setup() uses.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
        while (shadowOf(main.get()).getNextStartedService() != null) {
            // a bound service
        }
        main.postCreate(null).resume().visible();
        // Runs everything posted to the main thread during start-up before the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    private static String counter(MainActivity main, int item) {
        // Each drawer counter is the TextView set as its menu item's action view; its text is
        // compared as a string, for example "3".
        NavigationView nav = main.findViewById(R.id.nav_view);
        return ((TextView) nav.getMenu().findItem(item).getActionView()).getText().toString();
    }

    /**
     * Taps the drawer entry with that title, as the user does.
     */
    private static MenuItem tapDrawer(MainActivity main, String title) {
        // The NavigationView's first child is its RecyclerView of menu rows. A row that is off
        // screen has no view, so each position is scrolled to and the looper is idled before
        // findViewByPosition.
        RecyclerView entries = (RecyclerView) ((NavigationView) main.findViewById(R.id.nav_view)).getChildAt(0);
        for (int i = 0; i < entries.getAdapter().getItemCount(); i++) {
            entries.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View entry = entries.getLayoutManager().findViewByPosition(i);
            // Only NavigationMenuItemView rows are matched, so header and divider rows are
            // skipped; the match is on the item's title.
            if (entry instanceof NavigationMenuItemView
                    && title.equals(((NavigationMenuItemView) entry).getItemData().getTitle().toString())) {
                MenuItem item = ((NavigationMenuItemView) entry).getItemData();
                // performClick goes through the same listener as a real tap, so the checked state
                // and the shown list change the way the app makes them change.
                entry.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return item;
            }
        }
        // Fails the test when no row carries the title, rather than returning null.
        throw new AssertionError("no drawer entry " + title);
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(android.R.id.list);
    }

    private static void assertSyncStarted(MainActivity main) {
        // peek leaves the service in the queue, so runStartedServices can still run it later.
        assertEquals(SyncService.class.getName(), shadowOf(main).peekNextStartedService().getComponent().getClassName());
        // Together, a spinning SwipeRefreshLayout and a drawer locked closed are what these tests
        // treat as a sync in progress.
        assertTrue(((SwipeRefreshLayout) main.findViewById(R.id.swipe_container)).isRefreshing());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
    }

    private static void awaitSyncEnd(MainActivity main) throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        // The queued SyncService runs only when TestSupport runs it; idleUntil then waits for the
        // spinner to stop, and the drawer must be unlocked again.
        TestSupport.runStartedServices();
        TestSupport.idleUntil(() -> !swipe.isRefreshing());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void automaticSyncLocksDrawerThenReloadsCounters() throws Exception {
        TestSupport.login("ana", "ana-secret");
        MainActivity main = start();
        assertSyncStarted(main);
        // The counter reads 0 while the sync is queued but not yet run, because nothing has been
        // stored so far.
        assertEquals("0", counter(main, R.id.nav_all_items));

        awaitSyncEnd(main);
        // After the sync there are three records in all, two of them planned, and the user's
        // need-sync flag is cleared.
        assertEquals("3", counter(main, R.id.nav_all_items));
        assertEquals("2", counter(main, R.id.nav_planning));
        assertFalse(db.getCurrentUser().isNeedSync());

        // A pull right after a sync starts nothing and clears the spinner.
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        pull(swipe);
        assertFalse(swipe.isRefreshing());
        assertNull(shadowOf(main).getNextStartedService());
    }

    @Test
    public void syncEndingWhilePausedClearsTheSpinnerOnResume() throws Exception {
        TestSupport.login("ana", "ana-secret");
        MainActivity main = start();
        assertSyncStarted(main);
        // Pausing before the service runs makes the sync end while the activity is not resumed;
        // the wait therefore watches the service's own running flag instead of the spinner.
        getInstrumentation().callActivityOnPause(main);
        TestSupport.runStartedServices();
        TestSupport.idleUntil(() -> !TestSupport.service(SyncService.class).isRunning());

        // Resume alone must bring the screen up to date: spinner off, drawer unlocked and the
        // counter reloaded to 3.
        getInstrumentation().callActivityOnResume(main);
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_container)).isRefreshing());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
        assertEquals("3", counter(main, R.id.nav_all_items));
    }

    /**
     * What a finished pull gesture does: the layout calls its refresh listener (under Robolectric
     * the gesture's spinner animation is never drawn, so it never gets there by itself).
     */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // mListener is SwipeRefreshLayout's private field that holds the listener the activity
        // set, so this helper depends on that library field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void failedForcedFullSyncShowsToastAndStaysPending() throws Exception {
        MainActivity main = syncedMain();
        // The force-full-sync menu action sets the user's full-sync flag and starts the same sync
        // sequence as a normal sync.
        shadowOf(main).clickMenuItem(R.id.action_force_full_sync);
        assertSyncStarted(main);
        assertTrue(db.getCurrentUser().isFullSync());

        // With the server stopped the sync fails: a sync_fail toast shows, the full-sync flag
        // stays set, and the counter still shows the 3 stored records.
        server.get().stop();
        awaitSyncEnd(main);
        assertEquals(main.getString(R.string.sync_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(db.getCurrentUser().isFullSync());
        assertEquals("3", counter(main, R.id.nav_all_items));
    }

    @Test
    public void browseListsWithCountersSearchAndOpen() throws Exception {
        MainActivity main = syncedMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        View fab = main.findViewById(R.id.fab);
        // Task types first, then the other creatable ones.
        List<String> types = new ArrayList<>();
        // Item 3 of the drawer menu is the group whose sub-menu lists the creatable types, read
        // here by title.
        for (int i = 0; i < nav.getMenu().getItem(3).getSubMenu().size(); i++) {
            types.add(nav.getMenu().getItem(3).getSubMenu().getItem(i).getTitle().toString());
        }
        assertEquals(List.of("Visits", "Clients"), types);
        // The default view shows all 3 records, and the add button is hidden; it appears only
        // after one type is chosen, as the Clients tap shows.
        assertEquals(3, list(main).getCount());
        assertEquals(View.GONE, fab.getVisibility());

        MenuItem clients = tapDrawer(main, "Clients");
        // Choosing a type checks that entry alone, sets the screen title to it, shows the add
        // button and filters the list to the type's 2 records, matching its counter.
        assertTrue(clients.isChecked());
        assertFalse(nav.getMenu().findItem(R.id.nav_all_items).isChecked());
        assertEquals("Clients", main.getTitle().toString());
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(2, list(main).getCount());
        assertEquals("2", ((TextView) clients.getActionView()).getText().toString());

        // New items is another single checked choice; its list length must equal its own counter,
        // whatever that number is.
        assertTrue(tapDrawer(main, main.getString(R.string.nav_new_items)).isChecked());
        assertFalse(clients.isChecked());
        assertEquals(View.GONE, fab.getVisibility());
        assertEquals(counter(main, R.id.nav_new_items), String.valueOf(list(main).getCount()));

        tapDrawer(main, main.getString(R.string.nav_all_items));
        // Setting the query without submitting already filters All items down to the one record
        // that matches.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("radiator", false);
        assertEquals(1, list(main).getCount());
        shadowOf(list(main)).performItemClick(0);
        // Records open for a result, and the intent carries the record id and its form type's
        // hardname under these extra keys.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FormDataActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("v-3", open.getStringExtra("extra_id"));
        assertEquals("visit", open.getStringExtra("extra_form_type_hardname"));
    }

    @Test
    public void planningGroupsByDayAndOpens() throws Exception {
        MainActivity main = syncedMain();
        tapDrawer(main, main.getString(R.string.nav_planning));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Search is hidden while planning is shown.
        assertFalse(toolbar.getMenu().findItem(R.id.action_search).isVisible());

        ListView list = list(main);
        // Four rows for two planned records: header rows at positions 0 and 2, each followed by
        // one record.
        assertEquals(4, list.getCount());
        assertEquals(List.of(0, 2), headers(list));
        // Tapping the header at 0 opens nothing, while tapping row 3 opens record v-2.
        shadowOf(list).performItemClick(0);
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(list).performItemClick(3);
        assertEquals("v-2", shadowOf(main).getNextStartedActivity().getStringExtra("extra_id"));

        // V-002's status badge reads as its row in All does
        String planned = statusBadge(list, 3);
        tapDrawer(main, main.getString(R.string.nav_all_items));
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("oven", false);
        assertEquals(1, list(main).getCount());
        assertEquals("In progress", statusBadge(list(main), 0));
        assertEquals(statusBadge(list(main), 0), planned);
    }

    private static String statusBadge(ListView list, int position) {
        // getView with no convertView builds a new row, so the badge text comes from the adapter
        // whether or not the row is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.form_data_status)).getText().toString();
    }

    private static List<Integer> headers(ListView list) {
        List<Integer> headers = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A row counts as a header when its section_label is visible; because rows are built
            // with getView, rows off screen are checked too.
            if (list.getAdapter().getView(i, null, list).findViewById(R.id.section_label).getVisibility() == View.VISIBLE) {
                headers.add(i);
            }
        }
        return headers;
    }

    /**
     * The dump zips the log, which stubs/bin/logcat prints in logcat's layout, without the lines
     * tagged FA, and the database, into a file that it creates through MediaStore.
     */
    @Test
    public void debugDumpZipsLogAndDatabase() throws Exception {
        MainActivity main = syncedMain();
        // A line tagged FA, logged before the dump, must not appear in the zipped log.
        Log.i("FA", "analytics line");
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Writes to the Files content URI with id 1 are captured into this in-memory buffer; the
        // test relies on the dump's inserted row getting that id.
        shadowOf(main.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 1), zip);

        shadowOf(main).clickMenuItem(R.id.action_dump_debug_tasks);
        assertEquals(DebugDumpService.class.getName(), shadowOf(main).peekNextStartedService().getComponent().getClassName());
        TestSupport.runStartedServices();
        // Waits until any toast appears; it must be the success message.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(main.getString(R.string.debug_dump_success), ShadowToast.getTextOfLatestToast());
        // The first insert statement is the file entry: its display name starts with selnoza.dump.
        // and its MIME type is zip.
        ContentValues file = shadowOf(main.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(file.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("selnoza.dump."));
        assertEquals("application/zip", file.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Entries are read in order, so the log must come before the database; readEntry fails if
        // a name differs.
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            String log = new String(readEntry(entries, "logcat.txt"));
            assertTrue(log.contains("Sync Started"));
            assertFalse(log.contains("analytics line"));
            byte[] db = readEntry(entries, "selnoza-7.db");
            // The first 15 bytes of an SQLite database file are its standard header text, which
            // shows that a real database file was zipped.
            assertEquals("SQLite format 3", new String(db, 0, 15));
        }
    }

    private static byte[] readEntry(ZipInputStream entries, String name) throws Exception {
        assertEquals(name, entries.getNextEntry().getName());
        // readAllBytes stops at the end of the current zip entry.
        return entries.readAllBytes();
    }

    @Test
    public void supportEntryOpensSupportAddress() throws Exception {
        MainActivity main = syncedMain();
        tapDrawer(main, main.getString(R.string.nav_support));
        Intent help = shadowOf(main).getNextStartedActivity();
        // The support entry fires a view intent for the support address instead of opening a
        // screen of the app.
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://support.example", help.getDataString());
    }
}
