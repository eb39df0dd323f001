/*
 * Keeps a database of exported editor images in step with their files on disk. It exports a
 * rendered editor bitmap as a new record with files, deletes or copies records together with their
 * image files and draft folders, and adds images to or removes them from a server-side trending
 * list. It also stores editor scaling preferences and trims the cache directory. All of this goes
 * through one shared instance from getInstance, which holds the context and a data source opened
 * in the constructor. The Async methods run the Sync ones in AsyncTaskV2 tasks and report back
 * through the listener interfaces.
 */
package com.alvolor.image_editor.controllers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.image_editor.database.ExportedEditorImagesDataSource;
import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.models.ExportedEditorImage;
import com.alvolor.image_editor.models.Hashtag;
import com.alvolor.image_editor.utils.AESHelper;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.controllers.StickerPacksManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.Sticker;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.StickerPack;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FbbLogger, so log, logError and logWarning forward to FbbUtils. Instance state is
 * only the context and the data source opened in the constructor.
 */
public class ExportedEditorImagesManager implements FbbLogger {
    /**
     * Keys and limits for the cache trimming done by isDiskCacheTrimmingCheckedAlready and
     * removePreviousDaysImagesFromDiskCacheIfRequired.
     */
    private static class Constants {
        /**
         * Window in milliseconds, compared against differences of Date.getTime() values:
         * 43,200,000 ms is twelve hours. It sets how long a trim counts as recent and also the age
         * past which cache files are deleted.
         */
        public static final long EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION = 43200000L;
        /**
         * Shared preferences key for the millisecond timestamp of the last trim pass; a missing
         * key reads as 0, meaning no trim has been recorded.
         */
        public static final String EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT = "EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT";
    }

    /**
     * Callback for exportEditorInstanceAsync; each path through that method ends in one of these
     * two calls.
     */
    public static interface ExportEditorInstanceListener {
        public void onEditorInstanceExportSuccessful(ExportedEditorImage exportedEditorImage);

        /**
         * Receives either the string returned by exportEditorInstanceSync or a fixed message when
         * there was no result or no bitmap.
         */
        public void onEditorInstanceExportFailed(String errorMessage);
    }

    /**
     * Callback for deleteSingleExportedEditorImageAsync, chosen in onPostExecute from the Boolean
     * the sync delete returns.
     */
    public static interface DeleteSingleExportedEditorImageListener {
        public void onExportedEditorImageDeleteSuccessful();

        public void onExportedEditorImageDeleteError();
    }

    /**
     * Callback for copySingleExportedEditorImageAsync, chosen in onPostExecute from the Boolean
     * the sync copy returns.
     */
    public static interface CopySingleExportedEditorImageListener {
        public void onExportedEditorImageCopySuccessful();

        public void onExportedEditorImageCopyError();
    }

    /**
     * Callback for toggleTrendingStatusOfExportedEditorImageAsync. Success is reported only after
     * the local trending flag is written; failure carries the API error text and leaves the flag
     * as it was.
     */
    public static interface ToggleTrendingStatusOfExportedEditorImageListener {
        public void onToggleTrendingStatusOfExportedEditorImageSuccessful();

        public void onToggleTrendingStatusOfExportedEditorImageFailed(String errorMessage);
    }

    /**
     * Created by getInstance on first use. It is public and static, so it can be read directly,
     * but it stays null until getInstance has run once.
     */
    public static ExportedEditorImagesManager sharedInstance;
    /**
     * Holds the application context when the constructor gets an Activity, otherwise the given
     * context. It is used for preferences, system services and the helper managers.
     */
    public Context applicationContext;

    /**
     * Shared preferences key for the editor scale level, read and written as a long.
     */
    public static String LAST_USED_SCALING_IN_EDITOR = "LAST_USED_SCALING_IN_EDITOR";
    /**
     * Shared preferences key for the boolean scaling switch; an unset key reads as true.
     */
    public static String USE_SCALING_IN_EDITOR = "USE_SCALING_IN_EDITOR";

    private ExportedEditorImagesManager(Context ctx) {
        // An Activity is swapped for its application context so the long-lived singleton does not
        // keep the Activity alive; other contexts are kept as given.
        if (ctx instanceof Activity) {
            ctx = ctx.getApplicationContext();
        }
        this.applicationContext = ctx;
        // The data source field is declared further down with a null initializer, but field
        // initializers run before this body, so this assignment is the value every database method
        // uses.
        exportedEditorImagesDataSource = new ExportedEditorImagesDataSource(ctx);
        // Opened once here; the database methods below use it without reopening, so the
        // constructor must finish before any of them runs.
        exportedEditorImagesDataSource.open();
    }

    /**
     * Returns the one shared manager, creating it with the given context on the first call; later
     * calls ignore their context argument.
     */
    public static ExportedEditorImagesManager getInstance(Context ctx) {
        if (sharedInstance != null) {
            return sharedInstance;
        } else {
            sharedInstance = new ExportedEditorImagesManager(ctx);
            return sharedInstance;
        }
    }

    ////////////////////////////////////////////////////////Notifications////////////////////////////////////////////////////////////////////////////////
    public  void cancelNotification(int id) {
        ((NotificationManager) this.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(id);
    }

    /////////////////////////////////////////////////////////Database////////////////////////////////////////////////////
    private ExportedEditorImagesDataSource exportedEditorImagesDataSource = null;

    /**
     * Looks up a stored image by numeric id. The export and copy methods pass the sticker item id
     * here, which is the same id they insert with.
     */
    public ExportedEditorImage getExportedEditorImageFromId(long id) {
        return exportedEditorImagesDataSource.getExportedEditorImageFromId(id);
    }

    /**
     * Returns the rows recorded under the given sticker pack id, the value
     * exportEditorInstanceSync stores as the parent.
     */
    public ArrayList<ExportedEditorImage> getAllExportedEditorImageOfStickerPack(int stickerPackId) {
        return exportedEditorImagesDataSource.getAllExportedEditorImagesOfStickerPack(stickerPackId);
    }

    /**
     * Reads every stored image. If the table is empty, it first tries to rebuild it from the
     * export directory and re-reads only when the rebuild reports at least one insert.
     */
    public ArrayList<ExportedEditorImage> getAllExportedEditorImages() {
        ArrayList<ExportedEditorImage> toRet = exportedEditorImagesDataSource.getAllExportedEditorImages();
        // A non-empty table skips the disk scan entirely, so the rebuild only runs while the table
        // is empty.
        if (toRet.size() == 0) {
            //So going to check if existing works are in folder and add it to database
            int count = doInsertExistingMyWorksToDatabase();
            if (count > 0) {
                //Something was inserted in database, so get all exported editor images again
                toRet = exportedEditorImagesDataSource.getAllExportedEditorImages();
            }
        }
        return toRet;
    }

    /**
     * Rebuilds rows from the export directory in two passes. The first maps the text of each
     * subfolder's uniqueId.dat to that folder's numeric name; the second matches each plain file
     * to that id by its name without extension. Returns how many inserts it attempted; any
     * exception in the scan ends it and returns the count so far.
     */
    private int doInsertExistingMyWorksToDatabase(){
        int numberOfItemsInserted = 0;
        try {
            log("getAllExportedEditorImages  size is zero");
            File[] files = FbbFileSystem.getExportedImagesDirectory().listFiles();
            // listFiles returns null for a missing or unreadable directory, which is treated like
            // an empty one.
            if (files == null || files.length == 0) {
                log("No files found to insert");
            } else {
                //Map the unique id stored in each draft folder to the folder's numeric name
                HashMap<String, Integer> knownIdMap = new HashMap<>();
                ArrayList<File> directoriesToCheck = new ArrayList<>();
                for (int i = 0; i < files.length; i++) {
                    File currentFile = files[i];
                    if (currentFile != null && currentFile.isDirectory()) {
                        // A subfolder without uniqueId.dat cannot be tied to an image file, so it
                        // gets no map entry.
                        File uniqueIdFile = new File(currentFile, "uniqueId.dat");
                        if (!uniqueIdFile.exists()) {
                            directoriesToCheck.add(currentFile);
                        } else {
                            log("adding to knownIdMap : " + FbbUtils.getJsonFromFile(uniqueIdFile) + " | " + currentFile.getName());
                            // Integer.parseInt throws on a non-numeric folder name, and that
                            // reaches the outer catch and ends the whole scan.
                            knownIdMap.put(FbbUtils.getJsonFromFile(uniqueIdFile), Integer.parseInt(currentFile.getName()));
                        }
                    }
                }
                for (int i = 0; i < files.length; i++) {
                    File currentFile = files[i];
                    if (currentFile != null && !currentFile.isDirectory()) {
                        //So this should be the image file
                        String uniqueId = FbbUtils.getFileNameWithoutExtension(currentFile);
                        // A null size means the file could not be read as an image; such a file is
                        // skipped and not counted.
                        Size size = FileIconLoader.getSizeOfImageFile(currentFile);
                        int idToInsert = knownIdMap.get(uniqueId);
                        if (size == null) {
                            log("Size is null, so not adding to database");
                        } else {
                            // Rounds the id down to a multiple of 1000 to get the parent id: 3017
                            // gives 3000, and 999 gives 0.
                            int parentIdToInsert = (idToInsert / 1000) * 1000;
                            log("For inserting ( " + idToInsert + " ) : " + uniqueId + " | " + size + " | " + parentIdToInsert);
                            // A failed insert is only printed, and the count below still grows, so
                            // the return value counts attempts rather than stored rows.
                            try {
                                exportedEditorImagesDataSource.insertExportedEditorImageForExistingImage(uniqueId, size, parentIdToInsert, idToInsert);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            numberOfItemsInserted++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numberOfItemsInserted;
    }

    /**
     * Applies favorite counts from objects that carry uniqueIdInDevice and numberOfFavorites; null
     * or empty input does nothing. A missing key or wrong type throws JSONException at that
     * element, and earlier elements stay updated.
     */
    public void updateExportedEditorImageNumberOfFavorites(JSONArray trendingWorksInfo) throws JSONException {
        if (trendingWorksInfo != null && trendingWorksInfo.length() != 0) {
            for (int i = 0; i < trendingWorksInfo.length(); i++) {
                JSONObject jsonObject = trendingWorksInfo.getJSONObject(i);
                updateExportedEditorImageNumberOfFavorites(jsonObject.getString("uniqueIdInDevice"), jsonObject.getInt("numberOfFavorites"));
            }
        }
    }

    /**
     * Updates the stored favorite count of the row with this device unique id.
     */
    public void updateExportedEditorImageNumberOfFavorites(String uniqueIdInDevice, int numberOfFavorites) {
        exportedEditorImagesDataSource.updateNumberOfFavorites(uniqueIdInDevice, numberOfFavorites);
    }

    /**
     * Same update, keyed by an image object instead of its unique id string.
     */
    public void updateExportedEditorImageNumberOfFavorites(ExportedEditorImage exportedEditorImage, int numberOfFavorites) {
        exportedEditorImagesDataSource.updateNumberOfFavorites(exportedEditorImage, numberOfFavorites);
    }

    /**
     * Writes the caption, its language and the hashtags to the database only. The trending upload
     * later reads these from the ExportedEditorImage it is given.
     */
    public void setExportedEditorImageCaptionAndHashtags(ExportedEditorImage exportedEditorImage, String caption, CustomFontLanguage captionLanguage, ArrayList<Hashtag> hashtagsList) {
        exportedEditorImagesDataSource.setExportedEditorImageCaptionAndHashtags(exportedEditorImage, caption, captionLanguage, hashtagsList);
    }

    /**
     * Setting trending sends a multipart form with metadata and image bytes to
     * ADD_EXPORTED_IMAGE_AS_TRENDING. Clearing sends a small JSON object to
     * REMOVE_EXPORTED_IMAGE_FROM_TRENDING. In both cases the local flag is written only in
     * onApiRequestDone, before the listener hears of success.
     */
    public void toggleTrendingStatusOfExportedEditorImageAsync(final ExportedEditorImage exportedEditorImage,
                                                               final boolean setAsTrending,
                                                               final ToggleTrendingStatusOfExportedEditorImageListener listener) {
        if (setAsTrending) {
            FbbApi.executeMultipartApiRequest(new FbbApi.SimpleMultipartApiRequestExpectingObjectListener() {
                @Override
                public void onApiRequestProgress(int percent) {
                    log("onApiRequestProgress : " + percent);
                }

                @Override
                public void onApiRequestDone(JSONObject result) {
                    log("onApiRequestDone : " + result);
                    // setAsTrending is true in this branch, so the image is marked as shared
                    // before the listener is told.
                    exportedEditorImagesDataSource.setExportedEditorImageAsSharedAsTrending(exportedEditorImage, setAsTrending);
                    listener.onToggleTrendingStatusOfExportedEditorImageSuccessful();
                }

                @Override
                public void onApiRequestError(String error) {
                    log("onApiRequestError : " + error);
                    listener.onToggleTrendingStatusOfExportedEditorImageFailed(error);
                }

                @Override
                public void onApiRequestAlways(String result) {
                    log("onApiRequestAlways : " + result);
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    log("getApiRequestEndPoint : " + FbbApi.ApiEndpoints.ADD_EXPORTED_IMAGE_AS_TRENDING.toString());
                    return FbbApi.ApiEndpoints.ADD_EXPORTED_IMAGE_AS_TRENDING;
                }

                @Override
                public RequestBody getApiRequestPayloadBody() {
                    // Quality depends on the flag before this request: 6 if already shared, else
                    // 80. It goes to the PNG compress call and into the quality field. Android
                    // ignores quality for PNG, and the JPEG path uses a fixed 90.
                    final int quality = exportedEditorImage.isSharedAsTrending() ? 6 : 80;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Starts as the stored size and becomes the thumbnail's real size for still
                    // images, so width, height and orientation describe the bytes sent. Animated
                    // images keep the stored size.
                    Size sizeOfBitmap = exportedEditorImage.getImageSize();
                    try {
                        // Animated images make no thumbnail here because their original file is
                        // read and sent further down.
                        if (exportedEditorImage.hasAnimation()) {
                        } else {
                            // Images with transparency are encoded as PNG to keep the alpha
                            // channel; the rest become JPEG.
                            if (exportedEditorImage.hasTransparency()) {
                                // The thumbnail is loaded synchronously at the PX_1200 setting,
                                // inside the callback that builds the request body.
                                Bitmap bmp = exportedEditorImage.getThumbnailSync(applicationContext, FileIconLoader.THUMBNAIL_SIZE.PX_1200);
                                sizeOfBitmap = Size.from(bmp);
                                bmp.compress(Bitmap.CompressFormat.PNG, quality, bos);
                            } else {
                                Bitmap bmp = exportedEditorImage.getThumbnailSync(applicationContext, FileIconLoader.THUMBNAIL_SIZE.PX_1200);
                                sizeOfBitmap = Size.from(bmp);
                                bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                            }
                        }
                    } catch (Exception e) {
                        // If the thumbnail fails, bos stays empty and the form is still built, so
                        // a still image goes with a zero-byte file part.
                        e.printStackTrace();
                    }

                    // hashtags carries every tag, while hashtagsToInsert carries only custom ones
                    // for the server to add. Each custom tag is also put in the local
                    // HashtagManager cache while the body is built.
                    ArrayList<Hashtag> hashtagsList = exportedEditorImage.getHashtags();
                    String hashtags = HashtagManager.toCsvString(hashtagsList);
                    ArrayList<Hashtag> hashtagsListToInsert = new ArrayList<>();
                    for (Hashtag h : hashtagsList) {
                        if (h.isCustom()) {
                            //This hashtag need to be inserted to the server as well
                            hashtagsListToInsert.add(h);
                            HashtagManager.getInstance(applicationContext).addHashtagToCache(h);
                        }
                    }
                    String hashtagsToInsert = HashtagManager.toCsvString(hashtagsListToInsert);

                    // Form values are strings, with booleans sent as 1 or 0. orientation is
                    // landscape only when width is greater than height: 1200 by 800 gives
                    // landscape, and a square gives portrait.
                    MultipartBody.Builder builder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("hashtags", hashtags)
                            .addFormDataPart("hashtagsToInsert", hashtagsToInsert)
                            .addFormDataPart("caption", exportedEditorImage.getCaption())
                            .addFormDataPart("captionLanguage", exportedEditorImage.getCaptionLanguage().toString())
                            .addFormDataPart("setAsTrending", String.valueOf(setAsTrending ? 1 : 0))
                            .addFormDataPart("hasTransparency", String.valueOf(exportedEditorImage.hasTransparency() ? 1 : 0))
                            .addFormDataPart("width", String.valueOf(sizeOfBitmap.getWidth()))
                            .addFormDataPart("height", String.valueOf(sizeOfBitmap.getHeight()))
                            .addFormDataPart("quality", String.valueOf(quality))
                            .addFormDataPart("orientation", sizeOfBitmap.getWidth() > sizeOfBitmap.getHeight() ? "landscape" : "portrait")
                            .addFormDataPart("exportedEditorImageUniqueId", exportedEditorImage.getUniqueId())
                            .addFormDataPart("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId())
                            .addFormDataPart("deviceSecret", UserRegistrationManager.getInstance(applicationContext).getDeviceSecret())
                            .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(applicationContext).getUserId()));

                    // For animations, the original file's bytes are sent unchanged instead of a
                    // compressed thumbnail.
                    if (exportedEditorImage.hasAnimation()) {
                        try {
                            //Then open the original gif file and read it as bytes and send that data
                            int size = (int) exportedEditorImage.getOriginalImageFile().length();
                            byte[] bytes = new byte[size];
                            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(exportedEditorImage.getOriginalImageFile()));
                            DataInputStream dis = new DataInputStream(buf);

                            dis.readFully(bytes);
                            // Every upload uses the part name image.jpg with an image/jpeg type,
                            // including PNG thumbnails and animated originals.
                            builder.addFormDataPart("file", "image.jpg",
                                    RequestBody.create(MediaType.parse("image/jpeg"), bytes));
                            buf.close();
                        } catch (Exception e) {
                            // On a read failure no file part is added, and the form is still sent.
                            e.printStackTrace();
                        }
                    } else {
                        builder.addFormDataPart("file", "image.jpg",
                                RequestBody.create(MediaType.parse("image/jpeg"), bos.toByteArray()));
                    }

                    RequestBody requestBody = builder.build();

                    return requestBody;
                }
            });
        } else {
            // Clearing needs no image, so only a JSON payload with the image id and device
            // credentials is sent.
            FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
                @Override
                public void onApiRequestDone(JSONObject result) {
                    log("onApiRequestDone : " + result);
                    // Written as false directly, since this branch only runs when setAsTrending is
                    // false.
                    exportedEditorImagesDataSource.setExportedEditorImageAsSharedAsTrending(exportedEditorImage, false);
                    listener.onToggleTrendingStatusOfExportedEditorImageSuccessful();
                }

                @Override
                public void onApiRequestError(String error) {
                    log("onApiRequestError : " + error);
                    listener.onToggleTrendingStatusOfExportedEditorImageFailed(error);
                }

                @Override
                public void onApiRequestAlways(String result) {
                    log("onApiRequestAlways : " + result);
                }

                @Override
                public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                    return FbbApi.ApiEndpoints.REMOVE_EXPORTED_IMAGE_FROM_TRENDING;
                }

                @Override
                public JSONObject getApiRequestPayloadConfig() throws JSONException {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("setAsTrending", false);
                    jsonObject.put("exportedEditorImageUniqueId", exportedEditorImage.getUniqueId());
                    jsonObject.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
                    jsonObject.put("deviceSecret", UserRegistrationManager.getInstance(applicationContext).getDeviceSecret());
                    jsonObject.put("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(applicationContext).getUserId()));
                    return jsonObject;
                }
            });
        }
    }

    public Object exportEditorInstanceSync(final File bitmapFile, final Bitmap firstGifFrameBitmap, boolean isGifAnimation, Size originalSizeOfIcon) {
        return null;
    }

    /**
     * Returns the stored scale level. On first use it picks a level from the screen height in
     * pixels and saves it: 1 from 1700 up, 3 from 1400, 4 from 1200, 5 from 1000, and 6 below
     * that. For example, 1500 falls in 1400 to 1699 and gives 3.
     */
    public long getLastUsedScalingInEditor() {
        // Stored as a long but narrowed to int; 0, the default for an unset key, marks that no
        // level has been chosen yet.
        int scale = (int) FbbUtils.getLongFromSharedPreferences(applicationContext, LAST_USED_SCALING_IN_EDITOR, 0);
        if (scale == 0) {
            int screenHeightInPx = FbbApplication.getDeviceScreenInfo().heightPixels;
            if (screenHeightInPx >= 1700) {
                scale = 1;
            } else if (screenHeightInPx >= 1400 && screenHeightInPx < 1700) {
                scale = 3;
            } else if (screenHeightInPx >= 1200 && screenHeightInPx < 1400) {
                scale = 4;
            } else if (screenHeightInPx >= 1000 && screenHeightInPx < 1200) {
                scale = 5;
            } else if (screenHeightInPx >= 800 && screenHeightInPx < 1000) {
                scale = 6;
            } else if (screenHeightInPx >= 500 && screenHeightInPx < 800) {
                scale = 6;
            } else {
                scale = 6;
            }
            // Saving the choice means the screen-based pick happens once; later changes come only
            // through setLastUsedScalingInEditor.
            setLastUsedScalingInEditor(scale);
            log("screenHeightInPx : " + screenHeightInPx + " => " + scale);
        }
        return scale;
    }

    public void setLastUsedScalingInEditor(long scale) {
        FbbUtils.saveToSharedPreferences(applicationContext, LAST_USED_SCALING_IN_EDITOR, scale);
    }

    /**
     * Returns 1 plus level/20 for levels above 1, and 1.0 otherwise. For example, 4 gives 1.2 and
     * 6 gives 1.3, while 1, 0 or a negative level gives 1.0.
     */
    public float getFloatValueOfScaling(int scale) {
        float toRet = 1.0f;
        if (scale > 1) {
            toRet = toRet + (scale / 20.0f);
        }
        return toRet;
    }

    /**
     * Reads the scaling switch, which defaults to on when it has never been set.
     */
    public boolean useScalingIfRequired() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, USE_SCALING_IN_EDITOR, true);
    }

    /**
     * Turning scaling off while it is on also resets the level to 1, which getFloatValueOfScaling
     * maps to 1.0. The old value must be read before the new one is saved, which is why the check
     * comes first.
     */
    public void setUseScalingIfRequired(boolean currentStatus) {
        if (currentStatus == false && useScalingIfRequired() == true) {
            setLastUsedScalingInEditor(1);
        }
        FbbUtils.saveToSharedPreferences(applicationContext, USE_SCALING_IN_EDITOR, currentStatus);
    }

    /**
     * Stores a rendered bitmap as an image row plus files. The item id is the pack's next free
     * sticker id, unless the editor holds a positive id for a sticker it is editing. The unique id
     * is s_, the pack id, an underscore and the item id, so pack 7, item 12 gives s_7_12. Returns
     * the new ExportedEditorImage, or an error string when the bitmap is null.
     */
    public Object exportEditorInstanceSync(Editor editor, Bitmap bitmap) {
        int stickerPackId = editor.getParentStickerPackId();
        // The pack is looked up and its next id read even when an existing item id will replace
        // it.
        StickerPack stickerPack = StickerPacksManager.getInstance(applicationContext).getStickerPack(stickerPackId);
        long itemId = stickerPack.getNextStickerIdToInsert();
        if (editor.getStickerItemIdToEdit() > 0) {
            itemId = editor.getStickerItemIdToEdit();
        }
        final String uniqueIdInDevice = "s_" + stickerPackId + "_" + itemId;
        Object toRet = null;
        if (bitmap == null) {
            toRet = "Error exporting editor as image";
        } else {
            ExportedEditorImage exportedEditorImage = null;
            try {
                // If the insert throws, which is logged as a row with this id already existing,
                // that row and its files are deleted and the insert is tried once more. The retry
                // is outside the try, so a second failure reaches the caller.
                exportedEditorImage = exportedEditorImagesDataSource.insertExportedEditorImage(uniqueIdInDevice, Size.from(bitmap), stickerPackId, itemId);
            } catch (Exception e) {
                e.printStackTrace();
                log("E Image with " + uniqueIdInDevice + " already found : deleting ");
                deleteSingleExportedEditorImageSync(getExportedEditorImageFromId(itemId));
                exportedEditorImage = exportedEditorImagesDataSource.insertExportedEditorImage(uniqueIdInDevice, Size.from(bitmap), stickerPackId, itemId);
            }

            // Files and folders are written only after the row exists, under the same unique id.
            exportedEditorImage.createFilesAndFolders(bitmap, applicationContext, uniqueIdInDevice);
            toRet = exportedEditorImage;
        }
        return toRet;
    }

    //Async version of exportEditorInstanceSync
    public void exportEditorInstanceAsync(final Editor editor, final ExportEditorInstanceListener listener) {
        // The editor first renders itself to a bitmap with the current scale; only then does the
        // database and file work of exportEditorInstanceSync run in a background task.
        editor.exportAsBitmapWithScale(new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(final Bitmap bitmap) {
                new AsyncTaskV2<File, Integer, Object>() {
                    @Override
                    public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                    }

                    @Override
                    protected Object doInBackground(File... files) {
                        return exportEditorInstanceSync(editor, bitmap);
                    }

                    @Override
                    protected Executor getPreferredExecutor() {
                        // The export, delete and copy tasks all return SERIAL_EXECUTOR here, so
                        // they share one executor.
                        return SERIAL_EXECUTOR;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // An ExportedEditorImage result means success; any other non-null result,
                        // such as the sync method's error string, becomes the failure message.
                        if (o != null && o instanceof ExportedEditorImage) {
                            listener.onEditorInstanceExportSuccessful((ExportedEditorImage) o);
                        } else if (o != null) {
                            listener.onEditorInstanceExportFailed(o.toString());
                        } else {
                            listener.onEditorInstanceExportFailed("Error exporting image");
                        }
                    }
                }.executeOnPreferredExecutor(new File[]{});
            }

            @Override
            public void onFileIconLoadingError() {
                // A rendering failure is reported here without starting a background task.
                listener.onEditorInstanceExportFailed("Error exporting image, bitmap is null");
            }
        });
    }

    /**
     * Removes the database row first, then the WebP file, the original image file and the draft
     * folder with its contents, each only if it exists. Returns true whenever it returns; an
     * exception from any step propagates instead.
     */
    public boolean deleteSingleExportedEditorImageSync(ExportedEditorImage exportedEditorImage) {
        exportedEditorImagesDataSource.deleteExportedEditorImage(exportedEditorImage);
        if (exportedEditorImage.getWebpImageFile().exists()) {
            exportedEditorImage.getWebpImageFile().delete();
        }
        if (exportedEditorImage.getOriginalImageFile().exists()) {
            exportedEditorImage.getOriginalImageFile().delete();
        }
        if (exportedEditorImage.getDraftTemplateFolder().exists()) {
            FbbFileSystem.deleteRecursive(exportedEditorImage.getDraftTemplateFolder(), true);
        }
        return true;
    }

    /**
     * Runs the sync delete in a background task and reports through the listener in onPostExecute.
     */
    public void deleteSingleExportedEditorImageAsync(final ExportedEditorImage exportedEditorImage, final DeleteSingleExportedEditorImageListener listener) {
        new AsyncTaskV2<File, Integer, Boolean>() {
            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            }

            @Override
            protected Boolean doInBackground(File... files) {
                return deleteSingleExportedEditorImageSync(exportedEditorImage);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return SERIAL_EXECUTOR;
            }

            @Override
            protected void onPostExecute(Boolean status) {
                if (status) {
                    listener.onExportedEditorImageDeleteSuccessful();
                } else {
                    listener.onExportedEditorImageDeleteError();
                }
            }
        }.executeOnPreferredExecutor(new File[]{});
    }

    /**
     * Duplicates a sticker's image into another pack under a new item id taken from the target
     * pack's next id. It inserts a row with the source image size, retrying once after deleting a
     * clashing row, then copies the original image, the WebP file and the draft folder.
     */
    public boolean copySingleExportedEditorImageSync(Sticker stickerToCopy, StickerPack targetStickerPack) {
        final ExportedEditorImage originalExportedEditorImage = getExportedEditorImageFromId(stickerToCopy.getItemId());

        int stickerPackId = targetStickerPack.getId();
        long stickerItemId = targetStickerPack.getNextStickerIdToInsert();
        final String uniqueIdInDevice = "s_" + stickerPackId + "_" + stickerItemId;
        ExportedEditorImage exportedEditorImageToReturn = null;
        try {
            exportedEditorImageToReturn = exportedEditorImagesDataSource.insertExportedEditorImage(uniqueIdInDevice, originalExportedEditorImage.getImageSize(), stickerPackId, stickerItemId);
        } catch (Exception e) {
            e.printStackTrace();
            log("E Image with " + uniqueIdInDevice + " already found : deleting ");
            deleteSingleExportedEditorImageSync(getExportedEditorImageFromId(stickerItemId));
            exportedEditorImageToReturn = exportedEditorImagesDataSource.insertExportedEditorImage(uniqueIdInDevice, originalExportedEditorImage.getImageSize(), stickerPackId, stickerItemId);
        }

        try {
            FbbFileSystem.copyFile(originalExportedEditorImage.getOriginalImageFile(), exportedEditorImageToReturn.getOriginalImageFile());
            FbbFileSystem.copyFile(originalExportedEditorImage.getWebpImageFile(), exportedEditorImageToReturn.getWebpImageFile());
            FbbFileSystem.copyDirectory(originalExportedEditorImage.getDraftTemplateFolder(), exportedEditorImageToReturn.getDraftTemplateFolder());
            //It has copied the folder, now we need to change the sessionId inside the config.dat
            File configFile = new File(exportedEditorImageToReturn.getDraftTemplateFolder(), "config.dat");
            // config.dat is stored encrypted, so it is decrypted, its sessionId set to the new
            // item id, and encrypted again, which ties the copied draft to the new sticker.
            JSONObject jsonObject = new JSONObject(AESHelper.doDecryption(FbbUtils.getJsonFromFile(configFile)));
            jsonObject.put("sessionId", stickerItemId);
            FbbUtils.createAndSaveFile(configFile.getAbsolutePath(), AESHelper.doEncryption(jsonObject.toString()));
            // uniqueId.dat is rewritten with the new unique id so
            // doInsertExistingMyWorksToDatabase can map this folder to the copy's image file.
            File uniqueIdFile = new File(exportedEditorImageToReturn.getDraftTemplateFolder(), "uniqueId.dat");
            FbbUtils.createAndSaveFile(uniqueIdFile.getAbsolutePath(), uniqueIdInDevice);
        } catch (IOException e) {
            // IO and JSON failures leave the new row in place and are only logged; the method
            // returns true either way.
            e.printStackTrace();
            log("Failed to copy ioExp EEI => " + e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            log("Failed to copy jExp EEI => " + e.toString());
        }
        return true;
    }

    /**
     * Background wrapper for the sync copy that reports through the listener.
     */
    public  void copySingleExportedEditorImageAsync(final Sticker stickerToCopy, final StickerPack targetStickerPack, final CopySingleExportedEditorImageListener listener) {
        new AsyncTaskV2<File, Integer, Boolean>() {
            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            }

            @Override
            protected Boolean doInBackground(File... files) {
                return copySingleExportedEditorImageSync(stickerToCopy, targetStickerPack);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return SERIAL_EXECUTOR;
            }

            @Override
            protected void onPostExecute(Boolean status) {
                if (status) {
                    listener.onExportedEditorImageCopySuccessful();
                } else {
                    listener.onExportedEditorImageCopyError();
                }
            }
        }.executeOnPreferredExecutor(new File[]{});
    }

    /**
     * True when a trim time is stored and no more than the check duration has passed since then.
     * For example, a trim 5 hours ago gives 18,000,000 ms, which is within 43,200,000, so the trim
     * is skipped.
     */
    public boolean isDiskCacheTrimmingCheckedAlready() {
        long lastTrimmingDate = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, 0);
        if (lastTrimmingDate != 0 && (new Date().getTime() - lastTrimmingDate) <= Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION) {
            return true;
        }
        return false;
    }

    /**
     * Deletes cache files older than the check duration, at most once per window; when the
     * recent-trim check passes, nothing is touched.
     */
    public void removePreviousDaysImagesFromDiskCacheIfRequired() {
        try {
            if (isDiskCacheTrimmingCheckedAlready() == true) {
                log("isDiskCacheTrimmingCheckedAlready: Checked already true");
            } else {
                long currentTime = new Date().getTime();
                long yesterdaysMillis = currentTime - Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_CHECK_DURATION;

                File cacheDirectory = FbbFileSystem.getCacheDirectoryForFiles(applicationContext);
                File[] fileArray = cacheDirectory.listFiles();
                // Nothing is deleted unless the directory holds more than 10 entries, so 10 or
                // fewer files stay whatever their age.
                if (fileArray != null && fileArray.length > 10) {
                    //So there are more than 10 files inside the directory, so removing files older than the check duration
                    for (File f : fileArray) {
                        // File.lastModified returns 0 when the time cannot be read, which is older
                        // than any cutoff.
                        if (f.lastModified() < yesterdaysMillis) {
                            //This file is older than the check duration, delete this file
                            log("This file should be deleted : " + f.getName() + " : " + f.lastModified());
                            f.delete();
                        }
                    }
                }
                // The trim time is saved even when nothing was deleted, so the next pass waits a
                // full window either way.
                FbbUtils.saveToSharedPreferences(applicationContext, Constants.EXPORTED_EDITOR_IMAGES_THUMBNAILS_DISK_CACHE_LAST_REMOVED_AT, new Date().getTime());
            }
        } catch (Exception e) {
            // A failure before the timestamp is saved leaves the old time in place, so the next
            // call tries again.
            e.printStackTrace();
        }
    }

    //////////////////////////////////////////////////////Logging/////////////////////////////////////////////////////////

    @Override
    public void log(String msg) {
        // Tags each message with this object's runtime simple class name.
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
}
