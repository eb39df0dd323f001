/*
 * Collects stateless static helpers used across the app. Logging goes to logcat and can also be
 * appended to a text file in the app folder. Preferences all go through one private file reached
 * by getSharedPreferences. File helpers share copyStream, which closes both streams, and most of
 * them log and return null or false instead of throwing. Intent helpers go through a private
 * startActivity, which adds the new-task flag for non-activity contexts and returns false when
 * nothing handles the intent; the store helper uses that to fall back to the browser. Toasts are
 * always shown on the main thread.
 */
package com.alvolor.boilerplate.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alvolor.boilerplate.media.FileIconLoader;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the whole app: logging, preferences, files, intents and dialogs.
 */
public class FbbUtils {

    private static final String LOG_TAG = "FbbUtils";
    /**
     * These are preference keys, not numbers; the stored values come from the setters below.
     */
    private static final String PRIMARY_SUPPORT_PHONE_NUMBER = "PRIMARY_SUPPORT_PHONE_NUMBER";
    private static final String SECONDARY_SUPPORT_PHONE_NUMBER = "SECONDARY_SUPPORT_PHONE_NUMBER";
    /**
     * One generator shared by every getRandomNumber call instead of a new one per call.
     */
    private static final Random random = new Random();

    /**
     * Patterns for SimpleDateFormat, always applied with the English locale by formatDate.
     */
    public enum DATE_FORMATS {
        DD_MMM_YYYY("dd MMM yyyy"),
        DD_MMM("dd MMM");

        final String pattern;

        DATE_FORMATS(String pattern) {
            this.pattern = pattern;
        }
    }

    private FbbUtils() {
    }

    // region Logging

    public static void log(String message) {
        // String.valueOf turns a null message into "null", so logging a null does not fail.
        Log.d(LOG_TAG, String.valueOf(message));
    }

    public static void log(String tag, String... messages) {
        // A single message is logged as it is; several are joined with spaces, so ("a", "b") gives
        // "a b".
        Log.d(tag, messages.length == 1 ? String.valueOf(messages[0]) : android.text.TextUtils.join(" ", messages));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    /**
     * Appends a dated line to log.txt in the app folder, so a crash can still be read after the
     * process is gone.
     */
    public static void logToTextFile(String tag, String message) {
        // Also written to logcat, so the file line is an extra copy.
        log(tag, message);
        try {
            // The true argument opens the file in append mode; getRootDirectory creates the folder
            // first when it is missing.
            FileWriter writer = new FileWriter(new File(FbbFileSystem.getRootDirectory(), "log.txt"), true);
            writer.write(new Date() + " " + tag + " : " + message + "\n");
            writer.close();
        } catch (Exception e) {
            logError(LOG_TAG, "logToTextFile failed : " + e);
        }
    }

    // endregion

    // region Units, colours and misc

    public static int convertDpToPixels(Context context, float dp) {
        // applyDimension multiplies by the display density and Math.round rounds the result: 10 dp
        // at density 1.5 gives 15 px, and 3 dp at 1.5 gives 4.5, rounded to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int getColorValueFromOfTheme(Context context, int attrResId) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, a theme attribute that points to a colour resource is followed to
        // its final value, whose colour sits in data.
        context.getTheme().resolveAttribute(attrResId, typedValue, true);
        return typedValue.data;
    }

    public static String getRgbaStringFromColor(ColorDrawable colorDrawable) {
        int color = colorDrawable.getColor();
        // Alpha becomes a fraction for CSS-style text: opaque red gives "rgba(255,0,0,1.0)", and
        // alpha 128 gives 128/255f, printed as 0.5019608.
        return "rgba(" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + "," + (Color.alpha(color) / 255f) + ")";
    }

    public static int getRedIntFromColor(int color) {
        return Color.red(color);
    }

    public static int getGreenIntFromColor(int color) {
        return Color.green(color);
    }

    public static int getBlueIntFromColor(int color) {
        return Color.blue(color);
    }

    public static int getIntFromColor(int red, int green, int blue) {
        // Color.rgb always sets alpha to 255.
        return Color.rgb(red, green, blue);
    }

    /**
     * Both bounds included.
     */
    public static int getRandomNumber(int min, int max) {
        // nextInt(n) returns 0 to n-1, so min 3 and max 5 give nextInt(3) plus 3, which is one of
        // 3, 4 or 5. A max below min makes the bound non-positive, and nextInt throws
        // IllegalArgumentException.
        return min + random.nextInt(max - min + 1);
    }

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    public static Date getDateFromTimestampInMillis(long timestampInMillis) {
        return new Date(timestampInMillis);
    }

    public static String formatDate(DATE_FORMATS format, Date date) {
        // A new SimpleDateFormat is made per call because instances must not be shared between
        // threads. The English locale keeps month names like "Jan" the same whatever the device
        // language.
        return new SimpleDateFormat(format.pattern, getEnglishLocale()).format(date);
    }

    public static Locale getEnglishLocale() {
        return Locale.ENGLISH;
    }

    public static void triggerGarbageCollector() {
        System.gc();
    }

    public static boolean isDontKeepActivitiesTurnedOn(Context context) {
        // The global setting reads as 0 when absent, so a missing value counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    public static void openDeveloperOptionsInSettings(Context context) {
        startActivity(context, new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    }

    /**
     * For example 1234567 gives "1.2 MB".
     */
    public static String getFormattedFileSizeStringFromFileSizeInBytes(long bytes) {
        // Below 1024 bytes no decimals are shown: 512 gives "512 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Divides while a larger unit remains: 1234567 / 1024 is about 1205.6, still at least
        // 1024, so one more division gives about 1.18 in MB, formatted as 1.2. TB is the last
        // unit, so larger sizes stay in TB with a bigger number.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", size, units[unit]);
    }

    // endregion

    // region SharedPreferences

    static SharedPreferences getSharedPreferences(Context context) {
        // Named after the package plus "_preferences", the same file PreferenceManager uses for
        // default preferences, opened in private mode.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void saveToSharedPreferences(Context context, String key, String value) {
        // apply writes to disk asynchronously, while readers in this process see the new value at
        // once.
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, long value) {
        getSharedPreferences(context).edit().putLong(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, float value) {
        getSharedPreferences(context).edit().putFloat(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, JSONObject value) {
        // Stored in its string form; read it back with getStringFromSharedPreferences and parse
        // it.
        saveToSharedPreferences(context, key, value.toString());
    }

    public static String getStringFromSharedPreferences(Context context, String key, String defaultValue) {
        // Reading a key that was stored with another type throws ClassCastException, so each key
        // must keep one type.
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    public static long getLongFromSharedPreferences(Context context, String key, long defaultValue) {
        return getSharedPreferences(context).getLong(key, defaultValue);
    }

    public static boolean getBooleanFromSharedPreferences(Context context, String key, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static int getIntFromSharedPreferences(Context context, String key, int defaultValue) {
        return getSharedPreferences(context).getInt(key, defaultValue);
    }

    public static float getFloatFromSharedPreferences(Context context, String key, float defaultValue) {
        return getSharedPreferences(context).getFloat(key, defaultValue);
    }

    public static void removeFromSharedPreferences(Context context, String key) {
        getSharedPreferences(context).edit().remove(key).apply();
    }

    /**
     * The numbers come from the server's profile data; until then they are empty.
     */
    public static String getPrimarySupportPhoneNumber(Context context) {
        // A missing number reads as an empty string, never as null.
        return getStringFromSharedPreferences(context, PRIMARY_SUPPORT_PHONE_NUMBER, "");
    }

    public static String getSecondarySupportPhoneNumber(Context context) {
        return getStringFromSharedPreferences(context, SECONDARY_SUPPORT_PHONE_NUMBER, "");
    }

    public static void setPrimarySupportPhoneNumber(Context context, String phoneNumber) {
        saveToSharedPreferences(context, PRIMARY_SUPPORT_PHONE_NUMBER, phoneNumber);
    }

    public static void setSecondarySupportPhoneNumber(Context context, String phoneNumber) {
        saveToSharedPreferences(context, SECONDARY_SUPPORT_PHONE_NUMBER, phoneNumber);
    }

    // endregion

    // region Files and assets

    /**
     * The whole file as text, exactly as written; null if it cannot be read.
     */
    public static String getJsonFromFile(File file) {
        try {
            // readFully closes the stream through copyStream.
            return readFully(new FileInputStream(file));
        } catch (Exception e) {
            logError(LOG_TAG, "getJsonFromFile failed for " + file + " : " + e);
            return null;
        }
    }

    public static String getJsonFromAssets(Context context, String assetPath) {
        try {
            return readFully(context.getAssets().open(assetPath));
        } catch (Exception e) {
            logError(LOG_TAG, "getJsonFromAssets failed for " + assetPath + " : " + e);
            return null;
        }
    }

    private static String readFully(InputStream inputStream) throws java.io.IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copyStream(inputStream, outputStream);
        // The bytes are decoded as UTF-8, whatever encoding the source uses.
        return outputStream.toString("UTF-8");
    }

    /**
     * Package-private so that FbbFileSystem can use it too.
     */
    static void copyStream(InputStream inputStream, OutputStream outputStream) throws java.io.IOException {
        try {
            // Reads in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } finally {
            // Closes both streams on success and on failure alike, so callers pass freshly opened
            // streams and must not reuse them.
            inputStream.close();
            outputStream.close();
        }
    }

    /**
     * Creates or overwrites the file (and its folders) with the content as UTF-8.
     */
    public static boolean createAndSaveFile(String absolutePath, String content) {
        try {
            File file = new File(absolutePath);
            // A bare name without a folder has no parent; the NullPointerException lands in the
            // catch, and false is returned.
            file.getParentFile().mkdirs();
            OutputStream outputStream = new FileOutputStream(file);
            outputStream.write(content.getBytes("UTF-8"));
            outputStream.close();
            return true;
        } catch (Exception e) {
            logError(LOG_TAG, "createAndSaveFile failed for " + absolutePath + " : " + e);
            return false;
        }
    }

    public static boolean saveBitmapToFile(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        try {
            file.getParentFile().mkdirs();
            OutputStream outputStream = new FileOutputStream(file);
            // Returns what compress reports; false means encoding failed, even though the file may
            // already exist, possibly empty.
            boolean isSaved = bitmap.compress(format, quality, outputStream);
            outputStream.close();
            return isSaved;
        } catch (Exception e) {
            logError(LOG_TAG, "saveBitmapToFile failed for " + file + " : " + e);
            return false;
        }
    }

    /**
     * Copies and then deletes the source, so it also works across volumes.
     */
    public static boolean moveFile(File source, File destination) {
        try {
            FbbFileSystem.copyFile(source, destination);
            // The result is that of delete: false after a successful copy means both files now
            // exist.
            return source.delete();
        } catch (Exception e) {
            logError(LOG_TAG, "moveFile failed for " + source + " : " + e);
            return false;
        }
    }

    public static String replaceIllegalCharsInFileName(String fileName) {
        // Replaces backslash, slash, colon, star, question mark, double quote, angle brackets,
        // pipe and any whitespace with "_", so "my file:1.png" becomes "my_file_1.png".
        return fileName.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    public static String getFileNameWithoutExtension(File file) {
        return getFileNameWithoutExtension(file.getName());
    }

    /**
     * Drops the last extension: "3_17.mtmi" gives "3_17".
     */
    public static String getFileNameWithoutExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps names that only start with a dot whole, so ".nomedia" stays ".nomedia".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Extension without the dot, "" if there is none.
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The same rule applies here: "a.tar.gz" gives "gz", while ".nomedia" and "README" give
        // "".
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /**
     * Display label of a file: the name without extension, with underscores as spaces.
     */
    public static String formatFileName(String fileName) {
        // "Happy_Birthday.png" becomes "Happy Birthday".
        return getFileNameWithoutExtension(fileName).replace('_', ' ');
    }

    /**
     * A file path for a shared uri: the file itself for file:// uris, the media store path where
     * there is one, otherwise a copy in the app cache.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return uri.getPath();
            }
            // Asks the provider for the media store's file-path column; providers without that
            // column give no usable row or index.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // getColumnIndex gives -1 when the column is absent.
                    if (cursor.moveToFirst() && columnIndex >= 0) {
                        String path = cursor.getString(columnIndex);
                        // The path is used only if this process can read it; otherwise the content
                        // is copied.
                        if (path != null && new File(path).canRead()) {
                            return path;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            String type = context.getContentResolver().getType(uri);
            // The MIME subtype becomes the extension, so "image/png" gives "png"; a missing or
            // non-image type falls back to "jpg".
            String extension = type != null && type.startsWith("image/") ? type.substring("image/".length()) : "jpg";
            // The copy is named after the current time in milliseconds and placed in the app's
            // private cache folder.
            File copy = new File(FbbFileSystem.getCacheDirectoryForFiles(context), "shared_" + getCurrentTimestamp() + "." + extension);
            copyStream(context.getContentResolver().openInputStream(uri), new FileOutputStream(copy));
            return copy.getAbsolutePath();
        } catch (Exception e) {
            logError(LOG_TAG, "getFilePathFromUri failed for " + uri + " : " + e);
            // Every failure, including an unreadable uri, ends in null.
            return null;
        }
    }

    // endregion

    // region UI, intents and dialogs

    public static void showShortToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    /**
     * Callers also toast from worker threads (EditorActivity's save as template) and billing
     * callbacks, so the toast is moved to the main thread.
     */
    private static void showToast(final Context context, final String message, final int duration) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        };
        // Runs at once on the main thread; from any other thread it is posted to the main looper,
        // since a toast needs a looper thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static AlertDialog.Builder createSimpleAlertDialog(Context context, String title, String message, boolean cancelable,
                                                              String positiveText, DialogInterface.OnClickListener onPositive,
                                                              String negativeText, DialogInterface.OnClickListener onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        // A null label leaves that button out; a label with a null listener gives a button that
        // only closes the dialog.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, onPositive);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, onNegative);
        }
        return builder;
    }

    /**
     * Starts the intent, in a new task when the context is not an activity. Returns false when no
     * app can handle it.
     */
    private static boolean startActivity(Context context, Intent intent) {
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, and the
        // flag is added to the caller's own intent object.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            logError(LOG_TAG, "No app to handle " + intent + " : " + e);
            return false;
        }
    }

    public static void openWebsiteInBrowser(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openGooglePlayListingOfApplication(Context context, String packageName) {
        // The market scheme needs a store app; when nothing handles it, the same listing opens as
        // a web page.
        if (!startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            openWebsiteInBrowser(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openWhatsAppApplication(Activity activity) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
        if (intent == null) {
            showShortToast(activity, "WhatsApp is not installed");
        } else {
            startActivity(activity, intent);
        }
    }

    public static void openNewEmailWindowInEmailApplication(Context context, String email) {
        startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    public static void callToPhoneNo(Context context, String phoneNumber) {
        startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    public static void setClipboardData(Context context, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text also serves as the clip's label.
        clipboardManager.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which means the
            // package is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the system chooser for the text; with copyToClipboardToo the text is also put on the
     * clipboard.
     */
    public static void showNativeShareMenuForSharingText(Context context, String text, String chooserTitle, boolean openAsNewTask, boolean copyToClipboardToo) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        // The chooser is started first, and the clipboard is set afterwards whether or not the
        // chooser opened.
        showChooser(context, sendIntent, chooserTitle, openAsNewTask);
        if (copyToClipboardToo) {
            setClipboardData(context, text);
        }
    }

    /**
     * Opens the system chooser for the image, shared through the app's FileProvider; with
     * copyToClipboardToo the file path is also put on the clipboard.
     */
    public static void showNativeShareMenuForSharingImage(Context context, String fileAbsolutePath, String chooserTitle, boolean openAsNewTask, boolean copyToClipboardToo) {
        try {
            // The authority must match a FileProvider declared by the app, and the path must lie
            // in one of its configured roots; otherwise getUriForFile throws, and the catch below
            // logs it.
            Uri uri = FileProvider.getUriForFile(context, "com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.provider", new File(fileAbsolutePath));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Only GIF files get their own type; every other file is announced as JPEG.
            sendIntent.setType(FileIconLoader.isGifFile(fileAbsolutePath) ? "image/gif" : "image/jpeg");
            // Lets the receiving app read the content uri without any storage permission.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            showChooser(context, sendIntent, chooserTitle, openAsNewTask);
            if (copyToClipboardToo) {
                setClipboardData(context, fileAbsolutePath);
            }
        } catch (Exception e) {
            ExceptionManager.processCaughtException(context, e, "showNativeShareMenuForSharingImage " + fileAbsolutePath);
        }
    }

    private static void showChooser(Context context, Intent sendIntent, String chooserTitle, boolean openAsNewTask) {
        Intent chooser = Intent.createChooser(sendIntent, chooserTitle);
        if (openAsNewTask) {
            // Without the flag, the chooser starts in the current task, or in a new one when the
            // context is not an activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(context, chooser);
    }

    public static void hideSoftInputKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInputKeyboard(Context context, View view) {
        // Takes focus first, since the input method shows only for a focused view.
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // endregion
}
