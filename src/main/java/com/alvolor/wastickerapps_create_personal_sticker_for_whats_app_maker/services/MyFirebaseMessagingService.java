/*
 * Handles incoming Firebase messages. Notification payloads are only logged. Data payloads are
 * parsed to JSON, held back by a random wait on the calling thread, and then turned into an update
 * record. The update is handed to ErpUpdatesManager, which reports whether it is valid, and only a
 * valid update goes on to fetch its picture and show a notification. Parse and processing failures
 * inside the handlers are caught and logged rather than thrown.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.services;

import android.os.Build;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.controllers.ErpUpdatesManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models.ErpUpdate;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        log("onMessageReceived: " + remoteMessage);

        if (remoteMessage != null) {
            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                log("Notification Body: " + remoteMessage.getNotification().getBody());
                handleNotification(remoteMessage.getNotification().getBody());
            }

            if (remoteMessage.getData().size() > 0) {
                log("Data Payload: " + remoteMessage.getData().toString());

                try {
                    JSONObject json = new JSONObject(remoteMessage.getData().toString());
                    // Wait a random delay before handling the data message
                    int noOfMillisecondsToWait = FbbUtils.getRandomNumber(1000, 15000);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        noOfMillisecondsToWait = FbbUtils.getRandomNumber(1000, 5000);
                    }

                    log("noOfMillisecondsToWait : " + noOfMillisecondsToWait);
                    long millisToWait = noOfMillisecondsToWait;
                    try {
                        // Sleeping blocks the thread that delivered the message. An interrupt only
                        // ends the wait early, and handling still continues.
                        Thread.sleep(millisToWait);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    handleDataMessage(json);

                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }

        }

    }

    private void handleNotification(String message) {
        log("handleNotification :" + message);
    }

    private void handleDataMessage(JSONObject json) {
        log("handleDataMessage json: " + json.toString());

        try {
            // The data message must carry an "erpUpdate" object. Without it, getJSONObject throws
            // and the message is dropped after logging.
            JSONObject erpUpdateJsonObject = json.getJSONObject("erpUpdate");
            ErpUpdate erpUpdate = ErpUpdate.from(erpUpdateJsonObject);
            long erpUpdateVersion = erpUpdate.getId();
            // The update's id is passed as its version, together with the parsed object and the
            // raw JSON. The returned flag decides whether a notification is shown.
            boolean isValidErpUpdate = ErpUpdatesManager.getInstance(getApplicationContext()).setCurrentErpUpdate(erpUpdateVersion, erpUpdate, erpUpdateJsonObject);
            log("isValidErpUpdate : " + isValidErpUpdate);
            if (isValidErpUpdate) {
                erpUpdate.getPictureAndShowNotification(getApplicationContext());
            }

        } catch (JSONException e) {
            log("Json Exception: " + e.getMessage());
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    public void log(String data) {
        FbbUtils.log(getClass().getSimpleName(), data);
    }
}
