/*
 * Runs one device-to-server synchronisation as a foreground Android service, which clients can
 * also reach by binding through LocalBinder. onStartCommand launches a SyncTask on a background
 * thread unless one is already held in the task field; that field doubles as the running flag that
 * isRunning reads. The task works through a fixed order: fetch device messages, push images, push
 * new and then changed form data, refresh form types, download form data by id, delete local form
 * data the server no longer lists, and post-index. It stops at the first step that reports
 * failure. onPostExecute then drops the notification, clears task and broadcasts the boolean
 * outcome locally.
 */
package app.selnoza.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.selnoza.R;
import app.selnoza.data.DeviceMessage;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.FormData;
import app.selnoza.data.FormType;
import app.selnoza.data.Image;
import app.selnoza.data.User;
import app.selnoza.utils.Results;
import app.selnoza.utils.Server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {

    private final static String TAG = SyncService.class.getSimpleName();

    /**
     * Prefix that namespaces the broadcast action and extra keys built below.
     */
    private final static String PACKAGE_NAME = "app.selnoza.services.syncservice";

    /**
     * Identifies the ongoing notification passed to startForeground; stopForeground(true) in
     * onPostExecute removes it again.
     */
    private static final int NOTIFICATION_ID = 22345679;
    /**
     * Channel registered in onCreate on Android O and later, and used by getNotification's
     * builder.
     */
    private static final String CHANNEL_ID = "sync_channel";

    /**
     * Receivers listen for this action through LocalBroadcastManager and read a Boolean under
     * EXTRA_SYNC_RESULT, which is true only when every sync step succeeded.
     */
    public static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";
    public static final String EXTRA_SYNC_RESULT = PACKAGE_NAME + ".result";

    /**
     * Maximum ids per getFormDatas request; for example, 4500 ids to fetch are sent as blocks of
     * 2000, 2000 and 500.
     */
    private final static int BLOCK_LENGTH = 2000;

    private final IBinder binder = new LocalBinder();
    /**
     * Non-null while a sync is in flight. It is set in onStartCommand and cleared in
     * onPostExecute, both on the main thread, so the null check that prevents a second task does
     * not race.
     */
    private SyncTask task = null;


    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions this is skipped and the
        // builder's channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            CharSequence name = getString(R.string.sync_channel_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            // Silences the channel so each sync's notification makes no sound.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Sync Service started");
        // sync already in progress
        if (task != null) {
            Log.i(TAG, "Sync Service already running");
        } else {
            // Promotes the service to the foreground before the background work starts, so the
            // process is kept alive while the task runs.
            startForeground(NOTIFICATION_ID, getNotification());
            // start new task
            task = new SyncTask();
            task.execute(new Bundle());
        }
        // If the process is killed mid-sync, the system does not recreate the service, so an
        // interrupted sync only resumes when a caller starts it again.
        return Service.START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * True from the moment onStartCommand launches a task until onPostExecute clears it.
     */
    public boolean isRunning() {
        return task == null ? false : true;
    }



    private Notification getNotification() {
        // Indeterminate progress (max 0, progress 0) and an ongoing flag, so the user cannot swipe
        // the notification away while syncing.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setProgress(0, 0, true)
                .setContentText(getApplicationContext().getString(R.string.sync_in_progress))
                .setContentTitle(getApplicationContext().getString(R.string.sync_label))
                .setOngoing(true).setSmallIcon(R.drawable.ic_stat_notification)
                .setTicker(getApplicationContext().getString(R.string.sync_label))
                .setWhen(System.currentTimeMillis());
        return notificationBuilder.build();
    }


    /**
     * Hands bound clients the service instance itself, which works only for clients in the same
     * process.
     */
    public class LocalBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }


    private class SyncTask extends AsyncTask<Bundle, Void, Boolean> {

        /**
         * db and user are filled at the start of doInBackground and shared by every step method
         * below.
         */
        private SelnozaDbHelper db;
        private User user;

        @Override
        protected Boolean doInBackground(Bundle... params) {
            Log.i(TAG, "Sync Started...");

            db = SelnozaDbHelper.getInstance(getApplicationContext());
            // This user's server address and auth token are used for every request, so each step
            // handles only this user's data.
            user = db.getCurrentUser();

            // retrieve messages from server
            if (!retrieveMessages()) {
                return false;
            }

            // upload images
            if (!uploadImages()) {
                return false;
            }

            // Create FormData
            if (!createFormDatas()) {
                return false;
            }

            // Update FormData
            if (!updateFormDatas()) {
                return false;
            }

            // Sync FormTypes
            if (!syncFormTypes()) {
                return false;
            }

            Log.i(TAG, "Retrieve ids");
            // get remote form data ids
            Results.FormDataList formDataList = Server.getFormDataList(user.getServer(), user.getAuthToken());
            if (formDataList.getError() != Server.ErrorType.NO_ERRORS) {
                return false;
            }
            HashSet<String> remoteFdIds = formDataList.getIds();

            // Retrieve FormDatas, and sync data on device
            if (!retrieveFormDatas(remoteFdIds)) {
                return false;
            }

            // cleanup db, elements not on remote must be deleted
            if (!cleanUp(remoteFdIds)) {
                return false;
            }

            // Post index
            if (!postIndexing()) {
                return false;
            }

            // remove need sync flag
            db.setNeedSyncUser(user.getId(), false);

            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread after doInBackground; nulling task here allows the next
            // onStartCommand to start a new sync.
            stopForeground(true);
            task = null;
            // Broadcast result to update ui.
            Intent localIntent = new Intent(ACTION_BROADCAST);
            // send result
            localIntent.putExtra(EXTRA_SYNC_RESULT, success);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
        }



        /**
         * Stores the server's messages, then resolves each unprocessed one against a local user
         * and form type. Ids of resolved or already processed messages are marked read on the
         * server and then deleted locally. Messages whose user or form type is unknown are deleted
         * locally only, without being reported to the server.
         */
        private boolean retrieveMessages() {

            String deviceId = db.getDeviceId();

            Log.i(TAG, "Retrieve messages");
            Results.Messages messages = Server.retrieveMessages(user.getServer(), user.getAuthToken(), deviceId);
            if (messages.getError() != Server.ErrorType.NO_ERRORS) {
                return false;
            }

            // process messages
            JSONArray array = messages.getMessages();
            JSONObject object;
            for (int i = 0; i < array.length(); i++) {
                object = array.optJSONObject(i);
                DeviceMessage dm = new DeviceMessage(object);
                db.createOrUpdateDeviceMessage(dm);
            }

            // Process messages
            JSONArray toDelete = new JSONArray();
            // Reads back every stored message, including those left from earlier runs, so messages
            // whose mark-as-read call failed before are retried here.
            List<DeviceMessage> dmMessages = db.getDeviceMessages();
            for(DeviceMessage dm: dmMessages) {
                if(!dm.isProcessed()) {
                    // Check if exist user
                    User u = db.getUserByServerId(dm.getUser());
                    if(u == null) {
                        // not found user, delete message locally
                        db.deleteDeviceMessage(dm.getId());
                    } else {

                        FormType ft = db.getFormType(dm.getFormType(), u.getId());
                        if(ft == null) {
                            // form type not found, delete message locally
                            Log.w(TAG, "Not found form type to process message, deleting it");
                            db.deleteDeviceMessage(dm.getId());
                        } else {
                            // Records local form type and user ids on the message before it is
                            // saved as processed.
                            dm.setFormTypeId(ft.getId());
                            dm.setUserId(u.getId());
                            dm.setProcessed(true);
                            db.createOrUpdateDeviceMessage(dm);
                            toDelete.put(dm.getId());
                        }
                    }
                } else {
                    // Processed in an earlier run but still stored, for example because marking it
                    // read failed then.
                    toDelete.put(dm.getId());
                }
            }

            // delete messages
            if(toDelete.length() > 0) {
                // Local deletion happens only after the server accepts the read mark; on failure
                // the messages stay and are sent again next run.
                if(Server.markMessagesAsReaded(user.getServer(), user.getAuthToken(), deviceId, toDelete) != Server.ErrorType.NO_ERRORS) {
                    return false;
                }
                db.deleteDeviceMessages(toDelete);
            }

            return true;
        }


        // send pending images to server
        private boolean uploadImages() {
            // Each image is sent as a file named after its field plus ".jpg". The upload flag is
            // cleared right after each success, so a later failure keeps the earlier images done
            // and stops the sync.
            Log.i(TAG, "Upload images...");

            // get images to upload changed or created
            List<Image> images = db.getImagesToUpload(user.getId());
            for (Image img : images) {
                // upload image
                Server.ErrorType error = Server.uploadImage(user.getServer(), user.getAuthToken(),
                        img.getFilePath(), img.getFieldName() + ".jpg", img.getId());

                if (error == Server.ErrorType.NO_ERRORS) {
                    // delete flag to upload
                    db.cleanUploadImage(img.getId(), user.getId());
                } else {
                    return false;
                }
            }
            return true;
        }


        // upload new form datas
        private boolean createFormDatas() {
            Log.i(TAG, "New FormDatas...");

            // Follows the same per-item pattern as uploadImages. A JSONException while building
            // any payload aborts the step with false.
            try {
                // get New form datas
                List<FormData> formDatas = db.getFormDatasToCreate(user.getId());
                for (FormData fd : formDatas) {
                    // generate JSON to publish
                    JSONObject formDataJson = db.getJSONFromFormDataToSync(fd);

                    // Post FormData To server
                    Server.ErrorType errorType = Server.createFormData(user.getServer(), user.getAuthToken(), formDataJson);
                    if (errorType == Server.ErrorType.NO_ERRORS) {
                        // Update sync flag
                        db.cleanCreatedFormData(fd.getId(), user.getId());
                    } else {
                        return false;
                    }
                }

            } catch (JSONException e) {
                // Json error
                Log.e(TAG, "Problem generate JSON for create", e);
                return false;
            }
            return true;
        }


        // upload modified formdatas
        private boolean updateFormDatas() {
            Log.i(TAG, "Update FormDatas...");

            // NOT_ACCESS and NOT_FOUND mark the record broken via breakFormData and move on to the
            // next one. Any other error stops the whole sync.
            try {
                List<FormData> formDatas = db.getFormDatasToUpdate(user.getId());
                for (FormData fd : formDatas) {
                    // generate json
                    JSONObject formDataJson = db.getJSONFromFormDataToSync(fd);

                    // Post FormData To server
                    Server.ErrorType errorType = Server.updateFormData(user.getServer(), user.getAuthToken(), formDataJson);
                    if (errorType == Server.ErrorType.NO_ERRORS) {
                        db.cleanSyncFormData(fd.getId(), user.getId());
                    } else if (errorType == Server.ErrorType.NOT_ACCESS ) {
                        // no access
                        db.breakFormData(fd, "NO ACCESS");
                    } else if(errorType == Server.ErrorType.NOT_FOUND) {
                        // not found
                        db.breakFormData(fd, "NOT FOUND");
                    } else { // break sync
                        return false;
                    }
                }
            } catch (JSONException e) {
                // Json error
                Log.e(TAG, "Problem generate JSON for update", e);
                return false;
            }

            return true;
        }


        // update formtypes
        private boolean syncFormTypes() {
            Log.i(TAG, "Sync FormTypes...");
            Results.FormTypes result = Server.getFormTypes(user.getServer(), user.getAuthToken());
            if(result.getError() != Server.ErrorType.NO_ERRORS) {
                return false;
            }

            // create or update
            return db.createOrUpdateFormTypes(user, result.getFormTypes());
        }



        // retrive formdatas from server
        private boolean retrieveFormDatas(HashSet<String> remoteFdIds) {

            Log.i(TAG, "Sync FormDatas");


            // On a full sync every remote id is fetched. Otherwise a remote id is fetched if it is
            // marked for download or unknown locally. For example, remote {a,b,c}, local {a,b} and
            // modified {b} give a fetch list of b and c.
            List<String> fetchList = new ArrayList<>();
            // get if full sync, (all form datas)
            if(user.isFullSync()) {
                // downloads all form data ids found on server
                fetchList.addAll(remoteFdIds);
            } else {
                // download modified formdatas and new
                HashSet<String> modified = db.getFormDatasToDownload(user.getId());
                HashSet<String> currentIds = db.getAllFormDatas(user.getId());
                for(String remoteFdId: remoteFdIds) {
                    if(modified.contains(remoteFdId)) {
                        fetchList.add(remoteFdId);
                    } else if(!currentIds.contains(remoteFdId)) {
                        fetchList.add(remoteFdId);
                    }
                }
            }

            // download form datas
            // a cache of current formtypes
            Map<String, FormType> cache = db.getFormTypeCache(user.getId());
            JSONArray ids = new JSONArray();
            for(String id : fetchList) {
                ids.put(id);
                // When a block fills, it is requested and synced, then a fresh array starts the
                // next block; any failed block ends the step.
                if(ids.length() == BLOCK_LENGTH) {
                    // request via ids
                    Results.FormDatas remote = Server.getFormDatas(user.getServer(), user.getAuthToken(), ids);
                    if(remote.getError() != Server.ErrorType.NO_ERRORS) {
                        return false;
                    }
                    // sync content
                    if(!db.syncFormDatas(user, remote.getFormDatas(), cache, getApplicationContext())) {
                        return false;
                    }
                    // renew JSONArray
                    ids = new JSONArray();
                }
            }
            // Sends the final partial block, such as the last 500 of 4500 ids; an exact multiple
            // of BLOCK_LENGTH leaves this array empty and skips it.
            if(ids.length() > 0) {
                // request via ids
                Results.FormDatas remote = Server.getFormDatas(user.getServer(), user.getAuthToken(), ids);
                if(remote.getError() != Server.ErrorType.NO_ERRORS) {
                    return false;
                }
                // sync content
                if(!db.syncFormDatas(user, remote.getFormDatas(), cache, getApplicationContext())) {
                    return false;
                }
            }
            return true;
        }


        // cleanup db, delete not existing form datas from device during sync
        private boolean cleanUp(HashSet<String> remoteFdIds) {
            Log.i(TAG, "Start clean up ...");
            // Local ids minus remote ids are deleted; for example, local [a,b,d] and remote
            // {a,b,c} delete only d. This step always returns true.
            List<String> currentFdIds = db.getCurrentFormDatas(user.getId());
            // extract all elements thats not exists on server
            currentFdIds.removeAll(remoteFdIds);
            if(currentFdIds.size() > 0) {
                db.deleteFormDatas(currentFdIds, user.getId());
            }
            Log.i(TAG, "End clean up");
            return true;
        }


        // process formdatas form index
        private boolean postIndexing() {
            Log.i(TAG, "Post indexing ...");

            // Each flagged form data is re-indexed with a form-type cache keyed by local id and
            // then saved; this step always returns true.
            List<FormData> fds = db.getFormDatasNeedPostIndex(user.getId());
            if(fds.size() > 0) {
                // get a formtype cache
                Map<Long, FormType> cache = db.getFormTypeCacheById(user.getId());
                // update formdatas
                for(FormData fd: fds) {
                    fd.postSyncIndex(cache, db, getApplicationContext());
                    db.saveFormData(fd);
                }
            }

            return true;
        }



    }

}
