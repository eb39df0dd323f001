/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase, not rebuilt): the
 * Service base of the app's token services; onTokenRefresh() is theirs to override.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
