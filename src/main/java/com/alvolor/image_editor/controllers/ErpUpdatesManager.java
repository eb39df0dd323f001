/*
 * Keeps the app's latest "ERP update" record and its version number in SharedPreferences, fetches
 * newer records from the server through FbbApi, and trims old files from the ERP updates
 * directory. A single shared instance holds an in-memory copy of the current update, which is
 * restored from the stored JSON on first use. getLatestErpUpdateFromServer only hands the parsed
 * result to a listener, so the caller must pass it to setCurrentErpUpdate for it to be stored.
 * Server checks and cache trimming are each throttled by a timestamp saved in preferences and
 * compared against a 12-hour window. Daily-notification updates are fetched and stored separately,
 * with one preference key per timing method.
 */
package com.alvolor.image_editor.controllers;

import android.app.Activity;
import android.content.Context;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models.ErpUpdate;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ErpUpdatesManager implements FbbLogger {
    /**
     * Created by the first getInstance call and reused by every later call, so only the first
     * caller's context is kept.
     */
    public static ErpUpdatesManager sharedInstance = null;
    public Context applicationContext;
    /**
     * In-memory copy of the stored update; null until setCurrentErpUpdate runs or
     * getCurrentErpUpdate restores it from preferences.
     */
    ErpUpdate currentErpUpdate = null;

    /**
     * An Activity is swapped for its application context so the long-lived instance does not hold
     * on to the Activity; other Context types are kept as given.
     */
    private ErpUpdatesManager(Context context) {
        this.applicationContext = context;
        if (context instanceof Activity) {
            this.applicationContext = context.getApplicationContext();
        }
    }

    public static ErpUpdatesManager getInstance(Context context) {
        if (ErpUpdatesManager.sharedInstance != null) {
            return ErpUpdatesManager.sharedInstance;
        }
        ErpUpdatesManager.sharedInstance = new ErpUpdatesManager(context);
        return ErpUpdatesManager.sharedInstance;
    }

    /**
     * Writes the raw JSON first, then records the update's id as the current version, then
     * replaces the in-memory copy, so a later process start can rebuild the same object from
     * preferences. Always returns true.
     */
    public boolean setCurrentErpUpdate(ErpUpdate newErpUpdate,JSONObject erpUpdateJsonObject) {
        FbbUtils.saveToSharedPreferences(
            this.applicationContext,
            Constants.LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY,
            erpUpdateJsonObject.toString()
        );
        this.setCurrentErpUpdateVersion(newErpUpdate.getId());
        this.currentErpUpdate = newErpUpdate;
        return true;
    }

    public ErpUpdate getCurrentErpUpdate() {
        // Preferences are only read while nothing is in memory; if the stored JSON fails to parse,
        // the field stays null and the next call tries again.
        if (this.currentErpUpdate == null) {
            final String errorUpdateString =  FbbUtils.getStringFromSharedPreferences(
                this.applicationContext,
                Constants.LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY,
                null
            );
            if (errorUpdateString != null) {
                try {
                    this.currentErpUpdate = ErpUpdate.from(new JSONObject(errorUpdateString));
                } catch (
                    JSONException e
                ) {
                    e.printStackTrace();
                }
            }
        }
        return this.currentErpUpdate;
    }

    /**
     * Returns 1 when no version has been stored yet.
     */
    public long getCurrentErpUpdateVersion() {
        return FbbUtils.getLongFromSharedPreferences(
            this.applicationContext,
            Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY,
            (long) 1
        );
    }

    public void setCurrentErpUpdateVersion(long newVersionCode) {
        FbbUtils.saveToSharedPreferences(
            this.applicationContext,
            Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY,
            newVersionCode
        );
    }

    public interface GetLatestErpUpdateListener {
        void onGetLatestErpUpdateSuccessful(
            final ErpUpdate latestErpUpdate, final JSONObject erpUpdateJsonObject
        );

        void onGetLatestErpUpdateError(
            String errorMessage
        );
    }

    /**
     * The request payload is built in getApiRequestPayloadConfig and the response is handled in
     * onApiRequestDone; nothing here stores the received update, which is left to the listener.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getLatestErpUpdateFromServer(final GetLatestErpUpdateListener listener) {
        final ErpUpdatesManager erpUpdatesManagerInstance = this;
        return FbbApi.executeApiRequest(
            new FbbApi.SimpleApiRequestExpectingObjectListener() {
                @Override
                public void onApiRequestDone(JSONObject result) {
                    try {
                        // The check time is stored before the response is inspected, so even a
                        // response without an update starts a new 12-hour window for
                        // getLatestErpUpdateFromServerIfRequired.
                        FbbUtils.saveToSharedPreferences(
                            erpUpdatesManagerInstance.applicationContext,
                            Constants.LATEST_ERP_UPDATES_VERSION_LAST_CHECKED_AT,
                            new Date().getTime()
                        );
                        if (result.has("erpUpdate")) {
                            final JSONObject erpUpdateJsonObject = result.getJSONObject("erpUpdate");
                            final ErpUpdate erpUpdate = ErpUpdate.from(
                                erpUpdateJsonObject
                            );
                            listener.onGetLatestErpUpdateSuccessful(erpUpdate, erpUpdateJsonObject);
                        }
                        else {
                            // A response with no "erpUpdate" key is reported as an error with a
                            // null message.
                            listener.onGetLatestErpUpdateError(
                                null
                            );
                        }
                    } catch (Exception e) {
                        // Failures while parsing or inside the listener are only printed; the
                        // listener then gets no further callback.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onApiRequestError(String errorMessage) {
                    listener.onGetLatestErpUpdateError(errorMessage);
                }

                @Override
                public void onApiRequestAlways(String result) {
                    erpUpdatesManagerInstance.log("onApiRequestAlways :" + result);
                }

                @Override
                public JSONObject getApiRequestPayloadConfig() throws JSONException {
                    final JSONObject requestPayload = new JSONObject();
                    // Sends getCurrentVersion, which falls back to 1000000 when no version is
                    // stored, not the fallback of 1 used by getCurrentErpUpdateVersion.
                    requestPayload.put("localVersion", erpUpdatesManagerInstance.getCurrentVersion());
                    // Device identifiers are only added for a registered user; otherwise the
                    // payload carries just the version fields.
                    if (UserRegistrationManager.getInstance(
                        erpUpdatesManagerInstance.applicationContext
                    ).isUserRegistered()) {
                        requestPayload.put(
                            "deviceUniqueId",
                            UserRegistrationManager.getInstance(
                                erpUpdatesManagerInstance.applicationContext
                            ).getDeviceUniqueId()
                        );
                        requestPayload.put(
                            "deviceRegistrationCode",
                            UserRegistrationManager.getInstance(
                                erpUpdatesManagerInstance.applicationContext
                            ).getUserId()
                        );
                    }
                    try {
                        requestPayload.put(
                            "appVersionCode",
                            7017
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return requestPayload;
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    return FbbApi.ApiEndpoints.GET_LATEST_ERP_UPDATE;
                }
            }
        );
    }

    public void getLatestErpUpdateFromServerIfRequired(
        boolean forcedLoad,
        final GetLatestErpUpdateListener listener
    ) {
        // Within the check window the listener is told of success with both arguments null, so
        // listeners must treat null as nothing new; forcedLoad bypasses the window.
        if (!forcedLoad && this.isLatestAppVersionDetailsCheckedAlready()) {
            this.log("getLatestErpUpdateFromServerIfRequired: Checked already true");
            listener.onGetLatestErpUpdateSuccessful(
                null,
                null
            );
        }
        else {
            this.getLatestErpUpdateFromServer(
                listener
            );
        }
    }

    /**
     * Setting the version to 1 and deleting the last-check time makes
     * isLatestAppVersionDetailsCheckedAlready return false, so the next non-forced check reaches
     * the server.
     */
    public void resetSyncDataTimeout() {
        this.setCurrentErpUpdateVersion(1);
        FbbUtils.removeFromSharedPreferences(
            this.applicationContext,
            Constants.LATEST_ERP_UPDATES_VERSION_LAST_CHECKED_AT
        );
    }

    public boolean isLatestAppVersionDetailsCheckedAlready() {
        final long latestVersionLastCheckedAt = FbbUtils.getLongFromSharedPreferences(
            this.applicationContext,
            Constants.LATEST_ERP_UPDATES_VERSION_LAST_CHECKED_AT,
            0
        );

        // Zero means never checked. Example: checked at T and now T plus 11 hours gives 39,600,000
        // ms, within 43,200,000, so true; at T plus 13 hours it is false. A clock moved backwards
        // gives a negative difference, which also counts as checked.
        return (
            latestVersionLastCheckedAt != 0 &&
            ((new Date().getTime() - latestVersionLastCheckedAt) <= Constants.VERSION_CHECK_DURATION)
        );
    }

    public boolean isDiskCacheTrimmingCheckedAlready() {
        final long latestDiskCacheTrimmingAt = FbbUtils.getLongFromSharedPreferences(
            this.applicationContext,
            Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT,
            0
        );

        // Same window test as isLatestAppVersionDetailsCheckedAlready, applied to the last
        // trimming time.
        return (
            latestDiskCacheTrimmingAt != 0 &&
            ((new Date().getTime() - latestDiskCacheTrimmingAt) <= Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_CHECK_DURATION)
        );
    }

    public void removePreviousDaysImagesFromDiskCacheIfRequired() {
        try {
            if (this.isDiskCacheTrimmingCheckedAlready()) {
                this.log("isDiskCacheTrimmingCheckedAlready: Checked already true");
            }
            else {
                // Files last modified more than 12 hours before now fall below this cutoff.
                final long latestAllowedFilesTimeInMillis =
                    new Date().getTime() - Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_CHECK_DURATION;
                File trendingWorksDirectory = FbbFileSystem.getErpUpdatesDirectory();
                File[] files = trendingWorksDirectory.listFiles();
                if (files != null) {
                    // Nothing is deleted unless the directory holds more than 10 entries; with 11
                    // entries, each one older than the cutoff is deleted and the newer ones stay.
                    if (files.length > 10) {
                        for (File eachFile : files) {
                            if (eachFile.lastModified() < latestAllowedFilesTimeInMillis) {
                                this.log("This file should be deleted : " + eachFile.getName() + " : " + eachFile.lastModified());
                                eachFile.delete();
                            }
                        }
                    }
                }
                // The trimming time is recorded even when nothing was deleted or the directory
                // could not be listed, so the next attempt waits a full window; an exception
                // before this line skips it and leaves the next call free to try again.
                FbbUtils.saveToSharedPreferences(
                    this.applicationContext,
                    Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT,
                    new Date().getTime()
                );
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the same key as getCurrentErpUpdateVersion but falls back to 1000000 when unset; this
     * is the value sent to the server as localVersion.
     */
    public long getCurrentVersion() {
        return FbbUtils.getLongFromSharedPreferences(
            this.applicationContext,
            Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY,
            (long) 1000000
        );
    }

    @Override
    public void log(String data) {
        FbbUtils.log(this.getClass().getSimpleName(), data);
    }

    @Override
    public void logError(String data) {
        FbbUtils.logError(this.getClass().getSimpleName(), data);
    }

    @Override
    public void logWarning(String data) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), data);
    }

    /**
     * Parses on every call with no in-memory copy, and returns null when nothing is stored for
     * this timing method or the stored JSON does not parse. The key is the base key, an
     * underscore, and the timing method's toString().
     */
    public ErpUpdate getCurrentDailyErpUpdate(ErpUpdate.TimingMethod timeMethod) {
        ErpUpdate erpUpdate = null;
        final String errorUpdateString =  FbbUtils.getStringFromSharedPreferences(
            this.applicationContext,
            Constants.LATEST_DAILY_NOTIFICATION_DATA_SHARED_PREFS_KEY + "_" + timeMethod,
            null
        );
        if (errorUpdateString != null) {
            try {
                erpUpdate = ErpUpdate.from(new JSONObject(errorUpdateString));
            } catch (
                JSONException e
            ) {
                e.printStackTrace();
            }
        }
        return erpUpdate;
    }

    public interface GetLatestDailyErpUpdateListener {
        void onGetLatestDailyErpUpdateSuccessful(
            final ErpUpdate latestErpUpdate,
            final JSONObject erpUpdateJsonObject
        );

        void onGetLatestDailyErpUpdateError(
            String errorMessage
        );
    }

    /**
     * Unlike getLatestErpUpdateFromServer, this stores the received JSON under the timing method's
     * key before notifying the listener, and it does not touch the last-check timestamp.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getLatestDailyErpUpdateFromServer(
        final ErpUpdate.TimingMethod timingMethod,
        final GetLatestDailyErpUpdateListener listener
    ) {
        final ErpUpdatesManager erpUpdatesManagerInstance = this;
        return FbbApi.executeApiRequest(
            new FbbApi.SimpleApiRequestExpectingObjectListener() {
                @Override
                public void onApiRequestDone(JSONObject result) {
                    try {
                        if (result.has("erpUpdate")) {
                            final JSONObject erpUpdateJsonObject = result.getJSONObject("erpUpdate");

                            // Written before parsing, so the raw record is kept even if
                            // ErpUpdate.from then throws and the listener is never called.
                            FbbUtils.saveToSharedPreferences(
                                erpUpdatesManagerInstance.applicationContext,
                                Constants.LATEST_DAILY_NOTIFICATION_DATA_SHARED_PREFS_KEY + "_" + timingMethod,
                                erpUpdateJsonObject.toString()
                            );
                            final ErpUpdate erpUpdate = ErpUpdate.from(
                                erpUpdateJsonObject
                            );
                            listener.onGetLatestDailyErpUpdateSuccessful(erpUpdate, erpUpdateJsonObject);
                        }
                        else {
                            listener.onGetLatestDailyErpUpdateError(
                                null
                            );
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onApiRequestError(String errorMessage) {
                    listener.onGetLatestDailyErpUpdateError(errorMessage);
                }

                @Override
                public void onApiRequestAlways(String result) {
                    erpUpdatesManagerInstance.log("onApiRequestAlways :" + result);
                }

                @Override
                public JSONObject getApiRequestPayloadConfig() throws JSONException {
                    final JSONObject requestPayload = new JSONObject();
                    // Sent as its toString(), the same text used as the suffix of the preference
                    // key.
                    requestPayload.put("timingMethod", timingMethod.toString());

                    if (UserRegistrationManager.getInstance(
                        erpUpdatesManagerInstance.applicationContext
                    ).isUserRegistered()) {
                        requestPayload.put(
                            "deviceUniqueId",
                            UserRegistrationManager.getInstance(
                                erpUpdatesManagerInstance.applicationContext
                            ).getDeviceUniqueId()
                        );
                        requestPayload.put(
                            "deviceRegistrationCode",
                            UserRegistrationManager.getInstance(
                                erpUpdatesManagerInstance.applicationContext
                            ).getUserId()
                        );
                    }
                    try {
                        requestPayload.put(
                            "appVersionCode",
                            7017
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return requestPayload;
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    return FbbApi.ApiEndpoints.GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION;
                }
            }
        );
    }


    /**
     * SharedPreferences keys and window lengths used by the methods above; both windows are
     * 43,200,000 ms, so the disk-cache file cutoff equals the trimming interval.
     */
    private static class Constants {
        // 12 hours in milliseconds
        public static final long VERSION_CHECK_DURATION = 43200000L;
        private static final String LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY = "LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY";
        private static final String ERP_UPDATES_VERSION_SHARED_PREFS_KEY = "ERP_UPDATES_VERSION_SHARED_PREFS_KEY";
        public static final String LATEST_ERP_UPDATES_VERSION_LAST_CHECKED_AT = "LATEST_ERP_UPDATES_VERSION_LAST_CHECKED_AT";


        private static final String LATEST_DAILY_NOTIFICATION_DATA_SHARED_PREFS_KEY = "LATEST_DAILY_NOTIFICATION_DATA_SHARED_PREFS_KEY";

        // 12 hours in milliseconds
        public static final long ERP_UPDATE_THUMBNAILS_DISK_CACHE_CHECK_DURATION =
            43200000L;
        public static final String ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT
            = "ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT";
    }
}
