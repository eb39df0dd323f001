/*
 * Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads, not rebuilt): nothing to start.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
