/*
 * Runs the layered editor screen. It builds an Editor once the zoom container has been laid out,
 * adds layers that the user picks in dialogs and side fragments, and finishes with a result once
 * an image, GIF or MP4 has been exported. The starting state comes from intent extras (template,
 * draft, exported image, base image, size and layout types, sticker ids) or from the JSON
 * configuration kept across recreation. That configuration is held in
 * editorSavedInstanceConfiguration until the layout callback passes it to the Editor, and work
 * requested before the editor exists can be queued in onEditorReadyCallbacks. Watermark removal
 * goes through in-app billing in this order: purchase, consume, record the removal on the user
 * registration manager, then hide the default watermark layer.
 */
package com.alvolor.image_editor.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.widgets.zoomablelayout.ZoomLayout;
import com.alvolor.image_editor.controllers.ClipArtsManager;
import com.alvolor.image_editor.controllers.ExportedEditorImagesManager;
import com.alvolor.image_editor.controllers.QuotesManager;
import com.alvolor.image_editor.controllers.TemplatesManager;
import com.alvolor.image_editor.editor.BackgroundFrameLayer;
import com.alvolor.image_editor.editor.CharacterLayer;
import com.alvolor.image_editor.editor.ClipArtLayer;
import com.alvolor.image_editor.editor.DefaultWatermarkLayer;
import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.editor.EditorLayoutPreset;
import com.alvolor.image_editor.editor.ImageLayer;
import com.alvolor.image_editor.editor.Layer;
import com.alvolor.image_editor.editor.PencilSketchLayer;
import com.alvolor.image_editor.editor.TaggedImageLayer;
import com.alvolor.image_editor.editor.TextLayer;
import com.alvolor.image_editor.editor.WatermarkLayer;
import com.alvolor.image_editor.fragments.AddOrEditPencilSketchFragment;
import com.alvolor.image_editor.fragments.AddOrEditTextFragment;
import com.alvolor.image_editor.fragments.ExportAsTemplateFragment;
import com.alvolor.image_editor.fragments.InviteFriendsToRemoveDefaultWatermarkFragment;
import com.alvolor.image_editor.fragments.RemoveDefaultWatermarkFragment;
import com.alvolor.image_editor.fragments.SelectCharacterFragment;
import com.alvolor.image_editor.fragments.SelectQuoteFragment;
import com.alvolor.image_editor.fragments.SelectWatermarkFragment;
import com.alvolor.image_editor.fragments.ShowAvailableGifAnimationsFragment;
import com.alvolor.image_editor.layer_animations.CustomEditorAnimationPreset;
import com.alvolor.image_editor.layer_animations.LayerAnimation;
import com.alvolor.image_editor.models.BackgroundFrame;
import com.alvolor.image_editor.models.BackgroundFrameCategory;
import com.alvolor.image_editor.models.ClipArt;
import com.alvolor.image_editor.models.ClipArtCategory;
import com.alvolor.image_editor.models.ExportedEditorImage;
import com.alvolor.image_editor.models.QuoteCategory;
import com.alvolor.image_editor.models.QuoteItem;
import com.alvolor.image_editor.models.RemoveDefaultWatermarkType;
import com.alvolor.image_editor.models.TaggedImage;
import com.alvolor.image_editor.models.Template;
import com.alvolor.image_editor.models.TemplateCategory;
import com.alvolor.image_editor.receivers.ConnectivityChangedBroadcastReceiver;
import com.alvolor.image_editor.utils.AESHelper;
import com.alvolor.image_editor.utils.CustomFont;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.image_editor.utils.LocaleTransliterator;
import com.alvolor.inappbilling.util.IabHelper;
import com.alvolor.inappbilling.util.IabResult;
import com.alvolor.inappbilling.util.Inventory;
import com.alvolor.inappbilling.util.Purchase;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.Sticker;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.StickerPack;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.UCropFragment;
import com.yalantis.ucrop.UCropFragmentCallbackV2;
import com.yalantis.ucrop.UCropFragmentV2;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each layer gesture ends up in one of this activity's Layer.SimpleLayerCallbacks overrides:
 * onClick, onDoubleTap, onDeleteButtonClicked, onAnimationSettingsButtonClicked and
 * onDuplicateButtonClicked. Every layer built here gets EditorActivity.this as its last
 * constructor argument.
 */
public class EditorActivity extends FbbAppCompatActivity implements Layer.SimpleLayerCallbacks {

    /**
     * The JSON the Editor is constructed with, where null means an empty canvas. onCreate fills it
     * from a draft folder, then an exported-image folder, then the saved-instance bundle, so a
     * later source replaces an earlier one. It is read only inside the layout callback in
     * initializeEditor, which runs after onCreate returns. A non-null value also forces PORTRAIT
     * with layout P and stops the IMAGE_LAYER_TO_ADD_FILE_PATH extra from adding a layer.
     */
    JSONObject editorSavedInstanceConfiguration = null;

    //Views

    DrawerLayout dlMain;

    /**
     * Non-null only while the add-layer tutorial overlay exists; its hide callback sets it back to
     * null and then starts the second tutorial.
     */
    private ShowcaseView showcaseViewForUseAddLayerButtonTutorial;
    /**
     * Non-null only while the editor-buttons tutorial overlay exists, which stops a second overlay
     * from being built on top of the first.
     */
    private ShowcaseView showcaseViewForUseEditorButtonsTutorial;
    /**
     * Shared-preferences key for the one-time dialog about the "don't keep activities" developer
     * option.
     */
    String IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY = "IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY_3";
    /**
     * Shared-preferences key that is set once the add-layer tutorial has been hidden. onCreate
     * also reads it and opens the menu drawer on later launches.
     */
    String IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY = "IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY_1";

    //Areas
    FrameLayout flEditorWrapper;

    /**
     * Extra holding the long id of a folder under the exported-images directory. onCreate decrypts
     * that folder's config.dat into the editor configuration and also copies the id in as
     * "stickerItemId".
     */
    public static final String EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE = "EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE";
    /**
     * Extra holding the long id of a folder under the draft-works directory whose config.dat is
     * loaded in onCreate.
     */
    public static final String DRAFT_TEMPLATE_ID_TO_USE =  "DRAFT_TEMPLATE_ID_TO_USE";
    /**
     * The side drawer holding the add-layer menu. It is found in initializeMainMenuToolbarDrawer
     * and used to open and close the drawer and to test whether it is open.
     */
    FrameLayout flEditorMainMenuToolbarDrawer;

    //Fragments
    AddOrEditTextFragment addOrEditTextFragment;
    /**
     * One listener object is built in initializeAddOrEditTextFragment and passed again on every
     * setMode call, both for inserting and for updating.
     */
    AddOrEditTextFragment.AddOrEditTextFragmentListener addOrEditTextFragmentListener;
    FrameLayout flAddOrEditTextFragmentContainer;

    AddOrEditPencilSketchFragment addOrEditPencilSketchFragment;
    /**
     * Shared by the insert and update modes of the sketch fragment in the same way as the text
     * listener.
     */
    AddOrEditPencilSketchFragment.AddOrEditPencilSketchFragmentListener addOrEditPencilSketchFragmentListener;
    FrameLayout flAddOrEditPencilSketchFragmentContainer;

    //FBB Editor
    Editor editor;
    /**
     * The zoomable host view. Its laid-out width and height become the size the Editor is built
     * with.
     */
    ZoomLayout zlEditor;
    FrameLayout flEditorButtonPanel;
    /**
     * Passed to the Editor as the panel of buttons that floats next to the selected layer.
     */
    FrameLayout llEditorLayerFloatingOverlayButtonPanel;
    /**
     * Runnables waiting for the editor. They are added through addOnEditorReadyCallback and each
     * one is posted to the UI thread at the end of the layout callback that creates the editor.
     */
    ArrayList<Runnable> onEditorReadyCallbacks;

    /**
     * Kept in a field so that a billing refresh that finds a pending purchase can dismiss this
     * dialog before consuming the purchase.
     */
    RemoveDefaultWatermarkFragment removeDefaultWatermarkFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        // This has to run first. It finds the drawer views used further down and registers the
        // layout callback that builds the editor later, reading the configuration these blocks set
        // up.
        initialize();

        //Load Draft Template from Id To Use if exists

        if(savedInstanceState == null && (getIntent() != null && getIntent().hasExtra(DRAFT_TEMPLATE_ID_TO_USE))){

            //Loading from Draft

            File draftDirectory = new File(FbbFileSystem.getDraftWorksDirectory(),getIntent().getLongExtra(DRAFT_TEMPLATE_ID_TO_USE,0)+"");
            // The folder name is the id as text. A missing extra falls back to id 0, which means a
            // folder named "0".
            File jsonFile = new File(draftDirectory,"config.dat");
            String encryptedJson = FbbUtils.getJsonFromFile(jsonFile);
            try {
                log("DRAFT_TEMPLATE_ID_TO_USE : " + getIntent().getLongExtra(DRAFT_TEMPLATE_ID_TO_USE,0));
                // The file text is passed through AESHelper.doDecryption and parsed as JSON. Only
                // a JSONException is caught; in that case the configuration keeps its previous
                // value, which is null here, so the editor starts empty.
                String json = AESHelper.doDecryption(encryptedJson);
                editorSavedInstanceConfiguration = new JSONObject(json);
                // Flag for the Editor that records this configuration came from a draft rather
                // than from a bundle or an exported image.
                editorSavedInstanceConfiguration.put("isFromDraftTemplate",true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //Load Exported Editor Image Template Id To Use if exists
        if(savedInstanceState == null && (getIntent() != null && getIntent().hasExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE))){

            // This runs after the draft block, so when an intent carries both extras, the exported
            // image's configuration replaces the draft's.
            File draftDirectory = new File(FbbFileSystem.getExportedImagesDirectory(),getIntent().getLongExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE,0)+"");
            File jsonFile = new File(draftDirectory,"config.dat");
            String encryptedJson = FbbUtils.getJsonFromFile(jsonFile);
            try {
                log("EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE : " + getIntent().getLongExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE,0));
                String json = AESHelper.doDecryption(encryptedJson);
                editorSavedInstanceConfiguration = new JSONObject(json);
                editorSavedInstanceConfiguration.put("isFromExportedEditorImageTemplate",true);
                // The same id is stored as "stickerItemId" so the Editor knows which exported item
                // this configuration belongs to. getIntentToStart(context, preset, pack, sticker)
                // puts the sticker's item id under this extra.
                editorSavedInstanceConfiguration.put("stickerItemId",getIntent().getLongExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE,0));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //Restore editor configuration from the saved instance bundle

        if(savedInstanceState != null && savedInstanceState.containsKey("editorConfiguration")){
            try {
                // Only on recreation. Both file-based blocks above require a null bundle, so on
                // recreation the string stored under "editorConfiguration" is the only source. If
                // it fails to parse, the field stays null.
                editorSavedInstanceConfiguration = new JSONObject(savedInstanceState.getString("editorConfiguration"));
            } catch (JSONException e) {
                log("Error in get json object of editorSavedInstance "); e.printStackTrace();
            }
        }

        //Show use layer tutorial

        if(savedInstanceState == null){
            // After the tutorial has been seen once, the menu drawer opens at start. Launches that
            // carry text to fill skip this, because initializeEditor opens the text entry fragment
            // for them instead.
            if(FbbUtils.getBooleanFromSharedPreferences(this,IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY,false)) {
                if(getIntent() != null && !getIntent().hasExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT)){
                    dlMain.openDrawer(flEditorMainMenuToolbarDrawer);
                }
            }

            // The tutorial check is delayed 700 ms and skipped if the activity is already
            // finishing by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isFinishing()){
                        showUseAddLayerButtonTutorialIfRequired();
                    }
                }
            },700);
        }

        //Show dialog for Turn Off don't Keep Activities

        showTurnOffDontKeepActivitiesDialogIfRequired();

        //Sync consumed items

        syncConsumedPurchasedItemIfNecessary();
    }

    /**
     * super is not called, so the bundle holds only what the editor writes. If the editor is still
     * null because the screen was recreated before the first layout, nothing is saved, and the
     * next onCreate starts without a configuration.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
                if(editor != null){
                    editor.onSaveInstanceState(outState);
                }
    }

    @Override
    protected void initialize() {
        // The order matters. initializeVariables finds flEditorWrapper and creates
        // onEditorReadyCallbacks, and initializeEditor sets a click listener on that wrapper. The
        // fragments must exist before the layout callback can open the text entry UI for
        // process-text launches.
        initializeVariables();
        initializeViews();
        initializeAreas();
        initializeFragments();
        initializeEditor();
        loadRequiredDataFromErpInBackground();
    }

    private void loadRequiredDataFromErpInBackground() {
        // Hands the sync to ConnectivityChangedBroadcastReceiver with the application context,
        // false and no listener, so nothing here waits for its result.
        ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(getApplicationContext(),false,null);
    }

    protected void initializeViews() {

        // 100 dp converted once to pixels and captured by the drawer listener below.
        int navigationDrawerElementWidth = FbbUtils.convertDpToPixels(EditorActivity.this,100);
        dlMain = (DrawerLayout)findViewById(R.id.dlMain);
        dlMain.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                // The editor area slides with the drawer by half the element width times the slide
                // fraction. If 100 dp comes out as 300 px, a half-open drawer (offset 0.5) shifts
                // the wrapper by 300 × 0.5 × 0.5 = 75 px, and a fully open one by 150 px.
                float newTranslationX = navigationDrawerElementWidth * slideOffset * 0.5f;
                flEditorWrapper.setTranslationX(newTranslationX);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                log("onDrawerOpened : ");
                // This check runs every time the drawer opens, so the update dialog can appear
                // again and again while details are available. Any exception from building it,
                // such as a JSON object without "title" or "message", is caught and printed.
                if(FbbApplication.getNewUpdateAvailableForAppDetails() != null){
                    try {
                        showNewAppVersionAvailableDialog(FbbApplication.getNewUpdateAvailableForAppDetails());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Resets the shift so the editor area sits back in place once the drawer is fully
                // closed.
                flEditorWrapper.setTranslationX(0);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    @Override
    protected void initializeVariables() {
        flEditorWrapper = (FrameLayout)findViewById(R.id.flEditorWrapper);

        onEditorReadyCallbacks = new ArrayList<>();
    }

    protected void initializeAreas() {
        initializeMainMenuToolbarDrawer();
    }

    protected void initializeMainMenuToolbarDrawer() {
        // One listener serves all nine menu entries. It closes the drawer before dispatching, so
        // the picker dialogs and side fragments open over a closed drawer.
        View.OnClickListener editorMainMenuOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlMain.closeDrawer(flEditorMainMenuToolbarDrawer);
                switch(view.getId()){

                    case R.id.llAddText:
                        llAddTextClicked();
                        break;

                    case R.id.llAddImage:
                        llAddImageClicked();
                        break;

                    case R.id.llAddTextQuote:
                        llAddTextQuoteClicked();
                        break;

                    case R.id.llAddTaggedImage:
                        llAddTaggedImageClicked();
                        break;

                    case R.id.llAddCharacter:
                        llAddCharacterClicked();
                        break;

                    case R.id.llAddClipArt:
                        llAddClipArtClicked();
                        break;

                    case R.id.llAddBackgroundFrame:
                        llAddBackgroundFrameClicked();
                        break;

                    case R.id.llAddWatermark:
                        llAddWatermarkClicked();
                        break;

                    case R.id.llAddPencilSketch:
                        llAddPencilSketchClicked();
                        break;
                }
            }
        };

        flEditorMainMenuToolbarDrawer = (FrameLayout)findViewById(R.id.flEditorMainMenuToolbarDrawer);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddText).setOnClickListener(editorMainMenuOnClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddTextQuote).setOnClickListener(editorMainMenuOnClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddImage).setOnClickListener(editorMainMenuOnClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddTaggedImage).setOnClickListener(editorMainMenuOnClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddCharacter).setOnClickListener(editorMainMenuOnClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddClipArt).setOnClickListener(editorMainMenuOnClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddBackgroundFrame).setOnClickListener(editorMainMenuOnClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddPencilSketch).setOnClickListener(editorMainMenuOnClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddWatermark).setOnClickListener(editorMainMenuOnClickListener);

        // Only the drawer entry is hidden. The editor's own tagged-image button still reaches
        // llAddTaggedImageClicked through onAddLayerButtonClicked_TaggedImage.
        if(Editor.isMemeImagesDisabled(getApplicationContext())){
            flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddTaggedImage).setVisibility(View.GONE);
        }

        //Listen for view tutorial button clicked

        flEditorMainMenuToolbarDrawer.findViewById(R.id.btnViewTutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation before opening the appTutorialUrl string resource in a
                // browser. Cancel does nothing.
                FbbUtils.createSimpleAlertDialog(EditorActivity.this, "Open Tutorial Videos", "confirm open tutorial videos?", true, "Open", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FbbUtils.openWebsiteInBrowser(getApplicationContext(),getString(R.string.appTutorialUrl));
                    }
                }, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

        //Remove Default Watermark Info

        LinearLayout llPremiumVersionInfo = (LinearLayout)flEditorMainMenuToolbarDrawer.findViewById(R.id.llPremiumVersionInfo);
        // The premium note is shown only when the watermark is hidden for this device and a
        // restore timestamp above zero exists. A timestamp of 0 or less leaves it INVISIBLE, which
        // keeps its space in the layout, unlike GONE.
        if(UserRegistrationManager.getInstance(this).isWatermarkHiddenForDevice()){

            long watermarkRestoreAtTimestampInUtc = UserRegistrationManager.getInstance(this).getWatermarkRestoreAtTimestampInUtc();
            if(watermarkRestoreAtTimestampInUtc > 0){
                // The restore timestamp in milliseconds is turned into a Date and shown in the
                // DD_MMM_YYYY format.
                Date date = FbbUtils.getDateFromTimestampInMillis(watermarkRestoreAtTimestampInUtc);
                ((TextView)llPremiumVersionInfo.findViewById(R.id.tvWatermarkRestoreAtTimestampInUtc)).setText(FbbUtils.formatDate(FbbUtils.DATE_FORMATS.DD_MMM_YYYY,date));
                llPremiumVersionInfo.setVisibility(View.VISIBLE);
            }else{
                llPremiumVersionInfo.setVisibility(View.INVISIBLE);
            }

        }else{
            //Continue to hide the view
            llPremiumVersionInfo.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: close the open drawer, then let the sketch fragment, the
        // text fragment and the editor each consume it by returning true. Only when none of them
        // does is the exit confirmation shown.
        if(dlMain.isDrawerOpen(flEditorMainMenuToolbarDrawer)){
            dlMain.closeDrawers();
        }
        else if(addOrEditPencilSketchFragment != null && addOrEditPencilSketchFragment.handleBackPressed()){
            //Do nothing
        }else if(addOrEditTextFragment != null && addOrEditTextFragment.handleBackPressed()){
            //Do nothing
        }else if(editor != null && editor.handleBackPressed()){
            //Do nothing
        } else{
            showConfirmExitEditorDialog();
        }
    }

    protected void showConfirmExitEditorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Exit without saving...");
        builder.setMessage("Are you sure ?");

        builder.setPositiveButton("Exit", new  DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Work-in-progress is cleared with no exported image before finishing, so the
                // editor records nothing to resume. setResultAndFinish(null) then reports
                // RESULT_CANCELED.
                editor.setWorkInProgress(false,null);
                setResultAndFinish(null);
            }
        });

        builder.setNegativeButton("Cancel", new  DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.show();
    }

    public void showContactUsToResolveIssuesDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Remove Our Logo?");
        String message = getResources().getString(R.string.callUsDialogDescription);
        // The "@primarySupportNumber@" placeholder in the string resource is replaced with the
        // number from FbbUtils.getPrimarySupportPhoneNumber. The Call and Copy buttons use the
        // same number.
        message = message.replace("@primarySupportNumber@", FbbUtils.getPrimarySupportPhoneNumber(getApplicationContext()));
        builder.setMessage(message);

        builder.setPositiveButton("Call", new  DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                FbbUtils.callToPhoneNo(getApplicationContext(),FbbUtils.getPrimarySupportPhoneNumber(getApplicationContext()));
            }
        });

        builder.setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FbbUtils.setClipboardData(getApplicationContext(),FbbUtils.getPrimarySupportPhoneNumber(getApplicationContext()));
                FbbUtils.showShortToast(getApplicationContext(),"Phone Number copied to clipboard");
            }
        });

        builder.show();
    }

    protected void showTurnOffDontKeepActivitiesDialogIfRequired(){

        if(FbbUtils.isDontKeepActivitiesTurnedOn(this)){

            // The flag is saved before the dialog is shown, so the dialog appears at most once
            // while the preference is kept, whether the user taps Go To Settings, Ignore or
            // neither.
            if(!FbbUtils.getBooleanFromSharedPreferences(this,IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY,false)){
                FbbUtils.saveToSharedPreferences(getApplicationContext(),IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY,true);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Turn Off Don't Keep Activities ...");
                builder.setMessage("It is recommended to turn off Don't keep activities checkbox in developer options for the smooth functioning of this app.Would you like to turn off this setting? \n\n ps :- You may need to scroll down to the bottom to see the checkbox.");

                builder.setPositiveButton("Go To Settings", new  DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens the developer options screen in system settings with the
                        // application context.
                        FbbUtils.openDeveloperOptionsInSettings(getApplicationContext());
                    }
                });

                builder.setNegativeButton("Ignore", new  DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //Do nothing
                    }
                });

                builder.show();
            }

        }
    }

    @Override
    protected void initializeFragments() {
        initializeAddOrEditTextFragment();
        initializeAddOrEditPencilSketchFragment();
    }

    /**
     * The container is found first, because showAddTextViewUi and hideAddOrEditTextViewUi toggle
     * its visibility rather than adding or removing the fragment.
     */
    private void initializeAddOrEditTextFragment() {
        flAddOrEditTextFragmentContainer = (FrameLayout)findViewById(R.id.flAddOrEditTextFragmentContainer);
        AddOrEditTextFragment fragment = AddOrEditTextFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace puts a new fragment into the container each time this runs, including on
        // recreation. The field points at this new instance right away, even though commit only
        // schedules the transaction.
        fragmentTransaction.replace(R.id.flAddOrEditTextFragmentContainer, fragment);
        fragmentTransaction.commit();
        addOrEditTextFragment = fragment;

        addOrEditTextFragmentListener = new AddOrEditTextFragment.AddOrEditTextFragmentListener() {
            @Override
            public void onAddOrEditTextFragmentCancelled() {
                log("onAddOrEditTextFragmentCancelled");
            }

            @Override
            public void onAddOrEditTextFragmentInserted(String textContent,CustomFontLanguage customFontLanguage) {


                // A confirmed new text becomes a layer using the font chosen for its language, see
                // addTextLayer.
                addTextLayer(textContent,customFontLanguage);

            }



            @Override
            public void onAddOrEditTextFragmentUpdated(final TextLayer textLayer) {
                log("onAddOrEditTextFragmentUpdated");
                try {
                    // The view refresh goes through runOnUiThread. When the caller is already on
                    // the UI thread, it runs at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textLayer.updateElementViewUi();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onAddOrEditTextFragmentDeleted(TextLayer textLayer) {
                log("onAddOrEditTextFragmentDeleted");
                // The layer is taken out of the editor before it is destroyed, so the editor never
                // holds a destroyed layer.
                editor.removeLayer(textLayer);
                textLayer.destroy();
            }

            @Override
            public void onAddOrEditTextFragmentAlways() {
                log("onAddOrEditTextFragmentAlways");
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after every outcome: focus is cleared from the text field and
                            // the whole fragment container is hidden.
                            addOrEditTextFragment.clearFocusIfRequired();
                            hideAddOrEditTextViewUi();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }

    private void initializeAddOrEditPencilSketchFragment() {
        // As with the text fragment, the sketch UI is shown and hidden by changing this
        // container's visibility.
        flAddOrEditPencilSketchFragmentContainer = (FrameLayout)findViewById(R.id.flAddOrEditPencilSketchFragmentContainer);
        AddOrEditPencilSketchFragment fragment = AddOrEditPencilSketchFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.flAddOrEditPencilSketchFragmentContainer, fragment);
        fragmentTransaction.commit();
        addOrEditPencilSketchFragment = fragment;

        addOrEditPencilSketchFragmentListener = new AddOrEditPencilSketchFragment.AddOrEditPencilSketchFragmentListener() {
            @Override
            public void onAddOrEditPencilSketchFragmentCancelled() {
                log("onAddOrEditTextFragmentCancelled");
            }

            @Override
            public void onAddOrEditPencilSketchFragmentInserted(Bitmap bitmap) {
                log("onAddOrEditPencilSketchFragmentInserted");
                // A finished new sketch arrives as a bitmap and becomes a PencilSketchLayer that
                // is then selected.
                addPencilSketchLayer(bitmap);
            }

            @Override
            public void onAddOrEditPencilSketchFragmentUpdated(PencilSketchLayer pencilSketchLayer,Bitmap bitmap) {
                log("onAddOrEditTextFragmentUpdated");
                // In update mode the existing layer gets the new bitmap and then redraws its
                // element view.
                pencilSketchLayer.setBitmap(bitmap);
                pencilSketchLayer.updateElementViewUi();
            }

            @Override
            public void onAddOrEditPencilSketchFragmentAlways() {
                log("onAddOrEditTextFragmentAlways");
                // Hides the sketch container after every outcome, whether inserted, updated or
                // cancelled.
                hideAddOrEditPencilSketchUi();
            }
        };
    }

    private void addPencilSketchLayer(Bitmap bitmap) {

        log("addPencilSketchLayer : " + bitmap);

        // Built with the current editor, so this must not run before the layout callback has
        // created it.
        PencilSketchLayer pencilSketchLayer = new PencilSketchLayer(editor,bitmap,EditorActivity.this);
        editor.addLayer(pencilSketchLayer);
        doSelectNewlyAddedLayer(pencilSketchLayer);

    }

    private void addTextLayer(final String textContent, CustomFontLanguage customFontLanguage) {

        log("addTextLayer : " + textContent + ", " + customFontLanguage);

        final CustomFont font;
        // English and HINDI text reuse the last font stored in the TextLayer static fields and
        // fill them with the default font the first time. Every other language gets its default
        // font on each call. Because the fields are static, a font set anywhere in the process
        // carries over to later layers.
        if(customFontLanguage == CustomFontLanguage.ENGLISH){
            if(TextLayer.LATEST_CUSTOM_FONT_ENGLISH == null){
                TextLayer.LATEST_CUSTOM_FONT_ENGLISH = CustomFontsManager.getSharedInstance(this,CustomFontLanguage.ENGLISH).getDefaultCustomFont();
            }
            font = TextLayer.LATEST_CUSTOM_FONT_ENGLISH;
        }else if(customFontLanguage == CustomFontLanguage.HINDI){

            if(TextLayer.LATEST_CUSTOM_FONT_LOCALE == null){
                TextLayer.LATEST_CUSTOM_FONT_LOCALE = CustomFontsManager.getSharedInstance(this, CustomFontLanguage.HINDI).getDefaultCustomFont();
            }
            font = TextLayer.LATEST_CUSTOM_FONT_LOCALE;
        }else{
            font = CustomFontsManager.getSharedInstance(this,customFontLanguage).getDefaultCustomFont();
        }



        // Layer creation is posted to the UI thread because the fragment listener that calls this
        // may not be running on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same string is passed for both text arguments. The color comes from the
                // shared TextLayer.LATEST_TEXT_COLOR, and the size from the font's text-layer
                // default.
                final TextLayer textLayer = new TextLayer(editor,textContent,textContent, TextLayer.LATEST_TEXT_COLOR,font.getDefaultFontSizeForTextLayer(),font,EditorActivity.this);
                editor.addLayer(textLayer);
                EditorActivity.this.doSelectNewlyAddedLayer(textLayer);



                //Increase the size of newly added layer

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Reading the size 500 ms after adding gives the element view time to
                            // be measured. Any exception, for example from a view that was never
                            // laid out, is caught and printed.
                            Size currentSize = new Size(textLayer.getElementView().getWidth(),textLayer.getElementView().getHeight());
                            if(currentSize != null){
                                int newWidth = currentSize.width;
                                // Width becomes at least 140 dp. Otherwise it grows by 60 px only
                                // while the result stays below the editor width. Example with 140
                                // dp = 420 px and an editor 1080 px wide: 300 becomes 420, 500
                                // becomes 560, and 1050 stays 1050 because 1110 is not below 1080.
                                if(newWidth < FbbUtils.convertDpToPixels(getApplicationContext(),140)){
                                    newWidth = FbbUtils.convertDpToPixels(getApplicationContext(),140);
                                }else if((currentSize.width + 60) < editor.getSize().width ){
                                    newWidth = currentSize.width + 60;
                                }

                                int newHeight = currentSize.height;
                                // Height follows the same rule with a 100 dp minimum. Example with
                                // 100 dp = 300 px and an editor 1400 px high: 200 becomes 300, and
                                // 400 becomes 460.
                                if(newHeight < FbbUtils.convertDpToPixels(getApplicationContext(),100)){
                                    newHeight = FbbUtils.convertDpToPixels(getApplicationContext(),100);
                                }else if((currentSize.height + 60) < editor.getSize().height){
                                    newHeight = currentSize.height + 60;
                                }
                                log("Updating to new size : " + newWidth + " , " + newHeight);
                                textLayer.updateElementViewSize(new Size(newWidth,newHeight));
                                // The resize moves the layer's edges, so the floating button panel
                                // is placed again next to the selected layer.
                                editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                },500);
            }
        });
    }

    private void llAddClipArtClicked() {
        showSelectClipArtDialog(null);
    }

    protected void showSelectClipArtDialog(ClipArtCategory clipArtCategory) {
        // The category is passed straight to the picker. The drawer passes null, while
        // initializeEditor passes a category looked up from the intent.
        SelectClipArtFragment fragment = SelectClipArtFragment.newInstance(clipArtCategory,new SelectClipArtFragment.SelectClipArtFragmentListener() {
            @Override
            public void onClipArtSelected(ClipArtCategory clipArtCategory, ClipArt clipArt) {
                addClipArtLayer(clipArt);
            }

            @Override
            public void onClipArtCancelled() {
                log("onClipArtCancelled");
            }
        });
        // The dialog cannot be dismissed by touching outside it or pressing back. The picker's own
        // cancel reports onClipArtCancelled, which only logs.
        fragment.setCancelable(false);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);

        fragment.show(getSupportFragmentManager(),"fragment_select_clip_art");
    }

    private void addClipArtLayer(ClipArt clipArt) {

        log("addClipArtLayer : " + clipArt);

        // The new clip-art layer goes on top of the stack through addLayer and is then selected.
        ClipArtLayer clipArtLayer = new ClipArtLayer(editor,clipArt,EditorActivity.this);
        editor.addLayer(clipArtLayer);
        doSelectNewlyAddedLayer(clipArtLayer);


    }

    private void llAddBackgroundFrameClicked() {
        showSelectBackgroundFrameDialog();
    }

    protected void showSelectBackgroundFrameDialog() {
        SelectBackgroundFrameFragment fragment = SelectBackgroundFrameFragment.newInstance(new SelectBackgroundFrameFragment.SelectBackgroundFrameFragmentListener() {
            @Override
            public void onBackgroundFrameSelected(BackgroundFrameCategory backgroundFrameCategory, BackgroundFrame backgroundFrame) {
                addBackgroundFrameLayer(backgroundFrame);
            }

            @Override
            public void onBackgroundFrameCancelled() {
                log("onBackgroundFrameCancelled");
            }
        });

        fragment.setCancelable(false);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);

        fragment.show(getSupportFragmentManager(),"fragment_select_background_frame");
    }

    private void addBackgroundFrameLayer(BackgroundFrame backgroundFrame) {

        log("addBackgroundFrameLayer : " + backgroundFrame);

        BackgroundFrameLayer backgroundFrameLayer= new BackgroundFrameLayer(editor,backgroundFrame,EditorActivity.this);
        // Background frames stay at the bottom of the stack, placed after at most two frames
        // already there. [Text, Image] gives index 0, [Frame, Text] gives 1, and [Frame, Frame,
        // Text] gives 2. A third frame with [Frame, Frame, Frame] also goes in at 2, below the
        // existing second frame.
        int indexToAddAt = 0;//Add at Zero..
        if(editor.getLayers().size() > 0 && editor.getLayers().get(0) instanceof BackgroundFrameLayer){
            indexToAddAt = 1;
            if(editor.getLayers().size() > 1 && editor.getLayers().get(1) instanceof BackgroundFrameLayer){
                indexToAddAt = 2;
            }
        }

        editor.addLayer(backgroundFrameLayer,indexToAddAt);
        // doSelectNewlyAddedLayer skips the added animation for BackgroundFrameLayer but still
        // selects it.
        doSelectNewlyAddedLayer(backgroundFrameLayer);

    }

    private void llAddImageClicked() {

        showSelectImageDialog(null);

    }

    private void llAddStickerClicked() {

        showSelectStickerDialog(null);

    }

    /**
     * Same flow as showSelectImageDialog. The only difference is that showStickersTabOnly returns
     * true here.
     */
    protected void showSelectStickerDialog(final ImageLayer imageLayer) {

        SelectImageFragment fragment = SelectImageFragment.newInstance(new SelectImageFragment.SelectImageFragmentListener() {
            @Override
            public void onImageSelected(String fileAbsolutePath) {
                // With no layer given, the chosen file becomes a new image layer. With an existing
                // layer, the file first goes through the crop screen and then replaces that
                // layer's image.
                if(imageLayer == null){
                    addImageLayer(fileAbsolutePath);
                } else{
                    updateImageLayerAfterCroppingByUser(imageLayer,fileAbsolutePath);
                }

            }

            @Override
            public boolean showStickersTabOnly() {
                // Limits the picker to its stickers tab. The image dialog returns false and shows
                // all tabs.
                return true;
            }

            @Override
            public void onImageCancelled() {
                log("onImageCancelled");
            }
        });
        fragment.setCancelable(false);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);

        fragment.show(getSupportFragmentManager(),"fragment_select_image");

    }

    protected void showSelectImageDialog(final ImageLayer imageLayer) {

        SelectImageFragment fragment = SelectImageFragment.newInstance(new SelectImageFragment.SelectImageFragmentListener() {
            @Override
            public void onImageSelected(String fileAbsolutePath) {
                if(imageLayer == null){
                    // Without a layer the file is added uncropped through addImageLayer. A
                    // double-tapped ImageLayer arrives here as imageLayer and is re-cropped
                    // instead.
                    addImageLayer(fileAbsolutePath);
                } else{
                    updateImageLayerAfterCroppingByUser(imageLayer,fileAbsolutePath);
                }

            }

            @Override
            public boolean showStickersTabOnly() {
                return false;
            }

            @Override
            public void onImageCancelled() {
                log("onImageCancelled");
            }
        });
        fragment.setCancelable(false);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);

        fragment.show(getSupportFragmentManager(),"fragment_select_image");
    }



    private void addImageLayer(String imagePath) {

        log("addImageLayer : " + imagePath);

        ImageLayer imageLayer = new ImageLayer(editor,imagePath,EditorActivity.this);
        editor.addLayer(imageLayer);
        doSelectNewlyAddedLayer(imageLayer);


    }

    /**
     * One field shared by both crop flows. The callbacks dismiss whichever crop fragment was
     * created most recently.
     */
    UCropFragmentV2 uCropFragmentV2;
    private void addImageLayerAfterCroppingByUser(final String imagePath) {

        // An empty or null path does nothing, so no crop screen opens.
        if(!TextUtils.isEmpty(imagePath)){

            // The cropped result is written to a temporary file from ImageLayer, which the loader
            // below reads back.
            File targetCroppedFile = ImageLayer.getTempFileTargetForCroppedImage(getApplicationContext());

            Uri sourceFileUri = Uri.fromFile(new File(imagePath));
            Uri destinationFileUri = Uri.fromFile(targetCroppedFile);

            UCrop.Options opts = new UCrop.Options();
            // PNG output keeps transparency. The three gesture arguments set which gestures each
            // of the crop screen's tabs allows.
            opts.setCompressionFormat(Bitmap.CompressFormat.PNG);
            opts.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.SCALE);
            // UCrop only builds a standard fragment here so that its argument bundle can be passed
            // to UCropFragmentV2, which is the fragment actually shown.
            UCropFragment uCropFragment = UCrop.of(sourceFileUri, destinationFileUri).withOptions(opts).getFragment();
            uCropFragmentV2 = UCropFragmentV2.newInstance(uCropFragment.getArguments(), null, new UCropFragmentCallbackV2() {
                @Override
                public void loadingProgress(boolean showLoader) {
                    log("onCropFinish loadingProgress : " + showLoader);
                }

                @Override
                public void onCropFinish(UCropFragmentV2.UCropResult result) {
                    // Only UCrop.RESULT_ERROR counts as failure, and any other result code is
                    // handled as a successful crop. The crop fragment is dismissed in both cases.
                    if(result.mResultCode == UCrop.RESULT_ERROR){
                        log("onCropFinish Error : " + result);
                        uCropFragmentV2.dismiss();
                    }else{
                        log("onCropFinish Success : " + result);
                        uCropFragmentV2.dismiss();
                        log("addImageLayer with bitmap : " + imagePath);
                        // The cropped file is loaded as a bitmap at VERY_HIGH thumbnail size on
                        // the loader's executor. The layer is created only in the completion
                        // callback, and a load error only logs.
                        FileIconLoader fileIconLoader = new FileIconLoader(getApplicationContext(), targetCroppedFile, new FileIconLoader.OnFileIconLoaderListener() {
                            @Override
                            public void onFileIconLoadingComplete(Bitmap newBitmap) {

                                log("updateThumbnailBasedOnCroppedImageFile : new bitmap : " + Size.from(newBitmap));

                                // The new layer keeps the original file path but shows the cropped
                                // bitmap.
                                final ImageLayer imageLayer = new ImageLayer(editor, imagePath, newBitmap,EditorActivity.this);
                                editor.addLayer(imageLayer);
                                // The size is fitted to the cropped bitmap only after the layer
                                // has been selected, through the selection callback.
                                EditorActivity.this.doSelectNewlyAddedLayer(imageLayer, new Runnable() {
                                    @Override
                                    public void run() {
                                        imageLayer.updateElementViewSizeInAccordanceWithNewBitmap();
                                    }
                                });
                            }

                            @Override
                            public void onFileIconLoadingError() {
                                log("onFileIconLoadingError in updateThumbnailBasedOnCroppedImageFile : " + String.valueOf(targetCroppedFile));
                            }
                        }, true, FileIconLoader.THUMBNAIL_SIZE.VERY_HIGH);
                        fileIconLoader.executeOnPreferredExecutor();
                    }
                }

                @Override
                public void onCroppingCancelled() {
                    log("onCroppingCancelled : ");
                    uCropFragmentV2.dismiss();
                }
            });


            uCropFragmentV2.show(getSupportFragmentManager(),"fragment_u_crop");



        }
    }

    private void updateImageLayerAfterCroppingByUser(final ImageLayer imageLayer, final String imagePath) {

        if(!TextUtils.isEmpty(imagePath)){

            File targetCroppedFile = ImageLayer.getTempFileTargetForCroppedImage(getApplicationContext());

            Uri sourceFileUri = Uri.fromFile(new File(imagePath));
            Uri destinationFileUri = Uri.fromFile(targetCroppedFile);

            UCrop.Options opts = new UCrop.Options();
            opts.setCompressionFormat(Bitmap.CompressFormat.PNG);
            opts.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.SCALE);

            // The crop screen opens on the aspect ratio closest to the layer's shape. Ratios from
            // 0.85 to 1.15 give 1:1. Wider layers get 4:3 up to a ratio of 1.5 and 16:9 above it.
            // Taller layers get 2:3 up to 0.66 and 3:4 above it. Examples: 400×300 (1.33) gives
            // index 3, 300×600 (0.5) gives index 1, and 500×480 (1.04) gives index 0.
            Size sizeOfLayer = imageLayer.getSize();
            // Float division, so a zero height does not throw. A width of 500 over 0 gives
            // Infinity and index 4 (16:9). A 0×0 layer gives NaN, every comparison fails, and the
            // index is 2 (3:4).
            float sizeRatio = ((float) sizeOfLayer.width) / sizeOfLayer.height ;
            int defaultAspectRatioIndex = 0;
            if(sizeRatio >= 0.85 && sizeRatio <= 1.15){
                defaultAspectRatioIndex = 0;
            }else if(sizeOfLayer.width > sizeOfLayer.height){
                if(sizeRatio <= 1.5){
                    defaultAspectRatioIndex = 3;//4:3
                }else{
                    defaultAspectRatioIndex = 4;//16:9
                }
            }else{
                if(sizeRatio <= 0.66){
                    defaultAspectRatioIndex = 1;//2:3
                }else{
                    defaultAspectRatioIndex = 2;//3:4
                }
            }
            log("defaultAspectRatioIndex : " + defaultAspectRatioIndex  + " || for : " + sizeRatio);
            // The index refers to this argument list, so 0 is 1:1, 1 is 2:3, 2 is 3:4, 3 is 4:3
            // and 4 is 16:9. Reordering the list changes which ratio each branch above picks.
            opts.setAspectRatioOptions(defaultAspectRatioIndex,new AspectRatio("1:1",1,1),new AspectRatio("2:3",2,3),new AspectRatio("3:4",3,4),new AspectRatio("4:3",4,3),new AspectRatio("16:9",16,9));
            UCropFragment uCropFragment = UCrop.of(sourceFileUri, destinationFileUri).withOptions(opts).getFragment();
            uCropFragmentV2 = UCropFragmentV2.newInstance(uCropFragment.getArguments(), null, new UCropFragmentCallbackV2() {
                @Override
                public void loadingProgress(boolean showLoader) {
                    log("onCropFinish loadingProgress : " + showLoader);
                }

                @Override
                public void onCropFinish(UCropFragmentV2.UCropResult result) {
                    if(result.mResultCode == UCrop.RESULT_ERROR){
                        log("onCropFinish Error : " + result);
                        uCropFragmentV2.dismiss();
                    }else{
                        log("onCropFinish Success : " + result);
                        uCropFragmentV2.dismiss();
                        log("updateImageLayer with bitmap : " + imagePath);
                        FileIconLoader fileIconLoader = new FileIconLoader(getApplicationContext(), targetCroppedFile, new FileIconLoader.OnFileIconLoaderListener() {
                            @Override
                            public void onFileIconLoadingComplete(Bitmap newBitmap) {

                                log("updateThumbnailBasedOnCroppedImageFile for update mode : new bitmap : " + Size.from(newBitmap));

                                // The layer is pointed back at the original path and then rebuilds
                                // its own thumbnail through
                                // updateThumbnailBasedOnCroppedImageFile(false). The bitmap loaded
                                // here is only logged.
                                imageLayer.setFilePath(imagePath);
                                imageLayer.updateThumbnailBasedOnCroppedImageFile(false);
                            }

                            @Override
                            public void onFileIconLoadingError() {
                                log("onFileIconLoadingError in updateThumbnailBasedOnCroppedImageFile : " + String.valueOf(targetCroppedFile));
                            }
                        }, true, FileIconLoader.THUMBNAIL_SIZE.VERY_HIGH);
                        fileIconLoader.executeOnPreferredExecutor();

                    }
                }

                @Override
                public void onCroppingCancelled() {
                    log("onCroppingCancelled : ");
                    uCropFragmentV2.dismiss();
                }
            });


            uCropFragmentV2.show(getSupportFragmentManager(),"fragment_u_crop");



        }
    }

    private void llAddTaggedImageClicked() {
        showSelectTaggedImageDialog();
    }

    protected void showSelectTaggedImageDialog() {
        SelectTaggedImageFragment fragment = SelectTaggedImageFragment.newInstance(new SelectTaggedImageFragment.SelectTaggedImageFragmentListener() {
            @Override
            public void onTaggedImageSelected(TaggedImage taggedImage) {
                addTaggedImageLayer(taggedImage);
            }

            @Override
            public String getDefaultSearchKeyword() {
                // Returning null gives the tagged-image picker no preset search keyword.
                return null;
            }

            @Override
            public void onTaggedImageCancelled() {
                log("onTaggedImageCancelled");
            }
        });

        fragment.setCancelable(false);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);

        fragment.show(getSupportFragmentManager(),"fragment_select_tagged_image");
    }

    private void addTaggedImageLayer(final TaggedImage taggedImage) {

        log("addTaggedImageLayer : " + taggedImage);

        // Tagged image layers go on top of the stack and are selected like the other layer types.
        TaggedImageLayer taggedImageLayer = new TaggedImageLayer(editor,taggedImage, EditorActivity.this);
        editor.addLayer(taggedImageLayer);
        doSelectNewlyAddedLayer(taggedImageLayer);


    }

    private void addTaggedImageLayerWhenEditorIsAvailable(final TaggedImage taggedImage) {
        // Before the layout callback the editor is still null, so the layer is queued and added by
        // executeOnEditorReadyCallbacks once the Editor exists.
        if(editor != null){
            addTaggedImageLayer(taggedImage);
        }else{
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    addTaggedImageLayer(taggedImage);
                }
            };
            addOnEditorReadyCallback(runnable);
        }
    }

    private void llAddCharacterClicked() {
        showSelectCharacterToAddFragment();
    }

    private void showSelectCharacterToAddFragment() {
        // The picker opens for the MEME character type with a null second argument. The chosen
        // type and character come back together.
        SelectCharacterFragment fragment = SelectCharacterFragment.newInstance(CharacterLayer.CharacterLayerType.MEME,null, new SelectCharacterFragment.SelectCharacterFragmentListener() {
            @Override
            public void onCharacterSelected(CharacterLayer.CharacterLayerType characterLayerType, Character character) {
                addCharacterLayer(characterLayerType,character);
            }

            @Override
            public void onCharacterCancelled() {}
        });

        fragment.show(getSupportFragmentManager(),"fragment_select_character");
    }

    private void addCharacterLayer(CharacterLayer.CharacterLayerType characterLayerType,Character character) {

        log("addCharacterLayer Temp : " + character);
        // The character is turned into a string and drawn in black with a size value of 120, in
        // whatever unit CharacterLayer uses.
        CharacterLayer characterLayer = new CharacterLayer(editor,"" + character,Color.BLACK, 120,characterLayerType,EditorActivity.this);
        editor.addLayer(characterLayer);
        doSelectNewlyAddedLayer(characterLayer);


    }

    private void llAddWatermarkClicked() {
        showSelectWatermarkImageToAddFragment();
    }

    private void showSelectWatermarkImageToAddFragment() {
        SelectWatermarkFragment fragment = SelectWatermarkFragment.newInstance( new SelectWatermarkFragment.SelectWatermarkFragmentListener() {
                    @Override
                    public void onWatermarkImageSelected(String fileAbsolutePath) {
                        addWatermarkLayer(fileAbsolutePath);
                    }

                    @Override
                    public void onWatermarkImageCancelled() {
                        log("onWatermarkImageCancelled");
                    }
                });

        fragment.show(getSupportFragmentManager(),"fragment_select_watermark_image");
    }



    private void addWatermarkLayer(String fileAbsolutePath) {

        log("addWatermarkLayer Temp : " + fileAbsolutePath);
        // The picked file path becomes a user watermark layer. This is separate from the
        // DefaultWatermarkLayer, which cannot be deleted.
        WatermarkLayer watermarkLayer = new WatermarkLayer(editor,fileAbsolutePath,EditorActivity.this);
        editor.addLayer(watermarkLayer);
        doSelectNewlyAddedLayer(watermarkLayer);

    }

    private void llAddPencilSketchClicked() {
        showAddPencilSketchUi();
    }

    private void showAddPencilSketchUi() {
        // The container is made visible before setMode, so the fragment is on screen when it
        // switches to INSERT mode with no layer.
        flAddOrEditPencilSketchFragmentContainer.setVisibility(View.VISIBLE);
        addOrEditPencilSketchFragment.setMode(AddOrEditPencilSketchFragment.Mode.INSERT, null, addOrEditPencilSketchFragmentListener);
    }

    private void showEditPencilSketchUi(PencilSketchLayer pencilSketchLayer) {
        flAddOrEditPencilSketchFragmentContainer.setVisibility(View.VISIBLE);
        // UPDATE mode is given the double-tapped layer, which
        // onAddOrEditPencilSketchFragmentUpdated later receives back together with the new bitmap.
        addOrEditPencilSketchFragment.setMode(AddOrEditPencilSketchFragment.Mode.UPDATE, pencilSketchLayer, addOrEditPencilSketchFragmentListener);
    }

    private void hideAddOrEditPencilSketchUi() {
        flAddOrEditPencilSketchFragmentContainer.setVisibility(View.GONE);
    }

    private void llAddTextQuoteClicked() {
        showSelectQuoteToAddFragment(null);
    }

    private void showSelectQuoteToAddFragment(final QuoteCategory quoteCategoryToShow) {

        // Quotes are loaded on first use. A progress dialog covers the asynchronous load, and the
        // method then calls itself, which takes the else branch now that the shared instance
        // exists.
        if(!QuotesManager.hasSharedInstance()){
            log("Loading Quotes Manager instance");
            showProgressDialog("Loading Quotes","Just a moment");
            QuotesManager.initSharedInstanceAsync(getApplicationContext(), new QuotesManager.InitSingletonAsyncListener() {
                @Override
                public void onInitialized() {
                    log("onInitialized");
                    dismissProgressDialog();
                    showSelectQuoteToAddFragment(quoteCategoryToShow);
                }
            });
        }else{
            log("showSelectQuoteToAddFragment already has quotes instance");
            SelectQuoteFragment fragment = SelectQuoteFragment.newInstance(quoteCategoryToShow, new SelectQuoteFragment.SelectQuoteFragmentListener() {
                @Override
                public void onQuoteSelected(QuoteItem quoteItem) {
                    addTextLayerForQuote(quoteItem);
                }

                @Override
                public void onQuoteCancelled() {

                }
            });

            fragment.show(getSupportFragmentManager(),"fragment_select_quote");
        }

    }

    private void addTextLayerForQuote(QuoteItem quoteItem) {

        log("addTextLayerForQuote : " + quoteItem);
        // Quotes always use the HINDI default font. The unicode text and the ascii text are passed
        // as the layer's two text arguments, and the size is the font's general default rather
        // than its text-layer default.
        CustomFont font = CustomFontsManager.getSharedInstance(EditorActivity.this,CustomFontLanguage.HINDI).getDefaultCustomFont();
        TextLayer textLayer = new TextLayer(editor,quoteItem.getTextContentInUnicode(),quoteItem.getTextContentInAscii(), TextLayer.LATEST_TEXT_COLOR,font.getDefaultFontSize(),font,EditorActivity.this);
        editor.addLayer(textLayer);

        log(" === textLayer for quote added successfully == ");
        doSelectNewlyAddedLayer(textLayer);

    }

    private void llAddTextClicked() {
        showAddTextViewUi(null,false);
    }

    private void showAddTextViewUi(String textContentFromProcessText,boolean shallTransliterate) {
        flAddOrEditTextFragmentContainer.setVisibility(View.VISIBLE);
        // INSERT mode with no layer. Focus is requested so the text field is ready for typing.
        addOrEditTextFragment.setMode(AddOrEditTextFragment.Mode.INSERT, null, addOrEditTextFragmentListener);
        addOrEditTextFragment.requestFocusIfRequired();

        // Text handed over by the process-text launch extras is pre-filled. An empty or null
        // string leaves the field as setMode left it.
        if(!TextUtils.isEmpty(textContentFromProcessText)) {
            final String finalTextContentFromProcessText;
            if(shallTransliterate){
                // With transliteration on, a trailing space is appended instead of trimming, so
                // "namaste" becomes "namaste " before the transliteration request below.
                finalTextContentFromProcessText =  textContentFromProcessText + " ";//Done to make the focus set right...
            }else {
                finalTextContentFromProcessText = textContentFromProcessText.trim();//Just trim
            }

            log("shallTransliterate : " + shallTransliterate);
            log("textContentFromProcessText : " + finalTextContentFromProcessText);
            addOrEditTextFragment.etTextContent.setText(finalTextContentFromProcessText);
            try {
                // Puts the caret at the end of the pre-filled text. Any exception from
                // setSelection is caught and printed.
                addOrEditTextFragment.etTextContent.setSelection(finalTextContentFromProcessText.length());
            }catch (Exception e){
                e.printStackTrace();
            }

            if(shallTransliterate){
                // After 500 ms the caret is placed at the end again, and a transliteration request
                // is made for the locale language through LocaleTransliterator.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            addOrEditTextFragment.etTextContent.setSelection(finalTextContentFromProcessText.length());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        LocaleTransliterator.getSharedInstance(EditorActivity.this).doTransliterateRequestIfRequired(CustomFontLanguage.getLocaleLanguage());

                    }
                }, 500);
            }

        }

    }

    private void showEditTextViewUi(TextLayer textLayer) {
        // Opens the same fragment in UPDATE mode for the double-tapped text layer. Its edits come
        // back through onAddOrEditTextFragmentUpdated or onAddOrEditTextFragmentDeleted.
        flAddOrEditTextFragmentContainer.setVisibility(View.VISIBLE);
        addOrEditTextFragment.setMode(AddOrEditTextFragment.Mode.UPDATE, textLayer, addOrEditTextFragmentListener);
        addOrEditTextFragment.requestFocusIfRequired();
    }

    private void hideAddOrEditTextViewUi() {
        flAddOrEditTextFragmentContainer.setVisibility(View.GONE);
    }

    private void executeOnEditorReadyCallbacks() {
        // Each queued runnable is posted to the UI thread, and nothing runs if the activity is
        // finishing. The list is not emptied here.
        if(!isFinishing()){
            for(Runnable runnable : onEditorReadyCallbacks){
                runOnUiThread(runnable);
            }
        }
    }

    private void addOnEditorReadyCallback(Runnable runnable) {
        onEditorReadyCallbacks.add(runnable);
    }

    private void initializeEditor() {
        zlEditor = (ZoomLayout)findViewById(R.id.zlEditor);

        flEditorButtonPanel = (FrameLayout)findViewById(R.id.flEditorButtonPanel);
        llEditorLayerFloatingOverlayButtonPanel = (FrameLayout)findViewById(R.id.llEditorLayerFloatingOverlayButtonPanel);

        // The Editor needs the real size of zlEditor, which is known only after layout. Building
        // it happens in a global layout listener instead of directly in onCreate.
        ViewTreeObserver vto = zlEditor.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = zlEditor.getViewTreeObserver();
                // The listener removes itself on its first call, so the Editor is built once per
                // activity instance even though layout passes repeat.
                obs.removeOnGlobalLayoutListener(this);
                if(!isFinishing()){


                    //Init Editor once zlEditor is laid out
                    Template template = null;

                    // The zoom container's measured pixels become the size passed to the Editor.
                    Size size = new Size(zlEditor.getWidth(),zlEditor.getHeight());
                    Editor.EditorSizeType editorSizeType = Editor.EditorSizeType.PORTRAIT;
                    Editor.EditorLayoutType editorLayoutType = Editor.EditorLayoutType.P;
                    EditorLayoutPreset editorLayoutPreset = null;
                    // Defaults used when the intent does not name them: sticker pack id 1000 and
                    // item id 0.
                    int stickerPackId = 1000;
                    long stickerItemIdToEdit = 0l;
                    // The template extras come first. Both the category id and the file name must
                    // be present, and TEMPLATE_IS_INSTANT picks which category list the id is
                    // looked up in.
                    if(getIntent().hasExtra("TEMPLATE_CATEGORY_ID") && getIntent().hasExtra("TEMPLATE_FILENAME")){
                        //Use the Template Info
                        TemplateCategory selectedTemplateCategory;
                        if(getIntent().getBooleanExtra("TEMPLATE_IS_INSTANT",false)){
                            selectedTemplateCategory = TemplatesManager.getInstance(getApplicationContext()).getInstantTemplateCategory(getIntent().getLongExtra("TEMPLATE_CATEGORY_ID",0));
                        }else{
                            selectedTemplateCategory = TemplatesManager.getInstance(getApplicationContext()).getTemplateCategory(getIntent().getLongExtra("TEMPLATE_CATEGORY_ID",0));
                        }
                        // The template file is looked up in the chosen category, and its size type
                        // replaces the PORTRAIT default.
                        template = selectedTemplateCategory.getTemplate(getIntent().getStringExtra("TEMPLATE_FILENAME"));
                        editorSizeType = template.getEditorSizeType();
                        editorLayoutType = Editor.EditorLayoutType.P;//Always P

                    }else if(editorSavedInstanceConfiguration != null){
                        editorSizeType = Editor.EditorSizeType.PORTRAIT;
                        editorLayoutType = Editor.EditorLayoutType.P;
                    } else{
                        // For a fresh editor, each of the size type, layout type and layout preset
                        // comes from its own string extra, keyed by the class name, only when
                        // present.
                        if(getIntent().hasExtra(Editor.EditorSizeType.class.getName())){
                            editorSizeType = Editor.EditorSizeType.from(getIntent().getStringExtra(Editor.EditorSizeType.class.getName()));
                        }
                        if(getIntent().hasExtra(Editor.EditorLayoutType.class.getName())){
                            editorLayoutType = Editor.EditorLayoutType.from(getIntent().getStringExtra(Editor.EditorLayoutType.class.getName()));
                        }
                        if(getIntent().hasExtra(EditorLayoutPreset.class.getName())){
                            editorLayoutPreset = EditorLayoutPreset.from(getIntent().getStringExtra(EditorLayoutPreset.class.getName()));
                        }
                    }

                    if(getIntent().hasExtra(StickerPack.class.getName())){
                        // Read independently of the branches above, so a template or draft launch
                        // can still carry a sticker pack id.
                        stickerPackId = getIntent().getIntExtra(StickerPack.class.getName(),1000);
                    }

                    if(getIntent().hasExtra(Sticker.class.getName())){
                        stickerItemIdToEdit = getIntent().getLongExtra(Sticker.class.getName(),0l);
                    }

                    // A CUSTOM size needs the BASE_IMAGE_FILE_PATH extra. Both the path and the
                    // loaded bitmap are stored on the CUSTOM constant object itself. If the bitmap
                    // cannot be loaded, the editor falls back to PORTRAIT.
                    if(editorSizeType == Editor.EditorSizeType.CUSTOM){
                        editorSizeType.baseImageFilePath = getIntent().getStringExtra("BASE_IMAGE_FILE_PATH");
                        editorSizeType.baseBitmap = FileIconLoader.getBitmapIcon(getApplicationContext(),new File(editorSizeType.baseImageFilePath),true,FileIconLoader.THUMBNAIL_SIZE.VERY_HIGH);
                            if(editorSizeType.baseBitmap == null){
                                editorSizeType = Editor.EditorSizeType.PORTRAIT;
                            }
                    }

                    log("Making Editor : template - " + template );
                    // Every choice made above is passed in one call. This activity is the context,
                    // and the callbacks object sends each editor button to the matching handler in
                    // this class.
                    editor = new Editor(EditorActivity.this,
                            zlEditor,
                            template,
                            editorSavedInstanceConfiguration,
                            editorSizeType,
                            editorLayoutType,
                            editorLayoutPreset,
                            stickerPackId,
                            stickerItemIdToEdit,
                            flEditorButtonPanel,
                            llEditorLayerFloatingOverlayButtonPanel, size,
                            new Editor.EditorCallbacks() {
                                @Override
                                public void onAddItemButtonClicked() {
                                    // The editor's generic add button opens the same side drawer
                                    // that lists every layer type.
                                    editorAddItemButtonClicked();
                                }

                                @Override
                                public void onAddLayerButtonClicked_Text() {
                                    EditorActivity.this.llAddTextClicked();
                                }

                                @Override
                                public void onAddLayerButtonClicked_Image() {
                                    EditorActivity.this.llAddImageClicked();
                                }

                                @Override
                                public void onAddLayerButtonClicked_Sticker() {
                                    llAddStickerClicked();
                                }

                                @Override
                                public void onAddLayerButtonClicked_TaggedImage() {
                                    EditorActivity.this.llAddTaggedImageClicked();
                                }

                                @Override
                                public void onAddLayerButtonClicked_Character() {
                                    EditorActivity.this.llAddCharacterClicked();
                                }

                                @Override
                                public void onAddLayerButtonClicked_ClipArt() {
                                    EditorActivity.this.llAddClipArtClicked();
                                }

                                @Override
                                public void onExportToDiskButtonClicked() {
                                    // Both disk exports use the same handler. This one passes
                                    // false and the HD variant below passes true.
                                    EditorActivity.this.editorExportToDiskButtonClicked(false);
                                }

                                @Override
                                public void onExportAsGifImageButtonClicked() {
                                    EditorActivity.this.editorExportAsGifButtonClicked();
                                }

                                @Override
                                public void onExportAsMp4VideoButtonClicked() {
                                    EditorActivity.this.editorExportAsMp4ButtonClicked();
                                }

                                @Override
                                public void onExportAsDraftButtonClicked() {
                                    editorExportAsDraftButtonClicked();
                                }

                                @Override
                                public void onExportToDiskHDButtonClicked() {
                                    EditorActivity.this.editorExportToDiskButtonClicked(true);
                                }

                                @Override
                                public void onExportAsTemplateButtonClicked() {
                                    EditorActivity.this.editorExportAsTemplateButtonClicked();
                                }

                                @Override
                                public void onRemoveDefaultWatermarkClicked() {
                                    editorRemoveDefaultWatermarkClicked();
                                }

                                @Override
                                public void onExportAsGifImageDone(final File gifImageFile, final Bitmap lastGifFrameBitmap, final Size sizeOfImage) {
                                    // The export callbacks are wrapped in runOnUiThread, so the
                                    // result handlers touch dialogs and views on the UI thread
                                    // whatever thread the editor reports from.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handleExportAsGifImageDone(gifImageFile, lastGifFrameBitmap, sizeOfImage);
                                        }
                                    });
                                }



                                @Override
                                public void onExportAsMp4VideoDone(final File mp4VideoFile, final Size sizeOfImage) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handleExportAsMp4VideoDone(mp4VideoFile, sizeOfImage);
                                        }
                                    });
                                }

                                @Override
                                public void onExportAsGifImageFailed(final String errorMessage) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handleExportAsGifImageFailed(errorMessage);
                                        }
                                    });
                                }
                            }
                    );

                    //Make Sure to Update Ui After Init

                    if(getIntent() != null){
                        // Only one picker opens per launch. A quote category extra takes
                        // precedence over a clip art category extra, and ids of 0 or less are
                        // ignored.
                        if(getIntent().hasExtra(QuoteCategory.class.getName())){
                            long quoteCategoryIdToShow = getIntent().getLongExtra(QuoteCategory.class.getName(),-1);
                            if(quoteCategoryIdToShow > 0){
                                showSelectQuoteToAddFragment(QuotesManager.getInstance(getApplicationContext()).getQuoteCategoryFromCache(quoteCategoryIdToShow));
                            }
                        }else if(getIntent().hasExtra(ClipArtCategory.class.getName())){
                            long clipArtCategoryIdToShow = getIntent().getLongExtra(ClipArtCategory.class.getName(),-1);
                            if(clipArtCategoryIdToShow > 0){
                                showSelectClipArtDialog(ClipArtsManager.getInstance(getApplicationContext()).getClipArtCategory(clipArtCategoryIdToShow));
                            }
                        }

                        // Text shared from elsewhere opens the text entry fragment, pre-filled and
                        // optionally transliterated.
                        if(getIntent().hasExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT)){
                            String textContentFromProcessText = getIntent().getStringExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT);
                            boolean shallTransliterate = getIntent().getBooleanExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE,false);
                            showAddTextViewUi(textContentFromProcessText,shallTransliterate);
                        }

                        // Adds the image from IMAGE_LAYER_TO_ADD_FILE_PATH only for a fresh editor
                        // and only when the file exists. The add is delayed 1500 ms after the
                        // Editor is built.
                        if(getIntent().hasExtra("IMAGE_LAYER_TO_ADD_FILE_PATH") && editorSavedInstanceConfiguration == null){
                            final String imageFilePathToAdd = getIntent().getStringExtra("IMAGE_LAYER_TO_ADD_FILE_PATH");
                            //See if such a file exists
                            if(!TextUtils.isEmpty(imageFilePathToAdd)) {
                                File fileToAdd = new File(imageFilePathToAdd);
                                if(fileToAdd.exists()){

                                    //Add Layer to Editor
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            addImageLayer(imageFilePathToAdd);
                                        }
                                    },1500);
                                }
                            }
                        }
                    }

                    // Runs last, once the editor field is set, so queued work such as
                    // addTaggedImageLayerWhenEditorIsAvailable finds an editor.
                    executeOnEditorReadyCallbacks();

                }
            }
        });

        flEditorWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the area around the canvas clears any layer selection.
                if(editor.getSelectedLayer() != null){
                    editor.clearSelectedLayer();
                }
            }
        });

        flEditorButtonPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the editor's button panel background also clears the selection.
                if(editor.getSelectedLayer() != null){
                    editor.clearSelectedLayer();
                }
            }
        });

    }

    private void editorAddItemButtonClicked() {
        dlMain.openDrawer(flEditorMainMenuToolbarDrawer);
    }

    private void showNewAppVersionAvailableDialog(final JSONObject newAppVersionDetails) throws JSONException {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

            // getString throws a JSONException when "title" or "message" is missing. The caller in
            // onDrawerOpened catches it, and no dialog is shown in that case.
            alertDialogBuilder.setTitle(newAppVersionDetails.getString("title"));

            TextView textView = new TextView(this);
            textView.setTextSize(14);
            // Left and right padding are 30 dp and top is 10 dp, while the bottom value of 10 is
            // passed as raw pixels.
            textView.setPadding(FbbUtils.convertDpToPixels(this,30),FbbUtils.convertDpToPixels(this,10),FbbUtils.convertDpToPixels(this,30),10);
            textView.setTextColor(getResources().getColor(R.color.primary_text));
            SpannableString s = new SpannableString(newAppVersionDetails.getString("message"));
            // Web addresses in the message become tappable links, which the LinkMovementMethod set
            // below makes respond to taps.
            Linkify.addLinks(s, Linkify.WEB_URLS);
            textView.setText(s);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setLinksClickable(true);

            alertDialogBuilder.setView(textView);
            alertDialogBuilder.setCancelable(true);
            String primaryButtonText = "Update";
            // The button label defaults to "Update" unless the JSON provides primaryButtonText.
            if(newAppVersionDetails.has("primaryButtonText")){
                primaryButtonText = newAppVersionDetails.getString("primaryButtonText");
            }
            alertDialogBuilder.setPositiveButton(primaryButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Opens linkToOpen when it is present. If reading or opening it throws, or if
                    // the key is absent, the app's store listing is opened instead.
                    if(newAppVersionDetails.has("linkToOpen")){
                        try {
                            String linkToOpen = newAppVersionDetails.getString("linkToOpen");
                            FbbUtils.openWebsiteInBrowser(EditorActivity.this,linkToOpen);
                        } catch (Exception e) {
                            FbbUtils.openGooglePlayListingOfApplication(EditorActivity.this, "com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker");
                            e.printStackTrace();
                        }
                    }else{
                        FbbUtils.openGooglePlayListingOfApplication(EditorActivity.this, "com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker");
                    }


                }
            });

            alertDialogBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

    }

    /**
     * Called after a purchase has been consumed or after friends have been invited. The removal is
     * recorded with its type and remarks text, and the default watermark is hidden only when that
     * record reports a successful consumption.
     */
    private void onWatermarkRemovalSuccessfullyInClient(final RemoveDefaultWatermarkType removeDefaultWatermarkType,final String remarks) {

        try {
            // The progress dialog is shown only while the activity is not finishing. Any exception
            // from showing it is caught, and the record is still sent.
            if(!isFinishing()){
                showProgressDialog("Removing Watermark","This might take a minute");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
        userRegistrationManager.insertWatermarkRemovalHistory(removeDefaultWatermarkType, remarks, new UserRegistrationManager.InsertWatermarkRemovalHistoryListener() {
            @Override
            public void onInsertWatermarkRemovalHistoryListenerSuccessful(boolean isConsumptionSuccessful) {
                if(!isFinishing()){
                    dismissProgressDialog();
                    String toastMessage = "";
                    if(isConsumptionSuccessful){
                        // Hides the default watermark layer in the editor that is open now. The
                        // premium info in the drawer is set only in
                        // initializeMainMenuToolbarDrawer.
                        editor.hideDefaultWatermarkLayerIfNecessary();
                        toastMessage += "Watermark has been removed. Thank you";
                    }else{
                        toastMessage += "Failed to remove watermark. please contact us for any support";
                    }

                    // The rewarded-video type gets no toast. Every other type shows the success or
                    // failure message.
                    if(removeDefaultWatermarkType != RemoveDefaultWatermarkType.WATCH_REWARDED_VIDEO){
                        FbbUtils.showLongToast(getApplicationContext(),toastMessage);
                    }

                    //Clear Selection if required

                    if(editor.hasSelectedLayer()){
                        editor.clearSelectedLayer();
                    }

                    // When the intent carries the login-on-create extra, the activity finishes
                    // with RESULT_CANCELED once the removal has been handled.
                    if(getIntent() != null && getIntent().hasExtra(DO_FACEBOOK_LOGIN_ON_CREATE)){
                        setResultAndFinish(null);
                    }
                }
            }

            @Override
            public void onInsertWatermarkRemovalHistoryListenerFailed(String errorMessage) {
                // The failure path dismisses the dialog and shows the error without checking
                // whether the activity is finishing.
                dismissProgressDialog();
                FbbUtils.showShortToast(EditorActivity.this,"Error Removing Watermark : " + errorMessage);
            }
        });

    }

    private void editorRemoveDefaultWatermarkClicked() {
        showRemoveDefaultWatermarkFragment();
    }

    private void showRemoveDefaultWatermarkFragment() {
        removeDefaultWatermarkFragment = RemoveDefaultWatermarkFragment.newInstance(new RemoveDefaultWatermarkFragment.RemoveDefaultWatermarkFragmentListener() {
            @Override
            public void onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType removeDefaultWatermarkType) {

                // Every option needs a connection, so the internet check comes before the switch.
                // Types other than the four listed, such as INVITE_FRIENDS_IN_CONTACTS, do nothing
                // here.
                if(!BasicNetworkType.isConnectedToInternet(getApplicationContext())){
                    FbbUtils.showShortToast(EditorActivity.this,"Failed to connect to internet. Please check your internet connection.");
                }else{
                    switch (removeDefaultWatermarkType){

                        case WATCH_REWARDED_VIDEO:
                            showRewardedVideoToRemoveDefaultWatermark();
                            break;

                        case BUY_PREMIUM_FOR_ONE_MONTH:
                        case BUY_PREMIUM_FOR_ONE_YEAR:
                        case BUY_PREMIUM_FOR_LIFE_TIME:
                            // All three premium durations go through the same billing flow. Only
                            // the SKU and the payload differ, both taken from the type.
                            showBuyPremiumViaGoogleInAppBilling(removeDefaultWatermarkType);
                            break;

                    }
                }

            }

            @Override
            public void onRefreshIabAndOptionsClicked() {
                if(!BasicNetworkType.isConnectedToInternet(getApplicationContext())){
                    FbbUtils.showShortToast(EditorActivity.this,"Failed to connect to internet. Please check your internet connection.");
                }else{
                    // Refresh finds purchases that were bought but not yet consumed and completes
                    // them, see checkForPendingConsumablesInGoogleInAppBilling.
                    checkForPendingConsumablesInGoogleInAppBilling();
                }
            }

            @Override
            public void onRemoveDefaultWatermarkCancelled() {

            }
        });
        removeDefaultWatermarkFragment.show(getSupportFragmentManager(),"fragment_remove_watermark");
    }

    private void showInviteFriendsInContactsToRemoveDefaultWatermark() {
        InviteFriendsToRemoveDefaultWatermarkFragment inviteFriendsToRemoveDefaultWatermarkFragment = InviteFriendsToRemoveDefaultWatermarkFragment.newInstance(new InviteFriendsToRemoveDefaultWatermarkFragment.InviteFriendsToRemoveDefaultWatermarkFragmentListener() {
            @Override
            public void onFriendsInvitedSuccessfully(JSONObject jsonObject) {
                log("onFriendsInvitedSuccessfully : " + jsonObject);
                // The invitation result JSON, as text, becomes the remarks stored with the
                // removal.
                onWatermarkRemovalSuccessfullyInClient(RemoveDefaultWatermarkType.INVITE_FRIENDS_IN_CONTACTS,jsonObject.toString());
            }

            @Override
            public void onFriendsInvitationCancelled() {
                log("onFriendsInvitationCancelled");
            }
        });
        inviteFriendsToRemoveDefaultWatermarkFragment.show(getSupportFragmentManager(), "fragment_invite_friends_to_remove_default_watermark");
    }

    private void showRewardedVideoToRemoveDefaultWatermark(){
        log("showRewardedVideoToRemoveDefaultWatermark is not implemented for now");
    }

    private void showRewardedVideoToRemoveDefaultWatermark_Old() {
    }

    private void handleExportAsMp4VideoDone(File mp4VideoFile, Size sizeOfImage) {

        log("handleExportAsMp4VideoDone : " + mp4VideoFile.getAbsolutePath() + "| Size : " + sizeOfImage);

        dismissProgressDialog();
        // The video is stored synchronously with a null bitmap and true, while the GIF path passes
        // its last frame and false. An ExportedEditorImage means success, and any other object is
        // shown in the failure toast.
        Object result = ExportedEditorImagesManager.getInstance(getApplicationContext()).exportEditorInstanceSync(mp4VideoFile,null,true,sizeOfImage);
        if(!isFinishing()){
            if(result instanceof ExportedEditorImage){
                    // Work-in-progress is cleared with the stored image, and the activity finishes
                    // with RESULT_OK carrying that image's id.
                    editor.setWorkInProgress(false,(ExportedEditorImage)result);
                    setResultAndFinish((ExportedEditorImage) result);
            }else{
                FbbUtils.showShortToast(getApplicationContext(),"Failed to save mp4 file : " + result);
            }
        }

    }

    private void handleExportAsGifImageDone(File gifImageFile, Bitmap lastGifFrameBitmap,Size sizeOfImage) {

        log("handleExportAsGifImageDone (" + lastGifFrameBitmap + ") : " + gifImageFile.getAbsolutePath() + "| Size : " + sizeOfImage);

        dismissProgressDialog();
        ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(getApplicationContext());
        // The last GIF frame is passed along with the file, and success and failure are handled
        // the same way as for MP4.
        Object result = exportedEditorImagesManager.exportEditorInstanceSync(gifImageFile, lastGifFrameBitmap, false, sizeOfImage);
        if(!isFinishing()){
            if(result instanceof ExportedEditorImage){
                editor.setWorkInProgress(false,(ExportedEditorImage)result);

                setResultAndFinish((ExportedEditorImage) result);
            }else{
                FbbUtils.showShortToast(getApplicationContext(),"Failed to save gif file : " + result);
            }
        }

    }

    private void handleExportAsGifImageFailed(String errorMessage) {
        log("handleExportAsGifImageFailed : "  + errorMessage );

        dismissProgressDialog();
        // A failed GIF export only dismisses the dialog and shows the message, so the user stays
        // in the editor.
        FbbUtils.showShortToast(getApplicationContext(),"Failed to export to gif : " + errorMessage);
    }



    private void editorExportAsGifButtonClicked() {
        // Both animated exports go through doRenderAnimation. true renders a GIF and false an MP4,
        // and the result arrives through onExportAsGifImageDone, onExportAsMp4VideoDone or
        // onExportAsGifImageFailed.
        editor.doRenderAnimation(true);
    }

    private void editorExportAsMp4ButtonClicked() {
        editor.doRenderAnimation(false);
    }

    private void editorExportAsDraftButtonClicked() {
        // The editor's isSavingDraftInProgress flag makes repeated taps do nothing while a save is
        // running.
        if(!editor.isSavingDraftInProgress){
            showProgressDialog("Saving Draft","Please wait...");

            // The Handler is created on the main thread, so saveAsDraft runs on it too. The 100 ms
            // delay lets the progress dialog appear before that work starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean status = false;
                    try {
                        status = editor.saveAsDraft();
                        log("editor saving status : " + status);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });

                        if(status){
                            FbbUtils.showShortToast(getApplicationContext(),"Saved current editor configuration as template successfully");
                        }else{
                            FbbUtils.showShortToast(getApplicationContext(),"Failed to save as template");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // If saveAsDraft itself threw, status is still false and the failure toast
                        // is shown. If a later step threw, the success toast is shown, and the
                        // dialog is dismissed either way.
                        final boolean finalStatus = status;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(finalStatus){
                                    FbbUtils.showShortToast(getApplicationContext(),"Saved current editor configuration as template successfully");
                                } else{
                                    FbbUtils.showShortToast(getApplicationContext(),"Failed to save as template");
                                }

                                dismissProgressDialog();
                            }
                        });
                    }
                }
            },100);

        }
    }

    private void editorExportAsTemplateButtonClicked() {
        try {
            // The configuration and a bitmap of the canvas are both taken before the dialog opens,
            // so later edits do not change what gets uploaded. Only a JSONException is caught.
            JSONObject template = editor.toTemplate();
            Bitmap bitmap = editor.exportAsBitmap();
            showExportAsTemplateDialog(template,bitmap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void showExportAsTemplateDialog(final JSONObject configuration, final Bitmap bitmap) {
        ExportAsTemplateFragment fragment = ExportAsTemplateFragment.newInstance(bitmap, new ExportAsTemplateFragment.ExportAsTemplateFragmentListener() {
            @Override
            public void onExportAsTemplateUploadClicked(TemplateCategory templateCategory, String templateDisplayName, Bitmap bitmap) {

                log("onExportAsTemplateUploadClicked " + templateCategory + " ,, " + templateDisplayName + " ,, " + bitmap);

                // The display name needs more than 3 characters: "abc" is rejected and "abcd" is
                // uploaded.
                if(!TextUtils.isEmpty(templateDisplayName) && templateDisplayName.length() > 3){
                    doUploadTemplate(templateCategory,configuration,templateDisplayName,bitmap);
                }else{
                    FbbUtils.showShortToast(getApplicationContext(),"display name must be more than 3 letters");
                }

            }

            @Override
            public void onExportAsTemplateCancelled() {
                log("onExportAsTemplateCancelled ");
            }
        });
        fragment.show(getSupportFragmentManager(),"fragment_export_as_template");
    }

    private void doUploadTemplate(final TemplateCategory templateCategory, final JSONObject templateConfiguration, final String templateDisplayName, final Bitmap originalBitmap) {

        String progressMessage = "Uploading Template";
        // The progress dialog stays up until the request ends. Success finishes the activity,
        // while an error keeps the user in the editor.
        showProgressDialog("Contacting Server",progressMessage);

        FbbApi.executeMultipartApiRequest(new FbbApi.SimpleMultipartApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestProgress(int progress) {
                log("onApiRequestProgress : " + progress);
            }

            @Override
            public void onApiRequestDone(JSONObject result) {
                log("onApiRequestDone : " + result);
                dismissProgressDialog();
                FbbUtils.showShortToast(getApplicationContext(),"Template uploaded successfully");
                setResultAndFinish(null);
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                log("onApiRequestError : " + errorMessage);
                dismissProgressDialog();
                FbbUtils.showShortToast(getApplicationContext(),errorMessage);
            }

            @Override
            public void onApiRequestAlways(String responseJson) {
                log("onApiRequestAlways : " + responseJson);
            }

            @Override
            public RequestBody getApiRequestPayloadBody() {

                // The thumbnail is resized to the PX_384 size and compressed to JPEG at quality 80
                // into memory. A compression exception leaves the byte array empty but still sends
                // the form.
                Bitmap bitmap = FileIconLoader.resizeBitmapToPreferredSize(originalBitmap, FileIconLoader.THUMBNAIL_SIZE.PX_384);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int jpegQuality = 80;
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bos);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A multipart form with the category id, the configuration JSON as text, the
                // display name, the thumbnail's size and orientation, the device identifiers from
                // UserRegistrationManager and the JPEG bytes as "file".
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("templateCategoryId", String.valueOf(templateCategory.getId()))
                        .addFormDataPart("templateConfiguration",templateConfiguration.toString())
                        .addFormDataPart("templateDisplayName",templateDisplayName)
                        .addFormDataPart("thumbnailImageWidth",bitmap.getWidth()+"")
                        .addFormDataPart("thumbnailImageHeight",bitmap.getHeight()+"")
                        .addFormDataPart("thumbnailImageOrientation",bitmap.getWidth() > bitmap.getHeight() ? "landscape" : "portrait")
                        .addFormDataPart("deviceUniqueId",UserRegistrationManager.getInstance(getApplicationContext()).getDeviceUniqueId())
                        .addFormDataPart("deviceSecret",UserRegistrationManager.getInstance(getApplicationContext()).getDeviceSecret())
                        .addFormDataPart("deviceRegistrationCode",UserRegistrationManager.getInstance(getApplicationContext()).getUserId()+"")
                        .addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), bos.toByteArray()))
                        .build();

                log(" == templateConfiguration === " + templateConfiguration.toString());

                return requestBody;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                log("getApiRequestEndPoint : " + FbbApi.ApiEndpoints.UPLOAD_TEMPLATE.toString());
                // Every template upload goes to the UPLOAD_TEMPLATE endpoint.
                return FbbApi.ApiEndpoints.UPLOAD_TEMPLATE;
            }
        });

    }

    private void editorExportToDiskButtonClicked(boolean asHdImage) {
        showProgressDialog("Creating Image","Please wait...");
        // The export runs asynchronously. The progress dialog stays up until one of the two
        // callbacks ends it.
        ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(this);
        exportedEditorImagesManager.exportEditorInstanceAsync(editor, new ExportedEditorImagesManager.ExportEditorInstanceListener() {
            @Override
            public void onEditorInstanceExportSuccessful(ExportedEditorImage exportedEditorImage) {
                log("onEditorInstanceExportSuccessful : " + exportedEditorImage);
                // If the activity is already finishing, the dialog is dismissed and the result is
                // not handled.
                if(isFinishing()){
                    dismissProgressDialog();
                }else {
                    // Work-in-progress is cleared with the new image before it is saved as an
                    // editable item. Exceptions from that save are printed, and the activity still
                    // finishes with the image as its result.
                    editor.setWorkInProgress(false,exportedEditorImage);

                    try {
                        editor.saveAsEditableExportedEditorImage(exportedEditorImage);
                        log("saved as editable template of my work @ " + editor.getDraftDirectory());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dismissProgressDialog();
                    setResultAndFinish(exportedEditorImage);

                }
            }

            @Override
            public void onEditorInstanceExportFailed(String errorMessage) {
                dismissProgressDialog();
                // Failure keeps the editor open. The message is shown only while the activity is
                // not finishing.
                if(!isFinishing()){
                    FbbUtils.showShortToast(EditorActivity.this.getApplicationContext(),errorMessage);
                }
            }
        });
    }

    private void setResultAndFinish(ExportedEditorImage exportedEditorImage){
        // A non-null image returns RESULT_OK with its id under "EXPORTED_EDITOR_IMAGE_ID". Null,
        // used for exits and template uploads, returns RESULT_CANCELED.
        if(exportedEditorImage != null){
            Intent resultIntent = new Intent();
            resultIntent.putExtra("EXPORTED_EDITOR_IMAGE_ID",exportedEditorImage.getId());
            setResult(RESULT_OK,resultIntent);
        }else{
            setResult(RESULT_CANCELED);
        }

        finish();
        // Passing zero for both animations makes the activity close without a transition, matching
        // the no-animation flag that each start intent below sets.
        overridePendingTransition(0,0);
    }

    //Some Intent Methods Used to create this activity

    protected static Intent getIntentToStart(Context context) {
        Intent intent = new Intent(context,EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    protected static Intent getIntentToStart(Context context, Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType editorLayoutType, QuoteCategory quoteCategoryToShow) {
        Intent intent = new Intent(context,EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra(Editor.EditorSizeType.class.getName(),editorSizeType.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(),editorLayoutType.toString());
        // quoteCategoryToShow must not be null, because its id is read here. initializeEditor
        // opens the quote picker only for ids above 0.
        intent.putExtra(QuoteCategory.class.getName(),quoteCategoryToShow.getId());
        return intent;
    }

    protected static Intent getIntentToStart(final Context context, Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType editorLayoutType, ClipArtCategory clipArtCategoryToDownload) {
        Intent intent = new Intent(context,EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra(Editor.EditorSizeType.class.getName(),editorSizeType.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(),editorLayoutType.toString());
        // The clip art category id is read back in initializeEditor, which opens the clip art
        // picker for ids above 0 unless a quote category extra is also present.
        intent.putExtra(ClipArtCategory.class.getName(),clipArtCategoryToDownload.getId());
        return intent;

    }

    public static Intent getIntentToStart(final Context context, EditorLayoutPreset editorLayoutPreset, StickerPack stickerPack) {
        Intent intent = new Intent(context,EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra(EditorLayoutPreset.class.getName(),editorLayoutPreset.name());
        // With no size or layout extras, initializeEditor keeps PORTRAIT with layout P and uses
        // only this preset and pack id.
        intent.putExtra(StickerPack.class.getName(),stickerPack.getId());
        return intent;

    }

    public static Intent getIntentToStart(final Context context, EditorLayoutPreset editorLayoutPreset, StickerPack stickerPack, Sticker sticker) {
        Intent intent = new Intent(context,EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The sticker's item id is stored twice. Under the Sticker class name it becomes
        // stickerItemIdToEdit, and under EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE it makes
        // onCreate load that item's saved configuration.
        intent.putExtra(StickerPack.class.getName(),stickerPack.getId());
        intent.putExtra(Sticker.class.getName(),sticker.getItemId());
        intent.putExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE,sticker.getItemId());

        return intent;
    }

    public static Intent getIntentToStart(final Context context, EditorLayoutPreset editorLayoutPreset, String imagePath, StickerPack stickerPack) {
        Intent intent = new Intent(context,EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra(EditorLayoutPreset.class.getName(),editorLayoutPreset.name());
        intent.putExtra(StickerPack.class.getName(),stickerPack.getId());
        // initializeEditor adds this path as an image layer 1500 ms after the editor is built, but
        // only when the file exists and no configuration was loaded.
        intent.putExtra("IMAGE_LAYER_TO_ADD_FILE_PATH",imagePath);
        return intent;

    }

    protected static Intent getIntentToStart(Context context, Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType editorLayoutType) {
        Intent intent = new Intent(context,EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra(Editor.EditorSizeType.class.getName(),editorSizeType.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(),editorLayoutType.toString());
        return intent;
    }

    public static final String TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT = "TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT";
    public static final String TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE = "TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE";
    protected static Intent getIntentToStart(Context context, Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType editorLayoutType, String textContent,boolean shallTransliterate) {
        Intent intent = new Intent(context,EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra(Editor.EditorSizeType.class.getName(),editorSizeType.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(),editorLayoutType.toString());
        intent.putExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT,textContent);
        intent.putExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE,shallTransliterate);
        return intent;
    }

    protected static Intent getIntentToStart(final Context context, String imagePath) {
        Intent intent = new Intent(context,EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // The CUSTOM size type makes initializeEditor load this file as the base bitmap, or fall
        // back to PORTRAIT if it cannot be loaded.
        intent.putExtra(Editor.EditorSizeType.class.getName(),Editor.EditorSizeType.CUSTOM.toString());
        intent.putExtra("BASE_IMAGE_FILE_PATH",imagePath);
        return intent;
    }

    protected static Intent getIntentToStart(final Context context, final ExportedEditorImage exportedEditorImageToUse) {
        Intent intent = new Intent(context,EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // The id selects a folder under the exported-images directory, whose config.dat onCreate
        // loads into the editor.
        intent.putExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE,exportedEditorImageToUse.getId());
        return intent;
    }

    protected static Intent getIntentToStart(final Context context, final long draftTemplateIdToUse) {
        Intent intent = new Intent(context,EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // The id selects a folder under the draft-works directory, whose config.dat onCreate loads
        // into the editor.
        intent.putExtra(DRAFT_TEMPLATE_ID_TO_USE,draftTemplateIdToUse);
        return intent;
    }

    protected static Intent getIntentToStart(final Context context, Template template) {
        Intent intent = new Intent(context,EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // All three template extras are needed together. initializeEditor checks the category id
        // and file name, and uses the instant flag to pick the category list.
        intent.putExtra("TEMPLATE_CATEGORY_ID", template.getTemplateCategory().getId());
        intent.putExtra("TEMPLATE_FILENAME", template.getFilename());
        intent.putExtra("TEMPLATE_IS_INSTANT", template.getTemplateCategory().isInstantTemplate());

        return intent;
    }

    public static final String DO_FACEBOOK_LOGIN_ON_CREATE = "DO_FACEBOOK_LOGIN_ON_CREATE";
    protected static Intent getIntentToStartForFacebookLogin(Context context) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Starts a PORTRAIT editor with layout P carrying the login-on-create flag. After a
        // watermark removal, that flag makes the activity finish.
        intent.putExtra(DO_FACEBOOK_LOGIN_ON_CREATE, true);
        intent.putExtra(Editor.EditorSizeType.class.getName(),Editor.EditorSizeType.PORTRAIT.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(),Editor.EditorLayoutType.P.toString());
        return intent;
    }

    @Override
    public void onClick(Layer layer) {
        // A tap toggles selection: tapping the selected layer clears it, and tapping any other
        // layer selects it. doSelectNewlyAddedLayer relies on this toggle to select a layer that
        // was just added.
        if(editor.getSelectedLayer() != null && editor.getSelectedLayer().equals(layer)){
            editor.clearSelectedLayer();
        }else {
            editor.setSelectedLayer(layer);
        }
    }

    @Override
    public void onDoubleTap(Layer layer) {
        log("onDoubleTap : " + layer);
        // The first matching instanceof wins. If one of these layer classes extends another, its
        // earlier branch decides, and the empty branches give those types no double-tap action.
        if(layer instanceof PencilSketchLayer){
            showEditPencilSketchUi((PencilSketchLayer)layer);
        }else if(layer instanceof CharacterLayer){
        }else if(layer instanceof TextLayer){
            showEditTextViewUi((TextLayer)layer);
        }else if(layer instanceof DefaultWatermarkLayer){
        }else if(layer instanceof WatermarkLayer){
        }else if(layer instanceof TaggedImageLayer){
        }else if(layer instanceof ClipArtLayer){
        }else if(layer instanceof BackgroundFrameLayer){
        }else if(layer instanceof ImageLayer){
            // ImageLayer is checked last. A double tap opens the image picker with this layer, so
            // the chosen file goes through cropping and replaces the layer's image.
            showSelectImageDialog((ImageLayer)layer);
        }
    }

    @Override
    public void onDeleteButtonClicked(Layer layer) {
        log("onDeleteButtonClicked : " + layer);
        // The default watermark cannot be deleted here, so only a toast is shown. Every other
        // layer is deleted only after confirmation.
        if(layer instanceof DefaultWatermarkLayer){
            FbbUtils.showShortToast(this,"Can't delete this watermark. Thanks");
        } else{
            showConfirmDeleteLayerDialog(layer);
        }
    }

    @Override
    public void onAnimationSettingsButtonClicked(Layer layer) {
        log("onAnimationSettingsButtonClicked : " + layer);
        showAnimationSettingsOfLayerDialog(layer);
    }



    @Override
    public void onDuplicateButtonClicked(Layer layer) {
        log("onDuplicateButtonClicked : " + layer);

        try{
            // duplicateLayer may return null, in which case nothing is added. Any exception shows
            // a failure toast, and the original layer is left untouched.
            Layer layerToAdd = editor.duplicateLayer(layer);
            if(layerToAdd != null){
                editor.addLayer(layerToAdd);
                doSelectNewlyAddedLayer(layerToAdd);
            }
        }catch (Exception e){
            FbbUtils.showShortToast(getApplicationContext(),"Failed to duplicate layer");
            e.printStackTrace();
        }
    }


    private void doSelectNewlyAddedLayer(final Layer layer) {
        doSelectNewlyAddedLayer(layer,null);
    }

    private void doSelectNewlyAddedLayer(final Layer layer,final Runnable callbackToSelection) {
        try{
            // BackgroundFrameLayer gets no added animation. Failures of the animation are caught,
            // so the layer is still selected.
            if(!(layer instanceof BackgroundFrameLayer)){
                layer.showOnAddedAnimation();
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        // Selection is delayed 50 ms and done through onClick, which selects the new layer because
        // it cannot be selected yet. The optional callback, such as the image resize after
        // cropping, runs only after that selection.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    onClick(layer);
                    if(callbackToSelection != null){
                        runOnUiThread(callbackToSelection);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


            }
        },50);
    }

    protected void showConfirmDeleteLayerDialog(final Layer layer)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog title uses the layer's friendly name, for example "Delete " followed by that
        // name and "?".
        String friendlyLayerName = layer.getFriendlyName();
        builder.setTitle("Delete " + friendlyLayerName + "?");
        builder.setMessage("Do you want to delete selected layer?");

        builder.setPositiveButton("Delete", new  DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Selection is cleared first when the layer being deleted is the selected one. The
                // layer is then removed from the editor and destroyed, in that order.
                if(editor.getSelectedLayer().equals(layer)){
                    editor.clearSelectedLayer();
                }
                editor.removeLayer(layer);
                layer.destroy();
            }
        });

        builder.setNegativeButton("Cancel", new  DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.show();
    }

    protected void showAnimationSettingsOfLayerDialog(final Layer layer)
    {
        log("showAnimationSettingsOfLayerDialog : " + layer);

        ShowAvailableGifAnimationsFragment fragment = ShowAvailableGifAnimationsFragment.newInstance(layer, new ShowAvailableGifAnimationsFragment.ShowAvailableGifAnimationsFragmentListener() {
            @Override
            public void onShowAvailableGifAnimationsFragmentDone(LayerAnimation layerAnimation) {
                log("onShowAvailableGifAnimationsFragmentDone : " + layer);

                try {
                    if(layerAnimation != null)
                    {


                        log("Will need to add easing function & speed here in the constructor : " + layerAnimation);

                        // A new animation of the same class is created through its constructor
                        // that takes a Layer, then given the chosen animation's interpolator,
                        // speed and text pattern settings. An animation class without that
                        // constructor throws, and the catch below leaves the layer's animation
                        // unchanged.
                        LayerAnimation layerAnimationNew = layerAnimation.getClass().getConstructor(Layer.class).newInstance(layer);
                        layerAnimationNew.setInterpolator(layerAnimation.getInterpolator());
                        layerAnimationNew.setSpeed(layerAnimation.getSpeed());

                        layerAnimationNew.setTextPattenAnimationSettings(layerAnimation.getTextPattenAnimationSettings());

                        // Choosing one layer's animation switches the editor to a
                        // CustomEditorAnimationPreset when no preset is set or the current preset
                        // is another kind.
                        if(editor.getSelectedEditorAnimationPreset() == null){
                            editor.setSelectedEditorAnimationPresetToCustom();
                        }else if(!(editor.getSelectedEditorAnimationPreset() instanceof CustomEditorAnimationPreset)){
                            editor.setSelectedEditorAnimationPresetToCustom();
                        }

                        if(layer instanceof TextLayer){
                            log("layerAnimation.getTextPattenAnimationSettings() : " + layerAnimation.getTextPattenAnimationSettings());
                            // For text layers, pattern animation is turned on with the chosen
                            // settings when they exist, and turned off when they are null.
                            if(layerAnimation.getTextPattenAnimationSettings() != null){
                                ((TextLayer)layer).setTextPatternAnimationEnabled(true);
                                ((TextLayer)layer).setTextPatternAnimationSettings(layerAnimation.getTextPattenAnimationSettings());
                            }else{
                                ((TextLayer)layer).setTextPatternAnimationEnabled(false);
                            }
                        }

                        layer.setSelectedAnimation(layerAnimationNew);

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        fragment.show(getSupportFragmentManager(),"fragment_show_available_gif_animations");

    }

    private void showUseAddLayerButtonTutorialIfRequired() {

        // The tutorial runs only before its preference flag is set and while no overlay exists. If
        // the add-layer view is not found, nothing is shown and the flag stays unset, so the
        // tutorial is tried again on the next launch.
        if(!FbbUtils.getBooleanFromSharedPreferences(this,IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY,false)){

            if(showcaseViewForUseAddLayerButtonTutorial == null){

                View viewToFocus = findViewById(R.id.llAddNewLayer);
                if(viewToFocus != null)
                {
                    ViewTarget target = new ViewTarget(viewToFocus);
                    showcaseViewForUseAddLayerButtonTutorial =  new ShowcaseView.Builder(this).setTarget(target).blockAllTouches()
                            .setContentTitle(getResources().getString(R.string.useAddLayerButtonTutorialTitle))
                            .setContentText(getResources().getString(R.string.useAddLayerButtonTutorialDescription))
                            .setStyle(R.style.CustomShowcaseTheme)
                            .setShowcaseEventListener(new OnShowcaseEventListener() {
                                @Override
                                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                                    log("onShowcaseViewHide");
                                }

                                @Override
                                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                                    // Hiding the overlay saves the flag, clears the field and
                                    // chains straight into the editor-buttons tutorial.
                                    FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY, true);
                                    log("onShowcaseViewDidHide");
                                    showcaseViewForUseAddLayerButtonTutorial = null;
                                    showUseEditorButtonsTutorial();
                                }

                                @Override
                                public void onShowcaseViewShow(ShowcaseView showcaseView) {
                                    log("onShowcaseViewShow");
                                }

                                @Override
                                public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
                                }
                            }).build();

                    // The overlay's button is 120×40 dp with 20 dp margins, centered in the parent
                    // and aligned to its right edge.
                    RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(this,120), FbbUtils.convertDpToPixels(this,40));
                    lps.addRule(RelativeLayout.CENTER_IN_PARENT);
                    lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    int margin = FbbUtils.convertDpToPixels(this,20);
                    lps.setMargins(margin, margin, margin, margin);
                    showcaseViewForUseAddLayerButtonTutorial.setButtonPosition(lps);

                    showcaseViewForUseAddLayerButtonTutorial.forceTextPosition(1);
                }
            }
        }
    }

    private void showUseEditorButtonsTutorial() {
        if(showcaseViewForUseEditorButtonsTutorial == null){
            // The target is the export-to-disk button, found by id in this activity. This tutorial
            // saves no preference flag of its own; the first tutorial's flag stops this chain from
            // starting again.
            ViewTarget target = new ViewTarget(R.id.llExportToDisk,this);
            showcaseViewForUseEditorButtonsTutorial =  new ShowcaseView.Builder(this).setTarget(target).blockAllTouches()
                    .setContentTitle(getResources().getString(R.string.useEditorButtonsTutorialTitle))
                    .setContentText(getResources().getString(R.string.useEditorButtonsTutorialDescription))
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            log("onShowcaseViewHide");
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            log("onShowcaseViewDidHide");
                            showcaseViewForUseEditorButtonsTutorial = null;
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                            log("onShowcaseViewShow");
                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
                        }
                    }).build();

            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(this,120), FbbUtils.convertDpToPixels(this,40));
            lps.addRule(RelativeLayout.CENTER_IN_PARENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int margin = FbbUtils.convertDpToPixels(this,20);
            lps.setMargins(margin, margin, margin, margin);
            showcaseViewForUseEditorButtonsTutorial.setButtonPosition(lps);

            showcaseViewForUseEditorButtonsTutorial.forceTextPosition(1);
        }
    }

    private void syncConsumedPurchasedItemIfNecessary() {
        // A purchase stored by consumePurchasedItemIfNecessary is recorded again here on the next
        // onCreate. The "isSyncedLater" flag is added to the JSON sent as remarks.
        JSONObject unSyncedPurchaseDetails = UserRegistrationManager.getInstance(this).getCurrentConsumedItemToProcess();
        if(unSyncedPurchaseDetails != null){

            log("unSyncedPurchaseDetails : " + unSyncedPurchaseDetails);

            RemoveDefaultWatermarkType removeDefaultWatermarkType = null;
            try {
                // The developer payload holds the type name that launchPurchaseFlowForItem passed
                // in. A missing payload throws, the type stays null, and nothing is sent.
                removeDefaultWatermarkType = RemoveDefaultWatermarkType.from(unSyncedPurchaseDetails.getString("developerPayload"));
                unSyncedPurchaseDetails.put("isSyncedLater",true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(removeDefaultWatermarkType != null){
                onWatermarkRemovalSuccessfullyInClient(removeDefaultWatermarkType,unSyncedPurchaseDetails.toString());
            }

        }

    }

    IabHelper iabHelper;
    IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener;
    /**
     * Request code for the purchase flow. onActivityResult hands the result to iabHelper, which
     * matches it against this code.
     */
    private final int REQUEST_CODE_FOR_PURCHASE_FLOW = 50505;

    private void checkForPendingConsumablesInGoogleInAppBilling() {

        log("checkForPendingConsumablesInGoogleInAppBilling : ");
        // The dialog covers billing setup and the inventory query. The query callback and the
        // setup error both dismiss it.
        showProgressDialog("Refreshing Purchases And Options","This might take a minute");

        setupIabHelper(new SetupIabHelperListener() {
            @Override
            public void onIabSetupSuccessful() {
                iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        dismissProgressDialog();
                        if (result.isFailure()) {
                            // Handle failure
                            log("onQueryInventoryFinished result is failure " + result);
                        } else {
                            Purchase pendingPurchaseToConsume = null;
                            // Checked in the order month, year, lifetime. Only the first owned SKU
                            // is consumed per refresh, so owning two needs two refreshes.
                            if(inventory.hasPurchase(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_MONTH.getSku())){
                                pendingPurchaseToConsume = inventory.getPurchase(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_MONTH.getSku());
                            }else if(inventory.hasPurchase(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_YEAR.getSku())){
                                pendingPurchaseToConsume = inventory.getPurchase(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_YEAR.getSku());
                            }else if(inventory.hasPurchase(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME.getSku())){
                                pendingPurchaseToConsume = inventory.getPurchase(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME.getSku());
                            }


                            if(pendingPurchaseToConsume == null){
                                FbbUtils.showShortToast(getApplicationContext(),"No Updates And Options Found");
                            }else{
                                // The options dialog is closed before consuming, so the progress
                                // dialog and the result toast are not hidden behind it.
                                if(removeDefaultWatermarkFragment != null && removeDefaultWatermarkFragment.isVisible()){
                                    removeDefaultWatermarkFragment.dismiss();
                                }

                                consumePurchasedItemIfNecessary(pendingPurchaseToConsume);
                            }
                        }
                    }
                });
            }

            @Override
            public void onIabSetupError(String errorMessage) {
                FbbUtils.showShortToast(getApplicationContext(),"onIabSetupError : " + errorMessage);
                dismissProgressDialog();
            }
        });
    }

    private void showBuyPremiumViaGoogleInAppBilling(final RemoveDefaultWatermarkType removeDefaultWatermarkType) {

        log("showBuyPremiumViaGoogleInAppBilling : " + removeDefaultWatermarkType);

        setupIabHelper(new SetupIabHelperListener() {
            @Override
            public void onIabSetupSuccessful() {
                // The purchase flow starts on the UI thread and only while the activity is not
                // finishing. Any launch exception is shown as a toast.
                if(!isFinishing()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                launchPurchaseFlowForItem(removeDefaultWatermarkType);
                            }catch (Exception e){
                                e.printStackTrace();
                                FbbUtils.showShortToast(getApplicationContext(),"Failed to launch purchase flow : " + e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onIabSetupError(String errorMessage) {
                FbbUtils.showShortToast(getApplicationContext(),"onIabSetupError : " + errorMessage);
            }
        });

    }

    private void setupIabHelper(final SetupIabHelperListener listener) {
        // Each call creates a new helper and purchase listener and replaces the fields.
        // onActivityResult and onDestroy use whichever helper was created last.
        iabHelper = new IabHelper(this, FbbApplication.getBase64EncodedPublicKey());
        onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                log("onIabPurchaseFinished result : " + result);
                log("onIabPurchaseFinished info : " + info);
                // A successful purchase is consumed right away, which also records the watermark
                // removal.
                if (result.isFailure()) {
                    FbbUtils.showShortToast(getApplicationContext(),"Purchase Failure : " + result.getMessage());
                } else {
                    //Consume and assign Premium Access.
                    consumePurchasedItemIfNecessary(info);
                }
            }
        };
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // The caller's listener receives exactly one of the two outcomes for each setup.
                if (!result.isSuccess()) {
                    // There was a problem setting up billing.
                    log("In-app Billing setup failed: " + result);
                    listener.onIabSetupError("In-app Billing setup failed: " + result);

                } else {
                    // IAB is fully set up.
                    log("In-app Billing is set up OK");
                    listener.onIabSetupSuccessful();
                }
            }
        });
    }

    private void launchPurchaseFlowForItem(RemoveDefaultWatermarkType removeDefaultWatermarkType){
        // A device whose watermark is already hidden is not sent to the purchase screen. The
        // type's name is passed as the developer payload, which consumePurchasedItemIfNecessary
        // and syncConsumedPurchasedItemIfNecessary turn back into a type with
        // RemoveDefaultWatermarkType.from.
        if(UserRegistrationManager.getInstance(getApplicationContext()).isWatermarkHiddenForDevice()){
            FbbUtils.showShortToast(getApplicationContext(),"Logo Already Removed");
        }else{
            iabHelper.launchPurchaseFlow(this,removeDefaultWatermarkType.getSku() ,REQUEST_CODE_FOR_PURCHASE_FLOW , onIabPurchaseFinishedListener, removeDefaultWatermarkType.toString());
        }
    }

    private void consumePurchasedItemIfNecessary(final Purchase purchase) {

        log("consumePurchasedItemIfNecessary : " + purchase.getSku() + "," + purchase.getDeveloperPayload());

        showProgressDialog("Completing Purchase","Please Wait. This might take a minute");

        // The removal type comes from the purchase payload, not from the SKU.
        final RemoveDefaultWatermarkType removeDefaultWatermarkType = RemoveDefaultWatermarkType.from(purchase.getDeveloperPayload());
        log("removeDefaultWatermarkType : " + removeDefaultWatermarkType);

        final UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(getApplicationContext());

        iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                log("onConsumeFinished : purchase " + purchase);
                log("onConsumeFinished : result " + result);

                if(result.isSuccess()){
                    log("consumption is successful");
                    // The consumed purchase is stored before the removal is recorded, so
                    // syncConsumedPurchasedItemIfNecessary can retry it on the next onCreate.
                    userRegistrationManager.setCurrentConsumedItemToProcess(purchase);

                    //Update client on UI Thread

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onWatermarkRemovalSuccessfullyInClient(removeDefaultWatermarkType,purchase.getOriginalJson());
                        }
                    });
                }else{
                    // A failed consumption only shows a toast. The progress dialog shown above is
                    // dismissed only on the success path, inside
                    // onWatermarkRemovalSuccessfullyInClient.
                    FbbUtils.showShortToast(getApplicationContext(),"Failed To Consume the purchase : " + result.getMessage());
                }

            }
        });



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the first chance at each result. The base class handles it when
        // there is no helper or the helper does not claim the request code.
        if (iabHelper == null){
            super.onActivityResult(requestCode, resultCode, data);
        }
        else if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if(mRewardedVideoAd != null){
            mRewardedVideoAd.destroy(this);
        }

        super.onDestroy();
        // The billing helper is disposed after super.onDestroy and the field is cleared, so later
        // code finds no helper.
        if (iabHelper != null){
            iabHelper.dispose();
            iabHelper = null;}
    }

    /**
     * Reports the result of setupIabHelper. One of its two methods is called after each setup, and
     * each caller supplies what to do once billing is ready.
     */
    public interface SetupIabHelperListener{
        void onIabSetupSuccessful();
        void onIabSetupError(String errorMessage);
    }

    private RewardedVideoAd mRewardedVideoAd;

}
