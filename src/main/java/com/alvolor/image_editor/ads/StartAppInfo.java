/*
 * Holds the ad network's app and account identifiers as shared string constants.
 */
package com.alvolor.image_editor.ads;

public class StartAppInfo {

    public static final String APP_ID = "YOUR_STARTAPP_APP_ID";
    public static final String ACCOUNT_ID = "YOUR_STARTAPP_ACCOUNT_ID";

}
