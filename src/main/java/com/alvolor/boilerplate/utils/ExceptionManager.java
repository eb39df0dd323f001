/*
 * Turns exceptions into log lines, user-facing messages and a stored crash report. An uncaught
 * crash is serialized to JSON and kept under one preferences key. On a later start,
 * postLastSavedExceptionToServerAndClear sends that JSON to the server. It deletes the key only
 * after the request succeeds, so the report survives failed attempts.
 */
package com.alvolor.boilerplate.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Logs caught exceptions, keeps the last uncaught one and sends it to the server on the next
 * start.
 */
public class ExceptionManager {

    private static final String TAG = "ExceptionManager";
    /** Also read by FbbApplication's uncaught-exception handler. */
    private static final String LAST_EXCEPTION_SHARED_PREFS = "LAST_EXCEPTION_SHARED_PREFS";

    private ExceptionManager() {
    }

    /**
     * Only logs, tagged with the caller's location and the full stack trace; nothing is stored or
     * sent.
     */
    public static void processCaughtException(Context context, Throwable throwable, String where) {
        FbbUtils.logError(TAG, where + " : " + Log.getStackTraceString(throwable));
    }

    /**
     * Text that can be shown to the user; never null.
     */
    public static String getFriendlyErrorMessageFromException(Exception exception) {
        // Only these types and their subclasses get fixed wording; for example, an
        // UnknownHostException from a failed host lookup gives the connection message.
        if (exception instanceof UnknownHostException || exception instanceof ConnectException
                || exception instanceof NoRouteToHostException) {
            return "Unable to connect to the server. Please check your internet connection.";
        }
        if (exception instanceof SocketTimeoutException) {
            return "The server took too long to respond. Please try again.";
        }
        if (exception instanceof SSLException) {
            return "Secure connection to the server failed. Please try again.";
        }
        if (exception instanceof FileNotFoundException) {
            return "The requested item was not found on the server.";
        }
        if (exception instanceof JSONException) {
            return "Unexpected response from the server. Please try again.";
        }
        // Any other exception shows its own message. When that message is null or empty, toString
        // is used instead, so a NullPointerException without a message gives
        // "java.lang.NullPointerException".
        return TextUtils.isEmpty(exception.getMessage()) ? exception.toString() : exception.getMessage();
    }

    /**
     * Written with commit(), because the process exits right after.
     */
    public static void setLatestUnCaughtExceptionDetails(Context context, Throwable throwable, String threadInfo) {
        try {
            // The report holds the exception text, its stack trace, the thread description passed
            // in, the time in epoch milliseconds, and the device's maker, model and API level.
            JSONObject details = new JSONObject();
            details.put("exception", throwable.toString());
            details.put("stackTrace", Log.getStackTraceString(throwable));
            details.put("threadInfo", threadInfo);
            details.put("occurredAt", FbbUtils.getCurrentTimestamp());
            details.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
            details.put("sdkInt", Build.VERSION.SDK_INT);
            FbbUtils.getSharedPreferences(context).edit().putString(LAST_EXCEPTION_SHARED_PREFS, details.toString()).commit();
        } catch (JSONException e) {
            FbbUtils.logError(TAG, "setLatestUnCaughtExceptionDetails failed : " + e);
        }
    }

    /**
     * Sends the crash saved by the previous run with REPORT_APP_CRASH; the saved crash is removed
     * once the server has taken it, and kept for the next start otherwise.
     */
    public static void postLastSavedExceptionToServerAndClear(final Context context) {
        final String exceptionJson = FbbUtils.getStringFromSharedPreferences(context, LAST_EXCEPTION_SHARED_PREFS, null);
        // TextUtils.isEmpty covers both the null default, when nothing was saved, and an empty
        // string.
        if (TextUtils.isEmpty(exceptionJson)) {
            return;
        }
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.REPORT_APP_CRASH;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payload = new JSONObject();
                // The stored string is parsed back into an object so the server receives nested
                // JSON, not a quoted string.
                payload.put("exceptionDetails", new JSONObject(exceptionJson));
                UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(context);
                // The device id is attached only for registered users; other reports go without
                // it.
                if (userRegistrationManager.isUserRegistered()) {
                    payload.put("deviceUniqueId", userRegistrationManager.getDeviceUniqueId());
                }
                return payload;
            }

            @Override
            public void onApiRequestDone(JSONObject result) {
                // Removal happens only here, so an error or an unanswered request leaves the
                // report for the next start.
                FbbUtils.removeFromSharedPreferences(context, LAST_EXCEPTION_SHARED_PREFS);
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                FbbUtils.logWarning(TAG, "Crash report not sent, kept for the next start : " + errorMessage);
            }

            @Override
            public void onApiRequestAlways(String result) {
            }
        });
    }
}
