/*
 * Main screen of a sticker maker. Startup runs in a fixed order: onCreate initializes the ad SDKs
 * and asks for storage permission, onAllPermissionGranted starts FbbFileSystem, and its completion
 * callback runs initialize(), which builds one ViewPager tab per sticker pack once
 * StickerContentProvider reports its matcher URIs. The activity also acts as the listener for
 * every ManageSingleStickerPackFragment, and from there it opens the editor, renames packs, copies
 * stickers between packs and sends packs to the external sticker app. It also runs interstitial
 * and banner ads from two providers, and uses Google In-App Billing to sell ad removal and record
 * it through UserRegistrationManager. The activity and its fragments share the
 * manageSingleStickerPackFragments list, whose index equals the pager position, and a static
 * whitelist result.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.widgets.drawerlayout.DrawerLayoutForPhotoView;
import com.alvolor.boilerplate.widgets.viewpager.FbbViewPager;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.image_editor.activities.EditorActivity;
import com.alvolor.image_editor.controllers.ExportedEditorImagesManager;
import com.alvolor.image_editor.controllers.TrendingWorksManager;
import com.alvolor.image_editor.editor.EditorLayoutPreset;
import com.alvolor.image_editor.models.ExportedEditorImage;
import com.alvolor.image_editor.models.RemoveDefaultWatermarkType;
import com.alvolor.inappbilling.util.IabHelper;
import com.alvolor.inappbilling.util.IabResult;
import com.alvolor.inappbilling.util.Inventory;
import com.alvolor.inappbilling.util.Purchase;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.ads.AdmobInfo;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.ads.AudienceNetworkInfo;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.controllers.ErpUpdatesManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.controllers.StickerPacksManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.fragments.AboutUsFragment;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.fragments.ErpUpdateFragment;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.fragments.ManageSingleStickerPackFragment;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models.ErpUpdate;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.Sticker;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.StickerContentProvider;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.StickerPack;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.WhitelistCheck;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.presenters.SimpleShareMenuFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends FbbAppCompatActivity
        implements ManageSingleStickerPackFragment.ManageSingleStickerPackFragmentListener {

    /**
     * Extra keys for the intent built in onAddToWhatsAppClicked. They carry the pack identifier,
     * the content-provider authority and the pack name to the app that handles the
     * enable-sticker-pack action.
     */
    public static final String EXTRA_STICKER_PACK_ID = "sticker_pack_id";
    public static final String EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority";
    public static final String EXTRA_STICKER_PACK_NAME = "sticker_pack_name";
    public static final String NEW_ERP_UPDATE_SHOWING_NOTIFICATION = "NEW_ERP_UPDATE_SHOWING_NOTIFICATION";
    /**
     * If this key is present in a launch intent's extras,
     * showErpUpdateDialogIfComingFromNotification shows the current update. The long value stored
     * under the key is only logged.
     */
    public static final String INCOMING_ERP_UPDATE_ID = "INCOMING_ERP_UPDATE_ID";
    public static final String INCOMING_ERP_UPDATE_TIMING_METHOD = "INCOMING_ERP_UPDATE_TIMING_METHOD";
    /**
     * Shared-preferences key that records that the user accepted the usage dialog. Once it is
     * stored as true, showAgreeToUseLegalPurposesOnlyDialogAndOpenEditor opens the editor without
     * asking again.
     */
    private static String HAS_USER_AGREE_TO_USE_FOR_LEGAL_PURPOSES_ONLY = "HAS_USER_AGREE_TO_USE_FOR_LEGAL_PURPOSES_ONLY";
    /**
     * Result extra from the editor that holds the id of the newly exported image. onActivityResult
     * reads it with a default of -1, and any value of -1 or below means no image was produced.
     */
    public static final String EXPORTED_EDITOR_IMAGE_ID = "EXPORTED_EDITOR_IMAGE_ID";
    /**
     * Request code for every editor launch. onActivityResult uses it to pick up the exported image
     * from any of the three openEditorActivity variants.
     */
    private static final int START_NEW_EDITOR_INSTANCE = 2001;
    /**
     * Request code for the add-pack intent. A result that is not RESULT_CANCELED marks the current
     * page's pack as whitelisted.
     */
    public static final int ADD_PACK = 200;

    /**
     * Passed to requestPermissions. onRequestPermissionsResult does not compare requestCode
     * against it.
     */
    public static final int PERMISSION_REQUEST_CODE = 84;
    /**
     * Static, so every MainActivity instance in the process shares it. While it is true, both show
     * methods skip the interstitial and run the follow-up runnable at once. It becomes true when
     * an ad opens or when ads are removed, and becomes false only when
     * loadInterstitialAdInBackground creates a fresh ad object.
     */
    public static boolean isInterstitialAdOpenedOnce = false;
    private static final long SPLASH_SCREEN_DURATION = 1500;
    WhiteListCheckAsyncTask whiteListCheckAsyncTask;
    /**
     * Static result of the last whitelist check, so a recreated activity in the same process still
     * has it. It stays null until the first WhiteListCheckAsyncTask finishes. Fragments that load
     * or are paged to later read their state from it.
     */
    private static List<StickerPack> stickerPackListResultFromWhitelistQuery = null;
    /**
     * Double-press guard for back. It is true for 2000 ms after the first press, and a second
     * press inside that window finishes the activity.
     */
    boolean exitAppOnBackPress = false;

    DrawerLayoutForPhotoView dlMain;
    NavigationView nvMain;
    Toolbar tMain;
    FbbViewPager mViewPager;
    TabLayout tlMain;
    ImageView imgUserProfilePicture;
    ImageView imgUserCoverPicture;

    /**
     * Full-screen overlay that is shown while the file system initializes, so taps don't reach the
     * UI below. It is looked up lazily in showViewForBlockingAllTouches.
     */
    View flCustomLoadingScreenBasic;
    /**
     * Allows only one attempt per activity instance to open a shared image. The flag is set before
     * any other check, so the first non-null intent uses up the attempt even if no image is
     * opened. That includes intents that arrive later through onNewIntent.
     */
    private boolean isOpenEditorWithImageIfComingFromShareMenuCalled = false;

    /**
     * Banner panel views. They are looked up only on the first banner load in startLoadingAdmobAds
     * and reused after that.
     */
    View admobAdViewPanelForActivity;
    LinearLayout admobAdViewPanelAdContainer;
    GoogleProgressBar gpbAdmobAdView;
    TextView tvAdViewErrorMessage;
    TextView removeAdsButton;

    AdView admobAdView;
    /**
     * True while a banner request is pending or has succeeded. onAdFailedToLoad clears it so the
     * next startLoadingAdmobAds call tries again.
     */
    boolean isAdmobAdViewLoadingStarted;
    /**
     * Follow-up action to run when a shown interstitial ends. It is set only when an ad is
     * actually about to be shown. The close or error listeners run it and clear it. Clicking out
     * of the ad clears it without running it.
     */
    private Runnable runnableToExecuteOnAdExit = null;

    StickerPacksManager stickerPacksManager;
    MainActivityViewPagerAdapter mainActivityViewPagerAdapter;
    /**
     * One fragment per sticker pack, in the manager's list order, built in the
     * MainActivityViewPagerAdapter constructor. Position i in this list is page i of the pager and
     * tab i.
     */
    ArrayList<ManageSingleStickerPackFragment> manageSingleStickerPackFragments;

    /**
     * One interstitial object per provider. Each stays null until loadInterstitialAdInBackground
     * creates it, and is reset to null on a load error so the next onStart can build a new one.
     */
    InterstitialAd mInterstitialAd_admob;
    com.facebook.ads.InterstitialAd mInterstitialAd_audienceNetwork;

    ActionBarDrawerToggle abdtMain;
    /**
     * Holds the update dialog once it has been created. Because this field is not cleared anywhere
     * here, showErpUpdateDialog shows at most one such dialog per activity instance.
     */
    ErpUpdateFragment erpUpdateFragment;

    //StartPurchase in Google In-App Billing
    IabHelper iabHelper;
    /**
     * Request code for the billing purchase flow. onActivityResult sends results with this code to
     * iabHelper.handleActivityResult.
     */
    private final int REQUEST_CODE_FOR_PURCHASE_FLOW = 50505;
    /**
     * Rebuilt on every setupIabHelper call and handed to launchPurchaseFlow. On success it passes
     * the purchase on to consumePurchasedItemIfNecessary.
     */
    IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener;
    //End Purchase in Google In-App Billing

    boolean isPurchaseFlowInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the soft keyboard closed when the screen first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        stickerPacksManager = StickerPacksManager.getInstance(getApplicationContext());

        // Users who already removed ads never initialize either ad SDK. The load methods check the
        // same flag and then skip creating ad objects.
        if (!UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
            MobileAds.initialize(this, AdmobInfo.getAppId(this));
            if (AudienceNetworkInfo.isEnabled(getApplicationContext())) {
                AudienceNetworkAds.initialize(getApplicationContext());
            }
        }

        // If permission had to be requested, startup continues in onRequestPermissionsResult with
        // a null bundle. Otherwise it continues here with the real saved state, which affects
        // whether intent extras are handled.
        if (!showRequestPermissionIfRequired()) {
            onAllPermissionGranted(savedInstanceState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showErpUpdateDialogIfComingFromNotification(intent);
        openEditorWithImageIfComingFromShareMenu(intent);
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeToolbar();
        if (StickerContentProvider.areMatcherUrisAdded) {
            initializeViewPagers();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && StickerContentProvider.areMatcherUrisAdded) {
                    initializeViewPagers();
                }
            }
        }, 3000);


    }

    /**
     * Second stage of startup, which runs after storage permission is granted. FbbFileSystem shows
     * the touch-blocking overlay when its async tasks start. Its completion callback builds the
     * UI, marks the cached profile data as expired, and on a fresh launch handles the launch
     * intent.
     */
    protected void onAllPermissionGranted(final Bundle savedInstanceState) {

        FbbFileSystem.initialize(this, new FbbFileSystem.InitializeFileSystemListener() {
            @Override
            public void onStartAsyncTasks() {
                log("onStartAsyncTasks : ");
                showViewForBlockingAllTouches();
            }

            @Override
            public void onInitializeComplete(boolean areCreationProcessExecuted, boolean areAllPermissionsGranted) {
                log("onInitializeComplete : " + areCreationProcessExecuted + " | " + areAllPermissionsGranted);
                // The overlay is hidden only when the creation process actually ran. If the file
                // system needed no work, the overlay may never have been shown.
                if (areCreationProcessExecuted) {
                    hideViewForBlockingAllTouches(true);
                }
                initialize();
                FbbApplication.setAsLatestProfileDataCacheExpired();
                // Intent extras are handled only when there is no saved state. The
                // permission-result path passes null, so a launch that had to ask for permission
                // still handles its intent. The update dialog takes priority, and the shared image
                // is tried only when no update extra is present.
                if (savedInstanceState == null) {
                    if (!showErpUpdateDialogIfComingFromNotification(getIntent())) {
                        if (openEditorWithImageIfComingFromShareMenu(getIntent())) {

                        }
                    }
                }

            }
        });
    }

    /**
     * Returns true when a permission request was raised and the caller must wait for
     * onRequestPermissionsResult. It returns false when FbbApplication reports the permissions as
     * already granted.
     */
    protected boolean showRequestPermissionIfRequired() {
        boolean returningValue = false;
        if (FbbApplication.arePermissionsAlreadyGranted(this)) {
            log("no need to show request permission dialog");
        } else {
            // Both storage permissions are needed, and one denial blocks startup.
            String[] requiredPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            log("asking for permissions : " + requiredPermissions);
            ActivityCompat.requestPermissions(this, requiredPermissions, PERMISSION_REQUEST_CODE);
            returningValue = true;
        }
        return returningValue;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult : " + requestCode + " || " + permissions + " || " + grantResults + " || " + grantResults.length);

        boolean areAllGranted = true;

        for (Integer grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                areAllGranted = false;
                break;
            }
        }

        if (areAllGranted) {
            log(" per granted ");
            onAllPermissionGranted(null);
        } else {
            log(" per denied ");
            // The dialog offers Retry, which asks for permission again and returns to this
            // callback, or Exit, which finishes the activity. Startup stays blocked until
            // permission is granted.
            AlertDialog.Builder simpleAlertDialog = FbbUtils.createSimpleAlertDialog(this,
                    "Permission Not Granted",
                    "App can't work without the requested permissions.", false,
                    "Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showRequestPermissionIfRequired();
                        }
                    },
                    "Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
            // If showing the dialog throws, the exception is printed instead of crashing the
            // activity.
            try {
                simpleAlertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void initializeVariables() {
        nvMain = (NavigationView) findViewById(R.id.nvMain);

        nvMain.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                mainNavigationItemSelected(menuItem);
                dlMain.closeDrawers();
                return true;
            }
        });
    }

    private void updateNavigationViewProductCategories() {

    }


    @Override
    protected void initializeToolbar() {
        tMain = (Toolbar) findViewById(R.id.tMain);
        tlMain = (TabLayout) findViewById(R.id.tlMain);

        setSupportActionBar(tMain);

        dlMain = (DrawerLayoutForPhotoView) findViewById(R.id.dlMain);
        abdtMain = new ActionBarDrawerToggle(this, dlMain, tMain, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        dlMain.setDrawerListener(abdtMain);
        abdtMain.syncState();
        getSupportActionBar().setTitle(getResources().getString(R.string.mainActivityToolbarTitle));

        // This listener replaces the toggle as the drawer listener. Only onDrawerOpened does any
        // work.
        dlMain.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                // This is rechecked on every open, so a purchase made while the app is running
                // hides the item the next time the drawer opens. Nothing here makes the item
                // visible again.
                if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
                    // remove premium purchase menu
                    nvMain.getMenu().findItem(R.id.menuBuyPremiumAndRemoveAds).setVisible(false);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        imgUserCoverPicture = (ImageView) findViewById(R.id.imgUserCoverPicture);
    }

    @Override
    protected void onDestroy() {
        if (mInterstitialAd_audienceNetwork != null) {
            mInterstitialAd_audienceNetwork.destroy();
        }
        super.onDestroy();
        dismissProgressDialog();
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }

    }

    @Override
    public void onBackPressed() {
        if (dlMain != null && dlMain.isDrawerOpen(nvMain)) {
            dlMain.closeDrawer(nvMain);
        } else {

            if (!exitAppOnBackPress) {
                FbbUtils.showShortToast(getApplicationContext(), "Press back again to exit");
                exitAppOnBackPress = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitAppOnBackPress = false;
                        if (isFinishing()) {

                        }
                    }
                }, 2000);

            } else {
                // The second press within the window finishes with RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * The body is empty and omits the super call, so nothing is written to outState. The lint
     * annotation silences the missing-super warning.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Dispatches drawer items. Ids with no matching case fall through to the log line. The premium
     * item starts the billing flow for the one-year ad-only product.
     */
    private void mainNavigationItemSelected(MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();
        {
            switch (menuItemId) {
                case R.id.menuBuyPremiumAndRemoveAds:
                    showBuyPremiumViaGoogleInAppBilling(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR);
                    break;

                case R.id.menuShareApp:
                    FbbUtils.showNativeShareMenuForSharingText(MainActivity.this,
                            getString(R.string.share_app_message),
                            "Share Text Generator", true, false);
                    break;

                case R.id.menuContactUsViaPhone:
                    showContactUsToResolveIssuesDialog();
                    break;


                case R.id.menuRateUsOnGooglePlay:
                    FbbUtils.openGooglePlayListingOfApplication(this, getApplicationContext().getPackageName());
                    break;

                case R.id.menuViewPrivacyPolicy:
                    FbbUtils.openWebsiteInBrowser(this, getString(R.string.privacyPolicyWebsite));
                    break;

                case R.id.menuShowAboutUs:
                    showAboutUsDialog();
                    break;
            }
        }

        log("onNavigationItemSelected : " + menuItem + " - " + menuItem.getGroupId() + " || " + menuItem.getMenuInfo());

    }

    /**
     * Shows the support number with Call and Copy buttons. Opening the dialog also starts
     * checkForPendingConsumablesInGoogleInAppBilling, so an owned but unconsumed ad-removal
     * purchase gets consumed and recorded at this point.
     */
    protected void showContactUsToResolveIssuesDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Contact Our Team?");
        builder.setMessage("Please contact us via WhatsApp @ "
                + FbbUtils.getPrimarySupportPhoneNumber(getApplicationContext())
                + " in case you need any help. Thank you for your support ");
        builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FbbUtils.callToPhoneNo(MainActivity.this, FbbUtils.getPrimarySupportPhoneNumber(getApplicationContext()));

            }
        });

        builder.setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FbbUtils.setClipboardData(MainActivity.this, FbbUtils.getPrimarySupportPhoneNumber(getApplicationContext()));
                FbbUtils.showShortToast(MainActivity.this, "Phone Number copied to clipboard");

            }
        });
        builder.show();
        checkForPendingConsumablesInGoogleInAppBilling();
    }

    /**
     * Shows AboutUsFragment as a dialog under the tag "fragment_about_us".
     */
    private void showAboutUsDialog() {
        AboutUsFragment aboutUsFragment = AboutUsFragment.newInstance();
        aboutUsFragment.show(getSupportFragmentManager(), "fragment_about_us");
    }

    @Override
    protected void initializeViewPagers() {


        if (mViewPager == null) {
            mViewPager = (FbbViewPager) findViewById(R.id.mainActivityViewPager);

            mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    onViewPagerPageChanged(position);
                }
            });

            mainActivityViewPagerAdapter = new MainActivityViewPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mainActivityViewPagerAdapter);
            // Keeps up to 10 pages on each side of the current page alive, so pack fragments and
            // their loaded state survive paging in typical pack counts.
            mViewPager.setOffscreenPageLimit(10);

            tlMain.setupWithViewPager(mViewPager);
            mViewPager.setCurrentItem(0);

            //will done the first here and others in onviewpagerchange
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {

                        boolean requireConversion = getSelectedManageSingleStickerPackFragment().convertPendingExportedEditorImageToWebpIfNecessary();
                        log("requireConversion : " + requireConversion);
                        updateHeightOfAds();
                        startLoadingAdmobAds();
                        doWhitelistCheck();
                        doTriggerGetTrendingWorks();
                        syncConsumedPurchasedItemIfNecessary();
                    }
                }
            }, 500);

        }
    }

    /**
     * Runs on every page selection. It resizes the pager, asks the new page to convert a pending
     * exported image, and shows an interstitial only when that page reports that no conversion was
     * needed. It then reapplies the cached whitelist state to the page.
     */
    private void onViewPagerPageChanged(int position) {
        updateHeightOfAds();

        boolean requireConversion = getSelectedManageSingleStickerPackFragment().convertPendingExportedEditorImageToWebpIfNecessary();
        if (!requireConversion) {
            showAdmobInterstitialAd(null);
        }

        updateManageSingleStickerPackFragmentUiIfRequired();

    }

    @Override
    public void onCreateNewStickerClicked(StickerPack stickerPack) {
        log("onCreateNewStickerClicked : " + stickerPack);
        try {
            showAgreeToUseLegalPurposesOnlyDialogAndOpenEditor(stickerPack);
        } catch (Exception e) {
            e.printStackTrace();
            openEditorActivity(EditorLayoutPreset.BASIC_IMAGE_SQUARE, stickerPack);
        }
    }

    @Override
    public void onEditStickerPackDisplayNameClicked(StickerPack stickerPack) {
        log("onEditStickerPackDisplayNameClicked : " + stickerPack);
        try {
            getInputFromUserAndUpdateDisplayNameOfStickerPack(stickerPack);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onEditStickerPackPublishedNameClicked(StickerPack stickerPack) {
        log("onEditStickerPackPublishedNameClicked : " + stickerPack);
        try {
            getInputFromUserAndUpdatePublisherNameOfStickerPack(stickerPack);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAddToWhatsAppClicked(StickerPack stickerPack) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra(EXTRA_STICKER_PACK_ID, stickerPack.getIdentifier());
        intent.putExtra(EXTRA_STICKER_PACK_AUTHORITY, "com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.stickercontentprovider");
        intent.putExtra(EXTRA_STICKER_PACK_NAME, stickerPack.getName());
        try {
            startActivityForResult(intent, ADD_PACK);
        } catch (Exception e1) {
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public StickerPacksManager getStickerPacksManager() {
        return stickerPacksManager;
    }

    @Override
    public void showAdmobAdsIfNecessary() {
        log("showAdmobInterstitialAd : " + isInterstitialAdOpenedOnce);
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    log("showAdmobInterstitialAd : " + isInterstitialAdOpenedOnce);
                    showAdmobInterstitialAd();
                }
            });
        }
    }

    @Override
    public void onEditStickerClicked(StickerPack stickerPack, Sticker sticker) {
        openEditorActivity(EditorLayoutPreset.BASIC_IMAGE_SQUARE, stickerPack, sticker);
    }

    @Override
    public void onCopyStickerClicked(StickerPack stickerPack, Sticker sticker) {

        verifyWithUserAndPasteStickerToNewStickerPack(sticker);
    }


    /**
     * Gate before creating a sticker. The first time, it shows an Accept/Decline dialog. Accept
     * stores the preference flag and opens the editor, and Decline only logs, so the editor stays
     * closed. After one Accept, later calls open the editor directly.
     */
    private void showAgreeToUseLegalPurposesOnlyDialogAndOpenEditor(final StickerPack stickerPack) {
        if (FbbUtils.getBooleanFromSharedPreferences(this, HAS_USER_AGREE_TO_USE_FOR_LEGAL_PURPOSES_ONLY, false)) {
            openEditorActivity(EditorLayoutPreset.BASIC_IMAGE_SQUARE, stickerPack);
        } else {
            String dialogMessage = "When creating/editing sticker, please make sure that you own the rights of the image/content that you are using. You are not allowed to use this app to create illegal/violent stickers. You can read more about our terms/policy at " + getString(R.string.usageTermsWebsite) + "\nThank you for playing fair." ;

            // The builder gets a blank message because the real text goes into the custom TextView
            // below, which can hold clickable links.
            AlertDialog.Builder simpleAlertDialog = FbbUtils.createSimpleAlertDialog(this,
                    "Please Note", " ",
                    false, "Accept", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FbbUtils.saveToSharedPreferences(MainActivity.this, HAS_USER_AGREE_TO_USE_FOR_LEGAL_PURPOSES_ONLY, true);
                            openEditorActivity(EditorLayoutPreset.BASIC_IMAGE_SQUARE, stickerPack);
                        }
                    }, "Decline", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            log("Cancel clicked : delete image here or do some other logic");
                        }
                    });

            TextView tvPrompt = new TextView(this);
            tvPrompt.setTextSize(14);
            // Pads 30dp on the left and right and 10dp on top. The bottom padding is 10 raw
            // pixels, not converted from dp.
            tvPrompt.setPadding(FbbUtils.convertDpToPixels(this,30), FbbUtils.convertDpToPixels(this,10), FbbUtils.convertDpToPixels(this,30), 10);
            tvPrompt.setTextColor(getResources().getColor(R.color.primary_text));

            // make the terms link in the message clickable
            final SpannableString spannableString = new SpannableString(dialogMessage);

            // Linkify turns the terms URL in the message into link spans. LinkMovementMethod makes
            // those spans respond to taps inside the dialog.
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            tvPrompt.setText(spannableString);
            tvPrompt.setMovementMethod(LinkMovementMethod.getInstance());
            tvPrompt.setLinksClickable(true);

            simpleAlertDialog.setView(tvPrompt);

            simpleAlertDialog.show();
        }
    }

    /**
     * Lists every pack name in getStickerPackList order, including the pack the sticker came from.
     * The clicked position is used as an index into a fresh getStickerPackList call, so both lists
     * must share the same order.
     */
    public void verifyWithUserAndPasteStickerToNewStickerPack(final Sticker sticker) {

        android.app.AlertDialog.Builder builderSingle = new android.app.AlertDialog.Builder(MainActivity.this);
        builderSingle.setTitle("Paste To :-");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.select_dialog_singlechoice);
        List<StickerPack> stickerPackList = stickerPacksManager.getStickerPackList();
        for (StickerPack stickerPack : stickerPackList) {
            arrayAdapter.add(stickerPack.getName());
        }

        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                final StickerPack targetStickerPack = stickerPacksManager.getStickerPackList().get(position);

                dialog.dismiss();
                doCopyStickerToNewStickerPack(sticker, targetStickerPack);
            }
        });
        builderSingle.show();
    }

    /**
     * Copies the sticker in the background through ExportedEditorImagesManager. On success, the
     * fragment whose pack id matches the target is told about the new sticker. On error, the
     * failure is only logged and the UI is left unchanged.
     */
    public void doCopyStickerToNewStickerPack(final Sticker sticker, final StickerPack targetStickerPack) {
        ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(getApplicationContext());

        exportedEditorImagesManager.copySingleExportedEditorImageAsync(sticker, targetStickerPack, new ExportedEditorImagesManager.CopySingleExportedEditorImageListener() {
            @Override
            public void onExportedEditorImageCopySuccessful() {
                log("onExportedEditorImageCopySuccessful : " + sticker);
                getManageSingleStickerPackFragment(targetStickerPack.getId()).handleNewStickerCopiedToStickerPack(sticker);

            }

            @Override
            public void onExportedEditorImageCopyError() {
                log("onExportedEditorImageCopyError : " + sticker);
            }
        });
    }


    /**
     * Asks for a new publisher name, prefilled with the pack's current publisher. Lengths 4 to 20
     * are accepted. For example, "abc" (3 characters) is rejected, "abcd" is accepted, and 21
     * characters is rejected.
     */
    public void getInputFromUserAndUpdatePublisherNameOfStickerPack(final StickerPack stickerPack) {

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage("Change Name");
        builder.setTitle("Enter new publisher name : ");
        // Uses the same layout and EditText id as the display-name dialog.
        View dialogView = getLayoutInflater().inflate(R.layout.alert_change_sticker_pack_display_name, null);
        builder.setView(dialogView);
        final EditText edittext = dialogView.findViewById(R.id.etStickerPackDisplayName);
        edittext.setText(stickerPack.getPublisher());
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String newDisplayName = edittext.getText().toString();

                // On a rejected length, a toast is shown and the dialog reopens after 300 ms,
                // prefilled from the pack again, so the rejected text is not kept.
                if (newDisplayName.length() < 4 || newDisplayName.length() > 20) {
                    FbbUtils.showShortToast(getApplicationContext(), "Publisher Name should be between 4 - 20 Characters");

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getInputFromUserAndUpdatePublisherNameOfStickerPack(stickerPack);
                        }
                    }, 300);


                    return;
                } else {

                    // The new name goes to the fragment on the current page, not directly to the
                    // stickerPack argument.
                    getSelectedManageSingleStickerPackFragment().updateStickerPackPublisherName(newDisplayName);
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        android.app.AlertDialog dialog = builder.create();
        // Opens the keyboard as soon as the dialog shows.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }


    /**
     * Same flow as the publisher dialog, with the same 4 to 20 length rule, but for the pack's
     * display name.
     */
    public void getInputFromUserAndUpdateDisplayNameOfStickerPack(final StickerPack stickerPack) {

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage("Change Name");
        builder.setTitle("Enter new display name : ");
        View dialogView = getLayoutInflater().inflate(R.layout.alert_change_sticker_pack_display_name, null);
        builder.setView(dialogView);
        final EditText edittext = dialogView.findViewById(R.id.etStickerPackDisplayName);
        edittext.setText(stickerPack.getName());
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String newDisplayName = edittext.getText().toString();

                if (newDisplayName.length() < 4 || newDisplayName.length() > 20) {
                    FbbUtils.showShortToast(getApplicationContext(), "Display Name should be between 4 - 20 Characters");

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getInputFromUserAndUpdateDisplayNameOfStickerPack(stickerPack);
                        }
                    }, 300);


                    return;
                } else {

                    // The tab text is updated only when the fragment reports success. The label is
                    // set directly on the current tab because nothing here refreshes the adapter's
                    // page titles.
                    if (getSelectedManageSingleStickerPackFragment().updateStickerPackDisplayName(newDisplayName)) {
                        tlMain.getTabAt(mViewPager.getCurrentItem()).setText(newDisplayName);

                    }
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        android.app.AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    @Override
    public void onManageSingleStickerPackLoadComplete(ManageSingleStickerPackFragment manageSingleStickerPackFragment) {
        if (manageSingleStickerPackFragment != null && stickerPackListResultFromWhitelistQuery != null) {
            for (StickerPack stickerPack : stickerPackListResultFromWhitelistQuery) {
                if (stickerPack.getId() == manageSingleStickerPackFragment.getStickerPackId()) {
                    manageSingleStickerPackFragment.setStickerPackAsWhitelisted(stickerPack.getIsWhitelisted());
                    return;
                }
            }
        }
    }

    /**
     * Same matching as the load callback, but only for the page currently shown.
     */
    public void updateManageSingleStickerPackFragmentUiIfRequired() {
        ManageSingleStickerPackFragment selectedManageSingleStickerPackFragment = getSelectedManageSingleStickerPackFragment();

        if (selectedManageSingleStickerPackFragment != null && stickerPackListResultFromWhitelistQuery != null) {
            for (StickerPack stickerPack : stickerPackListResultFromWhitelistQuery) {
                if (stickerPack.getId() == selectedManageSingleStickerPackFragment.getStickerPackId()) {
                    selectedManageSingleStickerPackFragment.setStickerPackAsWhitelisted(stickerPack.getIsWhitelisted());
                    return;
                }
            }
        }
    }

    /**
     * Stores the new whitelist result in the static field and refreshes only the current page.
     * Other pages pick the result up when they load or are paged to. An empty list throws at the
     * log line, and onPostExecute's catch absorbs that.
     */
    public void updateAllMangeSingleStickerPackFragments(List<StickerPack> stickerPackList) {
        log("updateAllMangeSingleStickerPackFragments : " + stickerPackList.get(0).toFriendlyString());
        MainActivity.stickerPackListResultFromWhitelistQuery = stickerPackList;
        updateManageSingleStickerPackFragmentUiIfRequired();

    }

    /**
     * Linear search by pack id. Returns null when no fragment holds that pack.
     */
    public ManageSingleStickerPackFragment getManageSingleStickerPackFragment(int stickerPackId) {
        int counter = -1;

        for (ManageSingleStickerPackFragment manageSingleStickerPackFragment : manageSingleStickerPackFragments) {
            counter++;
            if (manageSingleStickerPackFragment.getStickerPackId() == stickerPackId) {
                return manageSingleStickerPackFragments.get(counter);
            }
        }
        return null;
    }

    /**
     * Returns null until the pager exists. After that, the current pager position is used directly
     * as an index into the fragment list.
     */
    public ManageSingleStickerPackFragment getSelectedManageSingleStickerPackFragment() {
        return (mViewPager == null) ? null : manageSingleStickerPackFragments.get(mViewPager.getCurrentItem());
    }

    /**
     * Handles an image shared into the app through EXTRA_STREAM. The Uri is resolved to a file
     * path, and the editor opens for the current page's pack only if the file exists and that pack
     * exists. Returns true only when the editor is started.
     */
    private boolean openEditorWithImageIfComingFromShareMenu(Intent i) {
        boolean returningValue = false;

        log("openEditorWithImageIfComingFromShareMenu : " + isOpenEditorWithImageIfComingFromShareMenuCalled);
        if (!isOpenEditorWithImageIfComingFromShareMenuCalled && i != null) {
            isOpenEditorWithImageIfComingFromShareMenuCalled = true;
            Uri receivedUri = i.getParcelableExtra(Intent.EXTRA_STREAM);
            if (receivedUri != null) {
                String filePath = FbbUtils.getFilePathFromUri(this, receivedUri);

                log("openEditorWithImageIfComingFromShareMenu filePath : " + filePath);
                if (filePath != null) {
                    File file = new File(filePath);
                    if (file.exists() && getSelectedManageSingleStickerPackFragment() != null) {
                        // A pack holds at most 30 stickers. A pack that already has 30 shows the
                        // toast, and one with 29 opens the editor.
                        if (getSelectedManageSingleStickerPackFragment().getStickerPack().getStickers().size() >= 30) {
                            FbbUtils.showLongToast(this, "Max 30 stickers are allowed per pack. Please delete some stickers to create new sticker.");
                        } else {
                            openEditorActivityForImage(filePath, getSelectedManageSingleStickerPackFragment().getStickerPack());
                            returningValue = true;
                        }
                    }
                }
            }
        }
        return returningValue;
    }

    /**
     * Returns true whenever the intent's extras contain the update key, even when there is no
     * current update to show. The dialog shows ErpUpdatesManager's current update, not one looked
     * up by the id in the intent.
     */
    private boolean showErpUpdateDialogIfComingFromNotification(Intent i) {
        log("showErpUpdateDialogIfComingFromNotification");
        if (i != null) {
            Bundle bundle = i.getExtras();
            log("showErpUpdateDialogIfComingFromNotification bundle : " + bundle);
            if (bundle != null && bundle.containsKey(INCOMING_ERP_UPDATE_ID)) {
                showErpUpdateDialog(ErpUpdatesManager.getInstance(this).getCurrentErpUpdate());
                long erpUpdateId = bundle.getLong(INCOMING_ERP_UPDATE_ID);
                log("Received : for " + erpUpdateId);
                return true;
            }
        }
        return false;
    }

    /**
     * A null update is ignored. An update marked doActionDirectly runs its action without a
     * dialog. Otherwise the dialog fragment is created and shown only if none exists yet, and its
     * buttons lead to the action or to sharing.
     */
    public void showErpUpdateDialog(final ErpUpdate erpUpdate) {
        log("showErpUpdateDialog : " + erpUpdate);
        if (erpUpdate != null) {
            if (erpUpdate.doActionDirectly()) {
                doErpUpdateAction(erpUpdate);
            } else {
                if (erpUpdateFragment == null) {
                    erpUpdateFragment = ErpUpdateFragment.newInstance(erpUpdate, new ErpUpdateFragment.ErpUpdateFragmentListener() {
                        @Override
                        public void onErpUpdatePrimaryActionClicked(ErpUpdate erpUpdate) {
                            log("onErpUpdatePrimaryActionClicked : " + erpUpdate);
                            doErpUpdateAction(erpUpdate);
                        }

                        @Override
                        public void onErpUpdateShareClicked(ErpUpdate erpUpdate) {
                            log("onErpUpdateShareClicked : " + erpUpdate);
                            doErpUpdateShare(erpUpdate);
                        }

                        @Override
                        public void onErpUpdateActionCancelled() {
                            log("onErpUpdateActionCancelled ");
                        }
                    });
                    erpUpdateFragment.show(getSupportFragmentManager(), "fragment_erp_update");
                }

            }
        }
    }

    /**
     * Builds a share sheet from an empty menu resource and lets SimpleShareMenuFactory fill in the
     * entries. A tapped item id maps back to its ShareMenuEntry, which shares the update's image
     * file and message. Items with no matching entry do nothing.
     */
    private void doErpUpdateShare(final ErpUpdate erpUpdate) {
        final BottomSheet.Builder builder = new BottomSheet.Builder(this)
                .sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (erpUpdate != null) {

                            log("onMenuItemClick : " + menuItem.getItemId() + ",," + menuItem.getTitle() + " --- " + erpUpdate);

                            SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());

                            if (shareMenuEntry != null) {
                                // isHandledWithinWhatsTools decides between shareImage and
                                // handleShareClickForImage. Both get the same path, message and
                                // true flag.
                                if (!shareMenuEntry.isHandledWithinWhatsTools) {
                                    shareMenuEntry.shareImage(getApplicationContext(), erpUpdate.getOriginalImageFile().getAbsolutePath(), erpUpdate.getSharingMessage(), true);
                                } else {
                                    shareMenuEntry.handleShareClickForImage(getApplicationContext(), erpUpdate.getOriginalImageFile().getAbsolutePath(), erpUpdate.getSharingMessage(), true);
                                }
                            }

                        }
                        return true;
                    }
                }).title("Share");

        BottomSheet bottomSheet = builder.build();

        Menu menu = bottomSheet.getMenu();
        SimpleShareMenuFactory.populateMenuObject(getApplicationContext(), menu);

        bottomSheet.show();
    }

    /**
     * Only two update types trigger an action: opening a Play listing or opening a web link. Every
     * other type is only logged.
     */
    private void doErpUpdateAction(ErpUpdate erpUpdate) {

        switch (erpUpdate.getType()) {
            case OPEN_CUSTOM_APP_IN_PLAY_STORE:
                FbbUtils.openGooglePlayListingOfApplication(getApplicationContext(), erpUpdate.getAppPackageNameToOpen());
                break;
            case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
                FbbUtils.openWebsiteInBrowser(getApplicationContext(), erpUpdate.getWebsiteLinkToOpen());
                break;
            default:
                log("doErpUpdateAction : default ");
        }
    }

    /**
     * Picks the provider: Audience Network when AudienceNetworkInfo enables it, otherwise AdMob.
     * The runnable variant below and the background loader use the same choice, so show and load
     * always use the same provider.
     */
    public void showAdmobInterstitialAd() {
        if (AudienceNetworkInfo.isEnabled(this)) {
            showAdmobInterstitialAd_audienceNetwork();
        } else {
            showAdmobInterstitialAd_admob();
        }
    }

    public void showAdmobInterstitialAd(Runnable runnableToExecuteOnAdExitNew) {
        log("showAdmobInterstitialAd : " + isInterstitialAdOpenedOnce + " | " + AudienceNetworkInfo.isEnabled(this));
        if (AudienceNetworkInfo.isEnabled(this)) {
            showAdmobInterstitialAd_audienceNetwork(runnableToExecuteOnAdExitNew);
        } else {
            showAdmobInterstitialAd_admob(runnableToExecuteOnAdExitNew);
        }
    }

    private void loadInterstitialAdInBackground() {
        log("Interstitial loadInterstitialAdInBackground");
        if (AudienceNetworkInfo.isEnabled(this)) {
            loadInterstitialAdInBackground_audienceNetwork();
        } else {
            loadInterstitialAdInBackground_admob();
        }
    }

    public void showAdmobInterstitialAd_admob() {
        showAdmobInterstitialAd_admob(null);
    }

    /**
     * Only one of four cases delays the follow-up. If an ad already opened, if there is no ad
     * object, or if the ad is not loaded yet, the runnable runs at once on the UI thread. If an ad
     * is loaded, the runnable is stored, a notice view shows for 1000 ms, and then the ad appears.
     * The listener runs the stored runnable when the ad closes.
     */
    public void showAdmobInterstitialAd_admob(Runnable runnableToExecuteOnAdExitNew) {
        log("showAdmobInterstitialAd_admob : " + isInterstitialAdOpenedOnce);
        if (isInterstitialAdOpenedOnce) {
            runnableToExecuteOnAdExit = null;
            if (runnableToExecuteOnAdExitNew != null) {
                runOnUiThread(runnableToExecuteOnAdExitNew);
            }
        } else if (mInterstitialAd_admob == null) {
            runnableToExecuteOnAdExit = null;
            if (runnableToExecuteOnAdExitNew != null) {
                runOnUiThread(runnableToExecuteOnAdExitNew);
            }
        } else if (mInterstitialAd_admob.isLoaded()) {
            runnableToExecuteOnAdExit = runnableToExecuteOnAdExitNew;
            findViewById(R.id.llGoingToShowAdView).setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        findViewById(R.id.llGoingToShowAdView).setVisibility(View.GONE);
                        mInterstitialAd_admob.show();
                    }
                }
            }, 1000);


        } else {
            runnableToExecuteOnAdExit = null;
            if (runnableToExecuteOnAdExitNew != null) {
                runOnUiThread(runnableToExecuteOnAdExitNew);
            }
        }
    }

    /**
     * Runs on every onStart. It does nothing while an ad object already exists. If ads were
     * removed, it sets the opened flag so the show methods skip. Otherwise it resets the flag,
     * creates the ad with its listener and starts loading with the test-device request.
     */
    private void loadInterstitialAdInBackground_admob() {
        log("Interstitial loadInterstitialAdInBackground_admob");

        if (mInterstitialAd_admob != null) {
            log("Interstitial mInterstitialAd_admob is not null");
            return;
        } else if (UserRegistrationManager.getInstance(this).isInterstitialRemoved()) {
            log("Interstitial isRemoved returning _admob");
            isInterstitialAdOpenedOnce = true;
            return;
        } else {

            isInterstitialAdOpenedOnce = false;
            mInterstitialAd_admob = new InterstitialAd(this);
            mInterstitialAd_admob.setAdUnitId(AdmobInfo.getFirstIntersitialBetweenPages());
            mInterstitialAd_admob.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Runs the follow-up when the user closes the ad, then clears it so it can't
                    // run twice.
                    super.onAdClosed();
                    log("onAdClosed : Interstitial _admob");
                    if (runnableToExecuteOnAdExit != null) {
                        runOnUiThread(runnableToExecuteOnAdExit);
                        runnableToExecuteOnAdExit = null;
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    log("onAdFailedToLoad : _admob Interstitial " + errorCode);
                    // Dropping the object lets the next onStart create a new ad. Any pending
                    // follow-up still runs so the caller's flow continues.
                    mInterstitialAd_admob = null;
                    if (runnableToExecuteOnAdExit != null) {
                        runOnUiThread(runnableToExecuteOnAdExit);
                        runnableToExecuteOnAdExit = null;
                    }

                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    // Leaving the app through the ad cancels the follow-up.
                    runnableToExecuteOnAdExit = null;
                    log("onAdLeftApplication : _admob Interstitial ");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    log("onAdOpened : Interstitial ");
                    // After the first opened ad, every later show request in the process skips
                    // straight to its follow-up until a fresh ad object resets the flag.
                    isInterstitialAdOpenedOnce = true;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    log("onAdLoaded : _admob Interstitial ");
                }
            });
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdmobInfo.getTestDeviceId())
                    .build();
            mInterstitialAd_admob.loadAd(adRequest);
            log("Interstitial Loading started _admob");
        }
    }

    public void showAdmobInterstitialAd_audienceNetwork() {
        showAdmobInterstitialAd_audienceNetwork(null);
    }

    /**
     * Mirrors the AdMob show logic using the Audience Network object and its isAdLoaded check,
     * with the same 1000 ms notice before show().
     */
    public void showAdmobInterstitialAd_audienceNetwork(Runnable runnableToExecuteOnAdExitNew) {
        log("showAdmobInterstitialAd_audienceNetwork : " + isInterstitialAdOpenedOnce);
        if (isInterstitialAdOpenedOnce) {
            runnableToExecuteOnAdExit = null;
            if (runnableToExecuteOnAdExitNew != null) {
                runOnUiThread(runnableToExecuteOnAdExitNew);
            }
        } else if (mInterstitialAd_audienceNetwork == null) {
            runnableToExecuteOnAdExit = null;
            if (runnableToExecuteOnAdExitNew != null) {
                runOnUiThread(runnableToExecuteOnAdExitNew);
            }
        } else if (mInterstitialAd_audienceNetwork.isAdLoaded()) {
            runnableToExecuteOnAdExit = runnableToExecuteOnAdExitNew;
            findViewById(R.id.llGoingToShowAdView).setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        findViewById(R.id.llGoingToShowAdView).setVisibility(View.GONE);
                        mInterstitialAd_audienceNetwork.show();
                    }
                }
            }, 1000);


        } else {
            runnableToExecuteOnAdExit = null;
            if (runnableToExecuteOnAdExitNew != null) {
                runOnUiThread(runnableToExecuteOnAdExitNew);
            }
        }
    }

    /**
     * Mirrors the AdMob loader: it returns early while an object exists, sets the opened flag when
     * ads are removed, and otherwise builds the ad with the Audience Network placement and loads
     * it.
     */
    private void loadInterstitialAdInBackground_audienceNetwork() {
        log("Interstitial loadInterstitialAdInBackground_audienceNetwork");

        if (mInterstitialAd_audienceNetwork != null) {
            log("Interstitial mInterstitialAd_audienceNetwork is not null");
            return;
        } else if (UserRegistrationManager.getInstance(this).isInterstitialRemoved()) {
            log("Interstitial isRemoved returning _audienceNetwork");
            isInterstitialAdOpenedOnce = true;
            return;
        } else {

            isInterstitialAdOpenedOnce = false;

            mInterstitialAd_audienceNetwork = new com.facebook.ads.InterstitialAd(this, AudienceNetworkInfo.getFirstIntersitialBetweenPages());
            mInterstitialAd_audienceNetwork.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    log("onAdOpened : Interstitial ");
                    isInterstitialAdOpenedOnce = true;
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    log("onAdFailedToLoad : _audienceNetwork Interstitial " + adError.getErrorMessage());
                    // On an error, the object is dropped so the next onStart reloads it, and any
                    // stored follow-up runs once.
                    mInterstitialAd_audienceNetwork = null;
                    if (runnableToExecuteOnAdExit != null) {
                        runOnUiThread(runnableToExecuteOnAdExit);
                        runnableToExecuteOnAdExit = null;
                    }

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    log("onAdLoaded : _audienceNetwork Interstitial ");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // A click clears the follow-up without running it.
                    runnableToExecuteOnAdExit = null;
                    log("onAdLeftApplication : _audienceNetwork Interstitial ");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    log("onLoggingImpression : _audienceNetwork Interstitial " + ad);
                }
            });
            mInterstitialAd_audienceNetwork.loadAd();
            log("Interstitial Loading started _audienceNetwork");
        }
    }

    /**
     * All editor launches use START_NEW_EDITOR_INSTANCE, so onActivityResult handles new stickers,
     * edits and shared images the same way.
     */
    private void openEditorActivity(EditorLayoutPreset editorLayoutPreset, StickerPack stickerPack) {
        startActivityForResult(EditorActivity.getIntentToStart(this, editorLayoutPreset, stickerPack), START_NEW_EDITOR_INSTANCE);
    }

    private void openEditorActivity(EditorLayoutPreset editorLayoutPreset, StickerPack stickerPack, Sticker stickerToEdit) {
        startActivityForResult(EditorActivity.getIntentToStart(this, editorLayoutPreset, stickerPack, stickerToEdit), START_NEW_EDITOR_INSTANCE);
    }

    private void openEditorActivityForImage(String imagefilePath, StickerPack stickerPack) {
        startActivityForResult(EditorActivity.getIntentToStart(this, EditorLayoutPreset.BASIC_IMAGE_SQUARE, imagefilePath, stickerPack), START_NEW_EDITOR_INSTANCE);
    }

    /**
     * Looks up the overlay lazily on first use and makes a tap on it hide it. Setting the overlay
     * visible is wrapped so a failure is only printed.
     */
    protected void showViewForBlockingAllTouches() {
        if (flCustomLoadingScreenBasic == null) {
            flCustomLoadingScreenBasic = findViewById(R.id.flCustomLoadingScreenBasic);
            flCustomLoadingScreenBasic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideViewForBlockingAllTouches();
                }
            });
        }
        try {
            flCustomLoadingScreenBasic.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a plain hide onto the overlay's message queue, so it runs after work already queued
     * there. Does nothing if the overlay was never looked up.
     */
    protected void hideViewForBlockingAllTouches(boolean asPostRunnable) {
        if (flCustomLoadingScreenBasic != null) {
            flCustomLoadingScreenBasic.post(new Runnable() {
                @Override
                public void run() {
                    hideViewForBlockingAllTouches();
                }
            });
        }
    }

    /**
     * Visibility is checked before posting and again inside the posted runnable, so a hide that is
     * already queued or already done turns the later one into a no-op.
     */
    protected void hideViewForBlockingAllTouches() {
        if (flCustomLoadingScreenBasic != null) {
            try {
                if (flCustomLoadingScreenBasic.getVisibility() != View.GONE) {
                    flCustomLoadingScreenBasic.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (flCustomLoadingScreenBasic.getVisibility() != View.GONE) {
                                    flCustomLoadingScreenBasic.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the bottom banner. If ads were removed or the device is offline, the panel is hidden.
     * If a load is already in progress or done, nothing happens. Views and the AdView are created
     * only on the first real load.
     */
    private void startLoadingAdmobAds() {
        if (!isFinishing()) {


            if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
                findViewById(R.id.admobAdViewPanelForActivity).setVisibility(View.GONE);
            } else if (!BasicNetworkType.isConnectedToInternet(getApplicationContext())) {
                findViewById(R.id.admobAdViewPanelForActivity).setVisibility(View.GONE);
            } else if (!isAdmobAdViewLoadingStarted) {

                if (admobAdViewPanelForActivity == null) {
                    admobAdViewPanelForActivity = findViewById(R.id.admobAdViewPanelForActivity);
                    admobAdViewPanelAdContainer = admobAdViewPanelForActivity.findViewById(R.id.adViewPanelAdContainer);
                    gpbAdmobAdView = admobAdViewPanelForActivity.findViewById(R.id.gpbAdView);
                    tvAdViewErrorMessage = admobAdViewPanelForActivity.findViewById(R.id.tvAdViewErrorMessage);
                    admobAdView = new AdView(this);
                    admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
                    admobAdView.setAdUnitId(AdmobInfo.getBannerInMainActivityBottom());
                    // Inserts the AdView at index 0 so it sits before the container's other
                    // children, including the remove-ads button.
                    admobAdViewPanelAdContainer.addView(admobAdView, 0);


                    try {
                        removeAdsButton = admobAdViewPanelAdContainer.findViewById(R.id.tvRemoveAdsButton);
                        removeAdsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The button is hidden while the billing flow is started in a
                                // posted runnable, then shown again. The purchase itself runs
                                // through setupIabHelper.
                                removeAdsButton.setVisibility(View.GONE);
                                removeAdsButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showBuyPremiumViaGoogleInAppBilling(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR);
                                        removeAdsButton.setVisibility(View.VISIBLE);
                                    }
                                });

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                isAdmobAdViewLoadingStarted = true;

                // The panel starts at 0.9 alpha and shifted 30 px to the right. onAdLoaded
                // animates it to full opacity and position 0 over 300 ms.
                admobAdViewPanelForActivity.setAlpha(0.9f);
                admobAdViewPanelForActivity.setTranslationX(30);

                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(AdmobInfo.getTestDeviceId())
                        .build();

                admobAdView.loadAd(adRequest);
                gpbAdmobAdView.setVisibility(View.VISIBLE);

                log("admob loadAd");

                admobAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        log("admob onAdLoaded");
                        if (!isFinishing()) {
                            gpbAdmobAdView.setVisibility(View.GONE);
                            tvAdViewErrorMessage.setVisibility(View.GONE);
                            admobAdViewPanelForActivity.animate()
                                    .setDuration(300)
                                    .alpha(1)
                                    .translationX(0);
                            removeAdsButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);

                        log("admob onAdFailedToLoad : " + errorCode);

                        if (!isFinishing()) {
                            gpbAdmobAdView.setVisibility(View.GONE);
                            tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                            // Clearing the flag lets the next startLoadingAdmobAds call, for
                            // example on a later pager setup, request the banner again.
                            isAdmobAdViewLoadingStarted = false;
                            removeAdsButton.setVisibility(View.VISIBLE);
                        }

                    }
                });
            }
        }

    }

    /**
     * Sets the pager height to the screen height minus a reserve: 70dp without ads, or 150dp with
     * the banner. For example, on a 1920 px screen where 70dp is 210 px and 150dp is 450 px, the
     * pager gets 1710 px or 1470 px. In the ads case the banner panel is also made visible.
     */
    private void updateHeightOfAds() {
        int maxHeight;
        DisplayMetrics metrics = FbbApplication.getDeviceScreenInfo();
        boolean areInterstitialsRemoved = UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved();
        if (areInterstitialsRemoved) {
            maxHeight = metrics.heightPixels - FbbUtils.convertDpToPixels(this, 70);
            log(maxHeight + " ==  max Height :   -- no ads ");
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
            lp.height = maxHeight;
        } else {
            findViewById(R.id.admobAdViewPanelForActivity).setVisibility(View.VISIBLE);
            maxHeight = metrics.heightPixels - FbbUtils.convertDpToPixels(this, 150);
            log(maxHeight + " ==  max Height :   -- with ads");
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
            lp.height = maxHeight;
        }
        log(metrics.heightPixels + " ==  metrics.heightPixels || " + mViewPager.getCurrentItem());
    }

    /**
     * Adapter for the pack pages. The page count comes from StickerPacksManager on every call,
     * while the fragments come from the list filled in the constructor.
     */
    public class MainActivityViewPagerAdapter extends FbbFragmentPagerAdapter {


        public MainActivityViewPagerAdapter(FragmentManager fm) {
            super(fm);

            // One fragment per pack is created here, in list order. That gives getItem,
            // getSelectedManageSingleStickerPackFragment and getManageSingleStickerPackFragment
            // their position-to-pack mapping.
            manageSingleStickerPackFragments = new ArrayList<ManageSingleStickerPackFragment>();
            for (int i = 0; i < getCount(); i++) {
                manageSingleStickerPackFragments.add(
                        ManageSingleStickerPackFragment.newInstance(
                                stickerPacksManager.getStickerPackList().get(i), MainActivity.this));
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab label is read from the fragment's display name when the TabLayout asks for
            // it.
            return manageSingleStickerPackFragments.get(position).getStickerPackDisplayName();
        }

        @Override
        public FbbFragment getItem(int i) {

            if (manageSingleStickerPackFragments.size() <= i) {
                log("Position is bigger than expected");
            }

            FbbFragment returningFragment = manageSingleStickerPackFragments.get(i);

            // Registers the fragment in FbbFragmentPagerAdapter's cache under its position before
            // returning it.
            putFragmentToCache(i, returningFragment);
            return returningFragment;
        }

        @Override
        public int getCount() {

            int sizeOfManageSingleStickerPackFragment = stickerPacksManager.getNumberOfStickerPacks();


            return sizeOfManageSingleStickerPackFragment;
        }

    }

    /**
     * Resumes a purchase that was consumed but not yet recorded. The stored JSON's
     * developerPayload names the product type. The JSON is marked isSyncedLater and sent to
     * onPurchaseDoneSuccessfullySuccessfullyInClient. A missing or unreadable payload leaves the
     * type null, and nothing is sent.
     */
    private void syncConsumedPurchasedItemIfNecessary() {
        JSONObject unSyncedPurchaseDetails = UserRegistrationManager.getInstance(this).getCurrentConsumedItemToProcess();
        if (unSyncedPurchaseDetails != null) {
            log("unSyncedPurchaseDetails : " + unSyncedPurchaseDetails);

            RemoveDefaultWatermarkType removeDefaultWatermarkType = null;
            try {
                removeDefaultWatermarkType = RemoveDefaultWatermarkType.from(unSyncedPurchaseDetails.getString("developerPayload"));
                unSyncedPurchaseDetails.put("isSyncedLater", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (removeDefaultWatermarkType != null) {
                onPurchaseDoneSuccessfullySuccessfullyInClient(removeDefaultWatermarkType,
                        unSyncedPurchaseDetails.toString());
            }

        }
    }

    /**
     * Sets up billing and queries owned items. Only the one-year ad-only product is checked. If it
     * is owned, it is consumed, which then records the removal. A query failure is only logged.
     */
    public void checkForPendingConsumablesInGoogleInAppBilling() {
        log("checkForPendingConsumablesInGoogleInAppBilling : ");
        setupIabHelper(new EditorActivity.SetupIabHelperListener() {
            @Override
            public void onIabSetupSuccessful() {
                iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (result.isFailure()) {
                            log("onQueryInventoryFinished result is failure " + result);
                        } else {
                            Purchase itemToBePurchased = null;
                            if (inventory.hasPurchase(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR.getSku())) {
                                itemToBePurchased = inventory.getPurchase(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR.getSku());
                            }

                            if (itemToBePurchased != null) {
                                consumePurchasedItemIfNecessary(itemToBePurchased);
                            }
                        }
                    }
                });
            }

            @Override
            public void onIabSetupError(String message) {
                // A setup failure shows the billing message as a toast and closes any progress
                // dialog.
                FbbUtils.showShortToast(getApplicationContext(), "onIabSetupError : " + message);
                dismissProgressDialog();
            }
        });

    }

    /**
     * Runs billing setup and then launches the purchase for the given product type. A setup
     * failure only shows a toast.
     */
    public void showBuyPremiumViaGoogleInAppBilling(final RemoveDefaultWatermarkType removeDefaultWatermarkType) {

        log("showBuyPremiumViaGoogleInAppBilling : " + removeDefaultWatermarkType);
        setupIabHelper(new EditorActivity.SetupIabHelperListener() {
            @Override
            public void onIabSetupSuccessful() {
                launchPurchaseFlowForItem(removeDefaultWatermarkType);
            }

            @Override
            public void onIabSetupError(String message) {
                FbbUtils.showShortToast(getApplicationContext(), "onIabSetupError : " + message);
            }
        });
    }

    /**
     * Each call creates a new IabHelper from the app's public key and a new purchase listener,
     * then starts setup. The result goes to the given listener, which must wait for
     * onIabSetupSuccessful before using iabHelper.
     */
    private void setupIabHelper(final EditorActivity.SetupIabHelperListener listener) {
        iabHelper = new IabHelper(MainActivity.this, FbbApplication.getBase64EncodedPublicKey());

        onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                log("onIabPurchaseFinished result : " + result);
                log("onIabPurchaseFinished info : " + info);
                if (result.isFailure()) {
                    FbbUtils.showShortToast(getApplicationContext(), "Purchase Failure : " + result.getMessage());
                } else {
                    consumePurchasedItemIfNecessary(info);
                }
            }
        };

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    log("In-app Billing setup failed: " +
                            result);
                    listener.onIabSetupError("In-app Billing setup failed: " + result);
                } else {
                    log("In-app Billing is set up OK");
                    listener.onIabSetupSuccessful();
                }
            }
        });
    }

    /**
     * Refuses to sell again when ads are already removed. The type's toString() is sent as the
     * developer payload, and consume and sync later read it back with
     * RemoveDefaultWatermarkType.from.
     */
    private void launchPurchaseFlowForItem(final RemoveDefaultWatermarkType removeDefaultWatermarkType) {
        if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
            FbbUtils.showShortToast(getApplicationContext(), "Ads are already removed for this device");
            return;
        }

        isPurchaseFlowInProgress = true;
        iabHelper.launchPurchaseFlow(MainActivity.this,
                removeDefaultWatermarkType.getSku(),
                REQUEST_CODE_FOR_PURCHASE_FLOW,
                onIabPurchaseFinishedListener,
                removeDefaultWatermarkType.toString());
    }

    /**
     * Consumes the purchase so the item can be bought again. On success, the purchase is first
     * saved as the item to process, then recorded on the UI thread. If recording doesn't finish,
     * syncConsumedPurchasedItemIfNecessary retries it on the next pager setup.
     */
    private void consumePurchasedItemIfNecessary(Purchase purchase) {
        log("consumePurchasedItemIfNecessary : " + purchase.getSku() + "," +
                purchase.getDeveloperPayload());
        showProgressDialog("Completing Purchase", "Please Wait. This might take a minute");


        final RemoveDefaultWatermarkType removeDefaultWatermarkType = RemoveDefaultWatermarkType.from(purchase.getDeveloperPayload());
        log("removeDefaultWatermarkType : " + removeDefaultWatermarkType);
        final UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(getApplicationContext());

        iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(final Purchase purchase, IabResult result) {
                log("onConsumeFinished : purchase " + purchase);
                log("onConsumeFinished : result " + result);

                if (result.isSuccess()) {
                    log("consumption is successful");

                    userRegistrationManager.setCurrentConsumedItemToProcess(purchase);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            onPurchaseDoneSuccessfullySuccessfullyInClient(removeDefaultWatermarkType,
                                    purchase.getOriginalJson());
                        }
                    });

                } else {
                    FbbUtils.showShortToast(getApplicationContext(), "Failed To Consume the purchase : " + result.getMessage());
                }
            }
        });
    }

    /**
     * Records the ad removal through UserRegistrationManager with the purchase JSON. The success
     * callback shows a thank-you toast or a failure toast depending on isConsumptionSuccessFul.
     * Both callbacks close the progress dialog, but the success one only does so if the activity
     * is still alive.
     */
    private void onPurchaseDoneSuccessfullySuccessfullyInClient(RemoveDefaultWatermarkType removeDefaultWatermarkType, String originalJson) {
        try {
            if (!isFinishing())
                showProgressDialog("Completing purchase", "This might take a minute");
        } catch (Exception e) {
            e.printStackTrace();
        }

        UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());

        userRegistrationManager.insertWatermarkRemovalHistory(
                removeDefaultWatermarkType, originalJson, new UserRegistrationManager.InsertWatermarkRemovalHistoryListener() {
                    @Override
                    public void onInsertWatermarkRemovalHistoryListenerSuccessful(boolean isConsumptionSuccessFul) {
                        if (!isFinishing()) {
                            dismissProgressDialog();
                            String toastMessage = "";
                            if (isConsumptionSuccessFul) {
                                toastMessage += "Ads has been removed. Thank you";
                            } else {
                                toastMessage += "Failed to complete purchase. please contact us for any support";
                            }

                            FbbUtils.showLongToast(getApplicationContext(), toastMessage);

                        }
                    }

                    @Override
                    public void onInsertWatermarkRemovalHistoryListenerFailed(String message) {
                        dismissProgressDialog();

                        FbbUtils.showShortToast(MainActivity.this, "Error Syncing purchase info to server : " + message);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FOR_PURCHASE_FLOW) {
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {

            // For ADD_PACK, any cancel returns early, after logging any validation_error extra. A
            // success marks the current page's pack as whitelisted. It then reaches the checks
            // below, where neither branch applies.
            if (requestCode == ADD_PACK) {
                log("ADD_PACK : " + resultCode + " || " + data);
                if (resultCode == RESULT_CANCELED && data != null) {
                    String validationError = data.getStringExtra("validation_error");
                    if (validationError != null) {
                        log("Validation failed:" + validationError);
                    }

                    return;
                } else if (resultCode == RESULT_CANCELED) {
                    return;
                } else {
                    // Add To Whatsapp Success
                    if (!isFinishing()) {
                        getSelectedManageSingleStickerPackFragment().setStickerPackAsWhitelisted(true);

                    }

                }
            }

            // A cancelled editor or other non-pack result shows an interstitial with no follow-up.
            // An editor result that is not cancelled carries the exported image id.
            if (resultCode == RESULT_CANCELED) {
                showAdmobInterstitialAd();
            } else if (requestCode == START_NEW_EDITOR_INSTANCE) {

                final long id = data.getLongExtra(EXPORTED_EDITOR_IMAGE_ID, -1);

                // The new image is given to the current page. If that call reports no conversion
                // started, it is repeated once after 1500 ms.
                if (id > -1) {
                    final ExportedEditorImage exportedEditorImage = ExportedEditorImagesManager.getInstance(getApplicationContext()).getExportedEditorImageFromId(id);

                    boolean isConverting = false;
                    if (getSelectedManageSingleStickerPackFragment() != null) {
                        isConverting = getSelectedManageSingleStickerPackFragment().onNewExportedEditorImageCreated(exportedEditorImage);
                    }
                    if (!isConverting) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getSelectedManageSingleStickerPackFragment().onNewExportedEditorImageCreated(exportedEditorImage);
                            }
                        }, 1500);
                    }

                }
            }


        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(matcherUriChangedBroadcastReceiver,
                        new IntentFilter("MATCHER_URIS_ADDED_BROADCAST_TAG"));
        loadInterstitialAdInBackground();
    }

    @Override
    protected void onStop() {
        // Unregisters in onStop to match the onStart registration. A broadcast sent while the
        // activity is stopped is not received, but the timed retry in initialize covers that case.
        super.onStop();
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(matcherUriChangedBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }


    /**
     * Builds the pager as soon as the content provider reports that its matcher URIs are added.
     * Later broadcasts do nothing because the pager already exists.
     */
    private final BroadcastReceiver matcherUriChangedBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            log("matcherUriChangedBroadcastReceiver onReceive : " + intent.getExtras());
            if (StickerContentProvider.areMatcherUrisAdded) {
                initializeViewPagers();
            }
        }
    };


    /**
     * Asks TrendingWorksManager to fetch all trending works from the server, with no filters, over
     * all time, favorites first. Both outcomes are only logged here.
     */
    private void doTriggerGetTrendingWorks() {

        TrendingWorksManager.getInstance(getApplicationContext()).getAllTrendingWorksFromServer(
                new ArrayList<>(), TrendingWorksManager.FilterDateRange.ALL_TIME,
                TrendingWorksManager.OrderByType.FAVORITES_FIRST, true, new TrendingWorksManager.GetAllTrendingWorksListener() {
                    @Override
                    public void onGetAllTrendingWorksSuccessful() {
                        log("onGetAllTrendingWorksSuccessful ");
                    }

                    @Override
                    public void onGetAllTrendingWorksError(String message) {
                        log("onGetAllTrendingWorksError : " + message);
                    }
                });


    }


    /**
     * Runs the whitelist check only when storage permission is granted. Each call starts a new
     * task.
     */
    private void doWhitelistCheck() {
        if (FbbApplication.arePermissionsAlreadyGranted(getApplicationContext())) {
            whiteListCheckAsyncTask = new WhiteListCheckAsyncTask(this);
            whiteListCheckAsyncTask.execute();
        }

    }

    /**
     * Background check of which packs are whitelisted. It holds the activity directly and reads
     * its StickerPacksManager on the worker thread.
     */
    static class WhiteListCheckAsyncTask extends AsyncTask<List<StickerPack>, Void, List<StickerPack>> {

        MainActivity mainActivity;

        WhiteListCheckAsyncTask(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        @SafeVarargs
        protected final List<StickerPack> doInBackground(List<StickerPack>... lists) {
            // Sets the whitelist flag on each pack by its identifier. Any exception turns the
            // whole result into null, so onPostExecute applies nothing.
            List<StickerPack> stickerPackList;
            try {
                stickerPackList = mainActivity.stickerPacksManager.getStickerPackList();

                for (StickerPack pack : stickerPackList
                ) {
                    pack.setIsWhitelisted(WhitelistCheck.isWhitelisted(mainActivity, pack.getIdentifier()));
                }


            } catch (Exception e) {
                e.printStackTrace();


                stickerPackList = null;
            }
            return stickerPackList;
        }

        @Override
        protected void onPostExecute(List<StickerPack> result) {

            // Pushes the result to the activity only if the activity still exists, is not
            // finishing, and the result is non-null. Exceptions from updating the fragments are
            // printed.
            if (mainActivity != null && !mainActivity.isFinishing() && result != null) {
                try {
                    mainActivity.updateAllMangeSingleStickerPackFragments(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
