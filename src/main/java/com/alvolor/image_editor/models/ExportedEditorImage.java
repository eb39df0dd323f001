/*
 * Models one exported editor image: its metadata comes from a database cursor row, and it maps to
 * a file in the shared exported-images directory. It writes that file from a moved GIF or a
 * PNG-compressed bitmap, and loads thumbnails either synchronously or on a background task. It
 * also builds the sharing message. For stickers it can upload the original image for server-side
 * WebP conversion. The returned accessUrl is then passed to downloadConvertedWebpFileFromServer,
 * and both calls pick their server by id parity. Alternatively it can encode a 512 px thumbnail to
 * WebP on the device. A static value, cached from shared preferences, decides whether on-device
 * encoding applies.
 */
package com.alvolor.image_editor.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.briralor.libwebp.WebP;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.image_editor.controllers.HashtagManager;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.presenters.SimpleShareMenuFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportedEditorImage {

    /**
     * Equality, the sticker item id and the sticker pack id all derive from this value. The
     * constructor fills it from an int, so it never holds a value outside the int range.
     */
    protected long id;
    /**
     * The prefix of this value decides hasAnimation and hasVideoMp4, and the whole value is the
     * base of the file name.
     */
    private String uniqueId;
    private String caption;
    private CustomFontLanguage captionLanguage;
    private Size imageSize;
    private Orientation imageOrientation;
    private int numberOfFavorites;
    private boolean isSharedAsTrending;
    private ArrayList<Hashtag> hashtags;

    public long getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String newCaption) {
        caption = newCaption;
    }

    public CustomFontLanguage getCaptionLanguage() {
        return captionLanguage;
    }

    public void setCaptionLanguage(CustomFontLanguage newCaptionLanguage) {
        captionLanguage = newCaptionLanguage;
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Orientation getImageOrientation() {
        return imageOrientation;
    }

    public int getNumberOfFavorites() {
        return numberOfFavorites;
    }

    public void setNumberOfFavorites(int numberOfFavorites) {
        this.numberOfFavorites = numberOfFavorites;
    }

    public boolean isSharedAsTrending() {
        return isSharedAsTrending;
    }

    /**
     * Returns the value it was given, not the previous one.
     */
    public boolean setIsSharedAsTrending(boolean isSharedAsTrending) {
        this.isSharedAsTrending = isSharedAsTrending;
        return isSharedAsTrending;
    }

    public ArrayList<Hashtag> getHashtags() {
        // Lazily replaces a null list, so callers always get a list they can add to, even after
        // setHashtags(null).
        if(hashtags == null) hashtags = new ArrayList<>();
        return hashtags;
    }

    public void setHashtags(ArrayList<Hashtag> hashtags) {
        this.hashtags = hashtags;
    }

    /**
     * imageSize must be non-null because its width and height are read here. Orientation is
     * landscape only when width is strictly greater than height: 800x600 gives LANDSCAPE, while
     * 600x600 and 600x800 give PORTRAIT.
     */
    public ExportedEditorImage(int id, String uniqueId,
                               String caption, CustomFontLanguage captionLanguage,
                               Size imageSize, int numberOfFavorites, boolean isSharedAsTrending,
                               String hashtags){
        this.id = id;
        this.uniqueId = uniqueId;
        this.caption = caption;
        this.captionLanguage = captionLanguage;
        this.numberOfFavorites = numberOfFavorites;
        this.isSharedAsTrending = isSharedAsTrending;
        this.hashtags = HashtagManager.fromCsvString(hashtags);
        this.imageSize = imageSize;
        if(this.imageSize.width > this.imageSize.height){
            imageOrientation = Orientation.LANDSCAPE;
        } else {
            imageOrientation = Orientation.PORTRAIT;
        }
    }

    /**
     * Expects columns in this order: 0 id, 1 uniqueId, 2 caption, 3 caption language, 4 size text,
     * 5 favourites, 6 trending flag, 7 hashtag CSV. A null or empty language column falls back to
     * ENGLISH. The flag is true only when the stored int is exactly 1.
     */
    public static ExportedEditorImage from(Cursor cursor) throws JSONException {

        CustomFontLanguage customFontLanguage = CustomFontLanguage.ENGLISH;

        if(!TextUtils.isEmpty(cursor.getString(3))){
            customFontLanguage = CustomFontLanguage.from(cursor.getString(3));
        }

        ExportedEditorImage exportedEditorImage = new ExportedEditorImage(
                cursor.getInt(0), cursor.getString(1),
                cursor.getString(2), customFontLanguage,
                Size.from(cursor.getString(4)), cursor.getInt(5),
                cursor.getInt(6) == 1, cursor.getString(7)

        );

        return exportedEditorImage;
    }

    @Override
    public boolean equals(Object o) {
        // Any argument that is not an ExportedEditorImage, null included, throws instead of
        // returning false. Otherwise two images are equal exactly when their ids match.
        if(!(o instanceof ExportedEditorImage)){
            log("ExportedEditorImage equals, this should not happen");
            throw new RuntimeException("ExportedEditorImage equals, this should not happen : " + this + ",, " + o);
        }
        return ((ExportedEditorImage) o).getId() == getId();
    }

    @Override
    public String toString() {
        return id + " --- " + uniqueId + " -- " + caption + " ,, " + captionLanguage + isSharedAsTrending + " -- " + hashtags + " ,, " + imageSize + " ,, " + imageOrientation;
    }

    public boolean hasTransparency(){
        // Because this always returns true, getFileName always yields uniqueId + ".png".
        return true;
    }

    public boolean hasAnimation(){
        // Throws a NullPointerException if uniqueId is null.
        return uniqueId.startsWith("eigif");
    }

    public boolean hasVideoMp4(){
        return uniqueId.startsWith("eimp4");
    }

    /**
     * Moves an already-written GIF into the original-image path. renameTo can fail by returning
     * false or by throwing, and in both cases FbbUtils.moveFile is used instead.
     */
    public void createFilesAndFolders(File gifFile){
        // make needed folders
        getWorkingFolder().mkdirs();
        File imageFileToSave = getOriginalImageFile();

        try{
            boolean status = gifFile.renameTo(imageFileToSave);
            log("rename gifFile status : " + status);
            if(!status) FbbUtils.moveFile(gifFile, imageFileToSave);
        }

        catch (Exception e){
            FbbUtils.moveFile(gifFile, imageFileToSave);
        }

    }

    /**
     * Writes the bitmap as PNG into the original-image path. Android ignores the quality argument
     * of 100 for PNG. An IOException is printed and swallowed, so callers get no signal that the
     * write failed.
     */
    public void createFilesAndFolders(Bitmap bitmap, Context applicationContext, String uniqueId){

        try {

            // The exported-images directory has to exist before the FileOutputStream can create
            // the file.
            getWorkingFolder().mkdirs();

            File imageFile = getOriginalImageFile();

            FileOutputStream os = new FileOutputStream(imageFile.getAbsolutePath());

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();

        } catch (IOException e){
            e.printStackTrace();
        }
    }

    public File getWorkingFolder(){
        return FbbFileSystem.getExportedImagesDirectory();
    }

    public File getDraftTemplateFolder(){
        // Names a subfolder of the exported-images directory after the id, for example "42" for id
        // 42.
        return new File(FbbFileSystem.getExportedImagesDirectory(), getId() + "");
    }

    public File getOriginalImageFile() {
        File folder = FbbFileSystem.getExportedImagesDirectory();
        return new File(folder.getAbsolutePath(), getFileName());
    }

    public String getFileName(){
        return hasTransparency() ? uniqueId + ".png" : hasAnimation() ? uniqueId + ".gif" : hasVideoMp4() ? uniqueId + ".mp4" : uniqueId + ".jpg";
    }

    /**
     * The cache path runs only when size is the very GOOD constant object, since the check
     * compares references. That path tries the cached thumbnail first, then loads from the file
     * and stores any non-null result in the cache. Every other size bypasses the cache. When
     * loading fails, the method returns null.
     */
    public Bitmap getThumbnailSync(Context context, Size size){
        Bitmap bitmapToReturn;

        if(size == FileIconLoader.THUMBNAIL_SIZE.GOOD){

            bitmapToReturn = FbbFileSystem.getThumbnailOfExportedEditorImageFromCache(context, this);
            if(bitmapToReturn == null){
                bitmapToReturn = FileIconLoader.getBitmapIcon(context, this);

                if(bitmapToReturn != null){
                    FbbFileSystem.saveExportedEditorImageThumbnailToCache(context, this, bitmapToReturn);
                } else {
                    log("Bitmap is null for " + this + " - " + getOriginalImageFile().getAbsolutePath() + " -- ");
                }
            }
        } else {
            log("Getting thumb for " + getOriginalImageFile().getAbsolutePath());
            bitmapToReturn = FileIconLoader.getBitmapIcon(context, this, size);
        }

        return bitmapToReturn;
    }

    /**
     * Runs getThumbnailSync on AsyncTask.THREAD_POOL_EXECUTOR and reports through the listener. A
     * null bitmap triggers onFileIconLoadingError, and a cancelled task calls neither method.
     */
    public void getThumbnailAsync(final Context context, final Size size, final FileIconLoader.OnFileIconLoaderListener listener){

        AsyncTaskV2<String, String, Bitmap> asyncTaskV2 = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context, size);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                // Ignores mayInterruptIfRunning and always asks to interrupt.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if(!isCancelled()){
                    if(bitmap != null){
                        listener.onFileIconLoadingComplete(bitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };

        asyncTaskV2.executeOnPreferredExecutor();
    }

    /**
     * With caption "Hi" the result is "Hi\n" followed by the appended share text. With a null or
     * empty caption it is the appended share text alone.
     */
    public String getSharingMessage(){
        String shareText = "";

        if(!TextUtils.isEmpty(getCaption())){
            shareText += getCaption() + "\n";
        }

        shareText += SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext());

        return shareText;
    }

    // whats app sticker section
    public int getStickerItemId(){
        // Narrows the long id to int.
        return (int) id;
    }

    public int getParentStickerPackId(){
        // Integer division rounds the id down to a multiple of 1000, so item 2345 belongs to pack
        // 2000 and items 0 to 999 belong to pack 0.
        return (getStickerItemId() / 1000) * 1000;
    }

    public File getParentStickerPackFolder(){
        return new File(FbbFileSystem.getStickerPacksDirectory(), getParentStickerPackId() + "");
    }

    public File getWebpImageFile(){
        // For item 2345 this is <sticker packs dir>/2000/2345.webp.
        File file = new File(getParentStickerPackFolder(), getStickerItemId() + ".webp");
        return file;
    }

    /**
     * Success needs an "accessUrl" string in the result JSON. If it is missing, the failure
     * callback gets a fixed message. API errors are forwarded to the failure callback unchanged.
     */
    public void doUploadStickerToServerAndConvertAsync(final Context context, final DoUploadStickerToServerAndConvertAsyncListener listener){

        FbbApi.executeMultipartApiRequest(new FbbApi.SimpleMultipartApiRequestExpectingObjectListener() {

            @Override
            public void onApiRequestProgress(int progress) {
                ExportedEditorImage.log("onApiRequestProgress : " + progress);
            }

            @Override
            public void onApiRequestDone(JSONObject result) {
                ExportedEditorImage.log("onApiRequestDone : " + result);

                try {
                    String accessUrl = result.getString("accessUrl");
                    listener.onDoUploadStickerToServerAndConvertSuccess(accessUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onDoUploadStickerToServerAndConvertFailed("Failed to get accessUrl from result object");
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                ExportedEditorImage.log("onApiRequestError : " + errorMessage);
                listener.onDoUploadStickerToServerAndConvertFailed(errorMessage);
            }

            @Override
            public void onApiRequestAlways(String responseJson) {
                ExportedEditorImage.log("onApiRequestAlways : " + responseJson);
            }

            @Override
            public RequestBody getApiRequestPayloadBody() {

                // The buffer is sized from the file length, which is 0 for a missing file. A read
                // error is only printed, so the request is still built with whatever bytes were
                // read.
                byte[] bytes = new byte[(int) getOriginalImageFile().length()];

                try {
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(getOriginalImageFile()));
                    DataInputStream dis = new DataInputStream(bis);
                    dis.readFully(bytes);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                String deviceUniqueId = UserRegistrationManager.getInstance(context).getDeviceUniqueId();

                // A null or empty registration value is sent as "unregistered" rather than
                // omitted.
                if(TextUtils.isEmpty(deviceUniqueId)) deviceUniqueId = "unregistered";

                String deviceSecret = UserRegistrationManager.getInstance(context).getDeviceSecret();

                if(TextUtils.isEmpty(deviceSecret)) deviceSecret = "unregistered";

                // Sends the item and pack ids, the device credentials and the user id as form
                // fields. The image bytes go in a part named "file" with file name image.png and
                // type image/png.
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("stickerItemId", String.valueOf(getStickerItemId()))
                        .addFormDataPart("stickerPackId", String.valueOf(getParentStickerPackId()))
                        .addFormDataPart("deviceUniqueId", deviceUniqueId)
                        .addFormDataPart("deviceSecret", deviceSecret)
                        .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(context).getUserId()))
                        .addFormDataPart("file","image.png",
                                RequestBody.create(MediaType.parse("image/png"), bytes))
                        .build();

                return requestBody;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {

                FbbApi.ApiEndpoints endpointToReturn;

                // Even ids go to the port-80 conversion endpoint and odd ids to the default one.
                // Id 2345 is odd, so it uses CONVERT_STICKER_TO_WEBP.
                if(getId() % 2 == 0){
                    endpointToReturn = FbbApi.ApiEndpoints.CONVERT_STICKER_TO_WEBP_PORT_80;
                } else {
                    endpointToReturn = FbbApi.ApiEndpoints.CONVERT_STICKER_TO_WEBP;
                }

                ExportedEditorImage.log("getApiRequestEndPoint : " + endpointToReturn);

                return endpointToReturn;
            }
        });
    }

    public void downloadConvertedWebpFileFromServer(final String accessUrl, final DownloadConvertedWebpFileFromServerListener listener){

        FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {

            @Override
            public void onBeforeStart() {

            }

            @Override
            public String getDownloadUrl() {
                String urlToReturn;

                // Uses the same parity rule as the upload endpoint, so even ids download from
                // ERP_TRIMMED_ROOT and odd ids from WEB_API_ROOT. Id 2345 therefore downloads from
                // WEB_API_ROOT + accessUrl.
                if(getId() % 2 == 0){
                    urlToReturn = FbbApi.ERP_TRIMMED_ROOT + accessUrl;
                } else {
                    urlToReturn = FbbApi.WEB_API_ROOT + accessUrl;
                }

                return urlToReturn;
            }

            @Override
            public String getFilePathToSave() {

                File parentStickerPackDir = getParentStickerPackFolder();
                // The pack folder may not exist yet, and the download writes directly into it.
                if(!parentStickerPackDir.exists()) parentStickerPackDir.mkdirs();

                return getWebpImageFile().getAbsolutePath();
            }

            @Override
            public int getFileLengthInBytes() {
                return 0;
            }

            @Override
            public void onDownloadProgress(int progress) {

            }

            @Override
            public void onDownloadSuccessful() {
                listener.onDownloadConvertedWebpFileFromServerSuccess();
            }

            @Override
            public void onDownloadFailed(String errorMessage) {
                listener.onDownloadConvertedWebpFileFromServerFailed(errorMessage);
            }

            @Override
            public void onDownloadAlways(String response) {

            }
        });
    }

    /**
     * Static and shared by all instances. The value -1 means it has not yet been read from shared
     * preferences.
     */
    public static int minSdkIntForLibWebPEncoding = -1;

    public static void setMinSdkIntForLibWebPEncoding(Context context, int newValue) {
        // Persists the value under the same key that doesNotSupport reads, and updates the cache
        // so later checks skip the preference read.
        FbbUtils.saveToSharedPreferences(context, "minSdkIntForLibWebPEncoding2", newValue);

        minSdkIntForLibWebPEncoding = newValue;
    }

    public boolean doesSupportNativeImageEncoding(Context context){
        // Reads the stored value once per process, with a default of 21.
        if(minSdkIntForLibWebPEncoding == -1){
            minSdkIntForLibWebPEncoding = FbbUtils.getIntFromSharedPreferences(context, "minSdkIntForLibWebPEncoding2", 21);
        }

        log("minSdkIntForLibWebPEncoding2 : " + (minSdkIntForLibWebPEncoding));

        // With the default of 21, a device at API level 19 returns false and one at 21 or higher
        // returns true.
        return Build.VERSION.SDK_INT >= minSdkIntForLibWebPEncoding;
    }

    /**
     * Encodes the 512 px thumbnail, not the full original, into getWebpImageFile. A null or empty
     * string from WebP.doConvert counts as success.
     */
    @SuppressLint("StaticFieldLeak")
    public void doConvertOriginalImageToWebPImageAsync(final Context context, final DoConvertOriginalImageToWebPImageAsyncListener listener){

        new AsyncTaskV2<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                String errorMessageToReturn = null;

                try {
                    Bitmap bitmapToConvert = getThumbnailSync(context, FileIconLoader.THUMBNAIL_SIZE.PX_512);
                    errorMessageToReturn = WebP.doConvert(bitmapToConvert, getWebpImageFile());
                }
                catch (Exception e){
                    e.printStackTrace();
                    errorMessageToReturn = e.toString();
                }
                catch (Error e){
                    e.printStackTrace();
                    errorMessageToReturn = e.toString();
                }

                return errorMessageToReturn;
            }

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            // Cancellation is a no-op, so the listener is always called once the work finishes.
            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {

            }

            @Override
            protected void onPostExecute(String errorMessage) {
                if(TextUtils.isEmpty(errorMessage)){
                    listener.onConvertSuccess();
                } else {
                    // Any non-empty message is reported with the prefix "Failed : ".
                    listener.onConvertError("Failed : " + errorMessage);
                }
            }

        }.executeOnPreferredExecutor();
    }

    public interface DoUploadStickerToServerAndConvertAsyncListener {
        void onDoUploadStickerToServerAndConvertSuccess(String accessUrl);
        void onDoUploadStickerToServerAndConvertFailed(String errorMessage);
    }

    public interface DownloadConvertedWebpFileFromServerListener{
        void onDownloadConvertedWebpFileFromServerSuccess();
        void onDownloadConvertedWebpFileFromServerFailed(String errorMessage);
    }

    public interface DoConvertOriginalImageToWebPImageAsyncListener {
        void onConvertSuccess();
        void onConvertError(String errorMessage);
    }

    public static void log(String data){
        // Every log line from this class, including the anonymous listeners, uses the tag
        // "ExportedEditorImage".
        FbbUtils.log("ExportedEditorImage", data);
    }
}
