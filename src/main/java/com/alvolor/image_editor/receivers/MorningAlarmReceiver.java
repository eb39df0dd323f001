/*
 * Handles the morning alarm broadcast by asking ErpUpdatesManager for the latest daily update with
 * MORNING timing and, on success, routing it through onNewErpUpdateReceived. That static method
 * first deletes the update's stored original image file, then branches on the update type. For
 * template, clip art and quote updates it looks up the referenced category locally and runs a data
 * sync first when the category is missing. It stops early for template or clip art updates whose
 * category is already downloaded. Whenever it goes ahead, the update is recorded with
 * setCurrentErpUpdate, and a notification is shown only if that call returns true.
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

public class MorningAlarmReceiver extends BroadcastReceiver {
    public MorningAlarmReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        log("onReceive  trretret " + intent);
        // A fetch error ends the broadcast handling after a log line; no retry is scheduled from
        // here.
        ErpUpdatesManager.getInstance(context).getLatestDailyErpUpdateFromServer(ErpUpdate.TimingMethod.MORNING, new ErpUpdatesManager.GetLatestDailyErpUpdateListener() {
            @Override
            public void onGetLatestDailyErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject erpUpdateJsonObject) {
                log("onGetLatestDailyErpUpdateSuccessful : " + erpUpdate);
                // The update is passed on without a null check, so this path relies on the
                // listener delivering a non-null ErpUpdate, because onNewErpUpdateReceived
                // dereferences it on its first line.
                onNewErpUpdateReceived(context, erpUpdate, erpUpdateJsonObject);

            }

            @Override
            public void onGetLatestDailyErpUpdateError(String errorMessage) {
                log("onGetLatestDailyErpUpdateError : " + errorMessage);

            }
        });
    }

    /**
     * Returns the same constant on every call, so every caller that builds a request with it gets
     * an identical code.
     */
    public static int getRequestCode() {
        return 12121;
    }

    /**
     * Public and static, so it can be called with any context and an already parsed update; the
     * JSON object is only forwarded to setCurrentErpUpdate and never read here.
     */
    public static void onNewErpUpdateReceived(final Context context, final ErpUpdate erpUpdate, final JSONObject erpUpdateJsonObject) {
        // Runs before any type check, so the stored image file is removed even when the method
        // later returns early because the category is already downloaded; the result of delete is
        // ignored.
        if (erpUpdate.getOriginalImageFile().exists()) {
            erpUpdate.getOriginalImageFile().delete();
        }

        final ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(context);

        if (erpUpdate.getType() == ErpUpdate.Type.NEW_TEMPLATE_AVAILABLE) {
            final TemplatesManager templatesManager = TemplatesManager.getInstance(context);
            TemplateCategory templateCategory = templatesManager.getTemplateCategory(erpUpdate.getTemplateCategoryToDownloadId());
            // An id with no local entry triggers a non-forced sync (second argument false); the
            // update is recorded and notified only from the completion callback, and a failed sync
            // drops it after a log line.
            if (templateCategory == null) {
                log("Template Category is null : " + erpUpdate.getId() + "," + erpUpdate.getTemplateCategoryToDownloadId());

                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {

                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        // Runs once the sync completes, whether or not the category now exists
                        // locally; no second lookup is made.
                        if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMessage) {
                        FbbUtils.log("onSyncDataFromErpFailed : " + errorMessage);
                    }
                });
            } else if (templateCategory.isDownloaded()) {
                log("Template Category is already downloaded : " + templateCategory);
                // Returning here also skips the log line at the end of the method, so that line
                // never appears for an already-downloaded category.
                return;
            } else {
                // The category is known but not yet downloaded, so the update is recorded and
                // notified at once, without a sync.
                if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else if (erpUpdate.getType() == ErpUpdate.Type.NEW_CLIP_ART_AVAILABLE) {
            // This branch is chained to the template block above, so a template update never
            // reaches the final else below and is handled only once.
            final ClipArtsManager clipArtsManager = ClipArtsManager.getInstance(context);
            ClipArtCategory clipArtCategory = clipArtsManager.getClipArtCategory(erpUpdate.getClipArtCategoryToDownloadId());

            // Same three-way rule as for templates: missing means sync then notify, downloaded
            // means return, otherwise notify now.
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
                    public void onSyncDataFromErpFailed(String errorMessage) {
                        FbbUtils.log("onSyncDataFromErpFailed : " + errorMessage);
                    }
                });
            } else if (clipArtCategory.isDownloaded()) {
                log("clipArtCategory  is already downloaded : " + clipArtCategory);
                return;
            } else {
                if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else if (erpUpdate.getType() == ErpUpdate.Type.NEW_QUOTE_AVAILABLE) {
            QuotesManager quotesManager = QuotesManager.getInstance(context);
            // Quotes are looked up with getQuoteCategoryFromCache and have no isDownloaded check,
            // so any category found there leads straight to setCurrentErpUpdate and, if it returns
            // true, a notification.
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
                    public void onSyncDataFromErpFailed(String errorMessage) {
                        FbbUtils.log("onSyncDataFromErpFailed : " + errorMessage);
                    }
                });
            } else {
                if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else {
            // Any other type is recorded and notified without a category lookup or a sync.
            if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                erpUpdate.getPictureAndShowNotification(context);
            }
        }

        // Reached by every path except the two already-downloaded returns, including when a sync
        // is still pending or setCurrentErpUpdate returned false, so this line does not confirm
        // that a notification was posted.
        log("onGetLatestErpUpdateSuccessful showing notification : " + erpUpdate + " ... ");
    }

    /**
     * Tags each line with this class's simple name, so static callers also log under the
     * receiver's name.
     */
    public static void log(String data) {
        FbbUtils.log(MorningAlarmReceiver.class.getSimpleName(), data);
    }
}
