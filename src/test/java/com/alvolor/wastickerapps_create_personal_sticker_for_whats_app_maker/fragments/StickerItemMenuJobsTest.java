/*
 * Exercises a sticker's popup menu on a pack page, and drag reordering, through real clicks and
 * touch events on a freshly launched MainActivity. makeStickers adds stickers through
 * AppHost.createSticker until the selected page's grid reaches a count. openMenu taps a cell's
 * menu button and returns the popup's list, so entries can be tapped by label. Results are checked
 * in several places: the grid adapter, the file list AppHost.stickerFilesServed gives for a pack
 * identifier, the ExportedEditorImagesManager rows, and the files on disk. In these tests "1000"
 * is the identifier of the selected pack.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvolor.image_editor.controllers.ExportedEditorImagesManager;
import com.alvolor.image_editor.models.ExportedEditorImage;
import com.alvolor.testsupport.AppHost;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.activities.MainActivity;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.adapters.StickerPackItemsRecyclerAdapter;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.Sticker;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.StickerPack;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The sticker item's menu on a pack page (B10-B13) and dragging stickers (B14), as the user does it. */
@RunWith(RobolectricTestRunner.class)
public class StickerItemMenuJobsTest {
    /**
     * Reassigned before every test from the newly launched activity.
     */
    private MainActivity main;

    @BeforeClass
    public static void host() {
        AppHost.prepare();
    }

    @Before
    public void freshDevice() throws Exception {
        AppHost.freshInstall();
        main = (MainActivity) AppHost.launch();
    }

    private ManageSingleStickerPackFragment page() {
        // Always returns the currently selected fragment, so the helpers follow whichever page is
        // shown.
        return main.getSelectedManageSingleStickerPackFragment();
    }

    private RecyclerView grid(ManageSingleStickerPackFragment page) {
        return (RecyclerView) page.getView().findViewById(R.id.rvStickerPackItems);
    }

    private Sticker shown(int position) {
        return ((StickerPackItemsRecyclerAdapter) grid(page()).getAdapter()).getItemAtPosition(position);
    }

    /** Makes stickers on the first pack until it has n, each shown in its grid. */
    private void makeStickers(int n) throws Exception {
        // Adds one sticker per pass and stops once the count is reached, so a count below the
        // current one adds nothing. b11 relies on this to go from 3 stickers to 4.
        while (grid(page()).getAdapter().getItemCount() < n) {
            int before = grid(page()).getAdapter().getItemCount();
            AppHost.createSticker(main);
            // Captures the count before each add so the wait is for exactly one more item, not for
            // any change.
            AppHost.idleUntil(() -> grid(page()).getAdapter().getItemCount() == before + 1);
        }
    }

    /** Taps the menu button of the sticker shown at the position: the PopupMenu's list. */
    private ListView openMenu(int position) {
        grid(page()).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgStickerPackItemContextMenu).performClick();
        // The most recent popup window is taken as the menu, so it must be read right after the
        // click.
        return (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void b10_copyStickerToAnotherPack() throws Exception {
        makeStickers(1);
        Sticker sticker = shown(0);
        AppHost.tapEntry(openMenu(0), "Copy to pack");
        ListView packs = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Indexes the manager's pack list by the chooser's entry count minus one, so it assumes
        // the chooser lists every pack in that order. The last pack differs from the source while
        // there are two or more.
        StickerPack target = main.getStickerPacksManager().getStickerPackList().get(packs.getAdapter().getCount() - 1);
        AppHost.tapEntry(packs, target.getName());

        ManageSingleStickerPackFragment targetPage = main.getManageSingleStickerPackFragment(target.getId());
        AppHost.idleUntil(() -> grid(targetPage).getAdapter().getItemCount() == 1);
        // The copy is expected to get the target's id plus one. For example, a target with id 3000
        // gives 3001, the file "3001.webp" and the unique id "s_3000_3001".
        long copyId = target.getId() + 1;
        assertEquals("[" + copyId + ".webp]", AppHost.stickerFilesServed(target.getIdentifier()).toString());
        assertEquals("s_" + target.getId() + "_" + copyId,
                ExportedEditorImagesManager.getInstance(main).getExportedEditorImageFromId(copyId).getUniqueId());
        Sticker copy = ((StickerPackItemsRecyclerAdapter) grid(targetPage).getAdapter()).getItemAtPosition(0);
        // Both the exported image and the webp of the copy must match the original byte for byte.
        assertArrayEquals(bytes(sticker.getExportedEditorImageFile()), bytes(copy.getExportedEditorImageFile()));
        assertArrayEquals(bytes(sticker.getWebpImageFile()), bytes(copy.getWebpImageFile()));
        // The copy's draft folder gets its own uniqueId.dat that names the copy, not the source
        // sticker.
        assertEquals("s_" + target.getId() + "_" + copyId, new String(bytes(new File(copy.getDraftFolder(), "uniqueId.dat"))).trim());
        // The source pack still serves exactly one file, so the sticker was copied and not moved.
        assertEquals(1, AppHost.stickerFilesServed("1000").size());
    }

    @Test
    public void b11_deleteStickerOfferedFromFourStickersOn() throws Exception {
        // With three stickers the menu has no Delete. After the fourth it does, so delete is
        // offered only from four stickers on.
        makeStickers(3);
        assertEquals("[Edit, Copy to pack, Share, Send as sticker]", AppHost.entries(openMenu(0)).toString());
        makeStickers(4);
        // The last sticker, at position 3, is the one deleted.
        Sticker sticker = shown(3);
        ListView menu = openMenu(3);
        assertEquals("[Edit, Copy to pack, Delete, Share, Send as sticker]", AppHost.entries(menu).toString());
        AppHost.tapEntry(menu, "Delete");
        assertEquals("Are you sure you want to delete the selected sticker.", message(ShadowDialog.getLatestDialog()));
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        AppHost.idleUntil(() -> grid(page()).getAdapter().getItemCount() == 3);
        // Served files are named after item ids as "<id>.webp", so the deleted id's file must be
        // gone and three files must remain.
        assertFalse(AppHost.stickerFilesServed("1000").contains(sticker.getItemId() + ".webp"));
        assertEquals(3, AppHost.stickerFilesServed("1000").size());
        List<Long> rows = new ArrayList<>();
        // The rows stored for pack 1000 must also drop to three and no longer hold the deleted id.
        for (ExportedEditorImage row : ExportedEditorImagesManager.getInstance(main).getAllExportedEditorImageOfStickerPack(1000)) {
            rows.add(row.getId());
        }
        assertEquals(3, rows.size());
        assertFalse(rows.contains(sticker.getItemId()));
        // The webp, the exported image and the draft folder of the deleted sticker are all removed
        // from disk.
        assertFalse(sticker.getWebpImageFile().exists());
        assertFalse(sticker.getExportedEditorImageFile().exists());
        assertFalse(sticker.getDraftFolder().exists());
        // Back at three stickers, the Delete entry disappears again.
        assertFalse(AppHost.entries(openMenu(0)).contains("Delete"));
    }

    @Test
    public void b12_shareStickerImageThroughTheShareSheet() throws Exception {
        makeStickers(1);
        Sticker sticker = shown(0);
        AppHost.tapEntry(openMenu(0), "Share");
        GridView sheet = (GridView) ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        AppHost.tapEntry(sheet, "WhatsApp");

        Intent send = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Made with Sticker Maker"));
        // The read grant flag must be set so the receiving app may open the content uri.
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through the app's provider authority, and reading it back must give
        // the exported image's bytes, not the webp's.
        assertEquals("com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.provider", stream.getAuthority());
        try (InputStream in = main.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(bytes(sticker.getExportedEditorImageFile()), in.readAllBytes());
        }
    }

    @Test
    public void b13_sendAsStickerOpensWhatsApp() throws Exception {
        makeStickers(1);
        AppHost.tapEntry(openMenu(0), "Send as sticker");
        // A help dialog comes first, and WhatsApp is opened only after its positive button.
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Inside your WhatsApp chat, click on this icon"));
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        Intent open = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertEquals("com.whatsapp", open.getComponent().getPackageName());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp") // a phone tall enough to show two rows of stickers
    public void b14_dragStickerToTheNextRowReordersTheGridOnly() throws Exception {
        // shown(columns) needs at least columns + 1 stickers, so four stickers assume a span count
        // of at most three.
        makeStickers(4);
        RecyclerView grid = grid(page());
        int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        Sticker first = shown(0), below = shown(columns);
        // A snapshot taken before the drag. An equal list afterwards shows that only the grid
        // order changed, not the pack's served files.
        List<String> served = AppHost.stickerFilesServed("1000");

        View handle = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgStickerPackItemDragHandle);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // The handle's centre in window coordinates, matching the decor view the events are
        // dispatched to.
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        float rowHeight = grid.findViewHolderForAdapterPosition(0).itemView.getHeight();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Six moves of 0.2 row each carry the finger 1.2 rows down, past the middle of the next
        // row. For a 200 px row that is steps of 40 px, ending 240 px below the start.
        for (int step = 1; step <= 6; step++) {
            touch(MotionEvent.ACTION_MOVE, x, y + rowHeight * 1.2f * step / 6);
        }
        touch(MotionEvent.ACTION_UP, x, y + rowHeight * 1.2f);
        AppHost.idleFor(500);

        // The dragged sticker and the one that was below it have swapped places: with three
        // columns, positions 0 and 3.
        assertEquals(below.getItemId(), shown(0).getItemId());
        assertEquals(first.getItemId(), shown(columns).getItemId());
        assertEquals(served, AppHost.stickerFilesServed("1000"));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are both now, with meta state 0. The event goes to the decor view
        // so it is routed to the handle as a real touch would be.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // frames go on while a drag lasts
    }
}
