/*
 * Asks each installed WhatsApp variant's whitelist-check provider whether it holds a pack of this
 * app, and combines the answers.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alvolor.boilerplate.utils.FbbUtils;

/**
 * Asks WhatsApp (and WhatsApp Business) whether it has added a pack of this app already.
 */
public class WhitelistCheck {
    /**
     * Both variants are checked by isWhitelisted in this order.
     */
    private static final String[] WHATSAPP_PACKAGE_NAMES = {"com.whatsapp", "com.whatsapp.w4b"};

    /**
     * True when at least one of them is installed and every installed one has the pack.
     */
    public static boolean isWhitelisted(Context context, String identifier) {
        boolean isAnyInstalled = false;
        for (String packageName : WHATSAPP_PACKAGE_NAMES) {
            if (FbbUtils.isAppInstalled(context, packageName)) {
                isAnyInstalled = true;
                if (!isWhitelistedInPackage(context, packageName, identifier)) {
                    return false;
                }
            }
        }
        // No variant installed gives false; only the Business app installed and holding the pack
        // gives true.
        return isAnyInstalled;
    }

    private static boolean isWhitelistedInPackage(Context context, String packageName, String identifier) {
        // The authority is derived from the package name; the query names this app's authority and
        // the pack identifier.
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(packageName + ".provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
                .appendQueryParameter("identifier", identifier)
                .build();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            // A null cursor counts as not whitelisted.
            return false;
        }
        try {
            // True only when a first row exists and its "result" column equals 1.
            return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        } finally {
            cursor.close();
        }
    }
}
