/*
 * Models one sticker as an image file name, its emoji list and a byte size, and makes it
 * Parcelable so it can pass between Android components. The numeric base name of the image file is
 * its item id. Rounding that id down to a multiple of 1000 gives the parent id, and every file and
 * folder path here is built from those two ids. The image loaders read the exported editor PNG,
 * either on the calling thread or on the AsyncTask thread pool, with the result sent to a
 * listener.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public class Sticker implements Parcelable {
    String imageFileName;
    List<String> emojis;
    /**
     * Stays 0 unless it is set through setSize or read from a parcel.
     */
    long size;


    Sticker(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: name, emoji list, size.
     * Changing one order without the other corrupts every unparceled sticker.
     */
    protected Sticker(Parcel in) {
        imageFileName = in.readString();
        emojis = in.createStringArrayList();
        size = in.readLong();
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    public void setSize(long size) {
        this.size = size;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageFileName);
        dest.writeStringList(emojis);
        dest.writeLong(size);
    }



    /**
     * Parses the file name without its extension as an int, so a name such as 1234.webp gives
     * 1234. A non-numeric base name throws NumberFormatException here and in every path method
     * that uses the id.
     */
    public long getItemId(){
        return Integer.parseInt(FbbUtils.getFileNameWithoutExtension(imageFileName));
    }

    public int getParentId(){
        // Integer division drops the last three digits: item 1234 gives 1234/1000 = 1, and 1 times
        // 1000 = 1000, so items 1000 to 1999 share parent 1000.
        return (int)(getItemId()/1000)*1000;
    }

    public File getDraftFolder(){
        File file = new File(FbbFileSystem.getExportedImagesDirectory(), "" + getItemId());
        return file;
    }

    public File getParentFolder(){
        File file = new File(FbbFileSystem.getStickerPacksDirectory(), "" + getParentId());
        return file;
    }

    public File getWebpImageFile() {
        // For item 1234 this is the sticker packs directory, then 1000/1234.webp.
        File file = new File(getParentFolder(), getItemId() + ".webp");
        return file;
    }

    public File getExportedEditorImageFile() {
        // For item 1234 the name is s_1000_1234.png in the exported images directory. Both image
        // loaders read this file, not the webp.
        File file = new File(FbbFileSystem.getExportedImagesDirectory(), "s_" + getParentId()+ "_" + getItemId() + ".png");
        return file;
    }

    public Bitmap getOriginalImageSync(Context context){
        return getOriginalImageSync(context, FileIconLoader.THUMBNAIL_SIZE.PX_300);
    }

    public Bitmap getOriginalImageSync(Context context, Size requiredSize){
        return FileIconLoader.getBitmapIcon(context, getExportedEditorImageFile(), true, requiredSize);
    }

    public void getOriginalImageAsync(final Context context, final FileIconLoader.OnFileIconLoaderListener listener){
        AsyncTaskV2<String, String, Bitmap> asyncTaskV2 = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getOriginalImageSync(context);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean shouldInterrupt) {
                // Always cancels with interruption, whatever shouldInterrupt is.
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A cancelled task reports nothing; otherwise a null bitmap is reported to the
                // listener as a loading error.
                if(!isCancelled()){
                    if(bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    }
                    else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };

        asyncTaskV2.executeOnPreferredExecutor();
    }


    private static void log(String... messages){
        FbbUtils.log("Sticker", messages);
    }
}
