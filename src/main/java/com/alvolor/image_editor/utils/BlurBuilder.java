/*
 * Blurs Android bitmaps with the stack blur from the Genius graphics library, either the whole
 * image or one rectangle of it. The partial blurs read the rectangle's pixels into an int array,
 * blur that array, and write it back at the same offset. blurPartial works on a mutable copy and
 * leaves the source alone, while blurPartialWithoutCopy writes straight into the source, so that
 * bitmap must be mutable. getBitmapPixels separately crops a region into a tightly packed array.
 */
package com.alvolor.image_editor.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alvolor.boilerplate.utils.FbbUtils;

import net.qiujuer.genius.graphics.Blur;

public class BlurBuilder {

    private static final float BITMAP_SCALE = 0.6f;
    private static final float BLUR_RADIUS = 15;


    public static Bitmap blurFullImage(Bitmap source, int radius) {
        // The copy keeps the source's pixel config and is mutable, so the caller's bitmap stays
        // unchanged and the blur works only on the copy.
        Bitmap image = source.copy(source.getConfig(), true);
        return Blur.onStackBlurClip(image, radius);
    }

    /**
     * Blurs the given region of the bitmap in place and returns the same bitmap.
     */
    public static Bitmap blurPartialWithoutCopy(Bitmap source, RectF rect, int radius) {
        // Float edges are truncated by the casts, and the rectangle must lie inside the bitmap,
        // because getPixels and setPixels throw IllegalArgumentException for a region out of
        // bounds.
        int width = (int) rect.width();
        int height = (int) rect.height();
        int[] pixels = new int[width * height * 1];
        int startposX = (int) rect.left;
        int startposY = (int) rect.top;
        // A stride equal to the region width packs rows end to end, so a 10x4 rectangle at (5,5)
        // fills exactly 40 ints, which is the layout onStackBlurPixels expects.
        source.getPixels(pixels, 0, width, startposX, startposY, width, height);
        pixels = Blur.onStackBlurPixels(pixels, width, height, radius);
        source.setPixels(pixels, 0, width, startposX, startposY, width, height);
        return source;
    }

    /**
     * Blurs the given region on a mutable copy of the bitmap and returns the copy.
     */
    public static Bitmap blurPartial(Bitmap source, Rect rect, int radius) {
        // The blur is done on this mutable copy, and the copy is returned, so the source bitmap is
        // never modified.
        Bitmap copyBitmap = source.copy(source.getConfig(), true);
        int width = rect.width();
        int height = rect.height();
        int[] pixels = new int[width * height * 1];
        int startposX = (int) rect.left;
        int startposY = (int) rect.top;

        log("Going to blur : " + 0 + " , x : " + startposX + ", y : " + startposY + ", width : " + width + ", ");
        copyBitmap.getPixels(pixels, 0, width, startposX, startposY, width, height);
        pixels = Blur.onStackBlurPixels(pixels, width, height, radius);
        copyBitmap.setPixels(pixels, 0, width, startposX, startposY, width, height);
        return copyBitmap;
    }

    /**
     * @return the pixels of the region (x, y, width, height), packed row by row
     */
    public static int[] getBitmapPixels(Bitmap bitmap, int startposX, int startposY, int width, int height) {
        int[] result = null;
        // The buffer is sized for the whole bitmap because getPixels below uses the bitmap width
        // as its stride, which leaves a gap after each region row.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), startposX, startposY, width, height);
        int[] cropped_pixels = new int[width * height];
        // Compacts the rows: with a bitmap 100 wide and a region 10 wide, row i is read from index
        // i*100 and written to index i*10.
        for (int i = 0; i < height; i++) {
            System.arraycopy(pixels, i * bitmap.getWidth(), cropped_pixels, i * width, width);
        }
        result = cropped_pixels;

        return result;

    }

    public static void log(String log) {
        FbbUtils.log(BlurBuilder.class.getSimpleName(), log);
    }
}
