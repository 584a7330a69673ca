package app.selnoza.services;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.selnoza.data.DeviceMessage;
import app.selnoza.data.FormType;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.User;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push messages and tokens. A message is stored as a device message; when its user and
 * form type are known here it is linked to them and saved processed, which marks its record for
 * download and flags the user for sync, as SyncService does with the messages it fetches. The
 * next sync acknowledges it. MainActivity hears RTMESSAGE_ACTION and reloads.
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PushMessagingService";

    public static final String RTMESSAGE_ACTION = "app.selnoza.mobiletasks.RTMESSAGEACTION";

    /**
     * Every devicemessages column is NOT NULL, so a message lacking one of these keys is dropped.
     */
    private static final String[] REQUIRED_KEYS = {"id", "user", "type", "formType", "formDataId", "code"};

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        for (String key : REQUIRED_KEYS) {
            if (data.get(key) == null) {
                Log.w(TAG, "Push message without " + key + ", ignored");
                return;
            }
        }
        DeviceMessage dm = new DeviceMessage(data);
        SelnozaDbHelper db = SelnozaDbHelper.getInstance(getApplicationContext());
        User u = db.getUserByServerId(dm.getUser());
        if (u != null) {
            FormType ft = db.getFormType(dm.getFormType(), u.getId());
            if (ft != null) {
                dm.setUserId(u.getId());
                dm.setFormTypeId(ft.getId());
                dm.setProcessed(true);
            }
        }
        // Unknown users or form types are left unprocessed; the next sync deletes them.
        db.createOrUpdateDeviceMessage(dm);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent(RTMESSAGE_ACTION));
    }

    /**
     * The token is sent with the next login.
     */
    @Override
    public void onNewToken(String token) {
        SelnozaDbHelper.getInstance(getApplicationContext()).updateFirebaseToken(token);
    }
}
