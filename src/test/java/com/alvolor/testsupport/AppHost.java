package com.alvolor.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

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

    /** The launcher activity, started by the manifest's launcher intent, with the pack screen built. */
    public static Activity launch() throws Exception {
        return launch(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    /** Starts the activity the intent names, grants storage as the user would and waits for the pack screen. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws Exception {
        installContentProviders();
        WhatsAppStandIn.install(context());
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        Activity activity = controller.get();
        grantRequestedPermissions(activity);
        idleUntil(() -> {
            ViewPager pager = (ViewPager) activity.findViewById(R.id.mainActivityViewPager);
            return pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
        });
        return activity;
    }

    /**
     * A device creates the manifest's content providers when the process starts; Robolectric creates
     * each one on its first lookup, so the host looks each up once.
     */
    public static void installContentProviders() throws Exception {
        for (ProviderInfo provider : context().getPackageManager()
                .getPackageInfo(context().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            context().getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    /** Starts, as the platform would, the activity that {@code from} asked for last (with or without a result). */
    @SuppressWarnings("unchecked")
    public static Activity startNextActivity(Activity from) throws Exception {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Hands the finished activity's result back to the activity that started it for a result. */
    public static void deliverResult(Activity to, Activity finished) {
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL) of the dialog shown last. */
    public static void clickDialogButton(int which) throws Exception {
        int id = which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1
                : which == DialogInterface.BUTTON_NEGATIVE ? android.R.id.button2 : android.R.id.button3;
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idleFor(100);
    }

    /**
     * Makes a sticker as the user does, on the first pack's page of the launched main activity:
     * "New sticker" (accepting the one-time notice), the editor, Save; the editor's result goes back
     * to the main activity. Returns the finished editor once the pack's webp of the sticker exists.
     */
    public static Activity createSticker(Activity main) throws Exception {
        main.findViewById(R.id.btnCreateNewSticker).performClick();
        idleFor(100);
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        Activity editor = startNextActivity(main);
        idleFor(2000);
        editor.findViewById(R.id.llExportToDisk).performClick();
        idleFor(100);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil(editor::isFinishing);
        deliverResult(main, editor);
        long itemId = shadowOf(editor).getResultIntent().getLongExtra("EXPORTED_EDITOR_IMAGE_ID", 0);
        File webp = new File(FbbFileSystem.getStickerPacksDirectory(), (itemId / 1000 * 1000) + "/" + itemId + ".webp");
        idleUntil(webp::exists);
        return editor;
    }

    /** Answers the activity's last permission request with "Allow" for each permission. */
    public static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen, answered here
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Lets time pass on the main looper while background threads work, until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Lets the given time pass on the main looper, in steps, while background threads work. */
    public static void idleFor(long millis) throws Exception {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE) on the test). */
    public static File writeScreenImage(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("user.dir"), "target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
