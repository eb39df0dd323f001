/*
 * Stand-in for com.zomato.photofilters.FilterPack (androidhive imagefilters, not on Maven Central):
 * the 16 factories the app calls, each a distinct pure-Java colour transform from the table below.
 */
package com.zomato.photofilters;

import android.content.Context;

import com.zomato.photofilters.imageprocessors.Filter;

public final class FilterPack {

    // saturation, contrast, scale R, G, B, offset R, G, B
    private static final float[][] PARAMETERS = {
            {1.10f, 1.15f, 1.00f, 1.00f, 1.05f, 10, 10, 20},   // 0 StarLit: bright, a little blue
            {0.80f, 1.00f, 0.90f, 0.95f, 1.20f, 0, 5, 25},     // 1 BlueMess: blue cast
            {1.40f, 1.10f, 1.05f, 1.00f, 1.00f, 5, 0, 0},      // 2 AweStruckVibe: vivid
            {1.00f, 1.00f, 0.95f, 1.15f, 0.85f, 0, 10, 0},     // 3 LimeStutter: lime cast
            {0.60f, 0.90f, 0.85f, 0.90f, 1.10f, -15, -10, 10}, // 4 NightWhisper: dark and cool
            {1.20f, 1.25f, 1.00f, 1.02f, 1.08f, 0, 0, 5},      // 5 Clarendon: punchy, cool
            {0.00f, 1.05f, 1.07f, 0.94f, 0.74f, 15, 5, 0},     // 6 OldMan: sepia
            {1.10f, 1.10f, 1.20f, 0.90f, 0.80f, 15, 0, -10},   // 7 Mars: red
            {1.05f, 0.95f, 1.10f, 1.05f, 0.95f, 20, 15, 5},    // 8 Rise: warm and lifted
            {0.90f, 0.95f, 1.05f, 0.98f, 1.02f, 15, 10, 20},   // 9 April: pastel
            {1.30f, 1.05f, 0.90f, 1.10f, 0.95f, 0, 10, 0},     // 10 Amazon: lush green
            {1.00f, 1.20f, 1.00f, 1.00f, 1.00f, 0, 0, 0},      // 11 Haan: contrast
            {0.30f, 1.00f, 1.00f, 1.00f, 1.00f, 0, 0, 0},      // 12 Adele: muted
            {0.00f, 1.30f, 1.00f, 1.00f, 1.00f, 0, 0, 0},      // 13 Cruz: hard black and white
            {0.70f, 1.15f, 0.95f, 1.00f, 1.05f, -10, -5, 0},   // 14 Metropolis: urban cool
            {1.00f, 0.85f, 1.00f, 1.00f, 1.00f, 25, 25, 25},   // 15 Audrey: faded
    };

    private FilterPack() {
    }

    /**
     * Each filter here is one linear saturation, contrast, scale and offset step, while the
     * library's packs stack subfilters such as tone curves.
     */
    private static Filter filter(int index) {
        float[] p = PARAMETERS[index];
        return new Filter(p[0], p[1], new float[]{p[2], p[3], p[4]}, new float[]{p[5], p[6], p[7]});
    }

    public static Filter getStarLitFilter(Context context) {
        return filter(0);
    }

    public static Filter getBlueMessFilter(Context context) {
        return filter(1);
    }

    public static Filter getAweStruckVibeFilter(Context context) {
        return filter(2);
    }

    public static Filter getLimeStutterFilter(Context context) {
        return filter(3);
    }

    public static Filter getNightWhisperFilter(Context context) {
        return filter(4);
    }

    public static Filter getClarendon(Context context) {
        return filter(5);
    }

    public static Filter getOldManFilter(Context context) {
        return filter(6);
    }

    public static Filter getMarsFilter(Context context) {
        return filter(7);
    }

    public static Filter getRiseFilter(Context context) {
        return filter(8);
    }

    public static Filter getAprilFilter(Context context) {
        return filter(9);
    }

    public static Filter getAmazonFilter(Context context) {
        return filter(10);
    }

    public static Filter getHaanFilter(Context context) {
        return filter(11);
    }

    public static Filter getAdeleFilter(Context context) {
        return filter(12);
    }

    public static Filter getCruzFilter(Context context) {
        return filter(13);
    }

    public static Filter getMetropolis(Context context) {
        return filter(14);
    }

    public static Filter getAudreyFilter(Context context) {
        return filter(15);
    }
}
