/*
 * Describes one downloadable template category and manages its local copy under the templates
 * directory. It is built from server JSON, which also supplies its one clip-art and one
 * background-frame dependency. The local folder is named from the display name and holds icon.png,
 * configuration.json and the extracted assets. Thumbnails are fetched once and then read from
 * disk. A download writes temp.zip into the folder, and the success callback extracts it.
 * Templates are read lazily from configuration.json, so they only appear after extraction has
 * produced that file.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateCategory {

    /**
     * Callbacks for downloadArchiveFromServerAndExtract: any number of progress calls, then a
     * success call or an error call, where the error may come from the download or from
     * extraction.
     */
    public interface DownloadAndExtractArchiveListener {
        public void onDownloadAndExtractArchiveProgress(int progress);
        public void onDownloadAndExtractArchiveError(String errorMessage);
        public void onDownloadAndExtractArchiveSuccess();
    }

    /**
     * The only field compared by equals.
     */
    long id;
    String displayName;
    boolean isInstantTemplate = false;
    String archiveToDownloadUrl;
    /**
     * Filled from the JSON key "sizeInBytes" and also handed to the downloader as the expected
     * file length.
     */
    long sizeOfArchiveFile;
    int orderByIndex;
    String thumbnailImageUrl;
    /**
     * The minimum number of entries the working folder must hold for isDownloaded to report true.
     */
    int numberOfItems;
    ClipArtCategory clipArtCategory;
    BackgroundFrameCategory backgroundFrameCategory;
    /**
     * Stays null until the first getTemplates, getTemplate or loadTemplatesFromDisk call; later
     * calls reuse the list instead of reading the disk again.
     */
    ArrayList<Template> templates;
    ArrayList<TaggedImage> taggedImages;

    public TemplateCategory(long id,
                            String displayName,
                            boolean isInstantTemplate,
                            int numberOfItems,
                            int orderByIndex,
                            String thumbnailImageUrl,
                            String archiveToDownloadUrl,
                            long sizeOfArchiveFile,
                            ClipArtCategory clipArtCategory,
                            BackgroundFrameCategory backgroundFrameCategory,
                            ArrayList<TaggedImage> taggedImages) {
        this.id = id;
        this.displayName = displayName;
        this.isInstantTemplate = isInstantTemplate;
        this.numberOfItems = numberOfItems;
        this.orderByIndex = orderByIndex;
        // The thumbnail path is always prefixed with the server root, so the JSON value is
        // expected to be a relative path.
        this.thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + thumbnailImageUrl;
        // Only a value starting with "/" is treated as a server-relative path and prefixed;
        // "/files/a.zip" becomes the root plus "/files/a.zip", while a full URL is kept unchanged.
        if (archiveToDownloadUrl.startsWith("/")) {
            this.archiveToDownloadUrl = FbbApi.ERP_TRIMMED_ROOT + archiveToDownloadUrl;
        } else {
            this.archiveToDownloadUrl = archiveToDownloadUrl;
        }
        this.sizeOfArchiveFile = sizeOfArchiveFile;
        this.clipArtCategory = clipArtCategory;
        this.backgroundFrameCategory = backgroundFrameCategory;
        this.taggedImages = taggedImages;
    }

    public boolean isInstantTemplate() {
        return this.isInstantTemplate;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getArchiveToDownloadUrl() {
        return this.archiveToDownloadUrl;
    }

    public long getSizeOfArchiveFileInBytes() {
        return this.sizeOfArchiveFile;
    }

    /**
     * Adds each dependency only while it is not yet on disk; e.g. archive 1000, background frames
     * not downloaded at 500, clip art already downloaded at 300 gives 1500.
     */
    public long getSizeOfArchiveFilePlusDependenciesInBytes() {
        long _total = this.sizeOfArchiveFile;
        if (!this.backgroundFrameCategory.isDownloaded()) {
            _total += this.backgroundFrameCategory.getSizeOfArchiveFileInBytes();
        }
        if (!this.clipArtCategory.isDownloaded()) {
            _total += this.clipArtCategory.getSizeOfArchiveFileInBytes();
        }
        return _total;
    }

    public int getNumberOfItems() {
        return this.numberOfItems;
    }

    public ClipArtCategory getClipArtCategory() {
        return this.clipArtCategory;
    }

    public BackgroundFrameCategory getBackgroundFrameCategory() {
        return this.backgroundFrameCategory;
    }

    public ArrayList<TaggedImage> getTaggedImages() {
        return taggedImages;
    }

    public static TemplateCategory from(JSONObject jsonObject) throws JSONException {

        // Only the first element of each dependency array is used; an empty or missing array
        // throws JSONException and the whole category fails to parse.
        JSONObject clipArtJson = jsonObject.getJSONArray("clipArtCategories").getJSONObject(0);
        ClipArtCategory clipArtCategory = ClipArtCategory.from(clipArtJson);

        JSONObject bgFJson = jsonObject.getJSONArray("backgroundFrameCategories").getJSONObject(0);
        BackgroundFrameCategory backgroundFrameCategory = BackgroundFrameCategory.from(bgFJson);

        ArrayList<TaggedImage> taggedImages = new ArrayList<>();
        // A missing or null "taggedImages" key leaves the list empty rather than failing.
        if ((jsonObject.has("taggedImages")) && (!jsonObject.isNull("taggedImages"))) {
            JSONArray taggedImagesArr = jsonObject.getJSONArray("taggedImages");
            for (int i=0; i<taggedImagesArr.length(); i++) {
                try {
                    TaggedImage image = TaggedImage.from(taggedImagesArr.getJSONObject(i));
                    taggedImages.add(image);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed tagged image is skipped instead of failing the whole category
                }
            }
        }

        TemplateCategory _object = new TemplateCategory(
                jsonObject.getLong("id"),
                jsonObject.getString("displayName"),
                jsonObject.optBoolean("isInstantTemplate", false),
                jsonObject.getInt("numberOfItems"),
                jsonObject.getInt("orderByIndex"),
                jsonObject.getString("thumbnailImageUrl"),
                jsonObject.getString("archiveToDownloadUrl"),
                jsonObject.getLong("sizeInBytes"),
                clipArtCategory, backgroundFrameCategory,
                taggedImages);

        return _object;
    }

    /**
     * Creates the working folder and, when a bitmap is given, saves it as icon.png; a failure to
     * open the file is only printed, so callers get no signal that the icon was not written.
     */
    public void createFilesAndFolders(Bitmap thumbnailImage) {
        FileOutputStream fOut = null;
        try {
            getWorkingFolder().mkdirs();
            if (thumbnailImage != null) {
                File imageFile = getThumbnailImageFile();
                OutputStream fos = new FileOutputStream(imageFile.getAbsolutePath());
                fOut = (FileOutputStream) fos;
                thumbnailImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isDownloaded() {
        // The entry count includes icon.png and configuration.json as well as assets, so with
        // numberOfItems 5 a folder holding 4 entries reports false and one holding 5 or more
        // reports true.
        if ((!getWorkingFolder().exists()) || (getWorkingFolder().list().length < this.numberOfItems)) {
            return false;
        } else {
            return true;
        }
    }

    public File getWorkingFolder() {
        File directory = FbbFileSystem.getTemplatesDirectory();
        // Spaces in the display name become underscores, so "Summer Party" maps to "Summer_Party";
        // names that differ only by space versus underscore share a folder.
        File file = new File(directory.getAbsolutePath(), this.displayName.replace(" ", "_"));
        return file;
    }

    public File getThumbnailImageFile() {
        File directory = getWorkingFolder();
        File file = new File(directory.getAbsolutePath(), "icon.png");
        return file;
    }

    public File getConfigurationFile() {
        File directory = getWorkingFolder();
        File file = new File(directory.getAbsolutePath(), "configuration.json");
        return file;
    }

    public File getDownloadedArchiveFile() {
        File directory = getWorkingFolder();
        // Download target for the archive; extractDownloadedArchiveFile reads it and deletes it
        // after a full extraction.
        File file = new File(directory.getAbsolutePath(), "temp.zip");
        return file;
    }

    /**
     * The first call downloads the image and caches it as icon.png, returning the downloaded
     * bitmap itself; later calls decode the cached file at the low thumbnail size, and a failed
     * download returns null.
     */
    public Bitmap getThumbnailSync(Context context) {
        Bitmap bitmap = null;
        if (!getThumbnailImageFile().exists()) {
            try {
                bitmap = NetworkImageLoader.getBitmapSync(thumbnailImageUrl);
                if (bitmap != null) {
                    createFilesAndFolders(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            bitmap = FileIconLoader.getBitmapIcon(context, getThumbnailImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
        }
        return bitmap;
    }

    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener) {

        // Runs getThumbnailSync on the thread-pool executor so the network or disk work stays off
        // the caller's thread.
        AsyncTaskV2<String, String, Bitmap> getImageTask = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                // Always requests interruption, whatever value the caller passes.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A cancelled task never calls the listener; otherwise a null bitmap is reported
                // as a loading error.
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

    /**
     * Reuses or clears the existing list, so a reload replaces the templates instead of appending
     * duplicates.
     */
    public void loadTemplatesFromDisk() {
        if (this.templates == null) {
            this.templates = new ArrayList<>();
        } else {
            this.templates.clear();
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(FbbUtils.getJsonFromFile(getConfigurationFile()));
            JSONArray names = jsonObject.names();
            // configuration.json is one object whose keys are template file names, each mapped to
            // that template's JSON, and each Template keeps a reference back to this category.
            for (int i=0; i<names.length(); i++) {
                String fileName = names.getString(i);
                JSONObject templateJson = jsonObject.getJSONObject(fileName);
                Template template = new Template(fileName, templateJson, this);
                this.templates.add(template);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is created once; when the category was not yet downloaded it stays empty, and later
     * calls do not re-check the disk, so loadTemplatesFromDisk must be called to pick up a
     * finished download.
     */
    public ArrayList<Template> getTemplates() {
        if (this.templates == null) {
            this.templates = new ArrayList<>();
            if (isDownloaded()) {
                loadTemplatesFromDisk();
            }
        }
        return this.templates;
    }

    /**
     * Unlike getTemplates this reads the disk without checking isDownloaded; it returns the first
     * template whose file name matches exactly, or null.
     */
    public Template getTemplate(String filename) {
        if (this.templates == null) {
            loadTemplatesFromDisk();
        }

        Template toReturn = null;
        for (Template _item : this.templates) {
            if (_item.getFilename().equals(filename)) {
                toReturn = _item;
                break;
            }
        }
        return toReturn;
    }

    @Override
    public boolean equals(Object obj) {
        // Any argument that is not a TemplateCategory, null included, makes this throw instead of
        // returning false; two categories are equal when their ids match.
        if (obj instanceof TemplateCategory) {} else {
            log("TemplateCategory equals, this should not happen");
            throw new RuntimeException("TemplateCategory equals, this should not happen : " + this + ",, " + obj);
        }
        boolean equals = ((TemplateCategory) obj).id == (this.id);
        return equals;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.id + " --- ");
        sb.append(this.displayName + " -- ");
        sb.append(" -- " + this.archiveToDownloadUrl + " ,, ");
        sb.append(this.numberOfItems + " ,, ");
        sb.append(this.sizeOfArchiveFile);
        return sb.toString();
    }

    /**
     * Progress and errors are forwarded to the listener; on success the archive is extracted
     * before the listener's success call, and the error call is made instead if extraction fails.
     */
    public FbbApi.DownloadFileAsyncTask downloadArchiveFromServerAndExtract(final DownloadAndExtractArchiveListener listener) {
        // The folder must exist before the downloader opens temp.zip inside it.
        getWorkingFolder().mkdirs();
        FbbApi.DownloadFileAsyncTask task = FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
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
            public void onDownloadProgress(int progress) {
                log("onDownloadProgress : " + progress);
                listener.onDownloadAndExtractArchiveProgress(progress);
            }

            @Override
            public void onDownloadSuccessful() {
                log("onDownloadSuccessful : ");
                // Extract the file
                if (extractDownloadedArchiveFile()) {
                    listener.onDownloadAndExtractArchiveSuccess();
                } else {
                    listener.onDownloadAndExtractArchiveError("Failed to extract archive");
                }
            }

            @Override
            public int getFileLengthInBytes() {
                return (int) sizeOfArchiveFile;
            }

            @Override
            public void onDownloadFailed(String errorMessage) {
                log("onDownloadFailed : " + errorMessage);
                listener.onDownloadAndExtractArchiveError(errorMessage);
            }

            @Override
            public void onDownloadAlways(String message) {
                log("onDownloadAlways : " + message);
            }
        });
        return task;
    }

    public static void log(String data) {
        FbbUtils.log("TemplateCategory", data);
    }

    /**
     * Returns true only when every entry was processed and temp.zip removed; any IOException
     * returns false and leaves temp.zip in place.
     */
    public boolean extractDownloadedArchiveFile() {
        boolean toReturn = false;
        try {
            boolean success = false;
            File directory = getWorkingFolder();
            log("extractTemplatesFromZip : " + getDownloadedArchiveFile().getAbsolutePath());
            InputStream is = new FileInputStream(getDownloadedArchiveFile());
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                log("extracting Item : " + directory.getAbsolutePath() + File.separator + filename);
                // Any entry whose name contains icon.png or configuration.json keeps its name,
                // nested paths included, because the icon and template lookups use those exact
                // names; every other entry is renamed to the editor asset extension.
                if (filename.contains("icon.png")
                        || filename.contains("configuration.json")) {
                    log(" ,,,,, not changing name : " +
                            directory.getAbsolutePath() + File.separator + filename);
                } else {
                    filename = FileIconLoader.changeFileExtensionToEditorAsset(filename);
                    log("extracting Item by changing name : " + directory.getAbsolutePath() + File.separator + filename);
                }
                // Skip entries that would resolve outside the working folder
                File outFile = new File(directory.getAbsolutePath() + File.separator + filename);
                // For example, an entry named "../x.png" resolves to the templates directory
                // itself, fails this prefix test and is not written.
                if (!outFile.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(directory.getAbsolutePath() + File.separator + filename);
                // Write to the file
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                zis.closeEntry();
            }
            zis.close();
            success = true;
            // The archive is removed so it no longer counts as an entry toward isDownloaded.
            getDownloadedArchiveFile().delete();
            toReturn = success;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    public long getId() {
        return this.id;
    }
}
