/*
 * Reads the packs back through StickerContentProvider, using the same URIs and cursors WhatsApp
 * uses. The metadata query yields one StickerPack per row. For each pack a second query lists its
 * stickers, and each sticker file is opened through openAssetFile to learn its size. A pack gets
 * its stickers before it is passed to StickerPackValidator.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the sticker packs through StickerContentProvider, the way WhatsApp reads them.
 */
public class StickerPackLoader {

    /**
     * Empty when the packs cannot be read yet.
     */
    public static ArrayList<StickerPack> fetchStickerPacks(Context context) {
        ArrayList<StickerPack> stickerPacks = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        // The provider returns null when the contents file cannot be parsed, which ends here with
        // an empty list.
        Cursor cursor = contentResolver.query(getUri(StickerContentProvider.METADATA), null, null, null, null);
        if (cursor == null) {
            return stickerPacks;
        }
        try {
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so a missing column throws instead of reading the
                // wrong value.
                StickerPack stickerPack = new StickerPack(
                        cursor.getString(cursor.getColumnIndexOrThrow(StickerContentProvider.STICKER_PACK_IDENTIFIER_IN_QUERY)),
                        cursor.getString(cursor.getColumnIndexOrThrow(StickerContentProvider.STICKER_PACK_NAME_IN_QUERY)),
                        cursor.getString(cursor.getColumnIndexOrThrow(StickerContentProvider.STICKER_PACK_PUBLISHER_IN_QUERY)));
                stickerPack.setStickers(fetchStickers(contentResolver, stickerPack.getIdentifier()));
                // Called after setStickers, so the validator sees the pack's stickers and their
                // sizes.
                StickerPackValidator.verifyStickerPackValidity(context, stickerPack);
                stickerPacks.add(stickerPack);
            }
        } finally {
            // Closed in finally, so the cursor is released even if validation throws.
            cursor.close();
        }
        return stickerPacks;
    }

    /**
     * A sticker's size is the length of its file; 0 while its webp is not made yet.
     */
    private static List<Sticker> fetchStickers(ContentResolver contentResolver, String identifier) {
        List<Sticker> stickers = new ArrayList<>();
        Cursor cursor = contentResolver.query(getUri(StickerContentProvider.STICKERS, identifier), null, null, null, null);
        if (cursor == null) {
            return stickers;
        }
        try {
            while (cursor.moveToNext()) {
                String emojis = cursor.getString(cursor.getColumnIndexOrThrow(StickerContentProvider.STICKER_FILE_EMOJI_IN_QUERY));
                // Splitting reverses the provider's comma join; an empty column gives an empty
                // list, not [""].
                Sticker sticker = new Sticker(cursor.getString(cursor.getColumnIndexOrThrow(StickerContentProvider.STICKER_FILE_NAME_IN_QUERY)),
                        TextUtils.isEmpty(emojis) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(emojis.split(","))));
                try {
                    // Going through the provider means its membership check applies; a refused,
                    // missing or unreadable file falls to the catch below.
                    AssetFileDescriptor fileDescriptor = contentResolver.openAssetFileDescriptor(getUri(StickerContentProvider.STICKERS_ASSET, identifier, sticker.imageFileName), "r");
                    sticker.setSize(fileDescriptor.getLength());
                    fileDescriptor.close();
                } catch (Exception e) {
                    // Any failure, including FileNotFoundException, leaves size 0 rather than
                    // dropping the sticker.
                    sticker.setSize(0);
                }
                stickers.add(sticker);
            }
        } finally {
            cursor.close();
        }
        return stickers;
    }

    private static Uri getUri(String... pathSegments) {
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(StickerContentProvider.AUTHORITY);
        for (String pathSegment : pathSegments) {
            builder.appendPath(pathSegment);
        }
        return builder.build();
    }
}
