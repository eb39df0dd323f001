/*
 * Stand-in for com.zomato.photofilters.imageprocessors.Filter (androidhive imagefilters, JNI in the
 * original, not on Maven Central): a pure-Java colour transform (saturation, contrast, then a
 * per-channel scale and offset) whose parameters come from FilterPack.
 */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public class Filter {

    private final float saturation;
    private final float contrast;
    private final float[] scale;
    private final float[] offset;

    /** scale and offset hold red, green and blue; offsets are in 0-255 units. */
    public Filter(float saturation, float contrast, float[] scale, float[] offset) {
        this.saturation = saturation;
        this.contrast = contrast;
        this.scale = scale;
        this.offset = offset;
    }

    /** Transforms the (mutable) bitmap in place and returns it; alpha is kept. */
    public Bitmap processFilter(Bitmap bitmap) {
        // A null bitmap throws here, while the library's processFilter returns null for it.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            float luma = 0.299f * r + 0.587f * g + 0.114f * b;
            pixels[i] = (c & 0xff000000) | (channel(r, luma, 0) << 16) | (channel(g, luma, 1) << 8) | channel(b, luma, 2);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private int channel(int value, float luma, int index) {
        float v = luma + saturation * (value - luma);
        v = (v - 128) * contrast + 128;
        v = v * scale[index] + offset[index];
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}
