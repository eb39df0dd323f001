/*
 * Keeps the Firebase messaging token and the topic subscription in step. On each token refresh the
 * service saves the new token to its own preferences file and logs it. It then announces the token
 * in-process through a local broadcast that carries it as an extra. Finally it makes sure the
 * device is subscribed to the update topic. The subscription is guarded by a shared-preferences
 * flag, so once that flag is set later calls skip it.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public static final String SHARED_PREF = "fcm_ah_firebase";
    public static final String REGISTRATION_COMPLETE = "fcm_registrationComplete";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        log("onTokenRefresh: ");
        storeRegIdInPref(refreshedToken);
        sendRegistrationToServer(refreshedToken);
        // Receivers registered with LocalBroadcastManager for REGISTRATION_COMPLETE read the token
        // from the "token" extra.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        registrationComplete.putExtra("token", refreshedToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        subscribeToTopicsIfNecessary(getApplicationContext());
    }

    public static void subscribeToTopicsIfNecessary(Context context) {
        // The flag is written only after subscribeToTopic returns without throwing, so a failed
        // attempt is retried on the next call.
        if(FbbUtils.getBooleanFromSharedPreferences(context, "is_topics_subscribed-erp_update", false)){
            log("FCM : subscribeToTopicsIfNecessary already subscribed");
        }else{
            try {
                log("FCM : subscribeToTopic doing ");
                FirebaseMessaging.getInstance().subscribeToTopic("erp_update_global");
                FbbUtils.saveToSharedPreferences(context,"is_topics_subscribed-erp_update", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendRegistrationToServer(String token) {
        log("sendRegistrationToServer: " + token);
    }

    private void storeRegIdInPref(String token) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences(SHARED_PREF, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        // commit writes synchronously, so the token is stored before the broadcast in
        // onTokenRefresh is sent.
        editor.commit();
    }

    public static void log(String data) {
        FbbUtils.log(MyFirebaseInstanceIDService.class.getSimpleName(), data);
    }
}
