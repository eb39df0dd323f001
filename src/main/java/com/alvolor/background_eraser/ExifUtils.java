/*
 * Reads the orientation tag from an image file's EXIF data and turns it into a rotation in
 * degrees: 0, 90, 180 or 270. It returns 0 when the tag is absent, empty or unrecognised.
 */
package com.alvolor.background_eraser;

import android.media.ExifInterface;
import android.text.TextUtils;

public class ExifUtils {
    private ExifUtils() {}

    public static int getExifRotation(String imgPath) {
        try {
            String rotationAmount = new ExifInterface(imgPath).getAttribute(
                ExifInterface.TAG_ORIENTATION);
            // An empty or missing tag skips the switch. Flipped or transposed orientation values
            // fall to default and give 0. Any parse or I/O failure lands in the catch, so callers
            // never see an exception.
            if (!TextUtils.isEmpty(rotationAmount)) {
                switch (Integer.parseInt(rotationAmount)) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;


                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;

                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        return 0;
                }
            }

            return 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
