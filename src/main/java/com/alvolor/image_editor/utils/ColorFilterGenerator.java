package com.alvolor.image_editor.utils;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds one colour filter from the four image adjustments of the editor. Each value runs from -50
 * to +50 and 0 leaves the image unchanged, so all four at 0 give the identity matrix.
 */
public class ColorFilterGenerator {

    public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
        // A new ColorMatrix starts as the identity.
        ColorMatrix colorMatrix = new ColorMatrix();
        // Order matters. Each postConcat applies after the steps before it, so hue comes first and
        // saturation last, and reordering changes the result for non-zero values.
        adjustHue(colorMatrix, hue);
        adjustContrast(colorMatrix, contrast);
        adjustBrightness(colorMatrix, brightness);
        adjustSaturation(colorMatrix, saturation);
        return new ColorMatrixColorFilter(colorMatrix);
    }

    /**
     * -50..50 shifts every channel by -100..100 (of 255).
     */
    private static void adjustBrightness(ColorMatrix colorMatrix, int value) {
        // For example, 25 adds 50 to R, G and B and leaves alpha alone.
        float offset = value * 2f;
        colorMatrix.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0}));
    }

    /**
     * -50..50 scales the distance from mid grey by 0.5..2.
     */
    private static void adjustContrast(ColorMatrix colorMatrix, int value) {
        // The two sides scale differently: 50 gives 2, 25 gives 1.5, -25 gives 0.75 and -50 gives
        // 0.5.
        float scale = value >= 0 ? 1 + value / 50f : 1 + value / 100f;
        // Keeps 127.5 fixed. With scale 2 the translate is -127.5, and 127.5 * 2 - 127.5 = 127.5.
        float translate = (1 - scale) * 127.5f;
        colorMatrix.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0}));
    }

    /**
     * -50 gives grey, 0 the original colours, 50 double saturation.
     */
    private static void adjustSaturation(ColorMatrix colorMatrix, int value) {
        ColorMatrix saturationMatrix = new ColorMatrix();
        // 0 is greyscale and 1 the identity; a value of -25 gives 0.5.
        saturationMatrix.setSaturation(1 + value / 50f);
        colorMatrix.postConcat(saturationMatrix);
    }

    /**
     * -50..50 turns the hue by -180..180 degrees around the luminance axis.
     */
    private static void adjustHue(ColorMatrix colorMatrix, int value) {
        // 0 skips the concat, so the matrix stays the exact identity.
        if (value == 0) {
            return;
        }
        // 3.6 degrees per step, so 25 gives 90 degrees and 50 gives 180.
        double angle = Math.toRadians(value * 3.6);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // At angle 0 (cos 1, sin 0) every row below reduces to the identity row.
        float lumR = 0.213f, lumG = 0.715f, lumB = 0.072f;
        colorMatrix.postConcat(new ColorMatrix(new float[]{
                lumR + cos * (1 - lumR) - sin * lumR, lumG - cos * lumG - sin * lumG, lumB - cos * lumB + sin * (1 - lumB), 0, 0,
                lumR - cos * lumR + sin * 0.143f, lumG + cos * (1 - lumG) + sin * 0.140f, lumB - cos * lumB - sin * 0.283f, 0, 0,
                lumR - cos * lumR - sin * (1 - lumR), lumG - cos * lumG + sin * lumG, lumB + cos * (1 - lumB) + sin * lumB, 0, 0,
                0, 0, 0, 1, 0}));
    }
}
