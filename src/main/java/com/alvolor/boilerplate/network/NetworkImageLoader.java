/*
 * Fetches bitmaps by URL through one process-wide LRU cache that every caller shares.
 * getBitmapSync answers from the cache, or downloads over HTTP, decodes the bytes and stores the
 * result. getBitmapAsync runs that same path on the shared PARALLEL pool and turns its result into
 * one of the two listener callbacks. If two loads of one URL start before either ends, both
 * download, and the later put replaces the earlier entry.
 */
package com.alvolor.boilerplate.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.alvolor.boilerplate.utils.AsyncTaskV2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Loads images by URL, keeping them in a memory cache.
 */
public class NetworkImageLoader {

    /**
     * Capacity is counted in the units sizeOf returns, which are bytes: with a 256 MB heap limit
     * the cache holds up to 16 MB of pixels before it evicts the least recently used bitmaps.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public interface NetworkImageLoaderListener {
        void onNetworkImageLoadingCompleted(Bitmap bitmap);

        void onNetworkImageLoadingFailed();
    }

    private NetworkImageLoader() {
    }

    public static boolean hasImageUrlInCache(String url) {
        return cache.get(url) != null;
    }

    /**
     * Returns at once on a cache hit; otherwise downloads and decodes on the calling thread.
     */
    public static Bitmap getBitmapSync(String url) throws IOException {
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        // openConnection does not connect yet. getInputStream does, and it throws an IOException
        // on a connect failure, a timeout or an HTTP error status.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            InputStream inputStream = connection.getInputStream();
            // decodeStream yields null instead of throwing when the bytes are not a decodable
            // image.
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } finally {
            connection.disconnect();
        }
        if (bitmap == null) {
            throw new IOException("Not an image : " + url);
        }
        cache.put(url, bitmap);
        return bitmap;
    }

    /**
     * The listener is called on the UI thread.
     */
    public static void getBitmapAsync(final String url, final NetworkImageLoaderListener listener) {
        new AsyncTaskV2<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                try {
                    // Runs on a pool thread; any IOException becomes null, which onPostExecute
                    // reports as a failure.
                    return getBitmapSync(url);
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    listener.onNetworkImageLoadingFailed();
                } else {
                    listener.onNetworkImageLoadingCompleted(bitmap);
                }
            }

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the
                // listener hears neither callback.
                cancel(mayInterruptIfRunning);
            }
        }.executeOnPreferredExecutor();
    }
}
