/*
 * Represents one clip-art file inside a clip-art category's working folder and loads its
 * thumbnail. Paths are resolved through the owning category, so only the bare filename is stored.
 * The async method runs the synchronous decode on a thread pool and reports to the listener, while
 * toJsonObject records the filename with the category id.
 */
package com.alvolor.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.Size;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipArt {
    String filename;
    ClipArtCategory clipArtCategory;


    public String getFilename() {
        return filename;
    }

    public ClipArt(String filename, ClipArtCategory clipArtCategory) {
        this.filename = filename;
        this.clipArtCategory = clipArtCategory;
    }

    public File getFile() {
        // Built fresh on each call from the category folder, so it always matches the category's
        // current folder.
        return new File(clipArtCategory.getWorkingFolder(), filename);
    }

    public Bitmap getThumbnailSync(Context context, Size size) {
        return FileIconLoader.getBitmapIcon(context, getFile(), true, size);
    }

    public void getThumbnailAsync(final Context context, final Size size, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTaskV2 = new AsyncTaskV2<String, String, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                return getThumbnailSync(context, size);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                // Cancels with interruption allowed regardless of the passed flag.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // After cancellation nothing is reported; a null bitmap goes to the error
                // callback.
                if (!isCancelled()) {
                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };

        asyncTaskV2.executeOnPreferredExecutor();
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject config = new JSONObject();
        config.put("filename", filename);
        config.put("clipArtCategoryId", clipArtCategory.getId());
        return config;
    }

    @Override
    public String toString() {
        // Prints the category's own string form before the filename.
        return clipArtCategory + " , " + getFilename();
    }
}
