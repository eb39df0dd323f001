package com.alvolor.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.whatsapp.standin.WhatsAppStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The host's part of running the app, as a device does it: the backend and WhatsApp stand-ins, the
 * launcher intent of the manifest, the user's answer to the storage permission request, the main
 * looper's time. The application, providers and fragments come from the app itself.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Call from @BeforeClass, before Robolectric creates the manifest's application. */
    public static void prepare() {
        BackendStandIn.use();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new process of the app: Robolectric keeps one class loader for the whole run, so the app's
     * singletons and per-process flags left by earlier tests (or an earlier start) are cleared here.
     */
    public static void newProcess() throws Exception {
        // Leftover work runs before the state is cleared, so a task of the earlier start that is
        // still running cannot set a singleton again after it is cleared.
        finishLeftoverWork();
        clearProcessState();
        // Robolectric gives each test its own external storage, but the app fixed its folder there
        // (FbbFileSystem) in the first: the device keeps that storage
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(FbbFileSystem.getRootDirectory().getParentFile().toPath());
    }

    /**
     * The app's singletons and per-process flags, cleared for a new process; NewProcessPlugin also
     * clears them before Robolectric creates each test's application, as a device starts a process.
     */
    static void clearProcessState() throws Exception {
        String[] classes = {"com.alvolor.boilerplate.base.FbbAppCompatActivity", "com.alvolor.image_editor.editor.Editor",
                "com.alvolor.image_editor.utils.UnicodeToAsciiConverter", "com.alvolor.image_editor.utils.LocaleTransliterator",
                "com.alvolor.boilerplate.utils.UserRegistrationManager",
                "com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.controllers.ErpUpdatesManager",
                "com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.controllers.StickerPacksManager",
                "com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.activities.MainActivity"};
        String[] controllers = {"ErpUpdates", "ExportedEditorImages", "BackgroundFrames", "Hashtag", "Quotes", "Patterns",
                "TrendingWorks", "Watermarks", "TaggedImages", "ClipArts", "Templates"};
        java.util.List<String> names = new java.util.ArrayList<>(Arrays.asList(classes));
        for (String controller : controllers) {
            // Builds names such as com.alvolor.image_editor.controllers.QuotesManager.
            names.add("com.alvolor.image_editor.controllers." + controller + "Manager");
        }
        for (String name : names) {
            // A name that no longer matches a class throws ClassNotFoundException, and newProcess
            // fails for every test.
            Class<?> type = Class.forName(name);
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, non-final fields whose type is the class itself (its shared
                // instance) or boolean (its flags) are reset. Final fields cannot be set this way,
                // and other static fields keep their values.
                if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)
                        && (field.getType() == type || field.getType() == boolean.class)) {
                    field.setAccessible(true);
                    // Booleans go back to false and instances to null, so each class builds its
                    // instance anew on first use.
                    field.set(null, field.getType() == boolean.class ? false : null);
                }
            }
        }
        // This field is private, so it is reached by reflection.
        java.lang.reflect.Field profileCached = Class.forName("com.alvolor.boilerplate.base.FbbApplication").getDeclaredField("isLatestProfileDataInCache");
        profileCached.setAccessible(true);
        profileCached.set(null, false);
        com.alvolor.boilerplate.base.FbbApplication.setNewUpdateAvailableForAppDetails(null);
        com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.ads.AdmobInfo.customAdmobInfoToUse = null;
        com.alvolor.image_editor.models.ExportedEditorImage.minSdkIntForLibWebPEncoding = -1;
        java.lang.reflect.Field whitelistResult = Class.forName("com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.activities.MainActivity")
                .getDeclaredField("stickerPackListResultFromWhitelistQuery"); // the last whitelist check's packs
        whitelistResult.setAccessible(true);
        whitelistResult.set(null, null);
        // the font managers (with their lists of downloaded and local fonts) and the last fonts chosen
        java.lang.reflect.Field fontManagers = Class.forName("com.alvolor.image_editor.utils.CustomFontsManager").getDeclaredField("customFontManagersCache");
        fontManagers.setAccessible(true);
        fontManagers.set(null, null);
        com.alvolor.image_editor.utils.CustomFontsManager.availableCustomFonts = null;
        com.alvolor.image_editor.editor.TextLayer.LATEST_CUSTOM_FONT_ENGLISH = null;
        com.alvolor.image_editor.editor.TextLayer.LATEST_CUSTOM_FONT_LOCALE = null;
        // the FileProvider finds its roots anew
        java.lang.reflect.Field fileProviderRoots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // FileProvider's static cache maps each authority to roots resolved against the old
        // external storage, which changes per test.
        fileProviderRoots.setAccessible(true);
        ((java.util.Map<?, ?>) fileProviderRoots.get(null)).clear();
    }

    /**
     * The earlier start's background tasks (and what they post to the main looper) would otherwise
     * go on into the new process with the old one's context: they are let finish first.
     */
    private static void finishLeftoverWork() throws Exception {
        java.util.concurrent.Executor[] executors = {android.os.AsyncTask.THREAD_POOL_EXECUTOR,
                com.alvolor.boilerplate.utils.AsyncTaskV2.EXECUTORS.SIMULTANEOUS};
        // Stops after 4 quiet rounds in a row, or after 600 rounds (at least 12 s of sleeping) in
        // any case.
        for (int quietRounds = 0, i = 0; quietRounds < 4 && i < 600; i++) {
            boolean busy = false;
            for (java.util.concurrent.Executor executor : executors) {
                if (executor instanceof java.util.concurrent.ThreadPoolExecutor) {
                    java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) executor;
                    // Running or queued tasks both count as busy. An executor that is not a
                    // ThreadPoolExecutor is not checked.
                    busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
                }
            }
            try {
                // Idleness is checked before idle(), so work run during this round still counts as
                // busy.
                busy |= !shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException leftoverFailed) {
                busy = true; // the old process's work, not this one's
            }
            // Any busy round resets the count, so the quiet rounds must be consecutive.
            quietRounds = busy ? 0 : quietRounds + 1;
            Thread.sleep(20);
        }
    }

    /** Call from @Before: a fresh install on a fresh device (newProcess; no app folders on the storage, no notifications). */
    public static void freshInstall() throws Exception {
        newProcess();
        FbbFileSystem.deleteRecursive(FbbFileSystem.getRootDirectory(), false);
        ((android.app.NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** The launcher activity, started by the manifest's launcher intent, with the pack screen built. */
    public static Activity launch() throws Exception {
        return launch(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    /** Starts the activity the intent names, grants storage as the user would and waits for the pack screen. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws Exception {
        // Providers are created before the activity, so the pack provider answers from the start.
        installContentProviders();
        WhatsAppStandIn.install(context());
        // The intent must name a component. With no launcher activity, getLaunchIntentForPackage
        // gives null and this throws.
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible; the permission
        // request is made during it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        Activity activity = controller.get();
        // Does nothing if the activity asked for no permission.
        answerPermissionRequest(activity, true);
        // The pack screen counts as built once the pager's adapter has at least one page.
        idleUntil(() -> {
            ViewPager pager = (ViewPager) activity.findViewById(R.id.mainActivityViewPager);
            return pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
        });
        return activity;
    }

    /**
     * An intent that another app sends while this one runs, handed on as the platform does under the
     * manifest's launch mode: a running singleTask or singleInstance activity gets it in onNewIntent,
     * any other mode starts the activity anew in the sender's task. Returns the activity that got it.
     */
    public static Activity sendFromOtherApp(Activity running, Intent intent) throws Exception {
        // Throws NameNotFoundException if the component is not in the manifest.
        int mode = context().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        if (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(running, intent);
            idleFor(100);
            return running;
        }
        return launch(intent);
    }

    /**
     * A device creates the manifest's content providers when the process starts; Robolectric creates
     * each one on its first lookup, so the host looks each up once.
     */
    public static void installContentProviders() throws Exception {
        for (ProviderInfo provider : context().getPackageManager()
                .getPackageInfo(context().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Closing only releases the client; the provider stays created.
            context().getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    /** Starts, as the platform would, the activity that {@code from} asked for last (with or without a result). */
    @SuppressWarnings("unchecked")
    public static Activity startNextActivity(Activity from) throws Exception {
        // The peek returns the intent, and the get takes it off the queue, so the next call sees
        // the following start. With no start, the intent is null and this throws.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Hands the finished activity's result back to the activity that started it for a result. */
    public static void deliverResult(Activity to, Activity finished) {
        // The finished activity's own intent stands for the request that started it, so the result
        // matches it.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL) of the dialog shown last. */
    public static void clickDialogButton(int which) throws Exception {
        // Any value other than positive or negative maps to the neutral button.
        int id = which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1
                : which == DialogInterface.BUTTON_NEGATIVE ? android.R.id.button2 : android.R.id.button3;
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idleFor(100);
    }

    /** The titles of a list's entries as shown: a popup menu's list, a bottom sheet's grid, a list dialog. */
    public static java.util.List<String> entries(android.widget.AbsListView list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Menu items show their title; other items show their String.valueOf, which gives
            // "null" for a null item.
            titles.add(String.valueOf(item instanceof android.view.MenuItem ? ((android.view.MenuItem) item).getTitle() : item));
        }
        return titles;
    }

    /** Taps the list's entry with the title, as a tap on it does. */
    public static void tapEntry(android.widget.AbsListView list, String title) throws Exception {
        int position = entries(list).indexOf(title);
        if (position < 0) {
            throw new AssertionError(title + " not in " + entries(list));
        }
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idleFor(200);
    }

    /**
     * Makes a sticker as the user does, on the first pack's page of the launched main activity:
     * "New sticker" (accepting the one-time notice), the editor, Save; the editor's result goes back
     * to the main activity. Returns the finished editor once the pack lists the sticker's webp (its
     * conversion and download are done).
     */
    public static Activity createSticker(Activity main) throws Exception {
        Activity editor = openEditor(main);
        save(editor);
        deliverResult(main, editor);
        // A missing extra gives 0, and the wait below then polls pack "0".
        long itemId = shadowOf(editor).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", 0);
        // The pack identifier is the id rounded down to thousands, e.g. id 12345 is looked up in
        // pack "12000".
        idleUntil(() -> stickerFilesServed(String.valueOf(itemId / 1000 * 1000)).contains(itemId + ".webp"));
        return editor;
    }

    /**
     * The editor's Save button and its dialog's "Save": returns once the editor has finished. Save is
     * hidden while a layer is selected, so the user first clears the selection with back.
     */
    public static void save(Activity editor) throws Exception {
        // Back clears the selection first.
        if (com.alvolor.image_editor.editor.Editor.getSharedInstance().hasSelectedLayer()) {
            editor.onBackPressed();
            idleFor(100);
        }
        View save = editor.findViewById(R.id.llExportToDisk);
        org.junit.Assert.assertTrue("Save is hidden", save.isShown());
        save.performClick();
        idleFor(100);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil(editor::isFinishing);
    }

    /** "New sticker" on the first pack's page (accepting the one-time notice): returns the started editor. */
    public static Activity openEditor(Activity main) throws Exception {
        main.findViewById(R.id.btnCreateNewSticker).performClick();
        idleFor(100);
        // The notice shows only the first time, so later calls find no dialog showing and go
        // straight on.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        Activity editor = startNextActivity(main);
        // Gives the editor time to load before it is used.
        idleFor(2000);
        return editor;
    }

    /** The view of the shown dialog fragment with this tag, or null once it is gone. */
    public static View fragmentView(Activity activity, String tag) {
        DialogFragment fragment = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        // Null both when the fragment is absent and when its dialog is gone.
        return fragment == null || fragment.getDialog() == null ? null : fragment.getView();
    }

    /** The sticker files the app's provider lists for the pack, as WhatsApp queries them. */
    public static java.util.List<String> stickerFilesServed(String identifier) {
        java.util.List<String> files = new java.util.ArrayList<>();
        Uri uri = Uri.parse("content://" + context().getPackageName() + ".overseas.stickercontentprovider/stickers/" + identifier);
        try (Cursor cursor = context().getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                files.add(cursor.getString(cursor.getColumnIndexOrThrow("sticker_file_name")));
            }
        }
        return files;
    }

    /** In the editor: "Text", the text typed in, "Insert". */
    public static void addText(Activity editor, String text) throws Exception {
        editor.findViewById(R.id.llAddText).performClick();
        idleFor(300);
        ((EditText) editor.findViewById(R.id.etTextContent)).setText(text);
        editor.findViewById(R.id.llInsertButton).performClick();
        idleFor(1000);
    }

    /** Answers the activity's last permission request with "Allow" (or "Deny") for each permission. */
    public static void answerPermissionRequest(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        if (allow) {
            // The grant comes first, so the app's own permission checks see it when the result
            // arrives.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The system's permission screen answers through the activity result, as on a device.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // requestPermissions started the system's request activity. Taking it off the queue pairs
        // this result with that request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, answer);
    }

    /** Lets time pass on the main looper while background threads work, until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // At most 600 rounds: 30 s of looper time and at least 6 s of real time.
        for (int i = 0; i < 600; i++) {
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Looper time is simulated, so the real sleep is what lets background threads
            // progress.
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Lets the given time pass on the main looper, in steps, while background threads work. */
    public static void idleFor(long millis) throws Exception {
        // Rounds up to whole 50 ms steps, e.g. 120 passes 150 ms; 0 or less passes nothing.
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** A picture put on the device's storage: a plain width x height image in the format. */
    public static File writeImage(File file, int width, int height, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The colour comes from the size, e.g. 300x100 gives rgb(44, 100, 200), so images of
        // different sizes differ.
        bitmap.eraseColor(Color.rgb(width % 256, height % 256, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE) on the test). */
    public static File writeScreenImage(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Before layout the view has zero size, and createBitmap then throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream does not create target/; it must already exist, as it does under Maven.
        File file = new File(System.getProperty("user.dir"), "target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
