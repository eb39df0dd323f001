/*
 * Models one downloadable background pattern and works out both its remote image URL and its local
 * cache file. The item is built from server JSON or rebuilt from a saved file name.
 * getOriginalImageSync reads the cached file when it exists; otherwise it downloads the bitmap and
 * writes it to disk through createFilesAndFolders, so later calls and isDownloaded find it.
 * getOriginalImageAsync runs that same lookup in a background task and reports to a listener. The
 * cache file name joins the category id and the pattern id, so patternCategory must be set before
 * any file method is used.
 */
package com.alvolor.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.PatternsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class PatternItem {

    /**
     * Server id of the pattern, and the only value that equals and toString use.
     */
    long id;
    private String originalImageUrl;
    PatternCategory patternCategory;

    public PatternItem(JSONObject object, PatternCategory patternCategory) throws JSONException {
        this.id = object.getLong("id");
        this.patternCategory = patternCategory;

        // With id 42 and no "extension" key, the part after FbbApi.ERP_TRIMMED_ROOT is
        // "/uploads/patterns/patterns/42_originalImage.png".
        this.originalImageUrl = FbbApi.ERP_TRIMMED_ROOT + "/uploads/patterns/patterns/" + this.id + "_originalImage." + object.optString("extension", "png");
    }

    /**
     * Expects a name whose base, once FbbUtils strips the extension, is "categoryId_patternId";
     * for example "7_42.jpg" gives category 7 and pattern 42. Returns null when there is no
     * underscore or the category is not in the PatternsManager cache. It also returns null when
     * parsing throws, as with "7_" or non-numeric parts, because every exception is caught here.
     */
    public static PatternItem fromFileName(Context context, String selectedPatternStr) {
        PatternItem retPattern = null;
        try {
            if (selectedPatternStr.contains("_")) {
                String[] strings = FbbUtils.getFileNameWithoutExtension(selectedPatternStr).split("_");
                PatternCategory patternCategory = PatternsManager.getInstance(context).getPatternCategoryFromCache(Long.parseLong(strings[0]));
                if (patternCategory != null) {
                    long patternId = Long.parseLong(strings[1]);
                    // Only the id is supplied, so the rebuilt item's URL falls back to the png
                    // extension.
                    JSONObject object = new JSONObject();
                    object.put("id", patternId);

                    retPattern = new PatternItem(object, patternCategory);
                }
            }
        } catch (Exception x) {
            FbbUtils.log("Error @ fromFIleName pattern Item : " + x);
            x.printStackTrace();
        }

        return retPattern;
    }

    public long getId() {
        return id;
    }

    public String getOriginalImageUrl() {
        return originalImageUrl;
    }

    public boolean isDownloaded() {
        return getOriginalImageFile().exists();
    }

    public File getOriginalImageFile() {
        // The name starts as "<categoryId>_<id>.jpg", e.g. "7_42.jpg", and
        // FileIconLoader.changeFileExtensionToEditorAsset sets its final form. isDownloaded,
        // createFilesAndFolders and getOriginalImageSync all use this same file.
        return new File(getWorkingFolder(), FileIconLoader.changeFileExtensionToEditorAsset(patternCategory.getId()  + "_" + this.getId() + ".jpg"));
    }

    public File getWorkingFolder() {
        File dir = FbbFileSystem.getBackgroundPatternsDirectory();
        return dir;
    }

    @Override
    public boolean equals(Object obj) {
        // Items match by id alone. Any other object is compared by its toString against the id
        // text, so pattern 42 also equals the String "42".
        if (obj instanceof PatternItem) {
            return this.id == ((PatternItem) obj).getId();
        }

        return this.toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        return this.id + "";
    }

    public void createFilesAndFolders(Bitmap bitmap) {
        try {
            // Creates the shared patterns directory on first write so that the FileOutputStream
            // below can open the file.
            if (!getWorkingFolder().exists()) {
                getWorkingFolder().mkdirs();
            }

            File originalImageFile = getOriginalImageFile();
            try (FileOutputStream out = new FileOutputStream(originalImageFile.getAbsolutePath())) {
                // Written as PNG, for which the quality argument 100 has no effect.
                // Try-with-resources closes the stream, and an IOException is only printed.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks while it downloads over the network when no cached file exists, so call it off the
     * main thread, as getOriginalImageAsync does. Returns null when the download yields nothing or
     * throws IOException; a successful download is saved to disk before the bitmap is returned.
     */
    public Bitmap getOriginalImageSync(Context context) {
        Bitmap toReturn = null;
        if (!getOriginalImageFile().exists()) {
            try {
                toReturn = NetworkImageLoader.getBitmapSync(this.getOriginalImageUrl());
                if (toReturn != null) {
                    createFilesAndFolders(toReturn);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            log("Getting getOriginalImageSync for "+getOriginalImageFile().getAbsolutePath());
            // A cached copy is decoded through FileIconLoader at the PX_200 thumbnail size, while
            // a fresh download is returned as NetworkImageLoader gave it.
            toReturn = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(),true, FileIconLoader.THUMBNAIL_SIZE.PX_200);
        }

        return toReturn;
    }

    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {

        AsyncTaskV2<String, String, Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getOriginalImageSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean forceCancel) {
                // forceCancel is ignored; cancel(true) is always requested.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A cancelled task calls neither listener method. Otherwise a null bitmap from
                // getOriginalImageSync is reported through onFileIconLoadingError.
                if (!isCancelled()) {
                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };

        asyncTask.executeOnPreferredExecutor();
    }

    public PatternCategory getPatternCategory() {
        return patternCategory;
    }

    public void log(String what) {
        FbbUtils.log(getClass().getSimpleName(), what);
    }

    public void logError(String what) {
        FbbUtils.logError(getClass().getSimpleName(), what);
    }

    public void logWarning(String what) {
        FbbUtils.logWarning(getClass().getSimpleName(), what);
    }
}
