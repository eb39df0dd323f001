/*
 * Keeps the editor's template categories in memory as two separate lists, instant and regular,
 * filled from a JSON array cached in shared preferences, or from a bundled asset file when that
 * cache is empty. One shared instance is built lazily by getInstance, and its constructor reads
 * the cache and sorts each category by isInstantTemplate. A server refresh rewrites the cached
 * JSON and refills both lists in place, then stamps a last-checked time, so
 * getLatestTemplateDataFromServerIfRequired can skip the request for twelve hours.
 * downloadRequiredInstantTemplates starts one archive download for each instant category not yet
 * downloaded and calls its listener once, after every download has reported back.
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
import com.alvolor.image_editor.fragments.SelectTemplateFragment;
import com.alvolor.image_editor.models.TemplateCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatesManager implements FbbLogger {

    /**
     * Set to true only after a server response has been parsed. Nothing in this class sets it back
     * to false.
     */
    public static boolean isDataLoadedFromServerOnce = false;
    /**
     * Created by the first getInstance call and returned by every later call.
     */
    public static TemplatesManager sharedInstance;
    public Context applicationContext;
    /**
     * The two lists never share a category, because each one goes to exactly one list by
     * isInstantTemplate. The getters hand out these same list objects, and a refresh clears and
     * refills them in place, so references that callers hold see the new contents.
     */
    ArrayList<TemplateCategory> templateCategories, instantTemplateCategories;
    /**
     * Stops a second download batch from starting while one is still running. It is cleared when
     * the last callback arrives or when nothing needs downloading.
     */
    boolean isDownloadingInstantTemplatesInProgress = false;
    /**
     * Counts the callbacks received, success and error alike, for the current batch. It is reset
     * at the start of each batch.
     */
    int currentDownloadedInstantTemplateCount = 0;

    private TemplatesManager(Context applicationContext) {
        // An Activity is swapped for its application context, because this object lives in a
        // static field and would otherwise keep the Activity alive.
        this.applicationContext = applicationContext instanceof Activity ? applicationContext.getApplicationContext() : applicationContext;

        templateCategories = new ArrayList<>();
        instantTemplateCategories = new ArrayList<>();

        initializeDirectoryAndDataIfRequired();

        ArrayList<TemplateCategory> templateCategoriesFromSharedPreferences = new ArrayList<>();

        templateCategoriesFromSharedPreferences = getTemplatesFromSharedPrefs();

        // Sorts the cached categories into the instant list and the regular list, using the same
        // rule as a server refresh.
        for (TemplateCategory templateCategory : templateCategoriesFromSharedPreferences) {
            if (templateCategory.isInstantTemplate()) {
                instantTemplateCategories.add(templateCategory);
            } else {
                templateCategories.add(templateCategory);
            }
        }
    }

    // Returns true when the templates directory is missing or empty
    protected boolean initializeDirectoryAndDataIfRequired() {
        boolean rebuilt = false;
        final File directory = FbbFileSystem.getTemplatesDirectory();
        String directoryListing[] = directory.list();

        // File.list() returns null when the path is not a directory or cannot be read. That case
        // is treated the same as an empty directory.
        if (directoryListing == null || directoryListing.length == 0) {
            rebuilt = true;
        }

        return rebuilt;
    }

    /**
     * The context matters only on the first call. Once the instance exists, later contexts are
     * ignored.
     */
    public static TemplatesManager getInstance(Context context) {
        if (sharedInstance != null) return sharedInstance;
        sharedInstance = new TemplatesManager(context);
        return sharedInstance;
    }


    public ArrayList<TemplateCategory> getTemplateCategories() {
        return templateCategories;
    }

    /**
     * Searches only the regular categories, in order. The first match wins when ids repeat, and
     * the method returns null when no id matches.
     */
    public TemplateCategory getTemplateCategory(long categoryId) {
        TemplateCategory toReturn = null;

        for (TemplateCategory templateCategory : templateCategories) {
            if (templateCategory.getId() == categoryId) {
                toReturn = templateCategory;
                break;
            }
        }

        return toReturn;
    }

    public ArrayList<TemplateCategory> getInstantTemplateCategories() {
        return instantTemplateCategories;
    }

    /**
     * Works the same way as getTemplateCategory, but over the instant categories only. An id that
     * exists only among regular categories gives null.
     */
    public TemplateCategory getInstantTemplateCategory(long categoryId) {
        TemplateCategory toReturn = null;

        for (TemplateCategory templateCategory : instantTemplateCategories) {
            if (templateCategory.getId() == categoryId) {
                toReturn = templateCategory;
                break;
            }
        }

        return toReturn;
    }

    private ArrayList<TemplateCategory> getTemplatesFromSharedPrefs() {
        String jsonString = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.TEMPLATE_CATEGORIES_JSON_SHARED_PREFS, null);

        // If nothing is cached yet, the bundled configuration is written to the cache, so later
        // launches read shared preferences instead of the asset.
        if (TextUtils.isEmpty(jsonString)) {
            jsonString = FbbUtils.getJsonFromAssets(applicationContext, "editor" + File.separator + "templates" + File.separator + "configuration.json");
            FbbUtils.saveToSharedPreferences(applicationContext, Constants.TEMPLATE_CATEGORIES_JSON_SHARED_PREFS, jsonString);
        }

        ArrayList<TemplateCategory> toReturn;
        try {
            toReturn = convertJsonArrayOfTemplateCategoryToArrayList(new JSONArray(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
            toReturn = new ArrayList<>();
        }

        return toReturn;
    }

    private ArrayList<TemplateCategory> convertJsonArrayOfTemplateCategoryToArrayList(JSONArray templateCategoriesArr) {
        ArrayList<TemplateCategory> newTemplateCategories = new ArrayList<>();

        for (int i = 0; i < templateCategoriesArr.length(); i++) {
            try {
                newTemplateCategories.add(TemplateCategory.from(templateCategoriesArr.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return newTemplateCategories;
    }

    public void downloadRequiredInstantTemplates(final DownloadRequiredInstantTemplatesListener listener) {
        // Calling this while a batch is running does nothing, and that listener is never called.
        if (isDownloadingInstantTemplatesInProgress) return;
        isDownloadingInstantTemplatesInProgress = true;
        currentDownloadedInstantTemplateCount = 0;


        int numberOfItemsToDownload = 0;

        for (TemplateCategory templateCategory : instantTemplateCategories) {
            if (!templateCategory.isDownloaded()) {
                numberOfItemsToDownload++;
            }
        }

        log("numberOfItemsToDownload : " + numberOfItemsToDownload);

        // With nothing to download, the flag is cleared and the method returns without calling the
        // listener.
        if (numberOfItemsToDownload == 0) {
            isDownloadingInstantTemplatesInProgress = false;
            return;
        }

        // A final copy, so the anonymous listeners can compare against the total for this batch.
        final int finalNumberOfItemsToDownload = numberOfItemsToDownload;
        for (TemplateCategory templateCategory : instantTemplateCategories) {
            if (!templateCategory.isDownloaded()) {

                final TemplateCategory.DownloadAndExtractArchiveListener archiveListener = new TemplateCategory.DownloadAndExtractArchiveListener() {
                    @Override
                    public void onDownloadAndExtractArchiveProgress(int networkBytesRead) {

                    }

                    @Override
                    public void onDownloadAndExtractArchiveSuccess() {
                        // Successes and errors both count toward the total. For example, with 3
                        // pending, two successes and one error bring the counter to 3, and the
                        // listener fires once.
                        currentDownloadedInstantTemplateCount++;
                        log("onDownloadAndExtractArchiveSuccess : " + currentDownloadedInstantTemplateCount);

                        if (currentDownloadedInstantTemplateCount == finalNumberOfItemsToDownload) {
                            log("Done downloading instant templates :)");
                            isDownloadingInstantTemplatesInProgress = false;
                            listener.onDownloadRequiredInstantTemplatesDone();
                        }
                    }

                    @Override
                    public void onDownloadAndExtractArchiveError(String errorMessage) {
                        // Counting errors too means a failed archive cannot leave the batch
                        // unfinished or the flag stuck on true.
                        currentDownloadedInstantTemplateCount++;

                        log("onDownloadAndExtractArchiveError : " + errorMessage);
                        log("onDownloadAndExtractArchiveError : " + currentDownloadedInstantTemplateCount);
                        if (currentDownloadedInstantTemplateCount == finalNumberOfItemsToDownload) {
                            log("Done downloading instant templates :)");
                            isDownloadingInstantTemplatesInProgress = false;
                            listener.onDownloadRequiredInstantTemplatesDone();
                        }
                    }
                };
                // An exception thrown while starting a download goes through the same error
                // callback, so the counter still reaches the total.
                try {
                    templateCategory.downloadArchiveFromServerAndExtract(archiveListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    archiveListener.onDownloadAndExtractArchiveError(e.getMessage());
                }
            }
        }
    }


    /**
     * Returns the running request task to the caller. The listener gets either success or error,
     * unless the response handling throws something other than a JSONException.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllTemplatesDataFromServer(final GetAllTemplatesDataListener listener) {
        FbbApi.ExecuteApiRequestAsyncTask task = FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject responseObj) {
                try {
                    JSONArray templateCategoriesArr = responseObj.getJSONArray("templateCategories");
                    // An empty array leaves the cache and both lists as they were. The method
                    // still reports success with the current regular categories.
                    if (templateCategoriesArr.length() > 0) {
                        FbbUtils.saveToSharedPreferences(applicationContext, Constants.TEMPLATE_CATEGORIES_JSON_SHARED_PREFS, templateCategoriesArr.toString());
                        ArrayList<TemplateCategory> newTemplateCategories = convertJsonArrayOfTemplateCategoryToArrayList(templateCategoriesArr);
                        templateCategories.clear();
                        instantTemplateCategories.clear();

                        for (TemplateCategory templateCategory : newTemplateCategories) {
                            if (templateCategory.isInstantTemplate()) {
                                instantTemplateCategories.add(templateCategory);
                            } else {
                                templateCategories.add(templateCategory);
                            }
                        }
                    }

                    // The listener gets a new list holding only the regular categories, not the
                    // live field.
                    ArrayList<TemplateCategory> mergedTemplateCategories = new ArrayList<>();
                    mergedTemplateCategories.addAll(templateCategories);

                    SelectTemplateFragment.reloadGlobalTemplatesOnShow = true;
                    isDataLoadedFromServerOnce = true;
                    // This timestamp is what isLatestAppVersionDetailsCheckedAlready compares
                    // against. The stored version falls back to 1 when the response has no version
                    // field.
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT, ((new Date()).getTime()));
                    FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, responseObj.optLong("version", 1));
                    listener.onGetAllTemplatesDataSuccessful(mergedTemplateCategories);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // For example, a response without a templateCategories key ends up here.
                    listener.onGetAllTemplatesDataError(e.getMessage());
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onGetAllTemplatesDataError(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String responseStr) {
                log("onApiRequestAlways :" + responseStr);
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject requestConfig = new JSONObject();
                requestConfig.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                // Sends the version saved by the last successful refresh, or 1 if no refresh has
                // succeeded yet.
                requestConfig.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
                return requestConfig;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_TEMPLATES_DATA;
            }
        });
        return task;
    }


    public void getLatestTemplateDataFromServerIfRequired(GetAllTemplatesDataListener listener) {
        getLatestTemplateDataFromServerIfRequired(false, listener);
    }

    public void getLatestTemplateDataFromServerIfRequired(boolean forceLoad, GetAllTemplatesDataListener listener) {
        // For example, if the last check was 3 hours ago and forceLoad is false, no request is
        // made. At 13 hours, or with forceLoad, a request is made.
        if (forceLoad || !isLatestAppVersionDetailsCheckedAlready()) {
            getAllTemplatesDataFromServer(listener);
        } else {
            log("getLatestTemplateDataFromServer: Checked already true");
            // already checked recently so not checking again!!
            listener.onGetAllTemplatesDataSuccessful(templateCategories);
        }
    }

    public void resetSyncDataTimeout() {
        // With the key gone, the last-checked value reads as 0, so the next non-forced call
        // contacts the server.
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT);
    }


    public boolean isLatestAppVersionDetailsCheckedAlready() {
        boolean toReturn = false;
        // A value of 0 means never checked. For example, 5 hours ago gives 18,000,000 ms, which is
        // within 43,200,000, so the result is true. At 13 hours it is false.
        long lastChecked = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT, 0);
        if (lastChecked != 0) {
            long today = (new Date()).getTime();
            if (today - lastChecked <= Constants.VERSION_CHECK_DURATION) {
                toReturn = true;
            }
        }

        return toReturn;
    }

    @Override
    public void log(String msg) {
        // Uses the simple class name as the log tag. The other two logging methods do the same.
        FbbUtils.log(getClass().getSimpleName(), msg);
    }

    @Override
    public void logError(String msg) {
        FbbUtils.logError(getClass().getSimpleName(), msg);
    }

    @Override
    public void logWarning(String msg) {
        FbbUtils.logWarning(getClass().getSimpleName(), msg);
    }

    /**
     * Called once per batch, after every pending instant download has succeeded or failed.
     */
    public interface DownloadRequiredInstantTemplatesListener {
        void onDownloadRequiredInstantTemplatesDone();
    }

    /**
     * Exactly one of these methods is called for each refresh attempt that reaches a result.
     */
    public interface GetAllTemplatesDataListener {
        void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> templateCategories);

        void onGetAllTemplatesDataError(String errorMessage);
    }

    /**
     * Keys for shared preferences and the refresh interval, which is 43,200,000 ms.
     */
    private static class Constants {
        public static final String TEMPLATE_CATEGORIES_JSON_SHARED_PREFS = "TEMPLATE_CATEGORIES_JSON_SHARED_PREFS";
        public static final String LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT = "LATEST_TEMPLATES_VERSION_LAST_CHECKED_AT";
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "TEMPLATE_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS";

        public static final long VERSION_CHECK_DURATION = 1000 * 60 * 60 * 12; // 12 hours
    }

}
