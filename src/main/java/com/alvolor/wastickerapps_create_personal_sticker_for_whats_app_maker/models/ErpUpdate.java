/*
 * Holds one server announcement parsed from JSON and turns it into a system notification. from()
 * maps the JSON to fields, filling in defaults. getPictureAndShowNotification loads the picture on
 * a pool thread through getThumbnailAsync, which downloads it once to a file named after the id.
 * It then posts a notification whose tap intent carries the id and timing method to MainActivity.
 * The id is both the notification id and the pending-intent request code, so a later update with
 * the same id replaces the earlier notification.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.activities.MainActivity;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.presenters.SimpleShareMenuFactory;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An announcement from the server ("ERP update"): texts, what its action opens, the app versions
 * and dates it is meant for, and a picture shown in its notification and dialog.
 */
public class ErpUpdate {
    /**
     * Used to create the channel on Android 8 and later and to post into it.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "erp_updates";

    /**
     * The names must match the server's "type" strings exactly, since from() maps them with
     * valueOf.
     */
    public enum Type {
        NEW_TEMPLATE_AVAILABLE, NEW_CLIP_ART_AVAILABLE, NEW_QUOTE_AVAILABLE, OPEN_CUSTOM_APP_IN_PLAY_STORE, OPEN_CUSTOM_WEBSITE_IN_BROWSER
    }

    /**
     * When a daily update is sent; the names are the values the server and the preference keys use.
     */
    public enum TimingMethod {
        MORNING, EVENING
    }

    long id;
    Type type;
    String title, description, primaryActionText;
    /**
     * This and the other category ids are -1 when the JSON omits them.
     */
    long templateCategoryToDownloadId;
    String appPackageNameToOpen, websiteLinkToOpen;
    long clipArtCategoryToDownloadId, quoteCategoryToShowId;
    /**
     * When absent, these default to 0 and Integer.MAX_VALUE, i.e. no limit; this class only stores
     * them.
     */
    int minimumAppVersionCode, maximumAppVersionCode;
    /**
     * Long.MAX_VALUE when absent, i.e. no expiry.
     */
    long maxDateInUtcMilliseconds;
    boolean isNotificationShown;
    /**
     * May be null; only its "url" string is read, in downloadPictureIfRequired.
     */
    JSONObject thumbnailImageObj;
    /**
     * Null when the JSON has no timingMethod; the notification intent then carries no timing
     * extra.
     */
    TimingMethod timingMethod;
    boolean doActionDirectly;

    /**
     * facebookPageToShow is accepted but not stored in any field.
     */
    public ErpUpdate(long id, Type type, String title, String description, String primaryActionText,
                     long templateCategoryToDownloadId, String appPackageNameToOpen, String websiteLinkToOpen,
                     long clipArtCategoryToDownload, long quoteCategoryToShow,
                     long facebookPageToShow, int minimumAppVersionCode,
                     int maximumAppVersionCode, long maxDateInUtcMilliseconds,
                     boolean isNotificationShown, JSONObject thumbnailImageObj,
                     TimingMethod timingMethod, boolean doActionDirectly) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.primaryActionText = primaryActionText;
        this.templateCategoryToDownloadId = templateCategoryToDownloadId;
        this.appPackageNameToOpen = appPackageNameToOpen;
        this.websiteLinkToOpen = websiteLinkToOpen;
        this.clipArtCategoryToDownloadId = clipArtCategoryToDownload;
        this.quoteCategoryToShowId = quoteCategoryToShow;
        this.minimumAppVersionCode = minimumAppVersionCode;
        this.maximumAppVersionCode = maximumAppVersionCode;
        this.maxDateInUtcMilliseconds = maxDateInUtcMilliseconds;
        this.isNotificationShown = isNotificationShown;
        this.thumbnailImageObj = thumbnailImageObj;
        this.timingMethod = timingMethod;
        this.doActionDirectly = doActionDirectly;
    }

    /**
     * id and type are required, and an unknown type or timingMethod throws JSONException. The rest
     * is optional: by default no version limits, no expiry and a notification. thumbnailImage is
     * {"url": path below FbbApi.ERP_TRIMMED_ROOT}.
     */
    public static ErpUpdate from(JSONObject jsonObject) throws JSONException {
        try {
            // Empty when absent, so the conditional below yields null rather than calling
            // valueOf("").
            String timingMethod = jsonObject.optString("timingMethod", "");
            // getLong and getString throw JSONException when id or type is missing. valueOf is
            // case-sensitive and throws IllegalArgumentException on an unknown name, e.g.
            // "morning" or "NEW_STICKER", which the catch below converts.
            return new ErpUpdate(jsonObject.getLong("id"), Type.valueOf(jsonObject.getString("type")),
                    jsonObject.optString("title", ""), jsonObject.optString("description", ""),
                    jsonObject.optString("primaryActionText", "OK"),
                    jsonObject.optLong("templateCategoryToDownloadId", -1),
                    jsonObject.optString("appPackageNameToOpen", ""), jsonObject.optString("websiteLinkToOpen", ""),
                    jsonObject.optLong("clipArtCategoryToDownloadId", -1), jsonObject.optLong("quoteCategoryToShowId", -1),
                    -1, // facebookPageToShow: nothing reads it
                    jsonObject.optInt("minimumAppVersionCode", 0), jsonObject.optInt("maximumAppVersionCode", Integer.MAX_VALUE),
                    jsonObject.optLong("maxDateInUtcMilliseconds", Long.MAX_VALUE),
                    jsonObject.optBoolean("isNotificationShown", true), jsonObject.optJSONObject("thumbnailImage"),
                    timingMethod.isEmpty() ? null : TimingMethod.valueOf(timingMethod),
                    jsonObject.optBoolean("doActionDirectly", false));
        } catch (IllegalArgumentException e) {
            // Converting lets callers handle one checked exception for every bad-input case.
            throw new JSONException("Unknown type or timingMethod : " + e.getMessage());
        }
    }

    public long getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrimaryActionText() {
        return primaryActionText;
    }

    public long getTemplateCategoryToDownloadId() {
        return templateCategoryToDownloadId;
    }

    public long getClipArtCategoryToDownloadId() {
        return clipArtCategoryToDownloadId;
    }

    public long getQuoteCategoryToShowId() {
        return quoteCategoryToShowId;
    }

    public String getAppPackageNameToOpen() {
        return appPackageNameToOpen;
    }

    public String getWebsiteLinkToOpen() {
        return websiteLinkToOpen;
    }

    public int getMinimumAppVersionCode() {
        return minimumAppVersionCode;
    }

    public int getMaximumAppVersionCode() {
        return maximumAppVersionCode;
    }

    public long getMaxDateInUtcMilliseconds() {
        return maxDateInUtcMilliseconds;
    }

    public boolean doActionDirectly() {
        return doActionDirectly;
    }

    /**
     * Where the update's picture is downloaded to.
     */
    public File getOriginalImageFile() {
        // The name depends only on the id, e.g. id 42 gives erp_update_42.png in the updates
        // directory.
        return new File(FbbFileSystem.getErpUpdatesDirectory(), "erp_update_" + id + ".png");
    }

    public String getSharingMessage() {
        // The title, a newline, then the shared app text.
        return title + "\n" + SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext());
    }

    /**
     * Downloads the picture unless it is on disk already; false when there is none to be had.
     */
    private boolean downloadPictureIfRequired() {
        // Any existing file counts as downloaded, so the picture is not fetched again for this id
        // even if the url changes.
        if (getOriginalImageFile().exists()) {
            return true;
        }
        // A null thumbnail object or a missing or empty url means there is nothing to download.
        if (thumbnailImageObj == null || thumbnailImageObj.optString("url", "").isEmpty()) {
            return false;
        }
        try {
            // Blocks while downloading, so it is called only from getThumbnailAsync's background
            // step. Success means the JSON reply has a "success" key; a reply that is not JSON
            // throws JSONException and yields false.
            return new JSONObject(FbbApi.downloadFileFromNetworkSync(FbbApi.ERP_TRIMMED_ROOT + thumbnailImageObj.getString("url"),
                    getOriginalImageFile().getAbsolutePath())).has("success");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * A null size loads the picture at FileIconLoader's GOOD size.
     */
    public void getThumbnailAsync(final Context context, final Size size, final FileIconLoader.OnFileIconLoaderListener listener) {
        new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                // Download and decode both run off the main thread; a null bitmap leads to the
                // error callback.
                return downloadPictureIfRequired() ? FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, size != null ? size : FileIconLoader.THUMBNAIL_SIZE.GOOD) : null;
            }

            @Override
            protected Executor getPreferredExecutor() {
                // Uses the thread pool, so several updates can load at the same time instead of
                // one after another.
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                // Always interrupts, whatever argument is passed in.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A cancelled task calls neither callback.
                if (!isCancelled()) {
                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        }.executeOnPreferredExecutor();
    }

    /**
     * Fetches the picture in the background, then posts the notification (when the update asks for
     * one). A tap opens MainActivity with this update's id, which shows the update's dialog.
     */
    public void getPictureAndShowNotification(final Context context) {
        // The application context stays valid even if the calling component goes away before the
        // download ends.
        final Context applicationContext = context.getApplicationContext();
        getThumbnailAsync(applicationContext, null, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap picture) {
                showNotificationIfRequired(applicationContext, picture);
            }

            @Override
            public void onFileIconLoadingError() {
                // A failed picture load still posts the notification, just without a picture.
                showNotificationIfRequired(applicationContext, null);
            }
        });
    }

    private void showNotificationIfRequired(Context context, Bitmap picture) {
        // Checked only after the download, so the picture is fetched even when no notification
        // follows.
        if (!isNotificationShown) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Updates", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity, which then gets the intent through
        // onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.INCOMING_ERP_UPDATE_ID, id);
        if (timingMethod != null) {
            intent.putExtra(MainActivity.INCOMING_ERP_UPDATE_TIMING_METHOD, timingMethod.toString());
        }
        // UPDATE_CURRENT replaces the extras of an earlier pending intent with the same request
        // code; FLAG_IMMUTABLE exists only from API 23, so older versions get 0.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The request code (int) id keeps pending intents for different update ids apart, so each
        // notification opens its own update.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(description)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, (int) id, intent, flags));
        if (picture != null) {
            // The picture appears as the large icon and as the expanded big-picture view.
            builder.setLargeIcon(picture).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
        }
        Notification notification = builder.build();
        // Posting with an id already in use replaces that notification instead of adding a second
        // one.
        notificationManager.notify((int) id, notification);
        FbbUtils.log("ErpUpdate", "Notification shown : " + this);
    }

    @Override
    public String toString() {
        return "ErpUpdate{id=" + id + ", type=" + type + ", title=" + title + ", timingMethod=" + timingMethod + "}";
    }
}
