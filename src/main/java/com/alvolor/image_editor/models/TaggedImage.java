/*
 * Models one tagged image record built from JSON: its id, unique id, keywords, category, person,
 * and the raw original and thumbnail image objects, from which it derives download URLs, a size
 * and an orientation. Bitmaps come from three places tried in a fixed order: a publicly saved
 * copy, then the network when no original has been downloaded, otherwise the downloaded original.
 * Downloading the original through getOriginalImageSync writes it into the tagged images folder.
 * saveToDiskAsPublic copies that downloaded original into the saved memes folder as JPEG, stamps
 * EXIF fields and caches the record's JSON in shared preferences. The async loaders wrap the sync
 * ones on a thread pool.
 */
package com.alvolor.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.edmodo.cropper.R;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class TaggedImage {
    long id;
    String uniqueId;
    String keywords;
    TaggedImageCategory category;
    TaggedImagePerson person;

    /**
     * Both URLs are the API root prefix joined to each image object's "url" value, and they stay
     * null if the constructor's parsing stops early.
     */
    private String originalImageUrl;
    private String thumbnailImageUrl;
    /**
     * The raw image objects are kept unchanged so toJsonObject can write them back and from() can
     * parse them again.
     */
    JSONObject originalImageJson;
    JSONObject thumbnailImageJson;
    protected Size imageSize;
    protected Orientation imageOrientation;

    public long getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getKeywords() {
        return keywords;
    }

    public TaggedImageCategory getCategory() {
        return category;
    }

    public TaggedImagePerson getPerson() {
        return person;
    }

    /**
     * The original image is parsed before the thumbnail. A JSONException from a missing key is
     * printed and swallowed, so parsing stops at that point: a bad original also leaves the
     * thumbnail fields null, yet the object is still built.
     */
    public TaggedImage(long id, String uniqueId, TaggedImageCategory category, TaggedImagePerson person, String keywords, JSONObject originalImage, JSONObject thumbnailImage) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.keywords = keywords;
        this.category = category;
        this.person = person;
        try {
            parseOriginalImageJson(originalImage);
            parseThumbnailImageJson(thumbnailImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getThumbnailUrl() {
        return thumbnailImageUrl;
    }

    public String getOriginalImageUrl() {
        return originalImageUrl;
    }

    private void parseOriginalImageJson(JSONObject json) throws JSONException {
        originalImageUrl = FbbApi.ERP_TRIMMED_ROOT + json.getString("url");
        originalImageJson = json;

        // Orientation and size are read only from the original image object; the thumbnail
        // contributes just its URL.
        imageOrientation = Orientation.from(json.getString("orientation"));
        imageSize = Size.from(json);
    }
    private void parseThumbnailImageJson(JSONObject json) throws JSONException {
        thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + json.getString("url");
        thumbnailImageJson = json;
    }

    public JSONObject getOriginalImageJsonObject() {
        return originalImageJson;
    }

    public JSONObject getThumbnailImageJsonObject() {
        return thumbnailImageJson;
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Orientation getImageOrientation() {
        return imageOrientation;
    }

    /**
     * Reads "size" from the original image object; a missing, null or non-numeric value yields 0
     * instead of an error.
     */
    public long getFileSizeInBytes() {
        long size = 0;
        if (originalImageJson != null && originalImageJson.has("size") && !originalImageJson.isNull("size")) {
            try {
                size = originalImageJson.getLong("size");
            } catch (JSONException e) {
            }
        }
        return size;
    }

    @Override
    public boolean equals(Object o) {
        // Two TaggedImage instances are equal by id alone, and hashCode matches. A String compares
        // against uniqueId, so this relation is not symmetric.
        if (o instanceof TaggedImage) {
            return ((TaggedImage) o).getId() == id;
        }
        else if (o instanceof String) {
            return uniqueId.equals(o);
        }
        else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, consistent with
        // equals on id. For example, id 2^32 + 5 gives 1 ^ 5 in the low bits, so the hash is 4.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * True only when the original has been downloaded into the working folder; a publicly saved
     * copy alone does not count.
     */
    public boolean isDownloaded() {
        return getOriginalImageFile().exists();
    }

    public File getOriginalImageFile() {
        // The name comes from the unique id plus ".jpg", passed through the editor asset extension
        // mapping, inside the shared tagged images directory. Two records with the same unique id
        // therefore share one file.
        return new File(getWorkingFolder(), FileIconLoader.changeFileExtensionToEditorAsset(getUniqueId() + ".jpg"));
    }

    public File getAvailableFullSizeImageFile() {
        // Prefers the downloaded original and falls back to the public copy; the returned file may
        // not exist when neither was saved.
        File file = getOriginalImageFile();
        if (!file.exists()) {
            file = getSavedPublicImageFile();
        }
        return file;
    }

    public File getWorkingFolder() {
        File file = FbbFileSystem.getTaggedImagesDirectory();
        return file;
    }

    /**
     * The folder is created first so the stream can open. The bitmap is then encoded as PNG at
     * quality 100 over any existing file. An IOException is printed and not passed on, so callers
     * get no signal of failure.
     */
    public void createFilesAndFolders(Bitmap originalImage) {
        try {
            getWorkingFolder().mkdirs();
            File originalImageFile = getOriginalImageFile();
            FileOutputStream outputStream = new FileOutputStream(originalImageFile.getAbsolutePath());
            originalImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries sources in order: the public saved copy first, then the network thumbnail URL when no
     * local original exists, otherwise the local original. Local files are decoded at the low
     * thumbnail size. A network result is not written to disk, and an IOException yields null.
     */
    public Bitmap getThumbnailSync(Context context) {
        Bitmap thumbnail = null;
        if (getSavedPublicImageFile().exists()) {
            log("Getting getThumbnailSync for " + getSavedPublicImageFile().getAbsolutePath());
            thumbnail = FileIconLoader.getBitmapIcon(context, getSavedPublicImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
        }
        else if (!getOriginalImageFile().exists()) {
            try {
                thumbnail = NetworkImageLoader.getBitmapSync(getThumbnailUrl());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            log("Getting getThumbnailSync for " + getOriginalImageFile().getAbsolutePath());
            thumbnail = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
        }
        return thumbnail;
    }

    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        // Runs getThumbnailSync on the thread pool. onPostExecute skips the listener entirely if
        // the task was cancelled, and turns a null bitmap into onFileIconLoadingError.
        AsyncTaskV2<String, String, Bitmap> asyncTaskV2 = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean interrupt) {
                // The interrupt argument is ignored, so cancelling always asks to interrupt the
                // running work.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (!isCancelled()) {
                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    }
                    else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };
        asyncTaskV2.executeOnPreferredExecutor();
    }

    /**
     * Uses the same source order as getThumbnailSync, but decodes at the high size and fetches the
     * original URL. A network download is stored through createFilesAndFolders, so the next call
     * takes the local branch.
     */
    public Bitmap getOriginalImageSync(Context context) {
        Bitmap originalImage = null;
        if (getSavedPublicImageFile().exists()) {
            log("Getting getThumbnailSync for " + getSavedPublicImageFile().getAbsolutePath());
            originalImage = FileIconLoader.getBitmapIcon(context, getSavedPublicImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.HIGH);
        }
        else if (!getOriginalImageFile().exists()) {
            try {
                originalImage = NetworkImageLoader.getBitmapSync(getOriginalImageUrl());
                if (originalImage != null) {
                    createFilesAndFolders(originalImage);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            log("Getting getOriginalImageSync for " + getOriginalImageFile().getAbsolutePath());
            originalImage = FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.HIGH);
        }
        return originalImage;
    }

    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        // Mirrors getThumbnailAsync with getOriginalImageSync as the background work, so it may
        // download and write the original on a pool thread.
        AsyncTaskV2<String, String, Bitmap> asyncTaskV2 = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getOriginalImageSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean interrupt) {
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (!isCancelled()) {
                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    }
                    else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };
        asyncTaskV2.executeOnPreferredExecutor();
    }

    @Override
    public String toString() {
        return id + " ,, " + uniqueId;
    }

    /**
     * Writes the same keys that from() reads, so the output round-trips. Category and person must
     * be non-null, and the raw image objects are stored as they are.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("category", category.toJsonObject());
        jsonObject.put("person", person.toJsonObject());
        jsonObject.put("keywords", keywords);
        jsonObject.put("originalImage", originalImageJson);
        jsonObject.put("thumbnailImage", thumbnailImageJson);
        return jsonObject;
    }

    public File getSavedPublicImageFile() {
        // Named from the id in hexadecimal plus a fixed suffix, inside the saved memes directory;
        // for example, id 255 gives a name beginning "ff-". The same name also keys the cached
        // JSON.
        File file = new File(FbbFileSystem.getSavedMemeImagesDirectory(), Long.toHexString(id) + "-Troll_Meme_Images_android.jpg");
        return file;
    }

    public boolean isSavedToDiskAsPublic() {
        File fileToSave = getSavedPublicImageFile();
        return fileToSave.exists();
    }

    public void removeFromDiskAsPublic() {
        File fileToSave = getSavedPublicImageFile();
        if (fileToSave.exists()) {
            fileToSave.delete();
        }
    }

    public boolean isJsonSavedInCache(Context context) {
        File fileToSave = getSavedPublicImageFile();
        // The key is "TI_" plus the public file name, and a missing or empty stored string counts
        // as not cached.
        String json = FbbUtils.getStringFromSharedPreferences(context, "TI_" + fileToSave.getName(), null);
        return !TextUtils.isEmpty(json);
    }

    public void saveJsonToCache(Context context) {
        File fileToSave = getSavedPublicImageFile();
        try {
            // Overwrites any earlier entry under the same key; a JSONException is printed and
            // nothing is saved.
            FbbUtils.saveToSharedPreferences(context, "TI_" + fileToSave.getName(), toJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An existing public file is returned untouched, with no rewriting or re-stamping. Otherwise
     * the original must already be downloaded, since this method never fetches it, and null is
     * returned when the original is absent or writing fails.
     */
    public File saveToDiskAsPublic(Context context) {
        File fileToSave = getSavedPublicImageFile();
        if (!fileToSave.exists()) {
            Bitmap originalImage;
            try {
                if (getOriginalImageFile().exists()) {
                    // With no public file present and the original on disk, getOriginalImageSync
                    // takes its local branch and decodes at the high size.
                    originalImage = getOriginalImageSync(context);
                    File foldersFile = FbbFileSystem.getSavedMemeImagesDirectory();
                    foldersFile.mkdirs();
                    FileOutputStream outputStream = new FileOutputStream(fileToSave.getAbsolutePath());
                    originalImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                    // Here the JSON is cached only after the JPEG has been written and closed.
                    saveJsonToCache(context);
                }
                else {
                    // Routes the missing-original case into the catch below, so it also returns
                    // null.
                    throw new Exception("Failed to download Original Image");
                }
            } catch (Exception e) {
                log("Error in saveToDiskAsPublic : " + e);
                e.printStackTrace();
                return null;
            }

            // EXIF stamping runs after the file is closed, and its failures are only logged, so
            // the JPEG is still returned.
            try {
                Date date = new Date();
                // The pattern follows the EXIF date-time layout, which puts colons in the date
                // part.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                ExifInterface exifInterface = new ExifInterface(fileToSave.getAbsolutePath());
                exifInterface.setAttribute(ExifInterface.TAG_MAKE, context.getString(R.string.app_name) + " For Android ( 7.17) ");
                exifInterface.setAttribute(ExifInterface.TAG_MODEL, context.getString(com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R.string.app_download_url_standard));
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, dateFormat.format(date));
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateFormat.format(date));
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, dateFormat.format(date));
                exifInterface.setAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID, "mtmi_" + uniqueId);
                exifInterface.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "" + originalImage.getHeight());
                exifInterface.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, "" + originalImage.getWidth());
                // Only portrait images get an orientation tag; other orientations are left without
                // one.
                if (getImageOrientation() == com.alvolor.boilerplate.utils.Orientation.PORTRAIT) {
                    exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_NORMAL);
                }
                exifInterface.saveAttributes();
            } catch (Exception e) {
                log("Error saving exif attributes " + e);
                e.printStackTrace();
            }
        }
        return fileToSave;
    }

    public static void log(String message) {
        FbbUtils.log(TaggedImage.class.getSimpleName(), message);
    }

    /**
     * Every key is required, and a missing one throws here; errors inside the two image objects
     * are swallowed by the constructor instead.
     */
    public static TaggedImage from(JSONObject jsonObject) throws JSONException {
        TaggedImage taggedImage = new TaggedImage(
                jsonObject.getLong("id"),
                jsonObject.getString("uniqueId"),
                TaggedImageCategory.from(jsonObject.getJSONObject("category")),
                TaggedImagePerson.from(jsonObject.getJSONObject("person")),
                jsonObject.getString("keywords"),
                jsonObject.getJSONObject("originalImage"),
                jsonObject.getJSONObject("thumbnailImage")
        );
        return taggedImage;
    }
}
