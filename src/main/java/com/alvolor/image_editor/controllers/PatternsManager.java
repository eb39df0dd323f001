/*
 * Keeps an in-memory list of pattern categories parsed from a JSON array, shared through one
 * lazily created instance. Construction first extracts bundled background patterns to disk, then
 * fills the list from the JSON stored in shared preferences, falling back to the bundled
 * configuration asset and storing that copy. A server refresh runs at most once per 24 hours
 * unless forced; a non-empty server array replaces the stored JSON and the list is rebuilt in
 * place. The list object is never replaced after construction, so callers holding it see each
 * reload.
 */
package com.alvolor.image_editor.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.image_editor.models.PatternCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatternsManager implements FbbLogger {

    /*************************************************************************************************
     *                                      Static Functions
     ************************************************************************************************/
    /*-------------------------------------------------------------------
     | m : Functions used for helping to make the class singleton
     --------------------------------------------------------------------*/

    public static PatternsManager getInstance(
            Context context
    ) {
        // Not synchronized, so two threads calling this at the same time before an instance exists
        // could each construct one and repeat the asset extraction.
        PatternsManager toReturn;

        if (sharedInstance != null) {
            toReturn = sharedInstance;
        } else {
            sharedInstance = new PatternsManager(context);
            toReturn = sharedInstance;
        }

        return toReturn;
    }


    /*************************************************************************************************
     *                                         Static Variables
     ************************************************************************************************/
    public static PatternsManager sharedInstance = null;
    /**
     * Shared-preferences key read by extractFromAssetsIfRequired; it is public so other code can
     * set it, and this class only reads it.
     */
    public static final String IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER = "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER";

    /*************************************************************************************************
     *                                         Private Classes
     ************************************************************************************************/
    private static class Constants {
        public static final String PATTERNS_DATA_JSON_SHARED_PREFS = "PATTERNS_DATA_JSON_SHARED_PREFS";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "PATTERNS_CURRENT_VERSION_CODE_SHARED_PREFS";
        public static final String LATEST_PATTERNS_VERSION_LAST_CHECKED_AT = "LATEST_PATTERNS_VERSION_LAST_CHECKED_AT_1";
        /**
         * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86,400,000.
         */
        public static final long VERSION_CHECK_DURATION = 24 * 60 * 60 * 1000;
    }

    /*************************************************************************************************
     *                                     Private Instance Variables
     ************************************************************************************************/
    public Context applicationContext;
    ArrayList<PatternCategory> patternCategoriesCache = new ArrayList<>();

    private PatternsManager(
            Context context
    ) {
        // Stores the application context instead of an Activity so the long-lived singleton does
        // not hold a screen.
        this.applicationContext = context instanceof Activity ? context.getApplicationContext() : context;
        // Extraction must come before loading categories, since the categories can refer to
        // pattern files on disk.
        extractFromAssetsIfRequired();
        initPatternCategoriesFromSharedPrefs();
    }

    /*************************************************************************************************
     *                                     Logger
     ************************************************************************************************/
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

    /*************************************************************************************************
     *                                         Synchronous Methods
     ************************************************************************************************/
    public void extractFromAssetsIfRequired() {
        File backgroundPatternsDirectory = FbbFileSystem.getBackgroundPatternsDirectory();
        try {
            // The preference defaults to false, so extraction runs on each construction until the
            // flag is stored as true.
            boolean forceRecreate =  FbbUtils.getBooleanFromSharedPreferences(applicationContext , IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER , false);
            if(!forceRecreate){
                backgroundPatternsDirectory.delete();
                // Any exception from the delete or the extraction is swallowed, so construction
                // still goes on to load categories.
                FbbFileSystem.extractBackgroundPatternsFromAssets(applicationContext);
            }
        } catch (Exception exception) {

        }
    }

    public void initPatternCategoriesFromSharedPrefs(
    ) {
        if (patternCategoriesCache == null) {
            patternCategoriesCache = new ArrayList<>();
        }
        // Cleared first so a reload replaces entries instead of appending duplicates.
        patternCategoriesCache.clear();
        String json = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.PATTERNS_DATA_JSON_SHARED_PREFS, null);
        // Covers both a missing key (null) and an empty string. The asset JSON is saved so later
        // loads read it from preferences.
        if (TextUtils.isEmpty(json)) {
            json = FbbUtils.getJsonFromAssets(applicationContext, "editor" + File.separator + "patterns" + File.separator + "configuration.json");
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.PATTERNS_DATA_JSON_SHARED_PREFS, json);
        }
        try {
            // If the whole string is not a valid JSON array, the exception is printed and the
            // cache stays empty after the clear above.
            patternCategoriesCache.addAll(convertJsonArrayOfPatternCategoriesToArrayList(
                    new JSONArray(json)
            ));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<PatternCategory> convertJsonArrayOfPatternCategoriesToArrayList(
            JSONArray newPatternCategoriesJsonArr
    ) {
        ArrayList<PatternCategory> newPatternCategories = new ArrayList<>();
        // A malformed element is skipped, so the result can be shorter than the input array, for
        // example 2 entries from 3 when one fails.
        for (int index = 0; index < newPatternCategoriesJsonArr.length(); index++) {
            try {
                newPatternCategories.add(
                        PatternCategory.from(newPatternCategoriesJsonArr.getJSONObject(index))
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newPatternCategories;
    }

    public ArrayList<PatternCategory> getPatternCategories(
    ) {
        // Returns the live cache, not a copy, so a later reload changes what the caller holds.
        return patternCategoriesCache;
    }

    public PatternCategory getPatternCategoryFromCache(
            long id
    ) {
        PatternCategory toReturn = null;
        // Linear scan that returns the first category with a matching id, or null if none matches.
        for (PatternCategory watermark : patternCategoriesCache) {
            if (watermark.getId() == id) {
                toReturn = watermark;
                break;
            }
        }
        return toReturn;
    }

    /*************************************************************************************************
     *                                         Asynchronous Methods
     ************************************************************************************************/


    /*-------------------------------------------------------------------
     | m : Function to check if the pattern categories are latest for this app
     --------------------------------------------------------------------*/
    public void getLatestPatternCategoriesFromServerIfRequired(
            boolean forceLoad,
            GetAllPatternCategoriesListener listener
    ) {
        // Without forceLoad and within the 24-hour window, no request is made and the listener
        // gets the current cache synchronously.
        if (forceLoad || !isLatestAppVersionDetailsCheckedAlready()) {
            getAllPatternCategoriesFromServer(listener);
        } else {
            log("getLatestPatternCategoriesFromServerIfRequired : Checked already true");
            listener.onGetAllPatternCategoriesSuccessful(patternCategoriesCache);
        }
    }


    public void resetSyncDataTimeout(
    ) {
        // With the timestamp gone, isLatestAppVersionDetailsCheckedAlready reads 0 and returns
        // false, so the next non-forced call hits the server.
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_PATTERNS_VERSION_LAST_CHECKED_AT);
    }

    public boolean isLatestAppVersionDetailsCheckedAlready(
    ) {
        // A stored value of 0 (never checked) means not checked.
        long dateLong = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_PATTERNS_VERSION_LAST_CHECKED_AT, 0);
        if (dateLong == 0) return false;
        // Example: last check at T and now T + 23 h gives 82,800,000 ms, which is at most
        // 86,400,000, so true; at T + 25 h it is false. A clock set back gives a negative
        // difference and also true.
        long timeDifference = (new Date().getTime()) - dateLong;
        //Data Sync Only Needs to be checked ONCE every 24 hours
        return timeDifference <= Constants.VERSION_CHECK_DURATION;

    }

    /*-------------------------------------------------------------------
     | m : Function used to make API Call to get All Pattern Categories ( and save them to local variable by calling separate functions )
     --------------------------------------------------------------------*/

    public FbbApi.ExecuteApiRequestAsyncTask getAllPatternCategoriesFromServer(
            final GetAllPatternCategoriesListener listener
    ) {
        // Returns the running request task immediately; the listener is called later from the
        // callbacks below.
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {

            @Override
            public void onApiRequestDone(JSONObject result) {
                try {
                    JSONArray data = result.getJSONArray("data");
                    // An empty array keeps the current data but still stamps the check time below,
                    // so no new request is made for 24 hours.
                    if (data.length() > 0) {
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.PATTERNS_DATA_JSON_SHARED_PREFS, data.toString());
                        initPatternCategoriesFromSharedPrefs();
                    }
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_PATTERNS_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    // A missing "version" is stored as 1; this value is sent back as
                    // currentVersion on the next request.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, result.optLong("version", 1));

                    listener.onGetAllPatternCategoriesSuccessful(patternCategoriesCache);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when the response has no "data" array; the timestamp is not written,
                    // so the next call retries.
                    listener.onGetAllPatternCategoriesError(e.getMessage());
                }

            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetAllPatternCategoriesError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String responseJson) {
                log("onApiRequestAlways :" + responseJson);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject config = new JSONObject();
                // The server receives the device id and the last stored version, which defaults to
                // 1 before any successful sync.
                config.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                config.put("currentVersion",
                        FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1)
                );
                return config;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_PATTERNS_DATA;
            }
        });
    }


    /*************************************************************************************************
     *                                         Listeners
     ************************************************************************************************/
    public interface GetAllPatternCategoriesListener {
        void onGetAllPatternCategoriesError(String errorMessage);

        void onGetAllPatternCategoriesSuccessful(ArrayList<PatternCategory> patternCategories);
    }

}
