/*
 * Manages a fixed set of app folders under one root on shared external storage and creates them on
 * demand. initialize checks the list at startup, creates any missing folders on a background
 * thread and reports back on the UI thread. Every getter also calls mkdirs, so callers get a
 * folder that exists as far as the file system allowed. The rest copies, deletes and scans file
 * trees, and unpacks bundled asset folders into the matching app folders. It also caches
 * thumbnails of exported images in the app's private cache, keyed so that a modified image misses
 * its old thumbnail.
 */
package com.alvolor.boilerplate.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.image_editor.models.ExportedEditorImage;
import com.alvolor.image_editor.utils.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The app's folders on external storage, and the file operations done on them.
 */
public class FbbFileSystem {

    /**
     * Lives on shared external storage, so creating folders depends on the storage permission and
     * on the storage being mounted.
     */
    private static final File ROOT = new File(Environment.getExternalStorageDirectory(), "StickerMaker");

    /** Same folder as getBackgroundPatternsDirectory(). */
    public static final File BACKGROUND_PATTERNS = new File(ROOT, "BackgroundPatterns");

    public interface InitializeFileSystemListener {
        void onStartAsyncTasks();

        void onInitializeComplete(boolean areCreationProcessExecuted, boolean areAllPermissionsGranted);
    }

    private FbbFileSystem() {
    }

    /** Every folder of the app below ROOT. */
    private static final String[] DIRECTORY_NAMES = {"ExportedImages", "DraftWorks", "StickerPacks", "Saved_Memes",
            "TaggedImages", "CustomFonts", "Local_Fonts", "EditorAssets", "BackgroundFrames", "ClipArts", "Templates",
            BACKGROUND_PATTERNS.getName(), "Watermarks", "ErpUpdates"};

    /**
     * Reports at once when every folder exists; otherwise creates them off the UI thread and
     * reports on the UI thread afterwards.
     */
    public static void initialize(final Activity activity, final InitializeFileSystemListener listener) {
        // Read before any work, so the quick path and the background path report the same value.
        final boolean areAllPermissionsGranted = FbbApplication.arePermissionsAlreadyGranted(activity);
        boolean isCreationRequired = false;
        // Any one missing folder is enough to run the whole creation pass.
        for (String name : DIRECTORY_NAMES) {
            if (!new File(ROOT, name).isDirectory()) {
                isCreationRequired = true;
            }
        }
        if (!isCreationRequired) {
            // false tells the listener that no creation ran.
            listener.onInitializeComplete(false, areAllPermissionsGranted);
            return;
        }
        // Called on the caller's thread before the worker starts, so the listener hears of the
        // work before it completes.
        listener.onStartAsyncTasks();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String name : DIRECTORY_NAMES) {
                    // getDirectory makes the folder; the isDirectory check afterwards only logs
                    // folders that still do not exist.
                    if (!getDirectory(name).isDirectory()) {
                        FbbUtils.logError("FbbFileSystem", "Could not create " + name);
                    }
                }
                // Hops back to the activity's UI thread so the listener can touch views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // true is reported even when some folders failed; those failures appear
                        // only in the log.
                        listener.onInitializeComplete(true, areAllPermissionsGranted);
                    }
                });
            }
        }).start();
    }

    // region Directories

    public static File getRootDirectory() {
        // mkdirs does nothing for an existing folder, and the root is returned whether or not
        // creation succeeded.
        ROOT.mkdirs();
        return ROOT;
    }

    /**
     * Shared by the named getters. The mkdirs result is not checked, so a caller that needs
     * certainty must test isDirectory itself.
     */
    private static File getDirectory(String name) {
        File directory = new File(ROOT, name);
        directory.mkdirs();
        return directory;
    }

    public static File getExportedImagesDirectory() {
        return getDirectory("ExportedImages");
    }

    public static File getDraftWorksDirectory() {
        return getDirectory("DraftWorks");
    }

    public static File getStickerPacksDirectory() {
        return getDirectory("StickerPacks");
    }

    public static File getSavedMemeImagesDirectory() {
        return getDirectory("Saved_Memes");
    }

    public static File getTaggedImagesDirectory() {
        return getDirectory("TaggedImages");
    }

    public static File getCustomFontsDirectory() {
        return getDirectory("CustomFonts");
    }

    /** Shown to the user, who may put fonts of their own in it. */
    public static File getLocalFontsDirectory() {
        return getDirectory("Local_Fonts");
    }

    public static File getEditorAssetsDirectory() {
        return getDirectory("EditorAssets");
    }

    public static File getBackgroundFramesDirectory() {
        return getDirectory("BackgroundFrames");
    }

    public static File getClipArtsDirectory() {
        return getDirectory("ClipArts");
    }

    public static File getTemplatesDirectory() {
        return getDirectory("Templates");
    }

    public static File getBackgroundPatternsDirectory() {
        // Uses the shared constant, so this folder and its entry in DIRECTORY_NAMES cannot drift
        // apart.
        BACKGROUND_PATTERNS.mkdirs();
        return BACKGROUND_PATTERNS;
    }

    public static File getWatermarksDirectory() {
        return getDirectory("Watermarks");
    }

    public static File getErpUpdatesDirectory() {
        return getDirectory("ErpUpdates");
    }

    public static File getCacheDirectoryForFiles(Context context) {
        // Sits in the app's private cache, which needs no storage permission and which the system
        // may clear.
        File directory = new File(context.getCacheDir(), "files");
        directory.mkdirs();
        return directory;
    }

    /** The first of the current and the legacy WhatsApp media folders that exists, else the legacy one. */
    private static File getFirstExisting(String currentPath, String legacyPath) {
        File storage = Environment.getExternalStorageDirectory();
        File current = new File(storage, currentPath);
        // The legacy folder is returned even when it does not exist either, so callers must check
        // existence.
        return current.exists() ? current : new File(storage, legacyPath);
    }

    public static File getWhatsAppDirectory(Context context) {
        return getFirstExisting("Android/media/com.whatsapp/WhatsApp", "WhatsApp");
    }

    public static File getWhatsAppBusinessDirectory(Context context) {
        return getFirstExisting("Android/media/com.whatsapp.w4b/WhatsApp Business", "WhatsApp Business");
    }

    public static File getWhatsAppStickersDirectory(Context context) {
        // Built on whichever media root the getter above chose; this folder itself may not exist.
        return new File(getWhatsAppDirectory(context), "Media/WhatsApp Stickers");
    }

    public static File getWhatsAppBusinessStickersDirectory(Context context) {
        return new File(getWhatsAppBusinessDirectory(context), "Media/WhatsApp Business Stickers");
    }

    // endregion

    // region File operations

    /**
     * Adds every file below dir whose extension is the given one (any case).
     */
    public static void loadFilesRecursive(File dir, ArrayList<ImageInfo> out, String extension) {
        // listFiles returns null when dir is not a directory or cannot be read; such a branch is
        // skipped without notice.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                loadFilesRecursive(file, out, extension);
            } else if (FbbUtils.getFileExtension(file).equalsIgnoreCase(extension)) {
                out.add(new ImageInfo(file.getAbsolutePath(), file.lastModified()));
            }
        }
    }

    /**
     * Deletes everything inside f; f itself only when deleteRootToo.
     */
    public static void deleteRecursive(File f, boolean deleteRootToo) {
        // Children go first because File.delete cannot remove a non-empty folder. For a plain file
        // listFiles is null, and only the root step applies.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child, true);
            }
        }
        if (deleteRootToo) {
            // The return value is ignored, so a file that cannot be deleted stays without notice.
            f.delete();
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        destination.getParentFile().mkdirs();
        // copyStream closes both streams when it finishes or fails.
        FbbUtils.copyStream(new FileInputStream(source), new FileOutputStream(destination));
    }

    public static void copyDirectory(File source, File destination) throws IOException {
        // A non-directory source, including one passed at the top level, is copied as a single
        // file.
        if (!source.isDirectory()) {
            copyFile(source, destination);
            return;
        }
        destination.mkdirs();
        // list gives names only, so each child path is rebuilt under both the source and the
        // destination.
        String[] children = source.list();
        if (children != null) {
            for (String child : children) {
                copyDirectory(new File(source, child), new File(destination, child));
            }
        }
    }

    // endregion

    // region Bundled assets

    public static void extractBackgroundFramesFromAssets(Context context) {
        extractAssetFolder(context, "editor/backgroundFrames", getBackgroundFramesDirectory());
    }

    public static void extractClipArtsFromAssets(Context context) {
        extractAssetFolder(context, "editor/clipArts", getClipArtsDirectory());
    }

    /**
     * Also records the extraction under the keys that PatternsManager and
     * SelectBackgroundPatternFragment check before extracting again.
     */
    public static void extractBackgroundPatternsFromAssets(Context context) {
        extractAssetFolder(context, "editor/patterns", getBackgroundPatternsDirectory());
        // Two separate flags, each read by a different consumer, are both set after every
        // extraction.
        FbbUtils.saveToSharedPreferences(context, "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER", true);
        FbbUtils.saveToSharedPreferences(context, "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_UPDATE", true);
    }

    /**
     * Copies the asset folder's tree, except its configuration.json, into the directory. As with
     * downloaded archives, every file but icon.png gets the editor asset extension.
     */
    private static void extractAssetFolder(Context context, String assetPath, File directory) {
        try {
            // AssetManager.list gives the entries of a folder and an empty array for a file.
            String[] children = context.getAssets().list(assetPath);
            if (children == null) {
                return;
            }
            directory.mkdirs();
            for (String child : children) {
                String childAssetPath = assetPath + "/" + child;
                String[] grandChildren = context.getAssets().list(childAssetPath);
                // An asset path that lists nothing is treated as a file; that is how files are
                // told apart from folders here.
                if (grandChildren != null && grandChildren.length > 0) {
                    extractAssetFolder(context, childAssetPath, new File(directory, child));
                } else if (!child.equals("configuration.json")) {
                    // Some asset managers list a nested file as "folder/file" from the top folder.
                    File target = new File(directory, child);
                    // mkdirs covers the nested form described above, where the parent is a
                    // sub-folder of directory.
                    target.getParentFile().mkdirs();
                    String targetName = target.getName().equals("icon.png") ? target.getName() : FileIconLoader.changeFileExtensionToEditorAsset(target.getName());
                    // Overwrites any file of the same name; copyStream closes both streams.
                    FbbUtils.copyStream(context.getAssets().open(childAssetPath), new FileOutputStream(new File(target.getParentFile(), targetName)));
                }
            }
        } catch (IOException e) {
            // An I/O failure ends this level's loop, so the remaining siblings are not copied. A
            // failure inside a nested call is caught there, and this level goes on.
            ExceptionManager.processCaughtException(context, e, "extractAssetFolder " + assetPath);
        }
    }

    // endregion

    // region Thumbnail cache of exported images

    /**
     * The name holds the image's modification time, so an edited sticker misses the old
     * thumbnail.
     */
    private static File getThumbnailCacheFile(Context context, ExportedEditorImage exportedEditorImage) {
        // For example, id 42 with a modification time of 1234 gives "thumb_42_1234.png".
        // Thumbnails of older versions stay in the cache folder until it is cleared.
        return new File(getCacheDirectoryForFiles(context), "thumb_" + exportedEditorImage.getUniqueId() + "_"
                + exportedEditorImage.getOriginalImageFile().lastModified() + ".png");
    }

    public static Bitmap getThumbnailOfExportedEditorImageFromCache(Context context, ExportedEditorImage exportedEditorImage) {
        File file = getThumbnailCacheFile(context, exportedEditorImage);
        // Returns null both when no file exists and when decoding fails.
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public static void saveExportedEditorImageThumbnailToCache(Context context, ExportedEditorImage exportedEditorImage, Bitmap bitmap) {
        // For PNG the quality argument is ignored, since the format is lossless.
        FbbUtils.saveBitmapToFile(getThumbnailCacheFile(context, exportedEditorImage), bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    // endregion
}
