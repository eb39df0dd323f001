/*
 * Drives the sticker editor under Robolectric with real touch events and clicks to check layer
 * editing: select, move, resize, delete, duplicate, common options and border, backgrounds, shape
 * clipping, text styling, and fonts fetched from the server. Before each test, openEditor launches
 * a newly installed app into the editor. The test then adds text layers with AppHost.addText and
 * works only through the views and dialogs, reading results back from the layer's fields, its
 * views and toJsonObject. The static helpers at the bottom build MotionEvents and find views by
 * text or id, and most of them act on ShadowDialog.getLatestDialog(), so the order in which
 * dialogs open matters. They are not private, so other tests in the package can import them.
 */
package com.alvolor.image_editor.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.models.PatternItem;
import com.alvolor.image_editor.models.ShapeOfLayerType;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.GradientDrawableV2;
import com.alvolor.testsupport.AppHost;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.github.florent37.shapeofview.shapes.ArcViewV2;
import com.github.florent37.shapeofview.shapes.CircleViewV2;
import com.github.florent37.shapeofview.shapes.DiagonalViewV2;
import com.github.florent37.shapeofview.shapes.PolygonViewV2;
import com.github.florent37.shapeofview.shapes.StarViewV2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs G1-G8: editing a layer in the editor, on the real views, from "New sticker" on the pack screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerEditingJobsTest {
    /**
     * The editor activity opened before each test; overlayButton finds the selected layer's inline
     * buttons on it.
     */
    private Activity activity;
    /**
     * The Editor singleton, read after the editor opens, from which tests read the layer list and
     * the current selection.
     */
    private Editor editor;

    @BeforeClass
    public static void host() {
        AppHost.prepare();
    }

    /**
     * Runs before every test, so each test starts from a freshly installed app and a newly opened
     * editor.
     */
    @Before
    public void openEditor() throws Exception {
        AppHost.freshInstall();
        activity = AppHost.openEditor(AppHost.launch());
        // Read only after openEditor, so it refers to the editor instance just opened.
        editor = Editor.getSharedInstance();
    }

    @Test
    public void g1_selectMoveResizeAndDeselectALayer() throws Exception {
        // addTextLayer returns the selected layer, so the first assertion also checks that a new
        // layer starts selected.
        TextLayer layer = addTextLayer("Hello");
        assertTrue(layer == editor.getSelectedLayer());
        int textSize = layer.textSize;
        // drag splits the 10 px into two MOVE events of 5 px each, which the resize button turns
        // into two text size steps.
        drag(layer.imgInlineResizeButton, 10, 0);
        assertEquals(textSize + 4, layer.textSize); // 2 dp for each of the two moves
        int width = layer.getElementView().getWidth();
        drag(layer.imgInlineResizeWidthButton, -100, 0);
        // The width handle changes the stored size by exactly the dragged distance, measured from
        // the view's width before the drag; for example, 300 becomes 200.
        assertEquals(width - 100, layer.getSize().getWidth());

        Point before = layer.getPosition();
        drag(layer.getRootView(), 30, 20);
        // Dragging the root view shifts the position by exactly the finger's displacement, and the
        // layer stays selected after the move.
        assertEquals(new Point(before.x + 30, before.y + 20), layer.getPosition());
        assertTrue(layer == editor.getSelectedLayer());

        // The point 2 px in from the canvas's bottom-left corner is taken to be clear of layers,
        // so the tap lands on the canvas itself and clears the selection.
        tap(activity.findViewById(R.id.zlEditor), 2, activity.findViewById(R.id.zlEditor).getHeight() - 2);
        assertEquals(null, editor.getSelectedLayer());
        // tap sends DOWN and UP with no wall-clock wait between them, well under the 200 ms limit
        // that drag describes, so the layer treats it as a tap and becomes selected again.
        tap(layer.getRootView(), layer.getRootView().getWidth() / 2f, layer.getRootView().getHeight() / 2f);
        assertTrue(layer == editor.getSelectedLayer());
    }

    @Test
    public void g2_deleteALayerAfterConfirmingAndTheDefaultWatermarkOffersNoDelete() throws Exception {
        TextLayer layer = addTextLayer("Bye");
        // Deleting asks for confirmation first; the dialog's title names the kind of layer.
        layer.imgButtonPanelDeleteButton.performClick();
        AppHost.idleFor(100);
        assertEquals("Delete Text Layer?", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        // Confirming removes the layer from the list, detaches its root view from its parent and
        // leaves nothing selected.
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(editor.getLayers().contains(layer));
        assertEquals(null, layer.getRootView().getParent());
        assertEquals(null, editor.getSelectedLayer());

        // The default watermark is expected at the end of the layer list, which is the top of the
        // stack, as the "To front" checks in g4 also show.
        Layer watermark = editor.getLayers().get(editor.getLayers().size() - 1);
        assertTrue(watermark instanceof DefaultWatermarkLayer);
        tap(watermark.getRootView(), watermark.getRootView().getWidth() / 2f, watermark.getRootView().getHeight() / 2f);
        assertTrue(watermark == editor.getSelectedLayer());
        // The watermark can be selected, but both delete buttons are hidden or gone, so it stays
        // in the list.
        assertFalse(watermark.imgButtonPanelDeleteButton.isShown());
        assertEquals(View.GONE, watermark.imgCommonOptionsPopupControlsDeleteButton.getVisibility());
        assertTrue(editor.getLayers().contains(watermark));
    }

    @Test
    public void g3_duplicateALayer() throws Exception {
        TextLayer layer = addTextLayer("Twice");
        drag(layer.getRootView(), 0, 60);
        int count = editor.getLayers().size();
        layer.llDuplicateLayerButton.performClick();
        AppHost.idleFor(1000);
        assertEquals(count + 1, editor.getLayers().size());
        // The duplicate becomes the selected layer, with a new id but the same text and text size
        // as the original.
        TextLayer copy = (TextLayer) editor.getSelectedLayer();
        assertTrue(copy != layer);
        assertNotEquals(layer.getId(), copy.getId());
        assertEquals("Twice", copy.getElementView().getText().toString());
        assertEquals(layer.textSize, copy.textSize);
        // The copy is placed 50 px above the original.
        assertEquals(layer.getPosition().y - 50, copy.getPosition().y);
    }

    @Test
    public void g4_commonOptionsAndBorder() throws Exception {
        // Two text layers plus the watermark give three layers, at indexes 0, 1 and 2, so the
        // second layer has room to move back and forth.
        TextLayer first = addTextLayer("One");
        TextLayer layer = addTextLayer("Two");
        overlayButton(R.id.llLayerInlineCenteredButton_showCommonOptions);
        // A bar value of 40 shows as alpha 0.4, so the bar reads in hundredths; the 0.011
        // tolerance covers the one-step slack that slide allows.
        slide((SeekBar) popup().findViewById(R.id.sbOpacity), 40);
        assertEquals(0.4f, layer.getElementView().getAlpha(), 0.011f);
        // "To back" puts the layer at index 0 and pushes the first layer up to 1; "To front" then
        // returns it to 1, and a second "To front" leaves it there because the watermark holds
        // index 2.
        click(popup(), "To back");
        assertEquals(0, layer.getIndex());
        assertEquals(1, first.getIndex());
        click(popup(), "To front");
        assertEquals(1, layer.getIndex());
        click(popup(), "To front"); // the default watermark keeps the top
        assertEquals(1, layer.getIndex());
        assertTrue(editor.getLayers().get(2) instanceof DefaultWatermarkLayer);

        click(popup(), "Rotate");
        // The rotation bar is centred on 180: 270 gives 90 degrees. The X and Y bars below follow
        // the same mapping, rotation = progress - 180.
        slide((SeekBar) popup().findViewById(R.id.sbRotation), 270);
        assertEquals(90f, layer.getRootView().getRotation(), 1f);
        SeekBar rotationXBar = (SeekBar) popup().findViewById(R.id.sbRotationX);
        // plus and minus only need to move the bars off centre in opposite directions; no step
        // size is assumed, only the progress - 180 mapping.
        plus(rotationXBar);
        assertTrue(rotationXBar.getProgress() > 180);
        assertEquals(rotationXBar.getProgress() - 180, layer.getElementView().getRotationX(), 0f);
        SeekBar rotationYBar = (SeekBar) popup().findViewById(R.id.sbRotationY);
        minus(rotationYBar);
        assertTrue(rotationYBar.getProgress() < 180);
        assertEquals(rotationYBar.getProgress() - 180, layer.getElementView().getRotationY(), 0f);
        // Reset puts the X bar back to its centre, which is a rotation of 0.
        reset(rotationXBar);
        assertEquals(0f, layer.getElementView().getRotationX(), 0f);
        dismissPopup();

        overlayButton(R.id.llLayerInlineCenteredButton_showCommonOptions);
        click(popup(), "Move");
        Point before = layer.getPosition();
        View down = popup().findViewById(R.id.imgMoveButton_Down);
        down.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // a short press: the button's repeating step runs until the finger is lifted
        for (int i = 0; i < 10 && layer.getPosition().y < before.y + 2; i++) {
            // Running one task at a time, instead of idling, stops as soon as the first 2 px step
            // lands, so only one step happens before ACTION_UP; the cap of 10 ends the loop if
            // nothing moves.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        down.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idleFor(100);
        // A single step of the Down button moves the layer 2 px down and leaves x as it was.
        assertEquals(new Point(before.x, before.y + 2), layer.getPosition());
        dismissPopup();

        overlayButton(R.id.llLayerInlineCenteredButton_showCommonOptions);
        click(popup(), "Full width");
        // Full width sets the element's layout width to the editor width minus the padding on both
        // sides, and moves x to 0. For example, an editor 1000 px wide with 20 px padding gives
        // 960. Full height does the same for the height and y.
        int padding = editor.getLayerContainerPaddingInPx();
        assertEquals(editor.getSize().getWidth() - 2 * padding, layer.getElementView().getLayoutParams().width);
        assertEquals(0, layer.getPosition().x);
        click(popup(), "Full height");
        assertEquals(editor.getSize().getHeight() - 2 * padding, layer.getElementView().getLayoutParams().height);
        assertEquals(0, layer.getPosition().y);
        dismissPopup();

        layer.imgButtonPanelBorderOptionsButton.performClick();
        AppHost.idleFor(300);
        SeekBar borderWidthBar = (SeekBar) popup().findViewById(R.id.sbBorderWidth);
        plus(borderWidthBar);
        // Only the direction of the width change is fixed; the element's padding is then expected
        // to match the width bar's progress.
        assertTrue(borderWidthBar.getProgress() > 0);
        slide((SeekBar) popup().findViewById(R.id.sbBorderCornerRadius), 8);
        click(popup(), "Border colour");
        pickColor(0x11, 0x22, 0x33);
        GradientDrawable border = (GradientDrawable) layer.getElementView().getBackground();
        assertEquals(borderWidthBar.getProgress(), layer.getElementView().getPaddingLeft());
        assertEquals(8f, border.getCornerRadius(), 0.5f);
        assertEquals(0xff112233, layer.selectedBorderColor);
        // LATEST_BORDER_COLOR is static, so the pick is recorded for the whole class as well as on
        // this layer; pickColor always yields an opaque colour.
        assertEquals(0xff112233, Layer.LATEST_BORDER_COLOR);
        assertEquals(8, layer.toJsonObject().getInt("selectedBorderCornerRadius"));
    }

    @Test
    public void g5_layerBackgroundColourPickedFromImageGradientAndPattern() throws Exception {
        // This lower layer gets a known colour and is then stretched over the whole sticker, so
        // that colour is what the image shows near the bottom-right corner.
        TextLayer under = addTextLayer("Under");
        overlayButton(R.id.llLayerInlineCenteredButton_showBackgroundOptions);
        click(popup(), "Colour");
        pickColor(0x20, 0x80, 0xC0);
        assertEquals(0xff2080c0, ((ColorDrawable) under.getElementView().getBackground()).getColor());
        dismissPopup();
        overlayButton(R.id.llLayerInlineCenteredButton_showCommonOptions);
        click(popup(), "Full width");
        click(popup(), "Full height");
        dismissPopup();

        TextLayer layer = addTextLayer("Top");
        overlayButton(R.id.llLayerInlineCenteredButton_showBackgroundOptions);
        Dialog options = popup();
        click(options, "Colour");
        pickColorFromImage();
        // "From image" on the top layer picks up the lower layer's 0x2080c0 at the chosen point,
        // because only the lower layer lies there.
        assertEquals(0xff2080c0, layer.selectedBackgroundColor);
        assertEquals(0xff2080c0, ((ColorDrawable) layer.getElementView().getBackground()).getColor());

        JSONArray saved = new JSONArray(); // sixteen saved gradients, the newest last
        for (int i = 0; i < 16; i++) {
            saved.put(new JSONObject().put("color1", i).put("color2", -1).put("radius", 50));
        }
        // The sixteen gradients are written to shared preferences before the Gradient dialog
        // opens, so the dialog's strip is built from them.
        FbbUtils.saveToSharedPreferences(activity, "SAVED_GRADIENTS_JSON_SHARED_PREFS", saved.toString());
        click(options, "Gradient");
        AppHost.idleFor(300);
        Dialog gradient = ShadowDialog.getLatestDialog();
        gradient.findViewById(R.id.imgGradientDirection_TOP_BOTTOM).performClick();
        gradient.findViewById(R.id.llSaveToSampleGradients).performClick(); // a seventeenth shows first
        LinearLayout strip = gradient.findViewById(R.id.llSampleGradients);
        // Read again after saving, the stored array has 17 entries; index 16 is the new
        // top-to-bottom gradient, and it matches the strip's first tile.
        saved = new JSONArray(FbbUtils.getStringFromSharedPreferences(activity, "SAVED_GRADIENTS_JSON_SHARED_PREFS", null));
        assertEquals(saved.getJSONObject(16).toString(), ((GradientDrawableV2) strip.getChildAt(0).getTag()).toJsonObject().toString());
        strip.getChildAt(0).performLongClick(); // and a long press removes that one
        saved = new JSONArray(FbbUtils.getStringFromSharedPreferences(activity, "SAVED_GRADIENTS_JSON_SHARED_PREFS", null));
        // The long press removes that newest entry, leaving the original sixteen with color1 15
        // still last.
        assertEquals(16, saved.length());
        assertEquals(15, saved.getJSONObject(15).getInt("color1"));
        gradient.findViewById(R.id.llOkButton).performClick();
        AppHost.idleFor(300);
        // OK applies the chosen direction to the layer's background drawable.
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, ((GradientDrawable) layer.getElementView().getBackground()).getOrientation());

        click(options, "Pattern");
        AppHost.idleFor(1000);
        GridView patterns = ShadowDialog.getLatestDialog().findViewById(R.id.gvItems);
        // Patterns appear only once their images are downloaded, so the test waits until the first
        // item reports that it is downloaded.
        AppHost.idleUntil(() -> patterns.getAdapter().getCount() > 0 && ((PatternItem) patterns.getAdapter().getItem(0)).isDownloaded());
        PatternItem pattern = (PatternItem) patterns.getAdapter().getItem(0);
        clickItem(patterns, 0);
        // A pattern records its file name, clears any gradient and becomes a bitmap background
        // that repeats across the layer.
        assertEquals(pattern.getOriginalImageFile().getName(), layer.selectedBackgroundPattern);
        assertEquals(null, layer.selectedBackgroundGradient);
        BitmapDrawable tiles = (BitmapDrawable) layer.getElementView().getBackground();
        assertEquals(Shader.TileMode.REPEAT, tiles.getTileModeX());

        editor.setSelectedLayer(under); // white picked from the image is a colour too
        // Reopens the lower layer's own background popup dialog directly instead of going through
        // the overlay button.
        click(under.backgroundOptionsPopup.getDialog(), "Colour");
        pickColor(0xff, 0xff, 0xff);
        editor.setSelectedLayer(layer);
        // options is the top layer's popup, opened earlier and still usable after the selection
        // moves back.
        click(options, "Colour");
        pickColorFromImage();
        assertEquals(0xffffffff, ((ColorDrawable) layer.getElementView().getBackground()).getColor());
    }

    /** "From image" in the open colour picker, at a point near the bottom right corner of the sticker, where only the lower layer lies. */
    private void pickColorFromImage() throws Exception {
        // The image picker is an AlertDialog that opens on top of the colour picker, so it is the
        // latest dialog.
        click(ShadowDialog.getLatestDialog(), "From image");
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView image = pick.findViewById(R.id.imageView);
        // The point is 90% of the drawable's own size on each axis (450, 450 for a 500 x 500
        // image). mapPoints converts it through the ImageView's matrix into view coordinates for
        // the tap.
        float[] point = {image.getDrawable().getIntrinsicWidth() * 0.9f, image.getDrawable().getIntrinsicHeight() * 0.9f};
        image.getImageMatrix().mapPoints(point);
        tap(image, point[0], point[1]);
        // The positive button applies the sampled colour to the colour picker that is still open.
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(300);
    }

    @Test
    public void g6_clipALayerToAShape() throws Exception {
        TextLayer layer = addTextLayer("Shape");
        layer.imgButtonPanelShapeOfLayerButton.performClick();
        AppHost.idleFor(500);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // A colour background is set first, so the clipped shape has a known fill to check after
        // export.
        chooser.findViewById(R.id.llBackgroundOptions_Color).performClick();
        AppHost.idleFor(300);
        pickColor(0x30, 0xA0, 0x30);
        GridView shapes = chooser.findViewById(R.id.gvShapeOfLayerTypes);
        // Grid position 0 is an entry without a shape class; positions 1 to 5 map to
        // ShapeOfLayerType.values()[position - 1] and to the shape view that then wraps the
        // element.
        Class<?>[] kinds = {null, CircleViewV2.class, ArcViewV2.class, DiagonalViewV2.class, PolygonViewV2.class, StarViewV2.class};
        for (int position = 1; position < kinds.length; position++) {
            clickItem(shapes, position);
            assertEquals(ShapeOfLayerType.values()[position - 1], layer.getSelectedShapeOfLayerType());
            assertEquals(kinds[position], layer.getElementView().getParent().getClass());
        }
        ViewGroup points = chooser.findViewById(R.id.llStarNumberOfPointOptionItems);
        // The last star-point option gives 10 points.
        points.getChildAt(points.getChildCount() - 1).performClick();
        assertEquals(10, ((StarViewV2) layer.getShapeOfViewInstance()).getNoOfPoints());

        clickItem(shapes, 1);
        chooser.findViewById(R.id.imgDoneButton).performClick();
        AppHost.idleFor(500);
        // After Done, with the circle chosen again, the layer's root is back in the editor's layer
        // container, and the saved JSON names the shape CIRCLE.
        assertTrue(layer.getRootView().getParent() == layer.editor.layerContainer);
        assertEquals("CIRCLE", layer.toJsonObject().getString("selectedShapeOfLayerType"));
        View canvas = activity.findViewById(R.id.zlEditor);
        tap(canvas, 2, canvas.getHeight() - 2); // deselects the layer, as before saving
        // Exported after deselecting, the corner at (2, 2) lies outside the circle and is
        // transparent, while a point 8 px above the bottom centre is inside and shows the green
        // fill.
        Bitmap clipped = layer.exportAsBitmap();
        assertEquals(0, clipped.getPixel(2, 2));
        assertEquals(0xff30a030, clipped.getPixel(clipped.getWidth() / 2, clipped.getHeight() - 8));
    }

    @Test
    public void g7_styleText() throws Exception {
        TextLayer layer = addTextLayer("Style");
        // a .ttf the user put on the phone, then picked from the chooser's Custom tab after Reload
        try (InputStream font = activity.getAssets().open("fonts/english/DejaVuSansMono-Oblique.ttf")) {
            Files.copy(font, new File(CustomFontLanguage.ENGLISH.getLocalFontsUnicodeDirectory(), "MyFont.ttf").toPath());
        }
        overlayButton(R.id.llLayerInlineCenteredButton_changeFontFamily);
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.llReloadFontsList).performClick();
        AppHost.idleFor(100);
        // After Reload, the copied MyFont.ttf is the first entry in the Custom tab.
        clickItem(chooser.findViewById(R.id.gvLocalFonts), 0);
        assertTrue(layer.getCustomFont().isLocal());
        assertEquals("MyFont.ttf", layer.getCustomFont().toJsonObject().getString("filename"));
        overlayButton(R.id.llLayerInlineCenteredButton_changeFontFamily);
        clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.gvInbuiltFonts), 0);
        assertEquals("english_dejavu_sans_mono", layer.getCustomFont().getId());
        // The element's typeface is the same object that the font hands back, not just an equal
        // one.
        assertTrue(layer.getElementView().getTypeface() == layer.getCustomFont().getTypeface(activity));
        overlayButton(R.id.llLayerInlineCenteredButton_changeFontFamily);
        // Each of the two fonts picked above counts once in the recently used list.
        assertEquals(2, ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gvRecentlyUsedFonts)).getAdapter().getCount());
        // Back closes the chooser without picking a third font.
        ShadowDialog.getLatestDialog().onBackPressed();
        AppHost.idleFor(300);

        overlayButton(R.id.llLayerInlineCenteredButton_changeFontColor);
        pickColor(0x10, 0x20, 0x30);
        assertEquals(0xff102030, layer.getElementView().getCurrentTextColor());

        overlayButton(R.id.llLayerInlineCenteredButton_showChangeTextOptions);
        Dialog textOptions = popup();
        click(textOptions, "Text pattern");
        AppHost.idleFor(500);
        GridView patterns = ShadowDialog.getLatestDialog().findViewById(R.id.gvItems);
        AppHost.idleUntil(() -> patterns.getAdapter().getCount() > 0 && ((PatternItem) patterns.getAdapter().getItem(0)).isDownloaded());
        clickItem(patterns, 0);
        assertTrue(layer.getTextPatternDrawable() != null);
        click(textOptions, "Outline colour");
        pickColor(0xF0, 0xE0, 0xD0);
        // The outline width bar's 6 is saved as selectedOutlineWidth 6.
        slide((SeekBar) textOptions.findViewById(R.id.sbOutlineWidth), 6);
        dismissPopup();

        overlayButton(R.id.llLayerInlineCenteredButton_showTextOuterShadowOptions);
        Dialog shadow = popup();
        click(shadow, "Shadow colour");
        pickColor(0x40, 0x40, 0x40);
        slide((SeekBar) shadow.findViewById(R.id.sbRadius), 5);
        // withId collects every sbValue bar in the shadow popup, so both the X and Y offsets get
        // one "+" and are saved as positive.
        for (View value : withId(shadow.getWindow().getDecorView(), R.id.sbValue)) {
            plus((SeekBar) value); // shadow X and Y
        }
        dismissPopup();

        overlayButton(R.id.llLayerInlineCenteredButton_showAdvancedTextOptions);
        Dialog advanced = popup();
        advanced.findViewById(R.id.rbTextAlignmentH_left).performClick();
        advanced.findViewById(R.id.rbTextAlignmentV_bottom).performClick();
        advanced.findViewById(R.id.llLayerTextOption_SetUnderline).performClick();
        slide((SeekBar) advanced.findViewById(R.id.sbLineSpacing), 15);
        slide((SeekBar) advanced.findViewById(R.id.sbLetterSpacing), 20);
        slide((SeekBar) advanced.findViewById(R.id.sbCurvingAngle), 540);
        dismissPopup();

        TextView text = layer.getElementView();
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, text.getGravity());
        assertTrue((text.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        // Worked values from the bars above: line spacing 15 gives a multiplier of 1.5, letter
        // spacing 20 gives 0.1, and curving 540 is saved as 180.
        assertEquals(1.5f, text.getLineSpacingMultiplier(), 0.01f);
        assertEquals(0.1f, text.getLetterSpacing(), 0.001f);
        JSONObject saved = layer.toJsonObject();
        assertEquals(0xff102030, saved.getInt("textColor"));
        assertEquals(0xfff0e0d0, saved.getInt("outlineColor"));
        assertEquals(6, saved.getInt("selectedOutlineWidth"));
        assertEquals(0xff404040, saved.getInt("outerShadowColor"));
        assertEquals(5, saved.getInt("outerShadowRadius"));
        assertTrue(saved.getInt("outerShadowX") > 0 && saved.getInt("outerShadowY") > 0);
        assertEquals("left", saved.getString("selectedTextAlignmentHorizontal"));
        assertEquals(180, saved.getInt("selectedCurvingAngle"));
        assertEquals(((PatternItem) patterns.getAdapter().getItem(0)).getOriginalImageFile().getName(), saved.getString("textPattern"));
    }

    @Test
    public void g8_getAFontFromTheServerUseItAndRemoveIt() throws Exception {
        TextLayer layer = addTextLayer("Fonts");
        overlayButton(R.id.llLayerInlineCenteredButton_changeFontFamily);
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.llGetMoreFonts).performClick();
        AppHost.idleFor(300);
        Dialog browser = ShadowDialog.getLatestDialog();
        // The font tabs share the gvNewFonts id, so the grid is found by the font it lists; gridOf
        // returns null until that list loads, which lets idleUntil poll it.
        AppHost.idleUntil(() -> gridOf(browser, R.id.gvNewFonts, "english1") != null);
        GridView english = gridOf(browser, R.id.gvNewFonts, "english1");
        clickItem(english, 0);
        File registry = CustomFontLanguage.ENGLISH.getDownloadConfigurationFile();
        // The download is confirmed through the language's configuration file listing english1,
        // not through the toast alone.
        AppHost.idleUntil(() -> registry.exists() && FbbUtils.getJsonFromFile(registry).contains("english1"));
        assertEquals("Font Downloaded Successfully", ShadowToast.getTextOfLatestToast());
        browser.findViewById(R.id.imgBackButton).performClick();
        AppHost.idleFor(300);

        GridView downloaded = chooser.findViewById(R.id.gvDownloadedFonts);
        // Back in the chooser, the Downloaded tab holds exactly the one new font.
        assertEquals(1, downloaded.getAdapter().getCount());
        clickItem(downloaded, 0);
        assertEquals("english1", layer.getCustomFont().getId());
        assertTrue(layer.getCustomFont().getDownloadFontFile().length() > 0);
        assertTrue(layer.getElementView().getTypeface() == layer.getCustomFont().getTypeface(activity));

        overlayButton(R.id.llLayerInlineCenteredButton_changeFontFamily);
        GridView again = ShadowDialog.getLatestDialog().findViewById(R.id.gvDownloadedFonts);
        // The row is built fresh from the adapter with getView, and its delete button is clicked;
        // the toast text is matched exactly, including its trailing space.
        again.getAdapter().getView(0, null, again).findViewById(R.id.imgDeleteDownloadedFontButton).performClick();
        AppHost.idleFor(100);
        assertEquals("Font Deleted ", ShadowToast.getTextOfLatestToast());
        assertEquals(0, again.getAdapter().getCount());
        // Deleting removes the font from the adapter and from the configuration file.
        assertFalse(FbbUtils.getJsonFromFile(registry).contains("english1"));
    }

    // ---- helpers: the user's touches and clicks on the real views ----

    private TextLayer addTextLayer(String text) throws Exception {
        // Relies on the editor selecting the text layer it has just added.
        AppHost.addText(activity, text);
        return (TextLayer) editor.getSelectedLayer();
    }

    /** A finger put down on the view, moved by (dx, dy) in steps and lifted after a hold. */
    static void drag(View view, int dx, int dy) throws Exception {
        // Event times use uptime, and both MOVE events share one down time, so the view sees a
        // single gesture.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 2; i++) {
            // The finger moves in two halves: with dx 10, the MOVE events land at x + 5 and x +
            // 10.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_MOVE, x + dx * i / 2f, y + dy * i / 2f, 0));
        }
        Thread.sleep(250); // a layer takes a press shorter than 200 ms of wall-clock time (new Date()) for a tap
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        AppHost.idleFor(100);
    }

    private void overlayButton(int id) throws Exception {
        // The inline overlay buttons are looked up on the activity and act on whichever layer is
        // selected.
        activity.findViewById(id).performClick();
        AppHost.idleFor(400);
    }

    /** The option popup shown last (an EasyDialog's window). */
    static Dialog popup() {
        // Returns whatever dialog opened last, so once a click opens a sub-dialog, popup() returns
        // that one instead.
        return ShadowDialog.getLatestDialog();
    }

    /** Touches the popup's outside area, which dismisses it after its 200 ms fade. */
    static void dismissPopup() throws Exception {
        ((ViewGroup) popup().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The 400 ms wait covers the popup's 200 ms fade, so the next popup() call does not find
        // the closing one.
        AppHost.idleFor(400);
    }

    /** Clicks the clickable view that holds the text shown in the dialog. */
    static void click(Dialog dialog, String text) throws Exception {
        View view = findText(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // The text is often a label inside a clickable row, so the search climbs to the nearest
        // ancestor with a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idleFor(400);
    }

    static View findText(View view, String text) {
        // Matches the whole text exactly and is case-sensitive; the search is depth-first, the
        // first match wins, and it returns null when nothing matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Puts the finger on the bar where the given progress lies and lifts it. */
    static void slide(SeekBar bar, int progress) throws Exception {
        // Maps progress onto the track between the paddings. For example, width 300, paddings of
        // 20 each, max 100 and progress 40 give x = 20 + 260 * 0.4 = 124.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idleFor(100);
        // Converting progress to a pixel and back can lose a step, so the result may be off by
        // one.
        assertEquals(progress, bar.getProgress(), 1);
    }

    /** The "+" button the app puts right of a popup's seek bar. */
    static void plus(SeekBar bar) throws Exception {
        ViewGroup row = (ViewGroup) bar.getParent();
        // Relies on the "+" button being the bar's next sibling in the same row; minus relies on
        // "-" being the sibling just before the bar.
        row.getChildAt(row.indexOfChild(bar) + 1).performClick();
        AppHost.idleFor(100);
    }

    static void minus(SeekBar bar) throws Exception {
        ViewGroup row = (ViewGroup) bar.getParent();
        row.getChildAt(row.indexOfChild(bar) - 1).performClick();
        AppHost.idleFor(100);
    }

    /** The "Reset" of the popup row that holds the bar. */
    static void reset(SeekBar bar) throws Exception {
        ((View) bar.getParent().getParent()).findViewById(R.id.imgResetToDefaultValueButton).performClick();
        AppHost.idleFor(100);
    }

    /** In the colour picker shown last: the edit button, R, G and B typed in, the edit button again, OK. */
    static void pickColor(int r, int g, int b) throws Exception {
        // Acts on the latest dialog, so the colour picker must be the dialog opened most recently;
        // only R, G and B are typed, and the results are checked as opaque colours.
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.imgEditColorCodeManuallyButton).performClick();
        ((EditText) picker.findViewById(R.id.etSelectedColor_R)).setText(String.valueOf(r));
        ((EditText) picker.findViewById(R.id.etSelectedColor_G)).setText(String.valueOf(g));
        ((EditText) picker.findViewById(R.id.etSelectedColor_B)).setText(String.valueOf(b));
        // The second press of the edit button applies the typed values before OK confirms them.
        picker.findViewById(R.id.imgEditColorCodeManuallyButton).performClick();
        AppHost.idleFor(100);
        picker.findViewById(R.id.tvAmbilWarnaOkButton).performClick();
        AppHost.idleFor(300);
    }

    /** The grid with the given id (several tabs use one id) whose adapter lists the font with the given id. */
    static GridView gridOf(Dialog dialog, int id, String fontId) {
        for (View view : withId(dialog.getWindow().getDecorView(), id)) {
            Adapter fonts = ((GridView) view).getAdapter();
            for (int i = 0; fonts != null && i < fonts.getCount(); i++) {
                // Matches the font id as a substring of each item's toString, and grids whose
                // adapter is still null are skipped.
                if (fonts.getItem(i).toString().contains(fontId)) {
                    return (GridView) view;
                }
            }
        }
        return null;
    }

    static void clickItem(AdapterView<?> list, int position) throws Exception {
        // The item view comes from the adapter with no convertView and is handed to
        // performItemClick with id 0; it is not one of the grid's own child views.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        AppHost.idleFor(300);
    }

    static List<View> withId(View view, int id) {
        // A depth-first walk that includes the starting view and returns matches in layout order;
        // g9 in the other test relies on this order to tell its four colour bars apart.
        List<View> found = new ArrayList<>();
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(withId(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    public static void tap(View view, float x, float y) throws Exception {
        // The UP event is stamped 50 ms after DOWN but is dispatched at once, so it counts as a
        // tap rather than a drag.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idleFor(100);
    }
}
