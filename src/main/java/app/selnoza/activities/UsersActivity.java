package app.selnoza.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import app.selnoza.R;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.UserContract;

/**
 * Lists the local accounts, the current one first. A tap makes that account current through
 * MainActivity's "username" intent, a long tap edits it (or logs it out) in EditUserActivity, and
 * the add option opens EditUserActivity for a new account. MainActivity opens this screen by itself
 * when there is no current user.
 */
public class UsersActivity extends EseaActivity {

    private static final int MENU_ADD_USER = 1;

    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.users_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The users table has an INTEGER _id, so the adapter's item id is the user's local id.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{UserContract.UserEntry.USERNAME, UserContract.UserEntry.APP_NAME},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                String username = cursor.getString(cursor.getColumnIndexOrThrow(UserContract.UserEntry.USERNAME));
                // MainActivity is singleTop: CLEAR_TOP closes this screen and its onNewIntent
                // makes the account current.
                Intent intent = new Intent(UsersActivity.this, MainActivity.class);
                intent.putExtra("username", username);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                openEditUser(id, EditUserActivity.REQUEST_EDIT_USER);
                return true;
            }
        });
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so an added, edited or deleted account shows at once.
        // changeCursor closes the previous cursor.
        adapter.changeCursor(SelnozaDbHelper.getInstance(this).getAllUsers());
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD_USER, Menu.NONE, R.string.add_user)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD_USER) {
            openEditUser(-1, EditUserActivity.REQUEST_ADD_USER);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * -1 as the user id makes EditUserActivity add a new account.
     */
    private void openEditUser(long userId, int requestCode) {
        Intent intent = new Intent(this, EditUserActivity.class);
        intent.putExtra(EditUserActivity.EXTRA_USER_ID, userId);
        startActivityForResult(intent, requestCode);
    }
}
