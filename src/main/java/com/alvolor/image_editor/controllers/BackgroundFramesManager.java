package com.alvolor.image_editor.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.image_editor.models.BackgroundFrameCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will help the consumer to get the data related to Background Frames (AKA Collage Frames)
 * There are two sources of Frames, first one is static one, which gets extracted from the assets folder of the application on the first start of the application,
 * and the second one is server side, from which this class fetches the latest frame categories,
 * stores them and notifies the consumer about the new data.
 */

public class BackgroundFramesManager implements FbbLogger {

    /**
     * =====START====
     * Static function implementation, with the help of the functions implemented here,
     * you will be able to get the object for only one instance of the BackgroundFramesManager,
     * Often referred as the Singleton implementation
     */

    public static BackgroundFramesManager sharedInstance;

    public static BackgroundFramesManager getInstance(Context context) {

        if (sharedInstance != null) {
            return sharedInstance;
        } else {

            // Created lazily on the first call and reused afterwards, so the context passed on
            // later calls is ignored.
            sharedInstance = new BackgroundFramesManager(context);
            return sharedInstance;

        }

    }


    /**
     * member declaration
     */
    public Context applicationContext;
    ArrayList<BackgroundFrameCategory> backgroundFrameCategories;
    public static boolean isDataLoadedFromServerOnce = false;

    public ArrayList<BackgroundFrameCategory> getBackgroundFrameCategories() {
        return backgroundFrameCategories;
    }

    private BackgroundFramesManager(Context context) {

        this.applicationContext = context;
        // An Activity context is swapped for the application context, since this singleton
        // outlives any single screen.
        if (applicationContext instanceof Activity) {
            this.applicationContext = context.getApplicationContext();
        }
        this.backgroundFrameCategories = new ArrayList<>();
        // Categories come from the stored JSON first, so the list is filled before any server call
        // completes.
        this.backgroundFrameCategories.addAll(getBackgroundFramesFromSharedPrefs());

        /**
         * Call the function to initialize the directory structure and also extract the background frames from assets if required,
         * which will be performed on the very first start of the application
         */
        initializeDirectoryAndDataIfRequired();

    }


    /**
     * Returns true only when the frames directory was missing or empty and the assets had to be
     * extracted into it.
     */
    protected boolean initializeDirectoryAndDataIfRequired() {
        boolean didExitingDataNeedToBeReplaced = false;

        File backgroundFramesDirectory = FbbFileSystem.getBackgroundFramesDirectory();
        String[] files = backgroundFramesDirectory.list();
        // A null list means the directory could not be read, which is treated the same as an empty
        // one.
        if (files == null || files.length == 0) {
            didExitingDataNeedToBeReplaced = true;
            FbbFileSystem.extractBackgroundFramesFromAssets(applicationContext);
        }

        return didExitingDataNeedToBeReplaced;
    }

    /**
     * Function used to get the background frames details from the shared prefs, this method will first get the data from the shared prefs,
     * and if there is no success, it will load the json from assets, add it to shared prefs and return the parsed categories
     */
    private ArrayList<BackgroundFrameCategory> getBackgroundFramesFromSharedPrefs() {

        // A null default makes the empty check below cover both a missing key and an empty stored
        // string.
        String jsonString = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS, null);

        /**
         * make a call to get the data from assets if no data is stored and even store it
         * to shared prefs, to avoid getting data from then string assets every time
         */
        if (TextUtils.isEmpty(jsonString)) {
            jsonString = FbbUtils.getJsonFromAssets(applicationContext, "editor" + File.separator + "backgroundFrames" + File.separator + "configuration.json");
            // The asset JSON is cached so later starts read it from shared prefs instead of the
            // assets.
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS, jsonString);
        }

        ArrayList<BackgroundFrameCategory> backgroundFrameCategories;

        // Malformed JSON yields an empty list rather than an exception, so the constructor always
        // finishes.
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            backgroundFrameCategories = convertJsonArrayOfBackgroundFrameCategoryToArrayList(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            backgroundFrameCategories = new ArrayList<>();
        }

        return backgroundFrameCategories;
    }


    /**
     * A category that fails to parse is skipped and the rest are kept, so the result can be
     * shorter than the array.
     */
    private ArrayList<BackgroundFrameCategory> convertJsonArrayOfBackgroundFrameCategoryToArrayList(JSONArray backgroundFrameCategoriesArr) {
        ArrayList<BackgroundFrameCategory> newBackgroundFrameCategories = new ArrayList<>();
        for (int backgroundFrameCategoryIndex = 0; backgroundFrameCategoryIndex < backgroundFrameCategoriesArr.length(); backgroundFrameCategoryIndex++) {
            try {
                newBackgroundFrameCategories.add(BackgroundFrameCategory.from(backgroundFrameCategoriesArr.getJSONObject(backgroundFrameCategoryIndex)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newBackgroundFrameCategories;
    }


    /**
     * call to this function will cause the app to call the web service again and check
     * if any updates available for the background frames
     */
    public void resetSyncDataTimeout() {
        // Clearing the timestamp makes the next check read 0, which always counts as not checked
        // yet.
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_BACKGROUND_FRAMES_VERSION_LAST_CHECKED_AT);
    }


    /**
     * True only when a timestamp is stored and at most VERSION_CHECK_DURATION has passed since it
     * was saved.
     */
    public boolean isLatestAppVersionDetailsCheckedAlready() {
        long lastTimeStampChecked = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_BACKGROUND_FRAMES_VERSION_LAST_CHECKED_AT, 0);

        // Zero is the default when nothing is stored, so it means no successful fetch has been
        // recorded.
        if (lastTimeStampChecked == 0) {
            return false;
        }
        long timeStampNow = new Date().getTime();

        if ((timeStampNow - lastTimeStampChecked) <= Constants.VERSION_CHECK_DURATION) {
            return true;
        }

        return false;
    }


    /**
     * Fetches all categories and returns the running task so the caller can keep a handle on it.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllBackgroundFramesDataFromServer(final GetAllBackgroundFramesDataListener listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result) {

                try {
                    JSONArray jsonCategories = result.getJSONArray("backgroundFrameCategories");

                    ArrayList<BackgroundFrameCategory> backgroundFrameCategoryArrayList;
                    // An empty server array keeps the current categories and the stored JSON, so
                    // an empty reply never wipes local data.
                    if (jsonCategories.length() > 0) {
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS, jsonCategories.toString());

                        backgroundFrameCategoryArrayList = convertJsonArrayOfBackgroundFrameCategoryToArrayList(jsonCategories);
                        // The list is cleared and refilled in place so callers holding the
                        // getter's reference see the new data.
                        backgroundFrameCategories.clear();
                        backgroundFrameCategories.addAll(backgroundFrameCategoryArrayList);

                    } else {
                        backgroundFrameCategoryArrayList = new ArrayList<>();
                        // The listener gets a copy here, while the cache path hands over the live
                        // list itself.
                        backgroundFrameCategoryArrayList.addAll(backgroundFrameCategories);
                    }

                    isDataLoadedFromServerOnce = true;
                    // The timestamp is written only after a parsed reply, so a failed request
                    // leaves the next call free to retry.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_BACKGROUND_FRAMES_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    // The server's version is stored and sent back as currentVersion on the next
                    // request, defaulting to 1 when absent.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, result.optLong("version", 1));

                    listener.onGetAllBackgroundFramesDataSuccessful(backgroundFrameCategoryArrayList);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllBackgroundFramesDataError(e.getMessage());
                }

            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetAllBackgroundFramesDataError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String response) {
                BackgroundFramesManager.this.log("onApiRequestAlways :" + response);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {

                JSONObject config = new JSONObject();
                config.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                // The version saved from the last reply tells the server which data the device
                // already holds.
                config.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
                return config;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_BACKGROUND_FRAMES_DATA;
            }
        });
    }

    public void getLatestBackgroundFrameDataFromServerIfRequired(boolean forceReload, final GetAllBackgroundFramesDataListener listener) {


        // forceReload skips the time check; otherwise a recent check answers at once from memory
        // without a request.
        if (!forceReload && isLatestAppVersionDetailsCheckedAlready()) {
            log("getLatestBackgroundFrameDataFromServer: Checked already true");
            listener.onGetAllBackgroundFramesDataSuccessful(backgroundFrameCategories);
            return;
        }

        getAllBackgroundFramesDataFromServer(listener);

    }


    /**
     * =====START====
     * Listener Interface Declaration
     * Overview:
     * This class will call this method to let the consumer know that the op is success / failure
     */

    public interface GetAllBackgroundFramesDataListener {
        void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> data);

        void onGetAllBackgroundFramesDataError(String error);
    }

    /**
     * Class used to define all the constants which will be integral for this class to work
     */
    private static class Constants {

        /**
         * 1000 ms * 60 * 60 * 24 * 300 gives 25,920,000,000 ms, which is 300 days between server
         * checks.
         */
        public static final long VERSION_CHECK_DURATION = (1000l * 60l * 60l * 24l * 300l);
        public static final String LATEST_BACKGROUND_FRAMES_VERSION_LAST_CHECKED_AT = "LATEST_BACKGROUND_FRAMES_VERSION_LAST_CHECKED_AT";
        public static final String BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS = "BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "BACKGROUND_FRAME_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS";

    }

    /**
     * =====START====
     * Logs
     */

    @Override
    public void log(String data) {
        FbbUtils.log(BackgroundFramesManager.class.getSimpleName(), data);
    }

    @Override
    public void logError(String data) {
        FbbUtils.logError(BackgroundFramesManager.class.getSimpleName(), data);
    }

    @Override
    public void logWarning(String data) {
        FbbUtils.logWarning(BackgroundFramesManager.class.getSimpleName(), data);
    }


    /**
     * Linear search by id; returns null when no category matches.
     */
    public BackgroundFrameCategory getBackgroundFrameCategory(long id) {
        BackgroundFrameCategory toReturn = null;

        for (BackgroundFrameCategory backgroundFrameCategory : backgroundFrameCategories) {
            if(backgroundFrameCategory.getId() == id){
                toReturn = backgroundFrameCategory;
                break;
            }
        }

        return toReturn;
    }
}
