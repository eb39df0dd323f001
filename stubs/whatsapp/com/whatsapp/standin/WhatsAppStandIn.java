// Stand-in for WhatsApp (a host program that is not here): installs it in Robolectric and takes
// the app's "add sticker pack" request the way WhatsApp does.
package com.whatsapp.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WhatsAppStandIn {
    private static final String PACKAGE_NAME = "com.whatsapp";
    private static final String ACTION_ENABLE_STICKER_PACK = "com.whatsapp.intent.action.ENABLE_STICKER_PACK";
    private static final String WHITELIST_AUTHORITY = "com.whatsapp.provider.sticker_whitelist_check";

    /**
     * Installs package com.whatsapp with its launcher activity and registers its whitelist provider.
     */
    public static void install(Context context) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE_NAME;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE_NAME;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        ComponentName home = new ComponentName(PACKAGE_NAME, PACKAGE_NAME + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(home, launcher);
        Robolectric.buildContentProvider(WhitelistProvider.class).create(WHITELIST_AUTHORITY);
    }

    /**
     * Takes the ENABLE_STICKER_PACK request the activity started last, reads and checks the pack
     * through the app's provider, records it as added when it passes, and returns RESULT_OK (or
     * RESULT_CANCELED with "validation_error") to the activity. Returns that result code.
     */
    public static int answerEnableStickerPackRequest(Activity activity) {
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadowActivity.getNextStartedActivityForResult();
        if (request == null || !ACTION_ENABLE_STICKER_PACK.equals(request.intent.getAction())) {
            throw new IllegalStateException("No " + ACTION_ENABLE_STICKER_PACK + " request was started");
        }
        String authority = request.intent.getStringExtra("sticker_pack_authority");
        String identifier = request.intent.getStringExtra("sticker_pack_id");
        Intent result = new Intent();
        // The request is answered at once, whereas WhatsApp itself first asks the user to confirm
        // adding the pack.
        int resultCode = Activity.RESULT_OK;
        String validationError = validateStickerPack(activity.getContentResolver(), authority, identifier);
        if (validationError == null) {
            addedPacks(activity).edit().putBoolean(authority + "/" + identifier, true).apply();
        } else {
            result.putExtra("validation_error", validationError);
            resultCode = Activity.RESULT_CANCELED;
        }
        shadowActivity.receiveResult(request.intent, resultCode, result);
        return resultCode;
    }

    static boolean isAdded(Context context, String authority, String identifier) {
        return addedPacks(context).getBoolean(authority + "/" + identifier, false);
    }

    private static SharedPreferences addedPacks(Context context) {
        return context.getSharedPreferences("whatsapp_standin_added_sticker_packs", Context.MODE_PRIVATE);
    }

    /**
     * WhatsApp's rules for a static pack: identifier, name and publisher of 1 to 128 characters
     * (identifier only letters, digits, "_", "-", "." and space); a tray image of at most 50 KB,
     * a PNG of 24 to 512 px square; 3 to 30 stickers, each a 512x512 WebP of at most 100 KB with
     * at most 3 emojis. Returns the first rule broken, or null.
     */
    private static String validateStickerPack(ContentResolver contentResolver, String authority, String identifier) {
        Uri root = Uri.parse("content://" + authority);
        Cursor pack = contentResolver.query(root.buildUpon().appendPath("metadata").appendPath(identifier).build(), null, null, null, null);
        if (pack == null || !pack.moveToFirst()) {
            return "Sticker pack not found: " + identifier;
        }
        String name = pack.getString(pack.getColumnIndexOrThrow("sticker_pack_name"));
        String publisher = pack.getString(pack.getColumnIndexOrThrow("sticker_pack_publisher"));
        String trayImageFile = pack.getString(pack.getColumnIndexOrThrow("sticker_pack_icon"));
        pack.close();
        if (!identifier.matches("[A-Za-z0-9_\\-. ]{1,128}")) {
            return "Invalid identifier: " + identifier;
        }
        if (name == null || name.isEmpty() || name.length() > 128 || publisher == null || publisher.isEmpty() || publisher.length() > 128) {
            return "Name and publisher must have 1 to 128 characters";
        }
        Uri assets = root.buildUpon().appendPath("stickers_asset").appendPath(identifier).build();
        byte[] tray = readFile(contentResolver, assets.buildUpon().appendPath(trayImageFile).build());
        if (tray == null || tray.length > 50 * 1024 || tray.length < 24 || readInt(tray, 12, 4, false) != 0x49484452) {
            return "Tray image must be a PNG of at most 50 KB: " + trayImageFile;
        }
        int trayWidth = readInt(tray, 16, 4, false), trayHeight = readInt(tray, 20, 4, false);
        if (trayWidth != trayHeight || trayWidth < 24 || trayWidth > 512) {
            return "Tray image must be square, 24 to 512 px: " + trayWidth + "x" + trayHeight;
        }
        Cursor stickers = contentResolver.query(root.buildUpon().appendPath("stickers").appendPath(identifier).build(), null, null, null, null);
        try {
            if (stickers == null || stickers.getCount() < 3 || stickers.getCount() > 30) {
                return "A sticker pack needs 3 to 30 stickers, this one has " + (stickers == null ? 0 : stickers.getCount());
            }
            while (stickers.moveToNext()) {
                String fileName = stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name"));
                String emojis = stickers.getString(stickers.getColumnIndexOrThrow("sticker_emoji"));
                if (emojis != null && emojis.split(",").length > 3) {
                    return "At most 3 emojis per sticker: " + fileName;
                }
                byte[] webp = readFile(contentResolver, assets.buildUpon().appendPath(fileName).build());
                if (webp == null || webp.length > 100 * 1024) {
                    return "Sticker must be readable and at most 100 KB: " + fileName;
                }
                int[] size = getWebpSize(webp);
                if (size == null || size[0] != 512 || size[1] != 512) {
                    return "Sticker must be a 512x512 WebP: " + fileName;
                }
            }
        } finally {
            if (stickers != null) {
                stickers.close();
            }
        }
        return null;
    }

    private static byte[] readFile(ContentResolver contentResolver, Uri uri) {
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static int readInt(byte[] bytes, int offset, int length, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (bytes[littleEndian ? offset + length - 1 - i : offset + i] & 0xff);
        }
        return value;
    }

    /**
     * Width and height from the RIFF header of a lossy (VP8), lossless (VP8L) or extended (VP8X)
     * WebP; null if the bytes are not a WebP.
     */
    private static int[] getWebpSize(byte[] webp) {
        if (webp.length < 30 || readInt(webp, 0, 4, false) != 0x52494646 || readInt(webp, 8, 4, false) != 0x57454250) {
            return null;
        }
        switch (new String(webp, 12, 4)) {
            case "VP8 ":
                return new int[]{readInt(webp, 26, 2, true) & 0x3fff, readInt(webp, 28, 2, true) & 0x3fff};
            case "VP8L":
                int bits = readInt(webp, 21, 4, true);
                return new int[]{(bits & 0x3fff) + 1, ((bits >> 14) & 0x3fff) + 1};
            case "VP8X":
                return new int[]{readInt(webp, 24, 3, true) + 1, readInt(webp, 27, 3, true) + 1};
            default:
                return null;
        }
    }
}
