/*
 * Drives MainActivity under Robolectric to check two things: adding a sticker pack to WhatsApp,
 * and how each pack page shows whether its pack is already added. Before each test,
 * AppHost.freshInstall() runs. pageShowsAdded selects a tab as a user would and reads which of two
 * mutually exclusive views the selected page shows. The first test makes three stickers, adds the
 * pack, has WhatsAppStandIn answer, then restarts the app and expects only tab 0 marked. The
 * second test expects a pack with fewer than three served stickers to be refused and left
 * unmarked.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;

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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Adding a pack to WhatsApp (B7) through the app's provider, and the whitelist check of each page (B8). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor draws the stickers it saves
public class StickerPackWhatsAppJobsTest {
    @BeforeClass
    public static void host() {
        AppHost.prepare();
    }

    @Before
    public void freshInstall() throws Exception {
        AppHost.freshInstall();
    }

    /** Selects the pack's tab as the user does and tells whether its page shows "already added". */
    private static boolean pageShowsAdded(MainActivity main, int index) throws Exception {
        ((TabLayout) main.findViewById(R.id.tlMain)).getTabAt(index).select();
        AppHost.idleFor(200);
        View page = main.getSelectedManageSingleStickerPackFragment().getView();
        boolean added = page.findViewById(R.id.tvStickerPackAlreadyAddedToWhatsApp).getVisibility() == View.VISIBLE;
        // The "already added" label and the add button must show one at a time; the test fails if
        // both or neither are visible.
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
            // The id from each editor result's "EXPORTED_EDITOR_IMAGE_ID" extra (0 when absent),
            // plus ".webp", is the file name expected to be served, so three stickers give three
            // names.
            made.add(shadowOf(AppHost.createSticker(main)).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", 0) + ".webp");
        }
        // Compared as sets, so order is ignored, but the served names must equal exactly the three
        // made, with none extra.
        AppHost.idleUntil(() -> new HashSet<>(AppHost.stickerFilesServed(identifier)).equals(new HashSet<>(made)));

        // B7: Add to WhatsApp, answered by WhatsApp's stand-in after it has read and checked the pack through the provider (H9)
        View page = main.getSelectedManageSingleStickerPackFragment().getView();
        // Before the click, page 0 must still show the add button.
        assertFalse(pageShowsAdded(main, 0));
        page.findViewById(R.id.btnAddStickerPackToWhatsApp).performClick();
        assertEquals(Activity.RESULT_OK, WhatsAppStandIn.answerEnableStickerPackRequest(main));
        assertTrue(pageShowsAdded(main, 0));
        assertTrue(WhitelistCheck.isWhitelisted(AppHost.context(), identifier));

        // B8: the user leaves (back twice) and starts the app again; the whitelist check marks this pack's page only
        main.onBackPressed();
        // The second back press must finish the activity, so the next launch gives a new
        // MainActivity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        MainActivity again = (MainActivity) AppHost.launch();
        // Waits until the start-up whitelist check has marked the first selected page.
        AppHost.idleUntil(() -> again.getSelectedManageSingleStickerPackFragment().getView()
                .findViewById(R.id.tvStickerPackAlreadyAddedToWhatsApp).getVisibility() == View.VISIBLE);
        int pages = ((TabLayout) again.findViewById(R.id.tlMain)).getTabCount();
        // Walks from the last tab down to 0, expecting only index 0, the pack just added, to be
        // marked; tab 0 is left selected.
        for (int i = pages - 1; i >= 0; i--) {
            assertEquals(i == 0, pageShowsAdded(again, i));
        }
    }

    @Test
    public void packWithTooFewStickersIsRefusedAndStaysNotAdded() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        // The last tab's pack is the one under test here.
        int last = ((TabLayout) main.findViewById(R.id.tlMain)).getTabCount() - 1;
        AppHost.idleFor(1000); // the whitelist check at start
        assertFalse(pageShowsAdded(main, last));
        String identifier = main.getSelectedManageSingleStickerPackFragment().getStickerPack().getIdentifier();
        // Precondition for the refusal: fewer than three sticker files are served for this pack.
        assertTrue(AppHost.stickerFilesServed(identifier).size() < 3);

        // After pageShowsAdded(main, last), the selected fragment is the last tab's page.
        main.getSelectedManageSingleStickerPackFragment().getView().findViewById(R.id.btnAddStickerPackToWhatsApp).performClick();
        assertEquals(Activity.RESULT_CANCELED, WhatsAppStandIn.answerEnableStickerPackRequest(main));
        assertFalse(pageShowsAdded(main, last));
        // A refused pack must not be whitelisted either.
        assertFalse(WhitelistCheck.isWhitelisted(AppHost.context(), identifier));
    }
}
