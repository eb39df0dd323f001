/*
 * Resolves the app id and ad unit ids. Each getter prefers a value from a JSON object saved in
 * shared preferences and falls back to a constant in this class. The JSON is held in a static
 * field that every getter shares. Only getAppId fills that field from preferences, so the other
 * getters return the built-in constants until getAppId has run once in the process. A missing key
 * or unreadable JSON is printed, and the constant is returned instead.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.ads;

import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.google.android.gms.ads.AdSize;

import org.json.JSONException;
import org.json.JSONObject;

public class AdmobInfo {

    public static final String CUSTOM_ADMOB_INFO_TO_USE = "CUSTOM_ADMOB_INFO_TO_USE";
    /**
     * In-memory copy of the saved JSON; null means it is not loaded yet or nothing usable was
     * stored.
     */
    public static JSONObject customAdmobInfoToUse = null;

    /**
     * Persists the JSON text only and leaves the static field as it is. Once getAppId has cached a
     * value, JSON saved here is read only in a later process, where the field starts as null.
     */
    public static void setCustomAdmobInfoToUse(Context applicationContext, JSONObject erpUpdateJsonObject)
    {
        FbbUtils.saveToSharedPreferences(applicationContext, CUSTOM_ADMOB_INFO_TO_USE, erpUpdateJsonObject.toString());
    }


    public static String getAppId(Context applicationContext)
    {
        // Reloads from preferences only while the cache is null; an empty or absent string leaves
        // it null, and the constant is returned.
        if(customAdmobInfoToUse == null )
        {
            try {
                String adsInfoString = FbbUtils.getStringFromSharedPreferences(applicationContext, CUSTOM_ADMOB_INFO_TO_USE, null);
                if (!TextUtils.isEmpty(adsInfoString)) {
                    customAdmobInfoToUse = new JSONObject(adsInfoString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(customAdmobInfoToUse != null)
        {
            try {
                // getString throws when "APP_ID" is missing; the catch below lets the method fall
                // through to the constant.
                return  customAdmobInfoToUse.getString("APP_ID");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return  getAppId_GlobalStickerMaker();
    }

    public static String getPublisherId()
    {
        return getPublisherId_GlobalStickerMaker();
    }

    public static String getBannerInMainActivityBottom()
    {
        // Reads only the cached object and never preferences.
        if(customAdmobInfoToUse != null)
        {
            try {
                return  customAdmobInfoToUse.getString("BANNER_IN_MAIN_ACTIVITY");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return  getBannerInMainActivityBottom_GlobalStickerMaker();
    }

    public static String getFirstIntersitialBetweenPages()
    {
        if(customAdmobInfoToUse != null)
        {
            try {
                return  customAdmobInfoToUse.getString("FIRST_INTERSITIAL_BETWEEN_PAGES");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return  getFirstIntersitialBetweenPages_GlobalStickerMaker();
    }

    public static String getTestDeviceId()
    {
        if(customAdmobInfoToUse != null)
        {
            // Unlike the other getters, this one catches only JSONException.
            try {
                return  customAdmobInfoToUse.getString("TEST_DEVICE_ID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return  getTestDeviceId_GlobalStickerMaker();
    }

    private static final String SNEHA_STICKER_MAKER_FOR_WA_APP_ID = "YOUR_ADMOB_APP_ID";
    private static final String SNEHA_STICKER_MAKER_FOR_WA_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
    private static final String SNEHA_STICKER_MAKER_FOR_WA_BANNER_IN_MAIN_ACTIVITY = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
    private static final String SNEHA_STICKER_MAKER_FOR_WA_FIRST_INTERSITIAL_BETWEEN_PAGES = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
    private static final String SNEHA_STICKER_MAKER_FOR_WA_TEST_DEVICE_ID = "YOUR_TEST_DEVICE_ID";

    public static String getAppId_GlobalStickerMaker()
    {
       return  SNEHA_STICKER_MAKER_FOR_WA_APP_ID;
    }

    public static String getPublisherId_GlobalStickerMaker()
    {
       return  SNEHA_STICKER_MAKER_FOR_WA_PUBLISHER_ID;
    }

    public static String getBannerInMainActivityBottom_GlobalStickerMaker()
    {
        return SNEHA_STICKER_MAKER_FOR_WA_BANNER_IN_MAIN_ACTIVITY;
    }

    public static String getFirstIntersitialBetweenPages_GlobalStickerMaker()
    {
        return SNEHA_STICKER_MAKER_FOR_WA_FIRST_INTERSITIAL_BETWEEN_PAGES;
    }

    public static String getTestDeviceId_GlobalStickerMaker () { return SNEHA_STICKER_MAKER_FOR_WA_TEST_DEVICE_ID; }


    public static AdSize getDefaultAdUnitSize_Large()
    {
        // Fixed 300 by 250 size in density-independent pixels.
        return  new AdSize(300, 250);
    }

}
