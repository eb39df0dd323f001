/*
 * Application subclass that runs the process's startup work. It records the application context in
 * a static field, installs a crash handler for all threads and sends any saved crash report. It
 * then measures the device and starts user registration and app-version sync with the server. The
 * measured values are kept in public static fields that other code reads once onCreate has run:
 * SDK level flags, screen metrics, RAM in MB and a performance tier derived from that RAM. Static
 * accessors also expose fixed build identity values, a storage-permission check, a cached-profile
 * flag with a last-sync timestamp in shared preferences, and details of an available app update.
 */
package com.alvolor.boilerplate.base;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FbbApplication extends Application {

    /**
     * Set in onCreate. Static methods that use it, such as getDeviceScreenInfo, throw
     * NullPointerException if called before the application has been created.
     */
    private static Context sharedApplicationContext;
    public static boolean isAndroidJellyBean4_3OrGreater = false;
    public static boolean isAndroidLollipop5_0OrGreater = false;
    public static boolean isAndroidNougat7_0OrGreater = false;
    public static DisplayMetrics deviceScreenInfo;
    /**
     * The 512 default applies only until initializeDeviceDetails overwrites it with the measured
     * total.
     */
    public static int amountOfRam = 512;//in MB
    public static boolean isMlTtFontsSupportedByDevice =true;
    /**
     * Kept in memory only, so it is false after every process start, while the matching timestamp
     * survives in shared preferences.
     */
    static boolean isLatestProfileDataInCache = false;
    private static String LATEST_PROFILE_DATA_LAST_SYNCED_AT = "LATEST_PROFILE_DATA_LAST_SYNCED_AT";
    private static final String STICKER_MAKER_FOR_WA_BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Stays null until initializeDeviceDetails picks a tier, and stays null if that method throws
     * before reaching the choice.
     */
    public static PhonePerformanceType currentPhonePerformanceType;
    private static final String APP_ID_FOR_GLOBAL = "Create_Sticker_For_WhatsApp";
    /**
     * Holds the last update response whose hasVersionChanged flag was true, and null otherwise.
     */
    static JSONObject newUpdateAvailableAppVersionDetails = null;

    public static String getAppId() {
        return APP_ID_FOR_GLOBAL;
    }

    /**
     * Always SNEHA here, so callers get the key _isSnehaVersion and the header X-Is-Sneha-Version.
     */
    public static AppVersionType getAppVersionType() {
        return AppVersionType.SNEHA;
    }

    public static boolean isRrmVersion() {
        return false;
    }

    public static String getBase64EncodedPublicKey() {
        return STICKER_MAKER_FOR_WA_BASE_64_ENCODED_PUBLIC_KEY;
    }

    public static boolean isEnglishBasedVersionOnly() {
        return false;
    }

    public static PhonePerformanceType getCurrentPhonePerformanceType() {
        return FbbApplication.currentPhonePerformanceType;
    }

    public static Context getSharedApplicationContext() {
        return FbbApplication.sharedApplicationContext;
    }

    /**
     * Reads the metrics lazily when onCreate's own read did not happen, for example because
     * initializeDeviceDetails threw before reaching it.
     */
    public static DisplayMetrics getDeviceScreenInfo() {
        if (deviceScreenInfo == null) {
            deviceScreenInfo = sharedApplicationContext.getResources().getDisplayMetrics();
        }
        return deviceScreenInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedApplicationContext = this.getApplicationContext();
        FbbUtils.log("============ " + FbbApplication.getAppId() + " Started ====  (" + FbbApplication.isRrmVersion() + ")  ============= ");
        // Installed before the rest of startup, so an uncaught failure in those later steps also
        // reaches this handler. The handler logs the crash, stores its details through
        // ExceptionManager and writes a text-file log, then ends the process with status 0.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, final Throwable exception) {

                try {
                    FbbApplication.log("onUncaughtException in thread : \n" + exception + " \n\n :: \n\n" + exception.getMessage());
                    ExceptionManager.setLatestUnCaughtExceptionDetails(getApplicationContext(), exception, thread.getName() + thread.getStackTrace());
                    // Reads back the details just stored. When they are present they are logged as
                    // JSON indented by 4; when absent, the thread's stack is logged instead.
                    String exceptionJsonStr = FbbUtils.getStringFromSharedPreferences(FbbApplication.sharedApplicationContext, "LAST_EXCEPTION_SHARED_PREFS", null);
                    if (!TextUtils.isEmpty(exceptionJsonStr)) {
                        try {
                            FbbUtils.logToTextFile("MyApplication", "onUncaughtException :" + exception + " |\n\n\n| " + new JSONObject(exceptionJsonStr).toString(4));
                        } catch (JSONException e) {
                        }
                    } else {
                        FbbUtils.logToTextFile("MyApplication", "onUncaughtException :" + exception + " |\n\n\n| " + thread.getStackTrace());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                System.exit(0);
            }
        });

        try {

            // Sends the report a previous crash left in storage. A failure here is printed and
            // startup continues.
            ExceptionManager.postLastSavedExceptionToServerAndClear(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // An exception from either step is reported through ExceptionManager and startup goes
            // on to registration.
            this.initializeDeviceDetails();
            FileIconLoader.initialize(sharedApplicationContext);

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.processCaughtException(FbbApplication.sharedApplicationContext, e, "At initialize fbb application");
        }

        // Registration and version-sync results arrive at these listeners and are only logged.
        UserRegistrationManager.getInstance(sharedApplicationContext).registerUserIfNotYetRegistered(new UserRegistrationManager.RegisterUserListener() {
            @Override
            public void onUserRegistrationSuccessful() {
                FbbApplication.log("registerUserIfNotYetRegistered onUserRegistrationSuccessful");
            }

            @Override
            public void onUserRegistrationFailed(String errorMessage) {

                FbbApplication.log("registerUserIfNotYetRegistered onUserRegistrationFailed : " + errorMessage);
            }
        });

        UserRegistrationManager.getInstance(sharedApplicationContext).checkAndSyncCurrentAppVersionWithServer(new UserRegistrationManager.UpdateUserRegistrationCurrentAppVersionListener() {
            @Override
            public void onUpdateUserRegistrationCurrentAppVersionSuccessful() {
                FbbApplication.log("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionSuccessful");
            }

            @Override
            public void onUpdateUserRegistrationCurrentAppVersionFailed(String errorMessage) {
                FbbApplication.log("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionFailed : " + errorMessage);
            }
        });

        initializeFacebookSdk();
    }


    /**
     * Below API 23, storage permissions are granted at install time, so true is returned without a
     * check. From 23 on, both read and write must be granted.
     */
    public static boolean arePermissionsAlreadyGranted(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            int readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (
                    readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {

                log("permission already greanted before");
                return true;
            } else {

                return false;
            }
        } else {
            log("permission no need to ask");
            return true;
        }
    }


    private void initializeFacebookSdk() {

    }

    /**
     * The whole body is guarded. A failure partway leaves later fields at their earlier values and
     * is reported instead of thrown.
     */
    protected void initializeDeviceDetails() {
        try {
            this.isAndroidJellyBean4_3OrGreater = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
            ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            deviceScreenInfo = sharedApplicationContext.getResources().getDisplayMetrics();
            // Converts bytes to MB with two integer divisions; for example, 3,221,225,472 bytes /
            // 1024 / 1024 gives 3072.
            amountOfRam = new Double(((memInfo.totalMem / 1024) / 1024)).intValue();
            this.isAndroidJellyBean4_3OrGreater = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
            this.isAndroidLollipop5_0OrGreater = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            this.isAndroidNougat7_0OrGreater = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
            // Tiers are checked from the top: 3072 MB gives DOUBLE_EXCELLENT, 2000 EXCELLENT and
            // 1500 VERY_GOOD. Below 1300, NORMAL applies only to pre-Lollipop devices with 760 or
            // less. So 700 MB on API 21 is GOOD, and 1000 MB on API 19 is also GOOD.
            if (amountOfRam >= 2400) {
                currentPhonePerformanceType = PhonePerformanceType.DOUBLE_EXCELLENT;
            } else if (amountOfRam >= 1800) {
                currentPhonePerformanceType = PhonePerformanceType.EXCELLENT;
            } else if (amountOfRam >= 1300) {
                currentPhonePerformanceType = PhonePerformanceType.VERY_GOOD;
            } else if (!isAndroidLollipop5_0OrGreater && amountOfRam <= 760) {
                currentPhonePerformanceType = PhonePerformanceType.NORMAL;
            } else {
                currentPhonePerformanceType = PhonePerformanceType.GOOD;
            }


            // Recomputed here, which turns the field's initial true to false on devices below
            // KitKat.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                isMlTtFontsSupportedByDevice = true;
            } else {
                isMlTtFontsSupportedByDevice = false;
            }
        } catch (Exception e) {
            ExceptionManager.processCaughtException(sharedApplicationContext, e, "In app oncreate initi dev details");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public static void log(String message) {
        FbbUtils.log(FbbApplication.class.getSimpleName(), message);
    }

    public static boolean isLatestProfileDataInCache() {
        return isLatestProfileDataInCache;
    }

    /**
     * Sets the in-memory flag and saves the current timestamp as the last sync time.
     */
    public static void setAsLatestProfileDataCacheAvailable(Context context) {
        FbbApplication.isLatestProfileDataInCache = true;
        FbbUtils.saveToSharedPreferences(context, FbbApplication.LATEST_PROFILE_DATA_LAST_SYNCED_AT, FbbUtils.getCurrentTimestamp());
    }

    /**
     * Writes 0 as the last sync time without touching the in-memory flag, so
     * getLatestProfileDataLastSyncedAt then reads as never synced.
     */
    public static void resetSyncLatestProfileDataTimeout(Context context) {
        FbbUtils.saveToSharedPreferences(context, FbbApplication.LATEST_PROFILE_DATA_LAST_SYNCED_AT, 0L);
    }

    /**
     * Returns 0 when no sync time has ever been saved.
     */
    public static long getLatestProfileDataLastSyncedAt(Context context) {
        return FbbUtils.getLongFromSharedPreferences(context, FbbApplication.LATEST_PROFILE_DATA_LAST_SYNCED_AT, 0L);
    }

    public static void setAsLatestProfileDataCacheExpired() {
        FbbApplication.isLatestProfileDataInCache = false;
    }

    /**
     * Keeps the object only when hasVersionChanged is present and true. A null object, a missing
     * key or false clears the stored details. If getBoolean cannot read the value as a boolean,
     * the JSONException is printed and the previous details stay.
     */
    public static void setNewUpdateAvailableForAppDetails(JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.has("hasVersionChanged") && jsonObject.getBoolean("hasVersionChanged")) {
                FbbApplication.newUpdateAvailableAppVersionDetails = jsonObject;
            } else {
                FbbApplication.newUpdateAvailableAppVersionDetails = null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static JSONObject getNewUpdateAvailableForAppDetails() {

        return newUpdateAvailableAppVersionDetails;
    }

    /**
     * Build variants, each mapped to an API key name and an HTTP header name; getAppVersionType
     * always reports SNEHA.
     */
    public enum AppVersionType {
        GLOBAL,
        MALAYALAM,
        SNEHA;

        public String getApiIdentifierKey() {
            switch (this) {
                case GLOBAL:
                    return "_isGlobalVersion";
                case MALAYALAM:
                    return "_isMalayalamVersion";
                case SNEHA:
                    return "_isSnehaVersion";
                // Not reachable for the three declared constants, but Java still requires a return
                // after the switch.
                default:
                    return null;
            }
        }

        public String getApiIdentifierHeader() {
            switch (this) {
                case GLOBAL:
                    return "X-Is-Global-Version";
                case MALAYALAM:
                    return "X-Is-Malayalam-Version";
                case SNEHA:
                    return "X-Is-Sneha-Version";
                default:
                    return null;
            }
        }
    }

    /**
     * Tiers ordered from weakest to strongest, assigned from RAM size by initializeDeviceDetails.
     */
    public enum PhonePerformanceType {
        NORMAL,
        GOOD,
        VERY_GOOD,
        EXCELLENT,
        DOUBLE_EXCELLENT;
    }

}
