/*
 * The app's main screen pairs a navigation drawer with a list area that is refreshed by swiping.
 * The drawer shows counts for all tasks, unseen items, the schedule and each form type; picking an
 * entry swaps the fragment in the container. checkUser runs on resume and on sync or push
 * broadcasts: it reloads the current user and rebuilds the drawer, or opens the user screen when
 * there is no user. Rebuilding the drawer reselects currentType, which reloads the list. The
 * SyncService stays bound from onStart to onStop and is asked whether a sync is running. That
 * answer blocks editing and drives the refresh spinner. Records edited in FormDataActivity come
 * back through onActivityResult.
 */
package app.selnoza.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.selnoza.Selnoza;
import app.selnoza.R;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.FormData;
import app.selnoza.data.FormType;
import app.selnoza.data.User;
import app.selnoza.services.DebugDumpService;
import app.selnoza.services.PushMessagingService;
import app.selnoza.services.SyncService;
import app.selnoza.utils.LocationUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MainActivity extends EseaActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "MainActivity";
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    /**
     * The two request codes let onRequestPermissionsResult tell a location request apart from the
     * storage request made for the debug dump.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 42;

    /**
     * This is the minimum gap between sync starts. For example, with lastSync at 10000 a swipe at
     * 14000 fails 14000 > 15000, so no sync starts and the spinner is cleared.
     */
    private static final long SYNC_DELTA = 5000; // 5 seconds

    private User currentUser;
    /**
     * The drawer selection is coded as -1 for all tasks, -2 for unseen items, -3 for the schedule,
     * and otherwise a form type id. It is saved across recreation.
     */
    private long currentType = -1; //The default is to show All
    private SelnozaDbHelper db;
    /**
     * Filled by loadMenu from the database for the current user, and read when a drawer item is
     * handled.
     */
    private Map<String, FormType> formTypesCache;
    private SyncReceiver syncReceiver;
    private SyncService syncService = null;
    /**
     * Set from the bindService result in onStart, so onStop knows a binding must be released.
     */
    private boolean syncBound = false;
    private MessageReceiver messageReceiver;
    /**
     * Stamped when a sync is started and again when its result arrives, so SYNC_DELTA counts from
     * the later of the two. The starting value of 0 lets the first refresh pass.
     */
    private long lastSync = 0;

    @Override
    public void onRefresh() {
        // While a sync runs, the spinner is kept on and no second start is requested.
        if ((syncService != null) && (syncService.isRunning())) {
            Log.i(TAG, "Sync in progress");
            setRefreshActionButtonState(true);
            return;
        }
        long now = System.currentTimeMillis();
        if (now > lastSync + SYNC_DELTA) {
            lastSync = now;
            setRefreshActionButtonState(true);
            Intent intentSync = new Intent(getApplicationContext(), SyncService.class);
            startService(intentSync);
        } else {
            // The swipe gesture turned the spinner on, so it is reset when the request is
            // throttled.
            setRefreshActionButtonState(false);
        }
    }

    /**
     * A push message received while the screen is resumed reloads the user and the drawer counts.
     */
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkUser();
        }
    }

    private class SyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            lastSync = System.currentTimeMillis();
            setRefreshActionButtonState(false);
            // A result broadcast without the extra counts as a failure, because the default is
            // false.
            boolean syncResult = intent.getBooleanExtra(SyncService.EXTRA_SYNC_RESULT, false);
            if (!syncResult) {
                Toast.makeText(MainActivity.this, getString(R.string.sync_fail), Toast.LENGTH_LONG).show();
            } else {
                checkUser();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers are created here so that onResume can register the same instances that
        // onPause unregisters.
        syncReceiver = new SyncReceiver();
        messageReceiver = new MessageReceiver();

        setContentView(R.layout.activity_main);
        setToolbar();

        // currentType is restored before the drawer is built, so selectItemMenu in loadMenu
        // reopens the same view.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
                currentType = savedInstanceState.getLong(STATE_SELECTED_NAVIGATION_ITEM);
            }
        }

        activeDrawerMenu();

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        checkGooglePlayServicesAvailable();

        // Location permission is asked for only when LocationUtils reports that location updates
        // are on.
        if (LocationUtils.requestingLocationUpdates(this)) {
            if (!checkPermissions()) {
                requestPermissions();
            }
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is visible only after a creatable form type was picked, so
                // currentType holds a real type id here. db has already been set by checkUser
                // during onResume.
                FormData fd = db.createFromFormType(currentType);
                showEditScreen(fd.getId(), true);
            }
        });

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The search action is hidden on the schedule view (-3).
        boolean isVisibleSearch = (currentType != -3);
        MenuItem searchMenu = menu.findItem(R.id.action_search);
        searchMenu.setVisible(isVisibleSearch);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        NavigationView navigationView = findViewById(R.id.nav_view);
        TextView tvApp = navigationView.getHeaderView(0).findViewById(R.id.session_app);
        TextView tvUsername = navigationView.getHeaderView(0).findViewById(R.id.session_username);
        TextView tvVersion = navigationView.getHeaderView(0).findViewById(R.id.app_version);
        tvVersion.setText(Selnoza.VERSION);
        OnAccount onAccount = new OnAccount();
        tvApp.setOnClickListener(onAccount);
        tvUsername.setOnClickListener(onAccount);

        Intent intentSyncService = new Intent(this, SyncService.class);
        syncBound = bindService(intentSyncService, syncServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers live only between onResume and onPause; a result sent while paused is not seen
        // here, so the spinner follows the service's state and checkUser below reloads the menu.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver,
                new IntentFilter(SyncService.ACTION_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter(PushMessagingService.RTMESSAGE_ACTION));
        setRefreshActionButtonState((syncService != null) && (syncService.isRunning()));
        checkUser();
    }

    @Override
    protected void onPause() {
        // These calls mirror the registrations in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // syncBound holds from a successful bind in onStart, connected or not, so every binding
        // is released here.
        if (syncBound) {
            unbindService(syncServiceConn);
            syncBound = false;
        }
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Callback handling the user's selection in the navigation drawer
     *
     * @param item Menu item pressed
     * @return true
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        uncheckAllMenuItemsExcept(item);

        int id = item.getItemId();
        // The button is hidden first and shown again below only for a form type that allows
        // creation.
        findViewById(R.id.fab).setVisibility(View.GONE);
        if (id == R.id.nav_all_items) {
            setTitle(item.getTitle());
            currentType = -1;
            // All items lists only types that are both editable and tasks. For example, with type
            // A (edit and task) and type B (task only), just A's id is passed to the list.
            List<Long> allIdTypes = new ArrayList<>();
            for (Map.Entry<String, FormType> m : formTypesCache.entrySet()) {
                FormType ft = m.getValue();
                if (ft.isEdit() && ft.isTask()) {
                    allIdTypes.add(ft.getId());
                }
            }
            long[] typeIds = new long[allIdTypes.size()];
            for (int i = 0; i < allIdTypes.size(); i++) {
                typeIds[i] = allIdTypes.get(i);
            }
            loadListTypes(typeIds);
        } else if (id == R.id.nav_new_items) {
            setTitle(item.getTitle());
            currentType = -2;
            loadNotViewed();
        } else if (id == R.id.nav_planning) {
            setTitle(item.getTitle());
            currentType = -3;
            loadSchedule();
        } else if (id == R.id.nav_support) {
            // Support opens an external web page and leaves currentType and the title unchanged.
            Intent help = new Intent(Intent.ACTION_VIEW);
            help.setData(Uri.parse("http://support.example"));
            startActivity(help);
        } else {
            // Every other item was added by loadMenu. Its counter view carries a MenuExtra tag
            // holding the form type id.
            View av = item.getActionView();
            MenuExtra mx = (MenuExtra) av.getTag();
            setTitle(item.getTitle());
            currentType = mx.getType();
            for (Map.Entry<String, FormType> m : formTypesCache.entrySet()) {
                FormType ft = m.getValue();
                if (ft.getId() == currentType && ft.isCreate()) {
                    findViewById(R.id.fab).setVisibility(View.VISIBLE);
                    break;
                }
            }
            loadListTypes(new long[]{mx.getType()});
        }

        closeDrawer();
        return true;
    }

    /**
     * Runs directly when storage permissions are already held, or from onRequestPermissionsResult
     * once they are granted.
     */
    private void debugDumpTask() {
        Intent intentDebugDump = new Intent(this, DebugDumpService.class);
        startService(intentDebugDump);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_force_full_sync) {
            // The database is marked for a full sync, then onRefresh starts it, still subject to a
            // running sync and SYNC_DELTA.
            db.forceFullSync();
            onRefresh();

        } else if (id == R.id.action_dump_debug_tasks) {
            if (mayRequestExternalStorage()) {
                debugDumpTask();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Returns the current permission state. When that is false it asks for both storage
     * permissions, and the caller's action resumes in onRequestPermissionsResult. The request is
     * reached only on API 23 and up, because below that the check always returns true.
     */
    protected boolean mayRequestExternalStorage() {
        boolean granted = hasExternalStoragePermissions();
        if (!granted) {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, REQUEST_READ_EXTERNAL_STORAGE);
        }
        return granted;
    }

    protected boolean hasExternalStoragePermissions() {
        // Runtime permissions started with Android M; earlier versions grant them at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // Every RESULT_OK result, whatever its request code, is handed to the database helper to
        // store. A false return shows the save-failure toast.
        if (resultCode == Activity.RESULT_OK) {
            db = SelnozaDbHelper.getInstance(getApplicationContext());
            boolean isSuccessResult = db.processFormDataResult(dataIntent, getApplicationContext());
            if (!isSuccessResult) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_fail_save), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent with a non-empty username switches the stored user. The drawer picks up
        // the change in the onResume that follows, through checkUser.
        String username = intent.getStringExtra("username");
        if ((username == null) || ("".equals(username))) {
            return;
        }
        db = SelnozaDbHelper.getInstance(getApplicationContext());
        db.setCurrentUser(username);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong(STATE_SELECTED_NAVIGATION_ITEM, currentType);
    }

    /**
     * Passing false closes the drawer at once, with no animation.
     */
    private void closeDrawer() {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
    }

    /**
     * This is the central reload. With no user it opens the user screen; otherwise a user flagged
     * as needing sync starts one before the drawer is rebuilt.
     */
    private void checkUser() {
        db = SelnozaDbHelper.getInstance(this);
        currentUser = db.getCurrentUser();

        if (currentUser == null) {
            Intent i = new Intent(this, UsersActivity.class);
            startActivity(i);
        } else {
            if (currentUser.isNeedSync()) {
                onRefresh();
            }
            loadMenu();
        }
    }

    /**
     * Maps a currentType code to its drawer item, starting from All. Positive ids are matched
     * against the MenuExtra tags in the submenu at index 3. An id with no match falls back to All,
     * and that handler then sets currentType to -1.
     */
    private void selectItemMenu(long type) {
        MenuItem itemToSelect;
        NavigationView navigationView = findViewById(R.id.nav_view);
        itemToSelect = navigationView.getMenu().findItem(R.id.nav_all_items);

        if (type == -3) {
            itemToSelect = navigationView.getMenu().findItem(R.id.nav_planning);
        } else if (type == -2) {
            itemToSelect = navigationView.getMenu().findItem(R.id.nav_new_items);
        } else if (type != -1) {
            Menu m = navigationView.getMenu().getItem(3).getSubMenu();
            for (int i = 0; i < m.size(); i++) {
                MenuItem mi = m.getItem(i);
                MenuExtra mx = (MenuExtra) mi.getActionView().getTag();
                if (type == mx.getType()) {
                    itemToSelect = mi;
                    break;
                }
            }
        }
        // The handler is called directly, so it sets currentType and replaces the fragment just as
        // a tap would.
        onNavigationItemSelected(itemToSelect);
        itemToSelect.setChecked(true);
    }

    /**
     * The items sit in separate groups, so each one is unchecked by hand, comparing by identity.
     */
    private void uncheckAllMenuItemsExcept(MenuItem item) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        MenuItem mItemAll = navigationView.getMenu().findItem(R.id.nav_all_items);
        if (mItemAll != item) {
            mItemAll.setChecked(false);
        }
        MenuItem mItemNews = navigationView.getMenu().findItem(R.id.nav_new_items);
        if (item != mItemNews) {
            mItemNews.setChecked(false);
        }
        MenuItem mItemPlanning = navigationView.getMenu().findItem(R.id.nav_planning);
        if (item != mItemPlanning) {
            mItemPlanning.setChecked(false);
        }
        Menu formTypesMenu = navigationView.getMenu().getItem(3).getSubMenu();
        for (int i = 0; i < formTypesMenu.size(); i++) {
            MenuItem mItem = formTypesMenu.getItem(i);
            if (item != mItem) {
                mItem.setChecked(false);
            }
        }
    }

    private void activeDrawerMenu() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar icon to the drawer, and syncState makes the icon match the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

    }

    private void loadMenu() {
        NavigationView navigationView = findViewById(R.id.nav_view);

        TextView tvApp = navigationView.getHeaderView(0).findViewById(R.id.session_app);
        TextView tvUsername = navigationView.getHeaderView(0).findViewById(R.id.session_username);
        TextView tvVersion = navigationView.getHeaderView(0).findViewById(R.id.app_version);
        tvVersion.setText(Selnoza.VERSION);
        TextView mAll = (TextView) navigationView.getMenu().findItem(R.id.nav_all_items).getActionView();
        TextView mNews = (TextView) navigationView.getMenu().findItem(R.id.nav_new_items).getActionView();
        TextView mPlanning = (TextView) navigationView.getMenu().findItem(R.id.nav_planning).getActionView();

        Menu formTypesMenu = navigationView.getMenu().getItem(3).getSubMenu();
        // The submenu is cleared so that repeated calls from checkUser rebuild it instead of
        // adding duplicates.
        formTypesMenu.clear();

        if (currentUser == null) {
            tvUsername.setText(R.string.nav_header_subtitle);
            tvApp.setText(R.string.nav_header_title);
            mAll.setText("0");
            mNews.setText("0");
            mPlanning.setText("0");
        } else {
            tvUsername.setText(currentUser.getUsername());
            tvApp.setText(currentUser.getAppName());

            formTypesCache = db.getFormTypeCache(currentUser.getId());

            List<FormType> taskTypes = new ArrayList<>();
            List<FormType> creatableTypes = new ArrayList<>();
            // A task type is listed as a task even if it can be created. Non-task types are listed
            // only when creatable and neither templates nor monodocs.
            for (Map.Entry<String, FormType> m : formTypesCache.entrySet()) {
                FormType ft = m.getValue();
                if (ft.isTask()) {
                    taskTypes.add(ft);
                } else if (ft.isCreate() && !ft.isTemplate() && !ft.isMonodoc()) {
                    creatableTypes.add(ft);
                }
            }
            Collections.sort(taskTypes, new FormTypeComparator());
            Collections.sort(creatableTypes, new FormTypeComparator());

            // Counts use the locale's grouping, for example 1234 shows as "1,234" in a US locale.
            NumberFormat f = NumberFormat.getInstance();
            long totalItem = db.getFormTypeCount(taskTypes);
            mAll.setText(f.format(totalItem));

            long totalItemNotViewed = db.getNotViewedCount(currentUser.getId());
            mNews.setText(f.format(totalItemNotViewed));

            long totalSchedule = db.getScheduleCount(currentUser.getId());
            mPlanning.setText(f.format(totalSchedule));

            for (FormType ft : taskTypes) {
                // The type id, cast to int, becomes the item id. Task types come first, then
                // creatable types, each group sorted by name.
                MenuItem mitem = formTypesMenu.add(Menu.NONE, (int) ft.getId(), Menu.NONE, ft.getName()).setIcon(ft.getIconResource());
                mitem.setCheckable(true);
                mitem.setActionView(R.layout.menu_counter);
                long total = db.getFormTypeCount(ft.getId());
                TextView textView = (TextView) mitem.getActionView();
                textView.setText(f.format(total));
                // This tag is what selectItemMenu and onNavigationItemSelected read to find the
                // type id.
                textView.setTag(new MenuExtra(ft.getId(), ft.isCreate()));
            }
            for (FormType ft : creatableTypes) {
                MenuItem mitem = formTypesMenu.add(Menu.NONE, (int) ft.getId(), Menu.NONE, ft.getName()).setIcon(ft.getIconResource());
                mitem.setCheckable(true);
                mitem.setActionView(R.layout.menu_counter);
                long total = db.getFormTypeCount(ft.getId());
                TextView textView = (TextView) mitem.getActionView();
                textView.setText(f.format(total));
                textView.setTag(new MenuExtra(ft.getId(), ft.isCreate()));
            }
        }

        // Reselecting on every rebuild replaces the list fragment, so each resume also reloads the
        // list.
        selectItemMenu(currentType);
    }

    private void loadListTypes(@NonNull long[] filter) {
        Bundle extras = new Bundle();
        // The list fragment reads the type ids to show from this argument.
        extras.putLongArray("arg_types_ids", filter);
        FormDataListFragment fragment = FormDataListFragment.newInstance();
        fragment.setArguments(extras);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.container, fragment)
                .commit();
    }

    private void loadNotViewed() {
        Bundle extras = new Bundle();
        // This flag makes the list fragment show unseen items instead of filtering by type.
        extras.putBoolean("arg_types_news", true);
        FormDataListFragment fragment = FormDataListFragment.newInstance();
        fragment.setArguments(extras);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.container, fragment)
                .commit();
    }

    private void loadSchedule() {
        ScheduleFragment fragment = new ScheduleFragment();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.container, fragment)
                .commit();
    }

    /**
     * Opens an existing record, not a new one.
     */
    void showEditScreen(String id) {
        showEditScreen(id, false);
    }

    void showEditScreen(String id, boolean isNew) {
        // Editing is refused while the sync service reports a running sync.
        if ((syncService != null) && (syncService.isRunning())) {
            Toast.makeText(MainActivity.this, getString(R.string.not_edit_sheet_in_sync), Toast.LENGTH_LONG).show();
        } else {
            // The record and its form type are sent as strings, including both the stored data and
            // the current data. The result comes back through onActivityResult.
            FormData fd = db.getFormData(id);
            FormType ft = db.getFormType(fd.getFormType());
            Intent intent = new Intent(MainActivity.this, FormDataActivity.class);
            intent.putExtra(FormDataActivity.EXTRA_ID, id);
            intent.putExtra(FormDataActivity.EXTRA_USER_ID, fd.getUser());
            intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_FIELDS, ft.getFields().toString());
            intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_HARDNAME, ft.getHardname());
            intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_NAME, ft.getSingular());
            intent.putExtra(FormDataActivity.EXTRA_FORM_TYPE_SCRIPT, ft.getScript());
            intent.putExtra(FormDataActivity.EXTRA_DATA, fd.getData().toString());
            intent.putExtra(FormDataActivity.EXTRA_CURRENT_DATA, fd.getCurrentData().toString());
            intent.putExtra(FormDataActivity.EXTRA_IS_NEW, isNew);
            startActivityForResult(intent, FormDataActivity.REQUEST_EDIT_FORM_DATA);
        }
    }

    /**
     * Override onBackPressed to close drawer if it is open, else move the task to the background
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            moveTaskToBack(true);
        }
    }

    private final ServiceConnection syncServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds because the service returns its LocalBinder when bound from within
            // the app.
            SyncService.LocalBinder binder = (SyncService.LocalBinder) service;
            syncService = binder.getService();
            syncBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays until onStop: the system connects again when the service returns.
            syncService = null;
            // With the service gone its running state is unknown, so the spinner is cleared and
            // the drawer unlocked.
            setRefreshActionButtonState(false);
        }
    };

    private void setRefreshActionButtonState(final boolean refreshing) {
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setRefreshing(refreshing);

        // While refreshing, the drawer is locked closed, so it cannot be opened until the spinner
        // is turned off.
        int swipeLock = DrawerLayout.LOCK_MODE_UNLOCKED;
        if (refreshing) {
            swipeLock = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        }
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(swipeLock);
    }

    @SuppressWarnings({"MissingPermission", "ResultOfMethodCallIgnored"})
    private boolean checkPermissions() {
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * If the system says a rationale should be shown, an indefinite snackbar asks first and its OK
     * button sends the request. Otherwise the request goes out at once. Both paths use
     * REQUEST_PERMISSIONS_REQUEST_CODE.
     */
    private void requestPermissions() {

        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");

            Snackbar.make(
                    findViewById(R.id.drawer_layout),
                    R.string.permission_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    })
                    .show();
        } else {
            Log.i(TAG, "Requesting permission");
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionResult");

        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result array means the permission dialog was dismissed without an answer.
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Before the service connects, as after a rotation, its connection asks instead.
                if (locationService != null) {
                    locationService.requestLocationUpdates();
                }
            } else {
                // On denial, an indefinite snackbar offers a button to this package's details page
                // in the system settings, where the permission can be granted.
                Snackbar.make(
                        findViewById(R.id.drawer_layout),
                        R.string.permission_denied_explanation,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", "app.selnoza", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        } else if (requestCode == REQUEST_READ_EXTERNAL_STORAGE) {
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                debugDumpTask();
            }
        }
    }

    private void checkGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
        if (result != ConnectionResult.SUCCESS) {
            // The library returns null when it has no dialog for the error code, so nothing is
            // shown in that case.
            Dialog error = googleApiAvailability.getErrorDialog(this, result, 0);
            if (error != null) {
                error.show();
            }
        }
    }

    private static class FormTypeComparator implements Comparator<FormType> {

        @Override
        public int compare(FormType t1, FormType t2) {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            return (t1.getName().compareTo(t2.getName()));
        }
    }

    /**
     * Attached as the tag of each form type's counter view, pairing the type id with whether the
     * type allows creation.
     */
    private static class MenuExtra {
        private final long type;
        private final boolean allowedCreate;

        MenuExtra(long type, boolean allowedCreate) {
            this.type = type;
            this.allowedCreate = allowedCreate;
        }

        public long getType() {
            return type;
        }

        boolean isAllowedCreate() {
            return allowedCreate;
        }
    }

    private class OnAccount implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The drawer closes first, then the user selection screen opens.
            closeDrawer();
            Intent intent = new Intent(getApplicationContext(), UsersActivity.class);
            startActivity(intent);
        }
    }
}
