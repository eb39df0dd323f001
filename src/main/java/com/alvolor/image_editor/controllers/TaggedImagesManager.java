/*
 * Keeps the app's tag lists (categories, persons, keywords) in memory as a lazily created
 * singleton. It loads them from shared preferences when constructed and reloads a list whenever a
 * server sync stores a new value for it. Requests for tagged images go through FbbApi: the payload
 * is built from the chosen persons, categories and keywords. The reply is parsed into TaggedImage
 * objects, which replace an in-memory cache and are handed to a listener. Related category ids in
 * that reply resolve only against the loaded category list, so ids missing from it are dropped.
 * Two timestamps in shared preferences limit the tag sync and the thumbnail directory trimming to
 * once per twelve hours; the tag sync can also be forced or reset.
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
import com.alvolor.image_editor.models.TaggedImage;
import com.alvolor.image_editor.models.TaggedImageCategory;
import com.alvolor.image_editor.models.TaggedImagePerson;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaggedImagesManager implements FbbLogger {

    /**
     * Set once by getInstance and returned on every later call.
     */
    public static TaggedImagesManager sharedInstance;
    public Context applicationContext;
    /**
     * Holds only the images of the latest completed reply to getTaggedImagesFromServer;
     * getTaggedImageFromCache(long) searches this list.
     */
    ArrayList<TaggedImage> taggedImagesCache = new ArrayList<>();
    /**
     * Shared preferences key whose value, a JSON array of tagged images,
     * getTaggedImagesToShowInStartNewEditorFragment prefers over the bundled string resource.
     */
    public static final String TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT = "TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT";

    /**
     * These three lists are created once by their init methods and afterwards cleared and refilled
     * in place, so a reference returned by a getter keeps showing the current contents.
     */
    ArrayList<TaggedImagePerson> taggedImagePersons;
    ArrayList<TaggedImageCategory> taggedImageCategories;
    ArrayList<String> taggedImageKeywords;

    private TaggedImagesManager(Context context) {
        // An Activity is swapped for its application context so the long-lived singleton does not
        // keep the Activity referenced; any other Context is kept as given.
        this.applicationContext = context instanceof Activity ? context.getApplicationContext() : context;
        // Categories load first; the order of the other two does not matter, and an absent or
        // unparsable preference leaves the matching list empty rather than null.
        initTaggedImageCategoriesFromSharedPrefs();
        initTaggedImagePersonsFromSharedPrefs();
        initTaggedImageKeywordsFromSharedPrefs();
    }

    /**
     * The Context from the first call builds the instance; later calls return that instance and
     * ignore their argument.
     */
    public static TaggedImagesManager getInstance(Context context) {
        if (TaggedImagesManager.sharedInstance != null) {
            return TaggedImagesManager.sharedInstance;
        } else {
            TaggedImagesManager.sharedInstance = new TaggedImagesManager(context);
            return TaggedImagesManager.sharedInstance;
        }
    }

    /**
     * Tagged Image Categories
     */

    public TaggedImageCategory getTaggedImageCategoryFromId(long id) {
        // Linear scan that returns the first category with a matching id, or null when none
        // matches, for example while the category list is still empty.
        TaggedImageCategory toRet = null;
        for (TaggedImageCategory taggedImageCategory : taggedImageCategories) {
            if (taggedImageCategory.getId() == id) {
                toRet = taggedImageCategory;
                break;
            }
        }
        return toRet;
    }

    /**
     * Returns the live list, not a copy, so its contents change when
     * initTaggedImageCategoriesFromSharedPrefs runs again after a sync.
     */
    public ArrayList<TaggedImageCategory> getTaggedImageCategories() {
        return taggedImageCategories;
    }

    public void initTaggedImageCategoriesFromSharedPrefs() {
        if (taggedImageCategories == null) {
            taggedImageCategories = new ArrayList<>();
        }
        // Clearing before parsing means malformed stored JSON yields an empty list instead of
        // keeping the previous entries.
        taggedImageCategories.clear();

        String json = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                taggedImageCategories.addAll(convertJsonArrayOfTaggedImageCategoriesToArrayList(new JSONArray(json)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private ArrayList<TaggedImageCategory> convertJsonArrayOfTaggedImageCategoriesToArrayList(JSONArray trendingWorksArr) {
        ArrayList<TaggedImageCategory> newTaggedImageCategories = new ArrayList<>();
        // An element that fails to parse is skipped and the rest are kept; of any duplicates, as
        // judged by the category's equals, only the first occurrence is kept.
        for (int index = 0; index < trendingWorksArr.length(); index++) {
            try {
                final TaggedImageCategory taggedImageCategory = TaggedImageCategory.from(trendingWorksArr.getJSONObject(index));
                if (!newTaggedImageCategories.contains(taggedImageCategory)) {
                    newTaggedImageCategories.add(taggedImageCategory);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newTaggedImageCategories;
    }

    /**
     * Tagged Image Persons
     */

    public ArrayList<TaggedImagePerson> getTaggedImagePersons() {
        // Live list, refreshed in place by initTaggedImagePersonsFromSharedPrefs.
        return taggedImagePersons;
    }

    public void initTaggedImagePersonsFromSharedPrefs() {
        if (taggedImagePersons == null) {
            taggedImagePersons = new ArrayList<>();
        }
        taggedImagePersons.clear();

        String json = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                taggedImagePersons.addAll(convertJsonArrayOfTaggedImagePersonsToArrayList(new JSONArray(json)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private ArrayList<TaggedImagePerson> convertJsonArrayOfTaggedImagePersonsToArrayList(JSONArray trendingWorksArr) {
        ArrayList<TaggedImagePerson> newTaggedImagePersons = new ArrayList<>();
        // Same per-element rules as the category parser: unparsable entries are dropped and
        // repeats are kept once.
        for (int index = 0; index < trendingWorksArr.length(); index++) {
            try {
                final TaggedImagePerson taggedImagePerson = TaggedImagePerson.from(trendingWorksArr.getJSONObject(index));
                if (!newTaggedImagePersons.contains(taggedImagePerson)) {
                    newTaggedImagePersons.add(taggedImagePerson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newTaggedImagePersons;
    }

    /**
     * Tagged Image Keywords
     */

    public ArrayList<String> getTaggedImageKeywords() {
        return taggedImageKeywords;
    }

    public void initTaggedImageKeywordsFromSharedPrefs() {
        if (taggedImageKeywords == null) {
            taggedImageKeywords = new ArrayList<>();
        }
        taggedImageKeywords.clear();

        String str = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS, null);
        if (!TextUtils.isEmpty(str)) {
            // Keywords are split on commas without trimming, and split drops only trailing empty
            // pieces; for "cat, dog,,cat" the list becomes "cat", " dog" and "".
            final String[] keywordsStr = str.split(",");
            for (String keyword : keywordsStr) {
                if (!taggedImageKeywords.contains(keyword)) {
                    taggedImageKeywords.add(keyword);
                }
            }
        }
    }

    /**
     * Tagged Image
     */

    public TaggedImage getTaggedImageFromCache(long id) {
        // Searches only the in-memory cache of the latest reply, so an image from an earlier page
        // is not found and null comes back.
        TaggedImage toReturn = null;
        for (TaggedImage taggedImage : taggedImagesCache) {
            if (taggedImage.getId() == id) {
                toReturn = taggedImage;
                break;
            }
        }
        return toReturn;
    }

    public TaggedImage getTaggedImageFromCache(File savedTaggedImageFile) {
        TaggedImage toReturn = null;
        // Reads shared preferences under "TI_" plus the file's name, e.g. "TI_a1.png" for a file
        // a1.png, and returns null if the key is absent or holds invalid JSON.
        String str = FbbUtils.getStringFromSharedPreferences(applicationContext, "TI_" + savedTaggedImageFile.getName(), null);
        if (!TextUtils.isEmpty(str)) {
            try {
                toReturn = TaggedImage.from(new JSONObject(str));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return toReturn;
    }

    /**
     * Starts the request and returns its task; results arrive later through the listener. The
     * three lists must be non-null because size() is called on each while the payload is built.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getTaggedImagesFromServer(final ArrayList<TaggedImagePerson> persons,
                                                                       final ArrayList<TaggedImageCategory> categories,
                                                                       final ArrayList<String> keywords,
                                                                       final int pageSize,
                                                                       final int pageNumber,
                                                                       final GetTaggedImagesListener listener) {
        FbbApi.ExecuteApiRequestAsyncTask executeApiRequestAsyncTask =
                FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
                    @Override
                    public void onApiRequestDone(JSONObject result) {
                        // The cache is cleared before parsing, so if the response fails to parse,
                        // the cache stays empty and the listener hears an error.
                        // getTaggedImageFromCache(long) then only finds images from the latest
                        // successful page.
                        taggedImagesCache.clear();
                        try {
                            final JSONObject pager = result.getJSONObject("pager");
                            // The pager object is passed to the listener untouched; a
                            // "taggedImages" entry that fails to parse is skipped rather than
                            // failing the whole page.
                            final ArrayList<TaggedImage> newTaggedImages = convertJsonArrayOfTaggedImagesToArrayList(result.getJSONArray("taggedImages"));
                            final ArrayList<TaggedImageCategory> relatedCategories = new ArrayList<>();
                            // relatedCategories is optional; ids not present in the locally loaded
                            // category list are dropped, so the listener may get an empty list.
                            if (result.has("relatedCategories")) {
                                final JSONArray relatedCategoriesArr = result.getJSONArray("relatedCategories");
                                for (int i = 0; i < relatedCategoriesArr.length(); i++) {
                                    long categoryId = relatedCategoriesArr.getLong(i);
                                    TaggedImageCategory taggedImageCategoryFromId = getTaggedImageCategoryFromId(categoryId);
                                    if (taggedImageCategoryFromId != null) {
                                        relatedCategories.add(taggedImageCategoryFromId);
                                    }
                                }
                            }
                            taggedImagesCache.addAll(newTaggedImages);
                            // On a JSONException (missing "pager" or "taggedImages"), the
                            // listener gets the error callback instead.
                            listener.onGetTaggedImagesSuccessful(newTaggedImages, relatedCategories, pager);
                        } catch (JSONException e) {
                            e.printStackTrace();
                                listener.onGetTaggedImagesError(e.getMessage());
                        }
                    }

                    @Override
                    public void onApiRequestError(String errorMessage) {
                        listener.onGetTaggedImagesError(errorMessage);
                    }

                    @Override
                    public void onApiRequestAlways(String responseJson) {
                    }

                    @Override
                    public JSONObject getApiRequestPayloadConfig() throws JSONException {
                        final JSONObject config = new JSONObject();
                        config.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                        config.put("pageSize", pageSize);
                        config.put("pageNumber", pageNumber);
                        config.put("getRelatedCategories", "1");

                        // Ids are sent as one comma-joined string, e.g. persons with ids 3 and 7
                        // give "3,7"; an empty list leaves its key out of the payload.
                        if (persons.size() > 0) {
                            final List<String> list = new ArrayList<>();
                            for (TaggedImagePerson person : persons) {
                                list.add(person.getId() + "");
                            }
                            config.put("persons", TextUtils.join(",", list));
                        }
                        if (categories.size() > 0) {
                            final List<String> list = new ArrayList<>();
                            for (TaggedImageCategory category : categories) {
                                list.add(category.getId() + "");
                            }
                            config.put("categories", TextUtils.join(",", list));
                        }
                        if (keywords.size() > 0) {
                            // Keywords are joined unchanged, with no trimming or deduplication
                            // here.
                            config.put("keywords", TextUtils.join(",", keywords));
                        }
                        return config;
                    }

                    @Override
                    public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                        return FbbApi.ApiEndpoints.GET_TAGGED_IMAGES;
                    }
                });
        return executeApiRequestAsyncTask;
    }

    /**
     * Unlike the category and person parsers, this keeps duplicates; only entries that fail to
     * parse are left out.
     */
    private ArrayList<TaggedImage> convertJsonArrayOfTaggedImagesToArrayList(JSONArray taggedImagesArr) {
        ArrayList<TaggedImage> newTaggedImages = new ArrayList<>();
        for (int index = 0; index < taggedImagesArr.length(); index++) {
            try {
                final TaggedImage taggedImage = TaggedImage.from(taggedImagesArr.getJSONObject(index));
                newTaggedImages.add(taggedImage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newTaggedImages;
    }

    public ArrayList<TaggedImage> getTaggedImagesToShowInStartNewEditorFragment() {
        // A stored list takes priority; the bundled resource is used only when the preference is
        // missing or empty.
        String newJson = FbbUtils.getStringFromSharedPreferences(applicationContext, TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT, null);
        if (TextUtils.isEmpty(newJson)) {
            newJson = applicationContext.getString(R.string.taggedImagesToShowInStartNewEditorFragment);
        }
        ArrayList<TaggedImage> list;
        try {
            list = convertJsonArrayOfTaggedImagesToArrayList(new JSONArray(newJson));
        } catch (JSONException e) {
            e.printStackTrace();
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Tagged Image categories - outdated & latest
     */

    public void resetSyncDataTimeout() {
        // Removing the timestamp makes isLatestAppVersionDetailsCheckedAlready read the default 0
        // and return false, so the next getAllTaggedImageTagsFromServerIfRequired call goes to the
        // server.
        FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT);
    }

    public boolean isLatestAppVersionDetailsCheckedAlready() {
        long dateLong = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT, 0);
        // True only within 12 hours (43,200,000 ms) of the last successful sync: checked at T, a
        // call at T plus 11 hours returns true and one at T plus 13 hours returns false. A stored
        // time later than now gives a negative difference and also returns true.
        return dateLong != 0 && new Date().getTime() - dateLong <= Constants.VERSION_CHECK_DURATION;
    }

    public FbbApi.ExecuteApiRequestAsyncTask getAllTaggedImageTagsFromServer(final GetAllTaggedImageTagsListener listener) {
        FbbApi.ExecuteApiRequestAsyncTask executeApiRequestAsyncTask =
                FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
                    @Override
                    public void onApiRequestDone(JSONObject result) {
                        try {
                            JSONArray categories = result.getJSONArray("categories");
                            // An empty array leaves the stored categories and the in-memory list
                            // as they were; a non-empty one replaces both, and the init call
                            // refills the existing list object. Persons follow the same rule.
                            if (categories.length() > 0) {
                                FbbUtils.saveToSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS, categories.toString());
                                initTaggedImageCategoriesFromSharedPrefs();
                            }
                            JSONArray persons = result.getJSONArray("persons");
                            if (persons.length() > 0) {
                                FbbUtils.saveToSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS, persons.toString());
                                initTaggedImagePersonsFromSharedPrefs();
                            }
                            // Keywords arrive as one comma-separated string, stored verbatim and
                            // split by initTaggedImageKeywordsFromSharedPrefs; an empty string
                            // keeps the old keywords.
                            String keywords = result.getString("keywords");
                            if (keywords.length() > 0) {
                                FbbUtils.saveToSharedPreferences(applicationContext, Constants.TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS, keywords);
                                initTaggedImageKeywordsFromSharedPrefs();
                            }
                            // The timestamp and version are only written after all three
                            // getJSONArray/getString calls succeed. A missing "categories",
                            // "persons" or "keywords" key throws first, which leaves the previous
                            // check time and version in place, and the listener hears an error.
                            FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT, new Date().getTime());
                            // A reply without "version" stores 1, the same default the payload
                            // sends when nothing has been stored yet.
                            FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, result.optLong("version", 1L));
                            listener.onGetAllTaggedImageTagsSuccessful();
                        } catch (JSONException e) {
                            e.printStackTrace();
                                listener.onGetAllTaggedImageTagsError(e.getMessage());
                        }
                    }

                    @Override
                    public void onApiRequestError(String errorMessage) {
                        listener.onGetAllTaggedImageTagsError(errorMessage);
                    }

                    @Override
                    public void onApiRequestAlways(String responseJson) {
                        log("onApiRequestAlways :" + responseJson);
                    }

                    @Override
                    public JSONObject getApiRequestPayloadConfig() throws JSONException {
                        final JSONObject config = new JSONObject();

                        config.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                        // currentVersion is the version saved by the last successful sync, or 1
                        // before any sync has succeeded.
                        config.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext,
                                Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
                        return config;
                    }

                    @Override
                    public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                        return FbbApi.ApiEndpoints.GET_ALL_TAGGED_IMAGE_TAGS;
                    }
                });
        return executeApiRequestAsyncTask;
    }

    public void getAllTaggedImageTagsFromServerIfRequired(boolean forceLoad, GetAllTaggedImageTagsListener listener) {
        // On the skip path the listener's success callback runs synchronously inside this call;
        // otherwise it comes later from the request. forceLoad true ignores the 12-hour window.
        if (!forceLoad && isLatestAppVersionDetailsCheckedAlready()) {
            log("getAllTaggedImageTagsFromServer: Checked already true");
            listener.onGetAllTaggedImageTagsSuccessful();
        } else {
            getAllTaggedImageTagsFromServer(listener);
        }
    }

    /**
     * Tagged image disk cache trimming
     */

    public boolean isDiskCacheTrimmingCheckedAlready() {
        long dateLong = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, 0);
        // Same 12-hour window as the tag sync, but measured against its own timestamp.
        return dateLong != 0 && new Date().getTime() - dateLong <= Constants.TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION;
    }

    public void removePreviousDaysImagesFromDiskCacheIfRequired() {
        try {
            if (isDiskCacheTrimmingCheckedAlready()) {
                log("isDiskCacheTrimmingCheckedAlready: Checked already true");
            } else {
                // Files last modified before now minus 12 hours count as old, e.g. at 20:00
                // anything last modified before 08:00.
                long yesterdaysMillis = new Date().getTime() - Constants.TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION;
                File trendingWorksDirectory = FbbFileSystem.getTaggedImagesDirectory();
                File[] files = trendingWorksDirectory.listFiles();
                // Nothing is deleted while the directory holds 10 or fewer entries or cannot be
                // listed, yet the timestamp below is still saved, so the next trimming attempt
                // waits another 12 hours.
                if (files != null && files.length > 10) {
                    for (File file : files) {
                        if (file.lastModified() < yesterdaysMillis) {
                            //Delete Only Files that are 12+ hours old
                            log("This file should be deleted : " + file.getName() + " : " + file.lastModified());
                            file.delete();
                        }
                    }
                }
                // An exception thrown before this point goes to the empty catch without saving the
                // timestamp, so the next call tries again.
                FbbUtils.saveToSharedPreferences(applicationContext, Constants.TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, new Date().getTime());
            }
        } catch (Exception e) {
        }
    }

    /**
     * log, logError, logWarning
     */

    @Override
    public void log(String data) {
        // The tag is the runtime simple class name, so each of the three log methods tags its
        // entries "TaggedImagesManager".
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
     * Callback for getTaggedImagesFromServer: success carries the parsed page, the related
     * categories found locally and the raw "pager" object; error carries the request's error
     * message or the JSON exception's message.
     */
    public interface GetTaggedImagesListener {

        void onGetTaggedImagesSuccessful(ArrayList<TaggedImage> newTaggedImages, ArrayList<TaggedImageCategory> relatedCategories, JSONObject pager);

        void onGetTaggedImagesError(String errorMessage);
    }

    /**
     * Callback for the tag sync; success carries no data because the results are read from the
     * refreshed getters, and it also fires when the sync is skipped within the 12-hour window.
     */
    public interface GetAllTaggedImageTagsListener {

        void onGetAllTaggedImageTagsSuccessful();

        void onGetAllTaggedImageTagsError(String errorMessage);
    }

    private static class Constants {

        /**
         * 1000 * 3600 * 12 = 43,200,000 ms is computed in int arithmetic and fits below
         * Integer.MAX_VALUE before widening to long; a product above about 24.8 days of
         * milliseconds would overflow.
         */
        public static final long VERSION_CHECK_DURATION = 1000 * 3600 * 12; //After every 12 hour
        public static final long TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION = 1000 * 3600 * 12; //Every 12 hrs

        /**
         * CURRENT_VERSION_CODE holds the version sent as currentVersion, the two keys ending in
         * _AT hold epoch-millisecond timestamps, and the three in between hold the raw JSON arrays
         * and keyword string that the init methods parse.
         */
        public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "TAGGED_IMAGE_TAGS_CURRENT_VERSION_CODE_SHARED_PREFS";
        public static final String LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT = "LATEST_TAGGED_IMAGES_VERSION_LAST_CHECKED_AT";
        public static final String TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS = "TAGGED_IMAGE_CATEGORIES_JSON_SHARED_PREFS";
        public static final String TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS = "TAGGED_IMAGE_PERSONS_JSON_SHARED_PREFS";
        public static final String TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS = "TAGGED_IMAGE_KEYWORDS_CSV_SHARED_PREFS";
        public static final String TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT = "TAGGED_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT";
    }
}
