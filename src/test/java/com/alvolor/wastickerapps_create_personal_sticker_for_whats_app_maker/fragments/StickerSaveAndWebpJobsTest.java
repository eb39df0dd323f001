/*
 * Follows a sticker from the New sticker button through the editor and back to its pack as a
 * WhatsApp webp, and into the editor again for a second edit. save chains AppHost.save on the
 * editor, delivery of its result to the main screen, and a wait for one more toast.
 * stickersInContents and assertWebp then check contents.json and the file itself. The tests take
 * the first pack's identifier as 1000 and its first sticker's item id as 1001, so paths such as
 * 1000/1001.webp and s_1000_1001.png are fixed. A broken or missing webp is made again by
 * switching tabs away and back.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.image_editor.activities.EditorActivity;
import com.alvolor.image_editor.controllers.ExportedEditorImagesManager;
import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.editor.EditorLayoutPreset;
import com.alvolor.image_editor.editor.Layer;
import com.alvolor.image_editor.editor.TextLayer;
import com.alvolor.testsupport.AppHost;
import com.alvolor.testsupport.BackendStandIn;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.activities.MainActivity;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.StickerPack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs B4-B6 and B9: new stickers from the pack page, their WhatsApp webp files, and editing a sticker again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerSaveAndWebpJobsTest {
    @BeforeClass
    public static void host() {
        AppHost.prepare();
    }

    @Before
    public void freshInstall() throws Exception {
        AppHost.freshInstall();
    }

    /** B4: "New sticker" shows the legal notice until it is accepted once; then the editor opens for the pack. */
    @Test
    public void b4_newStickerAsksLegalNoticeOnceThenOpensEditor() throws Exception {
        Activity main = AppHost.launch();
        // The empty loop drains every activity already started for result, so the reads below see
        // only what the clicks start.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // screens started before (the permission request)
        }
        View newSticker = main.findViewById(R.id.btnCreateNewSticker);
        newSticker.performClick();
        AppHost.idleFor(100);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Please Note", ((TextView) notice.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Declining starts nothing, and the next tap must build a fresh notice.
        AppHost.clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // Decline
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        AppHost.idleFor(300);
        newSticker.performClick();
        AppHost.idleFor(100);
        // A new dialog object proves the notice was shown again rather than the earlier one being
        // reused.
        assertNotSame(notice, ShadowDialog.getLatestDialog()); // asked again
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE); // Accept
        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(2001, editor.requestCode); // START_NEW_EDITOR_INSTANCE
        // The editor receives the square preset by name, and the pack id 1000 under the
        // StickerPack class name key.
        assertEquals("BASIC_IMAGE_SQUARE", editor.intent.getStringExtra(EditorLayoutPreset.class.getName()));
        assertEquals(1000, editor.intent.getIntExtra(StickerPack.class.getName(), 0));

        // After acceptance the latest dialog stays the same object across another tap, so no
        // notice is built and the editor starts at once.
        Dialog accepted = ShadowDialog.getLatestDialog();
        AppHost.idleFor(300);
        newSticker.performClick();
        AppHost.idleFor(100);
        assertSame(accepted, ShadowDialog.getLatestDialog()); // not asked again
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /** B5: a saved sticker comes back to its pack as a WhatsApp webp, converted by the server when the device can't. */
    @Test
    public void b5_savedStickerBecomesWebpInThePack() throws Exception {
        Activity main = AppHost.launch();
        AppHost.createSticker(main);
        // The first sticker of pack 1000 has item id 1001, and its webp sits in the pack's folder
        // under that id.
        File webp = new File(FbbFileSystem.getStickerPacksDirectory(), "1000/1001.webp");
        assertWebp(webp);
        // The records kept for this device's unique id must hold a convertStickerToWebp request
        // for item 1001.
        JSONArray converted = BackendStandIn.records(UserRegistrationManager.getInstance(main).getDeviceUniqueId(), "convertStickerToWebp");
        assertEquals(1001, converted.getJSONObject(0).getLong("stickerItemId"));
        // contents.json is polled rather than read once, until it lists exactly this one file.
        AppHost.idleUntil(() -> stickersInContents(1000).equals("[\"1001.webp\"]"));
        RecyclerView grid = (RecyclerView) page(main, 1000).findViewById(R.id.rvStickerPackItems);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Please click " + main.getString(R.string.add_to_whatsapp) + " if not added yet.", ShadowToast.getTextOfLatestToast());
    }

    /** B6: a pack's webp that is broken (under 1 KB) or missing is made again when its page is shown. */
    @Test
    public void b6_brokenOrMissingWebpIsRebuilt() throws Exception {
        Activity main = AppHost.launch();
        AppHost.createSticker(main);
        File webp = new File(FbbFileSystem.getStickerPacksDirectory(), "1000/1001.webp");
        // Truncating the file to 100 bytes leaves it under the 1 KB limit, which is the broken
        // case. Deleting it below covers the missing case.
        try (RandomAccessFile file = new RandomAccessFile(webp, "rw")) {
            file.setLength(100);
        }
        showPageAgainAndAwaitRepair(main, webp);
        assertWebp(webp);

        assertTrue(webp.delete());
        showPageAgainAndAwaitRepair(main, webp);
        assertWebp(webp);
        // After both repairs, contents.json still lists the file exactly once.
        assertEquals("[\"1001.webp\"]", stickersInContents(1000));
    }

    /** B9: Edit reopens the saved sticker with its layers; saving it overwrites the same sticker. */
    @Test
    public void b9_editStickerReopensItsLayersAndSavesOverIt() throws Exception {
        Activity main = AppHost.launch();
        Activity editor = AppHost.openEditor(main);
        AppHost.addText(editor, "First words");
        save(main, editor);
        // The exported image is named s_<pack>_<item>, here s_1000_1001.png. Its bytes are kept to
        // show that the second save changes them.
        File png = new File(FbbFileSystem.getExportedImagesDirectory(), "s_1000_1001.png");
        byte[] firstPng = Files.readAllBytes(png.toPath());

        RecyclerView grid = (RecyclerView) page(main, 1000).findViewById(R.id.rvStickerPackItems);
        AppHost.idleUntil(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick(); // the sticker's menu: Edit is its first entry
        ListView menu = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Edit", String.valueOf(menu.getAdapter().getItem(0)));
        // Clicking with a null view still runs the list's item handler for position 0.
        menu.performItemClick(null, 0, menu.getAdapter().getItemId(0));
        AppHost.idleFor(200);
        Activity reopened = AppHost.startNextActivity(main);
        // 2000 ms of looper time lets the reopened editor restore the saved layers before they are
        // read.
        AppHost.idleFor(2000);
        assertEquals("[First words]", texts(Editor.getSharedInstance()).toString());

        AppHost.addText(reopened, "More words");
        save(main, reopened);
        // The result carries the same id 1001 and the pack still holds one row, so the edit
        // overwrote the sticker instead of adding another.
        assertEquals(1001, shadowOf(reopened).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", 0));
        assertEquals(1, ExportedEditorImagesManager.getInstance(main).getAllExportedEditorImageOfStickerPack(1000).size());
        // The png differs from the first save's bytes, because the added text changed the image.
        assertFalse(java.util.Arrays.equals(firstPng, Files.readAllBytes(png.toPath())));
        AppHost.idleUntil(() -> stickersInContents(1000).equals("[\"1001.webp\"]"));
    }

    // ---- helpers ----

    /** Save in the editor; its result goes back to the pack screen, which makes the webp. */
    private static void save(Activity main, Activity editor) throws Exception {
        // Counting toasts before saving lets the wait below notice a new toast even if its text
        // matches an earlier one.
        int toasts = ShadowToast.shownToastCount();
        AppHost.save(editor);
        AppHost.deliverResult(main, editor);
        AppHost.idleUntil(() -> ShadowToast.shownToastCount() > toasts); // "Please click Add To WhatsApp ..." once the webp is in
    }

    private static List<String> texts(Editor editor) {
        List<String> texts = new ArrayList<>();
        for (Layer layer : editor.getLayers()) {
            // Keeps only text layers with non-empty content, in layer order, so blank text layers
            // don't change the compared list.
            if (layer instanceof TextLayer && !((TextLayer) layer).getTextContentInUnicode().isEmpty()) {
                texts.add(((TextLayer) layer).getTextContentInUnicode());
            }
        }
        return texts;
    }

    private static void assertWebp(File webp) throws Exception {
        byte[] bytes = Files.readAllBytes(webp.toPath());
        // A WebP file is a RIFF container: "RIFF" at bytes 0 to 3, a 4-byte size, then "WEBP" at
        // bytes 8 to 11.
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("WEBP", new String(bytes, 8, 4, "US-ASCII"));
        // The file may be at most 100 KB, that is 102400 bytes, and must decode to 512 by 512
        // pixels.
        assertTrue(bytes.length <= 100 * 1024);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(512, bitmap.getWidth());
        assertEquals(512, bitmap.getHeight());
    }

    private static String stickersInContents(int packId) throws Exception {
        // Re-reads contents.json on every call, so polling callers see new writes.
        JSONArray packs = new JSONObject(FbbUtils.getJsonFromFile(new File(FbbFileSystem.getStickerPacksDirectory(), "contents.json")))
                .getJSONArray("sticker_packs");
        for (int i = 0; i < packs.length(); i++) {
            // Identifiers are strings in the JSON, so the int id is compared as its decimal text.
            if (packs.getJSONObject(i).getString("identifier").equals(String.valueOf(packId))) {
                JSONArray files = new JSONArray();
                JSONArray stickers = packs.getJSONObject(i).getJSONArray("stickers");
                for (int j = 0; j < stickers.length(); j++) {
                    files.put(stickers.getJSONObject(j).getString("image_file"));
                }
                // Returns JSON text such as ["1001.webp"], which callers compare as a plain
                // string.
                return files.toString();
            }
        }
        // Fails when no pack has that identifier, rather than returning an empty list.
        throw new AssertionError("no pack " + packId);
    }

    private static View page(Activity main, int packId) {
        // Looks the page up by pack identifier, not by position.
        return ((MainActivity) main).getManageSingleStickerPackFragment(packId).getView();
    }

    private static void showPage(Activity main, int index) throws Exception {
        ((TabLayout) main.findViewById(R.id.tlMain)).getTabAt(index).select();
        AppHost.idleFor(500);
    }

    /** The first page shown again (after the second), which converts its broken webp anew: waits until the conversion's progress dialog is gone. */
    private static void showPageAgainAndAwaitRepair(Activity main, File webp) throws Exception {
        // Showing the second page and then the first shows the first page again, and that runs its
        // webp check.
        showPage(main, 1);
        showPage(main, 0);
        // Done once the file holds at least 1024 bytes and the latest dialog, the conversion's
        // progress dialog, is no longer showing.
        AppHost.idleUntil(() -> webp.length() >= 1024 && !ShadowDialog.getLatestDialog().isShowing());
    }
}
