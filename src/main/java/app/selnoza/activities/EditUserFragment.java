/*
 * Adds an account by password login or Google sign-in, or shows a stored user and lets it be
 * deleted. A user id other than -1 loads that row on a background task and switches the form to
 * show it. The login button validates both fields and runs LoginTask. The Google button starts the
 * sign-in intent, whose result comes back through onActivityResult to handleSignInResult and then
 * GoogleServerValidation. Both tasks report to a listener that hides the progress view and, on
 * success, closes the screen with RESULT_OK. The logout button runs DeleteUserTask, which closes
 * the screen with RESULT_OK or RESULT_CANCELED.
 */
package app.selnoza.activities;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.selnoza.R;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.User;
import app.selnoza.utils.Results;
import app.selnoza.utils.Server;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This fragment allows adding a user by logging in, or showing and removing an existing one
 */
public class EditUserFragment extends Fragment {

    // Log tag
    private static final String TAG = EditUserFragment.class.getSimpleName();

    // Argument key
    private static final String ARG_USER_ID = "arg_user_id";

    // Views
    private TextInputEditText usernameEditText;
    private TextInputEditText passwordEditText;
    private View progressView;
    private View loginFormView;
    private Button loginButton;
    private Button logoutButton;
    private SignInButton googleButton;


    // Database helper
    private SelnozaDbHelper dbHelper;

    // User Id
    private Long userId;

    // Required empty public constructor
    public EditUserFragment() {}

    // Creates new instance for EditUserFragment using userId to indicate that a new User
    // is gonna be added or edit
    public static EditUserFragment newInstance(Long userId) {
        EditUserFragment fragment = new EditUserFragment();
        Bundle args = new Bundle();
        // putLong takes a primitive, so a null userId is unboxed here and throws; callers must
        // pass a value, with -1 for add mode.
        args.putLong(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // After this line userId is never null, because getLong returns a primitive; it stays
            // null only if the fragment has no arguments.
            userId = getArguments().getLong(ARG_USER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_user, container, false);

        usernameEditText = view.findViewById(R.id.username);
        passwordEditText= view.findViewById(R.id.password);

        loginButton = view.findViewById(R.id.login);
        logoutButton = view.findViewById(R.id.logout);
        googleButton = view.findViewById(R.id.sign_in_button);

        loginFormView = view.findViewById(R.id.login_form);
        progressView = view.findViewById(R.id.login_progress);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The password is checked first, so when both fields are wrong the username's
                // requestFocus runs last and that field ends up focused.
                String password = checkPassword();
                String username = checkUsername();
                // Each check method has already set its own error, so a failed field needs no
                // further handling here.
                if(username != null && password != null){
                    showProgress(true);
                    Bundle bundle = new Bundle();
                    bundle.putString("username", username);
                    bundle.putString("password", password);
                    // The task reads the credentials back under the keys "username" and
                    // "password"; the progress view stays up until the listener hides it.
                    new LoginTask(getContext(),
                            new OnLoginResponseListener(getContext()))
                            .execute(bundle);
                }
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "logout");
                // Deletes the row for userId; DeleteUserTask then closes the screen.
                new DeleteUserTask().execute();
            }
        });

        // Creates database helper
        dbHelper = SelnozaDbHelper.getInstance(getActivity());

        // If there is a userID, this fragment was created to edit an existing user,
        // otherwise it creates a new one
        if (userId != null && userId != -1) {
            loadUser();
        }

        // The ID token is needed for server validation in GoogleServerValidation; the email is
        // only logged once sign-in succeeds.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        final GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(getContext(), gso);

        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = googleSignInClient.getSignInIntent();
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // Loads user information from database
    private void loadUser() {
        new GetUserByIdTask().execute();
    }

    /**
     * Returns the typed password, or null after setting an error and moving focus to the field.
     */
    private String checkPassword(){
        // Reset errors.
        passwordEditText.setError(null);

        // Store values at the time of the login attempt.
        String password = passwordEditText.getText().toString();

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            passwordEditText.setError(getString(R.string.error_field_required));
            passwordEditText.requestFocus();
            return null;
        } else if (!isPasswordValid(password)) {
            passwordEditText.setError(getString(R.string.error_invalid_password));
            passwordEditText.requestFocus();
            return null;
        }
        return password;
    }

    /**
     * Returns the typed username, or null after setting an error; the name needs at least three
     * characters, so "ab" gets error_invalid_username and "abc" passes.
     */
    private String checkUsername(){
        // Reset errors.
        usernameEditText.setError(null);

        // Store values at the time of the login attempt.
        String username = usernameEditText.getText().toString();

        // Check for a valid username, if the user entered one.
        if (TextUtils.isEmpty(username)) {
            usernameEditText.setError(getString(R.string.error_field_required));
            usernameEditText.requestFocus();
            return null;
        } else if (!isUsernameValid(username)) {
            usernameEditText.setError(getString(R.string.error_invalid_username));
            usernameEditText.requestFocus();
            return null;
        }
        return username;
    }

    /**
     * Shows exactly one of the two views: the spinner while a task runs, or the login form.
     */
    private void showProgress(final boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    // Displays user data in EditText
    private void showUser(User user) {
        // Edit mode shows the logout button and hides Google sign-in; a Google user also loses the
        // username edit, the password field and the login button, leaving only delete.
        usernameEditText.setText(user.getUsername());
        logoutButton.setVisibility(View.VISIBLE);
        googleButton.setVisibility(View.GONE);
        if(user.isGoogle()){
            usernameEditText.setEnabled(false);
            loginButton.setVisibility(View.GONE);
            passwordEditText.setVisibility(View.GONE);
        }
    }

    // Sets the activity result and closes the screen. A fragment that has left its activity, as
    // on rotation, has no screen to close.
    private void showUsersScreen(boolean operationCompleted) {
        if (!isAdded()) {
            return;
        }
        // Shows error if the operation failed
        if (!operationCompleted) {
            // Only DeleteUserTask passes false, so the failure toast names deletion.
            showDeleteError();
        }

        // Sets RESULT_OK if the operation succeeded or RESULT_CANCELED otherwise
        getActivity().setResult(
                operationCompleted ? RESULT_OK : RESULT_CANCELED);
        // Finishing closes EditUserActivity and returns the result to whoever started it.
        getActivity().finish();
    }


    private void showLoadError() {
        if (!isAdded()) {
            return;
        }
        Toast.makeText(getActivity(), "Error al cargar información", Toast.LENGTH_SHORT).show();
    }

    private void showDeleteError() {
        Toast.makeText(getActivity(), "Error al eliminar usuario", Toast.LENGTH_SHORT).show();
    }

    private static boolean isUsernameValid(String username) {
        return username.length() > 2;
    }

    private static boolean isPasswordValid(String password) {
        return password.length() > 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only logs; a Google result with any result code still goes to the handler below, which
        // gets the failure through the task.
        if (resultCode != RESULT_OK) {
            Log.e(TAG, "NOT GOOGLE SIGN IN");
        }

        // Handle sign in back for Google sign in
        if(requestCode == RC_SIGN_IN){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Must match the request code passed to startActivityForResult in the Google button listener.
     */
    private static final int RC_SIGN_IN = 9001;

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // A failed sign-in throws ApiException here; the catch below only logs, and the
            // progress view was never shown, so the form stays usable.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if(account == null){
                Log.e(TAG, "NULL account");
                return;
            }

            // Signed in successfully, validate the token on the server
            Log.i(TAG, account.getEmail());
            // Hidden again by OnValidateGoogleResponseListener once the task ends.
            showProgress(true);
            Bundle bundle = new Bundle();
            bundle.putString("gtoken", account.getIdToken());
            new GoogleServerValidation(getContext(),
                    new OnValidateGoogleResponseListener(getContext()))
                    .execute(bundle);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Runs its network and database work on a background thread. It validates the Google token on
     * the server, reads the "users" array from the reply, and logs in and stores each username. It
     * returns the validation result, not the per-user results, so the outcome is NO_ERRORS even
     * when a single user's login fails.
     */
    private class GoogleServerValidation extends AsyncTask<Bundle, Void, Results.Login> {

        private Context context;
        private Server.OnLoginResponse responseListener;
        private Bundle response = new Bundle();

        public GoogleServerValidation(Context context,
                                      Server.OnLoginResponse responseListener){
            this.context = context;
            this.responseListener = responseListener;
        }

        @Override
        protected Results.Login doInBackground(Bundle... args) {
            String gToken = args[0].getString("gtoken");
            Log.i(TAG, "gtoken " + (gToken != null));
            // Without an ID token nothing can be validated, so the task returns INCORRECT_PARAMS
            // before any server call.
            if(gToken == null)
                return new Results.Login(Server.ErrorType.INCORRECT_PARAMS);
            String firebaseToken = dbHelper.getFirebaseToken();
            Results.Login result = Server.validateGoogleLogin(gToken, firebaseToken);
            // A failed validation has no user info; its error goes to the listener.
            if(result.getError() != Server.ErrorType.NO_ERRORS)
                return result;
            try {
                Log.i(TAG, result.getUserInfo().toString(2));
            } catch (JSONException e) {
                Log.e(TAG, "kk", e);
            }
            JSONArray usernameArray = result.getUserInfo().optJSONArray("users");
            // A missing or empty "users" array means no account is linked to this Google login,
            // reported as NO_APP.
            if(usernameArray == null || usernameArray.length() == 0)
                return new Results.Login(Server.ErrorType.NO_APP);

            // Logs in and stores every user linked to the Google account
            for(int i = 0; i < usernameArray.length(); i++){
                String username = usernameArray.optString(i);
                Log.i(TAG, username);
                if(username == null)
                    return new Results.Login(Server.ErrorType.INCORRECT_PARAMS);
                Results.Login loginResult =
                        Server.googleLogin(username, gToken, firebaseToken);
                if(loginResult.getError() != Server.ErrorType.NO_ERRORS) {
                    Log.w(TAG, loginResult.getError().toString());
                    // One failed login skips only that username; for example, with two names where
                    // the first fails, the second is still logged in and stored.
                    continue;
                }
                // A -1 from the helper means the user wasn't added; it is only logged, and the
                // loop goes on.
                if(dbHelper.addUserFromGoogleLogin(loginResult.getUserInfo()) == -1)
                    Log.w(TAG, "Already user!");
            }

            return result;
        }

        @Override
        protected void onPostExecute (Results.Login result) {
            Log.i(TAG, String.valueOf(result.getError()));
            // onPostExecute runs on the main thread, where the listener can touch views; NO_ERRORS
            // maps to onSuccess with -1, and any other error goes to onFailure.
            switch(result.getError()){
                case NO_ERRORS:
                    responseListener.onSuccess(-1);
                    break;
                default:
                    responseListener.onFailure(result.getError());
            }
        }
    }

    private class DeleteUserTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Returns the number of rows deleted for userId.
            return dbHelper.deleteUserById(userId);
        }

        @Override
        protected void onPostExecute(Integer rowsAffected) {
            // Zero rows, for example an id with no stored user, closes the screen with
            // RESULT_CANCELED and a toast.
            showUsersScreen(rowsAffected > 0);
        }
    }

    // Gets user from database
    private class GetUserByIdTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return dbHelper.getUserById(userId);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // Reads the last row of the result; a null or empty cursor shows the load error
            // instead, and the cursor is closed either way.
            if (cursor != null && cursor.moveToLast()) {
                User user = new User(cursor);
                showUser(user);
            } else {
                showLoadError();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs the password login on a background thread and stores the returned user, then hands the
     * result to the listener on the main thread.
     */
    private class LoginTask extends AsyncTask<Bundle, Void, Results.Login> {

        private Context context;
        private Server.OnLoginResponse responseListener;
        private Bundle response = new Bundle();

        public LoginTask(Context context,
                          Server.OnLoginResponse responseListener){
            this.context = context;
            this.responseListener = responseListener;
        }

        @Override
        protected Results.Login doInBackground(Bundle... args) {
            String username = args[0].getString("username");
            String password = args[0].getString("password");
            Log.i(TAG, username + " ");
            // Both keys come from the login button's bundle; a missing one fails before any server
            // call.
            if(username == null || password == null)
                return new Results.Login(Server.ErrorType.INCORRECT_PARAMS);

            // The Firebase token stored in the database is sent with the credentials.
            Results.Login result = Server.login(username, password, dbHelper.getFirebaseToken());
            // A successful login whose user can't be stored, so that addUserFromLogin returns -1,
            // turns into ALREADY_USER, and the screen stays open.
            if(result.getError() == Server.ErrorType.NO_ERRORS &&
                    dbHelper.addUserFromLogin(result.getUserInfo()) == -1)
                return new Results.Login(Server.ErrorType.ALREADY_USER);
            return result;
        }

        @Override
        protected void onPostExecute (Results.Login result) {
            Log.i(TAG, String.valueOf(result.getError()));
            switch(result.getError()){
                case NO_ERRORS:
                    responseListener.onSuccess(-1);
                    break;
                default:
                    responseListener.onFailure(result.getError());
            }
        }
    }

    /**
     * Ends a password login: every outcome hides the progress view, and only success closes the
     * screen.
     */
    private class OnLoginResponseListener implements Server.OnLoginResponse{

        private Context mContext;

        OnLoginResponseListener(Context context){
            mContext = context;
        }

        private void commonActions(){
            showProgress(false);
        }

        @Override
        public void onSuccess(long insertId) {
            commonActions();
            showUsersScreen(true);
        }

        @Override
        public void onCancelled() {
            commonActions();
        }

        @Override
        public void onFailure(Server.ErrorType error) {
            commonActions();
            // After a failed login, focus returns to the password field for a retry.
            passwordEditText.requestFocus();
        }
    }

    /**
     * Ends a Google validation the same way as a password login, but a failure leaves focus where
     * it was.
     */
    private class OnValidateGoogleResponseListener implements Server.OnLoginResponse{

        private Context mContext;

        OnValidateGoogleResponseListener(Context context){
            mContext = context;
        }

        private void commonActions(){
            showProgress(false);
        }

        @Override
        public void onSuccess(long insertId) {
            commonActions();
            showUsersScreen(true);
        }

        @Override
        public void onCancelled() {
            commonActions();
        }

        @Override
        public void onFailure(Server.ErrorType error) {
            commonActions();
        }
    }
}
