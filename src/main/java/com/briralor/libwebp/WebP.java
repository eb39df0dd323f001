/*
 * Encodes an Android Bitmap to a WebP file with a native encoder, then re-encodes at lower quality
 * until the file is at or under 100 KB. doConvert loads the native library on first use through
 * doLoadLib, which sets a shared static flag only when loading succeeds, so a failed load is tried
 * again on the next call. The method returns null on success, or a message saying why conversion
 * failed or why the output looks too small.
 */
package com.briralor.libwebp;

import android.graphics.Bitmap;

import com.alvolor.boilerplate.utils.FbbUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class WebP {

    /**
     * Becomes true only after System.loadLibrary returns, and stays false after a failed load.
     */
    static boolean isConvertedLibraryLoaded = false;

    public static void doLoadLib () {
        if (!isConvertedLibraryLoaded) {
            try {
                log("Loading library start");
                // A missing or broken library raises an Error such as UnsatisfiedLinkError rather
                // than an Exception, which is why both handlers are needed.
                System.loadLibrary("webpjni");
                log("Loading library done");

                isConvertedLibraryLoaded = true;
            } catch (Exception e) {

                e.printStackTrace();
                FbbUtils.logToTextFile("Loading library failed Exception : ", e.toString());
            } catch (Error e) {

                e.printStackTrace();
                FbbUtils.logToTextFile("Loading library failed Error : ", e.toString());
            }
        }
    }

    public static String doConvert (Bitmap bitmap, File webpFile) throws FileNotFoundException {

        String exceptionMsg = null;
        if (bitmap != null) {
            doLoadLib();
            if (isConvertedLibraryLoaded) {

                FileOutputStream outStream;
                // Opening the stream truncates any existing file, and a FileNotFoundException here
                // reaches the caller.
                outStream = new FileOutputStream(webpFile);

                // The target is 102400 bytes.
                long targetFileSize = 100 * 1024;

                int webPDefaultQuality = 95;

                log("Compressing Native : " + webPDefaultQuality);
                try {
                    // If encode throws, nothing is written and the file stays empty. extraFileSize
                    // then comes out negative, the loop is skipped, and the 1 KB check below
                    // reports the result.
                    outStream.write(encode(bitmap, webPDefaultQuality));
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
                try {
                    outStream.close();
                } catch (Exception e) {

                    e.printStackTrace();
                }

                long compressedImageSize;
                // The size is read after close, so it counts every byte written.
                compressedImageSize = webpFile.length();

                long extraFileSize = compressedImageSize - targetFileSize;
                log("compressed native extraFileSize  : " + extraFileSize);

                // Pick a starting quality based on how far the file is over the target size
                if(extraFileSize > 0) {
                    // For example, a first pass of 140 KB is 40 KB over the target, which falls in
                    // the middle band and gives a starting quality of 70.
                    if (extraFileSize > 50 * 1024) {
                        webPDefaultQuality = 65;
                    } else if (extraFileSize > 25 * 1024) {
                        webPDefaultQuality = 70;
                    } else {
                        webPDefaultQuality = 75;
                    }
                }

                //Compress Loop
                int quality;
                quality = webPDefaultQuality;

                while (extraFileSize > 0 && quality > 0) {

                    outStream = new FileOutputStream(webpFile);
                    log("Compressing loop : (extraFileSize : "+extraFileSize+") " + quality);
                    try {
                        outStream.write(encode(bitmap, quality));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                    compressedImageSize = webpFile.length();

                    extraFileSize = compressedImageSize - targetFileSize;
                    // Each pass keeps 80% of the quality, truncated: 75 becomes 60, then 48, 38,
                    // 30. The loop ends when the file is at or under 100 KB or quality reaches 0,
                    // so a bitmap that never gets small enough keeps its lowest-quality encoding.
                    quality = (int) (quality * 0.8);
                    try {
                        outStream.close();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
                // The threshold is 1024 bytes. This check also catches a file left empty by a
                // failed encode.
                if(webpFile.length() < 1 * 1024) exceptionMsg = "Converted file size is too small " + FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(webpFile.length());

            } else {
                exceptionMsg = "Failed to load native library";
            }
        }
        else {
            exceptionMsg = "Failed to init bitmap";
        }

        return exceptionMsg;
    }

    private static void log (String data) {
        FbbUtils.log(WebP.class.getSimpleName(), data);
    }

    /**
     * Implemented in the webpjni library, so it must be called only after doLoadLib has succeeded.
     * Otherwise it throws UnsatisfiedLinkError.
     */
    public static native byte[] encode(Bitmap bitmap, int quality);
}
