/*
 * Maintains a sorted in-memory list of hashtags backed by a comma-separated string in
 * SharedPreferences, with a bundled string array as the fallback when nothing usable is stored.
 * The single shared instance loads the list when it is created. saveHashtags merges into or
 * replaces the stored string, records a version number, and then reloads, so the list is filtered
 * and sorted again. Static helpers convert between lists and comma-joined strings.
 */
package com.alvolor.image_editor.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.models.Hashtag;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HashtagManager implements FbbLogger {
    public static HashtagManager sharedInstance = null;
    public Context applicationContext;
    private static final String HASHTAGS_DATA_SHARED_PREFS_KEY = "HASHTAGS_DATA_SHARED_PREFS_KEY";
    private static final String HASHTAGS_VERSION_SHARED_PREFS_KEY = "HASHTAGS_VERSION_SHARED_PREFS_KEY";

    /**
     * Live list shared with callers of getAllHashtags; it is sorted by name only right after a
     * load.
     */
    private ArrayList<Hashtag> hashtags;

    private HashtagManager(Context context) {
        this.applicationContext = context;
        if (context instanceof Activity) {
            this.applicationContext = context.getApplicationContext();
        }
        this.hashtags = new ArrayList<>();
        this.initializeHashtagsFromSharedPrefs();
    }

    /**
     * Adds a copy built from the name, only if indexOf finds no equal entry and the name has at
     * least two characters. The addition lives only in memory and is appended unsorted, and it is
     * lost on the next reload unless saved.
     */
    public void addHashtagToCache(Hashtag hashtag) {
        if (this.hashtags.indexOf(
            hashtag
        ) == -1 && hashtag.getName().length() >= 2) {
            this.hashtags.add(
                new Hashtag(
                    hashtag.getName()
                )
            );
        }
    }

    /**
     * Returns the field itself, so changes made by callers alter the cache.
     */
    public ArrayList<Hashtag> getAllHashtags() {
        return this.hashtags;
    }

    public static HashtagManager getInstance(Context context) {
        if (HashtagManager.sharedInstance != null) {
            return HashtagManager.sharedInstance;
        }
        HashtagManager.sharedInstance = new HashtagManager(context);
        return HashtagManager.sharedInstance;
    }

    /**
     * Example: stored "b,Cd,ab" gives ab, Cd, because "b" is dropped for being shorter than two
     * characters and the rest are sorted ignoring case. The resource array is used only if nothing
     * survives, and its entries are added without the length or duplicate checks.
     */
    private void initializeHashtagsFromSharedPrefs() {
        this.hashtags.clear();

        final String hashtagsStrFromSharedPrefs = FbbUtils.getStringFromSharedPreferences(
            this.applicationContext,
            HashtagManager.HASHTAGS_DATA_SHARED_PREFS_KEY,
            null
        );

        if (hashtagsStrFromSharedPrefs != null) {
            final String[] hashtagsFromCsv = hashtagsStrFromSharedPrefs.split(",");
            for (final String hashtagStr : hashtagsFromCsv) {
                if (hashtagStr.length() >= 2) {
                    final Hashtag hashtag = new Hashtag(hashtagStr);
                    if (!hashtags.contains(hashtag)) {
                        hashtags.add(hashtag);
                    }
                }
            }
        }

        if (this.hashtags.size() == 0) {
            for (final String hashtagStr : this.applicationContext.getResources().getStringArray(
                R.array.hashtags
            )) {
                this.hashtags.add(new Hashtag(hashtagStr));
            }
        }

        Collections.sort(
            hashtags, new Comparator<Hashtag>() {
                @Override
                public int compare(
                    Hashtag leftHashtag,
                    Hashtag rightHashtag
                ) {
                    return leftHashtag.getName().compareToIgnoreCase(rightHashtag.getName());
                }
            }
        );
    }

    /**
     * Null or empty input gives an empty list; each piece goes through Hashtag.from with no length
     * filter or duplicate check, unlike the stored-list load.
     */
    public static ArrayList<Hashtag> fromCsvString(final String hashtagsStr) {
        final ArrayList<Hashtag> hashtags = new ArrayList<>();
        if (!TextUtils.isEmpty(hashtagsStr)) {
            final String[] hashtagsFromCsv = hashtagsStr.split(
                ","
            );
            for (final String hashtagStr : hashtagsFromCsv) {
                hashtags.add(Hashtag.from(hashtagStr));
            }
        }
        return hashtags;
    }

    /**
     * Joins each element's toString() with commas; this is the format
     * initializeHashtagsFromSharedPrefs splits.
     */
    public static String toCsvString(final ArrayList<Hashtag> hashtags) {
        return TextUtils.join(
            ",",
            hashtags
        );
    }

    /**
     * Joins the toHashtagString() form of each entry rather than its toString().
     */
    public static String toHashtagString(final ArrayList<Hashtag> hashtags) {
        final ArrayList<String> tags = new ArrayList<>();
        for (Hashtag eachHashtag : hashtags) {
            tags.add(eachHashtag.toHashtagString());
        }
        return TextUtils.join(
            ",",
            tags
        );
    }

    /**
     * Returns 1000000 when no version has been saved.
     */
    public static long getCurrentVersion(Context applicationContext) {
        return FbbUtils.getLongFromSharedPreferences(
            applicationContext,
            HashtagManager.HASHTAGS_VERSION_SHARED_PREFS_KEY,
            (long) 1000000
        );
    }

    /**
     * Input that is null, empty or a single character changes nothing, including the version. With
     * saveAndClearExisting false, the current list is kept and server entries not already present
     * are appended; with true, only the server entries are written. Entries shorter than two
     * characters are written but dropped by the reload.
     */
    public void saveHashtags(long latestVersionCode, final String hashtagsFromServer, boolean saveAndClearExisting) {
        if (!TextUtils.isEmpty(hashtagsFromServer) && hashtagsFromServer.length() >= 2) {
            final ArrayList<Hashtag> newHashtagsToSave = new ArrayList<>();
            if (!saveAndClearExisting) {
                newHashtagsToSave.addAll(
                    this.hashtags
                );
            }
            final String[] hashtagsFromCsv = hashtagsFromServer.split(
                ","
            );
            for (String eachHashtagStr : hashtagsFromCsv) {
                final Hashtag hashtagFromCsv = new Hashtag(eachHashtagStr
                );
                if (!newHashtagsToSave.contains(hashtagFromCsv)) {
                    newHashtagsToSave.add(hashtagFromCsv);
                }
            }
            FbbUtils.saveToSharedPreferences(
                this.applicationContext,
                HashtagManager.HASHTAGS_DATA_SHARED_PREFS_KEY,
                HashtagManager.toCsvString(
                    newHashtagsToSave
                )
            );
            FbbUtils.saveToSharedPreferences(
                this.applicationContext,
                HashtagManager.HASHTAGS_VERSION_SHARED_PREFS_KEY,
                latestVersionCode
            );
            this.initializeHashtagsFromSharedPrefs();
        }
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
}
