/*
 * Checks the sticker content provider and the sticker rows behind it, starting from a fresh
 * install with one sticker created. The first test queries pack metadata through the content
 * resolver, reads sticker and tray assets by URI and compares them with the exported files; the
 * second deletes the database, starts a new process and waits for ExportedEditorImagesManager to
 * list the sticker again from the files left on storage.
 */
package com.alvolor.image_editor.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.image_editor.models.ExportedEditorImage;
import com.alvolor.testsupport.AppHost;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** H9 and H10: the packs served to WhatsApp by the manifest's provider, and the sticker database behind them. */
@RunWith(RobolectricTestRunner.class)
public class StickerDataJobsTest {
    /**
     * The authority must match the provider's, or every query and read below fails.
     */
    private static final Uri PROVIDER = Uri.parse("content://com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.stickercontentprovider");

    @BeforeClass
    public static void host() {
        AppHost.prepare();
    }

    @Before
    public void freshInstall() throws Exception {
        AppHost.freshInstall();
    }

    /**
     * Appends each segment in order, e.g. uri("stickers_asset", "1000", "1001.webp") gives
     * PROVIDER/stickers_asset/1000/1001.webp.
     */
    private static Uri uri(String... segments) {
        Uri.Builder builder = PROVIDER.buildUpon();
        for (String segment : segments) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    private static byte[] read(Uri uri) throws Exception {
        // The stream is closed by try-with-resources; an asset the provider does not serve makes
        // the read fail with FileNotFoundException.
        try (InputStream in = AppHost.context().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void h9_providerAnswersWhatsAppsQueriesAboutThePacks() throws Exception {
        AppHost.createSticker(AppHost.launch());
        ContentResolver resolver = AppHost.context().getContentResolver();

        try (Cursor packs = resolver.query(uri("metadata"), null, null, null, null)) {
            // Five packs are listed after one sticker is created; the first row's four columns are
            // joined with spaces and compared in one string.
            assertEquals(5, packs.getCount());
            packs.moveToFirst();
            assertEquals("1000 My Stickers 1 Sticker Maker tray.png", packs.getString(0) + " " + packs.getString(1) + " " + packs.getString(2)
                    + " " + packs.getString(3));
        }
        // A pack id appended to "metadata" narrows the answer to that one pack.
        try (Cursor pack = resolver.query(uri("metadata", "2000"), null, null, null, null)) {
            assertEquals(1, pack.getCount());
        }
        assertEquals("[1001.webp]", AppHost.stickerFilesServed("1000").toString());
        byte[] sticker = read(uri("stickers_asset", "1000", "1001.webp"));
        // The served bytes must equal the exported file on storage.
        assertArrayEquals(Files.readAllBytes(new File(FbbFileSystem.getStickerPacksDirectory(), "1000/1001.webp").toPath()), sticker);
        // Bytes 0-3 and 8-11 of a WebP file hold its RIFF and WEBP markers.
        assertEquals("RIFF WEBP", new String(sticker, 0, 4, StandardCharsets.US_ASCII) + " " + new String(sticker, 8, 4, StandardCharsets.US_ASCII));
        byte[] tray = read(uri("stickers_asset", "2000", "tray.png"));
        // Bytes 1-3 of a PNG signature spell "PNG".
        assertEquals("PNG", new String(tray, 1, 3, StandardCharsets.US_ASCII));
        try {
            // A sticker of pack 1000 asked for under pack 2000 must not be served.
            read(uri("stickers_asset", "2000", "1001.webp"));
            fail("a sticker of another pack is served");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void h10_stickerRowsAreRebuiltFromTheExportedFilesWhenTheDatabaseIsEmpty() throws Exception {
        AppHost.createSticker(AppHost.launch());
        assertEquals("s_1000_1001", ExportedEditorImagesManager.getInstance(AppHost.context()).getExportedEditorImageFromId(1001).getUniqueId());

        // The user clears the app's data: the database goes, the exported stickers on the storage stay.
        assertTrue(AppHost.context().deleteDatabase("editor.db"));
        // A new process and launch make the manager start again from the emptied database.
        AppHost.newProcess();
        AppHost.launch();
        ExportedEditorImagesManager manager = ExportedEditorImagesManager.getInstance(AppHost.context());
        // Polls until pack 1000 has rows again, as they appear only after launch has rebuilt them
        // from the files.
        AppHost.idleUntil(() -> manager.getAllExportedEditorImageOfStickerPack(1000).size() > 0);

        ArrayList<ExportedEditorImage> rebuilt = manager.getAllExportedEditorImageOfStickerPack(1000);
        assertEquals(1, rebuilt.size());
        // The rebuilt row keeps the id and unique id the sticker had before the database was
        // deleted.
        assertEquals("1001 s_1000_1001", rebuilt.get(0).getId() + " " + rebuilt.get(0).getUniqueId());
    }
}
