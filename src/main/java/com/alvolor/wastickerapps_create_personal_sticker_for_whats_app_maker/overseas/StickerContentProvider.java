/*
 * Serves every sticker pack kept in StickerPacks/contents.json through WhatsApp's sticker provider
 * contract. query() turns the JSON into cursors and openAssetFile() hands out the pack's files.
 * The app itself edits a pack with getStickerPackJsonObjectFromContentFile and then
 * updateStickerPackJsonObjectToContentFile. Each entry point re-reads the file, so the next query
 * sees a written change. readStickerPacks and the update method are synchronized on the same
 * instance, so one update's read and write do not interleave with another read through those
 * methods.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the sticker packs to WhatsApp in its sticker provider contract: metadata of all packs or
 * one pack, a pack's stickers, and the sticker and tray files. The packs are kept in
 * StickerPacks/contents.json, their files in StickerPacks/<identifier>/.
 */
public class StickerContentProvider extends ContentProvider {
    /**
     * StickerPackLoader builds its content URIs under this authority, and WhitelistCheck sends it
     * as a query parameter, so all three must agree.
     */
    static final String AUTHORITY = "com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.stickercontentprovider";
    static final String METADATA = "metadata";
    static final String STICKERS = "stickers";
    static final String STICKERS_ASSET = "stickers_asset";

    static final String STICKER_PACK_IDENTIFIER_IN_QUERY = "sticker_pack_identifier";
    static final String STICKER_PACK_NAME_IN_QUERY = "sticker_pack_name";
    static final String STICKER_PACK_PUBLISHER_IN_QUERY = "sticker_pack_publisher";
    static final String STICKER_FILE_NAME_IN_QUERY = "sticker_file_name";
    static final String STICKER_FILE_EMOJI_IN_QUERY = "sticker_emoji";
    /**
     * Columns are filled by index from METADATA_JSON_KEYS, except the last one, which query()
     * fills separately as 1 or 0, so both arrays must keep the same length and order.
     */
    private static final String[] METADATA_COLUMNS = {STICKER_PACK_IDENTIFIER_IN_QUERY, STICKER_PACK_NAME_IN_QUERY,
            STICKER_PACK_PUBLISHER_IN_QUERY, "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
            "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers"};
    /** Pack JSON keys, in the order of METADATA_COLUMNS. */
    private static final String[] METADATA_JSON_KEYS = {"identifier", "name", "publisher", "tray_image_file",
            "android_play_store_link", "ios_app_store_link", "publisher_email", "publisher_website",
            "privacy_policy_website", "license_agreement_website", "image_data_version", "avoid_cache"};

    /**
     * These are the codes the matcher returns; an unmatched URI yields UriMatcher.NO_MATCH, which
     * none of these equals.
     */
    private static final int METADATA_CODE = 1;
    private static final int METADATA_CODE_FOR_SINGLE_PACK = 2;
    private static final int STICKERS_CODE = 3;
    private static final int STICKERS_ASSET_CODE = 4;

    /**
     * Gives default packs with identifiers "1000" through "5000".
     */
    private static final int NUMBER_OF_DEFAULT_STICKER_PACKS = 5;
    private static final String TRAY_IMAGE_FILE = "tray.png";
    /**
     * Asset bundled with the app, copied into a pack folder under the pack's tray file name when
     * first requested.
     */
    private static final String TRAY_IMAGE_ASSET = "sticker_pack_tray.png";
    /**
     * SharedPreferences key holding the custom attributes as a JSON string; query() reads it back
     * with "{}" as the default.
     */
    private static final String CUSTOM_JSON_OBJECT_ATTRIBUTES_TO_SET = "CUSTOM_JSON_OBJECT_ATTRIBUTES_TO_SET";

    /** MainActivity builds its pack pages once this is true. */
    public static boolean areMatcherUrisAdded = false;
    /**
     * Set in onCreate, so it stays null until the system has created the provider.
     */
    private static StickerContentProvider sharedInstance;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    public static StickerContentProvider getSharedInstance() {
        return sharedInstance;
    }

    /**
     * The URIs match any pack and file name, so they are ready at once; the flag and the
     * MATCHER_URIS_ADDED_BROADCAST_TAG broadcast tell MainActivity.
     */
    @Override
    public boolean onCreate() {
        sharedInstance = this;
        matcher.addURI(AUTHORITY, METADATA, METADATA_CODE);
        // "*" matches one segment of any text, so "metadata/2000" gives
        // METADATA_CODE_FOR_SINGLE_PACK.
        matcher.addURI(AUTHORITY, METADATA + "/*", METADATA_CODE_FOR_SINGLE_PACK);
        matcher.addURI(AUTHORITY, STICKERS + "/*", STICKERS_CODE);
        matcher.addURI(AUTHORITY, STICKERS_ASSET + "/*/*", STICKERS_ASSET_CODE);
        areMatcherUrisAdded = true;
        // The flag is set before the broadcast, so a component that registers after the broadcast
        // can still check areMatcherUrisAdded.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("MATCHER_URIS_ADDED_BROADCAST_TAG"));
        return true;
    }

    /**
     * Keys of the server's profile data (e.g. "publisher_website") that are set on every pack
     * served to WhatsApp; the contents file keeps its own values.
     */
    public static void setCustomJsonObjectAttributesToSetJson(Context context, JSONObject attributes) {
        // The whole object replaces the earlier one, and query() applies it on each metadata
        // request.
        FbbUtils.saveToSharedPreferences(context, CUSTOM_JSON_OBJECT_ATTRIBUTES_TO_SET, attributes.toString());
    }

    private static File getContentsFile() {
        return new File(FbbFileSystem.getStickerPacksDirectory(), "contents.json");
    }

    /**
     * A missing contents file is first written with the default packs, each with no stickers.
     */
    private synchronized JSONArray readStickerPacks(Context context) throws JSONException {
        File contentsFile = getContentsFile();
        // Only a missing file triggers defaults; an existing but unreadable file ends in the
        // JSONException below.
        if (!contentsFile.exists()) {
            JSONArray stickerPacks = new JSONArray();
            // i runs 1..5, so identifiers are "1000", "2000", … "5000", each pack with an empty
            // "stickers" array.
            for (int i = 1; i <= NUMBER_OF_DEFAULT_STICKER_PACKS; i++) {
                stickerPacks.put(new JSONObject()
                        .put("identifier", String.valueOf(i * 1000))
                        .put("name", "My Stickers " + i)
                        .put("publisher", context.getString(R.string.app_name))
                        .put("tray_image_file", TRAY_IMAGE_FILE)
                        .put("android_play_store_link", context.getString(R.string.app_download_url_standard))
                        .put("publisher_email", context.getString(R.string.support_email))
                        .put("publisher_website", context.getString(R.string.appWebsite))
                        .put("privacy_policy_website", context.getString(R.string.privacyPolicyWebsite))
                        .put("license_agreement_website", context.getString(R.string.usageTermsWebsite))
                        .put("image_data_version", "1")
                        .put("avoid_cache", false)
                        .put("stickers", new JSONArray()));
            }
            // The defaults are written first, so the code below reads them back exactly as it
            // would an existing file.
            writeStickerPacks(stickerPacks);
        }
        String json = FbbUtils.getJsonFromFile(contentsFile);
        // A null read becomes a JSONException, so callers deal with one failure type.
        if (json == null) {
            throw new JSONException("Cannot read " + contentsFile);
        }
        // The file holds {"sticker_packs": [...]}, the shape writeStickerPacks produces.
        return new JSONObject(json).getJSONArray("sticker_packs");
    }

    private boolean writeStickerPacks(JSONArray stickerPacks) throws JSONException {
        // Rewrites the whole file with the full array each time.
        return FbbUtils.createAndSaveFile(getContentsFile().getAbsolutePath(), new JSONObject().put("sticker_packs", stickerPacks).toString());
    }

    private static int indexOfStickerPack(JSONArray stickerPacks, String identifier) throws JSONException {
        // Linear scan comparing string identifiers; the first match wins and -1 means absent.
        for (int i = 0; i < stickerPacks.length(); i++) {
            if (stickerPacks.getJSONObject(i).getString("identifier").equals(identifier)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The pack's object in the contents file, or null when there is no such pack.
     */
    public JSONObject getStickerPackJsonObjectFromContentFile(Context context, int stickerPackId) throws JSONException {
        JSONArray stickerPacks = readStickerPacks(context);
        // The int id is matched as text, e.g. 2000 looks for "2000".
        int index = indexOfStickerPack(stickerPacks, String.valueOf(stickerPackId));
        return index == -1 ? null : stickerPacks.getJSONObject(index);
    }

    /**
     * Replaces the pack's object in the contents file. Unless only metadata changed, the pack's
     * image_data_version goes up so WhatsApp reloads its stickers.
     */
    public synchronized boolean updateStickerPackJsonObjectToContentFile(Context context, int stickerPackId, JSONObject stickerPackJsonObject, boolean isMetadataOnly) throws JSONException {
        JSONArray stickerPacks = readStickerPacks(context);
        // The read, the lookup and the write all run under this instance's lock, so another update
        // cannot drop this change.
        int index = indexOfStickerPack(stickerPacks, String.valueOf(stickerPackId));
        if (index == -1) {
            return false;
        }
        if (!isMetadataOnly) {
            // Example: "3" becomes "4"; a pack with no version counts as "1" and becomes "2".
            stickerPackJsonObject.put("image_data_version", String.valueOf(Integer.parseInt(stickerPackJsonObject.optString("image_data_version", "1")) + 1));
        }
        // put(index, …) replaces the pack in place, keeping the order of the other packs.
        stickerPacks.put(index, stickerPackJsonObject);
        return writeStickerPacks(stickerPacks);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            // Read on every query, so an update is visible to the next WhatsApp request without
            // any cache.
            JSONArray stickerPacks = readStickerPacks(getContext());
            int code = matcher.match(uri);
            if (code == METADATA_CODE || code == METADATA_CODE_FOR_SINGLE_PACK) {
                JSONObject customAttributes = new JSONObject(FbbUtils.getStringFromSharedPreferences(getContext(), CUSTOM_JSON_OBJECT_ATTRIBUTES_TO_SET, "{}"));
                MatrixCursor cursor = new MatrixCursor(METADATA_COLUMNS);
                for (int i = 0; i < stickerPacks.length(); i++) {
                    JSONObject stickerPack = stickerPacks.getJSONObject(i);
                    // For a single pack, the others are skipped; an unknown identifier gives an
                    // empty cursor, not an error.
                    if (code == METADATA_CODE_FOR_SINGLE_PACK && !stickerPack.getString("identifier").equals(uri.getLastPathSegment())) {
                        continue;
                    }
                    // Custom keys overwrite the pack's values only in this freshly read array,
                    // which is not written back here.
                    for (Iterator<String> keys = customAttributes.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        stickerPack.put(key, customAttributes.get(key));
                    }
                    Object[] row = new Object[METADATA_COLUMNS.length];
                    // Every column but the last is read as a string, with "" for missing keys;
                    // e.g. column 3, sticker_pack_icon, takes "tray_image_file".
                    for (int column = 0; column < row.length - 1; column++) {
                        row[column] = stickerPack.optString(METADATA_JSON_KEYS[column], "");
                    }
                    // The avoid_cache boolean becomes 1 or 0 for the
                    // whatsapp_will_not_cache_stickers column.
                    row[row.length - 1] = stickerPack.optBoolean("avoid_cache", false) ? 1 : 0;
                    cursor.addRow(row);
                }
                return cursor;
            } else if (code == STICKERS_CODE) {
                MatrixCursor cursor = new MatrixCursor(new String[]{STICKER_FILE_NAME_IN_QUERY, STICKER_FILE_EMOJI_IN_QUERY});
                int index = indexOfStickerPack(stickerPacks, uri.getLastPathSegment());
                // An unknown pack yields an empty sticker list.
                JSONArray stickers = index == -1 ? new JSONArray() : stickerPacks.getJSONObject(index).getJSONArray("stickers");
                for (int i = 0; i < stickers.length(); i++) {
                    JSONObject sticker = stickers.getJSONObject(i);
                    // "emojis" is optional; StickerPacksManager writes stickers without it.
                    JSONArray emojis = sticker.optJSONArray("emojis");
                    StringBuilder emojiColumn = new StringBuilder();
                    for (int e = 0; emojis != null && e < emojis.length(); e++) {
                        // Emojis are joined with commas, e.g. ["a","b"] gives "a,b";
                        // StickerPackLoader splits on the same comma.
                        emojiColumn.append(e == 0 ? "" : ",").append(emojis.getString(e));
                    }
                    // A sticker without "image_file" throws here, and the whole query then fails
                    // through the catch below.
                    cursor.addRow(new Object[]{sticker.getString("image_file"), emojiColumn.toString()});
                }
                return cursor;
            }
        } catch (JSONException e) {
            FbbUtils.logError("StickerContentProvider", "query failed for " + uri + " : " + e);
            // Any JSON failure returns null; StickerPackLoader treats a null cursor as no packs or
            // no stickers.
            return null;
        }
        // Reached only for URIs that match neither branch.
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    /**
     * Only the tray image and the stickers listed for the pack are served.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Checked before the segments are read, so indexes 1 and 2 exist for the [stickers_asset,
        // id, file] path.
        if (matcher.match(uri) != STICKERS_ASSET_CODE) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        String identifier = segments.get(1), fileName = segments.get(2);
        // The path is only built here; it is opened only after the pack checks below pass.
        File file = new File(new File(FbbFileSystem.getStickerPacksDirectory(), identifier), fileName);
        try {
            JSONArray stickerPacks = readStickerPacks(getContext());
            int index = indexOfStickerPack(stickerPacks, identifier);
            if (index == -1) {
                throw new FileNotFoundException("No sticker pack " + identifier);
            }
            JSONObject stickerPack = stickerPacks.getJSONObject(index);
            boolean isFileOfPack = fileName.equals(stickerPack.getString("tray_image_file"));
            // Only a request for the tray file triggers the asset copy.
            if (isFileOfPack) {
                copyTrayImageIfMissing(file);
            }
            JSONArray stickers = stickerPack.getJSONArray("stickers");
            for (int i = 0; i < stickers.length(); i++) {
                // |= keeps a tray match and adds any sticker whose image_file equals the requested
                // name.
                isFileOfPack |= fileName.equals(stickers.getJSONObject(i).getString("image_file"));
            }
            // A name listed neither as the tray nor as a sticker is refused even if such a file
            // exists in the folder.
            if (!isFileOfPack) {
                throw new FileNotFoundException(fileName + " is not in sticker pack " + identifier);
            }
        } catch (JSONException e) {
            // JSON errors become FileNotFoundException, the only checked exception this override
            // may throw.
            throw new FileNotFoundException("Cannot read the sticker packs : " + e);
        }
        // A read-only descriptor spanning the whole file; StickerPackLoader takes its length as
        // the sticker size.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    /**
     * The tray image comes with the app and is copied into the pack folder when first asked for.
     */
    private void copyTrayImageIfMissing(File trayFile) throws FileNotFoundException {
        // An existing tray image is kept, so the asset is copied at most once per pack folder.
        if (trayFile.exists()) {
            return;
        }
        // Creates StickerPacks/<identifier>/ if it does not exist yet.
        trayFile.getParentFile().mkdirs();
        try {
            InputStream inputStream = getContext().getAssets().open(TRAY_IMAGE_ASSET);
            OutputStream outputStream = new FileOutputStream(trayFile);
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KiB chunks until read() returns -1 at end of stream.
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            // An IOException becomes FileNotFoundException so openAssetFile can pass it on
            // unchanged.
            throw new FileNotFoundException("Cannot copy the tray image : " + e);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case METADATA_CODE:
                // Uses "dir" for a list of packs, and "item" for one pack below.
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + METADATA;
            case METADATA_CODE_FOR_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + METADATA;
            case STICKERS_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + STICKERS;
            case STICKERS_ASSET_CODE:
                // Decided by extension only: "tray.png" gives image/png, and any other name gives
                // image/webp.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is inserted, deleted or updated through the resolver; the app writes through
        // updateStickerPackJsonObjectToContentFile.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
