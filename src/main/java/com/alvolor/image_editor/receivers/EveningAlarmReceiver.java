/*
 * Handles the evening alarm broadcast by fetching the day's evening ErpUpdate and acting on it.
 * onReceive asks ErpUpdatesManager for the latest daily update, and a successful result goes to
 * onNewErpUpdateReceived. That method deletes the update's existing original image file, then
 * checks whether the referenced template, clip art or quote category is known locally. If it is,
 * the update is stored and notified at once; if not, ConnectivityChangedBroadcastReceiver's sync
 * chain runs first and the notification follows its completion. No version, id or expiry filter is
 * applied on this path.
 */
package com.alvolor.image_editor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.ClipArtsManager;
import com.alvolor.image_editor.controllers.ErpUpdatesManager;
import com.alvolor.image_editor.controllers.QuotesManager;
import com.alvolor.image_editor.controllers.TemplatesManager;
import com.alvolor.image_editor.models.ClipArtCategory;
import com.alvolor.image_editor.models.QuoteCategory;
import com.alvolor.image_editor.models.TemplateCategory;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models.ErpUpdate;

import org.json.JSONObject;

public class EveningAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        log("onReceive  sdkjfdskjf " + intent);
        // Requests the update with the EVENING timing method. An error is only logged; nothing
        // here retries.
        ErpUpdatesManager.getInstance(context).getLatestDailyErpUpdateFromServer(ErpUpdate.TimingMethod.EVENING, new ErpUpdatesManager.GetLatestDailyErpUpdateListener() {
            @Override
            public void onGetLatestDailyErpUpdateSuccessful(final ErpUpdate erpUpdate, final JSONObject jsonObject) {
                log("onGetLatestDailyErpUpdateSuccessful : " + erpUpdate);
                onNewErpUpdateReceived(context, erpUpdate, jsonObject);
            }

            @Override
            public void onGetLatestDailyErpUpdateError(String errorMessage) {
                log("onGetLatestDailyErpUpdateError : " + errorMessage);
            }
        });
    }

    /**
     * Returns the same constant on every call, so all users of this receiver's request code share
     * one value.
     */
    public static int getRequestCode() {
        return 34343;
    }

    /**
     * The file delete happens before any branching. It therefore runs even when the method later
     * returns early because the category is already downloaded.
     */
    public static void onNewErpUpdateReceived(final Context context, final ErpUpdate erpUpdate, final JSONObject erpUpdateJsonObject) {
        if (erpUpdate.getOriginalImageFile().exists())
            erpUpdate.getOriginalImageFile().delete();

        final ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(context);
        if (erpUpdate.getType() == ErpUpdate.Type.NEW_TEMPLATE_AVAILABLE) {
            final TemplatesManager templatesManager = TemplatesManager.getInstance(context);
            TemplateCategory templateCategory = templatesManager.getTemplateCategory(erpUpdate.getTemplateCategoryToDownloadId());
            if (templateCategory == null) {
                log("Template Category is null : " + erpUpdate.getId() + "," + erpUpdate.getTemplateCategoryToDownloadId());

                // Calls the shared sync chain with forceLoad false, so each manager reloads only
                // if it decides that is required. The notification is posted from the completion
                // callback alone.
                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMesage) {
                        FbbUtils.log(" onSyncDataFromErpFailed  ");
                    }
                });
            } else {
                // Unlike a missing category, a downloaded template category ends the method
                // without storing the update, showing a notification or writing the final log
                // line.
                if (templateCategory.isDownloaded()) {
                    log("Template Category is already downloaded : " + templateCategory);
                    return;
                } else {
                    if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                        erpUpdate.getPictureAndShowNotification(context);
                    }
                }
            }
        } else if (erpUpdate.getType() == ErpUpdate.Type.NEW_CLIP_ART_AVAILABLE) {
            final ClipArtsManager clipArtsManager = ClipArtsManager.getInstance(context);
            ClipArtCategory clipArtCategory = clipArtsManager.getClipArtCategory(erpUpdate.getClipArtCategoryToDownloadId());
            if (clipArtCategory == null) {
                FbbUtils.log("clipArtCategory is null : " + erpUpdate.getId() + "," + erpUpdate.getClipArtCategoryToDownloadId());

                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : clipArtCategory ");
                        if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMesage) {
                        FbbUtils.log(" onSyncDataFromErpFailed  ");
                    }
                });
            } else {
                // The same early return applies to clip art: a downloaded category means no
                // notification.
                if (clipArtCategory.isDownloaded()) {
                    log("clipArtCategory  is already downloaded : " + clipArtCategory);
                    return;
                } else {
                    if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                        erpUpdate.getPictureAndShowNotification(context);
                    }
                }
            }
        } else if (erpUpdate.getType() == ErpUpdate.Type.NEW_QUOTE_AVAILABLE) {
            final QuotesManager quotesManager = QuotesManager.getInstance(context);
            QuoteCategory quoteCategory = quotesManager.getQuoteCategoryFromCache(erpUpdate.getQuoteCategoryToShowId());
            if (quoteCategory == null) {
                FbbUtils.log("Quote Category is null : " + erpUpdate.getId() + "," + erpUpdate.getQuoteCategoryToShowId());
                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMesage) {
                        FbbUtils.log(" onSyncDataFromErpFailed  ");
                    }
                });
            } else {
                // A cached quote category is enough to notify; quotes have no downloaded-state
                // check here.
                if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else {
            // Other update types skip the catalog lookup and go straight to storing and notifying.
            if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                erpUpdate.getPictureAndShowNotification(context);
            }
        }
        // Also logged when the notification is still waiting on the sync callback.
        log("onGetLatestErpUpdateSuccessful showing notification : " + erpUpdate + " ... ");
    }

    /**
     * Prefixes every message with the simple class name, "EveningAlarmReceiver", as the tag.
     */
    public static void log(String string) {
        FbbUtils.log(EveningAlarmReceiver.class.getSimpleName(), string);
    }
}
