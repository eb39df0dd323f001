/*
 * Fetches the first page of trending works for a chosen hashtag list, date range, sort order and
 * verified-only flag, and keeps the chosen filter and the server's pager totals on one
 * process-wide instance. getAllTrendingWorksFromServer builds the request payload, which for a
 * registered device includes its credentials and asks for fresh profile data when none is cached.
 * On success it stores the filter and totals, tells the listener, hands any "profileData" block to
 * a background task that writes each server-supplied setting into other managers and preferences,
 * and then asks ErpUpdatesManager for an ERP update. The nested enums turn filter options into
 * request strings and display labels.
 */
package com.alvolor.image_editor.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.fragments.CreateGradientFragment;
import com.alvolor.image_editor.layer_animations.EditorAnimationPreset;
import com.alvolor.image_editor.models.ExportedEditorImage;
import com.alvolor.image_editor.models.Hashtag;
import com.alvolor.image_editor.receivers.ConnectivityChangedBroadcastReceiver;
import com.alvolor.image_editor.utils.LocaleTransliterator;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.ads.AdmobInfo;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.ads.AudienceNetworkInfo;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.controllers.StickerPacksManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models.ErpUpdate;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.StickerContentProvider;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.presenters.SimpleShareMenuFactory;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton: filter and paging fields are written only by the success callback of
 * getAllTrendingWorksFromServer and are package-private, so same-package code reads them after
 * onGetAllTrendingWorksSuccessful fires.
 */
public class TrendingWorksManager {

    /**
     * Set on the first getInstance call and never cleared, so it lives as long as the process.
     */
    public static TrendingWorksManager sharedInstance = null;

    /**
     * Holds an application context, never an Activity, because the constructor swaps an Activity
     * for its application context.
     */
    public Context applicationContext = null;
    /**
     * Sent as "pageSize"; with the pager totals, 25 rows at 10 per page would be 3 pages, though
     * the page count itself comes from the server.
     */
    public static final int PAGE_SIZE = 10;
    /**
     * Set only after a successful response, so a failed request leaves the previous filter in
     * place.
     */
    FilterDateRange selectedFilterDateRange;
    OrderByType selectedOrderByType;
    boolean selectedShowOnlyVerifiedPosts;
    /**
     * Replaced by the caller's list reference on success, not copied, so later edits to that list
     * show up here.
     */
    ArrayList<Hashtag> currentHashTagsToFilter = new ArrayList<>();

    /**
     * Reset to 0 on every successful first-page fetch, while the request itself always asks for
     * pageIndex 1.
     */
    int currentPageIndex = 0;
    /**
     * Both totals are read from the response's "pager" object; if that object or either int is
     * missing, the JSONException is caught and the older values stay.
     */
    int totalNumberOfRows = 0;
    int totalNumberOfPages = 0;

    ///
    /// MARK:- private constructor method
    ///
    private TrendingWorksManager(Context context) {
        //ENCOURAGE_LIBRARY_USER_TO_INITIALIZE_WITH_APPLICATION_CONTEXT : START
        if (context instanceof Activity) { // can run into memory leak
            // Keeping an Activity in the static singleton would hold it and its views alive after
            // it is destroyed; its application context lives for the whole process.
            context = context.getApplicationContext();
        }
        //ENCOURAGE_LIBRARY_USER_TO_INITIALIZE_WITH_APPLICATION_CONTEXT : END

        this.applicationContext = context;
        initialize();
    }

    private void initialize(){
    }

    ///
    /// MARK:- getInstance method
    ///
    public static TrendingWorksManager getInstance(Context context){
        // Only the first call's context is used; later calls return the same instance and ignore
        // their argument.
        if(sharedInstance != null){
            return sharedInstance;
        }
        sharedInstance = new TrendingWorksManager(context); //ENCOURAGE_LIBRARY_USER_TO_INITIALIZE_WITH_APPLICATION_CONTEXT
        return sharedInstance;
    }

    /**
     * Returns the task from FbbApi.executeApiRequest so the caller can keep or cancel it; results
     * come only through the listener. orderByType and filterDateRange must be non-null because the
     * payload builder calls toString on them.
     */
    public FbbApi.ExecuteApiRequestAsyncTask getAllTrendingWorksFromServer(
            final ArrayList<Hashtag> hashtags,
            final FilterDateRange filterDateRange,
            final OrderByType orderByType,
            final boolean showOnlyVerifiedPosts,
            final GetAllTrendingWorksListener listener
    ){
        final FbbApi.ExecuteApiRequestAsyncTask executeApiRequestAsyncTask = FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {

            @Override
            public void onApiRequestDone(JSONObject obj){
                // The filter is committed only here, so it always matches the last response that
                // succeeded, not the last one requested.
                currentHashTagsToFilter  = hashtags;
                selectedFilterDateRange  = filterDateRange;
                selectedOrderByType      = orderByType;
                selectedShowOnlyVerifiedPosts = showOnlyVerifiedPosts;

                currentPageIndex = 0;
                try{
                    JSONObject pager = obj.getJSONObject("pager");
                    totalNumberOfRows  = pager.getInt("totalNumberOfRows");
                    totalNumberOfPages = pager.getInt("totalNumberOfPages");
                    // The listener fires after the totals are stored but before profile data is
                    // handled; a missing or malformed "pager" skips this call, and the listener
                    // then gets neither callback.
                    listener.onGetAllTrendingWorksSuccessful();
                    // Runs after the listener, and its own JSONException, for example from a
                    // "profileData" value that is not an object, lands in the catch below and
                    // skips the ERP update step.
                    TrendingWorksManager.this.handleReceivedProfileData(obj);
                    //SYNC_LATEST_ERP_UPDATE_THROUGH_ANY_ERP_API_CALL : START
                    ErpUpdatesManager.getInstance(applicationContext).getLatestErpUpdateFromServerIfRequired(false,
                            new ErpUpdatesManager.GetLatestErpUpdateListener() {
                                @Override
                                public void onGetLatestErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject obj) {
                                    // A null update from a successful call means there is nothing
                                    // new, so the receiver is not invoked.
                                    if (erpUpdate == null) {
                                        FbbUtils.log("onGetLatestErpUpdateSuccessful : erpUpdate is null so ignoring");
                                        return;
                                    }

                                    try {
                                        // Failures inside the receiver are only printed, so an ERP
                                        // update problem never reaches the trending-works
                                        // listener.
                                        ConnectivityChangedBroadcastReceiver.onNewErpUpdateReceived(
                                                applicationContext,
                                                erpUpdate,
                                                obj
                                        );
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onGetLatestErpUpdateError(String message) {
                                    FbbUtils.log("onGetLatestErpUpdateError : " + message);
                                }
                            });
                    //SYNC_LATEST_ERP_UPDATE_THROUGH_ANY_ERP_API_CALL : END
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onApiRequestError(String message){
                // The only way errors reach the caller; failures while handling a successful
                // response are printed, not reported.
                listener.onGetAllTrendingWorksError(message);
            }

            @Override
            public void onApiRequestAlways(String response){

            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                // Called by FbbApi to get the request body; keys are added in a set order, and a
                // JSONException thrown here propagates to FbbApi.
                final JSONObject payloadConfig = new JSONObject();
                UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(applicationContext);
                    // Always the first page, so this method starts a fresh listing, not a
                    // follow-on page.
                    payloadConfig.put("pageIndex", 1);
                    payloadConfig.put("pageSize", PAGE_SIZE);

                    payloadConfig.put("showOnlyVerifiedPosts", showOnlyVerifiedPosts);
                    // toString yields the constant's exact name, e.g. FAVORITES_FIRST is sent as
                    // "FAVORITES_FIRST".
                    payloadConfig.put("orderByType", orderByType.toString());
                    payloadConfig.put("filterDateRange", filterDateRange.toString());
                    payloadConfig.put("hashtags", HashtagManager.toCsvString(hashtags));
                    try {
                        // Screen size is optional: with no metrics, or if reading them throws,
                        // both keys are left out and the request still goes out.
                        DisplayMetrics deviceScreenInfo = FbbApplication.getDeviceScreenInfo();
                        if(deviceScreenInfo != null){
                            payloadConfig.put("deviceScreenWidthInPixels", deviceScreenInfo.widthPixels);
                            payloadConfig.put("deviceScreenHeightInPixels", deviceScreenInfo.heightPixels);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                // Unregistered devices send only the filter and screen size, with no credentials
                // and no profile-data request.
                if (userRegistrationManager.isUserRegistered()) {
                    payloadConfig.put("deviceUniqueId", userRegistrationManager.getDeviceUniqueId());
                    payloadConfig.put("deviceSecret", userRegistrationManager.getDeviceSecret());
                    payloadConfig.put("deviceRegistrationCode", String.valueOf(userRegistrationManager.getUserId()));

                    // Asks for profile data only when the cache flag is not set; after
                    // handleReceivedProfileData sets it, later requests send false and skip the
                    // block below.
                    payloadConfig.put("getLatestProfileData", FbbApplication.isLatestProfileDataInCache() ? false : true);
                    if (!FbbApplication.isLatestProfileDataInCache()) {
                        try {
                            // Any failure in this block, such as token lookup, is printed and the
                            // remaining sync keys are left out, but the request still goes out.
                            payloadConfig.put("latestProfileDataLastSyncedAt", FbbApplication.getLatestProfileDataLastSyncedAt(applicationContext));
                            String firebaseToken = FirebaseInstanceId.getInstance().getToken();
                            payloadConfig.put("firebaseToken", firebaseToken);
                            if(userRegistrationManager.isConnectedWithFacebook()){
                                payloadConfig.put("facebookUserId", userRegistrationManager.getFacebookUserId());
                            }
                            else{
                                // -1 stands for an account not linked; the id is always sent in
                                // the uncached case so the server sees the key either way.
                                payloadConfig.put("facebookUserId", -1);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                // credentials are left out of the logged copy
                JSONObject loggedPayloadConfig = new JSONObject(payloadConfig.toString());
                // The removals act on a copy parsed from the payload's text, so the object
                // returned below still carries both keys.
                loggedPayloadConfig.remove("deviceSecret");
                loggedPayloadConfig.remove("firebaseToken");
                log("Sending 1st page req : " + loggedPayloadConfig);
                log("getApiRequestPayloadConfig : 7 ");
                return payloadConfig;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint(){
                return FbbApi.ApiEndpoints.GET_TRENDING_WORKS;
            }
        });
        return executeApiRequestAsyncTask;
    }

    ///
    /// MARK:- handleReceivedProfileData method
    ///
    private void handleReceivedProfileData(JSONObject obj) throws JSONException {
        // Responses without "profileData" change nothing locally, and the cache flag stays unset.
        if(obj.has("profileData")){
            log("profileData : " + "\n\n" + obj.getJSONObject("profileData") + " \n\n");
            // The cache flag is set before the background task applies anything, so if the task
            // later fails partway, the next request still sends getLatestProfileData false.
            FbbApplication.setAsLatestProfileDataCacheAvailable(applicationContext);
            
            // The constructor reads "profileData" right away, so a non-object value throws here,
            // before any task starts.
            AsyncTaskV2<String, String, String> asyncTaskV2 = new HandleProfileDataAsyncTaskV2(this, obj);
            asyncTaskV2.executeOnPreferredExecutor();
        }
    }

    /**
     * Static, so it has no hidden reference to the outer instance; it keeps an explicit one for
     * logging and its context. It applies each optional profile key in the order written, off the
     * calling thread.
     */
    private static class HandleProfileDataAsyncTaskV2 extends AsyncTaskV2<String, String, String> {
        JSONObject profileData;
        JSONObject result;
        Context applicationContext;
        TrendingWorksManager trendingWorksManager;
        UserRegistrationManager userRegistrationManager;

        /**
         * Keeps the whole response in result because some keys read below sit beside
         * "profileData", not inside it.
         */
        public HandleProfileDataAsyncTaskV2 (TrendingWorksManager trendingWorksManager, JSONObject result) throws JSONException {
            this.trendingWorksManager = trendingWorksManager;
            this.applicationContext = trendingWorksManager.applicationContext;
            this.result = result;
            this.profileData = result.getJSONObject("profileData");
            userRegistrationManager = UserRegistrationManager.getInstance(applicationContext);
        }

        @Override
        protected String doInBackground(String... strings) {
            // One try covers every key: the first type mismatch stops all later keys, including
            // the app-version check, and what was set before it stays.
            try {
                if (profileData != null) {
                    trendingWorksManager.log("profileData inside async task : ");
                    if (profileData.has("sampleGradients")) {
                        CreateGradientFragment.setSampleGradients(applicationContext,
                                profileData.getJSONArray("sampleGradients"));
                    }

                    if (profileData.has("customJsonObjectAttributesToSet")) {
                        StickerContentProvider.setCustomJsonObjectAttributesToSetJson(applicationContext,
                                profileData.getJSONObject("customJsonObjectAttributesToSet"));
                    }

                    if (profileData.has("admobInfoJsonObjectToUse")) {
                        AdmobInfo.setCustomAdmobInfoToUse(applicationContext,
                                profileData.getJSONObject("admobInfoJsonObjectToUse"));
                    }

                    // optInt falls back to LOLLIPOP when the value is not a number, where the
                    // other numeric keys would throw and stop the run.
                    if (profileData.has("minSdkIntForLibWebPEncoding2")) {
                        ExportedEditorImage.setMinSdkIntForLibWebPEncoding(applicationContext,
                                profileData.optInt("minSdkIntForLibWebPEncoding2", Build.VERSION_CODES.LOLLIPOP));
                    }
                    if (profileData.has("addToWhatsAppButtonText")) {
                        StickerPacksManager.setAddToWhatsAppButtonText(applicationContext,
                                profileData.getString("addToWhatsAppButtonText"));
                    }

                    if (profileData.has("layerContainerPaddingPercentage")) {
                        Editor.setLayerContainerPaddingPercentageToUse(applicationContext,
                                (float) profileData.getDouble("layerContainerPaddingPercentage"));
                    }

                    if (profileData.has("isAudienceNetworkEnabled")) {
                        AudienceNetworkInfo.setEnabled(applicationContext,
                                profileData.getBoolean("isAudienceNetworkEnabled"));
                    }

                    if (profileData.has("requiredScalingFactor")) {
                        Editor.setRequiredScalingFactor(applicationContext,
                                (float) profileData.getDouble("requiredScalingFactor"));
                    }

                    if (profileData.has("requiredScalingFactorForGifCanvas")) {
                        Editor.setRequiredScalingFactorForGifCanvas(applicationContext,
                                (float) profileData.getDouble("requiredScalingFactorForGifCanvas"));
                    }

                    if (profileData.has("lastGifFrameDelay")) {
                        Editor.setLastGifFrameDelay(applicationContext,
                                profileData.getInt("lastGifFrameDelay"));
                    }

                    if (profileData.has("normalGifFrameDelay")) {
                        Editor.setNormalGifFrameDelay(applicationContext,
                                profileData.getInt("normalGifFrameDelay"));
                    }

                    if (profileData.has("threadIndexLimitForCachingBitmapInMemory")) {
                        Editor.setThreadIndexLimitForCachingBitmapInMemory(applicationContext,
                                profileData.getInt("threadIndexLimitForCachingBitmapInMemory"));
                    }

                    if (profileData.has("sleepTimeoutForMainWhileLoop_Gif")) {
                        EditorAnimationPreset.setSleepTimeoutForMainWhileLoop_Gif(applicationContext,
                                profileData.getInt("sleepTimeoutForMainWhileLoop_Gif"));
                    }

                    if (profileData.has("sleepTimeoutForMainWhileLoop_Mp4")) {
                        EditorAnimationPreset.setSleepTimeoutForMainWhileLoop_Mp4(applicationContext,
                                profileData.getInt("sleepTimeoutForMainWhileLoop_Mp4"));
                    }

                    if (profileData.has("isFacebookLoginDisabled")) {
                        userRegistrationManager.setIsFacebookLoginDisabled(
                                profileData.getBoolean("isFacebookLoginDisabled"));
                    }

                    if (profileData.has("isMemeImagesDisabled")) {
                        Editor.setIsMemeImagesDisabled(applicationContext,
                                profileData.getBoolean("isMemeImagesDisabled"));
                    }

                    if (profileData.has("isExportAsGifEnabled")) {
                        Editor.setIsExportAsGifEnabled(applicationContext,
                                profileData.getBoolean("isExportAsGifEnabled"));
                    }

                    if (profileData.has("isExportAsMp4Enabled")) {
                        Editor.setIsExportAsMp4Enabled(applicationContext,
                                profileData.getBoolean("isExportAsMp4Enabled"));
                    }

                    if (profileData.has("isAnimationRepeatCountEnabled")) {
                        Editor.setAnimationRepeatCountEnabled(applicationContext,
                                profileData.getBoolean("isAnimationRepeatCountEnabled"));
                    }

                    if (profileData.has("transliterationRequestUrl")) {
                        LocaleTransliterator.setTransliterationRequestUrl(applicationContext,
                                profileData.getString("transliterationRequestUrl"));
                    }

                    // A JSON null is skipped here, so the saved text is kept as it was.
                    if (profileData.has("visitWebsiteForRDWText") && !profileData.isNull("visitWebsiteForRDWText")) {
                        FbbUtils.saveToSharedPreferences(applicationContext, "VISIT_WEBSITE_FOR_RDW_TEXT", profileData.getString("visitWebsiteForRDWText"));
                    }


                    // Only the key's presence counts; its value is never read, and each of the
                    // five managers has its sync timeout reset.
                    if (profileData.has("resetSyncDataFromServerTimeouts")) {
                        TemplatesManager.getInstance(applicationContext).resetSyncDataTimeout();
                        ClipArtsManager.getInstance(applicationContext).resetSyncDataTimeout();
                        BackgroundFramesManager.getInstance(applicationContext).resetSyncDataTimeout();
                        ErpUpdatesManager.getInstance(applicationContext).resetSyncDataTimeout();
                        TaggedImagesManager.getInstance(applicationContext).resetSyncDataTimeout();
                    }

                    // The restore timestamp is read only inside this block, so a timestamp sent
                    // without "isWatermarkRemoved" is ignored; the interstitial pair below follows
                    // the same rule.
                    if (profileData.has("isWatermarkRemoved")) {
                        userRegistrationManager.setIsWatermarkRemoved(profileData.getBoolean("isWatermarkRemoved"));

                        if (profileData.has("watermarkRestoreAtTimestampInUtc")) {
                            userRegistrationManager.setWatermarkRestoreAtTimestampInUtc(profileData.getLong("watermarkRestoreAtTimestampInUtc"));
                        }
                    }

                    if (profileData.has("isInterstitialRemoved")) {
                        userRegistrationManager.setIsInterstitialRemoved(profileData.getBoolean("isInterstitialRemoved"));

                        if (profileData.has("interstitialRestoreAtTimestampInUtc")) {
                            userRegistrationManager.setInterstitialRestoreAtTimestampInUtc(profileData.getLong("interstitialRestoreAtTimestampInUtc"));
                        }
                    }

                    if (profileData.has("inAppBillingData")) {
                        userRegistrationManager.setInAppBillingData(profileData.getJSONObject("inAppBillingData"));
                    }

                    // optBoolean uses true when the value is not a boolean.
                    if (profileData.has("useScalingInEditor")) {
                        ExportedEditorImagesManager.getInstance(applicationContext)
                                .setUseScalingIfRequired(profileData.optBoolean("useScalingInEditor", true));
                    }

                    if (profileData.has("shareMessageToAppend")) {
                        SimpleShareMenuFactory.setShareMessageToAppend(
                                applicationContext,
                                profileData.getString("shareMessageToAppend")
                        );
                    }

                    if (profileData.has("disableEndasysInAboutUs")) {
                        FbbUtils.saveToSharedPreferences(applicationContext, "disableEndasysInAboutUs", (profileData.optBoolean("disableEndasysInAboutUs", true)));
                    }

                    if (profileData.has("primarySupportPhoneNumber")) {
                        FbbUtils.setPrimarySupportPhoneNumber(applicationContext, profileData.optString("primarySupportPhoneNumber", ""));
                    }

                    if (profileData.has("secondarySupportPhoneNumber")) {
                        FbbUtils.setSecondarySupportPhoneNumber(applicationContext, profileData.optString("secondarySupportPhoneNumber", ""));
                    }
                    
                    // Can only mark the step done: once it is done locally, a later response
                    // saying it was not used does not undo it.
                    if(userRegistrationManager.isConnectWithFacebookToRemoveWatermarkDone() == false) {
                        if (profileData.has("isConnectWithFacebookToRemoveWatermarkUsedAlready")) {
                            boolean isConnectWithFacebookToRemoveWatermarkUsedAlready = profileData.getBoolean("isConnectWithFacebookToRemoveWatermarkUsedAlready");
                            if (isConnectWithFacebookToRemoveWatermarkUsedAlready == true) {
                                userRegistrationManager.setAsConnectWithFacebookToRemoveWatermarkDone(null);
                            }
                        }
                    }



                }

                // Read from the top-level response, not from "profileData".
                if (result.has("taggedImagesToShowInShortcut")) {
                    FbbUtils.saveToSharedPreferences(applicationContext, "TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT", result.getString("taggedImagesToShowInShortcut"));
                }
                // A missing or null "latestAppVersionDetails" clears any update notice stored
                // before, so each processed response sets the update state anew.
                if (result.has("latestAppVersionDetails") && !result.isNull("latestAppVersionDetails")) {
                    JSONObject latestAppVersionDetails = result.getJSONObject("latestAppVersionDetails");
                    trendingWorksManager.log("New latestAppVersionDetails Available : " + latestAppVersionDetails);

                    FbbApplication.setNewUpdateAvailableForAppDetails(latestAppVersionDetails);
                } else {
                    trendingWorksManager.log("App already using latest version");
                    FbbApplication.setNewUpdateAvailableForAppDetails(null);
                }

                trendingWorksManager.log("profile data inside async task last line");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Executor getPreferredExecutor() {
            // Runs on the parallel executor, so several profile-data tasks may overlap if
            // responses arrive close together.
            return EXECUTORS.PARALLEL;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
        }

        @Override
        protected void onPostExecute(String s) {
            // Clean-up runs after the background pass, whether it applied every key or stopped
            // early on an exception.
            if(applicationContext != null){
                ConnectivityChangedBroadcastReceiver.doCleanUpTasksIfNecessary(applicationContext);
            }
        }
    }

    public void logError(String msg){
        FbbUtils.logError(getClass().getSimpleName(), msg);
    }

    public void logWarning(String msg){
        FbbUtils.logWarning(getClass().getSimpleName(), msg);
    }

    /**
     * Static so the nested task and the anonymous callbacks log under the same tag, the class's
     * simple name.
     */
    public static void log(String msg){
        FbbUtils.log(TrendingWorksManager.class.getSimpleName(), msg);
    }
    ///
    /// MARK:- enum
    ///


    public enum OrderByType {
        LATEST_FIRST, FAVORITES_FIRST;

        /**
         * name() is already upper case for these constants, so toUpperCase changes nothing and the
         * server gets the exact constant name.
         */
        @Override
        public String toString()
        {
            return name().toUpperCase();
        }

        /**
         * Matches ignoring case, e.g. "latest_first" gives LATEST_FIRST; an unknown string gives
         * null, and a null argument throws NullPointerException from toUpperCase.
         */
        public static OrderByType from(String orderByTypeStr)
        {
            OrderByType ret = null;
            switch (orderByTypeStr.toUpperCase()) {
                case "LATEST_FIRST":
                    ret = LATEST_FIRST;
                    break;
                case "FAVORITES_FIRST":
                    ret = FAVORITES_FIRST;
                    break;
            }
            return ret;
        }

        /**
         * Display label only; the request uses toString instead.
         */
        public String getFriendlyName()
        {
            String ret = "";
            switch (this) {
                case LATEST_FIRST:
                    ret = "Latest First";
                    break;
                case FAVORITES_FIRST:
                    ret = "Favorites First";
                    break;
            }
            return ret;
        }
    }

    /**
     * Date window for the listing, sent as the constant's name, e.g. WEEK as "WEEK".
     */
    public enum FilterDateRange {
        TODAY, WEEK, MONTH, ALL_TIME;

        @Override
        public String toString()
        {
            return name().toUpperCase();
        }

        /**
         * Same rule as OrderByType.from: case-insensitive, null for unknown text, and it throws on
         * a null argument.
         */
        public static FilterDateRange from(String str)
        {
            FilterDateRange ret = null;
            switch (str.toUpperCase()) {
                case "TODAY":
                    ret = TODAY;
                    break;
                case "WEEK":
                    ret = WEEK;
                    break;
                case "MONTH":
                    ret = MONTH;
                    break;
                case "ALL_TIME":
                    ret = ALL_TIME;
                    break;
            }
            return ret;
        }

        /**
         * Display label, e.g. WEEK shows as "This Week" while the server still gets "WEEK".
         */
        public String getFriendlyName()
        {
            String ret = "";
            switch (this) {
                case TODAY:
                    ret = "Today";
                    break;
                case WEEK:
                    ret = "This Week";
                    break;
                case MONTH:
                    ret = "This Month";
                    break;
                case ALL_TIME:
                    ret = "All Time";
                    break;
            }
            return ret;
        }
    }

    /**
     * Success carries no data: callers read the stored pager totals and filter from the manager.
     * Errors pass on only FbbApi's message, and errors while handling a response never reach here.
     */
    public interface GetAllTrendingWorksListener {
        void onGetAllTrendingWorksSuccessful();
        void onGetAllTrendingWorksError(String message);
    }

}
