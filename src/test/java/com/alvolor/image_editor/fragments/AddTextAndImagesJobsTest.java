/*
 * Drives the editor through Robolectric as a user would, with one test for each way of adding
 * content: typed and transliterated text, a picked quote, a photo from a storage folder, a sticker
 * from the sticker folder and a hand-drawn sketch. Each test opens the editor from a freshly
 * launched main activity through AppHost and clicks the panel's views. Between steps it lets the
 * main looper run with idleFor or idleUntil while background threads load data. It then checks the
 * layer that only(...) yields for the expected layer class. Native graphics mode gives the bitmaps
 * real pixels, which the size and pixel checks read.
 */
package com.alvolor.image_editor.fragments;

import static com.alvolor.image_editor.activities.AddServerContentJobsTest.only;
import static com.alvolor.image_editor.activities.AddServerContentJobsTest.shownBitmap;
import static com.alvolor.image_editor.activities.EditorActivityJobsTest.panelButton;
import static com.alvolor.testsupport.AppHost.fragmentView;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.editor.ImageLayer;
import com.alvolor.image_editor.editor.PencilSketchLayer;
import com.alvolor.image_editor.editor.TextLayer;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.LocaleTransliterator;
import com.alvolor.testsupport.AppHost;
import standin.device.MediaStoreStandIn;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddTextAndImagesJobsTest {
    /** The bundled cache's Hindi for "namaste". */
    static final String NAMASTE = "\u0928\u092e\u0938\u094d\u0924\u0947";

    @BeforeClass
    public static void host() {
        AppHost.prepare();
    }

    @Before
    public void freshInstall() throws Exception {
        // Each test starts with the app's root folder deleted and process singletons reset, so
        // data such as the quote library must be fetched again within the test.
        AppHost.freshInstall();
    }

    /**
     * F1: Hindi typed in Latin letters: a word of the bundled cache is replaced at once, another one
     * by the transliteration service the profile data names (its candidates and the typed word are
     * offered); the text becomes a text layer. Empty text is refused.
     */
    @Test
    public void typedHindiTextIsTransliteratedIntoANewTextLayer() throws Exception {
        Activity editor = AppHost.openEditor(AppHost.launch());
        // The second typed word needs the transliteration service, so the test first waits for the
        // profile sync to set a request URL under FbbApi.WEB_ROOT.
        AppHost.idleUntil(() -> LocaleTransliterator.getTransliterationRequestUrl(editor).startsWith(FbbApi.WEB_ROOT));
        editor.findViewById(R.id.llAddText).performClick();
        AppHost.idleFor(300);
        Spinner language = (Spinner) editor.findViewById(R.id.spLanguage);
        // The language is picked by its index in CustomFontLanguage's value list, so the spinner
        // must list the values in that same order.
        language.setSelection(CustomFontLanguage.getValuesAsList().indexOf(CustomFontLanguage.HINDI));
        AppHost.idleFor(100);
        EditText text = (EditText) editor.findViewById(R.id.etTextContent);
        View insert = editor.findViewById(R.id.flAddOrEditTextFragmentContainer).findViewById(R.id.llInsertButton);
        // The field is cleared first so the empty-text refusal does not depend on any text the
        // panel starts with; the refusal is checked only through the latest toast.
        text.setText("");
        insert.performClick();
        assertEquals("Text can't be empty", ShadowToast.getTextOfLatestToast());
        // Characters are inserted one at a time at the cursor, as typing does, and the trailing
        // space after each word ends that word.
        for (char c : "namaste mera ".toCharArray()) {
            text.getText().insert(text.getSelectionStart(), String.valueOf(c));
        }
        LinearLayout suggestions = (LinearLayout) editor.findViewById(R.id.llTransliterationSuggestions);
        // The service's answer arrives in the background, so the loop idles until "mera" has been
        // replaced in the field.
        AppHost.idleUntil(() -> !text.getText().toString().contains("mera"));
        String chosen = ((TextView) suggestions.getChildAt(0).findViewById(R.id.textView)).getText().toString();
        // The first suggestion must consist only of characters in the U+0900 to U+097F block; its
        // exact spelling comes from the service, so later checks compare against it and not
        // against a fixed string.
        assertTrue(chosen, chosen.matches("[\\u0900-\\u097F]+"));
        assertEquals(NAMASTE + " " + chosen, text.getText().toString().trim());
        // Three entries are expected, and the typed word itself comes last.
        assertEquals(3, suggestions.getChildCount());
        assertEquals("mera", ((TextView) suggestions.getChildAt(2).findViewById(R.id.textView)).getText().toString());
        insert.performClick();
        AppHost.idleFor(700);
        TextLayer layer = only(TextLayer.class);
        // The layer's Unicode text must match the field exactly: the cached word, one space, then
        // the chosen suggestion.
        assertEquals(NAMASTE + " " + chosen, layer.getTextContentInUnicode());
        assertEquals(CustomFontLanguage.HINDI, layer.getCustomFont().getLanguage());
    }

    /** F2: the quote picker takes the server's quote library (kept on disk); a picked quote becomes a Hindi-font text layer. */
    @Test
    public void pickedQuoteOfTheServerLibraryBecomesATextLayer() throws Exception {
        Activity editor = AppHost.openEditor(AppHost.launch());
        // The first open of the picker has to fetch the library and write it to this file.
        File library = new File(FbbFileSystem.getEditorAssetsDirectory(), "q_data.dat");
        editor.findViewById(R.id.llAddTextQuote).performClick();
        // fragmentView returns null until the dialog fragment exists and has a dialog, so the null
        // check runs before the progress bar is read; a GONE bar marks the load as finished.
        AppHost.idleUntil(() -> fragmentView(editor, "fragment_select_quote") != null
                && fragmentView(editor, "fragment_select_quote").findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        assertTrue(FbbUtils.getJsonFromFile(library).contains("namaste"));
        // Closing and reopening the picker means the second open is expected to show the library
        // kept on disk.
        ShadowDialog.getLatestDialog().onBackPressed();
        editor.findViewById(R.id.llAddTextQuote).performClick();
        AppHost.idleFor(300);
        GridView quotes = fragmentView(editor, "fragment_select_quote").findViewById(R.id.gvItems);
        assertEquals(2, quotes.getCount());
        // Position and id 1 pick the second of the two quotes, which must be the cached Hindi
        // word.
        quotes.performItemClick(null, 1, 1);
        AppHost.idleFor(300);
        TextLayer layer = only(TextLayer.class);
        assertEquals(NAMASTE, layer.getTextContentInUnicode());
        assertEquals(CustomFontLanguage.HINDI, layer.getCustomFont().getLanguage());
    }

    /** F3: a picture the media store lists under a folder is picked in the Folders tab's folder view and becomes an image layer. */
    @Test
    public void photoPickedFromAFolderBecomesAnImageLayer() throws Exception {
        Activity main = AppHost.launch();
        MediaStoreStandIn.install();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Memes");
        for (int i = 0; i < 5; i++) {
            // Five 300 by 200 PNGs are written under Pictures/Memes, and each one is scanned into
            // the media store, so the picker sees a single folder of five.
            MediaStoreStandIn.scan(main, AppHost.writeImage(new File(folder, "meme" + i + ".png"), 300, 200, Bitmap.CompressFormat.PNG));
        }
        Activity editor = AppHost.openEditor(main);
        editor.findViewById(R.id.llAddImage).performClick();
        AppHost.idleFor(300);
        View picker = fragmentView(editor, "fragment_select_image");
        ((TabLayout) picker.findViewById(R.id.tlMain)).getTabAt(3).select();
        AppHost.idleUntil(() -> picker.findViewById(R.id.tvFolderInfoNoOfItems) != null);
        assertEquals("Memes", ((TextView) picker.findViewById(R.id.tvFolderInfoName)).getText().toString());
        assertEquals("View All 5", ((TextView) picker.findViewById(R.id.tvFolderInfoNoOfItems)).getText().toString());
        picker.findViewById(R.id.tvFolderInfoNoOfItems).performClick();
        AppHost.idleFor(800);
        RecyclerView files = picker.findViewById(R.id.rvFolderInfoContentsFiles);
        assertEquals(5, files.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition needs the rows to be laid out, which the 800 ms idle
        // above allows.
        files.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.idleFor(300);
        picker.findViewById(R.id.llConfirmImageButton).performClick();
        Bitmap shown = shownBitmap(ImageLayer.class);
        // Only the parent directory is compared, because any of the five files may be listed
        // first; all of them are 300 by 200, so the size checks hold whichever one was picked.
        assertEquals(folder.getAbsolutePath(), new File(only(ImageLayer.class).getFilePath()).getParent());
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
    }

    /** F4: a sticker WhatsApp keeps in its sticker folder is picked through the editor's Sticker button. */
    @Test
    public void whatsAppStickerBecomesAnImageLayer() throws Exception {
        Activity main = AppHost.launch();
        // The 512 by 512 WEBP is written before the editor opens, so the sticker picker lists it
        // when it loads.
        File sticker = AppHost.writeImage(new File(FbbFileSystem.getWhatsAppStickersDirectory(main), "received.webp"), 512, 512, Bitmap.CompressFormat.WEBP);
        Activity editor = AppHost.openEditor(main);
        panelButton(editor, "Sticker").performClick();
        AppHost.idleFor(300);
        View picker = fragmentView(editor, "fragment_select_image");
        RecyclerView stickers = picker.findViewById(R.id.rvImageInfos);
        // The list is awaited until it holds two entries; the tap at position 1 is confirmed by
        // the file-path check below.
        AppHost.idleUntil(() -> stickers.getAdapter().getItemCount() == 2);
        stickers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performClick();
        AppHost.idleFor(300);
        picker.findViewById(R.id.llConfirmImageButton).performClick();
        assertEquals(512, shownBitmap(ImageLayer.class).getWidth());
        assertEquals(sticker.getAbsolutePath(), only(ImageLayer.class).getFilePath());
    }

    /** F12: a stroke drawn on the sketch canvas is inserted as a pencil-sketch layer. */
    @Test
    public void handDrawnSketchBecomesAPencilSketchLayer() throws Exception {
        Activity editor = AppHost.openEditor(AppHost.launch());
        editor.findViewById(R.id.llAddPencilSketch).performClick();
        AppHost.idleFor(300);
        View panel = editor.findViewById(R.id.flAddOrEditPencilSketchFragmentContainer);
        View canvas = panel.findViewById(R.id.dvCanvas);
        // All events share one downTime, as a single gesture must, and their event times step 10
        // ms apart.
        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // Ten moves run from (35,30) to (170,120) in steps of 15 in x and 10 in y, and the UP
        // event lands on that same last point.
        for (int i = 1; i <= 10; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 10, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 170, 120, 0));
        panel.findViewById(R.id.llInsertButton).performClick();
        AppHost.idleFor(300);
        Bitmap sketch = only(PencilSketchLayer.class).getBitmap();
        assertEquals(FbbUtils.convertDpToPixels(editor, 240), sketch.getWidth());
        // (95,70) is the fifth move point (i = 5: 20+75, 20+50), so it lies on the stroke as long
        // as the bitmap keeps the canvas's pixel coordinates.
        assertNotEquals(Color.TRANSPARENT, sketch.getPixel(95, 70));
        // After Insert the sketch panel is hidden.
        assertEquals(View.GONE, panel.getVisibility());
    }
}
