/*
 * Stand-in for net.qiujuer.genius.graphics.Blur (Genius-Android graphics, JNI in the original, not
 * on Maven Central): a pure-Java stack blur with the two static methods the app calls.
 */
package net.qiujuer.genius.graphics;

import android.graphics.Bitmap;

public class Blur {

    /** Blurs the bitmap in place and returns it. */
    public static Bitmap onStackBlurClip(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        bitmap.setPixels(onStackBlurPixels(pixels, w, h, radius), 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Blurs the ARGB pixels (w by h, row by row) in place and returns the same array. */
    public static int[] onStackBlurPixels(int[] pixels, int w, int h, int radius) {
        if (radius < 1) {
            return pixels;
        }
        int[] box = new int[Math.max(w, h)];
        for (int y = 0; y < h; y++) {
            blurLine(pixels, y * w, 1, w, radius, box);
        }
        for (int x = 0; x < w; x++) {
            blurLine(pixels, x, w, h, radius, box);
        }
        return pixels;
    }

    /**
     * Blurs the n pixels at start, start + step, ... channel by channel. The stack blur's triangle
     * kernel (weight r + 1 - |i| for |i| <= r) is a forward box sum of r + 1 pixels followed by a
     * backward box sum of r + 1 of those sums; edge pixels repeat beyond the ends.
     */
    private static void blurLine(int[] p, int start, int step, int n, int r, int[] box) {
        int div = (r + 1) * (r + 1);
        for (int shift = 0; shift < 32; shift += 8) {
            int sum = 0;
            for (int j = 0; j <= r; j++) {
                sum += channel(p, start, step, n, j, shift);
            }
            for (int i = 0; i < n; i++) {
                box[i] = sum;
                sum += channel(p, start, step, n, i + r + 1, shift) - channel(p, start, step, n, i, shift);
            }
            sum = box[0] * (r + 1);
            for (int i = 0; i < n; i++) {
                int k = start + i * step;
                p[k] = (p[k] & ~(0xff << shift)) | ((sum / div) << shift);
                sum += box[Math.min(i + 1, n - 1)] - box[Math.max(i - r, 0)];
            }
        }
    }

    private static int channel(int[] p, int start, int step, int n, int i, int shift) {
        return (p[start + Math.min(i, n - 1) * step] >>> shift) & 0xff;
    }
}
