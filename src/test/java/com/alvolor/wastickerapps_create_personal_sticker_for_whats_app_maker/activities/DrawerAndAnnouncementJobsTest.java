/*
 * Drives MainActivity through Robolectric as a user would, then checks what the app does in
 * response: started intents, toasts, dialogs, clipboard text, notifications and stored sync state.
 * AppHost.prepare runs once for the class, while freshInstall and then launch run before every
 * test, so each test starts on the state freshInstall sets up and not on what an earlier test
 * left. Helpers follow each tap with a short AppHost.idleFor so posted main-thread work has run
 * before any assertion. Tests that depend on start-up work, such as registration, profile sync, ad
 * loading or the announcement notification, first wait for it with idleUntil.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.image_editor.controllers.ClipArtsManager;
import com.alvolor.image_editor.controllers.ErpUpdatesManager;
import com.alvolor.image_editor.controllers.TemplatesManager;
import com.alvolor.testsupport.AppHost;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The navigation drawer and About (C1-C6), ads (D1) and a server announcement opened from its notification (D2). */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndAnnouncementJobsTest {
    /**
     * The number the tests expect the app to show once its profile sync has finished; c3 and c5
     * wait until FbbUtils reports it before they open any screen that displays it.
     */
    private static final String SUPPORT_PHONE = "+10000000001"; // profile data of the backend stand-in
    /**
     * Reassigned in d2 when the app is relaunched from the notification's intent, so every helper
     * reads the current activity.
     */
    private MainActivity main;

    @BeforeClass
    public static void host() {
        AppHost.prepare();
    }

    /**
     * freshInstall has to run before launch, so the activity starts on the state that freshInstall
     * sets up.
     */
    @Before
    public void freshDevice() throws Exception {
        AppHost.freshInstall();
        main = (MainActivity) AppHost.launch();
    }

    /**
     * Robolectric keeps its queue of started activities on the Application's shadow, so
     * nextStarted reads that queue through this.
     */
    private Application app() {
        return main.getApplication();
    }

    /** Opens the drawer: its menu as shown. */
    private Menu openDrawer() throws Exception {
        // The drawer is opened directly rather than by a swipe. The 500 ms idle lets it finish
        // opening, so menu visibility (checked in c1) reflects the current state.
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nvMain);
        ((DrawerLayout) main.findViewById(R.id.dlMain)).openDrawer(drawer);
        AppHost.idleFor(500);
        return drawer.getMenu();
    }

    /** Opens the drawer and taps its entry, as NavigationView does on a tap. */
    private void drawer(int itemId) throws Exception {
        // performIdentifierAction with flags 0 dispatches the item-selected listener, just as a
        // tap on the entry would.
        openDrawer().performIdentifierAction(itemId, 0);
        AppHost.idleFor(100);
    }

    /**
     * Returns the oldest queued started-activity intent and removes it from the queue. It returns
     * null when nothing was started, which d1 asserts.
     */
    private Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Reads the text of the first item in the primary clip. This throws if nothing has been copied
     * yet, so callers only use it after a copy action.
     */
    private String clipboard() {
        return ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Follows the click with a 100 ms idle so work the click handler posts has run before the
     * caller asserts.
     */
    private void click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        AppHost.idleFor(100);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The button is awaited first because the ad panel only shows it after loading. Both purchase
     * paths must end with the same billing-unavailable toast, and afterwards the interstitial
     * flag, the ad panel, the button and the drawer entry must all be unchanged.
     */
    @Test
    public void c1_buyRemoveAdsEndsUnpaidAndAdsStay() throws Exception {
        View removeAds = main.findViewById(R.id.tvRemoveAdsButton);
        AppHost.idleUntil(() -> removeAds.getVisibility() == View.VISIBLE);
        drawer(R.id.menuBuyPremiumAndRemoveAds);
        assertEquals("Purchase Failure : Google Play billing is not available, nothing was bought.", ShadowToast.getTextOfLatestToast());
        // Clears the recorded toast, so the second assertion cannot pass on the toast left by the
        // drawer entry.
        ShadowToast.reset();
        removeAds.performClick();
        AppHost.idleFor(100);
        assertEquals("Purchase Failure : Google Play billing is not available, nothing was bought.", ShadowToast.getTextOfLatestToast());

        assertFalse(UserRegistrationManager.getInstance(main).isInterstitialRemoved());
        assertEquals(View.VISIBLE, main.findViewById(R.id.admobAdViewPanelForActivity).getVisibility());
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertTrue(openDrawer().findItem(R.id.menuBuyPremiumAndRemoveAds).isVisible());
    }

    @Test
    public void c2_shareTheApp() throws Exception {
        // Sharing must open a chooser that wraps a plain-text ACTION_SEND carrying the
        // share_app_message string.
        drawer(R.id.menuShareApp);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(main.getString(R.string.share_app_message), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void c3_contactSupportByCallOrCopiedNumber() throws Exception {
        // Until the profile sync delivers the number, the dialog would show a different one, so
        // the test waits for it first. The positive button dials it through a tel: URI; on a
        // second opening, the neutral button copies it and shows a toast.
        AppHost.idleUntil(() -> SUPPORT_PHONE.equals(FbbUtils.getPrimarySupportPhoneNumber(main)));
        drawer(R.id.menuContactUsViaPhone);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(SUPPORT_PHONE));
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + SUPPORT_PHONE), dial.getData());

        drawer(R.id.menuContactUsViaPhone);
        AppHost.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(SUPPORT_PHONE, clipboard());
        assertEquals("Phone Number copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void c4_rateTheAppAndReadThePrivacyPolicy() throws Exception {
        drawer(R.id.menuRateUsOnGooglePlay);
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), rate.getData());

        drawer(R.id.menuViewPrivacyPolicy);
        Intent policy = nextStarted();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(Uri.parse(main.getString(R.string.privacyPolicyWebsite)), policy.getData());
    }

    @Test
    public void c5_aboutUsShowsDeviceIdLinksAndLicences() throws Exception {
        UserRegistrationManager registration = UserRegistrationManager.getInstance(main);
        // Waits for both registration and the support number, because the About fragment reads the
        // device id and the phone number when it is shown.
        AppHost.idleUntil(() -> registration.isUserRegistered() && SUPPORT_PHONE.equals(FbbUtils.getPrimarySupportPhoneNumber(main)));
        drawer(R.id.menuShowAboutUs);
        View about = AppHost.fragmentView(main, "fragment_about_us");

        // The device id is shown with a leading '#', and tapping it copies that same '#'-prefixed
        // text.
        String deviceId = "#" + registration.getDeviceUniqueId();
        assertEquals(deviceId, text(about, R.id.tvDeviceUniqueId));
        click(about, R.id.tvDeviceUniqueId);
        assertEquals(deviceId, clipboard());
        assertEquals(SUPPORT_PHONE, text(about, R.id.tvPrimarySupportPhoneNo));

        click(about, R.id.llgoToFbbWebsite);
        assertEquals(Uri.parse(main.getString(R.string.fbbWebsite)), nextStarted().getData());
        click(about, R.id.llSendEmailToWhatsToolsSupport);
        Intent email = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.parse("mailto:" + main.getString(R.string.support_email)), email.getData());

        click(about, R.id.llViewOpenSourceLibrariesUsed);
        View list = about.findViewById(R.id.llViewOpenSourceLibrariesUsedList);
        assertEquals(View.VISIBLE, list.getVisibility());
        String library = main.getString(R.string.okhttp);
        // Entries in the licence list are found by a tag equal to the library's display name. That
        // same name selects assets/licenses/<name>.txt, whose trimmed text must equal the dialog
        // message.
        list.findViewWithTag(library).performClick();
        AppHost.idleFor(100);
        ShadowAlertDialog licence = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(library, licence.getTitle().toString());
        try (InputStream in = main.getAssets().open("licenses/" + library + ".txt")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(), licence.getMessage().toString().trim());
        }
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The back button must remove the About fragment from the fragment manager, not just hide
        // it.
        click(about, R.id.imgBackButton);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment_about_us"));
    }

    @Test
    public void c6_tapOnVersionNameClearsTheSyncWindows() throws Exception {
        ErpUpdatesManager erpUpdates = ErpUpdatesManager.getInstance(main);
        // Both sync markers are awaited first, so the test can see them being cleared. A tap on
        // the version name must reset the profile timestamp to 0 and clear the version-checked
        // flags of all three managers, while the ERP update version stays at 1.
        AppHost.idleUntil(() -> FbbApplication.getLatestProfileDataLastSyncedAt(main) > 0 && erpUpdates.isLatestAppVersionDetailsCheckedAlready());
        drawer(R.id.menuShowAboutUs);
        click(AppHost.fragmentView(main, "fragment_about_us"), R.id.tvAppVersionName);

        assertEquals("Sync Data Timeout Cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, FbbApplication.getLatestProfileDataLastSyncedAt(main));
        assertFalse(erpUpdates.isLatestAppVersionDetailsCheckedAlready());
        assertEquals(1, erpUpdates.getCurrentErpUpdateVersion());
        assertFalse(TemplatesManager.getInstance(main).isLatestAppVersionDetailsCheckedAlready());
        assertFalse(ClipArtsManager.getInstance(main).isLatestAppVersionDetailsCheckedAlready());
    }

    @Test
    public void d1_noAdIsAvailableAndTheAppGoesOn() throws Exception {
        View panel = main.findViewById(R.id.admobAdViewPanelForActivity);
        // Waits until the ad view reports its load error. The progress bar must then be gone while
        // the panel and the remove-ads button stay visible.
        AppHost.idleUntil(() -> main.findViewById(R.id.tvAdViewErrorMessage).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.gpbAdView).getVisibility());
        View removeAds = main.findViewById(R.id.tvRemoveAdsButton);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        int[] onScreen = new int[2];
        removeAds.getLocationOnScreen(onScreen); // the panel stays shifted when no ad loads
        // The button's left edge on screen plus its width must not pass the decor view's width;
        // for example, an x of 900 and a width of 180 need a window at least 1080 wide.
        assertTrue(onScreen[0] + removeAds.getWidth() <= main.getWindow().getDecorView().getWidth());

        ((TabLayout) main.findViewById(R.id.tlMain)).getTabAt(1).select();
        // Switching to the second tab and idling 1.5 s must leave no "going to show ad" overlay,
        // must land the pager on page 1, and must start no activity.
        AppHost.idleFor(1500);
        assertEquals(View.GONE, main.findViewById(R.id.llGoingToShowAdView).getVisibility());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.mainActivityViewPager)).getCurrentItem());
        assertNull(nextStarted());
    }

    @Test
    public void d2_announcementFromItsNotificationWithShareAndAction() throws Exception {
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the announcement notification that start-up posts. It then takes the intent
        // saved in its content PendingIntent and finishes the activity, so the relaunch is a fresh
        // tap from the notification.
        AppHost.idleUntil(() -> shadowOf(notifications).getAllNotifications().size() > 0);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        main.finish();

        main = (MainActivity) AppHost.launch(tap);
        View update = AppHost.fragmentView(main, "fragment_erp_update");
        assertEquals(notification.extras.getString(Notification.EXTRA_TITLE), text(update, R.id.tvTitle));
        assertEquals(notification.extras.getString(Notification.EXTRA_TEXT), text(update, R.id.tvDescription));
        // The thumbnail is set later than the texts, so the test waits for a drawable before
        // sharing.
        AppHost.idleUntil(() -> ((ImageView) update.findViewById(R.id.imgThumbnail)).getDrawable() != null);

        click(update, R.id.llErpUpdateShareButton);
        // The share sheet comes from the bottom-sheet library; the target entry is tapped by its
        // label inside that library's grid.
        GridView sheet = (GridView) ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        AppHost.tapEntry(sheet, "WhatsApp");
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        // The shared text must begin with the title followed by a newline.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(text(update, R.id.tvTitle) + "\n"));
        // The update id carried by the tap intent names the cached image, for example id 7 gives
        // erp_update_7.png. The shared stream's bytes must match that file exactly.
        long id = tap.getLongExtra(MainActivity.INCOMING_ERP_UPDATE_ID, 0);
        try (InputStream in = main.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(Files.readAllBytes(new File(FbbFileSystem.getErpUpdatesDirectory(), "erp_update_" + id + ".png").toPath()),
                    in.readAllBytes());
        }

        // The OK action button must remove the update fragment.
        click(update, R.id.llErpUpdateActionOkButton);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment_erp_update"));
    }
}
