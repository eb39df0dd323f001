/*
 * Represents one background frame file inside its category's working folder and produces its
 * thumbnail. The path is always resolved through the owning category, so a frame holds only its
 * bare filename. getThumbnailAsync wraps the synchronous decode in a background task and reports
 * the result to the listener. toJsonObject writes the filename together with the category id, so
 * the pair identifies the frame.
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

public class BackgroundFrame {
    String filename;
    BackgroundFrameCategory backgroundFrameCategory;

    public String getFilename() {
        return filename;
    }

    public BackgroundFrame(String filename, BackgroundFrameCategory backgroundFrameCategory) {
        this.filename = filename;
        this.backgroundFrameCategory = backgroundFrameCategory;
    }

    public File getFile() {
        // Built fresh on each call from the category's folder, so the path always follows that
        // category's current folder.
        return new File(backgroundFrameCategory.getWorkingFolder(), filename);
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
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A cancelled task reports nothing; otherwise a null bitmap from the loader is
                // reported as an error rather than passed on.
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
        config.put("backgroundFrameCategoryId", backgroundFrameCategory.getId());
        return config;
    }
}
