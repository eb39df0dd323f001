/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase, not rebuilt): the
 * Service base of the app's token services; onTokenRefresh() is theirs to override. Started with
 * an intent, as the platform delivers a token refresh, it calls onTokenRefresh and stops itself.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
