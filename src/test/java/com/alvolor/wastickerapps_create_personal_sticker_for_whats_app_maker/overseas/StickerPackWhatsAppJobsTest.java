package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.testsupport.AppHost;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.activities.MainActivity;
import com.whatsapp.standin.WhatsAppStandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Adding a pack to WhatsApp (B7) through the app's provider, and the whitelist check of each page (B8). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor draws the stickers it saves
public class StickerPackWhatsAppJobsTest {
    private static final Uri ROOT = Uri.parse("content://" + StickerContentProvider.AUTHORITY);

    @BeforeClass
    public static void host() {
        AppHost.prepare();
    }

    @Before
    public void freshInstall() throws Exception {
        AppHost.freshInstall();
    }

    private static Cursor query(String... path) {
        Uri.Builder uri = ROOT.buildUpon();
        for (String segment : path) {
            uri.appendPath(segment);
        }
        return AppHost.context().getContentResolver().query(uri.build(), null, null, null, null);
    }

    private static List<String> stickerFiles(String identifier) {
        List<String> files = new ArrayList<>();
        try (Cursor cursor = query("stickers", identifier)) {
            while (cursor.moveToNext()) {
                files.add(cursor.getString(cursor.getColumnIndexOrThrow("sticker_file_name")));
            }
        }
        return files;
    }

    private static byte[] readAsset(String identifier, String file) throws Exception {
        ContentResolver resolver = AppHost.context().getContentResolver();
        try (InputStream in = resolver.openInputStream(ROOT.buildUpon().appendPath("stickers_asset").appendPath(identifier).appendPath(file).build())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Selects the pack's tab as the user does and tells whether its page shows "already added". */
    private static boolean pageShowsAdded(MainActivity main, int index) throws Exception {
        ((TabLayout) main.findViewById(R.id.tlMain)).getTabAt(index).select();
        AppHost.idleFor(200);
        View page = main.getSelectedManageSingleStickerPackFragment().getView();
        boolean added = page.findViewById(R.id.tvStickerPackAlreadyAddedToWhatsApp).getVisibility() == View.VISIBLE;
        assertEquals(added, page.findViewById(R.id.btnAddStickerPackToWhatsApp).getVisibility() != View.VISIBLE);
        return added;
    }

    @Test
    public void packOfThreeStickersIsAddedToWhatsAppThroughTheProvider() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        StickerPack pack = main.getSelectedManageSingleStickerPackFragment().getStickerPack();
        String identifier = pack.getIdentifier();
        List<String> made = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            made.add(shadowOf(AppHost.createSticker(main)).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", 0) + ".webp");
        }
        AppHost.idleUntil(() -> new HashSet<>(stickerFiles(identifier)).equals(new HashSet<>(made)));

        // What WhatsApp reads through the provider: the pack's metadata, its stickers and their files
        View page = main.getSelectedManageSingleStickerPackFragment().getView();
        String trayFile;
        try (Cursor metadata = query("metadata", identifier)) {
            assertTrue(metadata.moveToFirst());
            assertEquals(((TextView) page.findViewById(R.id.tvStickerPackDisplayName)).getText().toString(),
                    metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals(((TextView) page.findViewById(R.id.tvStickerPackPublisherName)).getText().toString(),
                    metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_publisher")));
            trayFile = metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_icon"));
        }
        assertEquals("\u0089PNG", new String(readAsset(identifier, trayFile), 0, 4, "ISO-8859-1"));
        for (String file : made) {
            byte[] webp = readAsset(identifier, file);
            assertArrayEquals(Files.readAllBytes(new File(FbbFileSystem.getStickerPacksDirectory(), identifier + "/" + file).toPath()), webp);
            assertEquals("WEBP", new String(webp, 8, 4, "US-ASCII"));
        }

        // B7: Add to WhatsApp, answered by WhatsApp's stand-in after it has checked the pack
        assertFalse(pageShowsAdded(main, 0));
        page.findViewById(R.id.btnAddStickerPackToWhatsApp).performClick();
        assertEquals(Activity.RESULT_OK, WhatsAppStandIn.answerEnableStickerPackRequest(main));
        assertTrue(pageShowsAdded(main, 0));
        assertTrue(WhitelistCheck.isWhitelisted(AppHost.context(), identifier));

        // B8: the user leaves (back twice) and starts the app again; the whitelist check marks this pack's page only
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        MainActivity again = (MainActivity) AppHost.launch();
        AppHost.idleUntil(() -> again.getSelectedManageSingleStickerPackFragment().getView()
                .findViewById(R.id.tvStickerPackAlreadyAddedToWhatsApp).getVisibility() == View.VISIBLE);
        int pages = ((TabLayout) again.findViewById(R.id.tlMain)).getTabCount();
        for (int i = pages - 1; i >= 0; i--) {
            assertEquals(i == 0, pageShowsAdded(again, i));
        }
    }

    @Test
    public void packWithTooFewStickersIsRefusedAndStaysNotAdded() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        int last = ((TabLayout) main.findViewById(R.id.tlMain)).getTabCount() - 1;
        AppHost.idleFor(1000); // the whitelist check at start
        assertFalse(pageShowsAdded(main, last));
        String identifier = main.getSelectedManageSingleStickerPackFragment().getStickerPack().getIdentifier();
        assertTrue(stickerFiles(identifier).size() < 3);

        main.getSelectedManageSingleStickerPackFragment().getView().findViewById(R.id.btnAddStickerPackToWhatsApp).performClick();
        assertEquals(Activity.RESULT_CANCELED, WhatsAppStandIn.answerEnableStickerPackRequest(main));
        assertFalse(pageShowsAdded(main, last));
        assertFalse(WhitelistCheck.isWhitelisted(AppHost.context(), identifier));
    }
}
