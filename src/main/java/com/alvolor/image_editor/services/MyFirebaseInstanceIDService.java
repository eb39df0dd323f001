/*
 * Keeps Firebase Cloud Messaging registration state when the instance ID token is refreshed:
 * onTokenRefresh saves the new token in a preferences file, sends a local broadcast carrying it,
 * and then subscribes the app to the global update topic. That topic subscription is guarded by a
 * boolean preference, so it is attempted again only while the flag is false.
 */
package com.alvolor.image_editor.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {


    /**
     * Action of the local broadcast sent after each refresh; the new token travels in its "token"
     * extra.
     */
    public static final String REGISTRATION_COMPLETE = "fcm_registrationComplete";
    public static final String SHARED_PREF = "fcm_ah_firebase";

    @Override
    public void onTokenRefresh() {

        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        log("onTokenRefresh: ");
        storeRegIdInPref(refreshedToken);
        sendRegistrationToServer(refreshedToken);

        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        registrationComplete.putExtra("token", refreshedToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

        // Runs on every refresh, but the saved flag makes it a no-op once a subscription has been
        // recorded.
        subscribeToTopicsIfNecessary(getApplicationContext());
    }

    public static void subscribeToTopicsIfNecessary(Context context) {
        if (FbbUtils.getBooleanFromSharedPreferences(context, "is_topics_subscribed-erp_update", false)) {
            log("FCM : subscribeToTopicsIfNecessary already subscribed");
        } else {
            try {
                log("FCM : subscribeToTopic doing ");
                FirebaseMessaging.getInstance().subscribeToTopic("erp_update_global");
                // The flag is saved only if subscribeToTopic returned without throwing; on an
                // exception it stays false and the next call tries again.
                FbbUtils.saveToSharedPreferences(context, "is_topics_subscribed-erp_update", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    private void sendRegistrationToServer(final String token) {
        log("sendRegistrationToServer");
    }

    private void storeRegIdInPref(String token) {
        // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so the token is stored
        // before the local broadcast is sent.
        SharedPreferences pref = getApplicationContext().getSharedPreferences(SHARED_PREF, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        editor.commit();
    }

    public static void log(String data) {
        FbbUtils.log(MyFirebaseInstanceIDService.class.getSimpleName(), data);
    }

}
