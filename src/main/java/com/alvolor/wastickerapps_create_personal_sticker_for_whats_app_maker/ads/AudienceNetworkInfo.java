/*
 * Supplies a fixed interstitial placement id and a persisted on/off switch stored under
 * IS_AUDIENCE_NETWORK_ENABLED.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.ads;

import android.content.Context;

import com.alvolor.boilerplate.utils.FbbUtils;

public class AudienceNetworkInfo {

    private static final String STICKER_MAKER_FOR_WA_FIRST_INTERSTITIAL_BETWEEN_PAGES = "YOUR_AUDIENCE_NETWORK_PLACEMENT_ID";
    public static final String IS_AUDIENCE_NETWORK_ENABLED = "IS_AUDIENCE_NETWORK_ENABLED";

    /**
     * Delegates to the constant-backed getter; no stored value is consulted.
     */
    public static String getFirstIntersitialBetweenPages()
    {
        return getFirstIntersitialBetweenPages_MalayalamStickerMaker();
    }
    public static String getFirstIntersitialBetweenPages_MalayalamStickerMaker()
    {
        return STICKER_MAKER_FOR_WA_FIRST_INTERSTITIAL_BETWEEN_PAGES;
    }

    public static Boolean isEnabled(Context applicationContext)
    {
        // Returns true when the flag was never saved, so the feature counts as enabled until
        // setEnabled(false) is stored.
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, AudienceNetworkInfo.IS_AUDIENCE_NETWORK_ENABLED, true);
    }

    public static void setEnabled(Context applicationContext, boolean isEnabled)
    {
        FbbUtils.saveToSharedPreferences(applicationContext, AudienceNetworkInfo.IS_AUDIENCE_NETWORK_ENABLED, isEnabled );
    }

}
