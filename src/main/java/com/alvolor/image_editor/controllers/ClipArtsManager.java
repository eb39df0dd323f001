package com.alvolor.image_editor.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.image_editor.models.ClipArtCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will help the consumer to get the data related to Clip Arts, this is the list of images which gets extracted from the assets folder when the app starts first time,
 * however the latest clip art categories can also be fetched from the server, which this class stores and hands over to the consumer
 */

public class ClipArtsManager implements FbbLogger {

    /**
     * =====START====
     * Static function implementation, with the help of the functions implemented here,
     * you will be able to get the object for only one instance of the ClipArtsManager,
     * Often referred as the Singleton implementation
     */
    public static ClipArtsManager sharedInstance;

    /**
     * Created lazily on the first call and reused afterwards, so the context passed on later calls
     * is ignored.
     */
    public static ClipArtsManager getInstance(Context context) {

        if (ClipArtsManager.sharedInstance != null) {
            return ClipArtsManager.sharedInstance;
        } else {

            ClipArtsManager.sharedInstance = new ClipArtsManager(context);
            return ClipArtsManager.sharedInstance;

        }

    }


    /**
     * member declaration
     */
    public Context applicationContext;
    ArrayList<ClipArtCategory> clipArtCategories;
    public static boolean isDataLoadedFromServerOnce = false;

    public ArrayList<ClipArtCategory> getClipArtCategories() {
        return clipArtCategories;
    }

    private ClipArtsManager(Context context) {

        this.applicationContext = context;
        // An Activity context is swapped for the application context, since this singleton
        // outlives any single screen.
        if (applicationContext instanceof Activity) {
            this.applicationContext = context.getApplicationContext();
        }
        this.clipArtCategories = new ArrayList<>();
        // Categories come from the stored JSON first, so the list is filled before any server call
        // completes.
        this.clipArtCategories.addAll(getClipArtsFromSharedPrefs());


        /**
         * Call the function to initialize the directory structure and also extract the clip arts from assets if required,
         * which will be performed on the very first start of the application
         */
        initializeDirectoryAndDataIfRequired();

    }


    /**
     * Returns true only when the clip arts directory was missing or empty and the assets had to be
     * extracted into it.
     */
    protected boolean initializeDirectoryAndDataIfRequired() {
        boolean didExitingDataNeedToBeReplaced = false;

        File clipArtsDirectory = FbbFileSystem.getClipArtsDirectory();
        String[] files = clipArtsDirectory.list();
        // A null list means the directory could not be read, which is treated the same as an empty
        // one.
        if (files == null || files.length == 0) {
            didExitingDataNeedToBeReplaced = true;
            FbbFileSystem.extractClipArtsFromAssets(applicationContext);
        }

        return didExitingDataNeedToBeReplaced;
    }

    /**
     * Function used to get the Clip Arts details from the shared prefs, this method will first get the data from the shared prefs,
     * and if there is no success, it will load the json from assets, add it to shared prefs and return the parsed categories
     */
    private ArrayList<ClipArtCategory> getClipArtsFromSharedPrefs() {

        String jsonString = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.CLIP_ART_CATEGORIES_JSON_SHARED_PREFS, null);

        /**
         * make a call to get the data from assets if no data is stored and even store it
         * to shared prefs, to avoid getting data from then string assets every time
         */
        if (TextUtils.isEmpty(jsonString)) {
            jsonString = FbbUtils.getJsonFromAssets(applicationContext, "editor" + File.separator + "clipArts" + File.separator + "configuration.json");
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.CLIP_ART_CATEGORIES_JSON_SHARED_PREFS, jsonString);
        }

        ArrayList<ClipArtCategory> clipArtCategories;

        // Malformed JSON yields an empty list rather than an exception, so the constructor always
        // finishes.
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            clipArtCategories = convertJsonArrayOfClipArtCategoryToArrayList(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            clipArtCategories = new ArrayList<>();
        }

        return clipArtCategories;
    }


    /**
     * A category that fails to parse is skipped and the rest are kept, so the result can be
     * shorter than the array.
     */
    private ArrayList<ClipArtCategory> convertJsonArrayOfClipArtCategoryToArrayList(JSONArray clipArtCategoriesArr) {
        ArrayList<ClipArtCategory> newClipArtCategories = new ArrayList<>();
        for (int clipArtCategoryIndex = 0; clipArtCategoryIndex < clipArtCategoriesArr.length(); clipArtCategoryIndex++) {
            try {
                newClipArtCategories.add(ClipArtCategory.from(clipArtCategoriesArr.getJSONObject(clipArtCategoryIndex)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newClipArtCategories;
    }


    /**
     * call to this function will cause the app to call the web service again and check
     * if any updates available for the clip arts
     */
    public void resetSyncDataTimeout() {
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT);
    }


    /**
     * True only when a timestamp is stored and at most VERSION_CHECK_DURATION has passed since it
     * was saved.
     */
    public boolean isLatestAppVersionDetailsCheckedAlready() {
        long lastTimeStampChecked = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT, 0);

        if (lastTimeStampChecked == 0) {
            return false;
        }
        long timeStampNow = new Date().getTime();

        if ((timeStampNow - lastTimeStampChecked) <= Constants.VERSION_CHECK_DURATION) {
            return true;
        }

        return false;
    }


    public FbbApi.ExecuteApiRequestAsyncTask getAllClipArtsDataFromServer(final GetAllClipArtsDataListener listener) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject result) {

                try {
                    JSONArray jsonCategories = result.getJSONArray("clipArtCategories");
                    ArrayList<ClipArtCategory> clipArtCategoryArrayList;
                    // An empty server array keeps the current categories and the stored JSON, so
                    // an empty reply never wipes local data.
                    if (jsonCategories.length() > 0) {
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.CLIP_ART_CATEGORIES_JSON_SHARED_PREFS, jsonCategories.toString());

                        clipArtCategoryArrayList = convertJsonArrayOfClipArtCategoryToArrayList(jsonCategories);
                        // The list is cleared and refilled in place so callers holding the
                        // getter's reference see the new data.
                        clipArtCategories.clear();
                        clipArtCategories.addAll(clipArtCategoryArrayList);

                    } else {
                        clipArtCategoryArrayList = new ArrayList<>();
                        clipArtCategoryArrayList.addAll(clipArtCategories);
                    }

                    isDataLoadedFromServerOnce = true;
                    // The timestamp is written only after a parsed reply, so a failed request
                    // leaves the next call free to retry.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT, new Date().getTime());
                    // The server's version is stored and sent back as currentVersion on the next
                    // request, defaulting to 1 when absent.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, result.optLong("version", 1));
                    listener.onGetAllClipArtsDataSuccessful(clipArtCategoryArrayList);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetAllClipArtsDataError(e.getMessage());
                }

            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetAllClipArtsDataError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String response) {
                ClipArtsManager.this.log("onApiRequestAlways :" + response);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {

                JSONObject config = new JSONObject();
                config.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                config.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
                return config;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_CLIP_ARTS_DATA;
            }
        });
    }

    public void getLatestClipArtDataFromServerIfRequired(final GetAllClipArtsDataListener listener) {
        // Same as passing forceReload as false, so the time check applies.
        getLatestClipArtDataFromServerIfRequired(false, listener);
    }

    public void getLatestClipArtDataFromServerIfRequired(boolean forceReload, final GetAllClipArtsDataListener listener) {


        // forceReload skips the time check; otherwise a recent check answers at once from memory
        // without a request.
        if (!forceReload && isLatestAppVersionDetailsCheckedAlready()) {
            log("getLatestClipArtDataFromServer: Checked already true");
            listener.onGetAllClipArtsDataSuccessful(clipArtCategories);
            return;
        }

        getAllClipArtsDataFromServer(listener);

    }


    /**
     * =====START====
     * Listener Interface Declaration
     * Overview:
     * This class will call this method to let the consumer know that the op is success / failure
     */

    public interface GetAllClipArtsDataListener {
        void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> data);

        void onGetAllClipArtsDataError(String error);
    }

    /**
     * Class used to define all the constants which will be integral for this class to work
     */
    private static class Constants {

        /**
         * 1000 ms * 60 * 60 * 24 gives 86,400,000 ms, one day between clip art checks.
         */
        public static final long VERSION_CHECK_DURATION = (1000l * 60l * 60l * 24l);
        public static final String LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT = "LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT";
        public static final String CLIP_ART_CATEGORIES_JSON_SHARED_PREFS = "CLIP_ART_CATEGORIES_JSON_SHARED_PREFS";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "CLIP_ART_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS";
    }

    /**
     * =====START====
     * Logs
     */

    @Override
    public void log(String data) {
        FbbUtils.log(ClipArtsManager.class.getSimpleName(), data);
    }

    @Override
    public void logError(String data) {
        FbbUtils.logError(ClipArtsManager.class.getSimpleName(), data);
    }

    @Override
    public void logWarning(String data) {
        FbbUtils.logWarning(ClipArtsManager.class.getSimpleName(), data);
    }


    /**
     * Linear search by id; returns null when no category matches.
     */
    public ClipArtCategory getClipArtCategory(long id) {
        ClipArtCategory toReturn = null;

        for (ClipArtCategory clipArtCategory : clipArtCategories) {
            if(clipArtCategory.getId() == id){
                toReturn = clipArtCategory;
                break;
            }
        }

        return toReturn;
    }
}
