/*
 * Keeps an in-memory list of quote categories behind one synchronized lazily created instance,
 * which can also be created on a background task so the disk read does not block the caller. The
 * JSON lives in a file in the editor assets directory, written with four specific characters
 * swapped for @..@ tokens and swapped back on read; older data kept in shared preferences is moved
 * into that file once. When the file is missing, the bundled configuration asset is used and
 * written out. A server refresh runs at most once per 6 hours unless forced: the response is saved
 * and re-parsed on a new thread, and the listener is then posted back through a Handler to the
 * thread that handled the response.
 */
package com.alvolor.image_editor.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.image_editor.models.QuoteCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuotesManager implements FbbLogger {

    /*************************************************************************************************
     *                                      Static Functions
     ************************************************************************************************/
    /*-------------------------------------------------------------------
     | m : Functions used for helping to make the class singleton
     --------------------------------------------------------------------*/

    public static synchronized QuotesManager getInstance(
            Context context
    ) {
        QuotesManager toReturn;

        // The instance is created lazily under the class lock. initSharedInstanceAsync can call
        // this from a background thread while other code calls it on the main thread.
        if (sharedInstance != null) {
            toReturn = sharedInstance;
        } else {
            sharedInstance = new QuotesManager(context);
            toReturn = sharedInstance;
        }

        return toReturn;
    }

    /**
     * Plain unsynchronized read, so it can briefly lag an instance being created on another
     * thread.
     */
    public static boolean hasSharedInstance() {
        return sharedInstance != null;
    }

    public static void initSharedInstanceAsync(
            Context applicationContext,
            InitSingletonAsyncListener listener
    ) {
        // When the instance already exists, the listener runs at once on the calling thread.
        // Otherwise a background task builds it. Overlapping calls can start several tasks, but
        // getInstance being synchronized still yields one instance.
        if (sharedInstance != null) {
            listener.onInitialized();
        } else {
            new InitSharedInstance(
                    applicationContext,
                    listener
            ).executeOnPreferredExecutor();
        }
    }


    /*************************************************************************************************
     *                                         Static Variables
     ************************************************************************************************/
    public static QuotesManager sharedInstance = null;

    /*************************************************************************************************
     *                                         Private Classes
     ************************************************************************************************/
    private static class Constants {
        public static final String QUOTES_DATA_JSON_SHARED_PREFS = "QUOTES_DATA_JSON_SHARED_PREFS";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "QUOTES_CURRENT_VERSION_CODE_SHARED_PREFS";
        public static final String LATEST_QUOTES_VERSION_LAST_CHECKED_AT = "LATEST_QUOTES_VERSION_LAST_CHECKED_AT";
        /**
         * 6 * 60 * 60 * 1000 = 21,600,000 ms.
         */
        public static final long VERSION_CHECK_DURATION = 6 * 60 * 60 * 1000; //6 HOURS
    }

    /*************************************************************************************************
     *                                     Private Instance Variables
     ************************************************************************************************/
    public Context applicationContext;
    ArrayList<QuoteCategory> quoteCategoriesCache = new ArrayList<>();

    private QuotesManager(
            Context context
    ) {
        this.applicationContext = context instanceof Activity ? context.getApplicationContext() : context;
        // Reads the cache file or asset and parses it, which is the disk work
        // initSharedInstanceAsync moves off the caller's thread.
        initQuoteCategoriesFromSharedPrefs();
    }

    /*************************************************************************************************
     *                                     Private Static Classes
     ************************************************************************************************/
    private static class InitSharedInstance extends AsyncTaskV2<String, String, String> {
        Context context;
        InitSingletonAsyncListener listener;

        public InitSharedInstance(
                Context applicationContext,
                InitSingletonAsyncListener listener
        ) {
            this.context = applicationContext;
            this.listener = listener;
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.SIMULTANEOUS;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

        }

        @Override
        protected String doInBackground(String... strings) {
            // Runs the constructor on the task's worker thread; the result is only stored in
            // sharedInstance.
            QuotesManager.getInstance(context);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            FbbUtils.log("Quotes Manager sharedInstance loaded");
            // The listener runs only after doInBackground has finished, so the instance exists by
            // then.
            listener.onInitialized();
        }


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
    public File getQuotesDiskCacheFile() {
        // Fixed file name, so every save overwrites the previous data.
        File toReturn = new File(FbbFileSystem.getEditorAssetsDirectory(), "q_data.dat");
        return toReturn;
    }

    public void saveJsonToCacheFile(String json) {
        // Each of the four characters is replaced by its token before writing. The read path in
        // initQuoteCategoriesFromSharedPrefs must undo the same four pairs, or the stored text
        // comes back with tokens in it. Text that already contains a token is turned into the
        // character on read.
        json = json.replace("അ", "@AA@");
        json = json.replace("ക", "@KK@");
        json = json.replace("ര", "@RR@");
        json = json.replace("സ", "@SS@");

        File cacheFile = getQuotesDiskCacheFile();
        FbbUtils.createAndSaveFile(cacheFile.getAbsolutePath(), json);
        log("Saved new quotes data to : " + cacheFile.getAbsolutePath());
    }

    public boolean migrateFromSharedPrefsToJsonFileIfRequired() {

        // Older data was kept under this preferences key. It returns false when the key is missing
        // or empty.
        String json = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.QUOTES_DATA_JSON_SHARED_PREFS, null);
        if (TextUtils.isEmpty(json)) {
            log("Migration quote not required");
            return false;
        }

        saveJsonToCacheFile(json);
        // The key is removed only after the file is written, so the migration runs at most once
        // per stored value.
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.QUOTES_DATA_JSON_SHARED_PREFS);

        log("Migration quote completed to : " + getQuotesDiskCacheFile().getAbsolutePath());
        return true;
    }

    public void initQuoteCategoriesFromSharedPrefs(
    ) {
        if (quoteCategoriesCache == null) {
            quoteCategoriesCache = new ArrayList<>();
        }

        // Runs before the file check so migrated data is the file read below, instead of falling
        // back to the bundled asset.
        migrateFromSharedPrefsToJsonFileIfRequired();

        String json;
        // No file yet: the bundled asset is used and saved, so the next load reads the file.
        if (!getQuotesDiskCacheFile().exists()) {
            json = FbbUtils.getJsonFromAssets(applicationContext, "editor" + File.separator + "quotes" + File.separator + "configuration.json");
            saveJsonToCacheFile(json);
        } else {
            log("getJsonFromFile Started");
            json = FbbUtils.getJsonFromFile(getQuotesDiskCacheFile());
            log("doDecryption Started");
            json = json.replace("@AA@", "അ");
            json = json.replace("@KK@", "ക");
            json = json.replace("@RR@", "ര");
            json = json.replace("@SS@", "സ");
            log("doDecryption Finished");
        }

        try {
            // Parsed before the live list is cleared: this runs off the main thread while the
            // quote picker's spinner reads the same list.
            ArrayList<QuoteCategory> loaded = convertJsonArrayOfQuoteCategoriesToArrayList(new JSONArray(json));
            quoteCategoriesCache.clear();
            quoteCategoriesCache.addAll(loaded);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<QuoteCategory> convertJsonArrayOfQuoteCategoriesToArrayList(
            JSONArray newQuoteCategoriesJsonArr
    ) {
        ArrayList<QuoteCategory> newQuoteCategories = new ArrayList<>();
        for (int index = 0; index < newQuoteCategoriesJsonArr.length(); index++) {
            try {
                newQuoteCategories.add(
                        QuoteCategory.from(newQuoteCategoriesJsonArr.getJSONObject(index))
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newQuoteCategories;
    }

    public ArrayList<QuoteCategory> getQuoteCategories(
    ) {
        return quoteCategoriesCache;
    }

    public QuoteCategory getQuoteCategoryFromCache(
            long id
    ) {
        QuoteCategory toReturn = null;
        // Returns the first category with a matching id, or null if none matches.
        for (QuoteCategory watermark : quoteCategoriesCache) {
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
     | m : Function to check if the QuoteCategories are latest for this app
     --------------------------------------------------------------------*/
    public void getLatestQuoteCategoriesFromServerIfRequired(
            GetAllQuoteCategoriesListener listener
    ) {
        // Same as passing forceSync = false.
        getLatestQuoteCategoriesFromServerIfRequired(false, listener);
    }

    public void getLatestQuoteCategoriesFromServerIfRequired(
            boolean forceSync,
            GetAllQuoteCategoriesListener listener
    ) {
        if (forceSync || !isLatestAppVersionDetailsCheckedAlready()) {
            getAllQuoteCategoriesFromServer(listener);
        } else {
            log("getLatestQuoteCategoriesFromServerIfRequired : Checked already true");
            // Within the 6-hour window the current cache is passed back synchronously with no
            // request.
            listener.onGetAllQuoteCategoriesSuccessful(quoteCategoriesCache);
        }
    }

    public boolean isLatestAppVersionDetailsCheckedAlready(

    ) {
        long dateLong = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_QUOTES_VERSION_LAST_CHECKED_AT, 0);
        if (dateLong == 0) return false;
        // Example: checked at T and now T + 5 h gives 18,000,000 ms, which is at most 21,600,000,
        // so true; at T + 7 h it is false.
        long timeDifference = (new Date().getTime()) - dateLong;
        //Data Sync Only Needs to be checked ONCE every 6 hours
        return timeDifference <= Constants.VERSION_CHECK_DURATION;

    }

    /*-------------------------------------------------------------------
     | m : Function used to make API Call to get All Quote Categories ( and save them to local variable by calling separate functions )
     --------------------------------------------------------------------*/

    public FbbApi.ExecuteApiRequestAsyncTask getAllQuoteCategoriesFromServer(
            final GetAllQuoteCategoriesListener listener
    ) {
        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {

            @Override
            public void onApiRequestDone(JSONObject result) {
                try {
                    JSONArray data = result.getJSONArray("data");

                    // The no-argument Handler binds to the Looper of the thread running this
                    // callback, and the success listener is posted back to that thread.
                    Handler handler = new Handler();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            log("Moved saving/reloading of quotes data to new Thread. starting");

                            // Saving and re-parsing happen on this new thread. An empty array
                            // leaves the file and cache unchanged but still stamps the check time.
                            if (data.length() > 0) {
                                saveJsonToCacheFile(data.toString());
                                initQuoteCategoriesFromSharedPrefs();
                            }

                            FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_QUOTES_VERSION_LAST_CHECKED_AT, new Date().getTime());
                            FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, result.optLong("version", 1));

                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Passes the live cache, which the re-parse above
                                            // filled in place.
                                            listener.onGetAllQuoteCategoriesSuccessful(quoteCategoriesCache);
                                        }
                                    }
                            );
                        }
                    });

                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onGetAllQuoteCategoriesError(e.toString());
                }

            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetAllQuoteCategoriesError(errorMessage);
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
                return FbbApi.ApiEndpoints.GET_ALL_QUOTES_DATA;
            }
        });
    }


    /*************************************************************************************************
     *                                         Listeners
     ************************************************************************************************/
    public interface InitSingletonAsyncListener {
        void onInitialized();
    }

    public interface GetAllQuoteCategoriesListener {
        void onGetAllQuoteCategoriesError(String errorMessage);

        void onGetAllQuoteCategoriesSuccessful(ArrayList<QuoteCategory> quoteCategories);
    }

}
