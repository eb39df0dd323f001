/*
 * Holds one GIF frame, either as an in-memory bitmap or as a cached file, tagged with its frame
 * index; loadBitmapFromFileIfNecessary turns the file form into the bitmap form.
 */
package com.alvolor.image_editor.layer_animations;

import android.graphics.Bitmap;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;

import java.io.File;

public class BitmapForGif {
    public long index;
    public File localCachedFile;
    public Bitmap bitmap;

    public BitmapForGif(Bitmap bitmap,long index)
    {
        this.bitmap  = bitmap;
        this.index = index;
    }

    public BitmapForGif(File localCachedFile,long index)
    {
        this.localCachedFile  = localCachedFile;
        this.index = index;
    }

    /**
     * Returns true only when this call tried the read, meaning no bitmap was set and a file was
     * given; the cached file is deleted right after the read, whatever the loader returned.
     */
    public boolean loadBitmapFromFileIfNecessary()
    {
        boolean bitmapWasRead = false;
        if(this.bitmap == null && localCachedFile!=null)
        {


            this.bitmap = FileIconLoader.getThumbnailForImageUsingThumbnailUtilsWithFullSize(localCachedFile);


            FbbUtils.log("Loaded bitmap for : "+localCachedFile.getName()+" :: "+this.bitmap);
            localCachedFile.delete();
            bitmapWasRead = true;
        }
        return bitmapWasRead;
    }

}
