/*
 * Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads, not rebuilt): a banner size;
 * the stand-in AdView shows no ad, so the size is not kept.
 */
package com.google.android.gms.ads;

public class AdSize {

    public AdSize(int width, int height) {
    }
}
