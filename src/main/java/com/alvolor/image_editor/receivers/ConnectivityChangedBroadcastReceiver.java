/*
 * Filters incoming ErpUpdate messages and refreshes the app's remote content catalog, and also
 * starts cleanup of cached images. onNewErpUpdateReceived rejects an update when the installed
 * version code is outside its range, when its id is not newer than the stored one, or when it has
 * expired. Otherwise it stores the update and shows its notification. If the template, clip art or
 * quote category it points to is not known locally, it first runs syncDataFromErpIfRequired and
 * posts the notification from that chain's completion callback. The sync chain loads background
 * frames, clip arts, templates and patterns one after another. doCleanUpTasksIfNecessary removes
 * previous days' images on a background executor.
 */
package com.alvolor.image_editor.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alvolor.boilerplate.base.FbbBroadcastReceiver;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.BackgroundFramesManager;
import com.alvolor.image_editor.controllers.ClipArtsManager;
import com.alvolor.image_editor.controllers.ErpUpdatesManager;
import com.alvolor.image_editor.controllers.ExportedEditorImagesManager;
import com.alvolor.image_editor.controllers.PatternsManager;
import com.alvolor.image_editor.controllers.QuotesManager;
import com.alvolor.image_editor.controllers.TaggedImagesManager;
import com.alvolor.image_editor.controllers.TemplatesManager;
import com.alvolor.image_editor.models.BackgroundFrameCategory;
import com.alvolor.image_editor.models.ClipArtCategory;
import com.alvolor.image_editor.models.PatternCategory;
import com.alvolor.image_editor.models.QuoteCategory;
import com.alvolor.image_editor.models.TemplateCategory;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.activities.MainActivity;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models.ErpUpdate;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class ConnectivityChangedBroadcastReceiver extends FbbBroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The broadcast is ignored unless BasicNetworkType reports an internet connection; when
        // connected, only the intent action is logged.
        if (BasicNetworkType.isConnectedToInternet(context)) {
            log("onReceive with internet connection : " + intent.getAction());
            if (!MainActivity.isRunning()) {
            }
        }
    }

    /**
     * Returns at once. The deletions run later in DoCleanUpTasks on its preferred executor, so
     * callers may invoke this from the main thread.
     */
    public static void doCleanUpTasksIfNecessary(Context context) {
        FbbUtils.log("Main activity not running, removing old trending images and erp update images , tagged images manager");
        new DoCleanUpTasks(context).executeOnPreferredExecutor();
    }

    /**
     * Returns false when the update is rejected by version range, stored id or expiry, or when a
     * clip-art category is already downloaded. Returns true otherwise. That includes cases where
     * setCurrentErpUpdate declines and nothing is shown, and cases where the notification waits on
     * an asynchronous sync.
     */
    public static boolean onNewErpUpdateReceived(final Context context, final ErpUpdate erpUpdate, final JSONObject erpUpdateJsonObject) {
        final ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(context);

        // The app version code is read from the installed package; 7017 is kept only if the
        // package info cannot be read.
        int versionCode = 7017;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Both bounds are inclusive: with minimum 100 and maximum 200, version codes 100, 150 and
        // 200 pass, while 99 and 201 return false.
        if (versionCode < erpUpdate.getMinimumAppVersionCode() || versionCode > erpUpdate.getMaximumAppVersionCode()) {
            FbbUtils.log("versionCode is not supported for this erp update notification between min and max : " + versionCode);
            return false;
        }
        FbbUtils.log("versionCode is in between min and max : " + versionCode);

        // Only ids strictly greater than the stored version get through. With a stored version of
        // 41, an update with id 41 is dropped and one with id 42 continues.
        if (erpUpdatesManager.getCurrentErpUpdateVersion() >= erpUpdate.getId()) {
            FbbUtils.log("Ignoring Erp Update due to version getCurrentErpUpdateVersion : " + erpUpdatesManager.getCurrentErpUpdateVersion() + " | latestVersion : " + erpUpdate.getId());
            return false;
        }

        long currentDeviceTime = System.currentTimeMillis();
        long maxDeviceTime = erpUpdate.getMaxDateInUtcMilliseconds();
        FbbUtils.log(" time diff : currentDeviceTime - " + currentDeviceTime + " , maxDeviceTime - " + maxDeviceTime + "");
        // Compared in epoch milliseconds against the device clock. A current time exactly equal to
        // the maximum still passes; one millisecond later the update is dropped.
        if (currentDeviceTime > maxDeviceTime) {
            FbbUtils.log("Ignoring erp update since it's old");
            return false;
        }

        // Each content type looks up its target category locally. A null result means the local
        // catalog does not know that id yet, so the catalog is synced before the notification is
        // shown.
        if (erpUpdate.getType() == ErpUpdate.Type.NEW_TEMPLATE_AVAILABLE) {
            final TemplatesManager templatesManager = TemplatesManager.getInstance(context);
            TemplateCategory templateCategory = templatesManager.getTemplateCategory(erpUpdate.getTemplateCategoryToDownloadId());
            if (templateCategory == null) {
                FbbUtils.log("Template Category is null : " + erpUpdate.getId() + "," + erpUpdate.getTemplateCategoryToDownloadId());
                // The notification is posted only from the completion callback. If any sync stage
                // fails, the update is neither stored nor shown.
                syncDataFromErpIfRequired(context, false, new SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMesage) {

                    }
                });
                // Runs once the sync call has returned and sets the stored version to one below
                // this update's id. For id 42 the stored value becomes 41, so a later delivery of
                // id 42 still passes the stored-id check above.
                ErpUpdatesManager.getInstance(context).setCurrentErpUpdateVersion(erpUpdate.getId() - 1);
            } else {
                // The category is already known, so the update is stored right away. The
                // notification is shown only when setCurrentErpUpdate returns true.
                if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else if (erpUpdate.getType() == ErpUpdate.Type.NEW_CLIP_ART_AVAILABLE) {
            final ClipArtsManager clipArtsManager = ClipArtsManager.getInstance(context);
            ClipArtCategory clipArtCategory = clipArtsManager.getClipArtCategory(erpUpdate.getClipArtCategoryToDownloadId());
            if (clipArtCategory == null) {
                FbbUtils.log("clipArtCategory is null : " + erpUpdate.getId() + "," + erpUpdate.getClipArtCategoryToDownloadId());

                syncDataFromErpIfRequired(context, false, new SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : clipArtCategory ");
                        if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMesage) {

                    }
                });
                ErpUpdatesManager.getInstance(context).setCurrentErpUpdateVersion(erpUpdate.getId() - 1);
            } else {
                // A known clip-art category that is already downloaded ends the method with false.
                // No update is stored and no notification is shown.
                if (clipArtCategory.isDownloaded()) {
                    FbbUtils.log("clipArtCategory  is already downloaded : " + clipArtCategory);
                    return false;
                } else {
                    if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                        erpUpdate.getPictureAndShowNotification(context);
                    }
                }
            }
        } else if (erpUpdate.getType() == ErpUpdate.Type.NEW_QUOTE_AVAILABLE) {
            final QuotesManager quotesManager = QuotesManager.getInstance(context);
            // Quote categories are looked up through the cache accessor, using the
            // quote-category-to-show id rather than a download id.
            QuoteCategory quoteCategory = quotesManager.getQuoteCategoryFromCache(erpUpdate.getQuoteCategoryToShowId());
            if (quoteCategory == null) {
                FbbUtils.log("Quote Category is null : " + erpUpdate.getId() + "," + erpUpdate.getQuoteCategoryToShowId());
                syncDataFromErpIfRequired(context, false, new SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String errorMesage) {

                    }
                });
                ErpUpdatesManager.getInstance(context).setCurrentErpUpdateVersion(erpUpdate.getId() - 1);
            } else {
                if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else {
            // Any other update type needs no local catalog lookup and goes straight to storing and
            // notifying.
            if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                erpUpdate.getPictureAndShowNotification(context);
            }
        }

        // Also reached when the notification has been deferred to a sync callback, so true does
        // not mean a notification is already visible.
        FbbUtils.log("onGetLatestErpUpdateSuccessful showing notification : " + erpUpdate + " ... ");
        return true;
    }

    /**
     * Each manager call starts the next one only from its success callback, in a fixed order:
     * background frames, clip arts, templates, then patterns. The first error stops the chain and
     * reports a message prefixed with the failing stage's name. forceLoad is passed unchanged to
     * all four stages, and listener may be null.
     */
    public static void syncDataFromErpIfRequired(final Context context, final boolean forceLoad, final SyncDataFromErpListener listener) {
        try {
            FbbUtils.log("syncDataFromErpIfRequired starting ");
            BackgroundFramesManager.getInstance(context)
                    .getLatestBackgroundFrameDataFromServerIfRequired(forceLoad, new BackgroundFramesManager.GetAllBackgroundFramesDataListener() {
                        @Override
                        public void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> backgroundFrameCategories) {
                            FbbUtils.log("syncDataFromErp onGetAllBackgroundFramesDataSuccessful");
                            ClipArtsManager.getInstance(context).getLatestClipArtDataFromServerIfRequired(forceLoad,
                                    new ClipArtsManager.GetAllClipArtsDataListener() {
                                        @Override
                                        public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> clipArtCategories) {
                                            FbbUtils.log("syncDataFromErp onGetAllClipArtsDataSuccessful");
                                            TemplatesManager.getInstance(context).getLatestTemplateDataFromServerIfRequired(forceLoad,
                                                    new TemplatesManager.GetAllTemplatesDataListener() {
                                                        @Override
                                                        public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> templateCategories) {
                                                            FbbUtils.log("syncDataFromErp onGetAllTemplatesDataSuccessful");
                                                            PatternsManager.getInstance(context).getLatestPatternCategoriesFromServerIfRequired(forceLoad,
                                                                    new PatternsManager.GetAllPatternCategoriesListener() {
                                                                        @Override
                                                                        public void onGetAllPatternCategoriesSuccessful(ArrayList<PatternCategory> watermarksCache) {
                                                                            FbbUtils.log("syncDataFromErp onGetAllPatternCategoriesSuccessful");
                                                                            FbbUtils.log("syncDataFromErp onSyncDataFromErpComplete Successful");
                                                                            // Completion is signalled only here, after all four
                                                                            // stages have succeeded.
                                                                            if (listener != null)
                                                                                listener.onSyncDataFromErpComplete();
                                                                        }

                                                                        @Override
                                                                        public void onGetAllPatternCategoriesError(String errorMessage) {
                                                                            // Every error callback checks listener for null
                                                                            // before reporting, so callers may pass null and
                                                                            // still trigger the sync.
                                                                            if (listener != null)
                                                                                listener.onSyncDataFromErpFailed("onGetAllPatternCategoriesError : " + errorMessage);
                                                                        }
                                                                    });
                                                        }

                                                        @Override
                                                        public void onGetAllTemplatesDataError(String errorMessage) {
                                                            if (listener != null)
                                                                listener.onSyncDataFromErpFailed("onGetAllTemplatesDataError : " + errorMessage);
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onGetAllClipArtsDataError(String errorMessage) {
                                            if (listener != null)
                                                listener.onSyncDataFromErpFailed("onGetAllClipArtsDataError : " + errorMessage);
                                        }
                                    }
                            );
                        }

                        @Override
                        public void onGetAllBackgroundFramesDataError(String errorMessage) {
                            if (listener != null)
                                listener.onSyncDataFromErpFailed("onGetAllBackgroundFramesDataError : " + errorMessage);

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onSyncDataFromErpFailed("Error : " + e.toString());
        }
    }

    /**
     * Receives the outcome of syncDataFromErpIfRequired: completion after every stage succeeds, or
     * a failure message naming the stage that failed.
     */
    public static interface SyncDataFromErpListener {
        void onSyncDataFromErpComplete();

        void onSyncDataFromErpFailed(String errorMessage);
    }

    /**
     * Background task that deletes previous days' images held by the ErpUpdate, tagged-image and
     * exported-image managers. Its String type parameters carry no data; inputs are ignored and
     * the result is null.
     */
    private static class DoCleanUpTasks extends AsyncTaskV2<String, String, String> {

        Context context;

        public DoCleanUpTasks(Context context) {
            this.context = context;
        }

        @Override
        protected Executor getPreferredExecutor() {
            // Uses the parallel executor, so this cleanup does not wait behind other tasks queued
            // through AsyncTaskV2.
            return AsyncTaskV2.EXECUTORS.PARALLEL;
        }

        @Override
        protected String doInBackground(String... strings) {
            // With a null context the whole cleanup is skipped silently.
            if (context != null) {
                FbbUtils.log("Doing clean up tasks in background if necessary");
                // A single try covers all three managers. An exception from one skips those after
                // it, and "done" is still logged.
                try {
                    ErpUpdatesManager.getInstance(context).removePreviousDaysImagesFromDiskCacheIfRequired();
                    TaggedImagesManager.getInstance(context).removePreviousDaysImagesFromDiskCacheIfRequired();
                    ExportedEditorImagesManager.getInstance(context).removePreviousDaysImagesFromDiskCacheIfRequired();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FbbUtils.log("Disk clean up tasks done");
            }
            return null;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

        }
    }
}
