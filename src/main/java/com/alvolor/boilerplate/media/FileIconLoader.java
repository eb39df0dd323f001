/*
 * Turns image files into bitmaps scaled to fit a box, either through the static helpers or as a
 * task that decodes off the UI thread. The task reads the exif-rotation choice in onPreExecute,
 * then doInBackground checks the per-tag LruCache, decodes through getBitmapIcon, rotates if asked
 * and caches the result; onPostExecute passes it to the error or the complete callback. The tag
 * caches live in one static map that every loader shares, guarded by locking on that map, and
 * destroyCacheForTag drops one of them. The scaling helpers all fit sizes with the smaller of the
 * two box-to-source ratios.
 */
package com.alvolor.boilerplate.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.LruCache;

import com.alvolor.background_eraser.ExifUtils;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.image_editor.models.ExportedEditorImage;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Loads a downsampled bitmap of an image file in the background and hands it to a listener on
 * the UI thread; also holds the app's static bitmap helpers.
 */
public class FileIconLoader extends AsyncTaskV2<String, Void, Bitmap> {

    /** Extension of the editor's own asset files (clip arts, frames, patterns, watermarks). */
    private static final String EDITOR_ASSET_EXTENSION = ".mtmi";
    /**
     * Side of the square canvas that scaleBitmapToStickerSize centres bitmaps in.
     */
    private static final int STICKER_SIZE = 512;

    /** Box sizes to fit bitmaps into; compared by identity, so always use these instances. */
    public static final class THUMBNAIL_SIZE {
        /**
         * Some entries have equal dimensions, such as LOW and PX_200, yet are separate objects.
         */
        public static final Size LOW = new Size(200, 200);
        public static final Size MEDIUM = new Size(400, 400);
        public static final Size DEFAULT = new Size(512, 512);
        public static final Size GOOD = new Size(720, 720);
        public static final Size HIGH = new Size(1080, 1080);
        public static final Size VERY_HIGH = new Size(1600, 1600);
        public static final Size PX_200 = new Size(200, 200);
        public static final Size PX_300 = new Size(300, 300);
        public static final Size PX_384 = new Size(384, 384);
        public static final Size PX_400 = new Size(400, 400);
        public static final Size PX_512 = new Size(512, 512);
        public static final Size PX_768 = new Size(768, 768);
        public static final Size PX_1200 = new Size(1200, 1200);
    }

    public interface OnFileIconLoaderListener {
        void onFileIconLoadingComplete(Bitmap bitmap);

        void onFileIconLoadingError();
    }

    public interface OnFileIconLoaderWithExifRotateListener extends OnFileIconLoaderListener {
        boolean shallDoExifRotate();
    }

    /** Memory caches of the loaders started with a tag, one per tag. */
    private static final HashMap<String, LruCache<String, Bitmap>> cachesByTag = new HashMap<>();
    /**
     * Shared placeholders, null until initialize runs; getDefaultIconFromExtension calls it on
     * first use.
     */
    private static Bitmap defaultImageIcon;
    private static Bitmap defaultGifIcon;
    private static Bitmap defaultOtherIcon;

    private final Context context;
    private final File file;
    private final OnFileIconLoaderListener listener;
    private final boolean isImageFile;
    private final Size maxSize;
    /**
     * Set in onPreExecute and read in doInBackground; it is part of the cache key, so rotated and
     * unrotated results are cached apart.
     */
    private boolean shallDoExifRotate = false;

    public FileIconLoader(Context context, File file, OnFileIconLoaderListener listener) {
        this(context, file, listener, true, THUMBNAIL_SIZE.DEFAULT);
    }

    public FileIconLoader(Context context, File file, OnFileIconLoaderListener listener, boolean isImageFile, Size maxSize) {
        // The application context is kept, so a loader still running does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.file = file;
        this.listener = listener;
        this.isImageFile = isImageFile;
        this.maxSize = maxSize;
    }

    /**
     * Makes the placeholder icons: a solid square per kind of file.
     */
    public static void initialize(Context context) {
        defaultImageIcon = createSolidIcon(Color.rgb(158, 158, 158));
        defaultGifIcon = createSolidIcon(Color.rgb(121, 134, 203));
        defaultOtherIcon = createSolidIcon(Color.rgb(97, 97, 97));
    }

    private static Bitmap createSolidIcon(int color) {
        Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        return icon;
    }

    // region Task

    @Override
    protected void onPreExecute() {
        // Asked on the UI thread, because the answer may depend on the listener's views.
        if (listener instanceof OnFileIconLoaderWithExifRotateListener) {
            shallDoExifRotate = ((OnFileIconLoaderWithExifRotateListener) listener).shallDoExifRotate();
        }
    }

    @Override
    protected Bitmap doInBackground(String... tags) {
        // Without a tag no cache is used and every run decodes the file.
        String tag = tags.length > 0 ? tags[0] : null;
        // Path, box and rotation flag together form the key, so one file loaded at two box sizes
        // takes two entries.
        String cacheKey = file.getAbsolutePath() + "@" + maxSize + "@" + shallDoExifRotate;
        LruCache<String, Bitmap> cache = null;
        if (tag != null) {
            // Lookup and creation happen under one lock, so parallel tasks with the same tag end
            // up sharing one cache instead of each making its own.
            synchronized (cachesByTag) {
                cache = cachesByTag.get(tag);
                if (cache == null) {
                    // Budget in bytes, through sizeOf: one sixteenth of the heap limit per tag, so
                    // a 256 MB limit gives 16 MB per cache.
                    cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
                        @Override
                        protected int sizeOf(String key, Bitmap value) {
                            return value.getByteCount();
                        }
                    };
                    cachesByTag.put(tag, cache);
                }
            }
            // The map's lock is released here; the LruCache does its own locking for get and put.
            Bitmap cached = cache.get(cacheKey);
            if (cached != null) {
                return cached;
            }
        }
        Bitmap bitmap = getBitmapIcon(context, file, isImageFile, maxSize);
        // Rotation runs only on a successful decode, and the rotated copy replaces the decoded
        // bitmap.
        if (bitmap != null && shallDoExifRotate) {
            int rotation = ExifUtils.getExifRotation(file.getAbsolutePath());
            if (rotation != 0) {
                bitmap = rotateBitmap(bitmap, rotation);
            }
        }
        // The final, rotated bitmap is cached, so a hit skips both the decode and the rotation.
        if (bitmap != null && cache != null) {
            cache.put(cacheKey, bitmap);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task reports nothing, neither an error nor a bitmap.
        if (isCancelled()) {
            return;
        }
        if (bitmap == null) {
            listener.onFileIconLoadingError();
        } else {
            listener.onFileIconLoadingComplete(bitmap);
        }
    }

    @Override
    protected Executor getPreferredExecutor() {
        // Loads run in parallel, which is why the shared cache map needs its lock.
        return EXECUTORS.PARALLEL;
    }

    @Override
    public void cancelAsyncTask(boolean mayInterruptIfRunning) {
        cancel(mayInterruptIfRunning);
    }

    /**
     * Removed under the lock and evicted outside it; a later task with this tag starts with an
     * empty cache.
     */
    public static void destroyCacheForTag(String tag) {
        LruCache<String, Bitmap> cache;
        synchronized (cachesByTag) {
            cache = cachesByTag.remove(tag);
        }
        if (cache != null) {
            cache.evictAll();
        }
    }

    // endregion

    // region Decoding

    /**
     * Decodes the file downsampled to fit maxSize; null if it is not a decodable image.
     */
    public static Bitmap getBitmapIcon(Context context, File file, boolean isImageFile, Size maxSize) {
        try {
            // Null for a file marked not an image, a missing file or a directory.
            if (!isImageFile || file == null || !file.isFile()) {
                return null;
            }
            // First pass reads only the dimensions without allocating pixels; a non-positive size
            // means the file cannot be decoded.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            if (maxSize != null) {
                // The sample size doubles while halving once more would still cover the box both
                // ways. Example: 4000x3000 into 720x720 goes 1 to 2 to 4 and stops, since 500 is
                // below 720, so it decodes at 1000x750.
                while (bounds.outWidth / (options.inSampleSize * 2) >= maxSize.getWidth()
                        && bounds.outHeight / (options.inSampleSize * 2) >= maxSize.getHeight()) {
                    options.inSampleSize *= 2;
                }
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // A decode that already fits is returned as it is, so this path never scales small
            // images up; only larger ones are resized, 1000x750 becoming 720x540 in the example
            // above.
            if (bitmap == null || maxSize == null || (bitmap.getWidth() <= maxSize.getWidth() && bitmap.getHeight() <= maxSize.getHeight())) {
                return bitmap;
            }
            return resizeBitmapToPreferredSize(bitmap, maxSize);
        } catch (OutOfMemoryError e) {
            FbbUtils.logError("FileIconLoader", "Out of memory decoding " + file);
            return null;
        }
    }

    /** Full size. */
    public static Bitmap getBitmapIcon(Context context, File file, boolean isImageFile) {
        return getBitmapIcon(context, file, isImageFile, null);
    }

    public static Bitmap getBitmapIcon(Context context, ExportedEditorImage exportedEditorImage) {
        return getBitmapIcon(context, exportedEditorImage, THUMBNAIL_SIZE.GOOD);
    }

    public static Bitmap getBitmapIcon(Context context, ExportedEditorImage exportedEditorImage, Size maxSize) {
        return getBitmapIcon(context, exportedEditorImage.getOriginalImageFile(), true, maxSize);
    }

    public static Bitmap getThumbnailForImageUsingThumbnailUtilsWithFullSize(File file) {
        // A null context is accepted because getBitmapIcon never reads it.
        return getBitmapIcon(null, file, true, null);
    }

    /** Bounds only; null if the file is not an image. */
    public static Size getSizeOfImageFile(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // Same bounds-only read as in getBitmapIcon, with the same test for a decodable image.
        return bounds.outWidth > 0 && bounds.outHeight > 0 ? new Size(bounds.outWidth, bounds.outHeight) : null;
    }

    /** Placeholder by file type, for files that have no thumbnail (yet). */
    public static Bitmap getDefaultIconFromExtension(Context context, File file) {
        if (defaultImageIcon == null) {
            initialize(context);
        }
        String path = file.getAbsolutePath();
        if (isGifFile(path)) {
            return defaultGifIcon;
        }
        // Lowercasing with a fixed locale keeps the match the same on every device locale;
        // "photo.JPEG" gets the image icon, "notes.txt" the other icon.
        return path.toLowerCase(Locale.ENGLISH).matches(".*\\.(jpe?g|png|webp|bmp)$") ? defaultImageIcon : defaultOtherIcon;
    }

    public static boolean isGifFile(String path) {
        return path.toLowerCase(Locale.ENGLISH).endsWith(".gif");
    }

    public static boolean isWebpFile(String path) {
        return path.toLowerCase(Locale.ENGLISH).endsWith(".webp");
    }

    /**
     * "3_17.jpg" gives "3_17.mtmi".
     */
    public static String changeFileExtensionToEditorAsset(String fileName) {
        return FbbUtils.getFileNameWithoutExtension(fileName) + EDITOR_ASSET_EXTENSION;
    }

    // endregion

    // region Scaling

    public static double getScaleFactorForDesiredSize(int width, int height, Size desiredSize) {
        // Taking the smaller ratio makes both sides fit: 400x200 into 1000x1000 gives min(2.5, 5)
        // = 2.5.
        return Math.min((double) desiredSize.getWidth() / width, (double) desiredSize.getHeight() / height);
    }

    /** The largest size of the source's aspect ratio that fits in the box. */
    public static Size getScaledSizeForBitmap(Size source, Size box) {
        double factor = getScaleFactorForDesiredSize(source.getWidth(), source.getHeight(), box);
        // Each side is rounded and kept at least 1, so 10000x1 into 200x200 becomes 200x1 rather
        // than 200x0.
        return new Size(Math.max(1, Math.round(source.getWidth() * factor)), Math.max(1, Math.round(source.getHeight() * factor)));
    }

    public static Size getScaledSizeForBitmap(Bitmap bitmap, Size box) {
        return getScaledSizeForBitmap(Size.from(bitmap), box);
    }

    /** Fits the bitmap in the size, keeping its aspect ratio; small bitmaps are scaled up. */
    public static Bitmap resizeBitmapToPreferredSize(Bitmap bitmap, Size size) {
        if (bitmap == null) {
            return null;
        }
        Size newSize = getScaledSizeForBitmap(bitmap, size);
        // Filtering is on, for smoother results when shrinking or enlarging.
        return Bitmap.createScaledBitmap(bitmap, newSize.getWidth(), newSize.getHeight(), true);
    }

    /** Fits the bitmap in a transparent 512x512 canvas, centred, as WhatsApp stickers need. */
    public static Bitmap scaleBitmapToStickerSize(Bitmap bitmap) {
        Bitmap sticker = Bitmap.createBitmap(STICKER_SIZE, STICKER_SIZE, Bitmap.Config.ARGB_8888);
        Bitmap scaled = resizeBitmapToPreferredSize(bitmap, new Size(STICKER_SIZE, STICKER_SIZE));
        // The scaled bitmap is offset by half the space left over, so a 512x256 result is drawn
        // 128 pixels down.
        new Canvas(sticker).drawBitmap(scaled, (STICKER_SIZE - scaled.getWidth()) / 2f, (STICKER_SIZE - scaled.getHeight()) / 2f, new Paint(Paint.FILTER_BITMAP_FLAG));
        return sticker;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        // createBitmap with the rotation matrix gives an output sized to the rotated bounds, so a
        // 90 degree turn swaps width and height.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // endregion
}
