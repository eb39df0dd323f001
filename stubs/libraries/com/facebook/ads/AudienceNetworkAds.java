/*
 * Stand-in for com.facebook.ads.AudienceNetworkAds (Facebook Audience Network, not rebuilt): nothing to start.
 */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
    }
}
