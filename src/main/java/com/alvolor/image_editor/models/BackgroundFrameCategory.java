/*
 * Describes one downloadable category of background frames, built from server JSON, and manages
 * its local folder. The folder, named after the display name, holds icon.png, the downloaded
 * temp.zip and the extracted frame files, and every path method derives from getWorkingFolder.
 * downloadArchiveFromServerAndExtract saves the archive into that folder and, once the download
 * succeeds, unpacks it and deletes it. isDownloaded then checks the folder's entry count, and
 * getBackgroundFrames lazily lists the frame files found there as BackgroundFrame objects that
 * point back to this category.
 */
package com.alvolor.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundFrameCategory {
    /**
     * Expected count of frames in the archive, as reported by the server; isDownloaded uses it as
     * the threshold for a complete folder.
     */
    int numberOfItems;
    long id;
    String displayName;
    String thumbnailImageUrl;
    String archiveToDownloadUrl;
    int orderByIndex;
    long sizeOfArchiveFile;
    /**
     * Null until first listed from disk, then filled lazily.
     */
    ArrayList<BackgroundFrame> backgroundFrames;

    public String getDisplayName() {
        return displayName;
    }

    public String getArchiveToDownloadUrl() {
        return archiveToDownloadUrl;
    }

    public long getSizeOfArchiveFileInBytes() {
        return sizeOfArchiveFile;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    public BackgroundFrameCategory(long id, String displayName, int numberOfItems, int orderIndex, String thumbnailImageUrl, String archiveToDownloadUrl, long sizeOfArchiveFile) {
        this.id = id;
        this.displayName = displayName;
        this.numberOfItems = numberOfItems;
        this.orderByIndex = orderIndex;
        // Always prefixed with the server root, whatever the JSON holds.
        this.thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + thumbnailImageUrl;
        // The archive URL is prefixed only when it starts with a slash, so "/files/a.zip" becomes
        // the root plus that path, while any other value, such as a full URL, is kept unchanged.
        if(archiveToDownloadUrl.startsWith("/")) {
            this.archiveToDownloadUrl = FbbApi.ERP_TRIMMED_ROOT + archiveToDownloadUrl;
        } else {
            this.archiveToDownloadUrl = archiveToDownloadUrl;
        }

        this.sizeOfArchiveFile = sizeOfArchiveFile;
    }

    /**
     * Reads every field with the throwing getters, so a missing key or wrong type raises
     * JSONException; the archive size comes from the key sizeInBytes.
     */
    public static BackgroundFrameCategory from(JSONObject jsonObject) throws JSONException {
        return new BackgroundFrameCategory(
                jsonObject.getLong("id"),
                jsonObject.getString("displayName"),
                jsonObject.getInt("numberOfItems"),
                jsonObject.getInt("orderByIndex"),
                jsonObject.getString("thumbnailImageUrl"),
                jsonObject.getString("archiveToDownloadUrl"),
                jsonObject.getLong("sizeInBytes"));
    }

    public void createFilesAndFolders(Bitmap bitmapToSave) {
        // Creates the working folder even when no bitmap is given, so this call also just prepares
        // the folder.
        getWorkingFolder().mkdirs();

        FileOutputStream out = null;
        if(bitmapToSave != null) {
            try {
                File dest = getThumbnailImageFile();
                out = new FileOutputStream(dest.getAbsolutePath());
                // Writes the icon as lossless PNG to icon.png; a failure to open the file is only
                // printed, leaving no icon behind.
                bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isDownloaded() {
        // Counts every entry in the folder, icon.png and any leftover temp.zip included, against
        // numberOfItems; with numberOfItems 10, nine frames plus icon.png already give 10 and
        // return true.
        return getWorkingFolder().exists() && getWorkingFolder().list().length >= numberOfItems;
    }

    public File getWorkingFolder() {
        File backgroundFramesDir = FbbFileSystem.getBackgroundFramesDirectory();
        // Spaces in the display name become underscores, so "Summer Beach" maps to a folder named
        // Summer_Beach.
        return new File(backgroundFramesDir.getAbsolutePath(), displayName.replace(" ", "_"));
    }

    public File getThumbnailImageFile() {
        File backgroundFramesDir = getWorkingFolder();
        return new File(backgroundFramesDir.getAbsolutePath(), "icon.png");
    }

    public File getDownloadedArchiveFile() {
        File backgroundFramesDir = getWorkingFolder();
        return new File(backgroundFramesDir.getAbsolutePath(), "temp.zip");
    }

    public Bitmap getThumbnailSync(Context context) {
        Bitmap bitmap = null;
        // Uses the cached icon when present; otherwise fetches the thumbnail over the network on
        // the calling thread and caches it, so the first call for a category blocks on I/O.
        if (!getThumbnailImageFile().exists()) {
            try {
                bitmap = NetworkImageLoader.getBitmapSync(thumbnailImageUrl);
                log("getThumbnailSync : " + thumbnailImageUrl + " , " + bitmap);
                if(bitmap != null) {
                    createFilesAndFolders(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            log("Getting getThumbnailSync for " + getThumbnailImageFile().getAbsolutePath());
            // Cached icons are decoded at the loader's low thumbnail size, whereas a freshly
            // fetched bitmap is returned at the size it was downloaded.
            bitmap = FileIconLoader.getBitmapIcon(context, getThumbnailImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
        }
        return bitmap;
    }

    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {
        AsyncTaskV2<String, String, Bitmap> asyncTaskV2 = new AsyncTaskV2<String, String, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                return getThumbnailSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                // Always cancels with interruption allowed, ignoring the flag passed in.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Nothing is reported after cancellation; a null bitmap, from a failed fetch or
                // decode, reaches the listener as an error.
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

    public void loadBackgroundFramesFromDisk() {
        // Creates the list if needed but never clears it, so each call adds the folder's frames to
        // whatever the list already holds.
        if (backgroundFrames == null) {
            backgroundFrames = new ArrayList<>();
        }

        String[] mtmiFiles = getWorkingFolder().list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                // Keeps names containing .mtmi anywhere, not only as the extension.
                return s != null && s.contains(".mtmi");
            }
        });

        // File.list gives null when the folder does not exist, so this expects the category's
        // folder to be on disk.
        for (String filename : mtmiFiles) {
            BackgroundFrame backgroundFrame = new BackgroundFrame(filename, this);
            backgroundFrames.add(backgroundFrame);
        }
    }

    public ArrayList<BackgroundFrame> getBackgroundFrames() {
        // The first call fills the list from disk; later calls return the same list without
        // rescanning, so frames extracted afterwards do not appear.
        if (backgroundFrames == null) {
            backgroundFrames = new ArrayList<>();
            loadBackgroundFramesFromDisk();
        }
        return backgroundFrames;
    }

    public BackgroundFrame getBackgroundFrame(String filename) {
        if (backgroundFrames == null) {
            loadBackgroundFramesFromDisk();
        }

        BackgroundFrame toReturn = null;

        for (BackgroundFrame backgroundFrame : backgroundFrames) {
            // Matches the exact file name, extension included; returns null when no frame matches.
            if (backgroundFrame.getFile().getName().equals(filename)) {
                toReturn = backgroundFrame;
                break;
            }
        }
        return toReturn;
    }

    /**
     * Progress arrives while the download runs; a failed extraction is reported through the same
     * error callback as a failed download.
     */
    public interface DownloadAndExtractArchiveListener {
        void onDownloadAndExtractArchiveError(String message);

        void onDownloadAndExtractArchiveProgress(int progress);

        void onDownloadAndExtractArchiveSuccess();
    }

    public FbbApi.DownloadFileAsyncTask downloadArchiveFromServerAndExtract(final DownloadAndExtractArchiveListener listener) {
        // The folder must exist before the download writes temp.zip into it.
        getWorkingFolder().mkdirs();
        return FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
            @Override
            public void onBeforeStart() {
                log("onBeforeStart");
            }

            @Override
            public String getDownloadUrl() {
                log("getDownloadUrl" + getArchiveToDownloadUrl());
                return getArchiveToDownloadUrl();
            }

            @Override
            public String getFilePathToSave() {
                log("getFilePathToSave");
                return getDownloadedArchiveFile().getAbsolutePath();
            }

            @Override
            public int getFileLengthInBytes() {
                // The stored archive size is narrowed to int for the downloader.
                return (int) sizeOfArchiveFile;
            }

            @Override
            public void onDownloadProgress(int progress) {
                log("onDownloadProgress : " + progress);
                listener.onDownloadAndExtractArchiveProgress(progress);
            }

            @Override
            public void onDownloadSuccessful() {
                log("onDownloadSuccessful : ");
                // Success is reported only when extraction returned true.
                if (extractDownloadedArchiveFile()) {
                    listener.onDownloadAndExtractArchiveSuccess();
                } else {
                    listener.onDownloadAndExtractArchiveError("Could not extract downloaded archive");
                }
            }

            @Override
            public void onDownloadFailed(String errorMessage) {
                log("onDownloadFailed : " + errorMessage);
                listener.onDownloadAndExtractArchiveError(errorMessage);
            }

            @Override
            public void onDownloadAlways(String status) {
                log("onDownloadAlways : " + status);
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BackgroundFrameCategory) {
            // Equality depends only on id; comparing with null or any other type throws instead of
            // returning false.
            return ((BackgroundFrameCategory) o).id == (id);
        } else {
            log("BackgroundFrameCategory equals, this should not happen");
            throw new RuntimeException("BackgroundFrameCategory equals, this should not happen : " + this + ",, " + o);
        }
    }

    @Override
    public String toString() {
        return id + " --- " + displayName + " --  -- " + archiveToDownloadUrl + " ,, " + numberOfItems + " ,, " + sizeOfArchiveFile;
    }

    public static void log(String data) {
        FbbUtils.log("BackgroundFrameCategory", data);
    }

    public boolean extractDownloadedArchiveFile() {
        // Returns true only when the whole archive was read without an IOException; on failure
        // temp.zip is left in place.
        boolean isExtractionSuccessful = false;
        try {
            File backgroundFramesDir = getWorkingFolder();
            log("extractBackgroundFramesFromAssets : " + getDownloadedArchiveFile().getAbsolutePath());
            InputStream is = new FileInputStream(getDownloadedArchiveFile());
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            int size;
            // Entries are copied in 1 KB chunks.
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                String fullPath = backgroundFramesDir.getAbsolutePath();
                log("extracting Item : " + fullPath + File.separator + filename);

                // Everything except the category icon is stored with the editor asset extension
                if(!filename.equalsIgnoreCase("icon.png")) {
                    filename = FileIconLoader.changeFileExtensionToEditorAsset(filename);
                }

                File outFile = new File(fullPath + File.separator + filename);
                // Skip entries that would be written outside the working folder
                if (!outFile.getCanonicalPath().startsWith(backgroundFramesDir.getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(outFile);

                while ((size = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, size);
                }

                fout.close();
                zis.closeEntry();
            }
            zis.close();
            // The archive is deleted only after every entry is processed, so isDownloaded no
            // longer counts it.
            getDownloadedArchiveFile().delete();
            isExtractionSuccessful = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isExtractionSuccessful;
    }

    public long getId() {
        return id;
    }
}
