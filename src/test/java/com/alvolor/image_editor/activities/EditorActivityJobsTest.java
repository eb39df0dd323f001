/*
 * Drives the editor screen under Robolectric with native graphics. Each test opens the editor from
 * the launched activity, works through the real views and dialogs, and then checks results, files,
 * preferences or the calls the server recorded. Static helpers carry the gestures: panelButton
 * finds a bottom-panel button by its label, dismissTutorials clicks away showcase overlays,
 * openAndClose names and closes whatever a click opened, and swipeFromLeftEdge with drawFrames
 * opens the drawer and lets it settle. Tests that change shared state (FbbApi.WEB_API_ROOT, the
 * server's published version) put it back in a finally block, so later tests see the usual values.
 */
package com.alvolor.image_editor.activities;

import static com.alvolor.image_editor.activities.AddServerContentJobsTest.only;
import static com.alvolor.image_editor.editor.LayerEditingJobsTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.image_editor.controllers.ExportedEditorImagesManager;
import com.alvolor.image_editor.editor.DefaultWatermarkLayer;
import com.alvolor.image_editor.models.ExportedEditorImage;
import com.alvolor.image_editor.utils.AESHelper;
import com.alvolor.testsupport.AppHost;
import com.alvolor.testsupport.BackendStandIn;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs E1-E9 of the editor shell, from "New sticker" on the pack screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityJobsTest {
    // Each test starts with AppHost.freshInstall(); E7 first sets up its phone, before the app's first start.
    @BeforeClass
    public static void host() {
        AppHost.prepare();
    }

    /** E1: a square canvas with the default watermark, the panel's buttons, and an image of it. */
    @Test
    public void e1_editorOpensWithSquareCanvasAndDefaultWatermark() throws Exception {
        AppHost.freshInstall();
        EditorActivity editor = (EditorActivity) AppHost.openEditor(AppHost.launch());
        View canvas = editor.findViewById(R.id.zlEditor);
        assertTrue(canvas.getWidth() > 0);
        // Equal width and height mean the canvas was laid out square; the width > 0 check above
        // keeps a zero-by-zero canvas from passing.
        assertEquals(canvas.getWidth(), canvas.getHeight());
        DefaultWatermarkLayer watermark = only(DefaultWatermarkLayer.class);
        assertTrue(watermark.getRootView().isShown());
        assertTrue(((ImageView) watermark.getElementView()).getDrawable() != null);
        // Each label must lead to a shown panel button. The label is passed as the assertion
        // message, so a failure names the missing one.
        for (String label : new String[]{"Text", "Image", "Emoji", "Clip art", "Save", "No mark"}) {
            assertNotNull(label, panelButton(editor, label));
        }
        assertNull(panelButton(editor, "Template")); // a normal device is no template admin (E7)
        // The count comes from dismissTutorials' click loop, so one overlay more or fewer on a
        // first open fails here.
        assertEquals(2, dismissTutorials(editor)); // the one-time add-layer and editor-buttons tutorials
        AppHost.writeScreenImage(editor, "editor-open");
    }

    /** E2: the drawer (opened by a swipe from the left edge) and the panel's add buttons open each picker. */
    @Test
    public void e2_drawerAndAddButtonsOpenEachPicker() throws Exception {
        AppHost.freshInstall();
        Activity main = AppHost.launch();
        FbbFileSystem.getWhatsAppStickersDirectory(main).mkdirs(); // WhatsApp keeps stickers on this phone
        EditorActivity editor = (EditorActivity) AppHost.openEditor(main);
        dismissTutorials(editor);
        DrawerLayout drawer = (DrawerLayout) editor.findViewById(R.id.dlMain);
        View menu = editor.findViewById(R.id.flEditorMainMenuToolbarDrawer);
        // items and shown are parallel arrays: the drawer entry at index i must open what shown[i]
        // names. For example, llAddText at 0 opens the text panel and llAddPencilSketch at 8 opens
        // the pencil panel.
        int[] items = {R.id.llAddText, R.id.llAddImage, R.id.llAddTextQuote, R.id.llAddTaggedImage, R.id.llAddCharacter,
                R.id.llAddClipArt, R.id.llAddBackgroundFrame, R.id.llAddWatermark, R.id.llAddPencilSketch};
        String[] shown = {"text panel", "SelectImageFragment", "SelectQuoteFragment", "SelectTaggedImageFragment",
                "SelectCharacterFragment", "SelectClipArtFragment", "SelectBackgroundFrameFragment", "SelectWatermarkFragment", "pencil panel"};
        for (int i = 0; i < items.length; i++) {
            // The drawer closes after each pick, so it is swiped open again on every pass, and the
            // wait holds until isDrawerOpen reports it open.
            swipeFromLeftEdge(drawer);
            AppHost.idleUntil(() -> drawer.isDrawerOpen(menu));
            editor.findViewById(items[i]).performClick();
            // The drawer's slide only advances as the window draws, so frames are drawn until it
            // reports closed. The assert below checks that it closed within those frames.
            drawFrames(editor.getWindow().getDecorView(), () -> !drawer.isDrawerOpen(menu));
            assertFalse(drawer.isDrawerOpen(menu));
            assertEquals(shown[i], openAndClose(editor));
        }
        String[] buttons = {"Text", "Image", "Sticker", "Emoji", "Clip art"};
        // Image and Sticker both lead to SelectImageFragment, so the two entries share a picker
        // name.
        String[] pickers = {"text panel", "SelectImageFragment", "SelectImageFragment", "SelectCharacterFragment", "SelectClipArtFragment"};
        for (int i = 0; i < buttons.length; i++) {
            panelButton(editor, buttons[i]).performClick();
            assertEquals(pickers[i], openAndClose(editor));
        }
    }

    /** E3: Save writes the PNG, the database row and the editable config.dat, and hands the sticker back. */
    @Test
    public void e3_saveWritesStickerAndEditableCopy() throws Exception {
        AppHost.freshInstall();
        EditorActivity editor = (EditorActivity) AppHost.openEditor(AppHost.launch());
        int layers = editor.editor.getLayers().size() - 1; // all but the default watermark
        AppHost.save(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        long id = shadowOf(editor).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", 0);
        // The unique id joins the parent pack id and the image id, here 1000 and 1001, and the PNG
        // below is named after it.
        assertEquals(1001, id);
        ExportedEditorImage row = ExportedEditorImagesManager.getInstance(editor).getExportedEditorImageFromId(id);
        assertEquals("s_1000_1001", row.getUniqueId());
        assertEquals(1000, row.getParentStickerPackId());
        File png = new File(FbbFileSystem.getExportedImagesDirectory(), "s_1000_1001.png");
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeFile read only the image header, so the 512 by 512 size
        // is checked without decoding the pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(png.getPath(), size);
        assertEquals(512, size.outWidth);
        assertEquals(512, size.outHeight);
        File editable = new File(FbbFileSystem.getExportedImagesDirectory(), "1001");
        // config.dat is stored encrypted, so it passes through AESHelper.doDecryption before it is
        // parsed as JSON.
        JSONObject config = new JSONObject(AESHelper.doDecryption(FbbUtils.getJsonFromFile(new File(editable, "config.dat"))));
        // This is compared with the layer count taken before saving, less one for the watermark,
        // so a saved watermark layer would make the array one longer.
        assertEquals(layers, config.getJSONArray("layers").length());
        // trim drops any whitespace or line ending around the stored id before the comparison.
        assertEquals("s_1000_1001", FbbUtils.getJsonFromFile(new File(editable, "uniqueId.dat")).trim());
    }

    /** E4: back asks "Exit without saving..."; Exit closes the editor with nothing saved. */
    @Test
    public void e4_leaveWithoutSaving() throws Exception {
        AppHost.freshInstall();
        EditorActivity editor = (EditorActivity) AppHost.openEditor(AppHost.launch());
        dismissTutorials(editor);
        // Back does not finish the editor at once. It first shows a confirm dialog, and the
        // positive button there is Exit.
        editor.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Exit without saving...", shadowOf(dialog).getTitle().toString());
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        // RESULT_CANCELED together with an empty image table shows that nothing was saved on the
        // exit path.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(ExportedEditorImagesManager.getInstance(editor).getAllExportedEditorImages().isEmpty());
    }

    /** E5: buying the watermark removal ends unpaid here: the watermark stays and the app says why. */
    @Test
    public void e5_removeWatermarkUnpaidKeepsIt() throws Exception {
        AppHost.freshInstall();
        EditorActivity editor = (EditorActivity) AppHost.openEditor(AppHost.launch());
        dismissTutorials(editor);
        panelButton(editor, "No mark").performClick();
        // Fixed idle waits let the options dialog, and then the purchase flow, settle before the
        // latest dialog and toast are read.
        AppHost.idleFor(300);
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        options.findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermark).performClick();
        AppHost.idleFor(500);
        // The toast text is also the assertion message, so an unexpected outcome shows up in the
        // report.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Purchase Failure"));
        // Besides the toast, the device flag, the shown watermark layer and the No mark button all
        // stay as they were.
        assertFalse(UserRegistrationManager.getInstance(editor).isWatermarkHiddenForDevice());
        assertTrue(only(DefaultWatermarkLayer.class).getRootView().isShown());
        assertNotNull(panelButton(editor, "No mark"));
    }

    /** E6: the default watermark's "Change mark" puts the chosen server logo on the layer. */
    @Test
    public void e6_changeDefaultWatermarkLogo() throws Exception {
        AppHost.freshInstall();
        EditorActivity editor = (EditorActivity) AppHost.openEditor(AppHost.launch());
        dismissTutorials(editor);
        DefaultWatermarkLayer watermark = only(DefaultWatermarkLayer.class);
        // A tap at the layer's centre selects it, and the next assert checks that. Tutorials are
        // dismissed again afterwards, before the panel's Change mark button is looked up.
        tap(watermark.getRootView(), watermark.getRootView().getWidth() / 2f, watermark.getRootView().getHeight() / 2f);
        assertSame(watermark, editor.editor.getSelectedLayer());
        dismissTutorials(editor);
        panelButton(editor, "Change mark").performClick();
        AppHost.idleFor(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView logos = (GridView) picker.findViewById(R.id.gvWatermarkItems);
        // The logo grid fills asynchronously. The wait holds until the adapter has one item, its
        // child view exists and its image has loaded; clicking earlier could miss the item or find
        // an empty drawable.
        AppHost.idleUntil(() -> logos.getAdapter().getCount() == 1 && logos.getChildCount() == 1
                && ((ImageView) logos.getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null);
        logos.performItemClick(logos.getChildAt(0), 0, 0);
        AppHost.idleFor(300);
        assertFalse(picker.isShowing());
        Bitmap shown = ((BitmapDrawable) ((ImageView) watermark.getElementView()).getDrawable()).getBitmap();
        assertTrue(shown.sameAs(BitmapFactory.decodeFile("stubs/backend/data/files/uploads/watermarks/1.png"))); // the server's logo
        // The recently used logos are kept in preferences as a JSON array of ids, here only id 1.
        assertEquals("[1]", FbbUtils.getStringFromSharedPreferences(editor, "RECENTLY_USED_WATERMARK_ITEMS_JSON_3", null));
    }

    /** E7: a template admin's device is offered "Template" and uploads the design to the server. */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void e7_templateAdminPublishesDesignAsTemplate() throws Exception {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "e7-admin-phone"); // before the app's first start
        BackendStandIn.server().grantTemplateAdmin("e7-admin-phone");
        AppHost.freshInstall();
        EditorActivity editor = (EditorActivity) AppHost.openEditor(AppHost.launch());
        dismissTutorials(editor);
        // The API root is a static field that every test shares, so its value is kept here and
        // restored in finally even if a wait throws.
        String api = FbbApi.WEB_API_ROOT;
        FbbApi.WEB_API_ROOT = FbbApi.WEB_ROOT + "/down"; // the category list can't be had at first
        try {
            ShadowToast.reset();
            panelButton(editor, "Template").performClick();
            AppHost.idleFor(100);
            AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE); // Export
            AppHost.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        } finally {
            FbbApi.WEB_API_ROOT = api;
        }
        // With the root moved, the category request ends in a 404 toast and the dialog's spinner
        // gets no adapter. The dialog stays open, so Cancel closes it.
        assertEquals("Error code : 404", ShadowToast.getTextOfLatestToast());
        assertNull(((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spTemplateCategory)).getAdapter());
        AppHost.clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // Cancel

        // On the second try the root is back, and the spinner gets an adapter once the categories
        // load. The wait checks for that adapter before the name is typed.
        panelButton(editor, "Template").performClick();
        AppHost.idleFor(100);
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE); // Export
        Dialog upload = ShadowDialog.getLatestDialog();
        AppHost.idleUntil(() -> ((Spinner) upload.findViewById(R.id.spTemplateCategory)).getAdapter() != null);
        ((EditText) upload.findViewById(R.id.etTemplateDisplayName)).setText("Hello sticker");
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE); // Upload
        AppHost.idleUntil(editor::isFinishing);
        assertEquals("Template uploaded successfully", ShadowToast.getTextOfLatestToast());
        // Calls are looked up by the device's unique id and the call name. Exactly one upload must
        // be recorded, sent with category 1.
        JSONArray uploads = BackendStandIn.records(UserRegistrationManager.getInstance(editor).getDeviceUniqueId(), "uploadTemplate");
        assertEquals(1, uploads.length());
        assertEquals(1, uploads.getJSONObject(0).getLong("templateCategoryId"));
    }

    /** E8: the drawer's Tutorial button, once confirmed, opens the tutorial videos in the browser. */
    @Test
    public void e8_tutorialLinkOpensInBrowser() throws Exception {
        AppHost.freshInstall();
        EditorActivity editor = (EditorActivity) AppHost.openEditor(AppHost.launch());
        dismissTutorials(editor);
        swipeFromLeftEdge(editor.findViewById(R.id.dlMain));
        editor.findViewById(R.id.btnViewTutorial).performClick();
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE); // Open
        // The started activity is taken from the application's shadow, and the intent must be a
        // VIEW of the app's tutorial URL string.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(editor.getString(R.string.appTutorialUrl), browser.getDataString());
    }

    /** E9: when the server's profile data announces a newer version, opening the drawer offers the update. */
    @Test
    public void e9_newVersionDialogWhenProfileDataSaysSo() throws Exception {
        AppHost.freshInstall();
        // The version is published before launch and set back to 0 in finally. A new process is
        // started there as well.
        BackendStandIn.server().publishAppVersion(7018);
        try {
            EditorActivity editor = (EditorActivity) AppHost.openEditor(AppHost.launch());
            dismissTutorials(editor);
            // Nothing opens the dialog directly here: the swipe alone must bring up the update
            // prompt.
            swipeFromLeftEdge(editor.findViewById(R.id.dlMain));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("New version available", shadowOf(dialog).getTitle().toString());
            AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE); // Update
            Intent store = shadowOf(editor).getNextStartedActivity();
            assertEquals("market://details?id=com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker", store.getDataString());
        } finally {
            BackendStandIn.server().publishAppVersion(0);
            AppHost.newProcess(); // leaves no announcement for later tests
        }
    }

    // ---- helpers: the user's touches on the real views ----

    /** The button of the editor's bottom panel that shows this label (null if none is shown). */
    public static View panelButton(Activity editor, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the label, ignoring case, so the loop
        // also checks exact text and visibility. It returns the text view's parent, which the
        // tests click.
        editor.findViewById(R.id.flEditorButtonPanel).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(label)) {
                return (View) view.getParent();
            }
        }
        return null;
    }

    /** "Got it" on each one-time showcase tutorial shown over the editor. */
    private static int dismissTutorials(Activity editor) throws Exception {
        // The first wait lets the overlays appear. After each click a longer wait lets the next
        // overlay, if there is one, show before the tree is searched again.
        AppHost.idleFor(800);
        int count = 0;
        // The loop ends when no shown showcase button is left, and the number of clicks is
        // returned.
        for (View button; (button = shownShowcaseButton(editor.getWindow().getDecorView())) != null; count++) {
            button.performClick();
            AppHost.idleFor(1000);
        }
        return count;
    }

    /**
     * Depth-first search of the view tree that returns the first shown view with the showcase
     * library's button id. Hidden views are passed over, so a dismissed overlay is not found
     * again.
     */
    private static View shownShowcaseButton(View view) {
        if (view.getId() == com.github.amlcurran.showcaseview.R.id.showcase_button && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownShowcaseButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the last click opened ("text panel", "pencil panel" or the picker's class), closed again with its back button. */
    private static String openAndClose(EditorActivity editor) throws Exception {
        AppHost.idleFor(500);
        // The text and pencil panels are containers inside the activity, not dialogs. They are
        // checked first and closed with the activity's back, and the container that was shown
        // decides the returned name.
        for (int container : new int[]{R.id.flAddOrEditTextFragmentContainer, R.id.flAddOrEditPencilSketchFragmentContainer}) {
            if (editor.findViewById(container).isShown()) {
                editor.onBackPressed();
                AppHost.idleFor(300);
                assertFalse(editor.findViewById(container).isShown());
                return container == R.id.flAddOrEditTextFragmentContainer ? "text panel" : "pencil panel";
            }
        }
        // Otherwise the picker is taken to be the last fragment added, cast to DialogFragment, and
        // its dialog must be showing.
        List<Fragment> fragments = editor.getSupportFragmentManager().getFragments();
        DialogFragment picker = (DialogFragment) fragments.get(fragments.size() - 1);
        Dialog dialog = picker.getDialog();
        assertTrue(dialog.isShowing());
        View back = dialog.findViewById(R.id.imgBackButton);
        for (int press = 0; press < 3 && dialog.isShowing(); press++) { // a picker's own drawer closes first
            // The picker's own back button is used while it is shown, and the dialog's back
            // otherwise. Frames are drawn after each press, so a slide can finish and the dialog
            // can close.
            if (back != null && back.isShown()) {
                back.performClick();
            } else {
                dialog.onBackPressed();
            }
            drawFrames(dialog.getWindow().getDecorView(), () -> !dialog.isShowing());
        }
        assertFalse(picker.getClass().getSimpleName(), dialog.isShowing());
        return picker.getClass().getSimpleName();
    }

    /** A finger put down on the left edge and moved right past the drawer's width (nothing draws here to settle a shorter fling). */
    private static void swipeFromLeftEdge(View drawer) throws Exception {
        long down = SystemClock.uptimeMillis();
        // The finger starts at x 2, inside the left edge, and ends 1.5 drawer-menu widths to the
        // right: for a 200 pixel menu, at 302. It stays at half the drawer's height.
        float y = drawer.getHeight() / 2f, end = drawer.findViewById(R.id.flEditorMainMenuToolbarDrawer).getWidth() * 1.5f;
        drawer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, y, 0));
        // Ten moves 10 ms apart cover the distance in equal steps. The step i is at 2 + end * i /
        // 10, so the last move already reaches the end point that the up event repeats.
        for (int i = 1; i <= 10; i++) {
            drawer.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 2 + end * i / 10, y, 0));
        }
        drawer.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 2 + end, y, 0));
        AppHost.idleFor(300);
    }

    /** The display's frames for a second: a drawer's slide goes on only as its window is drawn. */
    private static void drawFrames(View window, Callable<Boolean> until) throws Exception {
        // The window is drawn into an offscreen bitmap of its own size. The loop draws at most 20
        // frames 50 ms apart, about a second, and stops early once until returns true.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20 && !until.call(); frame++) {
            window.draw(canvas);
            AppHost.idleFor(50);
        }
    }
}
