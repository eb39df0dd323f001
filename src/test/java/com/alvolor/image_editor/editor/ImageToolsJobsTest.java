package com.alvolor.image_editor.editor;

import static com.alvolor.image_editor.editor.LayerEditingJobsTest.click;
import static com.alvolor.image_editor.editor.LayerEditingJobsTest.popup;
import static com.alvolor.image_editor.editor.LayerEditingJobsTest.reset;
import static com.alvolor.image_editor.editor.LayerEditingJobsTest.slide;
import static com.alvolor.image_editor.editor.LayerEditingJobsTest.withId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.alvolor.background_eraser.DrawingView;
import com.alvolor.image_editor.models.EffectOfImageType;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Jobs G9-G12 on a photo layer: colour adjustments (ColorFilterGenerator's values as drawn), filter
 * effects, crop, blur and background erasing with their undo and redo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageToolsJobsTest {
    private static final int GREEN = Color.rgb(0, 160, 0), RED = Color.rgb(200, 40, 40);
    private Activity activity;
    private ImageLayer layer;

    @BeforeClass
    public static void host() {
        AppHost.prepare();
    }

    /** A 200 x 200 photo in the camera folder (green, with a red square in the middle), added through "Add image". */
    @Before
    public void openEditorWithAPhoto() throws Exception {
        AppHost.freshInstall();
        Activity main = AppHost.launch();
        MediaStoreStandIn.install();
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(GREEN);
        Canvas canvas = new Canvas(photo);
        canvas.clipRect(50, 50, 150, 150);
        canvas.drawColor(RED);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/photo.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaStoreStandIn.scan(main, file);
        activity = AppHost.openEditor(main);
        activity.findViewById(R.id.llAddImage).performClick();
        AppHost.idleFor(300);
        View picker = AppHost.fragmentView(activity, "fragment_select_image");
        RecyclerView recent = picker.findViewById(R.id.rvImageInfos);
        AppHost.idleUntil(() -> recent.getAdapter().getItemCount() == 2); // the day's header and the photo
        recent.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performClick();
        AppHost.idleFor(300);
        picker.findViewById(R.id.llConfirmImageButton).performClick();
        AppHost.idleUntil(() -> Editor.getSharedInstance().getSelectedLayer() instanceof ImageLayer
                && ((ImageLayer) Editor.getSharedInstance().getSelectedLayer()).bitmap != null);
        layer = (ImageLayer) Editor.getSharedInstance().getSelectedLayer();
    }

    /** G9: brightness, contrast, saturation and hue, each from the image options popup, then reset. */
    @Test
    public void g9_adjustAPhotosColours() throws Exception {
        overlayButton(R.id.llLayerInlineCenteredButton_showImageManualOptions);
        List<View> bars = withId(popup().getWindow().getDecorView(), R.id.sbColorFilter);
        SeekBar brightness = (SeekBar) bars.get(0), contrast = (SeekBar) bars.get(1);
        SeekBar saturation = (SeekBar) bars.get(2), hue = (SeekBar) bars.get(3);

        slide(brightness, 75); // +25: each channel +50
        assertColour(250, 90, 90, shownMiddle());
        reset(brightness);
        slide(contrast, 0); // -50: half the distance from mid grey
        assertColour(164, 84, 84, shownMiddle());
        reset(contrast);
        slide(saturation, 0); // -50: grey of the same luminance
        assertColour(74, 74, 74, shownMiddle());
        reset(saturation);
        slide(hue, 100); // +50: half a turn, red becomes cyan
        int turned = shownMiddle();
        assertTrue(Color.green(turned) > Color.red(turned) + 60 && Color.blue(turned) > Color.red(turned) + 60);
        reset(hue);
        assertColour(200, 40, 40, shownMiddle());
        assertEquals(0, layer.selectedColorFilterHue);
    }

    /** G9: a filter effect from the chooser; OLD_MAN turns the photo's red into its sepia tone. */
    @Test
    public void g9_filterEffectOnAPhoto() throws Exception {
        overlayButton(R.id.llLayerInlineCenteredButton_showImageFilters);
        View chooser = AppHost.fragmentView(activity, "fragment_choose_effect_of_image");
        GridView effects = chooser.findViewById(R.id.gvEffectOfImageTypes);
        assertEquals(EffectOfImageType.values().length + 1, effects.getAdapter().getCount()); // and the original
        AppHost.tapEntry(effects, "OLD_MAN");
        chooser.findViewById(R.id.llOkButton).performClick();
        AppHost.idleFor(300);
        assertColour(107, 86, 64, layer.bitmap.getPixel(layer.bitmap.getWidth() / 2, layer.bitmap.getHeight() / 2));
        assertEquals(EffectOfImageType.OLD_MAN, layer.selectedEffectOfImageType);
        assertTrue(((BitmapDrawable) layer.getElementView().getDrawable()).getBitmap() == layer.bitmap);
    }

    /** G10: the simple cropper's frame as it opens, then uCrop (the app's UCropFragmentV2) at 16:9 from the photo's file. */
    @Test
    public void g10_cropAPhotoSimpleAndAdvanced() throws Exception {
        int side = layer.bitmap.getWidth(); // the photo as the layer loaded it
        overlayButton(R.id.llLayerInlineCenteredButton_cropImage);
        Dialog options = popup();
        click(options, "Crop");
        Dialog cropper = dialogOf("fragment_crop_image");
        cropper.findViewById(R.id.llOkButton).performClick();
        AppHost.idleFor(300);
        // the cropper enlarges a small photo to 768 px, and its frame opens 10 % inside each edge
        assertEquals(768 * 0.8, layer.bitmap.getWidth(), 1);
        assertEquals(768 * 0.8, layer.bitmap.getHeight(), 1);
        assertEquals(RED, layer.bitmap.getPixel(layer.bitmap.getWidth() / 2, layer.bitmap.getHeight() / 2));
        assertTrue(((BitmapDrawable) layer.getElementView().getDrawable()).getBitmap() == layer.bitmap);

        click(options, "Crop and rotate");
        Dialog uCrop = dialogOf("fragment_u_crop");
        click(uCrop, "16:9");
        click(uCrop, activity.getString(android.R.string.ok));
        AppHost.idleUntil(() -> layer.bitmap.getWidth() == side);
        assertEquals(side * 9 / 16f, layer.bitmap.getHeight(), 1);
        assertEquals(GREEN, layer.bitmap.getPixel(5, side * 9 / 32));
        assertEquals(RED, layer.bitmap.getPixel(side / 2, side * 9 / 32));
        ViewGroup.LayoutParams frame = layer.getElementView().getLayoutParams();
        assertEquals(16 / 9f, frame.width / (float) frame.height, 0.02f);
        assertTrue(ImageLayer.getTempFileTargetForCroppedImage(activity).length() > 0);
    }

    /** G11: the selective blur's brush on the border of the square, undo, redo and save; then the simple blur. */
    @Test
    public void g11_blurAPhotoSelectiveAndSimple() throws Exception {
        overlayButton(R.id.llLayerInlineCenteredButton_blurImage);
        Dialog options = popup();
        click(options, "Advanced blur");
        View screen = dialogOf("fragment_blur_image").getWindow().getDecorView();
        DrawingView view = workingView(screen);
        int y = view.getFinalBitmap().getHeight() / 2, edge = firstRed(view.getFinalBitmap(), y);
        stroke(view, y, edge - 15, edge + 15); // the brush starts selected
        int blurred = view.getFinalBitmap().getPixel(edge, y);
        assertMixed(blurred);
        undoOrRedo(screen, R.id.btn_undo);
        assertEquals(RED, view.getFinalBitmap().getPixel(edge, y));
        undoOrRedo(screen, R.id.btn_redo);
        assertEquals(blurred, view.getFinalBitmap().getPixel(edge, y));
        screen.findViewById(R.id.lasso_btn).performClick(); // a lasso round the right of the square
        int right = view.getFinalBitmap().getWidth() / 2;
        while (view.getFinalBitmap().getPixel(right + 1, y) == RED) {
            right++;
        }
        float top = y - 15 + view.getOffset(), bottom = y + 15 + view.getOffset();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right - 15, top, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, right + 15, top, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, right + 15, bottom, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, right - 15, bottom, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, right - 15, bottom, 0));
        assertEquals(RED, view.getFinalBitmap().getPixel(right, y)); // waits for the side to cut
        screen.findViewById(R.id.outside_cut_lay).performClick();
        assertMixed(view.getFinalBitmap().getPixel(right, y));
        screen.findViewById(R.id.save_image_btn).performClick();
        AppHost.idleFor(300);
        Bitmap saved = layer.bitmap;
        int side = saved.getWidth();
        assertMixed(saved.getPixel(side / 4, side / 2)); // where the left of the square met the green
        assertEquals(RED, saved.getPixel(side / 2, side * 3 / 4 - 3));
        assertEquals(GREEN, saved.getPixel(side / 2, side * 3 / 4 + 3)); // the bottom of the square stays sharp
        assertTrue(((BitmapDrawable) layer.getElementView().getDrawable()).getBitmap() == saved);

        click(options, "Simple blur");
        AlertDialog simple = (AlertDialog) dialogOf("fragment_simple_image_blur");
        ImageView preview = simple.findViewById(R.id.imageView);
        slide(simple.findViewById(R.id.sbBlurRadius), 12);
        AppHost.idleUntil(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap() != saved);
        simple.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(300);
        assertMixed(layer.bitmap.getPixel(side / 2, side * 3 / 4)); // now blurred too
        assertEquals(GREEN, layer.bitmap.getPixel(side / 8, side / 8));
    }

    /** G12: the eraser's auto tool on the background, undo, redo, the restore brush, and save. */
    @Test
    public void g12_eraseAPhotosBackground() throws Exception {
        overlayButton(R.id.llLayerInlineCenteredButton_eraseBackground);
        View screen = dialogOf("fragment_erase_image").getWindow().getDecorView();
        DrawingView view = workingView(screen);
        int y = view.getFinalBitmap().getHeight() / 2, edge = firstRed(view.getFinalBitmap(), y);
        stroke(view, y, edge - 10, edge - 10); // the auto tool starts selected: a tap on the green
        AppHost.idleUntil(() -> Color.alpha(view.getFinalBitmap().getPixel(edge - 10, y)) == 0);
        assertEquals(RED, view.getFinalBitmap().getPixel(edge + 5, y));
        undoOrRedo(screen, R.id.btn_undo);
        assertEquals(GREEN, view.getFinalBitmap().getPixel(edge - 10, y));
        undoOrRedo(screen, R.id.btn_redo);
        assertEquals(0, view.getFinalBitmap().getPixel(edge - 10, y));
        screen.findViewById(R.id.restore_btn).performClick();
        stroke(view, y, edge - 30, edge - 20);
        assertEquals(GREEN, view.getFinalBitmap().getPixel(edge - 10, y));

        screen.findViewById(R.id.save_image_btn).performClick();
        AppHost.idleFor(300);
        Bitmap saved = layer.bitmap;
        int row = saved.getHeight() / 2, savedEdge = firstRed(saved, row);
        assertEquals(0, saved.getPixel(2, row)); // erased background
        assertEquals(0, saved.getPixel(2, 2));
        assertEquals(GREEN, saved.getPixel(savedEdge - 8, row)); // restored
        assertEquals(RED, saved.getPixel(saved.getWidth() / 2, row));
        assertTrue(((BitmapDrawable) layer.getElementView().getDrawable()).getBitmap() == saved);
    }

    // ---- helpers ----

    private Dialog dialogOf(String tag) throws Exception {
        AppHost.idleFor(300);
        return ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The eraser's or blur's canvas, once the screen has imported the photo. */
    private static DrawingView workingView(View screen) throws Exception {
        ViewGroup canvas = screen.findViewById(R.id.main_rel);
        AppHost.idleUntil(() -> canvas.getChildCount() == 2 && canvas.getChildAt(1) instanceof DrawingView);
        AppHost.idleFor(300);
        return (DrawingView) canvas.getChildAt(1);
    }

    /** A finger moved along the row from x1 to x2; the tool works at its offset above the finger. */
    private static void stroke(DrawingView view, int y, int x1, int x2) throws Exception {
        float fingerY = y + view.getOffset();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, fingerY, 0));
        for (int x = x1; x <= x2; x += 5) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, fingerY, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, fingerY, 0));
        AppHost.idleFor(100);
    }

    /** Undo or redo, which the screen applies behind a short progress dialog. */
    private static void undoOrRedo(View screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        AppHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static int firstRed(Bitmap bitmap, int y) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            if (bitmap.getPixel(x, y) == RED) {
                return x;
            }
        }
        throw new AssertionError("no red in row " + y);
    }

    /** A colour between the photo's green and red, as blurring their border gives. */
    private static void assertMixed(int colour) {
        String message = Integer.toHexString(colour);
        assertTrue(message, Color.red(colour) > 20 && Color.red(colour) < 190);
        assertTrue(message, Color.green(colour) > 50 && Color.green(colour) < 150);
    }

    private void overlayButton(int id) throws Exception {
        activity.findViewById(id).performClick();
        AppHost.idleFor(400);
    }

    /** The photo's middle as the layer draws it, colour filter included. */
    private int shownMiddle() {
        View view = layer.getElementView();
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static void assertColour(int r, int g, int b, int colour) {
        String message = Integer.toHexString(colour);
        assertEquals(message, r, Color.red(colour), 2);
        assertEquals(message, g, Color.green(colour), 2);
        assertEquals(message, b, Color.blue(colour), 2);
    }
}
