/*
 * Receives Firebase Cloud Messaging messages and turns their data payloads into refresh requests
 * for the app's content managers. A notification part is only logged; a data part is rebuilt as a
 * JSONObject, its handling is delayed by a random wait, and handleDataMessage then reads boolean
 * flags from it. A true syncAll runs one forced full sync and ignores every other key. Otherwise
 * each sync flag starts a forced refresh in its own manager, and both an embedded erpUpdate object
 * and a fetched non-null latest update are handed to
 * ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived. Every refresh callback except the
 * update fetch only logs.
 */
package com.alvolor.image_editor.services;

import android.content.Context;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.BackgroundFramesManager;
import com.alvolor.image_editor.controllers.ClipArtsManager;
import com.alvolor.image_editor.controllers.ErpUpdatesManager;
import com.alvolor.image_editor.controllers.PatternsManager;
import com.alvolor.image_editor.controllers.TaggedImagesManager;
import com.alvolor.image_editor.controllers.TemplatesManager;
import com.alvolor.image_editor.controllers.WatermarksManager;
import com.alvolor.image_editor.models.BackgroundFrameCategory;
import com.alvolor.image_editor.models.ClipArtCategory;
import com.alvolor.image_editor.models.PatternCategory;
import com.alvolor.image_editor.models.TemplateCategory;
import com.alvolor.image_editor.models.WatermarkItem;
import com.alvolor.image_editor.receivers.ConnectivityChangedBroadcastReceiver;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models.ErpUpdate;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        log("onMessageReceived: " + remoteMessage);
        // The message is logged before this check, so a null message still leaves one log line
        // before being ignored.
        if (remoteMessage == null)
            return;

        // A message can carry both a notification and a data part; both are handled, the
        // notification first.
        if (remoteMessage.getNotification() != null) {
            log("Notification Body: " + remoteMessage.getNotification().getBody());
            handleNotification(remoteMessage.getNotification().getBody());
        }

        if (remoteMessage.getData().size() > 0) {
            log("Data Payload: " + remoteMessage.getData().toString());
            try {
                // The data map is rebuilt from its string form; if that parse throws, the catch
                // below logs it and the message is dropped before any wait.
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                // wait a random delay before handling the data message
                int noOfMillisecondsToWait = FbbUtils.getRandomNumber(1000, 25000);
                log("noOfMillisecondsToWait : " + noOfMillisecondsToWait);
                try {
                    // Blocks the thread running onMessageReceived for the whole wait, using the
                    // value from getRandomNumber(1000, 25000) as milliseconds; an interrupt only
                    // ends the wait early, and the message is still handled.
                    Thread.sleep(noOfMillisecondsToWait);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handleDataMessage(json);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Only logs the body; a notification part triggers no other work in this service.
     */
    private void handleNotification(String message) {
        log("handleNotification :" + message);
    }

    private void handleDataMessage(JSONObject json) {
        log("handleDataMessage json: " + json.toString());
        final Context context = getApplicationContext();
        // Shared by every request below, so no call made from this method is a non-forced sync.
        final boolean forceLoad = true;
        try {
            // A missing flag, or one that cannot be read as a boolean, counts as false through
            // optBoolean. For example, {syncAll=true, syncClipArts=true} runs only the full sync,
            // because the else branch holding every other key is skipped.
            if (json.optBoolean("syncAll", false)) {
                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, forceLoad, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("onSyncDataFromErpComplete : onReceive ");
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMessage) {
                        FbbUtils.log("onSyncDataFromErpFailed : onReceive ");
                    }
                });
            } else {
                // Each flag is checked on its own, so one message can start several refreshes in
                // this fixed order; for example, {syncClipArts=true, syncWatermarks=true} starts
                // only the clip art and watermark refreshes.
                if (json.optBoolean("syncBackgroundFrames", false)) {
                    BackgroundFramesManager.getInstance(context).getLatestBackgroundFrameDataFromServerIfRequired(forceLoad, new BackgroundFramesManager.GetAllBackgroundFramesDataListener() {
                        @Override
                        public void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> backgroundFrameCategories) {
                            log("onGetAllBackgroundFramesDataSuccessful from fcm");
                        }

                        @Override
                        public void onGetAllBackgroundFramesDataError(String errorMessage) {
                            log("onGetAllBackgroundFramesDataError from fcm : " + errorMessage);
                        }
                    });
                }

                if (json.optBoolean("syncClipArts", false)) {
                    ClipArtsManager.getInstance(context).getLatestClipArtDataFromServerIfRequired(forceLoad, new ClipArtsManager.GetAllClipArtsDataListener() {
                        @Override
                        public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> clipArtCategories) {
                            log("onGetAllClipArtsDataSuccessful from fcm");
                        }

                        @Override
                        public void onGetAllClipArtsDataError(String errorMessage) {
                            log("onGetAllClipArtsDataError from fcm : " + errorMessage);
                        }
                    });
                }

                if (json.optBoolean("syncTemplates", false)) {
                    TemplatesManager.getInstance(context).getLatestTemplateDataFromServerIfRequired(forceLoad, new TemplatesManager.GetAllTemplatesDataListener() {
                        @Override
                        public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> templateCategories) {
                            log("onGetAllTemplatesDataSuccessful from fcm");
                        }

                        @Override
                        public void onGetAllTemplatesDataError(String errorMessage) {
                            log("onGetAllTemplatesDataError from fcm : " + errorMessage);
                        }
                    });
                }

                if (json.optBoolean("syncPatterns", false)) {
                    PatternsManager.getInstance(context).getLatestPatternCategoriesFromServerIfRequired(forceLoad, new PatternsManager.GetAllPatternCategoriesListener() {
                        @Override
                        public void onGetAllPatternCategoriesSuccessful(ArrayList<PatternCategory> watermarksCache) {
                            log("onGetAllPatternCategoriesSuccessful from fcm");
                        }

                        @Override
                        public void onGetAllPatternCategoriesError(String errorMessage) {
                            log("onGetAllPatternCategoriesError from fcm : " + errorMessage);
                        }
                    });
                }

                if (json.optBoolean("syncWatermarks", false)) {
                    WatermarksManager.getInstance(context).getLatestWatermarkItemsFromServerIfRequired(forceLoad, new WatermarksManager.GetAllWatermarkItemsListener() {
                        @Override
                        public void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> watermarksCache) {
                            log("onGetAllWatermarkItemsSuccessful from fcm");
                        }

                        @Override
                        public void onGetAllWatermarkItemsError(String errorMessage) {
                            log("onGetAllWatermarkItemsError from fcm : " + errorMessage);
                        }
                    });
                }

                if (json.optBoolean("syncTaggedImages", false)) {
                    TaggedImagesManager.getInstance(context).getAllTaggedImageTagsFromServerIfRequired(forceLoad, new TaggedImagesManager.GetAllTaggedImageTagsListener() {
                        @Override
                        public void onGetAllTaggedImageTagsSuccessful() {
                            log("onGetAllTaggedImageTagsSuccessful from fcm");
                        }

                        @Override
                        public void onGetAllTaggedImageTagsError(String errorMessage) {
                            log("onGetAllTaggedImageTagsError from fcm : " + errorMessage);
                        }
                    });
                }

                if (json.optBoolean("syncErpUpdates", false)) {
                    ErpUpdatesManager.getInstance(context).getLatestErpUpdateFromServerIfRequired(forceLoad, new ErpUpdatesManager.GetLatestErpUpdateListener() {
                        @Override
                        public void onGetLatestErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject jsonObject) {
                            // A successful fetch can still deliver no update; that case is logged
                            // and nothing else happens.
                            if (erpUpdate == null) {
                                FbbUtils.log("onGetLatestErpUpdateSuccessful : erpUpdate is null so ignoring");

                            } else {
                                // Exceptions from the handler are caught and printed here, so a
                                // failing update does not propagate out of this callback.
                                try {
                                    ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived(context, erpUpdate, jsonObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onGetLatestErpUpdateError(String errorMessage) {
                            FbbUtils.log("onGetLatestErpUpdateError : " + errorMessage);
                        }
                    });
                }


                // Checked independently of syncErpUpdates, so one message can process both an
                // embedded update and a fetched one.
                JSONObject jsonObject = json.optJSONObject("erpUpdate");
                if (jsonObject != null) {
                    // If ErpUpdate.from or the handler throws, the catch blocks below log it;
                    // because this is the last step, no other request is skipped.
                    ErpUpdate erpUpdate = ErpUpdate.from(jsonObject);
                    ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived(getApplicationContext(), erpUpdate, jsonObject);
                }
            }
        } catch (JSONException e) {
            // JSONException is logged separately from other failures. Either way, a throw in one
            // step skips every later step: a failing syncClipArts call means the template,
            // pattern, watermark, tagged image and update steps do not run.
            log("Json Exception: " + e.getMessage());
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }

    }

    /**
     * Tags logs with the runtime class's simple name, whereas the other two classes' static
     * loggers use a fixed class literal.
     */
    public void log(String data) {
        FbbUtils.log(this.getClass().getSimpleName(), data);
    }
}
