/*
 * Keeps the current update record and its version number in shared preferences, with a lazily
 * filled in-memory copy. It also keeps a separate pinned record and trims the updates image
 * directory now and then. setCurrentErpUpdate accepts an update only when its version is newer
 * than the stored one and its maximum date has not passed; it then saves the JSON, the version and
 * the in-memory copy. getCurrentErpUpdate rebuilds the object from the saved JSON when the copy is
 * empty. The trim runs at most once per twelve hours, tracked by a timestamp in preferences.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models.ErpUpdate;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ErpUpdatesManager implements FbbLogger {

    /**
     * Created by the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    public static ErpUpdatesManager sharedInstance;

    public Context applicationContext;

    /**
     * Null until setCurrentErpUpdate sets it or getCurrentErpUpdate loads it from the saved JSON.
     */
    ErpUpdate currentErpUpdate = null;

    private ErpUpdatesManager(Context context) {
        // Storing the application context rather than an Activity keeps this long-lived singleton
        // from holding a reference to a screen.
        applicationContext = (context instanceof Activity ? context.getApplicationContext() : context);
    }

    public static ErpUpdatesManager getInstance(Context context) {
        if (sharedInstance != null) {
            return sharedInstance;
        }

        sharedInstance = new ErpUpdatesManager(context);
        return sharedInstance;
    }

    private static class Constants {
        /**
         * 12 * 60 * 60 * 1000 = 43,200,000 ms, which is twelve hours; the product fits in an int
         * before widening to long.
         */
        public static final long ERP_UPDATE_THUMBNAILS_DISK_CACHE_CHECK_DURATION = 12 * 60 * 60 * 1000;
        private static final String LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY = "LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY";
        public static final String ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT = "ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT";
        private static final String LATEST_PINNED_ERP_UPDATE_DATA_SHARED_PREFS_KEY = "LATEST_PINNED_ERP_UPDATE_DATA_SHARED_PREFS_KEY";
        private static final String ERP_UPDATES_VERSION_SHARED_PREFS_KEY = "ERP_UPDATES_VERSION_SHARED_PREFS_KEY";
    }

    public boolean setCurrentErpUpdate(long latestVersion, ErpUpdate erpUpdate, JSONObject erpUpdateJsonObject) {
        boolean status = false;
        // Equal versions are rejected too: with stored 5, a latest of 5 is ignored and a latest of
        // 6 goes on to the date check. The stored version defaults to 1 when never saved.
        if (getCurrentErpUpdateVersion() >= latestVersion) {
            log("Ignoring Erp Update due to version getCurrentErpUpdateVersion : " + getCurrentErpUpdateVersion() + " | latestVersion : " + latestVersion);
            status = false;
        } else {
            long currentDeviceTime = System.currentTimeMillis();
            long maxDeviceTime = erpUpdate.getMaxDateInUtcMilliseconds();
            log(" time diff : currentDeviceTime - " + currentDeviceTime + " , maxDeviceTime - " + maxDeviceTime);
            // An update whose max date is already behind the device clock is dropped without
            // touching stored state.
            if (currentDeviceTime > maxDeviceTime) {
                log("Ignoring erp update since it's old");
                status = false;
            } else {
                // Only this branch replaces the JSON, the version and the cache together, so a
                // rejected update leaves the previous one in effect.
                FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY, erpUpdateJsonObject.toString());
                setCurrentErpUpdateVersion(latestVersion);
                currentErpUpdate = erpUpdate;
                status = true;
            }
        }

        return status;
    }

    public ErpUpdate getCurrentErpUpdate() {
        if (currentErpUpdate == null) {
            String stringFromSharedPreferences = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY, null);
            // Returns null when nothing was saved or parsing fails; a failed parse leaves the
            // cache null, so the next call tries again.
            if (stringFromSharedPreferences != null) {
                try {
                    currentErpUpdate = ErpUpdate.from(new JSONObject(stringFromSharedPreferences));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return currentErpUpdate;
    }

    public long getCurrentErpUpdateVersion() {
        return FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY, 1);
    }

    public void setCurrentErpUpdateVersion(long newVersion) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY, newVersion);
    }

    public void saveLatestVersionToSharedPrefs(long latestVersion) {
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY, latestVersion);
    }

    public boolean isDiskCacheTrimmingCheckedAlready() {
        long lastCheckedAt = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, 0);
        // True only if a trim timestamp exists and is at most twelve hours old. Stored at T and
        // checked at T plus 11 hours gives true; at T plus 13 hours it gives false. A value of 0
        // means the trim never ran.
        return lastCheckedAt != 0 && (new Date().getTime() - lastCheckedAt) <= Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_CHECK_DURATION;
    }

    public void removePreviousDaysImagesFromDiskCacheIfRequired() {
        try {
            if (isDiskCacheTrimmingCheckedAlready()) {
                log("isDiskCacheTrimmingCheckedAlready: Checked already true");
                return;
            }

            // The cutoff is twelve hours before now.
            long yesterdaysMilliSeconds = new Date().getTime() - Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_CHECK_DURATION;
            File trendingWorksDirectory = FbbFileSystem.getErpUpdatesDirectory();
            File[] filesInTheDirectory = trendingWorksDirectory.listFiles();
            // listFiles returns null when the directory is missing or unreadable. With 10 or fewer
            // entries nothing is deleted, however old the entries are.
            if (filesInTheDirectory != null && filesInTheDirectory.length > 10) {
                for (File singleFile : filesInTheDirectory) {
                    if (singleFile.lastModified() < yesterdaysMilliSeconds) {
                        log("This file should be deleted : " + singleFile.getName() + " : " + singleFile.lastModified());
                        singleFile.delete();
                    }
                }
            }

            // The timestamp is saved whether or not anything was deleted. An exception earlier
            // skips this line, so the next call tries again.
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.ERP_UPDATE_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, new Date().getTime());
        } catch (Exception e) {

        }
    }

    public long getCurrentVersion() {
        // Reads the same key as getCurrentErpUpdateVersion, but falls back to 1000000 instead of 1
        // when it was never saved.
        return FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.ERP_UPDATES_VERSION_SHARED_PREFS_KEY, 1000000);
    }

    public void removeCurrentPinnedErpUpdate() {
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_PINNED_ERP_UPDATE_DATA_SHARED_PREFS_KEY);
    }

    public ErpUpdate getCurrentPinnedErpUpdate() {
        // Parsed from preferences on every call with no in-memory copy; empty text or bad JSON
        // gives null.
        ErpUpdate latestPinnedErpUpdate = null;
        String latestPinnedErpUpdateJson = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.LATEST_PINNED_ERP_UPDATE_DATA_SHARED_PREFS_KEY, null);
        if (!TextUtils.isEmpty(latestPinnedErpUpdateJson)) {
            try {
                latestPinnedErpUpdate = ErpUpdate.from(new JSONObject(latestPinnedErpUpdateJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return latestPinnedErpUpdate;
    }

    public boolean setCurrentPinnedErpUpdate(ErpUpdate latestPinnedErpUpdate, JSONObject latestPinnedErpUpdateJsonObject) {
        // Only the JSON form is stored, and true is returned after the write.
        FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_PINNED_ERP_UPDATE_DATA_SHARED_PREFS_KEY, latestPinnedErpUpdateJsonObject.toString());
        return true;
    }

    @Override
    public void log(String logText) {
        FbbUtils.log(getClass().getSimpleName(), logText);
    }

    @Override
    public void logError(String logText) {
        FbbUtils.logError(getClass().getSimpleName(), logText);
    }

    @Override
    public void logWarning(String logText) {
        FbbUtils.logWarning(getClass().getSimpleName(), logText);
    }
}
