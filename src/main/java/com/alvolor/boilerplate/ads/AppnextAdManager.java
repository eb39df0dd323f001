/*
 * Holds two public static rewarded-video placement ID strings. Its public constructor does
 * nothing.
 */
package com.alvolor.boilerplate.ads;

public class AppnextAdManager {

    public static final String MTIE_REWARDED_VIDEO_PLACEMENT_ID ="YOUR_MTIE_REWARDED_VIDEO_PLACEMENT_ID";
    public static final String MTM_REWARDED_VIDEO_PLACEMENT_ID ="YOUR_MTM_REWARDED_VIDEO_PLACEMENT_ID";
    public AppnextAdManager() {
    }

}
