/*
 * Drives the main screen under Robolectric the way a user would: launching it from the launcher or
 * from a share intent, answering the storage permission prompt, switching tabs, and editing a
 * pack's name or publisher through its dialog. Before every test, AppHost.freshInstall runs. The
 * expected names and publishers are read back from contents.json rather than written into the
 * tests. The helpers pack, page and text pair the JSON entry at an index with the fragment page at
 * that same index, so the tests assume pages and tabs follow the JSON's order.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.activities.AddServerContentJobsTest;
import com.alvolor.image_editor.activities.EditorActivity;
import com.alvolor.image_editor.editor.ImageLayer;
import com.alvolor.testsupport.AppHost;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Start-up (A1-A3) and the pack pages (B1-B3) of the main screen, driven as the user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor draws the stickers it saves
public class MainActivityPacksJobsTest {
    @BeforeClass
    public static void host() {
        AppHost.prepare();
    }

    @Before
    public void freshInstall() throws Exception {
        AppHost.freshInstall();
    }

    /** The packs as the provider's contents JSON holds them. */
    private static JSONArray packs() throws Exception {
        // Reads the file on every call rather than once, so values written through the edit
        // dialogs in b2 and b3 show up in the reads that follow.
        File contents = new File(FbbFileSystem.getStickerPacksDirectory(), "contents.json");
        return new JSONObject(FbbUtils.getJsonFromFile(contents)).getJSONArray("sticker_packs");
    }

    /**
     * The index is the pack's position in the sticker_packs array, and callers compare it with the
     * tab and page at the same position.
     */
    private static JSONObject pack(int index) throws Exception {
        return packs().getJSONObject(index);
    }

    private static View page(Activity main, int index) {
        // Indexes MainActivity's fragment list by position and returns that fragment's view.
        return ((MainActivity) main).manageSingleStickerPackFragments.get(index).getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void a1_storagePermissionIsAskedAndRefusalOffersExit() throws Exception {
        AppHost.installContentProviders();
        Intent launcher = AppHost.context().getPackageManager().getLaunchIntentForPackage(AppHost.context().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Activity main = controller.get();
        // Runs two rounds. The first refusal is answered with Retry, which must issue a fresh
        // request. The second refusal falls through to Exit below.
        for (int attempt = 0; attempt < 2; attempt++) {
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            // Index 1 means the request carries at least two permissions, with write storage as
            // the second.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[1]);
            AppHost.answerPermissionRequest(main, false);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("App can't work without the requested permissions.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            if (attempt == 0) {
                AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE); // Retry asks again
                // Identity is checked rather than equality, because a repeated request may list
                // the same permissions and only a new object shows it was asked again.
                assertNotSame(request, shadowOf(main).getLastRequestedPermission());
            }
        }
        AppHost.clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // Exit
        assertTrue(main.isFinishing());
        // Being finishing does not by itself run the lifecycle here, so the controller is driven
        // to destroy before the pager is inspected.
        controller.pause().stop().destroy(); // what the platform does with a finishing activity
        // A pager with no adapter shows the pack pages were never set up after the refusal.
        assertNull(((ViewPager) main.findViewById(R.id.mainActivityViewPager)).getAdapter());
    }

    /** A1: back pressed while the app still sets up its folders after the grant asks before exiting. */
    @Test
    public void a1_backWhileSettingUpAfterTheGrantAsksBeforeExit() throws Exception {
        AppHost.installContentProviders();
        Intent launcher = AppHost.context().getPackageManager().getLaunchIntentForPackage(AppHost.context().getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The grant lets setup begin, and back is pressed before it ends, so the first press must
        // only warn with a toast rather than finish.
        AppHost.answerPermissionRequest(main, true);
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Waits until the pager gets an adapter, which shows setup carried on past the back press.
        AppHost.idleUntil(() -> ((ViewPager) main.findViewById(R.id.mainActivityViewPager)).getAdapter() != null); // setup goes on
    }

    @Test
    public void a2_packScreenHasOnePageAndTabPerPackOfTheContentsJson() throws Exception {
        Activity main = AppHost.launch();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tlMain);
        // The count comes from contents.json, so the check holds however many packs the install
        // holds.
        int count = packs().length();
        assertEquals(count, ((ViewPager) main.findViewById(R.id.mainActivityViewPager)).getAdapter().getCount());
        assertEquals(count, tabs.getTabCount());
        for (int i = 0; i < count; i++) {
            // The tab text, page title and publisher at index i are all checked against one JSON
            // entry, so any mismatch in order between tabs, pages and JSON fails here.
            assertEquals(pack(i).getString("name"), tabs.getTabAt(i).getText().toString());
            assertEquals(pack(i).getString("name"), text(page(main, i), R.id.tvStickerPackDisplayName));
            assertEquals(pack(i).getString("publisher"), text(page(main, i), R.id.tvStickerPackPublisherName));
        }
    }

    /** A3: a picture shared from another app opens the editor with it, on a cold start and while the app is open. */
    @Test
    public void a3_imageSharedToTheAppOpensTheEditorWithIt() throws Exception {
        // This image is 64 by 64 and the second is 48 by 48. The two are separate files, so the
        // second check cannot pass on the first image's path.
        File image = AppHost.writeImage(new File(AppHost.context().getExternalFilesDir(null), "shared.png"), 64, 64, Bitmap.CompressFormat.PNG);
        Activity main = AppHost.launch(share(image));
        // Cold start: the share intent itself launches the main screen.
        assertEditorStartedFor(main, image);

        File second = AppHost.writeImage(new File(AppHost.context().getExternalFilesDir(null), "second.png"), 48, 48, Bitmap.CompressFormat.PNG);
        // Warm start: the second share reaches the activity already open, and the editor must be
        // started again for the new path.
        assertEditorStartedFor(AppHost.sendFromOtherApp(main, share(second)), second);
    }

    /** A3: the editor opened for a shared picture keeps one layer of it when the device turns it round. */
    @Test
    public void a3_sharedImageStaysOneLayerWhenTheEditorIsRecreated() throws Exception {
        File image = AppHost.writeImage(new File(AppHost.context().getExternalFilesDir(null), "shared.png"), 64, 64, Bitmap.CompressFormat.PNG);
        // Takes the intent the main screen started for result and builds the editor from it.
        Intent editorIntent = shadowOf(AppHost.launch(share(image))).getNextStartedActivityForResult().intent;
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, editorIntent).setup();
        // Gives the editor 2000 ms of looper time to add the shared image as a layer before the
        // check.
        AppHost.idleFor(2000);
        assertEquals(image.getAbsolutePath(), AddServerContentJobsTest.only(ImageLayer.class).getFilePath());

        // Recreation hands the same intent to a new instance. The identical check after it catches
        // the image being added again from that intent.
        editor.recreate();
        AppHost.idleFor(2000);
        assertEquals(image.getAbsolutePath(), AddServerContentJobsTest.only(ImageLayer.class).getFilePath());
    }

    private static Intent share(File image) {
        // Uri.fromFile gives a file uri. Later the editor extra is compared with the file's
        // absolute path.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        // Resolving the implicit share intent finds the app's own target, and setting its
        // component makes the launch explicit.
        ResolveInfo target = AppHost.context().getPackageManager().resolveActivity(share, 0);
        return share.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
    }

    private static void assertEditorStartedFor(Activity main, File image) {
        // Pops the next started-for-result entry, so each call consumes one entry and a second
        // call for the same share would see a different or null one.
        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The editor receives the image as an absolute path string in this extra, not as the uri.
        assertEquals(image.getAbsolutePath(), editor.intent.getStringExtra("IMAGE_LAYER_TO_ADD_FILE_PATH"));
        assertEquals(2001, editor.requestCode); // START_NEW_EDITOR_INSTANCE
    }

    @Test
    public void b1_browsePacksAndTheirStickers() throws Exception {
        Activity main = AppHost.launch();
        AppHost.createSticker(main);
        RecyclerView grid = (RecyclerView) page(main, 0).findViewById(R.id.rvStickerPackItems);
        // Waits for both the single cell and its preview drawable, because the image may be set
        // after the cell appears.
        AppHost.idleUntil(() -> grid.getChildCount() == 1
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.imgStickerPackItemPreview)).getDrawable() != null);

        ((TabLayout) main.findViewById(R.id.tlMain)).getTabAt(1).select();
        // Gives the page change 500 ms before currentItem is read.
        AppHost.idleFor(500);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.mainActivityViewPager)).getCurrentItem());
        assertEquals(pack(1).getString("name"), text(page(main, 1), R.id.tvStickerPackDisplayName));
        // After this fresh install the second pack holds no stickers, so its grid adapter is
        // empty.
        assertEquals(0, ((RecyclerView) page(main, 1).findViewById(R.id.rvStickerPackItems)).getAdapter().getItemCount());
    }

    @Test
    public void b2_renamePackWithFourToTwentyCharacters() throws Exception {
        // "abc" has 3 characters, one under the minimum of 4, and the accepted "Pack" has exactly
        // 4, the lower bound.
        Activity main = editPackField(R.id.btnEditStickerPackDisplayName, "name", "abc", "Display Name", "Pack");
        assertEquals("Pack", text(page(main, 0), R.id.tvStickerPackDisplayName));
        assertEquals("Pack", ((TabLayout) main.findViewById(R.id.tlMain)).getTabAt(0).getText().toString());
    }

    @Test
    public void b3_changePublisherWithFourToTwentyCharacters() throws Exception {
        // The refused value has 21 characters, one over 20, and "Sticker Studio Folks" has exactly
        // 20, the upper bound.
        Activity main = editPackField(R.id.btnEditStickerPackPublisherName, "publisher", "twenty-one characters", "Publisher Name", "Sticker Studio Folks");
        assertEquals("Sticker Studio Folks", text(page(main, 0), R.id.tvStickerPackPublisherName));
    }

    /** The first pack's edit dialog: a refused value reopens it with the stored one, then an accepted value is written. */
    private static Activity editPackField(int buttonId, String key, String refused, String label, String accepted) throws Exception {
        Activity main = AppHost.launch();
        String old = pack(0).getString(key);
        page(main, 0).findViewById(buttonId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etStickerPackDisplayName)).setText(refused);
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The label is built into the toast text, so the one helper checks both fields' messages.
        assertEquals(label + " should be between 4 - 20 Characters", ShadowToast.getTextOfLatestToast());
        // The replacement dialog is expected only after 400 ms of looper time.
        AppHost.idleFor(400);
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, reopened);
        assertTrue(reopened.isShowing());
        EditText field = (EditText) reopened.findViewById(R.id.etStickerPackDisplayName);
        // The reopened field shows the stored value, not the refused text, and contents.json still
        // holds that stored value.
        assertEquals(old, field.getText().toString());
        assertEquals(old, pack(0).getString(key));

        field.setText(accepted);
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A valid value on positive is written to contents.json and read back here directly.
        assertEquals(accepted, pack(0).getString(key));
        return main;
    }
}
