/*
 * Runs the app's background jobs through the entry points the platform uses: launching the app,
 * explicit broadcasts to receiver components, and services resolved from the manifest by their
 * intent action. The jobs covered are the profile sync, update notifications, alarm receivers, the
 * connectivity receiver, push messages, token refresh, catalogue sync, cache clean-up and the
 * replay of an unsynced purchase. Each test starts from AppHost.freshInstall. It then reads the
 * results where the app leaves them: shared preferences, notifications seen through Robolectric's
 * NotificationManager shadow, files on storage, and the requests BackendStandIn recorded for each
 * device and method. Pushes are handled after a random delay in real time, so push tests poll with
 * awaitPushHandled, whose limit is longer than idleUntil's.
 */
package com.alvolor.image_editor.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.inappbilling.util.IabHelper;
import com.alvolor.inappbilling.util.Purchase;
import com.alvolor.testsupport.AppHost;
import com.alvolor.testsupport.BackendStandIn;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.activities.MainActivity;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.ads.AdmobInfo;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.ads.AudienceNetworkInfo;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.controllers.StickerPacksManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.presenters.SimpleShareMenuFactory;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The background jobs H2-H8, H11 and H12, started as the platform starts them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private Context context;

    @BeforeClass
    public static void host() {
        AppHost.prepare();
    }

    @Before
    public void freshInstall() throws Exception {
        AppHost.freshInstall();
        context = AppHost.context();
    }

    private String pref(String key) {
        // A missing key reads as "", so the isEmpty and contains checks work before the app has
        // stored anything.
        return FbbUtils.getStringFromSharedPreferences(context, key, "");
    }

    private List<Notification> notifications() {
        // Every notification the app has posted; freshInstall cancelled all earlier ones, so the
        // counts start from zero.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static long erpUpdateIdOf(Notification notification) {
        // Reads the update id from the intent wrapped by the notification's PendingIntent, giving
        // 0 when the extra is absent.
        return shadowOf(notification.contentIntent).getSavedIntent().getLongExtra(MainActivity.INCOMING_ERP_UPDATE_ID, 0);
    }

    /** Delivers a push as the platform does: to the service the manifest declares for the messaging event. */
    @SuppressWarnings("unchecked")
    private void deliverPush(Intent push) throws Exception {
        // With this action and package, resolveService finds the service the manifest registers
        // for messaging events, so the test does not need to name the app's service class; the
        // service is then created and started with startId 1.
        push.setAction("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        String service = context.getPackageManager().resolveService(push, 0).serviceInfo.name;
        Robolectric.buildService((Class<? extends Service>) Class.forName(service), push).create().startCommand(0, 1);
    }

    /** The message service waits a random 1-25 s (real time) before it handles a data message. */
    private static void awaitPushHandled(Callable<Boolean> condition) throws Exception {
        // 4000 rounds of idleFor(50), each of which sleeps 10 ms, give at least 40 s of real time,
        // more than the 25 s maximum delay; each round also advances the main looper by 50 ms.
        for (int i = 0; i < 4000 && !condition.call(); i++) {
            AppHost.idleFor(50);
        }
        assertTrue("push not handled in time", condition.call());
    }

    @Test
    public void h2_profileDataFromServerIsApplied() throws Exception {
        AppHost.launch();
        // A non-empty tagged-images preference is taken as the sign that the profile data has been
        // applied, and only then are the derived values read.
        AppHost.idleUntil(() -> !pref("TAGGED_IMAGES_TO_SHOW_IN_SHORTCUT").isEmpty());

        assertEquals("standin-app", AdmobInfo.getAppId(context));
        assertFalse(AudienceNetworkInfo.isEnabled(context));
        assertEquals(21, FbbUtils.getIntFromSharedPreferences(context, "minSdkIntForLibWebPEncoding2", -1));
        assertEquals("+10000000001 +10000000002", FbbUtils.getPrimarySupportPhoneNumber(context) + " " + FbbUtils.getSecondarySupportPhoneNumber(context));
        assertEquals("Made with Sticker Maker", SimpleShareMenuFactory.getShareMessageToAppend(context));
        assertEquals("Add To WhatsApp", StickerPacksManager.getAddToWhatsAppButtonText(context));
        assertEquals(2, new JSONArray(pref("SAMPLE_GRADIENTS_JSON_SHARED_PREFS")).length());
        // Null means the server reported no version newer than the app's own.
        assertNull("the server's latest version is the app's own", FbbApplication.getNewUpdateAvailableForAppDetails());
        String device = UserRegistrationManager.getInstance(context).getDeviceUniqueId();
        // Requests are recorded per device id and API method; the first getTrendingWorks request
        // must carry the current Firebase token.
        JSONObject request = BackendStandIn.records(device, "getTrendingWorks").getJSONObject(0);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), request.getString("firebaseToken"));
    }

    @Test
    public void h3_latestErpUpdateIsStoredAndNotified() throws Exception {
        AppHost.launch();
        // Launching alone starts the fetch of the latest update; the wait ends once exactly one
        // notification is posted.
        AppHost.idleUntil(() -> notifications().size() == 1);

        Notification notification = notifications().get(0);
        assertEquals("New templates", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull("the update's picture", notification.extras.get(Notification.EXTRA_PICTURE));
        // The id 1000001 must agree across the notification's intent, the stored preference and
        // the picture file's name.
        assertEquals(1000001, erpUpdateIdOf(notification));
        assertEquals(1000001, new JSONObject(pref("LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY")).getLong("id"));
        assertTrue(new File(FbbFileSystem.getErpUpdatesDirectory(), "erp_update_1000001.png").length() > 0);
    }

    @Test
    public void h4_morningAndEveningAlarmsFetchTheDailyUpdateAndNotify() throws Exception {
        for (Class<?> receiver : new Class<?>[]{MorningAlarmReceiver.class, EveningAlarmReceiver.class}) {
            // An explicit component delivers each broadcast straight to its receiver class, as a
            // fired alarm would.
            context.sendBroadcast(new Intent().setComponent(new ComponentName(context, receiver)));
        }
        AppHost.idleUntil(() -> notifications().size() == 2);

        List<String> shown = new ArrayList<>();
        for (Notification notification : notifications()) {
            shown.add(erpUpdateIdOf(notification) + " " + shadowOf(notification.contentIntent).getSavedIntent()
                    .getStringExtra(MainActivity.INCOMING_ERP_UPDATE_TIMING_METHOD));
        }
        // The order of notifications is not fixed, so each one becomes an "id timing" string and
        // the checks use contains; the morning one gives "2001 MORNING".
        assertTrue(shown.toString(), shown.contains("2001 MORNING") && shown.contains("2002 EVENING"));
        assertEquals(2002, new JSONObject(pref("LATEST_DAILY_NOTIFICATION_DATA_SHARED_PREFS_KEY_EVENING")).getLong("id"));
    }

    @Test
    public void h5_connectivityChangeIsReceivedAndOnlyLogged() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The first broadcast goes out under the default active network; only after that is the
        // active network set to null and the second broadcast sent.
        context.sendBroadcast(change);
        // The main looper is idled after each broadcast so the receiver runs before the network
        // state changes.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one log line under the receiver's tag means the broadcast sent with no network
        // logged nothing.
        assertEquals("logged only while connected", 1, ShadowLog.getLogsForTag("ConnectivityChangedBroadcastReceiver").size());
    }

    @Test
    public void h6_pushSyncsTheFlaggedCataloguesAndNotifiesTheEmbeddedUpdate() throws Exception {
        // The flags are strings, not booleans: templates and patterns are flagged and frames are
        // not, and erpUpdate carries the update as embedded JSON.
        deliverPush(new Intent().putExtra("syncTemplates", "true").putExtra("syncPatterns", "true").putExtra("erpUpdate",
                "{\"id\":1000002,\"type\":\"OPEN_CUSTOM_WEBSITE_IN_BROWSER\",\"title\":\"Sticker tips\",\"websiteLinkToOpen\":\"https://example.org/tips\"}"));
        // All three effects are awaited together, because the random delay leaves their timing
        // open.
        awaitPushHandled(() -> notifications().size() == 1 && pref("PATTERNS_DATA_JSON_SHARED_PREFS").contains("Plain Shapes")
                && pref("TEMPLATE_CATEGORIES_JSON_SHARED_PREFS").contains("Basic Templates"));

        assertEquals("Sticker tips", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1000002, new JSONObject(pref("LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY")).getLong("id"));
        assertFalse("frames were not flagged", pref("BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS").contains("Simple Frames"));
    }

    @Test
    public void h7_pushTokenIsStoredAndTheTopicSubscribedOnce() throws Exception {
        // Starts from an empty topic set, so the later check sees only subscriptions made by these
        // two refreshes.
        FirebaseMessaging.getInstance().getSubscribedTopics().clear();
        List<String> announced = new ArrayList<>();
        // Collects each token the app announces on the local broadcast action
        // fcm_registrationComplete.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                announced.add(intent.getStringExtra("token"));
            }
        }, new IntentFilter("fcm_registrationComplete"));
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(context.getPackageManager().resolveService(refresh, 0).serviceInfo.name);

        Robolectric.buildService(service, refresh).create().startCommand(0, 1);
        // remove returns true only if the first refresh subscribed the topic, and removing it lets
        // the second refresh show whether it subscribes again.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().remove("erp_update_global"));
        Robolectric.buildService(service, refresh).create().startCommand(0, 1);
        // Local broadcasts are delivered through the main looper, so it is idled before the
        // announcements are counted.
        shadowOf(Looper.getMainLooper()).idle();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, context.getSharedPreferences("fcm_ah_firebase", 0).getString("regId", null));
        // Each refresh announces the token, giving two announcements, while the topic must remain
        // unsubscribed after the second refresh.
        assertEquals(2, announced.size());
        assertEquals(token, announced.get(0));
        assertTrue("subscribed once only", FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());
    }

    @Test
    public void h8_syncChainSeedsFromAssetsThenLoadsEachCatalogueFromTheServer() throws Exception {
        deliverPush(new Intent().putExtra("syncAll", "true"));
        // The wait ends once the patterns catalogue is stored, and the remaining catalogues and
        // folders are then checked without any further wait.
        awaitPushHandled(() -> pref("PATTERNS_DATA_JSON_SHARED_PREFS").contains("Plain Shapes"));

        assertTrue(pref("BACKGROUND_FRAME_CATEGORIES_JSON_SHARED_PREFS").contains("Simple Frames"));
        assertTrue(pref("TEMPLATE_CATEGORIES_JSON_SHARED_PREFS").contains("Basic Templates"));
        // The clip-art version code must have reached 2; the default of 0 covers a missing key.
        assertEquals(2, FbbUtils.getLongFromSharedPreferences(context, "CLIP_ART_CATEGORIES_CURRENT_VERSION_CODE_SHARED_PREFS", 0));
        assertTrue("frames from the assets", new File(FbbFileSystem.getBackgroundFramesDirectory(), "Simple_Borders").isDirectory());
        assertTrue("clip arts from the assets", new File(FbbFileSystem.getClipArtsDirectory(), "Basic_Shapes").isDirectory());
    }

    @Test
    public void h11_cleanUpAfterTheProfileSyncDeletesOldCachedFiles() throws Exception {
        File[] caches = {FbbFileSystem.getErpUpdatesDirectory(), FbbFileSystem.getTaggedImagesDirectory(), FbbFileSystem.getCacheDirectoryForFiles(context)};
        // Two days in milliseconds is 172,800,000; the L suffix keeps the product in long
        // arithmetic.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        for (File cache : caches) {
            // Each of the three cache folders gets eleven files dated two days back and one
            // new.png with the current time.
            for (int i = 0; i < 11; i++) {
                File old = new File(cache, "old" + i + ".png");
                FbbUtils.createAndSaveFile(old.getPath(), "x");
                // setLastModified returns false when the time is not applied, so the assert makes
                // sure the files really count as old.
                assertTrue(old.setLastModified(twoDaysAgo));
            }
            FbbUtils.createAndSaveFile(new File(cache, "new.png").getPath(), "x");
        }

        AppHost.launch();
        // The wait ends only when all 33 old files are gone.
        AppHost.idleUntil(() -> {
            for (File cache : caches) {
                for (int i = 0; i < 11; i++) {
                    if (new File(cache, "old" + i + ".png").exists()) {
                        return false;
                    }
                }
            }
            return true;
        });

        for (File cache : caches) {
            // new.png must survive in every folder, so the clean-up removes old files only.
            assertTrue(cache.getPath(), new File(cache, "new.png").exists());
        }
    }

    @Test
    public void h12_interruptedPurchaseIsReplayedAndNothingIsGranted() throws Exception {
        // A purchase owned before launch, consumed later, whose order id the checks below follow.
        IabHelper.addOwnedPurchaseForTest(new Purchase("inapp", "{\"orderId\":\"GPA.7\",\"productId\":\"rdwt.ads_only_for_one_year\","
                + "\"developerPayload\":\"ADS_ONLY_FOR_ONE_YEAR\"}", "signature"));
        UserRegistrationManager registration = UserRegistrationManager.getInstance(context);
        Activity main = AppHost.launch();
        // Registration must be complete before "Contact us" is opened.
        AppHost.idleUntil(registration::isUserRegistered);

        // The pending purchase is consumed when the user opens "Contact us", but the connection drops before the server hears of it.
        String webApiRoot = FbbApi.WEB_API_ROOT;
        // The API root is pointed at port 9 on the loopback address so the purchase sync fails
        // with a connection error; the real root is put back once the error toast appears.
        FbbApi.WEB_API_ROOT = "http://127.0.0.1:9/whatsAppStatusMakerAppApiV1";
        ((NavigationView) main.findViewById(R.id.nvMain)).getMenu().performIdentifierAction(R.id.menuContactUsViaPhone, 0);
        AppHost.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error Syncing purchase info"));
        FbbApi.WEB_API_ROOT = webApiRoot;
        // The consumed purchase stays pending for processing after the failed sync.
        assertEquals("GPA.7", registration.getCurrentConsumedItemToProcess().getString("orderId"));

        // A second launch replays the pending purchase, and the wait ends when nothing remains
        // pending.
        AppHost.launch();
        AppHost.idleUntil(() -> registration.getCurrentConsumedItemToProcess() == null);

        JSONArray sent = BackendStandIn.records(registration.getDeviceUniqueId(), "insertWatermarkRemovalHistory");
        assertEquals(1, sent.length());
        JSONObject remarks = new JSONObject(sent.getJSONObject(0).getString("remarks"));
        // The replay sends exactly one history record, whose remarks JSON holds the order id with
        // isSyncedLater true.
        assertEquals("GPA.7 true", remarks.getString("orderId") + " " + remarks.getBoolean("isSyncedLater"));
        AppHost.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to complete purchase"));
        // The replay ends with a failure toast and grants neither interstitial removal nor
        // watermark hiding.
        assertFalse(registration.isInterstitialRemoved() || registration.isWatermarkHiddenForDevice());
    }
}
