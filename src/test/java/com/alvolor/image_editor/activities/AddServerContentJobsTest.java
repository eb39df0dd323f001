/*
 * Drives the sticker editor end to end under Robolectric, one test per way of adding server or
 * device content as a layer: memes found by tag, saved memes, meme requests sent as feedback,
 * symbol characters, clip arts and frames from downloaded categories, and watermarks. Each test
 * opens the editor from a fresh install, clicks through picker fragments found by tag, and polls
 * with AppHost.idleUntil or idleFor while content loads asynchronously. The static helpers at the
 * end search memes, preview a meme's original, download a category and read
 * Editor.getSharedInstance's layer list, so each test ends by checking the new layer's class, file
 * path and loaded bitmap.
 */
package com.alvolor.image_editor.activities;

import static com.alvolor.testsupport.AppHost.fragmentView;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.image_editor.editor.BackgroundFrameLayer;
import com.alvolor.image_editor.editor.CharacterLayer;
import com.alvolor.image_editor.editor.ClipArtLayer;
import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.editor.ImageLayer;
import com.alvolor.image_editor.editor.Layer;
import com.alvolor.image_editor.editor.TaggedImageLayer;
import com.alvolor.image_editor.editor.WatermarkLayer;
import com.alvolor.image_editor.models.BackgroundFrameCategory;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.testsupport.AppHost;
import com.alvolor.testsupport.BackendStandIn;
import standin.device.MediaStoreStandIn;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * NATIVE graphics mode makes Robolectric decode and draw bitmaps for real, which the width and
 * height checks on loaded layers depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddServerContentJobsTest {
    @BeforeClass
    public static void host() {
        // Runs once for the whole class, before the per-test reset below.
        AppHost.prepare();
    }

    @Before
    public void freshInstall() throws Exception {
        // Runs before every test, so each test starts from AppHost.freshInstall rather than from
        // the editor and files left by the previous test.
        AppHost.freshInstall();
    }

    /** F5: memes found by a category tag, 20 a page: page 2 holds the 21st, which becomes a tagged-image layer. */
    @Test
    public void memeFoundByTagOnSecondPageBecomesATaggedImageLayer() throws Exception {
        Activity editor = AppHost.openEditor(AppHost.launch());
        // Page-size index 1 yields 20 memes a page here, so 21 results give a full first page and
        // two page-number buttons.
        View picker = searchMemes(editor, "Reactions", 1);
        TextView results = picker.findViewById(R.id.tvPagerInfo);
        // The search answers asynchronously, so the test polls until the result count is shown
        // before reading the grid.
        AppHost.idleUntil(() -> "21 results".contentEquals(results.getText()));
        GridView memes = picker.findViewById(R.id.gvTaggedImages);
        assertEquals(20, memes.getAdapter().getCount());
        LinearLayout pages = picker.findViewById(R.id.llAvailablePageNumbers);
        assertEquals(2, pages.getChildCount());
        // Child 1 is the button for page 2, which holds only the 21st meme.
        pages.getChildAt(1).performClick();
        AppHost.idleUntil(() -> memes.getAdapter().getCount() == 1);
        // The downloaded original is expected under this name in the tagged-images directory; the
        // check after the preview shows that previewing downloads it.
        File original = new File(FbbFileSystem.getTaggedImagesDirectory(), "ti_22.mtmi");
        previewOriginal(picker, memes, 0);
        assertTrue(original.exists());
        picker.findViewById(R.id.llConfirmImageButton).performClick();
        // shownBitmap waits for the layer's picture to load, so the width is that of the decoded
        // original.
        assertEquals(160, shownBitmap(TaggedImageLayer.class).getWidth());
        // The layer must point at the downloaded file itself.
        assertEquals(original.getAbsolutePath(), only(TaggedImageLayer.class).getFilePath());
    }

    /** F6: a meme saved to the device is listed among the saved memes, with its tags, and reused from there. */
    @Test
    public void memeSavedToTheDeviceIsReusedFromTheSavedMemes() throws Exception {
        Activity editor = AppHost.openEditor(AppHost.launch());
        // Page-size index 0 and the tag "Greetings" are expected to match a single meme.
        View picker = searchMemes(editor, "Greetings", 0);
        GridView memes = picker.findViewById(R.id.gvTaggedImages);
        AppHost.idleUntil(() -> memes.getAdapter().getCount() == 1);
        previewOriginal(picker, memes, 0);
        assertTrue(new File(FbbFileSystem.getTaggedImagesDirectory(), "ti_2.mtmi").exists());
        // Saving writes a JPEG into the saved-memes directory; its height and its EXIF unique id,
        // "mtmi_" followed by the downloaded file's base name, are checked next.
        picker.findViewById(R.id.llSaveTaggedImageToDeviceButton).performClick();
        File saved = new File(FbbFileSystem.getSavedMemeImagesDirectory(), "2-Troll_Meme_Images_android.jpg");
        assertEquals(120, BitmapFactory.decodeFile(saved.getAbsolutePath()).getHeight());
        assertEquals("mtmi_ti_2", new ExifInterface(saved.getAbsolutePath()).getAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID));
        // The test leaves the preview first, then opens the list of saved memes.
        picker.findViewById(R.id.imgBackButton).performClick();
        picker.findViewById(R.id.tvViewSavedMemesButton).performClick();
        AppHost.idleFor(300);
        View savedMemes = fragmentView(editor, "fragment_list_saved_plain_memes");
        RecyclerView list = savedMemes.findViewById(R.id.rvImageInfos);
        // Waits for two entries; the tap goes to position 1, where the saved meme is expected.
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performClick();
        AppHost.idleFor(300);
        // The detail view must show the meme's tag text, read back for the saved file.
        assertEquals("Purple Box", ((TextView) savedMemes.findViewById(R.id.tvPersonDisplayName)).getText().toString());
        // Editing from the saved meme adds a tagged-image layer of the saved picture's height and
        // closes the meme picker.
        savedMemes.findViewById(R.id.llEditDownloadedTaggedImageButton).performClick();
        assertEquals(120, shownBitmap(TaggedImageLayer.class).getHeight());
        assertNull(fragmentView(editor, "fragment_select_tagged_image"));
    }

    /** F7: a request for a missing meme reaches the server as feedback of type "Request Meme". */
    @Test
    public void missingMemeRequestIsSentAsFeedback() throws Exception {
        Activity editor = AppHost.openEditor(AppHost.launch());
        editor.findViewById(R.id.llAddTaggedImage).performClick();
        AppHost.idleFor(300);
        // The request button in the meme picker opens the feedback form instead of searching.
        fragmentView(editor, "fragment_select_tagged_image").findViewById(R.id.tvRequestMemeButton).performClick();
        AppHost.idleFor(300);
        View feedback = fragmentView(editor, "fragment_send_feedback");
        ((EditText) feedback.findViewById(R.id.etTextContent)).setText("Memes of a purple cat, please");
        feedback.findViewById(R.id.llSubmitFeedbackButton).performClick();
        // BackendStandIn.records is keyed by the device's unique id, so that id is read first.
        String device = UserRegistrationManager.getInstance(editor).getDeviceUniqueId();
        // Waits for exactly one submitFeedback record and then for the form to close, so the
        // checks below see the request as it was sent.
        AppHost.idleUntil(() -> BackendStandIn.records(device, "submitFeedback").length() == 1);
        AppHost.idleUntil(() -> fragmentView(editor, "fragment_send_feedback") == null);
        JSONArray sent = BackendStandIn.records(device, "submitFeedback");
        assertEquals("Memes of a purple cat, please", sent.getJSONObject(0).getString("message"));
        assertEquals("Request Meme", sent.getJSONObject(0).getString("feedbackType"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you"));
    }

    /** F8: a glyph of the ARROW tab becomes a black character layer of size 120 in that tab's font. */
    @Test
    public void arrowSymbolBecomesACharacterLayer() throws Exception {
        Activity editor = AppHost.openEditor(AppHost.launch());
        editor.findViewById(R.id.llAddCharacter).performClick();
        AppHost.idleFor(300);
        View picker = fragmentView(editor, "fragment_select_character");
        ((TabLayout) picker.findViewById(R.id.tlSelectedCharacterLayerType)).getTabAt(CharacterLayer.CharacterLayerType.ARROW.ordinal()).select();
        AppHost.idleFor(100);
        GridView glyphs = picker.findViewById(R.id.gvItems);
        assertEquals(10, glyphs.getAdapter().getCount());
        // Position 2 is the third glyph, expected to be the rightwards arrow U+2192.
        glyphs.performItemClick(null, 2, 2);
        AppHost.idleFor(300);
        CharacterLayer layer = only(CharacterLayer.class);
        assertEquals("\u2192", layer.getTextContentInUnicode());
        // Size 120 and black are the new character layer's defaults.
        assertEquals(120, layer.getTextSize());
        assertEquals(Color.BLACK, layer.getTextColor());
        assertEquals(CustomFontLanguage.ARROW, layer.getCustomFont().getLanguage());
        assertNull(fragmentView(editor, "fragment_select_character"));
    }

    /** F9: a clip-art category of the server is downloaded and one of its clip arts becomes a clip-art layer. */
    @Test
    public void clipArtOfADownloadedCategoryBecomesAClipArtLayer() throws Exception {
        Activity editor = AppHost.openEditor(AppHost.launch());
        editor.findViewById(R.id.llAddClipArt).performClick();
        AppHost.idleFor(300);
        View picker = fragmentView(editor, "fragment_select_clip_art");
        ListView categories = picker.findViewById(R.id.lvClipArtCategories);
        // The two categories come from the server, so the test polls until both are listed.
        AppHost.idleUntil(() -> categories.getAdapter().getCount() == 2);
        // Category 1, whose archive is expected to hold two clip arts; "2 Items " with its
        // trailing space must match both the archive label and the grid count.
        downloadCategoryAndConfirmFirst(picker, categories, 1, R.id.gvClipArts, "2 Items ");
        File folder = new File(FbbFileSystem.getClipArtsDirectory(), "More_Shapes");
        assertEquals(128, shownBitmap(ClipArtLayer.class).getWidth());
        // The chosen clip art is read from a folder named after the category, spaces replaced by
        // underscores.
        assertEquals(folder.getAbsolutePath(), new File(only(ClipArtLayer.class).getFilePath()).getParent());
        // The downloaded archive is removed once unpacked.
        assertFalse(new File(folder, "temp.zip").exists());
    }

    /** F10: a frame category of the server is downloaded; its frame goes to the bottom of the layers. */
    @Test
    public void frameOfADownloadedCategoryBecomesTheBottomLayer() throws Exception {
        Activity editor = AppHost.openEditor(AppHost.launch());
        editor.findViewById(R.id.llAddBackgroundFrame).performClick();
        AppHost.idleFor(300);
        View picker = fragmentView(editor, "fragment_select_background_frame");
        ListView categories = picker.findViewById(R.id.lvBackgroundFrameCategories);
        // Polls on the first category's name, not just a count, so the list is known to hold
        // server data.
        AppHost.idleUntil(() -> "Simple Frames".equals(((BackgroundFrameCategory) categories.getAdapter().getItem(0)).getDisplayName()));
        downloadCategoryAndConfirmFirst(picker, categories, 0, R.id.gvBackgroundFrames, "2 Items ");
        assertEquals(256, shownBitmap(BackgroundFrameLayer.class).getWidth());
        // Index 0 of the editor's layer list is the bottom, so the frame must be placed below
        // every other layer.
        assertSame(only(BackgroundFrameLayer.class), Editor.getSharedInstance().getLayers().get(0));
        assertEquals(new File(FbbFileSystem.getBackgroundFramesDirectory(), "Simple_Frames").getAbsolutePath(),
                new File(only(BackgroundFrameLayer.class).getFilePath()).getParent());
    }

    /** F11: a server logo (Online tab) and a picture of the device (In Device tab) become watermark layers. */
    @Test
    public void onlineLogoAndDevicePictureBecomeWatermarkLayers() throws Exception {
        Activity main = AppHost.launch();
        // The media store is installed before the logo is written and scanned, so the In Device
        // tab can list it later.
        MediaStoreStandIn.install();
        File logo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Logos/shop.png");
        MediaStoreStandIn.scan(main, AppHost.writeImage(logo, 90, 30, Bitmap.CompressFormat.PNG));
        Activity editor = AppHost.openEditor(main);

        editor.findViewById(R.id.llAddWatermark).performClick();
        AppHost.idleFor(300);
        GridView logos = fragmentView(editor, "fragment_select_watermark_image").findViewById(R.id.gvWatermarkItems);
        // The first grid cell gets a drawable only after its logo is downloaded, so this wait
        // makes sure the file exists before the tap.
        AppHost.idleUntil(() -> logos.getChildCount() > 0 && ((ImageView) logos.getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null);
        File online = new File(FbbFileSystem.getWatermarksDirectory(), "mtm_1.mtmi"); // downloaded, and shown in the grid
        logos.performItemClick(null, 0, 0);
        assertEquals(120, shownBitmap(WatermarkLayer.class).getWidth());
        assertEquals(online.getAbsolutePath(), only(WatermarkLayer.class).getFilePath());

        editor.findViewById(R.id.llAddWatermark).performClick();
        AppHost.idleFor(300);
        View picker = fragmentView(editor, "fragment_select_watermark_image");
        ((TabLayout) picker.findViewById(R.id.tlMain)).getTabAt(1).select();
        // The top-files list appears only after the tab switch loads it, so the test polls for the
        // view and then for its first holder.
        AppHost.idleUntil(() -> picker.findViewById(R.id.rvFolderInfoTopItems) != null);
        RecyclerView topFiles = picker.findViewById(R.id.rvFolderInfoTopItems);
        AppHost.idleUntil(() -> topFiles.findViewHolderForAdapterPosition(0) != null);
        topFiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The second watermark is appended after the online one, hence index 1 below.
        AppHost.idleUntil(() -> layers(WatermarkLayer.class).size() == 2);
        assertEquals(logo.getAbsolutePath(), layers(WatermarkLayer.class).get(1).getFilePath());
    }

    /** Opens the meme picker, waits for the server's tags, sets the page size and searches for the typed tag name. */
    static View searchMemes(Activity editor, String tag, int pageSizeIndex) throws Exception {
        editor.findViewById(R.id.llAddTaggedImage).performClick();
        AppHost.idleFor(300);
        View picker = fragmentView(editor, "fragment_select_tagged_image");
        TextView tags = picker.findViewById(R.id.taggedImageFilterCompletionView);
        // The tag suggestions come from the server; searching before they arrive would not match
        // the typed name.
        AppHost.idleUntil(() -> ((android.widget.AutoCompleteTextView) tags).getAdapter().getCount() > 0);
        ((Spinner) picker.findViewById(R.id.spPageSize)).setSelection(pageSizeIndex);
        tags.setText(tag);
        picker.findViewById(R.id.imgSearchButton).performClick();
        AppHost.idleFor(300);
        return picker;
    }

    /** Taps the meme: its preview opens, and the original is downloaded and loaded (the loading overlay goes). */
    static void previewOriginal(View picker, GridView memes, int position) throws Exception {
        memes.performItemClick(null, position, position);
        View loading = picker.findViewById(R.id.flLoadingOverlay);
        // The loading overlay must be visible right after the tap, before the original has
        // finished downloading.
        assertEquals(View.VISIBLE, loading.getVisibility());
        AppHost.idleUntil(() -> loading.getVisibility() == View.GONE);
    }

    /** Picks the category in the drawer, downloads its archive and confirms the first item of the grid. */
    static void downloadCategoryAndConfirmFirst(View picker, ListView categories, int position, int gridId, String itemsText) throws Exception {
        // Opens the category in the drawer; the item id passed is 0, as only the position is used.
        categories.performItemClick(null, position, 0);
        AppHost.idleFor(300);
        // Before downloading, the picker shows the number of items in the category's archive.
        assertEquals(itemsText, ((TextView) picker.findViewById(R.id.tvNumberOfItemsInArchiveFile)).getText().toString());
        View download = picker.findViewById(R.id.llDownloadArchiveFileButton);
        assertTrue(download.isShown());
        download.performClick();
        // The download button hides once the archive has been fetched and unpacked, which is what
        // this polls for.
        AppHost.idleUntil(() -> !download.isShown());
        GridView items = picker.findViewById(gridId);
        // Rebuilds the label from the grid's count, e.g. 2 items give "2 Items ", so the unpacked
        // items must match the announced number.
        assertEquals(itemsText, items.getAdapter().getCount() + " Items ");
        items.performItemClick(null, 0, 0);
        AppHost.idleFor(300);
        // Confirming adds the selected item to the editor as a layer.
        picker.findViewById(R.id.llConfirmImageButton).performClick();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Layer> List<T> layers(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Layer layer : Editor.getSharedInstance().getLayers()) {
            if (layer.getClass() == type) {
                found.add((T) layer);
            }
        }
        return found;
    }

    public static <T extends Layer> T only(Class<T> type) {
        List<T> found = layers(type);
        // Fails with the class's simple name, e.g. "ClipArtLayer layers", when there are zero or
        // several such layers.
        assertEquals(type.getSimpleName() + " layers", 1, found.size());
        return found.get(0);
    }

    /** The picture the one added image layer of this class shows, once it has loaded. */
    public static Bitmap shownBitmap(Class<? extends ImageLayer> type) throws Exception {
        // Polls until there is exactly one such layer and its view holds a BitmapDrawable, meaning
        // the image has loaded.
        AppHost.idleUntil(() -> layers(type).size() == 1 && layers(type).get(0).getElementView().getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) only(type).getElementView().getDrawable()).getBitmap();
    }
}
