/*
 * Describes one watermark logo parsed from server JSON and loads its image on demand. The logo is
 * downloaded once into the shared watermarks directory, under a name built from the id, and then
 * decoded from disk at medium thumbnail size. An async wrapper runs that synchronous load on a
 * thread pool and reports the bitmap or an error to a listener.
 */
package com.alvolor.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class WatermarkItem {
    long id;
    String name;
    Size imageSize;
    long logoImageFileSize;
    private String logoImageUrl;
    boolean isShownInDefaultWatermarkList;

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public boolean isShownInDefaultWatermarkList() {
        return isShownInDefaultWatermarkList;
    }

    /**
     * A malformed logo object is only printed: fields assigned before the failing key keep their
     * values and the rest stay null or zero.
     */
    public WatermarkItem(long id, String name, boolean isShownInDefaultWatermarkList, JSONObject logoImageObj) {
        this.id = id;
        this.name = name;
        this.isShownInDefaultWatermarkList = isShownInDefaultWatermarkList;
        try {
            parseLogoImageJson(logoImageObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Size getImageSize() {
        return this.imageSize;
    }

    public long getLogoImageFileSize() {
        return this.logoImageFileSize;
    }

    public String getLogoImageUrl() {
        return this.logoImageUrl;
    }
    
    private void parseLogoImageJson(JSONObject originalImageObj) throws JSONException {
        // The logo URL is always prefixed with the server root, so "url" is expected to be a
        // relative path.
        this.logoImageUrl = FbbApi.ERP_TRIMMED_ROOT + originalImageObj.getString("url");
        this.logoImageFileSize = originalImageObj.getLong("size");
        this.imageSize = Size.from(originalImageObj);
    }

    public File getOriginalImageFile() {
        // All watermarks share one folder, so the id keeps file names apart; id 42 gives
        // "mtm_42.png" before the editor asset extension is applied.
        return new File(getWorkingFolder(), FileIconLoader.changeFileExtensionToEditorAsset("mtm_" + id + ".png"));
    }

    public File getWorkingFolder() {
        File directory = FbbFileSystem.getWatermarksDirectory();
        return directory;
    }

    public Bitmap getOriginalImageSync(Context context) {
        if (!getOriginalImageFile().exists()) {
            try {
                getWorkingFolder().mkdirs();
                // Runs only when no cached file exists; the download returns a JSON string
                // describing its result.
                JSONObject resultObj = new JSONObject(FbbApi.downloadFileFromNetworkSync(getLogoImageUrl(), getOriginalImageFile().getAbsolutePath()));
                // Only the presence of a "success" key counts, not its value; without it, or on
                // any exception, the method returns null.
                if (!resultObj.has("success")) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // Reached both after a fresh download and when the file was already cached, so every
        // successful result is decoded from disk at medium size.
        return FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.MEDIUM);
    }

    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> getImageTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getOriginalImageSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (!isCancelled()) {
                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };
        getImageTask.executeOnPreferredExecutor();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(id + " ,, ");
        sb.append(name);
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Watermarks compare by id; any other argument, null included, falls back to identity
        // comparison and so returns false.
        if (obj instanceof WatermarkItem) {
            return this.getId() == ((WatermarkItem) obj).getId();
        } else {
            return super.equals(obj);
        }
    }

    public static void log(String data) {
        FbbUtils.log("WatermarkItem", data);
    }

    public static WatermarkItem from(JSONObject jsonObject) throws JSONException {
        boolean isShownInDefaultWatermarkList = false;
        // A missing key gives false; a present key must hold a boolean value, otherwise getBoolean
        // throws and parsing fails.
        if (jsonObject.has("isShownInDefaultWatermarkList") && jsonObject.getBoolean("isShownInDefaultWatermarkList")) {
            isShownInDefaultWatermarkList = true;
        }
        
        WatermarkItem _object = new WatermarkItem(
                jsonObject.getLong("id"),
                jsonObject.getString("name"),
                isShownInDefaultWatermarkList,
                jsonObject.getJSONObject("logoImage"));
        return _object;
    }
}
