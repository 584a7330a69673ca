/*
 * Downloads images for a record through the system DownloadManager and records finished files in
 * the local database. The static start method captures the current user's id, auth token and
 * server in an intent. onStartCommand rebuilds that as an ImageInfo; checkForDownload skips images
 * already stored or already queued, and otherwise download enqueues a request and maps the
 * download id to the ImageInfo. The receiver registered in onCreate handles completion broadcasts:
 * for a known id it checks the status, stores a successful file through the database helper and
 * posts the ImageInfo on EventBus. The map and the DownloadManager field are shared between the
 * enqueue side and the receiver.
 */
package app.selnoza.services;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.User;
import app.selnoza.utils.DeviceUtils;
import app.selnoza.utils.HTTPUtils;

import java.io.File;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class DownloadImagesService extends Service {

    private static final String TAG = "DownloadImagesService";

    /**
     * Intent extra keys, written by start and read back by onStartCommand.
     */
    public static final String DOWNLOAD_IMAGE_ID = "app.selnoza.download.id";
    public static final String DOWNLOAD_USER_ID = "app.selnoza.download.user.id";
    public static final String DOWNLOAD_FORM_DATA_ID = "app.selnoza.download.form.data.id";
    public static final String DOWNLOAD_AUTH_TOKEN = "app.selnoza.download.auth.token";
    public static final String DOWNLOAD_SERVER = "app.selnoza.download.server";

    /**
     * Assigned in download and read by the receiver. The receiver only queries ids found in
     * enqueued, which are added after this is set, so it is non-null when used.
     */
    private DownloadManager dm;
    private DownloadBroadcastReceiver downloadBroadcastReceiver;
    // download manager id -> image being downloaded
    private HashMap<Long, ImageInfo> enqueued = new HashMap<>();

    public DownloadImagesService() {
    }

    /**
     * Starts the download of a record's image for the current user. Images already stored or
     * already enqueued are skipped by the service.
     */
    public static void start(Context context, String imageId, String formDataId) {
        // Credentials and server are captured at call time and travel in the intent, so the
        // service never reads the current user itself.
        User user = SelnozaDbHelper.getInstance(context).getCurrentUser();
        Intent intent = new Intent(context, DownloadImagesService.class);
        intent.putExtra(DOWNLOAD_IMAGE_ID, imageId);
        intent.putExtra(DOWNLOAD_USER_ID, user.getId());
        intent.putExtra(DOWNLOAD_FORM_DATA_ID, formDataId);
        intent.putExtra(DOWNLOAD_AUTH_TOKEN, user.getAuthToken());
        intent.putExtra(DOWNLOAD_SERVER, user.getServer());
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "onCreate");

        downloadBroadcastReceiver = new DownloadBroadcastReceiver();
        IntentFilter filterDownloadManager = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Completion broadcasts are only seen between onCreate and onDestroy. A download finishing
        // after the service is destroyed is not recorded here.
        registerReceiver(downloadBroadcastReceiver, filterDownloadManager);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        unregisterReceiver(downloadBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ImageInfo info = new ImageInfo();
        info.id = intent.getStringExtra(DOWNLOAD_IMAGE_ID);
        // A missing user id extra becomes -1.
        info.userId = intent.getLongExtra(DOWNLOAD_USER_ID, -1);
        info.formDataId = intent.getStringExtra(DOWNLOAD_FORM_DATA_ID);
        info.authToken = intent.getStringExtra(DOWNLOAD_AUTH_TOKEN);
        info.server = intent.getStringExtra(DOWNLOAD_SERVER);

        checkForDownload(info);

        // START_NOT_STICKY means the system does not restart the service to redeliver this request
        // if it kills the process.
        return START_NOT_STICKY;
    }

    private void checkForDownload(ImageInfo info) {
        SelnozaDbHelper dbHelper = SelnozaDbHelper.getInstance(getApplicationContext());

        // A stored image for the same id and user means nothing is downloaded.
        if (dbHelper.getImage(info.id, info.userId) != null) {
            Log.w(TAG, "Image " + info.id + " already downloaded.");
            return;
        }

        // containsValue relies on ImageInfo.equals, which compares all five fields.
        if (enqueued.containsValue(info)) {
            Log.i(TAG, "Image " + info.id + " already enqueued for download.");
            return;
        }

        download(info);
    }

    private Uri getUriForImage(ImageInfo info) {
        // The URL is built by plain concatenation: formDataId f1 and image id i9 give the server
        // value followed by /api/v1/selnoza/download/f1/file/i9.
        return Uri.parse(info.server + "/api/v1/selnoza" + "/download/" + info.formDataId + "/file" + "/" + info.id);
    }

    private String getImageFile() {
        // A fresh random name per download means repeated downloads of one image never overwrite
        // each other. The link between file and image id lives in enqueued and then in the
        // database.
        return  DeviceUtils.v4UUID() + ".jpeg";
    }

    private void download(ImageInfo info) {
        Uri uri = getUriForImage(info);
        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The user's token travels in the header named by HTTPUtils.AUTH_HEADER.
        request.addRequestHeader(HTTPUtils.AUTH_HEADER, info.authToken);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // Wi-Fi or mobile data is allowed, but not roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setVisibleInDownloadsUi(false);

        String file = getImageFile();

        // A null type places the file directly in the app's external files folder.
        request.setDestinationInExternalFilesDir(getApplicationContext(), null, file);

        // The returned id is the key the completion broadcast carries back as EXTRA_DOWNLOAD_ID.
        long enqid = dm.enqueue(request);

        enqueued.put(enqid, info);
    }

    private void createDownloadImage(ImageInfo info, String localUri) {
        SelnozaDbHelper dbHelper = SelnozaDbHelper.getInstance(getApplicationContext());

        // DownloadManager reports the local file as a URI string; getPath strips the scheme to
        // give a file system path.
        String uriPath = Uri.parse(localUri).getPath();
        if (uriPath == null) {
            Log.i(TAG, "NULL uri from " + localUri);
            return;
        }

        dbHelper.createImageFromDownloadedFile(new File(uriPath), info.id, info.userId);
    }

    public class DownloadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing id reads as 0. Any id not enqueued by this service instance is
                // ignored.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                if (!enqueued.containsKey(id)) {
                    return;
                }

                ImageInfo info = enqueued.get(id);
                if (info == null) {
                    Log.i(TAG, "Unknow received image " + id);
                    return;
                }

                Log.i(TAG, "Received image " + info.id);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                Cursor c = dm.query(query);
                // If the query finds no row, the entry stays in enqueued.
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                        createDownloadImage(info, localUri);

                        Log.i(TAG, localUri);

                        // Subscribers get the ImageInfo after the image row exists, so they can
                        // load it by id.
                        EventBus.getDefault().post(info);
                    } else {
                        // COLUMN_REASON holds DownloadManager's numeric failure code.
                        Log.e(TAG, "Could not download image! " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
                    }
                    // Removing the entry after either outcome lets a later start request enqueue
                    // the same image again after a failure.
                    enqueued.remove(id);
                }
                c.close();
            }
        }
    }

    /**
     * Value used both as the map entry and as the EventBus message. equals compares all five
     * fields, and hashCode adds their hashes, so equal objects hash alike.
     */
    public class ImageInfo {
        public String id;
        long userId;
        String formDataId;
        public String server;
        String authToken;

        @Override
        public int hashCode() {
            return id.hashCode() + (Long.valueOf(userId)).hashCode() + formDataId.hashCode() + authToken.hashCode() + server.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ImageInfo)) {
                return false;
            }

            ImageInfo other = (ImageInfo) obj;
            return id.equals(other.id) && userId == other.userId && formDataId.equals(other.formDataId)
                    && authToken.equals(other.authToken) && server.equals(other.server);
        }
    }
}
