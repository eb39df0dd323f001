/*
 * Lists the ways to remove the default watermark and maps four of them to a SKU string and a
 * price. Only ADS_ONLY_FOR_ONE_YEAR and the three BUY_PREMIUM constants have values. The other
 * three give null from getSku and an empty string from getPriceInInr.
 */
package com.alvolor.image_editor.models;

public enum RemoveDefaultWatermarkType {
    INVITE_FRIENDS_IN_CONTACTS, WATCH_REWARDED_VIDEO,
    SHARE_ABOUT_MTM_ON_FACEBOOK, ADS_ONLY_FOR_ONE_YEAR, BUY_PREMIUM_FOR_ONE_MONTH, BUY_PREMIUM_FOR_ONE_YEAR, BUY_PREMIUM_FOR_LIFE_TIME;


    public String getSku() {
        String sku = null;

        switch (this) {
            case ADS_ONLY_FOR_ONE_YEAR:
                sku = "rdwt.ads_only_for_one_year";
                break;
            case BUY_PREMIUM_FOR_ONE_MONTH:
                sku = "rdwt.month";
                break;
            case BUY_PREMIUM_FOR_ONE_YEAR:
                sku = "rdwt.year";
                break;
            case BUY_PREMIUM_FOR_LIFE_TIME:
                sku = "rdwt.life";
                break;
        }

        return sku;
    }

    /**
     * Returns the amount as digit text, e.g. "150" for BUY_PREMIUM_FOR_ONE_YEAR, and an empty
     * string for the three constants without a case.
     */
    public String getPriceInInr() {
        String price = "";

        switch (this) {
            case ADS_ONLY_FOR_ONE_YEAR:
                price = "30";
                break;
            case BUY_PREMIUM_FOR_ONE_MONTH:
                price = "15";
                break;
            case BUY_PREMIUM_FOR_ONE_YEAR:
                price = "150";
                break;
            case BUY_PREMIUM_FOR_LIFE_TIME:
                price = "250";
                break;
        }

        return price;
    }

    /**
     * Recognises only the four priced names, matched exactly and case-sensitively. The other three
     * constant names, or any other text, give null, and a null argument throws
     * NullPointerException from the string switch.
     */
    public static RemoveDefaultWatermarkType from (String val) {
        RemoveDefaultWatermarkType retVal = null;

        switch (val) {
            case "ADS_ONLY_FOR_ONE_YEAR":
                retVal = ADS_ONLY_FOR_ONE_YEAR;
                break;
            case "BUY_PREMIUM_FOR_ONE_MONTH":
                retVal = BUY_PREMIUM_FOR_ONE_MONTH;
                break;
            case "BUY_PREMIUM_FOR_ONE_YEAR":
                retVal = BUY_PREMIUM_FOR_ONE_YEAR;
                break;
            case "BUY_PREMIUM_FOR_LIFE_TIME":
                retVal = BUY_PREMIUM_FOR_LIFE_TIME;
                break;
        }

        return retVal;

    }

    @Override
    public String toString() {
        // The constant names are already upper case, so this equals name() and round-trips through
        // from for the four priced types.
        return this.name().toUpperCase();
    }
}
