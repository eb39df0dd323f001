/*
 * Models one downloadable clip-art category: it is built from a JSON object, then tracks and fills
 * a per-category working folder on disk. downloadArchiveFromServerAndExtract creates the folder,
 * saves the archive there as temp.zip, then calls extractDownloadedArchiveFile, which unpacks the
 * entries next to it and deletes the archive. isDownloaded, loadClipArtsFromDisk and getClipArt
 * later read that same folder, so they reflect only what extraction left behind. The thumbnail is
 * fetched over the network once, cached as icon.png in the folder, and read from disk on later
 * calls, either blocking or on a thread pool.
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

public class ClipArtCategory
{

    /**
     * Stays null until getClipArts, getClipArt or loadClipArtsFromDisk first lists the working
     * folder; it is not refreshed after that.
     */
    ArrayList<ClipArt> clipArts;
    long id;
    String displayName;
    /**
     * Already resolved against the server root by the constructor when the JSON gave a path
     * starting with "/".
     */
    String archiveToDownloadUrl;
    long sizeOfArchiveFile; //in bytes
    /**
     * Used by isDownloaded as the minimum number of folder entries that counts as downloaded.
     */
    int numberOfItems;
    int orderByIndex;
    /**
     * Always stored with the server root prepended, so the JSON must supply a relative path here.
     */
    String thumbnailImageUrl;

    public String getDisplayName()
    {
        return displayName;
    }

    public String getArchiveToDownloadUrl()
    {
        return archiveToDownloadUrl;
    }

    public long getSizeOfArchiveFileInBytes()
    {
        return sizeOfArchiveFile;
    }

    public int getNumberOfItems()
    {
        return numberOfItems;
    }

    /**
     * @param id                      The id from ERP
     * @param displayName             The displayName
     * @param numberOfItems           Number of items in the category
     * @param orderByIndex            Order by index for sorting the categories
     * @param thumbnailImageUrl       The thumbnailImageUrl, used to show for category
     * @param archiveToDownloadUrl      File URL to download, the download link
     * @param sizeOfArchiveFile       Size of the archive to download
     */
    public ClipArtCategory(long id,String displayName,int numberOfItems,int orderByIndex,String thumbnailImageUrl,
                           String archiveToDownloadUrl, long sizeOfArchiveFile )
    {
        // Both URLs are resolved here. For example, an archive path "/files/a.zip" becomes the
        // root plus "/files/a.zip", while a full address that does not start with "/" is kept as
        // given.
        this.id =id;
        this.displayName = displayName;
        this.numberOfItems = numberOfItems;
        this.orderByIndex = orderByIndex;
        this.thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + thumbnailImageUrl;
        if(archiveToDownloadUrl.startsWith("/"))
        {
            this.archiveToDownloadUrl = FbbApi.ERP_TRIMMED_ROOT + archiveToDownloadUrl;
        }
        else
        {
            this.archiveToDownloadUrl = archiveToDownloadUrl;
        }


        this.sizeOfArchiveFile = sizeOfArchiveFile;
    }

    /**
     * Parses a clip art category from a json object.
     *
     * @param clipArtJsonObject The json object describing the category
     */
    public static ClipArtCategory from(JSONObject clipArtJsonObject) throws JSONException
    {
        // Each getLong, getString and getInt throws JSONException when its key is absent or of the
        // wrong type, so a partial object yields no category. The JSON key "sizeInBytes" feeds the
        // sizeOfArchiveFile field.
        ClipArtCategory downloadablePack = new ClipArtCategory(clipArtJsonObject.getLong("id"),clipArtJsonObject.getString("displayName"),
                clipArtJsonObject.getInt("numberOfItems"),clipArtJsonObject.getInt("orderByIndex"),
                clipArtJsonObject.getString("thumbnailImageUrl"),clipArtJsonObject.getString("archiveToDownloadUrl"),
                clipArtJsonObject.getLong("sizeInBytes"));

        return downloadablePack;
    }

    public void createFilesAndFolders(Bitmap thumbnailImage)
    {
        // Creates the working folder and, when a bitmap is given, writes it as a full-quality PNG
        // to icon.png. With a null bitmap only the folder is created. A missing file is only
        // printed, and the stream is closed in finally whether or not the write worked.
        FileOutputStream out = null;
        try {
            getWorkingFolder().mkdirs();
            if(thumbnailImage != null)
            {
                File file = getThumbnailImageFile();
                out = new FileOutputStream(file.getAbsolutePath());
                thumbnailImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * To check if the files are downloaded, then we don't need to download again.
     */
    public boolean isDownloaded()
    {
        boolean downloaded = false;
        // Counts every entry in the folder, not just clip arts. For example, with numberOfItems
        // 10, nine extracted assets plus icon.png give 10 entries, which is enough to return true.
        int countOfFilesInDownloadFolder = getWorkingFolder().exists() ? getWorkingFolder().list().length : 0;
        if(getWorkingFolder().exists() && countOfFilesInDownloadFolder >= numberOfItems)
        {
            downloaded = true;
        }
        return downloaded;
    }

    public File getWorkingFolder()
    {
        // The folder name is the display name with spaces turned into underscores, so "Love
        // Hearts" maps to "Love_Hearts". Two categories with the same display name share one
        // folder.
        File clipArtsDownloadFolder = FbbFileSystem.getClipArtsDirectory();
        return new File(clipArtsDownloadFolder.getAbsolutePath(),displayName.replace(" ","_"));
    }



    public File getThumbnailImageFile()
    {
        File thumbnailFile = getWorkingFolder();
        return new File(thumbnailFile.getAbsolutePath(),"icon.png");
    }

    /**
     * The archive is saved inside the same folder it is later extracted into, under the fixed name
     * temp.zip.
     */
    public File getDownloadedArchiveFile()
    {
        File downloadedArchiveFile = getWorkingFolder();
        return new File(downloadedArchiveFile.getAbsolutePath(),"temp.zip");
    }

    /**
     * Reports the combined download-and-extract job. Each run ends in either one success call or
     * error calls, with progress calls before that.
     */
    public interface DownloadAndExtractArchiveListener
    {
        void onDownloadAndExtractArchiveProgress(int progress);
        void onDownloadAndExtractArchiveSuccess();
        void onDownloadAndExtractArchiveError(String errorMessage);
    }


    /**
     * Downloads the archive of this category and extracts it into the working folder.
     */
    public     FbbApi.DownloadFileAsyncTask downloadArchiveFromServerAndExtract(final DownloadAndExtractArchiveListener listener)
    {
        // The folder must exist before the download starts, because the save path returned by
        // getFilePathToSave lies inside it.
        getWorkingFolder().mkdirs();
        FbbApi.DownloadFileAsyncTask asyncTask = FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener()
            {


                @Override
                public void onBeforeStart() {
                    ClipArtCategory.log("onBeforeStart");
                }

                @Override
                public String getDownloadUrl() {
                    ClipArtCategory.log("getDownloadUrl" + ClipArtCategory.this.getArchiveToDownloadUrl());
                    return ClipArtCategory.this.getArchiveToDownloadUrl();
                }

                @Override
                public String getFilePathToSave() {
                    ClipArtCategory.log("getFilePathToSave");
                    return ClipArtCategory.this.getDownloadedArchiveFile().getAbsolutePath();
                }

                @Override
                public void onDownloadProgress(int progress) {
                    ClipArtCategory.log("onDownloadProgress : " + progress);
                    listener.onDownloadAndExtractArchiveProgress(progress);
                }

                @Override
                public void onDownloadSuccessful() {
                    ClipArtCategory.log("onDownloadSuccessful : ");
                    // Extraction runs before success is reported, and the listener hears an error
                    // instead when unpacking failed.
                    if(ClipArtCategory.this.extractDownloadedArchiveFile())
                    {
                        listener.onDownloadAndExtractArchiveSuccess();
                    }
                    else
                    {
                        listener.onDownloadAndExtractArchiveError("Could not extract the downloaded archive");
                    }
                }

                @Override
                public int getFileLengthInBytes() {
                    // Narrows the stored long size to int for the download helper.
                    return (int)ClipArtCategory.this.sizeOfArchiveFile;
                }

                @Override
                public void onDownloadFailed(String errorMessage) {
                    ClipArtCategory.log("onDownloadFailed : " + errorMessage);
                    listener.onDownloadAndExtractArchiveError(errorMessage);
                }

                @Override
                public void onDownloadAlways(String message) {
                    // Only logged; the listener is not told here, as success and failure were
                    // already reported in their own callbacks.
                    ClipArtCategory.log("onDownloadAlways : " + message);

                }
            });


        return asyncTask;
    }

    /**
     * Blocks while fetching the image. On a cache miss it downloads from thumbnailImageUrl and, if
     * a bitmap came back, writes icon.png so the next call reads from disk. An IOException is
     * printed and null is returned.
     */
    public Bitmap getThumbnailSync(Context context)
    {
        Bitmap bitmapIcon = null;
        if(getThumbnailImageFile().exists()==false)
        {
            try
            {
                bitmapIcon = NetworkImageLoader.getBitmapSync(thumbnailImageUrl);
                log("getThumbnailSync : " + thumbnailImageUrl + " , " +bitmapIcon);
                if(bitmapIcon!=null)
                {
                    createFilesAndFolders(bitmapIcon);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            log("Getting getThumbnailSync for " + getThumbnailImageFile().getAbsolutePath());
            // A cached icon is decoded at FileIconLoader's LOW thumbnail size rather than at its
            // full stored size.
            bitmapIcon = FileIconLoader.getBitmapIcon(context, getThumbnailImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW);
        }

        return bitmapIcon;

    }
    /**
     * Runs getThumbnailSync on AsyncTask's shared thread pool, then reports a non-null bitmap as
     * complete and null as an error. Nothing is reported once the task has been cancelled.
     */
    public void getThumbnailAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener)
    {
        AsyncTaskV2<String,String,Bitmap> asyncTask = new AsyncTaskV2<String, String, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground(String... params)
            {
                return ClipArtCategory.this.getThumbnailSync(context);
            }

            @Override
            protected Executor getPreferredExecutor()
            {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning)
            {
                // Ignores its argument and always cancels with interruption allowed.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                if(!isCancelled())
                {
                    if(bitmap!=null)
                    {
                        listener.onFileIconLoadingComplete(bitmap);
                    }
                    else
                    {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };

        asyncTask.executeOnPreferredExecutor();
    }


    /**
     * Adds one ClipArt for each folder entry whose name contains ".mtmi". It appends to any list
     * already present and does not clear it first.
     */
    public void loadClipArtsFromDisk()
    {
        if(clipArts == null)
        {
            clipArts = new ArrayList<>();
        }

        String[] clipArtEntries = getWorkingFolder().list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename != null && filename.contains(".mtmi");
            }
        });

        for (String fileName : clipArtEntries)
        {
            ClipArt clipArt = new ClipArt(fileName,this);
            clipArts.add(clipArt);
        }
    }

    /** To get the clip arts from the working folder
     */
    public ArrayList<ClipArt> getClipArts()
    {
        // The list is created before loading, so loadClipArtsFromDisk reuses it instead of making
        // its own.
        if(clipArts == null)
        {
            clipArts = new ArrayList<>();
            loadClipArtsFromDisk();
        }
        return clipArts;
    }

    /**
     *
     * @param fileName FileName of the clip art to find
     * @return The matching clip art, or null if none matches
     */
    public ClipArt getClipArt(String fileName) {

        // Lazily loads the list, then returns the first clip art whose file name equals fileName
        // exactly.
        if(clipArts == null)
        {
            loadClipArtsFromDisk();
        }

        ClipArt toReturn = null;

        for(ClipArt clipArt : clipArts)
        {
            if(clipArt.getFile().getName().equals(fileName))
            {
                toReturn = clipArt;
                break;
            }
        }
        return toReturn;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only ids are compared. Passing anything other than a ClipArtCategory, including null,
        // throws a RuntimeException instead of returning false.
        if(obj instanceof ClipArtCategory == false )
        {
            log("ClipArtCategory equals, this should not happen");
            throw new RuntimeException("ClipArtCategory equals, this should not happen : " + this + ",, " + obj);
        }
        return ((ClipArtCategory)obj).id == id;
    }

    @Override
    public String toString()
    {
        return "" + id + " --- " + displayName + " --  -- " + archiveToDownloadUrl + " ,, " + numberOfItems + " ,, " + sizeOfArchiveFile;
    }

    public static void log(String msg)
    {
        FbbUtils.log("ClipArtCategory",msg);
    }

    /**
     * To use after the download is completed.
     *
     * @return true if the archive was extracted
     */
    public boolean extractDownloadedArchiveFile()
    {
        // Unpacks every entry flat into the working folder. Each name except icon.png (matched
        // case-insensitively) has its extension changed to the editor asset one. Entries that
        // would land outside the folder are skipped. The archive is deleted only after the whole
        // loop finishes, and any IOException leaves success false.
        boolean success = false;
        try
        {
            File workingFolder = getWorkingFolder();
            log("extractClipArtsFromAssets : " + getDownloadedArchiveFile().getAbsolutePath());
            InputStream is = new FileInputStream(getDownloadedArchiveFile());
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null)
            {
                String fileName = ze.getName();
                log("extracting Item : " + workingFolder.getAbsolutePath() + File.separator + fileName);
                // Every entry except the icon is stored as an editor asset
                if(fileName.equalsIgnoreCase("icon.png")==false)
                {
                    fileName = FileIconLoader.changeFileExtensionToEditorAsset(fileName);
                }
                File outputFile = new File(workingFolder.getAbsolutePath() + File.separator + fileName);
                if (!isInsideFolder(workingFolder, outputFile))
                {
                    log("skipping Item outside working folder : " + ze.getName());
                    zis.closeEntry();
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(outputFile);
                while ((count = zis.read(buffer)) != -1)
                {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                zis.closeEntry();
            }
            zis.close();
            getDownloadedArchiveFile().delete(); // Save space.
            success = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return  success;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. A separator is
     * appended before the prefix test so that folder /x/Cats does not accept /x/Cats2/a.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
    }

    public long getId() {
        return id;
    }
}
