/*
 * Keeps this device's backend identity and entitlement flags in shared preferences and talks to
 * the backend through FbbApi to fill them. registerUserIfNotYetRegistered stores the device id,
 * secret and user id that the version sync and the removal history calls later send as
 * credentials, so registration has to succeed first. Registration and removal history answers both
 * pass through applyServerFlags, which sets the watermark, interstitial, Facebook and billing
 * entries the getters read. Each server call reports back through its own listener pair, and the
 * getters and setters work on the stored values alone.
 */
package com.alvolor.boilerplate.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.alvolor.image_editor.models.RemoveDefaultWatermarkType;
import com.alvolor.inappbilling.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device with the backend and keeps its identity and entitlements (watermark and
 * ad removal, admin rights, billing options) in the shared preferences. The getters never touch
 * the network: FbbApi reads them on every request.
 */
public class UserRegistrationManager {

    /**
     * Keys for the shared preferences; renaming one leaves any value stored under the old key
     * unread.
     */
    private static final String DEVICE_UNIQUE_ID = "URM_DEVICE_UNIQUE_ID";
    private static final String DEVICE_SECRET = "URM_DEVICE_SECRET";
    private static final String USER_ID = "URM_USER_ID";
    private static final String IS_TRENDING_ADMIN = "URM_IS_TRENDING_ADMIN";
    private static final String IS_TEMPLATE_ADMIN = "URM_IS_TEMPLATE_ADMIN";
    private static final String SYNCED_APP_VERSION_CODE = "URM_SYNCED_APP_VERSION_CODE";
    private static final String FACEBOOK_USER_ID = "URM_FACEBOOK_USER_ID";
    private static final String IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE = "URM_IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE";
    private static final String IS_FACEBOOK_LOGIN_DISABLED = "URM_IS_FACEBOOK_LOGIN_DISABLED";
    private static final String IS_WATERMARK_REMOVED = "URM_IS_WATERMARK_REMOVED";
    private static final String WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC = "URM_WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC";
    private static final String IS_INTERSTITIAL_REMOVED = "URM_IS_INTERSTITIAL_REMOVED";
    private static final String INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC = "URM_INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC";
    private static final String IN_APP_BILLING_DATA = "URM_IN_APP_BILLING_DATA";
    private static final String CURRENT_CONSUMED_ITEM_TO_PROCESS = "URM_CURRENT_CONSUMED_ITEM_TO_PROCESS";

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static UserRegistrationManager instance;
    /**
     * The application context is held instead of the caller's, so an activity passed to
     * getInstance is not retained by the singleton.
     */
    private final Context applicationContext;

    /**
     * A device that is already registered gets onUserRegistrationSuccessful at once, with no
     * request sent.
     */
    public interface RegisterUserListener {
        void onUserRegistrationSuccessful();

        void onUserRegistrationFailed(String errorMessage);
    }

    public interface UpdateUserRegistrationCurrentAppVersionListener {
        void onUpdateUserRegistrationCurrentAppVersionSuccessful();

        void onUpdateUserRegistrationCurrentAppVersionFailed(String errorMessage);
    }

    public interface InsertWatermarkRemovalHistoryListener {
        /**
         * isConsumptionSuccessful comes from the server answer and is false when that key is
         * missing.
         */
        void onInsertWatermarkRemovalHistoryListenerSuccessful(boolean isConsumptionSuccessful);

        void onInsertWatermarkRemovalHistoryListenerFailed(String errorMessage);
    }

    private UserRegistrationManager(Context context) {
        this.applicationContext = context.getApplicationContext();
    }

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static UserRegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserRegistrationManager(context);
        }
        return instance;
    }

    // region Server calls

    /**
     * REGISTER_DEVICE sends the device details and stores the deviceUniqueId, deviceSecret and
     * userId the server answers with. Registration also reports the app version, which FbbApi
     * adds to every request.
     */
    public void registerUserIfNotYetRegistered(final RegisterUserListener listener) {
        // A stored device id is taken as proof of registration, so no request is sent once one
        // exists.
        if (isUserRegistered()) {
            listener.onUserRegistrationSuccessful();
            return;
        }
        FbbApi.executeApiRequest(new ApiRequest(FbbApi.ApiEndpoints.REGISTER_DEVICE) {
            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payload = new JSONObject();
                // ANDROID_ID is read from the secure settings each time the payload is built.
                payload.put("androidId", Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                payload.put("deviceManufacturer", Build.MANUFACTURER);
                payload.put("deviceModel", Build.MODEL);
                payload.put("sdkInt", Build.VERSION.SDK_INT);
                payload.put("appVersionCode", getAppVersionCode());
                return payload;
            }

            @Override
            public void onApiRequestDone(JSONObject result) {
                // A null result or a missing or empty deviceUniqueId counts as failure and nothing
                // is stored, so isUserRegistered stays false and the next call sends the request
                // again.
                String deviceUniqueId = result == null ? null : result.optString("deviceUniqueId", null);
                if (TextUtils.isEmpty(deviceUniqueId)) {
                    listener.onUserRegistrationFailed("No device id in the registration response");
                    return;
                }
                // The other fields fall back to defaults when the answer lacks them: "" for the
                // secret, 0 for the user id and no admin rights.
                FbbUtils.saveToSharedPreferences(applicationContext, DEVICE_UNIQUE_ID, deviceUniqueId);
                FbbUtils.saveToSharedPreferences(applicationContext, DEVICE_SECRET, result.optString("deviceSecret", ""));
                FbbUtils.saveToSharedPreferences(applicationContext, USER_ID, result.optLong("userId", 0));
                FbbUtils.saveToSharedPreferences(applicationContext, IS_TRENDING_ADMIN, result.optBoolean("isTrendingAdmin", false));
                FbbUtils.saveToSharedPreferences(applicationContext, IS_TEMPLATE_ADMIN, result.optBoolean("isTemplateAdmin", false));
                // Storing the version here lets checkAndSyncCurrentAppVersionWithServer find it
                // already synced right after registration, with no second request.
                FbbUtils.saveToSharedPreferences(applicationContext, SYNCED_APP_VERSION_CODE, getAppVersionCode());
                applyServerFlags(result);
                listener.onUserRegistrationSuccessful();
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onUserRegistrationFailed(errorMessage);
            }
        });
    }

    /**
     * Tells the server with UPDATE_CURRENT_APP_VERSION_IN_ERP when the app runs a version it has
     * not reported yet.
     */
    public void checkAndSyncCurrentAppVersionWithServer(final UpdateUserRegistrationCurrentAppVersionListener listener) {
        // Both codes are captured in finals so the payload and the success handler use the values
        // read here.
        final int appVersionCode = getAppVersionCode();
        final int syncedAppVersionCode = FbbUtils.getIntFromSharedPreferences(applicationContext, SYNCED_APP_VERSION_CODE, 0);
        // Equal codes end the call with success and no request; if the version lookup failed, both
        // the stored default and the current code can be 0 and the call still reports success.
        if (syncedAppVersionCode == appVersionCode) {
            listener.onUpdateUserRegistrationCurrentAppVersionSuccessful();
            return;
        }
        // An unregistered device has no credentials to send, so the call fails without a request.
        if (!isUserRegistered()) {
            listener.onUpdateUserRegistrationCurrentAppVersionFailed("Device is not registered yet");
            return;
        }
        FbbApi.executeApiRequest(new ApiRequest(FbbApi.ApiEndpoints.UPDATE_CURRENT_APP_VERSION_IN_ERP) {
            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payload = getDeviceCredentials();
                payload.put("appVersionCode", appVersionCode);
                payload.put("previousAppVersionCode", syncedAppVersionCode);
                return payload;
            }

            @Override
            public void onApiRequestDone(JSONObject result) {
                // The new version is stored only after the server accepts it, so a failed request
                // leaves the old code and the next call tries again.
                FbbUtils.saveToSharedPreferences(applicationContext, SYNCED_APP_VERSION_CODE, appVersionCode);
                listener.onUpdateUserRegistrationCurrentAppVersionSuccessful();
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onUpdateUserRegistrationCurrentAppVersionFailed(errorMessage);
            }
        });
    }

    /**
     * Records a watermark or ad removal with INSERT_WATERMARK_REMOVAL_HISTORY. The server answers
     * with isConsumptionSuccessful and the device's new entitlement flags, which are stored here.
     * The pending consumed purchase is cleared once the server has taken the record.
     */
    public void insertWatermarkRemovalHistory(final RemoveDefaultWatermarkType removeDefaultWatermarkType, final String remarksOrOriginalJson,
                                              final InsertWatermarkRemovalHistoryListener listener) {
        FbbApi.executeApiRequest(new ApiRequest(FbbApi.ApiEndpoints.INSERT_WATERMARK_REMOVAL_HISTORY) {
            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payload = getDeviceCredentials();
                // The enum's toString and its SKU are both sent; remarksOrOriginalJson goes in as
                // a string under remarks.
                payload.put("removeDefaultWatermarkType", removeDefaultWatermarkType.toString());
                payload.put("sku", removeDefaultWatermarkType.getSku());
                payload.put("remarks", remarksOrOriginalJson);
                return payload;
            }

            @Override
            public void onApiRequestDone(JSONObject result) {
                // A null answer is reported as failure before any flag is stored, and the pending
                // consumed purchase stays stored.
                if (result == null) {
                    listener.onInsertWatermarkRemovalHistoryListenerFailed("Empty response from the server");
                    return;
                }
                applyServerFlags(result);
                // The pending purchase is cleared whatever isConsumptionSuccessful says; on an
                // error or a null answer it stays readable through
                // getCurrentConsumedItemToProcess.
                FbbUtils.removeFromSharedPreferences(applicationContext, CURRENT_CONSUMED_ITEM_TO_PROCESS);
                listener.onInsertWatermarkRemovalHistoryListenerSuccessful(result.optBoolean("isConsumptionSuccessful", false));
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                listener.onInsertWatermarkRemovalHistoryListenerFailed(errorMessage);
            }
        });
    }

    /**
     * Stores the entitlement flags a server answer carries (same keys as the profile data).
     */
    private void applyServerFlags(JSONObject result) {
        // Each group is applied only when its key is present, so an answer without it leaves the
        // stored values untouched; a missing restore time inside a present group is stored as 0,
        // which isRemovedNow reads as removed with no end.
        if (result.has("isWatermarkRemoved")) {
            setIsWatermarkRemoved(result.optBoolean("isWatermarkRemoved"));
            setWatermarkRestoreAtTimestampInUtc(result.optLong("watermarkRestoreAtTimestampInUtc", 0));
        }
        if (result.has("isInterstitialRemoved")) {
            setIsInterstitialRemoved(result.optBoolean("isInterstitialRemoved"));
            setInterstitialRestoreAtTimestampInUtc(result.optLong("interstitialRestoreAtTimestampInUtc", 0));
        }
        if (result.has("isFacebookLoginDisabled")) {
            setIsFacebookLoginDisabled(result.optBoolean("isFacebookLoginDisabled"));
        }
        // The new inAppBillingData replaces the whole stored object, so keys absent from it fall
        // back to the defaults in the billing getters.
        if (result.optJSONObject("inAppBillingData") != null) {
            setInAppBillingData(result.optJSONObject("inAppBillingData"));
        }
    }

    /**
     * Reads the stored identity; before registration both strings are "" and the registration code
     * is "0", while user id 42 is sent as "42".
     */
    private JSONObject getDeviceCredentials() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("deviceUniqueId", getDeviceUniqueId());
        payload.put("deviceSecret", getDeviceSecret());
        payload.put("deviceRegistrationCode", String.valueOf(getUserId()));
        return payload;
    }

    /**
     * Returns 0 if the package manager cannot find this package.
     */
    private int getAppVersionCode() {
        try {
            return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** A JSON request to the backend that expects an object in its "result". */
    private abstract static class ApiRequest implements FbbApi.SimpleApiRequestExpectingObjectListener {
        private final FbbApi.ApiEndpoints endpoint;

        ApiRequest(FbbApi.ApiEndpoints endpoint) {
            this.endpoint = endpoint;
        }

        @Override
        public FbbApi.ApiEndpoints getApiRequestEndPoint() {
            return endpoint;
        }

        /**
         * Nothing runs here; each request reacts only in onApiRequestDone and onApiRequestError.
         */
        @Override
        public void onApiRequestAlways(String result) {
        }
    }

    // endregion

    // region Identity

    public boolean isUserRegistered() {
        // Only the device id is checked; the secret and user id are not.
        return !TextUtils.isEmpty(getDeviceUniqueId());
    }

    /** "" until the device is registered. */
    public String getDeviceUniqueId() {
        return FbbUtils.getStringFromSharedPreferences(applicationContext, DEVICE_UNIQUE_ID, "");
    }

    public String getDeviceSecret() {
        return FbbUtils.getStringFromSharedPreferences(applicationContext, DEVICE_SECRET, "");
    }

    /** Sent to the server as deviceRegistrationCode; 0 until the device is registered. */
    public long getUserId() {
        return FbbUtils.getLongFromSharedPreferences(applicationContext, USER_ID, 0);
    }

    public boolean isTrendingAdmin() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_TRENDING_ADMIN, false);
    }

    public boolean isTemplateAdmin() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_TEMPLATE_ADMIN, false);
    }

    // endregion

    // region Facebook

    public boolean isConnectedWithFacebook() {
        return !TextUtils.isEmpty(getFacebookUserId());
    }

    public String getFacebookUserId() {
        // Defaults to null rather than "", unlike the other string getters;
        // isConnectedWithFacebook treats null and "" alike as not connected.
        return FbbUtils.getStringFromSharedPreferences(applicationContext, FACEBOOK_USER_ID, null);
    }

    public boolean isConnectWithFacebookToRemoveWatermarkDone() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE, false);
    }

    /**
     * Marks the Facebook way of removing the watermark as used; a non-null id is kept as the
     * connected Facebook user.
     */
    public void setAsConnectWithFacebookToRemoveWatermarkDone(String facebookUserId) {
        // The done flag is set even for a null id, and a Facebook id stored earlier then stays in
        // place.
        FbbUtils.saveToSharedPreferences(applicationContext, IS_CONNECT_WITH_FACEBOOK_TO_REMOVE_WATERMARK_DONE, true);
        if (facebookUserId != null) {
            FbbUtils.saveToSharedPreferences(applicationContext, FACEBOOK_USER_ID, facebookUserId);
        }
    }

    public boolean isFacebookLoginDisabled() {
        return FbbUtils.getBooleanFromSharedPreferences(applicationContext, IS_FACEBOOK_LOGIN_DISABLED, false);
    }

    public void setIsFacebookLoginDisabled(boolean isFacebookLoginDisabled) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_FACEBOOK_LOGIN_DISABLED, isFacebookLoginDisabled);
    }

    // endregion

    // region Entitlements

    /**
     * Removed, and either for good (no restore time) or until the restore time.
     */
    private boolean isRemovedNow(String removedKey, String restoreAtKey) {
        if (!FbbUtils.getBooleanFromSharedPreferences(applicationContext, removedKey, false)) {
            return false;
        }
        long restoreAt = FbbUtils.getLongFromSharedPreferences(applicationContext, restoreAtKey, 0);
        // Restore times are epoch milliseconds compared with the device clock. With the flag set,
        // restoreAt 0 keeps it removed for good, while restoreAt 1000 checked at time 2000 gives
        // false, so the watermark or ads return without the stored flag being cleared.
        return restoreAt <= 0 || System.currentTimeMillis() < restoreAt;
    }

    public boolean isWatermarkHiddenForDevice() {
        return isRemovedNow(IS_WATERMARK_REMOVED, WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC);
    }

    public void setIsWatermarkRemoved(boolean isWatermarkRemoved) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_WATERMARK_REMOVED, isWatermarkRemoved);
    }

    public void setWatermarkRestoreAtTimestampInUtc(long timestampInMillis) {
        FbbUtils.saveToSharedPreferences(applicationContext, WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC, timestampInMillis);
    }

    public long getWatermarkRestoreAtTimestampInUtc() {
        return FbbUtils.getLongFromSharedPreferences(applicationContext, WATERMARK_RESTORE_AT_TIMESTAMP_IN_UTC, 0);
    }

    public boolean isInterstitialRemoved() {
        return isRemovedNow(IS_INTERSTITIAL_REMOVED, INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC);
    }

    public void setIsInterstitialRemoved(boolean isInterstitialRemoved) {
        FbbUtils.saveToSharedPreferences(applicationContext, IS_INTERSTITIAL_REMOVED, isInterstitialRemoved);
    }

    public void setInterstitialRestoreAtTimestampInUtc(long timestampInMillis) {
        FbbUtils.saveToSharedPreferences(applicationContext, INTERSTITIAL_RESTORE_AT_TIMESTAMP_IN_UTC, timestampInMillis);
    }

    // endregion

    // region In-app billing

    public void setInAppBillingData(JSONObject inAppBillingData) {
        FbbUtils.saveToSharedPreferences(applicationContext, IN_APP_BILLING_DATA, inAppBillingData);
    }

    /**
     * A missing entry defaults to "{}" and unparsable text also yields an empty object, so the
     * getters below fall back to their defaults.
     */
    private JSONObject getInAppBillingData() {
        try {
            return new JSONObject(FbbUtils.getStringFromSharedPreferences(applicationContext, IN_APP_BILLING_DATA, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** On until the server's inAppBillingData turns it off. */
    public boolean isGoogleInAppPurchasesEnabled() {
        // Reads and parses the stored JSON on every call.
        return getInAppBillingData().optBoolean("isGoogleInAppPurchasesEnabled", true);
    }

    /** Off until the server's inAppBillingData turns it on. */
    public boolean isWebsitePurchasesEnabled() {
        return getInAppBillingData().optBoolean("isWebsitePurchasesEnabled", false);
    }

    /**
     * Keeps the consumed purchase (its Play JSON, which holds the developerPayload) until the
     * server has recorded it.
     */
    public void setCurrentConsumedItemToProcess(Purchase purchase) {
        // Only the Play JSON string is stored; a later call overwrites any purchase still pending.
        FbbUtils.saveToSharedPreferences(applicationContext, CURRENT_CONSUMED_ITEM_TO_PROCESS, purchase.getOriginalJson());
    }

    /** Null when no consumed purchase waits for the server. */
    public JSONObject getCurrentConsumedItemToProcess() {
        // The null default and the isEmpty check together treat a missing or empty value as no
        // pending purchase; unparsable text also gives null.
        String json = FbbUtils.getStringFromSharedPreferences(applicationContext, CURRENT_CONSUMED_ITEM_TO_PROCESS, null);
        try {
            return TextUtils.isEmpty(json) ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    // endregion
}
