/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase, not rebuilt): the
 * Service base of the app's message services. Started with an intent, as the platform delivers a
 * push, it turns the intent's extras into the message's data map ("gcm.notification.body" becomes
 * the notification body) and calls onMessageReceived on a worker thread, then stops itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        String body = data.remove("gcm.notification.body");
        final RemoteMessage remoteMessage = new RemoteMessage(data, body);
        // A thread per push lets handlers overlap; Firebase handles pushes one at a time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(remoteMessage);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
