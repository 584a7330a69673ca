/*
 * Lists the files attached to one field of a parent record and lets the user download any of them.
 * On every start the screen resets to a progress state and a background task asks the server for
 * the file list. The task stores the user and the server's JSON array in fields; the list and its
 * click listener are set up only after that. A tap reads the same array by row position and queues
 * a download into the public Downloads directory. Storage permissions are requested on start
 * without holding up the listing.
 */
package app.selnoza.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.selnoza.R;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.User;
import app.selnoza.fields.FormField;
import app.selnoza.utils.HTTPUtils;
import app.selnoza.utils.Results;
import app.selnoza.utils.Server;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class FilesActivity extends EseaActivity {

    private static final String TAG = FilesActivity.class.getSimpleName();

    /**
     * Request code for the combined write and read storage permission request;
     * onRequestPermissionsResult acts only on this code.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 42;
    private static final int PICK_FILE = 1234;

    /**
     * Both come from the launching intent and go to the server query; parentId is also part of
     * each download URL.
     */
    private String fieldName;
    private String parentId;

    /**
     * user is set on the background thread and later read by the click listener for the server
     * address and token.
     */
    private User user;
    /**
     * Row positions match indices in this array one to one, because each entry adds exactly one
     * name to the list.
     */
    private JSONArray filesJSON;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.files_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.field_files_list);

        Intent intent = getIntent();
        fieldName = intent.getStringExtra(FormField.EXTRA_FIELD_NAME);
        // Callers must supply the parent id under the literal key "parentId".
        parentId = intent.getStringExtra("parentId");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The request is asynchronous and the file list loads either way; the outcome arrives in
        // onRequestPermissionsResult.
        mayRequestExternalStorage();
        // onStart runs again on every return to this screen, so the view resets to progress and
        // the list is fetched again.
        findViewById(R.id.error_message).setVisibility(View.GONE);
        findViewById(R.id.files).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        // Runs on the thread pool so it is not queued behind other AsyncTasks on the default
        // serial executor.
        new RetrieveFilesFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class RetrieveFilesFromServer extends AsyncTask<Void, Void, Results.FilesInfo> {

        protected Results.FilesInfo doInBackground(Void... params) {
            SelnozaDbHelper selnozaDbHelper =
                    SelnozaDbHelper.getInstance(getApplicationContext());
            // Database and network work stay off the main thread; the user is kept for the
            // download handler.
            user = selnozaDbHelper.getCurrentUser();
            return Server.retrieveFilesInfo(user.getServer(), user.getAuthToken(), parentId, fieldName);
        }

        protected void onPostExecute(Results.FilesInfo filesInfo) {
            findViewById(R.id.progress).setVisibility(View.GONE);

            // Any error type other than NO_ERRORS shows only the error message, and the list stays
            // hidden.
            if (filesInfo.getError() != Server.ErrorType.NO_ERRORS) {
                findViewById(R.id.error_message).setVisibility(View.VISIBLE);
            } else {
                ListView filesList = findViewById(R.id.files);

                filesJSON = filesInfo.getFilesInfo();
                List<String> fileNames = new ArrayList<>();

                // A bad entry still adds the "ERROR" placeholder, which keeps positions aligned; a
                // missing filename shows as an empty row.
                for (int i = 0; i < filesJSON.length(); i++) {
                    try {
                        fileNames.add(filesJSON.getJSONObject(i).optString("filename"));
                    } catch (JSONException e) {
                        fileNames.add("ERROR");
                        Log.e(TAG, "Problem decoding " + i + " file", e);
                    }
                }
                ArrayAdapter<String> adapter = new FilesAdapter(
                        getApplicationContext(), fileNames);
                filesList.setAdapter(adapter);

                // The listener is attached only once filesJSON is set, so a tap never reads a null
                // array.
                filesList.setOnItemClickListener(onFileClick());
                filesList.setVisibility(View.VISIBLE);
            }
        }
    }

    private AdapterView.OnItemClickListener onFileClick() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                String fileId;
                String fileName;
                try {
                    // Unlike the list, getString needs both keys, so an entry without _id or
                    // filename logs the error and starts no download.
                    fileId = filesJSON.getJSONObject(position).getString("_id");
                    fileName = filesJSON.getJSONObject(position).getString("filename");
                } catch (JSONException e) {
                    Log.e(TAG, "Problem getting download info " + position + " file", e);
                    return;
                }

                DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                // For parentId "p1" and fileId "f9" the request goes to
                // "<server>/api/v1/selnoza/download/p1/file/f9".
                Uri uri = Uri.parse(user.getServer() + "/api/v1/selnoza/download/" + parentId + "/file/" + fileId);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // The system download service makes the request, so the token must travel as a
                // header on it.
                request.addRequestHeader(HTTPUtils.AUTH_HEADER, user.getAuthToken());
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Mobile or Wi-Fi networks are allowed, and roaming is excluded.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                request.setVisibleInDownloadsUi(true);
                // The server's file name is rewritten so that it names one file directly inside
                // Downloads.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toLocalFileName(fileName));

                downloadManager.enqueue(request);

                Toast.makeText(getApplicationContext(), R.string.file_download_started, Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * "a/b\\c" becomes "a_b_c" and ".." becomes "_.."; every other name, the empty one included,
     * comes back unchanged.
     */
    private static String toLocalFileName(String fileName) {
        String name = fileName.replace('/', '_').replace('\\', '_');
        if (".".equals(name) || "..".equals(name)) {
            name = "_" + name;
        }
        return name;
    }

    /**
     * One-line platform rows with the text forced to black.
     */
    private class FilesAdapter extends ArrayAdapter<String> {
        public FilesAdapter(
                Context context,
                List<String> fileNames
        ) {
            super(context, android.R.layout.simple_list_item_1, fileNames);
        }

        @Override
        public View getView(
                int position,
                View convertView,
                ViewGroup parent
        ) {
            View view = super.getView(position, convertView, parent);

            TextView textView = view.findViewById(android.R.id.text1);
            textView.setTextColor(getResources().getColor(android.R.color.black));
            return view;
        }
    }

    /**
     * Returns whether both permissions are already held; when not, it starts a request and returns
     * false.
     */
    protected boolean mayRequestExternalStorage() {
        boolean granted = hasExternalStoragePermissions();
        if (!granted) {
            requestPermissions(new String[]{
                    WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
        }
        return granted;
    }

    protected boolean hasExternalStoragePermissions() {
        // Before Android M, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return (checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED &&
                checkSelfPermission(READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE because it comes first
        // in the request.
        if (requestCode == REQUEST_READ_EXTERNAL_STORAGE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] != PERMISSION_GRANTED) {
                // Indefinite snackbar on the files list; pressing OK asks for the permissions
                // again.
                Snackbar.make(
                        findViewById(R.id.files),
                        R.string.permission_denied_files_explanation,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mayRequestExternalStorage();
                            }
                        }).show();
            }
        }
    }
}
