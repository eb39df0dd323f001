/*
 * Talks to the app's backend over HTTP in three ways: form-encoded JSON POSTs through
 * HttpURLConnection, multipart POSTs through OkHttp, and file downloads streamed to disk. A caller
 * implements a listener that supplies the endpoint and payload, or the URL and save path, and
 * receives the outcome. The static entry points wrap that listener in an AsyncTaskV2 subclass and
 * start it on the task's preferred executor. Each background step reduces its outcome to a JSON
 * string: the server body on success, or an object with error and errorMessage. The post-execute
 * step parses that string to pick the done or error callback, then calls the always callback.
 * Downloads and JSON requests attach device and app identification, as headers and as
 * underscore-prefixed config keys respectively.
 */
package com.alvolor.boilerplate.utils;

import android.os.AsyncTask;

import com.alvolor.boilerplate.base.FbbApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to call the app's backend API and to download files over the network.
 */
public class FbbApi {

    /**
     * These fields are static but not final. WEB_API_ROOT is built from WEB_ROOT once, at class
     * initialization, so reassigning WEB_ROOT later does not change WEB_API_ROOT.
     * ApiEndpoints.toString() reads WEB_API_ROOT on every call, so it does follow reassignment of
     * that field.
     */
    public static String WEB_ROOT = "https://www.appbackend.example";
    public static String WEB_API_ROOT = WEB_ROOT + "/whatsAppStatusMakerAppApiV1";
    /**
     * Plain-http root used only by CONVERT_STICKER_TO_WEBP_PORT_80, whose name matches http's
     * default port. Every other endpoint goes through the https-based WEB_API_ROOT.
     */
    public static String ERP_TRIMMED_ROOT = "http://www.appbackend.example/stickerMaker";

    // Only ENDPOINTS
    public enum ApiEndpoints {
        REGISTER_DEVICE,
        UPDATE_CURRENT_APP_VERSION_IN_ERP,
        REPORT_APP_CRASH,
        GET_LATEST_PROMO_DETAILS,
        GET_LATEST_APP_VERSION_DETAILS,
        UPDATE_LAST_SEEN_OF_DEVICE,

        TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK,
        ADD_EXPORTED_IMAGE_AS_TRENDING,
        REMOVE_EXPORTED_IMAGE_FROM_TRENDING,

        GET_TRENDING_WORKS,

        GET_FACEBOOK_PAGE_POSTS,
        GET_FACEBOOK_PAGE_POSTS_GIF,

        GET_ALL_BACKGROUND_FRAMES_DATA,
        GET_ALL_CLIP_ARTS_DATA,
        GET_ALL_CUSTOM_FONTS_DATA,
        GET_ALL_TAGGED_IMAGE_TAGS,
        GET_TAGGED_IMAGES,
        TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK,
        GET_ALL_TEMPLATES_DATA,
        UPLOAD_TEMPLATE,
        GET_ERP_UPDATES,
        GET_LATEST_ERP_UPDATE,
        GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION,
        GET_WATERMARKS,
        GET_ALL_QUOTES_DATA,
        GET_ALL_PATTERNS_DATA,
        INSERT_WATERMARK_REMOVAL_HISTORY,
        UPDATE_FACEBOOK_LOGIN_INFORMATION,
        TRACK_ERP_UPDATE_ACTION_STATUS,
        CONVERT_STICKER_TO_WEBP,
        CONVERT_STICKER_TO_WEBP_PORT_80,
        SUBMIT_FEEDBACK;

        @Override
        public String toString() {
            String url = null;
            switch (this) {
                case REGISTER_DEVICE : {
                    url = WEB_API_ROOT + "/registerDevice"; break;
                }
                case UPDATE_CURRENT_APP_VERSION_IN_ERP : {
                    url = WEB_API_ROOT + "/updateCurrentAppVersionInErp"; break;
                }
                case REPORT_APP_CRASH : {
                    url = WEB_API_ROOT + "/reportAppCrash"; break;
                }
                case GET_LATEST_PROMO_DETAILS: {
                    url = WEB_API_ROOT + "/getLatestPromoDetails"; break;
                }
                case UPDATE_LAST_SEEN_OF_DEVICE : {
                    url = WEB_API_ROOT + "/updateLastSeenOfDevice"; break;
                }
                case INSERT_WATERMARK_REMOVAL_HISTORY: {
                    url = WEB_API_ROOT + "/insertWatermarkRemovalHistory"; break;
                }
                case GET_LATEST_APP_VERSION_DETAILS : {
                    url = WEB_API_ROOT + "/getLatestAppVersionDetails"; break;
                }
                case ADD_EXPORTED_IMAGE_AS_TRENDING : {
                    url = WEB_API_ROOT + "/addExportedImageAsTrending"; break;
                }
                case REMOVE_EXPORTED_IMAGE_FROM_TRENDING : {
                    url = WEB_API_ROOT + "/removeExportedImageFromTrending"; break;
                }
                case GET_TRENDING_WORKS : {
                    url = WEB_API_ROOT + "/getTrendingWorks"; break;
                }
                case GET_ALL_BACKGROUND_FRAMES_DATA: {
                    url = WEB_API_ROOT + "/getAllBackgroundFramesData"; break;
                }
                case GET_ALL_CLIP_ARTS_DATA: {
                    url = WEB_API_ROOT + "/getAllClipArtsData"; break;
                }
                case GET_ALL_TEMPLATES_DATA: {
                    url = WEB_API_ROOT + "/getAllTemplatesData"; break;
                }
                case GET_ALL_TAGGED_IMAGE_TAGS: {
                    url = WEB_API_ROOT + "/getAllTaggedImageTags"; break;
                }
                case GET_TAGGED_IMAGES: {
                    url = WEB_API_ROOT + "/getTaggedImages"; break;
                }
                case GET_ERP_UPDATES: {
                    url = WEB_API_ROOT + "/getErpUpdates"; break;
                }
                case GET_LATEST_ERP_UPDATE: {
                    url = WEB_API_ROOT + "/getLatestErpUpdate"; break;
                }
                case GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION: {
                    url = WEB_API_ROOT + "/getLatestErpUpdateForDailyNotification"; break;
                }
                case GET_WATERMARKS: {
                    url = WEB_API_ROOT + "/getWatermarks"; break;
                }
                case GET_ALL_QUOTES_DATA: {
                    url = WEB_API_ROOT + "/getAllQuotesData"; break;
                }
                case GET_ALL_PATTERNS_DATA: {
                    url = WEB_API_ROOT + "/getAllPatternsData"; break;
                }
                case GET_ALL_CUSTOM_FONTS_DATA: {
                    url = WEB_API_ROOT + "/getAllCustomFontsData"; break;
                }
                case TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK: {
                    url = WEB_API_ROOT + "/toggleFavoriteStatusOfTrendingWork"; break;
                }
                case TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK: {
                    url = WEB_API_ROOT + "/toggleVerifiedStatusOfTrendingWork"; break;
                }
                case UPLOAD_TEMPLATE: {
                    url = WEB_API_ROOT + "/uploadTemplate"; break;
                }
                case GET_FACEBOOK_PAGE_POSTS: {
                    url = WEB_API_ROOT + "/getFacebookPagePosts"; break;
                }
                case GET_FACEBOOK_PAGE_POSTS_GIF: {
                    url = WEB_API_ROOT + "/getFacebookPagePosts_Gif"; break;
                }
                case SUBMIT_FEEDBACK: {
                    url = WEB_API_ROOT + "/submitFeedback"; break;
                }
                case TRACK_ERP_UPDATE_ACTION_STATUS: {
                    url = WEB_API_ROOT + "/trackErpUpdateActionStatus"; break;
                }
                case UPDATE_FACEBOOK_LOGIN_INFORMATION: {
                    url = WEB_API_ROOT + "/updateFacebookLoginInformation"; break;
                }
                case CONVERT_STICKER_TO_WEBP: {
                    url = WEB_API_ROOT + "/convertStickerToWebp"; break;
                }
                case CONVERT_STICKER_TO_WEBP_PORT_80: {
                    url = ERP_TRIMMED_ROOT + "/convertStickerToWebp"; break;
                }
            }
            return url;
        }

    }

    // region Listeners

    // Simple API Request Listeners
    public interface SimpleApiRequestBaseListener {
        /**
         * The JSON request task reads the endpoint and payload config in its background step. It
         * then calls onApiRequestError or the subtype's onApiRequestDone, followed by
         * onApiRequestAlways with the raw response string, unless the task was cancelled
         * forcefully.
         */
        public ApiEndpoints getApiRequestEndPoint();
        /**
         * Returning null is allowed: the body is then source={} with none of the identification
         * keys. A JSONException thrown here is caught and leaves the config null, with the same
         * effect.
         */
        public JSONObject getApiRequestPayloadConfig() throws JSONException;
        public void onApiRequestError(String errorMessage);
        public void onApiRequestAlways(String result);
    }
    public interface SimpleApiRequestExpectingArrayListener extends SimpleApiRequestBaseListener {
        /**
         * Receives the "result" array when the response contains "success", or null when it has no
         * "result" key. Implementing neither subtype means no done callback is made at all.
         */
        public void onApiRequestDone(JSONArray result);
    }
    public interface SimpleApiRequestExpectingObjectListener extends SimpleApiRequestBaseListener {
        /**
         * A "result" that is not a JSON object makes getJSONObject throw, and the task reports
         * that through onApiRequestError instead.
         */
        public void onApiRequestDone(JSONObject result);
    }

    // Simple Multipart API Request Listeners
    public interface SimpleMultipartApiRequestBaseListener {
        public ApiEndpoints getApiRequestEndPoint();
        /**
         * The body is posted exactly as returned, with no identification fields added, so anything
         * the server needs must already be in it. A null body fails while the request is built and
         * comes back as an error.
         */
        public RequestBody getApiRequestPayloadBody();
        public void onApiRequestProgress(int percentage);
        public void onApiRequestError(String errorMessage);
        public void onApiRequestAlways(String result);
    }
    public interface SimpleMultipartApiRequestExpectingArrayListener extends SimpleMultipartApiRequestBaseListener {
        /**
         * Same contract as the JSON variant: the "result" value, or null when the key is absent.
         */
        public void onApiRequestDone(JSONArray result);
    }
    public interface SimpleMultipartApiRequestExpectingObjectListener extends SimpleMultipartApiRequestBaseListener {
        public void onApiRequestDone(JSONObject result);
    }

    // Asset Loader Listener
    public interface DownloadFileListener {
        /**
         * Order for one download: onBeforeStart from onPreExecute, then getDownloadUrl, then
         * getFileLengthInBytes (only if the server sends no length), then getFilePathToSave. Next
         * comes onDownloadProgress for each changed percentage, then onDownloadSuccessful or
         * onDownloadFailed, then onDownloadAlways. None of the final three run if the task was
         * cancelled.
         */
        public void onBeforeStart();
        public String getFilePathToSave();
        public String getDownloadUrl();
        /**
         * Read only when getContentLength() is negative, and used as the divisor for the
         * percentage. A value of 0 would make that long division throw, and the download would end
         * as failed.
         */
        public int getFileLengthInBytes();
        public void onDownloadProgress(int percentage);
        public void onDownloadSuccessful();
        public void onDownloadFailed(String errorMessage);
        public void onDownloadAlways(String result);
    }

    // endregion

    // Runs a simple API request on the task's preferred executor
    public static ExecuteApiRequestAsyncTask executeApiRequest (SimpleApiRequestBaseListener apiRequestListener) {
        // The task starts here, so the listener must be ready to answer its getters before this
        // call. The returned task is what the caller keeps in order to call cancelAsyncTask.
        ExecuteApiRequestAsyncTask async = new ExecuteApiRequestAsyncTask(apiRequestListener);
        async.executeOnPreferredExecutor();
        return async;
    }

    // Runs a multipart API request on the task's preferred executor
    public static ExecuteMultipartApiRequestAsyncTask executeMultipartApiRequest (SimpleMultipartApiRequestBaseListener apiRequestListener) {
        ExecuteMultipartApiRequestAsyncTask async = new ExecuteMultipartApiRequestAsyncTask(apiRequestListener);
        async.executeOnPreferredExecutor();
        return async;
    }

    // Downloads a file in a background task, reporting progress to the listener
    public static DownloadFileAsyncTask downloadFileFromNetwork(DownloadFileListener listener) {
        // Returns the running task so the caller can later abort it with cancelAsyncTask.
        DownloadFileAsyncTask downloadFileAsyncTask = new DownloadFileAsyncTask(listener);
        downloadFileAsyncTask.executeOnPreferredExecutor();
        return downloadFileAsyncTask;
    }
    // Downloads a file on the calling thread and returns a JSON result string
    public static String downloadFileFromNetworkSync(String downloadUrl, String filepath) {
        // Stays as this success object unless the catch replaces it with an error object. Callers
        // distinguish the two by the presence of errorMessage, as
        // DownloadFileAsyncTask.onPostExecute does.
        String result = "{\"success\" : true}";
        try {
            // The connect and the whole read loop run on the calling thread. On Android that
            // thread must not be the main thread, where network access throws.
            URL url = new URL(downloadUrl);
            URLConnection connection = url.openConnection();

            // Header setup has its own catch, so a failure reading registration state or the app
            // type is only logged. The download then continues without the remaining headers.
            try {
                // Identify the device and the app to the server
                UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
                if (userRegistrationManager != null && userRegistrationManager.isUserRegistered()) {
                    // The device id goes out twice, as the Basic Authorization value and as its
                    // own header. Both are skipped for unregistered devices, while the app id,
                    // version code and app-type headers are always attempted.
                    connection.addRequestProperty("Authorization", "Basic " + userRegistrationManager.getDeviceUniqueId());
                    connection.addRequestProperty("X-Device-Unique-Id", userRegistrationManager.getDeviceUniqueId());
                }
                connection.addRequestProperty("X-App-Id", "com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker");
                connection.addRequestProperty("X-App-Version-Code", String.valueOf(7017));
                if (FbbApplication.isRrmVersion()) {
                    connection.addRequestProperty("X-Is-Rrm", "1");
                }
                connection.addRequestProperty(FbbApplication.getAppVersionType().getApiIdentifierHeader(), "1");
            } catch (Exception e) {
                log("Error adding headers to fbb api download sync : " + e);
            }

            // Request properties must be added before this call; a URLConnection rejects them once
            // it is connected.
            connection.connect();

            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(connection.getInputStream());
            // FileOutputStream creates or truncates the file at filepath, so the parent directory
            // must already exist.
            OutputStream output = new FileOutputStream(filepath);

            // Reads fill at most 4096 bytes and may return fewer, which is why only count bytes
            // from each read are written.
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            int lastProgress = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                int progress = (int) (total * 100 / fileLength);
                if (lastProgress != progress) {
                    lastProgress = progress;
                }
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            e.printStackTrace();

            log(" Exp in download file " + e.getMessage());
            e.printStackTrace();
            // JSONObject.quote escapes the exception text so the string stays parseable, giving
            // for example {"error" : true, "errorMessage" : "java.io.FileNotFoundException: ..."}.
            result = " {\"error\" : true, \"errorMessage\" : " + JSONObject.quote(e.toString()) + " } ";
        }
        return result;
    }
    /**
     * Async form of the download. input is a field rather than a local so cancelAsyncTask can
     * close it from outside the background step, making a blocked read fail.
     */
    public static class DownloadFileAsyncTask extends AsyncTaskV2<String, Integer, String> {
        InputStream input;
        final DownloadFileListener listener;

        public DownloadFileAsyncTask(DownloadFileListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            listener.onBeforeStart();
        }
        @Override
        protected String doInBackground(String... params) {
            String result = "{\"success\" : true}";
            try {
                URL url = new URL(listener.getDownloadUrl());
                URLConnection connection = url.openConnection();

                try {
                    // Identify the device and the app to the server
                    UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
                    if (userRegistrationManager != null && userRegistrationManager.isUserRegistered()) {
                        connection.addRequestProperty("Authorization", "Basic " + userRegistrationManager.getDeviceUniqueId());
                        connection.addRequestProperty("X-Device-Unique-Id", userRegistrationManager.getDeviceUniqueId());
                    }
                    connection.addRequestProperty("X-App-Id", "com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker");
                    connection.addRequestProperty("X-App-Version-Code", String.valueOf(7017));
                    if (FbbApplication.isRrmVersion()) {
                        connection.addRequestProperty("X-Is-Rrm", "1");
                    }
                    connection.addRequestProperty(FbbApplication.getAppVersionType().getApiIdentifierHeader(), "1");
                } catch (Exception e) {
                    log("Error adding headers to fbb api download async : " + e);
                }

                connection.connect();

                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();
                // Example: with the content length reported as -1 and an expected size of 500000
                // bytes, 5000 bytes read gives 5000*100/500000 = 1 percent.
                if (fileLength < 0) {
                    // Content length unknown, fall back to the size the listener expects
                    fileLength = listener.getFileLengthInBytes();
                }

                // download the file
                String filepath = listener.getFilePathToSave();
                input = new BufferedInputStream(connection.getInputStream());
                // The output file is opened only after getInputStream succeeds, so a failed
                // connection or an HTTP error status creates no file.
                OutputStream output = new FileOutputStream(filepath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                int lastProgress = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    int progress = (int) (total * 100 / fileLength);
                    // Publishing only on a change of the integer percentage keeps updates near 100
                    // per file. For example, a 1000000-byte file read in full 4096-byte chunks
                    // takes about 245 reads but produces about 100 progress calls.
                    if (lastProgress != progress) {
                        lastProgress = progress;
                        publishProgress(progress);
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // Clearing the field after closing tells cancelAsyncTask that no stream is left to
                // close.
                input = null;

            } catch (Exception e) {
                e.printStackTrace();

                log(" Exp in download file " + e.getMessage());
                e.printStackTrace();
                // The leading space is tolerated by the JSONObject parser, so onPostExecute reads
                // this the same as the success string.
                result = " {\"error\" : true, \"errorMessage\" : " + JSONObject.quote(e.toString()) + " } ";
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            // Skipped when the task is cancelled, so a download aborted by cancelAsyncTask does
            // not report the failure its closed stream causes.
            if (!isCancelled()) {
                try {
                    JSONObject response = new JSONObject(result);
                    // Only the presence of errorMessage decides failure; the success string never
                    // has it.
                    if (response.has("errorMessage")) {
                        listener.onDownloadFailed(response.getString("errorMessage"));
                    } else {
                        listener.onDownloadSuccessful();
                    }
                    listener.onDownloadAlways(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the percentage computed in doInBackground. When a fallback length is
            // smaller than the real file, it can go past 100.
            listener.onDownloadProgress(values[0]);
        }
        @Override
        protected Executor getPreferredExecutor() {
            // Downloads name the SIMULTANEOUS executor, while both API tasks name PARALLEL.
            return EXECUTORS.SIMULTANEOUS;
        }
        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Cancels with interruption regardless of mayInterruptIfRunning, then closes the
            // stream so a pending read fails. The Runnable is invoked through run(), so the close
            // completes on the calling thread before this method returns.
            if (getStatus() != AsyncTask.Status.FINISHED) {
                cancel(true);
                if (input != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).run();
                }
            }
        }
    }

    // region ASync Tasks

    public static class ExecuteMultipartApiRequestAsyncTask extends AsyncTaskV2<String, String, String> {

        SimpleMultipartApiRequestBaseListener listener = null;
        /**
         * Each task instance builds its own OkHttpClient with default settings, so no connection
         * pool or timeout configuration is shared between tasks.
         */
        OkHttpClient client = new OkHttpClient();
        /**
         * Non-null only while execute() is running, so cancelAsyncTask cancels nothing once the
         * call has ended.
         */
        Call currentHttpCall = null;
        public ExecuteMultipartApiRequestAsyncTask(FbbApi.SimpleMultipartApiRequestBaseListener apiRequestListener) {
            listener = apiRequestListener;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            // Only isCancelled() is checked here. cancelAsyncTask in this class cancels the HTTP
            // call but not the task, so unless the task is also cancelled, the listener receives
            // the error that the cancelled call produces.
            if (!isCancelled()) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    // Only the key "success" marks success; its value is not examined. Example:
                    // {"success":true,"result":[1,2]} sends [1,2] to an array listener.
                    if (resultObj.has("success")) {
                        if (listener instanceof SimpleMultipartApiRequestExpectingObjectListener) {
                            JSONObject resultData = null;
                            if (resultObj.has("result")) {
                                resultData = resultObj.getJSONObject("result");
                            }
                            ((SimpleMultipartApiRequestExpectingObjectListener) listener).onApiRequestDone(resultData);
                        } else if (listener instanceof SimpleMultipartApiRequestExpectingArrayListener) {
                            JSONArray resultData = null;
                            if (resultObj.has("result")) {
                                resultData = resultObj.getJSONArray("result");
                            }
                            ((SimpleMultipartApiRequestExpectingArrayListener) listener).onApiRequestDone(resultData);
                        }
                    } else {
                        // getString throws when errorMessage is missing, and the catch then
                        // reports a friendly message instead. Exceptions thrown by the listener's
                        // onApiRequestDone take the same path.
                        listener.onApiRequestError(resultObj.getString("errorMessage"));
                    }
                } catch (Exception exp) {
                    listener.onApiRequestError(ExceptionManager.getFriendlyErrorMessageFromException(exp));
                    exp.printStackTrace();
                }
                // Runs after either the done or the error callback, including after the catch.
                listener.onApiRequestAlways(result);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Every path below overwrites this empty default with either the body or an error
            // object.
            String response = "";
            try
            {
                int responseCode = -1;
                String requestUrl = listener.getApiRequestEndPoint().toString();
                RequestBody body = listener.getApiRequestPayloadBody();

                // A null body from the listener throws while the request is built, and the catch
                // turns that into an error response.
                Request request = new Request.Builder()
                        .url(requestUrl)
                        .post(body)
                        .build();

                currentHttpCall = client.newCall(request);
                // execute() blocks this background thread until headers arrive. Cancelling
                // currentHttpCall makes it throw, which lands in the catch.
                Response uploadResponse = currentHttpCall.execute();
                // isSuccessful() accepts any 2xx status. For other statuses, the error message
                // embeds the Response's text form, such as its code and URL.
                if (!uploadResponse.isSuccessful()) {

                    log("Error in ExecuteMultipartApiRequest (" + listener.getApiRequestEndPoint() + " - " + responseCode + ") " + uploadResponse);

                    response = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Unexpected code " + uploadResponse) + " }";

                } else {

                    // The body is returned unchecked. onPostExecute needs it to be a JSON object
                    // with success and result keys, or with errorMessage.
                    response = uploadResponse.body().string();

                }

                currentHttpCall = null;

            }
            catch(Exception exp) {

                response = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getFriendlyErrorMessageFromException(exp)) + " }";

                // Cleared on failure too, so a later cancel does not act on a finished call.
                currentHttpCall = null;

            }
            return response;
        }


        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

            // Acts only while a call is in flight and the task has not finished;
            // mayInterruptIfRunning plays no part.
            if (currentHttpCall != null && getStatus() != AsyncTask.Status.FINISHED) {

                currentHttpCall.cancel();

            }

        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.PARALLEL;
        }
    }

    public static class ExecuteApiRequestAsyncTask extends AsyncTaskV2<String, String, String> {

        /**
         * After the background step, holds the listener's payload plus the identification keys
         * added to it.
         */
        JSONObject config = null;
        SimpleApiRequestBaseListener listener = null;
        HttpURLConnection httpURLConnection = null;
        /**
         * Set by the cancellation thread. onPostExecute checks this flag rather than
         * isCancelled(), because cancelAsyncTask in this class never calls cancel() on the task.
         */
        boolean isCancelledForcefully = false;

        public ExecuteApiRequestAsyncTask(FbbApi.SimpleApiRequestBaseListener apiRequestListener) {
            listener = apiRequestListener;
            isCancelledForcefully = false;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {

            // The log line includes the whole response body.
            log("onPostExecute  (" + isCancelledForcefully + ") " + listener.getApiRequestEndPoint() + " ,, \n" + result);
            if (!isCancelledForcefully) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    if (resultObj.has("success")) {
                        if (listener instanceof SimpleApiRequestExpectingObjectListener) {
                            JSONObject resultData = null;
                            if (resultObj.has("result")) {
                                resultData = resultObj.getJSONObject("result");
                            }
                            ((SimpleApiRequestExpectingObjectListener) listener).onApiRequestDone(resultData);
                        } else if (listener instanceof SimpleApiRequestExpectingArrayListener) {
                            JSONArray resultData = null;
                            if (resultObj.has("result")) {
                                resultData = resultObj.getJSONArray("result");
                            }
                            ((SimpleApiRequestExpectingArrayListener) listener).onApiRequestDone(resultData);
                        }
                    } else {
                        // optString supplies a default message when an error object lacks
                        // errorMessage, so this path does not throw the way the multipart task's
                        // getString can.
                        listener.onApiRequestError(resultObj.optString("errorMessage", "Failed to execute Api Request"));
                    }

                } catch (Exception exp) {

                    listener.onApiRequestError(ExceptionManager.getFriendlyErrorMessageFromException(exp));
                    exp.printStackTrace();

                }
                listener.onApiRequestAlways(result);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            int responseCode = -1;
            try
            {
                // Sequence: open the connection, open the output stream, build the config, write
                // the form body, then read the status and body.
                URL requestURL = new URL(listener.getApiRequestEndPoint().toString());

                httpURLConnection = (HttpURLConnection) requestURL.openConnection();
                // Connecting and each wait for data can take up to 30 seconds before a timeout
                // exception reaches the catch.
                httpURLConnection.setReadTimeout(30000);
                httpURLConnection.setConnectTimeout(30000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                // getOutputStream() connects, so the listener's config is requested only after the
                // connection is made. A connect failure means getApiRequestPayloadConfig is never
                // called.
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                // The inner catch swallows any failure while adding identification keys, so a
                // partly enriched config is still sent.
                try {
                    config = listener.getApiRequestPayloadConfig();
                    if (config != null) {
                        try {
                            config.put("_appId", "com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker");
                            // Sent as a JSON number here, whereas downloads send the same value as
                            // a header string.
                            config.put("_appVersionCode", 7017);

                            if (FbbApplication.isRrmVersion()) {
                                config.put("_isRrm", "1");
                            }

                            // The key name comes from the app version type, always with the value
                            // "1".
                            config.put(FbbApplication.getAppVersionType().getApiIdentifierKey(), "1");

                            UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
                            if (userRegistrationManager != null) {
                                if (userRegistrationManager.isUserRegistered()) {
                                    config.put("_deviceUniqueId", userRegistrationManager.getDeviceUniqueId());
                                }
                                // The admin flags are checked independently of isUserRegistered
                                // and are added only when true, never as false.
                                if (userRegistrationManager.isTrendingAdmin()) {
                                    config.put("_isTrendingAdmin", true);
                                }
                                if (userRegistrationManager.isTemplateAdmin()) {
                                    config.put("_isTemplateAdmin", true);
                                }
                            }
                        } catch (Exception exp) {

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Wraps the payload as {"config":{...}}. For example, {"config":{"a":1}} is
                // URL-encoded and sent as source=%7B%22config%22%3A%7B%22a%22%3A1%7D%7D.
                JSONObject data = new JSONObject();
                if (config != null) {
                    data.put("config", config);
                }

                String encodedData = URLEncoder.encode("source","UTF-8") + "=" + URLEncoder.encode(data.toString(), "UTF-8");
                writer.write(encodedData);
                writer.flush();
                writer.close();
                os.close();

                // Sends the request and waits for the status line.
                responseCode = httpURLConnection.getResponseCode();

                // Only 200 is read as a body. Any other code, including other 2xx codes, becomes
                // an object such as {"error": true, "errorMessage": "Error code : 500"}.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, which keeps JSON intact but would
                        // merge lines of any multi-line text.
                        response += line;
                    }
                }
                else {
                    response = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Error code : " + responseCode) + " }";
                }

            }
            catch(Exception exp) {

                log("Error in ExecuteApiRequest (" + listener.getApiRequestEndPoint() + " - " + responseCode + ") " + exp.toString());
                exp.printStackTrace();

                // Same error shape as the non-200 case, so onPostExecute handles both alike.
                response = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getFriendlyErrorMessageFromException(exp)) + " }";

            }
            return response;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

            // Acts only if a connection was opened and the task is unfinished.
            if (httpURLConnection != null && getStatus() != AsyncTask.Status.FINISHED) {

                // Closing the connection's stream on another thread unblocks the running request
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // The flag is set before any stream call, so even if the close throws
                            // and is swallowed, onPostExecute skips every listener callback.
                            isCancelledForcefully = true;
                            log("============= Closing os for " + listener.getApiRequestEndPoint() + " ============= " + httpURLConnection.getOutputStream());
                            if (httpURLConnection != null && httpURLConnection.getOutputStream() != null) {
                                httpURLConnection.getInputStream().close();
                            }

                        }
                        catch(Exception e) {

                        }

                        log("============= Done cancelAsyncTask for api " + listener.getApiRequestEndPoint() + " =============");
                    }
                };
                // Runs on its own thread, so this method returns without waiting for the close.
                new Thread(runnable).start();
            }
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.PARALLEL;
        }

    }

    // endregion

    // region Helper Fns

    public static void log(String message) {
        // Every message from this class goes through FbbUtils.log with the tag "FbbApi".
        FbbUtils.log("FbbApi", message);
    }

    // endregion

}
