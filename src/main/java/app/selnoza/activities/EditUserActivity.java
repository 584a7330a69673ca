/*
 * Hosts EditUserFragment for adding a user or showing an existing one. The long extra
 * EXTRA_USER_ID picks the mode: -1, the default when the extra is absent, means add, and any other
 * value means edit. That value sets the screen title and becomes the fragment's argument.
 */
package app.selnoza.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;

import app.selnoza.R;
import app.selnoza.views.AccountAuthenticatorActivityCustom;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class EditUserActivity extends AccountAuthenticatorActivityCustom
        implements GoogleApiClient.OnConnectionFailedListener {

    public static final int REQUEST_ADD_USER = 1;
    public static final int REQUEST_EDIT_USER = 2;

    /**
     * Key of a long extra; a missing extra reads as -1, which puts the screen in add mode.
     */
    public static final String EXTRA_USER_ID = "extra_user_id";

    // Log info
    private static final String TAG = EditUserActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);
        setToolbar();

        long userId = getIntent().getLongExtra(EXTRA_USER_ID, -1);

        // Example: an id of 5 gives the edit_user title, and a missing extra gives add_user.
        setTitle(getString(userId == -1 ? R.string.add_user : R.string.edit_user));

        EditUserFragment editUserFragment =
                (EditUserFragment) getSupportFragmentManager().findFragmentById(R.id.edit_user_container);
        // After recreation, as on rotation, the fragment manager restores the fragment itself, so
        // a new one is added only on first creation and the view never holds two.
        if (editUserFragment == null) {
            editUserFragment = EditUserFragment.newInstance(userId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.edit_user_container, editUserFragment)
                    .commit();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


}
