/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud
 * Messaging). Only what the app's push-message service uses. Messages and new tokens arrive as
 * intents started on the service, so a run or a test plays the push server.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands a started ACTION_MESSAGING_EVENT intent (its extras are the message data) to
 * onMessageReceived, and an ACTION_NEW_TOKEN intent (extra EXTRA_TOKEN) to onNewToken, one at a
 * time on the main thread.
 */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())
                    && intent.getStringExtra(EXTRA_TOKEN) != null) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
