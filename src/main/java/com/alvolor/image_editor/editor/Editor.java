package com.alvolor.image_editor.editor;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.alvolor.boilerplate.widgets.zoomablelayout.ZoomLayout;
import com.alvolor.image_editor.activities.EditorActivity;
import com.alvolor.image_editor.activities.SelectImageFragment;
import com.alvolor.image_editor.adapters.AnimationOrderRecyclerAdapter;
import com.alvolor.image_editor.fragments.SelectOwnDraftsAndTemplatesFragment;
import com.alvolor.image_editor.layer_animations.BitmapForGif;
import com.alvolor.image_editor.layer_animations.CustomEditorAnimationPreset;
import com.alvolor.image_editor.layer_animations.EditorAnimationPreset;
import com.alvolor.image_editor.models.ExportedEditorImage;
import com.alvolor.image_editor.models.Template;
import com.alvolor.image_editor.utils.AESHelper;
import com.alvolor.image_editor.utils.Mp4Maker;
import com.alvolor.image_editor.widgets.colorpicker.AmbilWarnaDialogV2;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.michael.easydialog.EasyDialog;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialogV1;

/**
 * The constructor publishes the newest instance through a static reference and runs all setup at
 * once. rootView must already have a FrameLayout as its first child and FrameLayout.LayoutParams,
 * and the activity must implement Layer.SimpleLayerCallbacks, because setup casts all three.
 */
public class Editor {

    /**
     * Pixels of slack below the maximum height. A canvas shorter than the maxSize height minus
     * this value is centred, and a taller one is pinned to the top. With a maximum height of 1600
     * the switch point is 1250.
     */
    private static final int DIFFERENCE_TO_GRAVITY_CALCULATION = 350;
    /**
     * Holds the most recently constructed editor. setWorkInProgress(true) clears it again.
     */
    private static Editor sharedInstance = null;
    /**
     * These shared-preference keys are read and written by the static accessors further down. Each
     * one stores a single app-wide setting, not a per-editor value.
     */
    public static final String IS_MEME_IMAGES_DISABLED_STR = "IS_MEME_IMAGES_DISABLED_STR";
    public static final String IS_EXPORT_AS_GIF_ENABLED = "IS_EXPORT_AS_GIF_ENABLED";
    public static final String IS_EXPORT_AS_MP4_ENABLED = "IS_EXPORT_AS_MP4_ENABLED";
    public static final String IS_ANIMATION_REPEAT_COUNT_ENABLED = "IS_ANIMATION_REPEAT_COUNT_ENABLED";
    public static final String LAYER_CONTAINER_PADDING_PERCENTAGE_TO_USE = "LAYER_CONTAINER_PADDING_PERCENTAGE_TO_USE";

    public int getParentStickerPackId() {
        return parentStickerPackId;
    }

    public long getStickerItemIdToEdit() {
        return stickerItemIdToEdit;
    }

    /**
     * Returns null before any editor is built and after setWorkInProgress(true) has run.
     */
    public static Editor getSharedInstance() {
        return sharedInstance;
    }


    /**
     * Layout presets that decide which empty image cells addLayoutTypeLayers places. P and L have
     * no case there, so they add nothing.
     */
    public enum EditorLayoutType {
        P,
        P_1X_1X,
        P_1X_1X_1X,
        L,
        L_2X,;


        /**
         * name() is already upper case, so this returns the constant's name unchanged, and the
         * value round-trips through from().
         */
        @Override
        public String toString() {
            String str = "";

            str = this.name().toUpperCase();

            return str;
        }

        /**
         * Maps a stored name back to a constant. A null or unmatched name yields null, which
         * addLayoutTypeLayersIfRequired treats as having no layout cells.
         */
        public static EditorLayoutType from(String name) {
            EditorLayoutType item = null;

            if (name != null) {
                switch (name) {
                    case "P":
                        item = EditorLayoutType.P;
                        break;
                    case "P_1X_1X":
                        item = EditorLayoutType.P_1X_1X;
                        break;
                    case "P_1X_1X_1X":
                        item = EditorLayoutType.P_1X_1X_1X;
                        break;
                    case "L":
                        item = EditorLayoutType.L;
                        break;
                    case "L_2X":
                        item = EditorLayoutType.L_2X;
                        break;
                }
            }

            return item;
        }

        public EditorSizeType getEditorSizeType() {
            EditorSizeType editorSizeType = null;
            switch (this) {
                case P:
                case P_1X_1X:
                case P_1X_1X_1X:
                    editorSizeType = EditorSizeType.PORTRAIT;
                    break;
                default:
                    editorSizeType = EditorSizeType.PORTRAIT;
                    break;
            }
            return editorSizeType;
        }

        /**
         * Loads the asset at editor/layoutTypes/collages/NAME.png. Any failure, including a
         * missing asset, is printed and returns null, so callers must handle a null bitmap.
         */
        public Bitmap getPreviewImage(Context context) {
            Bitmap bitmap = null;

            String assetsFilePath = "editor/layoutTypes/collages/" + this.name() + ".png";

            try {
                InputStream iconInputStream = context.getAssets().open(assetsFilePath);
                bitmap = BitmapFactory.decodeStream(iconInputStream);

            } catch (Exception exp) {
                exp.printStackTrace();
            }

            return bitmap;
        }

        /**
         * Adds the empty image cells for this layout. Cell size is the editor size divided along
         * one axis. The largest element size that fits a cell is computed once from the first
         * layer and reused for the others, and each later cell is offset by one cell size. For a
         * 1080x1080 editor, P_1X_1X_1X gives 1080x360 cells at y 0, 360 and 720.
         */
        public void addLayoutTypeLayers(Editor editor) {

            Size editorSize = editor.getSize();

            switch (this) {
                case P_1X_1X: {

                    Size imageLayerSizeWithPadding = new Size(editorSize.getWidth(), editorSize.getHeight() / 2);

                    ImageLayer imageLayer_Top = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), ((Layer.SimpleLayerCallbacks) editor.parentActivity));
                    Size expectedImageSize = imageLayer_Top.calculateMaxSizeForElementView(imageLayerSizeWithPadding);
                    imageLayer_Top.updateElementViewSize(expectedImageSize);

                    imageLayer_Top.setPosition(new Point(0, 0));

                    ImageLayer imageLayer_Bottom = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), ((Layer.SimpleLayerCallbacks) editor.parentActivity));
                    imageLayer_Bottom.updateElementViewSize(expectedImageSize);
                    // The second cell starts one cell height down. For a 1080x1600 editor that is
                    // y 800, with both cells 1080x800.
                    imageLayer_Bottom.setPosition(new Point(0, imageLayerSizeWithPadding.getHeight()));

                    // Layers are added only after they are sized and placed. addLayer inserts each
                    // one below the default watermark, so the watermark stays on top.
                    editor.addLayer(imageLayer_Top);
                    editor.addLayer(imageLayer_Bottom);

                }
                break;

                case P_1X_1X_1X: {

                    Size imageLayerSizeWithPadding = new Size(editorSize.getWidth(), editorSize.getHeight() / 3);

                    ImageLayer imageLayer_Top = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), ((Layer.SimpleLayerCallbacks) editor.parentActivity));
                    Size expectedImageSize = imageLayer_Top.calculateMaxSizeForElementView(imageLayerSizeWithPadding);
                    imageLayer_Top.updateElementViewSize(expectedImageSize);

                    imageLayer_Top.setPosition(new Point(0, 0));

                    ImageLayer imageLayer_Middle = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), ((Layer.SimpleLayerCallbacks) editor.parentActivity));
                    imageLayer_Middle.updateElementViewSize(expectedImageSize);
                    imageLayer_Middle.setPosition(new Point(0, imageLayerSizeWithPadding.getHeight()));

                    ImageLayer imageLayer_Bottom = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), ((Layer.SimpleLayerCallbacks) editor.parentActivity));
                    imageLayer_Bottom.updateElementViewSize(expectedImageSize);
                    imageLayer_Bottom.setPosition(new Point(0, imageLayerSizeWithPadding.getHeight() * 2));

                    editor.addLayer(imageLayer_Top);
                    editor.addLayer(imageLayer_Middle);
                    editor.addLayer(imageLayer_Bottom);

                }
                break;
                case L_2X: {

                    // Here the split runs across the width. Each cell is half the width at full
                    // height, and the right cell starts at x equal to that half width.
                    Size imageLayerSizeWithPadding = new Size(editorSize.getWidth() / 2, editorSize.getHeight());

                    ImageLayer imageLayer_Left = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), ((Layer.SimpleLayerCallbacks) editor.parentActivity));
                    Size expectedImageSize = imageLayer_Left.calculateMaxSizeForElementView(imageLayerSizeWithPadding);
                    imageLayer_Left.updateElementViewSize(expectedImageSize);

                    imageLayer_Left.setPosition(new Point(0, 0));

                    ImageLayer imageLayer_Right = new ImageLayer(editor, null, getDefaultBitmapForImageLayer(editor), ((Layer.SimpleLayerCallbacks) editor.parentActivity));
                    imageLayer_Right.updateElementViewSize(expectedImageSize);
                    imageLayer_Right.setPosition(new Point(imageLayerSizeWithPadding.getWidth(), 0));

                    editor.addLayer(imageLayer_Left);
                    editor.addLayer(imageLayer_Right);

                }
                break;
            }
        }

        public static Bitmap getDefaultBitmapForImageLayer(Editor editor) {

            Bitmap bitmap = null;

            return bitmap;
        }
    }

    /**
     * Canvas size modes. The two public fields belong to the shared enum constants, so a base
     * image set on CUSTOM is seen by every editor that uses CUSTOM until it is replaced.
     */
    public enum EditorSizeType {
        PORTRAIT,
        LANDSCAPE,
        CUSTOM;

        public String baseImageFilePath;
        public Bitmap baseBitmap;

        @Override
        public String toString() {
            String str = "";

            str = this.name().toUpperCase();

            return str;
        }

        /**
         * Unlike EditorLayoutType.from, there is no null check here, so a null name throws
         * NullPointerException from the string switch. An unknown name returns null.
         */
        public static EditorSizeType from(String name) {
            EditorSizeType item = null;

            switch (name) {
                case "PORTRAIT":
                    item = EditorSizeType.PORTRAIT;
                    break;
                case "LANDSCAPE":
                    item = EditorSizeType.LANDSCAPE;
                    break;
                case "CUSTOM":
                    item = EditorSizeType.CUSTOM;
                    break;
            }

            return item;
        }
    }

    FbbAppCompatActivity parentActivity;
    Context context;
    Template template;
    JSONObject savedInstanceStateConfiguration;

    ZoomLayout rootView;
    EditorSizeType editorSizeType;
    EditorLayoutType editorLayoutType;

    EditorLayoutPreset editorLayoutPreset;
    protected LinearLayout llButtonPanelControls;
    protected View llButtonPanelExportButton;
    protected View llButtonPanelExportAsTemplateButton;
    protected View llButtonPanelRemoveDefaultWatermarkButton;

    FrameLayout buttonPanel, floatingOverlayLayerButtonPanel;
    /**
     * maxSize is the area the canvas may occupy, and size is the canvas actually in use. size
     * starts equal to maxSize and is replaced by updateRootViewSize or by the CUSTOM branch of
     * initializeRootView.
     */
    Size maxSize;
    Size size;

    /**
     * Kept so that size and gravity changes can be written back to rootView. It is captured in
     * initializeRootView before anything resizes the canvas.
     */
    protected FrameLayout.LayoutParams rootViewLayoutParams;

    protected String selectedAspectRatio = null;
    /**
     * Colour of the layer container. The value 0 equals Color.TRANSPARENT, and together with a
     * null backgroundPattern that makes isTransparentBackground return true.
     */
    protected int backgroundColor;
    protected String backgroundPattern;
    /**
     * Session id read from a restored configuration. It stays 0 otherwise, which
     * hasBaseDraftTemplate reports as false.
     */
    protected long baseDraftTemplateId;
    /**
     * Position chosen in the repeat-count spinner, from 0 to 3. Position 0 is the entry labelled
     * Forever, and it leaves the encoded GIF untouched.
     */
    int selectedEditorAnimationRepeatCount;

    int parentStickerPackId = 0;
    long stickerItemIdToEdit = 0;

    public static final String TEMPLATE_FILENAME = "TEMPLATE_FILENAME";
    public static final String TEMPLATE_IS_INSTANT = "TEMPLATE_IS_INSTANT";
    public static final String TEMPLATE_CATEGORY_ID = "TEMPLATE_CATEGORY_ID";
    public static final String BASE_IMAGE_FILE_PATH = "BASE_IMAGE_FILE_PATH";
    public static final String IMAGE_LAYER_TO_ADD_FILE_PATH = "IMAGE_LAYER_TO_ADD_FILE_PATH";
    public static final String EDITOR_CANVAS_SCALING_TO_USE = "EDITOR_CANVAS_SCALING_TO_USE";
    public static final String EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS = "EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS";

    protected final static int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;

    FrameLayout layerContainer;
    /**
     * Ordered bottom to top. The default watermark layer is added first, and every addLayer(layer)
     * inserts before the last slot. So the watermark remains the last entry and its view remains
     * the topmost child.
     */
    ArrayList<Layer> layers;
    DefaultWatermarkLayer defaultWatermarkLayer;

    /**
     * Receives button actions and export results. GIF results arrive on a background thread.
     */
    EditorCallbacks parentListener;

    /**
     * Full-screen view shown during previews. It is looked up on the first preview, and
     * isTouchBlockedForAnimationPreview reads its visibility.
     */
    View flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations;
    protected boolean isFromDraftTemplate;
    protected boolean isFromExporedEditorImageTemplate;
    /**
     * Decides where getDraftDirectory points: true selects the draft works directory, false the
     * exported images directory.
     */
    protected boolean isWorkInProgress;
    /**
     * Creation time in milliseconds, used as the folder name for drafts. It is replaced by an
     * exported image's id when that image is being edited.
     */
    protected long sessionId;


    /**
     * Every field is assigned before initialize() because setup reads them. size and maxSize both
     * start from the maxSize argument, and the instance is published as sharedInstance before any
     * view work happens.
     */
    public Editor(Activity activity, ZoomLayout rootView, Template template, JSONObject savedInstanceStateConfiguration, EditorSizeType editorSizeType, EditorLayoutType editorLayoutType, EditorLayoutPreset editorLayoutPreset, int parentStickerPackId, long stickerItemIdToEdit, FrameLayout buttonPanel, FrameLayout floatingOverlayLayerButtonPanel, Size maxSize, EditorCallbacks parentListener) {

        sharedInstance = this;

        this.parentActivity = (FbbAppCompatActivity) activity;
        this.context = activity.getApplicationContext();
        this.template = template;
        this.savedInstanceStateConfiguration = savedInstanceStateConfiguration;
        this.rootView = rootView;
        this.editorSizeType = editorSizeType;
        this.editorLayoutType = editorLayoutType;
        this.editorLayoutPreset = editorLayoutPreset;
        this.buttonPanel = buttonPanel;
        this.floatingOverlayLayerButtonPanel = floatingOverlayLayerButtonPanel;
        this.size = maxSize;
        this.maxSize = maxSize;
        this.parentStickerPackId = parentStickerPackId;
        this.stickerItemIdToEdit = stickerItemIdToEdit;
        this.parentListener = parentListener;
        this.isFromDraftTemplate = false;
        this.isFromExporedEditorImageTemplate = false;
        this.isWorkInProgress = true;
        this.sessionId = new Date().getTime();
        initialize();
    }


    /**
     * Setup order matters. The button panel must exist before addDefaultWatermarkLayer, which may
     * hide the remove-watermark button. The watermark must be in the list before any content
     * layer, so that content is inserted beneath it. Content then comes from one source only:
     * saved configuration, else template, else base bitmap plus layout cells. A failure in either
     * of the first two is logged, and the editor opens with whatever layers were added before the
     * error.
     */
    private void initialize() {

        layers = new ArrayList<Layer>();

        initializeRootView();
        initializeButtonPanel();
        initializeFloatingOverlayLayerButtonPanel();

        // The container for all layer views is the first child of rootView. Clipping is turned off
        // so that layer views drawn partly outside its bounds are not cut off.
        layerContainer = (FrameLayout) rootView.getChildAt(0);
        layerContainer.setClipChildren(false);
        layerContainer.setClipToPadding(false);
        layerContainer.setBackgroundColor(Color.TRANSPARENT);
        // Padding is a fraction of the canvas width, read from preferences with a default of 0.05.
        // A 1080 px wide canvas gets 54 px on each side.
        int paddingInPx = (int) (rootViewLayoutParams.width * getLayerContainerPaddingPercentageToUse(getParentActivity()));
        log("paddingInPx : " + paddingInPx + " | total : " + rootViewLayoutParams.width + " | " + getLayerContainerPaddingPercentageToUse(getParentActivity()));

        layerContainer.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);

        addDefaultWatermarkLayer();

        // When both are given, the saved configuration wins over the template.
        if (savedInstanceStateConfiguration != null) {
            try {
                initializeFromSavedInstanceStateConfiguration();
            } catch (Exception e) {
                log("Error initialing editor from savedInstanceStateConfiguration " + e);
                e.printStackTrace();
            }
        } else if (template != null) {
            try {
                initializeFromTemplate();
            } catch (Exception e) {
                log("Error initialing editor from template " + e);
                e.printStackTrace();
            }
        } else {
            // With neither saved state nor a template, a CUSTOM base image is added first and the
            // layout cells after it, so the cells sit above the base image.
            addBaseBitmapAsLayerIfRequired();
            addLayoutTypeLayersIfRequired();
        }

        // Runs after every loading path, so the container always starts transparent with no
        // pattern.
        updateBackgroundColor(0);
        updateBackgroundTypeHint();

        // Lets the reset-option toast show once in each new editor.
        isResetDefaultValueOfLayerOptionTutorialShown = false;
    }

    /**
     * Template-driven load. The template is bound to this editor first, and the canvas is resized
     * to the template size. Layers are built in template order, skipping null results. Animation
     * settings are copied only when the template has them; otherwise the 2000 ms last-frame delay
     * and repeat count 0 remain.
     */
    protected void initializeFromTemplate() throws JSONException {
        template.setUpWithEditor(this);

        log("initializeFromTemplate : " + template.getConfiguration());

        updateRootViewSize(template.getEditorSize());
        try {
            updateBackgroundTypeHint();
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < template.getNumberOfLayers(); i++) {
            Layer layer = template.getLayerAt(i, (Layer.SimpleLayerCallbacks) parentActivity);

            if (layer != null)
                addLayer(layer);
        }

        // A non-custom preset pushes its own order onto all layers. A custom preset keeps the
        // order already stored in each layer.
        if (template.hasEditorAnimationPreset()) {
            selectedEditorAnimationPreset = EditorAnimationPreset.from(this, template.gasEditorAnimationPreset());

            if (!(selectedEditorAnimationPreset instanceof CustomEditorAnimationPreset)) {
                selectedEditorAnimationPreset.setAnimationOrderToAllLayers();
            }
        }

        if (template.hasAnimationLastFrameDelay()) {
            setSelectedEditorAnimationLastFrameDelay(template.getAnimationLastFrameDelay());
        }

        if (template.hasAnimationRepeatCount()) {
            setSelectedEditorAnimationRepeatCount(template.getAnimationRepeatCount());
        }


    }

    /**
     * Adds the watermark straight to the list and container rather than through addLayer. That
     * makes it the first entry, which later inserts are placed before.
     */
    protected void addDefaultWatermarkLayer() {
        defaultWatermarkLayer = new DefaultWatermarkLayer(this, (Layer.SimpleLayerCallbacks) parentActivity);

        layers.add(defaultWatermarkLayer);

        layerContainer.addView(defaultWatermarkLayer.getRootView());

        Size editorSize = getSize();

        Size defaultWatermarkSize = defaultWatermarkLayer.DEFAULT_SIZE;
        defaultWatermarkLayer.setSize(defaultWatermarkLayer.DEFAULT_SIZE);
        log(" addDefaultWatermarkLayer Size : " + editorSize.getWidth() + " - " + defaultWatermarkSize.getWidth() + " ,,, " + editorSize.getHeight() + " - " + defaultWatermarkSize.getHeight());
        // Places the watermark 100 px left and 240 px up from the position where its corner would
        // meet the canvas's bottom-right corner. For a 1080x1080 canvas and a 200x60 watermark,
        // the position is (780, 780).
        defaultWatermarkLayer.setPosition(new Point((editorSize.getWidth() - defaultWatermarkSize.getWidth()) - 100, (editorSize.getHeight() - defaultWatermarkSize.getHeight()) - 240));

        hideDefaultWatermarkLayerIfNecessary();
    }

    /**
     * Reads a device-wide flag from UserRegistrationManager. When the flag is set, this hides the
     * watermark and removes the button that offers its removal.
     */
    public void hideDefaultWatermarkLayerIfNecessary() {
        if (UserRegistrationManager.getInstance(context).isWatermarkHiddenForDevice()) {
            log("Hiding default watermark layer");
            defaultWatermarkLayer.hideFromEditor();
            llButtonPanelRemoveDefaultWatermarkButton.setVisibility(View.GONE);
        }
    }

    protected void addLayoutTypeLayersIfRequired() {

        if (editorLayoutType != null) {
            editorLayoutType.addLayoutTypeLayers(this);
        }
    }

    /**
     * Only the CUSTOM size type adds a base image. The image comes from the fields on the enum
     * constant and is stretched to the full canvas size computed in initializeRootView.
     */
    protected void addBaseBitmapAsLayerIfRequired() {

        if (editorSizeType == EditorSizeType.CUSTOM) {

            log("addBaseBitmapAsLayerIfRequired : " + editorSizeType.baseImageFilePath);
            ImageLayer baseImageLayer = new ImageLayer(this, editorSizeType.baseImageFilePath, editorSizeType.baseBitmap, ((Layer.SimpleLayerCallbacks) parentActivity));
            addLayer(baseImageLayer);

            log("Setting size of base Layer : " + getSize());
            baseImageLayer.updateElementViewSize(getSize());
        }
    }

    /**
     * Sizes the canvas. A layout preset takes priority, followed by the LANDSCAPE, CUSTOM and
     * PORTRAIT branches. Finally, clearSelectedLayer is registered as the ZoomLayout's
     * motion-event-up listener.
     */
    @CallSuper
    protected void initializeRootView() {
        rootView.setClipChildren(true);
        rootView.setClipToPadding(true);


        rootViewLayoutParams = ((FrameLayout.LayoutParams) rootView.getLayoutParams());

        if (editorLayoutPreset != null) {
            editorLayoutPreset.initEditor(this);
        } else if (editorSizeType == EditorSizeType.LANDSCAPE) {
            // setSelectedAspectRatio stores the string and sizes the canvas as a square on the
            // smaller side of maxSize.
            setSelectedAspectRatio("4:3");
        } else if (editorSizeType == EditorSizeType.CUSTOM) {
            // The base bitmap is scaled into the root view's current size. This branch writes size
            // and layout params directly, so onRootViewSizeChanged is not called here.
            Size editorSize = FileIconLoader.getScaledSizeForBitmap(editorSizeType.baseBitmap, new Size(rootView.getWidth(), rootView.getHeight()));

            this.size = editorSize;

            if (editorSize.getHeight() < getMaxSize().getHeight() - DIFFERENCE_TO_GRAVITY_CALCULATION) {
                rootViewLayoutParams.gravity = Gravity.CENTER;
            } else {
                rootViewLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }
            rootViewLayoutParams.width = editorSize.width;
            rootViewLayoutParams.height = editorSize.height;
            rootView.setLayoutParams(rootViewLayoutParams);
        } else if (editorSizeType == EditorSizeType.PORTRAIT) {
            updateRootViewSize(new Size(rootView.getWidth(), rootView.getHeight()));
        }

        // Registers clearSelectedLayer as the ZoomLayout's motion-event-up listener.
        rootView.setOnMotionEventUpListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelectedLayer();
            }
        });
    }

    /**
     * Builds the bottom button row. Buttons appear left to right in the order of the calls below,
     * and the row is centred in buttonPanel.
     */
    @CallSuper
    protected void initializeButtonPanel() {

        llButtonPanelControls = new LinearLayout(parentActivity);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        llButtonPanelControls.setLayoutParams(layoutParams);

        initializeButtonPanelControls_AddLayerButtons();

        initializeButtonPanelControls_CommonOptionsButton();

        initializeButtonPanelControls_ExportButton();

        initializeButtonPanelControls_ExportAsTemplateButton();

        initializeButtonPanelControls_RemoveDefaultWatermarkButton();

        buttonPanel.addView(llButtonPanelControls);

        llButtonPanelControls.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the floating layer panel. The close icon hides it, every tagged child in its inner row
     * shares one click handler, and dragging the header moves the panel by changing its margins.
     */
    protected void initializeFloatingOverlayLayerButtonPanel() {

        floatingOverlayLayerButtonPanel.findViewById(R.id.imgCloseFloatingOverlayLayerButtonPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFloatingOverlayLayerButtonPanel();
            }
        });


        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The view is disabled and shrunk to 90 percent, and the work is posted so the
                // pressed look can draw before the handler runs. Size and clickability are
                // restored after the handler.
                v.setClickable(false);
                v.setScaleX((float) 0.9);
                v.setScaleY((float) 0.9);
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        handleFloatingOverlayLayerButtonPanelButtonClick(v);
                        v.setClickable(true);
                        v.setScaleX((float) 1);
                        v.setScaleY((float) 1);
                    }
                });
            }
        };

        LinearLayout innerButtonPanel = (LinearLayout) floatingOverlayLayerButtonPanel.getChildAt(0);

        // Only children with a tag get the handler. The same tags later decide which buttons are
        // visible for the selected layer.
        for (int i = 0; i < innerButtonPanel.getChildCount(); i++) {
            Object tag = innerButtonPanel.getChildAt(i).getTag();

            if (tag != null) {
                innerButtonPanel.getChildAt(i).setOnClickListener(onClickListener);
            }
        }

        // Dragging takes the margins at touch-down and adds the raw finger movement. Starting at
        // leftMargin 40 with rawX 300, moving to rawX 350 gives leftMargin 90.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            FrameLayout.LayoutParams floatingPanelLayoutParams;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //get the  current view x & Y co-ordinated
                        floatingPanelLayoutParams = (FrameLayout.LayoutParams) floatingOverlayLayerButtonPanel.getLayoutParams();
                        initialX = floatingPanelLayoutParams.leftMargin;
                        initialY = floatingPanelLayoutParams.topMargin;

                        // getting the touch point's x and y.
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // when the user lefts(releases) the touch:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int newLeftMargin = initialX + (int) (event.getRawX() - initialTouchX);
                        int newTopMargin = initialY + (int) (event.getRawY() - initialTouchY);
                        floatingPanelLayoutParams.leftMargin = newLeftMargin;
                        floatingPanelLayoutParams.topMargin = newTopMargin;
                        floatingOverlayLayerButtonPanel.setLayoutParams(floatingPanelLayoutParams);
                        return true;
                }
                return false;
            }
        };

        floatingOverlayLayerButtonPanel.findViewById(R.id.tvFloatingOverlayLayerButtonPanelHeader).setOnTouchListener(onTouchListener);
    }

    /**
     * Forwards the tapped button to the selected layer. Does nothing when no layer is selected.
     */
    public void handleFloatingOverlayLayerButtonPanelButtonClick(View clickedView) {
        if (selectedLayer != null) {
            selectedLayer.handleFloatingOverlayLayerButtonPanelButtonClick(clickedView);
        }
    }

    public void hideFloatingOverlayLayerButtonPanel() {
        floatingOverlayLayerButtonPanel.setVisibility(View.GONE);
    }

    /**
     * A button is shown when its tag contains the selected layer's simple class name, as a
     * substring test. A tag naming TaggedImageLayer therefore also matches a selected ImageLayer.
     * If no tagged button matches, the panel is hidden; otherwise it is placed next to the layer.
     */
    public void updateFloatingOverlayButtonPanelBasedOnSelectedLayer() {

        if (selectedLayer != null) {

            LinearLayout innerButtonPanel = (LinearLayout) floatingOverlayLayerButtonPanel.getChildAt(0);
            boolean hasAtLeastOneButton = false;
            for (int i = 0; i < innerButtonPanel.getChildCount(); i++) {
                Object tag = innerButtonPanel.getChildAt(i).getTag();

                if (tag != null) {
                    if (tag.toString().indexOf(selectedLayer.getClass().getSimpleName()) == -1) {
                        innerButtonPanel.getChildAt(i).setVisibility(View.GONE);
                    } else {
                        innerButtonPanel.getChildAt(i).setVisibility(View.VISIBLE);
                        hasAtLeastOneButton = true;
                    }
                }
            }

            if (!hasAtLeastOneButton) {
                floatingOverlayLayerButtonPanel.setVisibility(View.GONE);
            } else {
                updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
            }
        }
    }

    public View getFloatingOverlayLayerButtonPanel() {
        return floatingOverlayLayerButtonPanel;
    }

    /**
     * Chooses the panel position in screen pixels. It goes below the layer when the remaining
     * height exceeds the expected panel height (310 dp for text layers, 300 dp otherwise). Failing
     * that, it goes above the layer when there is that much room over it. Otherwise it sits at the
     * top, with a 120 dp width placed near the right edge or at 0. Any exception, including having
     * no selected layer, is printed and leaves the panel where it was.
     */
    public void updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition() {
        try {
            Rect rectf = new Rect();

            selectedLayer.getElementView().getGlobalVisibleRect(rectf);

            int elementViewPos_Y = rectf.top;

            int remainingWidthOnRight = FbbApplication.getDeviceScreenInfo().widthPixels - (selectedLayer.getPosition().x + selectedLayer.getSize().width);
            int remainingWidthOnBottom = FbbApplication.getDeviceScreenInfo().heightPixels - (selectedLayer.getSize().height + elementViewPos_Y);

            FrameLayout.LayoutParams floatingOverlayLayerButtonPanelLayoutParams = (FrameLayout.LayoutParams) floatingOverlayLayerButtonPanel.getLayoutParams();

            floatingOverlayLayerButtonPanelLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            int expectedViewHeight = 0;

            if (selectedLayer instanceof TextLayer) {
                expectedViewHeight = FbbUtils.convertDpToPixels(getContext(), 310);
            } else {
                expectedViewHeight = FbbUtils.convertDpToPixels(getContext(), 300);
            }

            // Example on a 2000 px tall screen where 300 dp is 787 px. A layer with top 1200 and
            // height 400 leaves only 400 px below. The 1200 px above is enough, so topMargin
            // becomes 1200 - 787 - 5 = 408.
            if (remainingWidthOnBottom > expectedViewHeight) {
                floatingOverlayLayerButtonPanelLayoutParams.topMargin = selectedLayer.getSize().height + elementViewPos_Y;
                floatingOverlayLayerButtonPanelLayoutParams.leftMargin = selectedLayer.getPosition().x;
            } else {
                if (elementViewPos_Y > expectedViewHeight) {
                    floatingOverlayLayerButtonPanelLayoutParams.topMargin = elementViewPos_Y - expectedViewHeight - 5;
                    floatingOverlayLayerButtonPanelLayoutParams.leftMargin = selectedLayer.getPosition().x;
                } else {

                    floatingOverlayLayerButtonPanelLayoutParams.topMargin = 5;

                    int expectedViewWidth = FbbUtils.convertDpToPixels(getContext(), 120);

                    if (remainingWidthOnRight > expectedViewWidth) {
                        // Aligns the panel's assumed 120 dp width with the right edge of the
                        // screen, 20 px in from it.
                        floatingOverlayLayerButtonPanelLayoutParams.leftMargin = FbbApplication.getDeviceScreenInfo().widthPixels - expectedViewWidth - 20;
                    } else {
                        floatingOverlayLayerButtonPanelLayoutParams.leftMargin = 0;
                    }
                }
            }

            floatingOverlayLayerButtonPanel.setLayoutParams(floatingOverlayLayerButtonPanelLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order of these calls is the left-to-right order of the add buttons.
     */
    protected void initializeButtonPanelControls_AddLayerButtons() {
        initializeButtonPanelControls_AddLayerButton_Text();
        initializeButtonPanelControls_AddLayerButton_Image();
        initializeButtonPanelControls_AddLayerButton_Sticker();
        initializeButtonPanelControls_AddLayerButton_Emoticon();
        initializeButtonPanelControls_AddLayerButton_ClipArt();
    }

    @CallSuper
    protected void initializeButtonPanelControls_AddLayerButton_Text() {
        View llButtonPanelAddItemButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_add_layer_button_text, null);
        llButtonPanelControls.addView(llButtonPanelAddItemButton);

        llButtonPanelAddItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onAddLayerButtonClicked_Text();
            }
        });
    }

    @CallSuper
    protected void initializeButtonPanelControls_AddLayerButton_Image() {
        View llButtonPanelAddItemButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_add_layer_button_image, null);
        llButtonPanelControls.addView(llButtonPanelAddItemButton);

        llButtonPanelAddItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onAddLayerButtonClicked_Image();
            }
        });
    }

    /**
     * The sticker button exists only when SelectImageFragment reports that sticker selection is
     * supported. Otherwise no view is added at all.
     */
    @CallSuper
    protected void initializeButtonPanelControls_AddLayerButton_Sticker() {

        if (SelectImageFragment.isSelectWhatsAppStickerSupported(parentActivity)) {
            View llButtonPanelAddItemButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_add_layer_button_sticker, null);
            llButtonPanelControls.addView(llButtonPanelAddItemButton);
            llButtonPanelAddItemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentListener.onAddLayerButtonClicked_Sticker();
                }
            });
        }
    }

    @CallSuper
    protected void initializeButtonPanelControls_AddLayerButton_Emoticon() {
        View llButtonPanelAddItemButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_add_layer_button_emoticon, null);
        llButtonPanelControls.addView(llButtonPanelAddItemButton);
        llButtonPanelAddItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onAddLayerButtonClicked_Character();
            }
        });
    }

    @CallSuper
    protected void initializeButtonPanelControls_AddLayerButton_ClipArt() {
        View llButtonPanelAddItemButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_add_layer_button_clip_art, null);
        llButtonPanelControls.addView(llButtonPanelAddItemButton);
        llButtonPanelAddItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onAddLayerButtonClicked_ClipArt();
            }
        });
    }

    /**
     * Kept in a field because hideDefaultWatermarkLayerIfNecessary hides this button later.
     */
    @CallSuper
    protected void initializeButtonPanelControls_RemoveDefaultWatermarkButton() {
        llButtonPanelRemoveDefaultWatermarkButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_remove_default_watermark_option, null);
        llButtonPanelControls.addView(llButtonPanelRemoveDefaultWatermarkButton);
        llButtonPanelRemoveDefaultWatermarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmRemoveDefaultWatermarkDialog();
            }
        });
    }

    /**
     * Hands off directly to onRemoveDefaultWatermarkClicked. No dialog is built in this method.
     */
    protected void showConfirmRemoveDefaultWatermarkDialog() {
        parentListener.onRemoveDefaultWatermarkClicked();
    }

    @CallSuper
    protected void initializeButtonPanelControls_ExportButton() {
        llButtonPanelExportButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_export_button, null);
        llButtonPanelControls.addView(llButtonPanelExportButton);
        llButtonPanelExportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmExportDialog();

            }
        });
    }

    /**
     * Two-button confirmation. Only the positive button reports onExportToDiskButtonClicked;
     * cancel just lets the dialog close.
     */
    protected void showConfirmExportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle(R.string.editorStringItem_SaveStickerTitle);
        builder.setMessage(R.string.editorStringItem_SaveStickerDescription);
        builder.setPositiveButton(R.string.editorStringItem_Save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                parentListener.onExportToDiskButtonClicked();
            }
        });

        builder.setNegativeButton(R.string.editorStringItem_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.show();
    }

    protected void showConfirmExportDialog_Unused() {
        final Dialog dialog = new Dialog(getParentActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_ll_confirm_save_editor);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }


        View text = (View) dialog.findViewById(R.id.tvContactUsIfRequired);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((EditorActivity) (getParentActivity())).showContactUsToResolveIssuesDialog();
            }
        });

        View llSaveEditor_saveAsJpgOrPngImage = (View) dialog.findViewById(R.id.llSaveEditor_saveAsJpgOrPngImage);
        TextView tvSaveEditor_saveAsJpgOrPngImageRightCaption = (TextView) llSaveEditor_saveAsJpgOrPngImage.findViewById(R.id.tvSaveEditor_saveAsJpgOrPngImageRightCaption);

        tvSaveEditor_saveAsJpgOrPngImageRightCaption.setText(getExpectedImageSize().toWidthXHeightString());

        llSaveEditor_saveAsJpgOrPngImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parentListener.onExportToDiskButtonClicked();
            }
        });


        View llSaveEditor_saveAsJpgOrPngImageHD = (View) dialog.findViewById(R.id.llSaveEditor_saveAsJpgOrPngImageHD);
        TextView tvSaveEditor_saveAsJpgOrPngImageHDRightCaption = (TextView) llSaveEditor_saveAsJpgOrPngImageHD.findViewById(R.id.tvSaveEditor_saveAsJpgOrPngImageHDRightCaption);

        tvSaveEditor_saveAsJpgOrPngImageHDRightCaption.setText(getExpectedHighDefinitionImageSize().toWidthXHeightString());

        llSaveEditor_saveAsJpgOrPngImageHD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parentListener.onExportToDiskHDButtonClicked();
            }
        });


        View llSaveEditor_saveAsGifImage = (View) dialog.findViewById(R.id.llSaveEditor_saveAsGifImage);
        if (isExportAsGifEnabled(context)) {
            llSaveEditor_saveAsGifImage.setVisibility(View.VISIBLE);
            llSaveEditor_saveAsGifImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    parentListener.onExportAsGifImageButtonClicked();
                }
            });
        } else {
            llSaveEditor_saveAsGifImage.setVisibility(View.GONE);
        }


        View llSaveEditor_saveAsMp4Video = (View) dialog.findViewById(R.id.llSaveEditor_saveAsMp4Video);
        if (isExportAsMp4Enabled(context)) {
            llSaveEditor_saveAsMp4Video.setVisibility(View.VISIBLE);
            llSaveEditor_saveAsMp4Video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    parentListener.onExportAsMp4VideoButtonClicked();
                }
            });
        } else {
            llSaveEditor_saveAsMp4Video.setVisibility(View.GONE);
        }

        View llSaveEditor_saveAsTemplate = (View) dialog.findViewById(R.id.llSaveEditor_saveAsTemplate);
        llSaveEditor_saveAsTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                parentListener.onExportAsDraftButtonClicked();
            }
        });

        View tvBackButton = (View) dialog.findViewById(R.id.tvBackButton);
        tvBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Adds an overwrite warning when this session's draft folder already exists, because saving
     * reuses the folder named by sessionId.
     */
    protected void showConfirmExportAsDraftDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle("Save As Draft/Template?");

        String msg = "You will be able to reuse the current editor as a template from New Editor Window.";
        if (getDraftDirectory().exists()) {
            msg += "\n This will overwrite the last saved draft of the same session";
        }

        builder.setMessage(msg);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                parentListener.onExportAsDraftButtonClicked();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.show();
    }

    /**
     * The view is always inflated, but it is added and wired only for users that
     * UserRegistrationManager marks as template admins.
     */
    @CallSuper
    protected void initializeButtonPanelControls_ExportAsTemplateButton() {
        llButtonPanelExportAsTemplateButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_export_as_template_button, null);

        if (UserRegistrationManager.getInstance(parentActivity).isTemplateAdmin()) {
            llButtonPanelControls.addView(llButtonPanelExportAsTemplateButton);
            llButtonPanelExportAsTemplateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmExportAsTemplateDialog();
                }
            });
        }
    }

    protected void showConfirmExportAsTemplateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle("Confirm Export As Template");
        builder.setMessage("Export as Template...");
        builder.setPositiveButton("Export", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                parentListener.onExportAsTemplateButtonClicked();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.show();
    }

    /**
     * Empty in this class. It runs between the add-layer buttons and the export button, so
     * controls added by a subclass override land in that position.
     */
    @CallSuper
    protected void initializeButtonPanelControls_CommonOptionsButton() {

    }

    /**
     * The string is stored, but the size comes from maxSize alone: a square on the smaller side. A
     * 1080x1600 maximum gives a 1080x1080 canvas, which updateRootViewSize then applies.
     */
    protected void setSelectedAspectRatio(String newValue) {
        log("setSelectedAspectRatio : " + newValue);

        this.selectedAspectRatio = newValue;

        Size size = getMaxSize();
        double width;
        double height;

        if (size.getHeight() > size.getWidth()) {
            width = size.getWidth();
            height = size.getWidth();
        } else {
            width = size.getHeight();
            height = size.getHeight();
        }

        Size newSize = new Size(width, height);

        if (width > size.getWidth() || height > size.getHeight()) {
            newSize = FileIconLoader.getScaledSizeForBitmap(new Size(width, height), size);
        }

        updateRootViewSize(newSize);
    }

    /**
     * Opens the colour picker seeded with the current colour. OK replaces the colour, clears any
     * pattern and refreshes the root view frame; cancel changes nothing.
     */
    protected void showBackgroundColorChooserDialog() {

        AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(this, backgroundColor, false, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
            @Override
            public void onOk(final AmbilWarnaDialogV1 dialog, int color) {
                updateBackgroundColor(color);
                updateBackgroundTypeHint();
            }

            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {
            }
        });
        dialog.show();
    }

    /**
     * Setting a colour always clears backgroundPattern. Only the layer container is painted, so
     * bitmaps drawn from the container include this colour, while the root view frame is handled
     * separately.
     */
    protected void updateBackgroundColor(int color) {
        backgroundColor = color;
        backgroundPattern = null;

        log("onOK : " + color);

        layerContainer.setBackgroundColor(backgroundColor);
    }

    @CallSuper
    protected void onBackgroundOptionsPopupShown() {
        updateBackgroundTypeHint();
    }

    /**
     * Picks the root view frame: the transparent-mode drawable when the colour is transparent,
     * otherwise the card drawable. A 1 dp padding is then applied. Padding is set after the
     * background because setting a background resource can replace the view's padding.
     */
    protected void updateBackgroundTypeHint() {

        try {
            String rgbaStr;

            if (backgroundColor == Color.TRANSPARENT)
                rgbaStr = "transparent";
            else if (backgroundColor == Editor.DEFAULT_BACKGROUND_COLOR)
                rgbaStr = "default";
            else {
                ColorDrawable viewColor = new ColorDrawable(backgroundColor);
                rgbaStr = FbbUtils.getRgbaStringFromColor(viewColor);
            }

            if (rgbaStr == "transparent") {
                rootView.setBackgroundResource(R.drawable.bg_editor_in_transparent_mode);
            } else {
                rootView.setBackgroundResource(R.drawable.bg_card_material_normal);
            }

            int paddingInDp = FbbUtils.convertDpToPixels(parentActivity, 1);
            rootView.setPadding(paddingInDp, paddingInDp, paddingInDp, paddingInDp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dims an EasyDialog popup to half opacity and darkens its llContent and the option row.
     * setOptionsPopupToNormalMode reverses each of these steps. A null dialog is ignored by both
     * methods.
     */
    protected void setOptionsPopupToImmersiveMode(EasyDialog easyDialog, View vLayerOptionItem) {

        if (easyDialog != null) {
            LinearLayout llContent = (LinearLayout) easyDialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
            GradientDrawable drawableRound = (GradientDrawable) llContent.getBackground();
            if (drawableRound != null) {
                drawableRound.setColor(context.getResources().getColor(R.color.blackWithOpacity));
            } else {
                llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacity));
            }
            vLayerOptionItem.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));

            easyDialog.getDialog().getWindow().getDecorView().setAlpha(0.50f);
        }
    }

    protected void setOptionsPopupToNormalMode(EasyDialog easyDialog, View vLayerOptionItem) {
        if (easyDialog != null) {
            LinearLayout llContent = (LinearLayout) easyDialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
            GradientDrawable drawableRound = (GradientDrawable) llContent.getBackground();
            if (drawableRound != null) {
                drawableRound.setColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
            } else {
                llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
            }
            vLayerOptionItem.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            easyDialog.getDialog().getWindow().getDecorView().setAlpha(1f);
        }
    }

    protected void setTvDisplayNameAndValueLabelText(TextView textView, int value) {
        String strValue = String.valueOf(value);

        setTvDisplayNameAndValueLabelText(textView, strValue);
    }

    /**
     * Float values are cut to four characters, not rounded. For example, 0.123456 is shown as
     * 0.12.
     */
    protected void setTvDisplayNameAndValueLabelText(TextView textView, float value) {

        String strValue = String.valueOf(value);
        if (strValue.length() > 4) {
            strValue = strValue.substring(0, 4);
        }

        setTvDisplayNameAndValueLabelText(textView, strValue);
    }

    /**
     * The label is the view's tag drawn at 7 dp, followed by the value in parentheses at 6 dp. A
     * missing tag shows as the text null, because the tag is concatenated into a string.
     */
    protected void setTvDisplayNameAndValueLabelText(TextView textView, String value) {

        if (textView != null) {

            String displayName = "" + textView.getTag();
            Spannable spannable = new SpannableString(displayName);
            spannable.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(context, 7)), 0, displayName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            String valueStr = " (" + value + ") ";

            Spannable valueSpan = new SpannableString(valueStr);
            valueSpan.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(context, 6)), 0, valueStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            CharSequence finalText = TextUtils.concat(spannable, " ", valueSpan);

            textView.setText(finalText);
        }
    }

    /**
     * Inserts before the last entry, which is the default watermark. Starting from [W], adding A
     * gives [A, W], and adding B then gives [A, B, W].
     */
    public void addLayer(Layer layer) {
        addLayer(layer, layers.size() - 1);
    }

    /**
     * The list and the container use the same index, so the child drawing order follows the list.
     * An index outside 0 to size throws from ArrayList.add.
     */
    public void addLayer(Layer layer, int index) {//index should be above watermark
        log("addLayer (" + index + ") : (" + layers.size() + ") " + (layers.size() - index));
        layers.add(index, layer);
        layerContainer.addView(layer.getRootView(), index);
    }

    public int getIndexOfLayer(Layer layer) {
        return layers.indexOf(layer);
    }

    /**
     * Removes the layer from both the list and the container. A layer that is not present leaves
     * both unchanged.
     */
    public void removeLayer(Layer layer) {
        layers.remove(layer);
        layerContainer.removeView(layer.getRootView());
    }

    public ArrayList<Layer> getLayers() {
        return layers;
    }

    /**
     * Returns a new list, so sorting it by animation index never reorders the editor's own layer
     * list. The default watermark is left out.
     */
    public ArrayList<Layer> getAnimatableLayers() {

        ArrayList<Layer> animatableLayers = new ArrayList<Layer>();

        for (Layer layer : layers) {
            if (!(layer instanceof DefaultWatermarkLayer)) {
                animatableLayers.add(layer);
            }
        }

        Collections.sort(animatableLayers, new Comparator<Layer>() {
            @Override
            public int compare(Layer o1, Layer o2) {
                return o1.getAnimationIndex() - o2.getAnimationIndex();
            }
        });

        return animatableLayers;
    }

    /**
     * Returns the first layer with the given id, or null. Duplicated layers receive new ids, so
     * ids are expected to be distinct.
     */
    public Layer getLayerById(int id) {
        Layer ret = null;

        for (Layer layer : layers) {
            if (layer.getId() == id) {
                ret = layer;
                break;
            }
        }

        return ret;
    }

    public FbbAppCompatActivity getParentActivity() {
        return parentActivity;
    }

    public Context getContext() {
        return context;
    }

    public Size getSize() {
        return size;
    }

    public Size getMaxSize() {
        return maxSize;
    }

    /**
     * Stores the new size, writes it into the root layout params and chooses gravity.
     * onRootViewSizeChanged then pulls the watermark back inside. With a 1600 px maximum height, a
     * height of 1080 is centred and 1300 is top-aligned.
     */
    protected void updateRootViewSize(Size size) {
        this.size = size;

        rootViewLayoutParams.width = size.getWidth();
        rootViewLayoutParams.height = size.getHeight();


        log("updateRootViewSize " + size.getHeight() + "," + getMaxSize().getHeight() + " ,, " + (size.getHeight() < getMaxSize().getHeight() - 200));

        if (size.getHeight() < getMaxSize().getHeight() - DIFFERENCE_TO_GRAVITY_CALCULATION) {

            log("Setting to CENTER ");
            rootViewLayoutParams.gravity = Gravity.CENTER;
        } else {
            log("Setting to CENTER Gravity.TOP|Gravity.CENTER_HORIZONTAL");
            rootViewLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        rootView.setLayoutParams(rootViewLayoutParams);

        onRootViewSizeChanged();
    }

    /**
     * Runs on every resize. The null check matters because the first resize can happen during
     * initializeRootView, before the watermark exists.
     */
    protected void onRootViewSizeChanged() {

        if (defaultWatermarkLayer != null && !defaultWatermarkLayer.isHidden()) {
            if (!defaultWatermarkLayer.isCompletelyInsideEditor()) {
                defaultWatermarkLayer.adjustPositionToFitInsideEditor();
            }
        }
    }

    /**
     * Resets all layers through clearSelectedLayer first. Every layer is then dimmed to half
     * opacity with clicks blocked, and the chosen one gets full opacity and clicks back. The
     * tutorial is shown 100 ms later, and only if that layer is still selected then. The floating
     * panel is made visible before the update, which may hide it again when no button matches.
     */
    public void setSelectedLayer(final Layer layer) {
        clearSelectedLayer();

        selectedLayer = layer;
        selectedLayer.setSelected(true);

        llButtonPanelControls.setVisibility(View.INVISIBLE);

        for (Layer iteratingLayer : layers) {
            if (iteratingLayer != null) {
                iteratingLayer.getRootView().setClickable(false);
                iteratingLayer.getRootView().setAlpha((float) 0.5);
            }
        }

        selectedLayer.getRootView().setClickable(true);
        selectedLayer.getRootView().setAlpha((float) 1);

        new Handler().postDelayed(new Runnable() {
            @Override

            public void run() {
                try {
                    if (layer != null && layer.isSelected) {
                        layer.showTutorialsIfNecessary();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);

        floatingOverlayLayerButtonPanel.setVisibility(View.VISIBLE);
        updateFloatingOverlayButtonPanelBasedOnSelectedLayer();
    }

    public boolean hasSelectedLayer() {
        return selectedLayer != null;
    }

    /**
     * Reverses setSelectedLayer. Every layer becomes clickable and opaque, the bottom buttons
     * return and the floating panel is hidden. Works even when nothing is selected.
     */
    public void clearSelectedLayer() {
        for (Layer iteratingLayer : layers) {
            if (iteratingLayer != null) {
                iteratingLayer.getRootView().setClickable(true);
                iteratingLayer.getRootView().setAlpha((float) 1);
            }
        }

        if (selectedLayer != null) {
            selectedLayer.setSelected(false);
            selectedLayer = null;
        }

        llButtonPanelControls.setVisibility(View.VISIBLE);

        hideFloatingOverlayLayerButtonPanel();
    }

    public Layer getSelectedLayer() {
        return selectedLayer;
    }

    /**
     * The currently selected layer, or null. It is set only through setSelectedLayer and
     * clearSelectedLayer.
     */
    Layer selectedLayer;


    /**
     * The order of the checks matters. The overload return types show that CharacterLayer is a
     * TextLayer and TaggedImageLayer is an ImageLayer, so the subtype tests must run before their
     * parent types or the wrong overload would copy them. Watermark, default watermark, background
     * frame and pencil sketch layers give null. The copy is not added to the editor here.
     */
    public Layer duplicateLayer(Layer layerToDuplicate) {
        Layer layerToReturn = null;

        try {
            if (layerToDuplicate instanceof WatermarkLayer) {
                //Do nothing for watermark layer
            } else if (layerToDuplicate instanceof DefaultWatermarkLayer) {
                //Do nothing for default watermark layer
            } else if (layerToDuplicate instanceof BackgroundFrameLayer) {
                //Do nothing for background frame layer
            } else if (layerToDuplicate instanceof PencilSketchLayer) {
                //Do nothing for pencil sketch layer
            } else if (layerToDuplicate instanceof CharacterLayer) {
                layerToReturn = duplicateLayer((CharacterLayer) layerToDuplicate);
            } else if (layerToDuplicate instanceof TextLayer) {
                layerToReturn = duplicateLayer((TextLayer) layerToDuplicate);
            } else if (layerToDuplicate instanceof TaggedImageLayer) {
                layerToReturn = duplicateLayer((TaggedImageLayer) layerToDuplicate);
            } else if (layerToDuplicate instanceof ClipArtLayer) {
                layerToReturn = duplicateLayer((ClipArtLayer) layerToDuplicate);
            } else if (layerToDuplicate instanceof ImageLayer) {
                layerToReturn = duplicateLayer((ImageLayer) layerToDuplicate);
            }

            // Moves the copy 50 px up and left, stopping at 0. A coordinate already at or below 0
            // is left alone, so (30, 200) becomes (0, 150) and (-10, 80) becomes (-10, 30).
            if (layerToReturn != null) {
                Point currentPosition = layerToReturn.getPosition();
                int newPosX = currentPosition.x;
                if (newPosX > 0) {
                    newPosX -= 50;
                    if (newPosX < 0) {
                        newPosX = 0;
                    }
                }

                int newPosY = currentPosition.y;
                if (newPosY > 0) {
                    newPosY -= 50;
                    if (newPosY < 0) {
                        newPosY = 0;
                    }
                }

                Point newPosition = new Point(newPosX, newPosY);
                layerToReturn.setPosition(newPosition);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure in any copy overload yields null rather than a partially built layer.
            layerToReturn = null;
        }

        return layerToReturn;
    }


    /**
     * Copies the layer through its template JSON. The copy then gets its own id and a mutable copy
     * of the bitmap, so later edits to either layer's bitmap do not affect the other.
     */
    public ClipArtLayer duplicateLayer(ClipArtLayer clipArtLayerToCopyFrom) throws JSONException {

        JSONObject layerConfiguration = clipArtLayerToCopyFrom.toTemplateJsonObject();

        ClipArtLayer layerToAdd = new ClipArtLayer(this, null, layerConfiguration, ((Layer.SimpleLayerCallbacks) parentActivity));

        layerToAdd.generateNewId();

        layerToAdd.bitmap = clipArtLayerToCopyFrom.bitmap.copy(clipArtLayerToCopyFrom.bitmap.getConfig(), true);

        layerToAdd.getElementView().setImageBitmap(layerToAdd.bitmap);

        return layerToAdd;
    }

    /**
     * Same pattern as the clip-art copy, except the copied bitmap is passed into the constructor.
     * The result is still a TaggedImageLayer.
     */
    public ImageLayer duplicateLayer(TaggedImageLayer taggedImageLayerToCopyFrom) throws JSONException {
        JSONObject layerConfiguration = taggedImageLayerToCopyFrom.toTemplateJsonObject();

        Bitmap newBitmap = taggedImageLayerToCopyFrom.bitmap.copy(taggedImageLayerToCopyFrom.bitmap.getConfig(), true);

        TaggedImageLayer layerToAdd = new TaggedImageLayer(this, null, layerConfiguration, newBitmap, ((Layer.SimpleLayerCallbacks) parentActivity));

        layerToAdd.generateNewId();

        layerToAdd.getElementView().setImageBitmap(layerToAdd.bitmap);

        return layerToAdd;
    }

    public ImageLayer duplicateLayer(ImageLayer imageLayerToCopyFrom) throws JSONException {
        JSONObject layerConfiguration = imageLayerToCopyFrom.toTemplateJsonObject();

        Bitmap newBitmap = imageLayerToCopyFrom.bitmap.copy(imageLayerToCopyFrom.bitmap.getConfig(), true);

        ImageLayer layerToAdd = new ImageLayer(this, null, layerConfiguration, newBitmap, ((Layer.SimpleLayerCallbacks) parentActivity));

        layerToAdd.generateNewId();

        layerToAdd.getElementView().setImageBitmap(layerToAdd.bitmap);

        return layerToAdd;
    }

    /**
     * Character and text copies need no bitmap work. Everything comes from the JSON configuration,
     * and only the id is renewed.
     */
    public TextLayer duplicateLayer(CharacterLayer characterLayerToCopyFrom) throws JSONException {
        JSONObject layerConfiguration = characterLayerToCopyFrom.toTemplateJsonObject();

        CharacterLayer layerToAdd = new CharacterLayer(this, null, layerConfiguration, ((Layer.SimpleLayerCallbacks) parentActivity));

        layerToAdd.generateNewId();

        return layerToAdd;
    }

    public TextLayer duplicateLayer(TextLayer textLayerToCopyFrom) throws JSONException {
        JSONObject layerConfiguration = textLayerToCopyFrom.toTemplateJsonObject();

        TextLayer layerToAdd = new TextLayer(this, null, layerConfiguration, ((Layer.SimpleLayerCallbacks) parentActivity));

        layerToAdd.generateNewId();

        return layerToAdd;
    }

    /**
     * Stores the padding fraction that initialize reads. It applies to editors built afterwards.
     */
    public static void setLayerContainerPaddingPercentageToUse(Context context, float newPaddingPercent) {


        FbbUtils.saveToSharedPreferences(context, Editor.LAYER_CONTAINER_PADDING_PERCENTAGE_TO_USE, newPaddingPercent);
    }

    /**
     * Defaults to 0.05, that is, five percent of the canvas width on each side.
     */
    public static float getLayerContainerPaddingPercentageToUse(Context context) {
        return FbbUtils.getFloatFromSharedPreferences(context, Editor.LAYER_CONTAINER_PADDING_PERCENTAGE_TO_USE, 0.05f);
    }

    /**
     * Defaults to true, so the GIF entry shows unless it has been switched off.
     */
    public static Boolean isExportAsGifEnabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, Editor.IS_EXPORT_AS_GIF_ENABLED, true);
    }

    public static void setIsExportAsGifEnabled(Context context, boolean isMemeImagesDisabled) {
        FbbUtils.saveToSharedPreferences(context, Editor.IS_EXPORT_AS_GIF_ENABLED, Boolean.valueOf(isMemeImagesDisabled));
    }


    /**
     * Defaults to false, which hides the repeat-count row in the animation order popup.
     */
    public static Boolean isAnimationRepeatCountEnabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, Editor.IS_ANIMATION_REPEAT_COUNT_ENABLED, false);
    }

    public static void setAnimationRepeatCountEnabled(Context context, boolean isAnimationRepeatCountEnabled) {
        FbbUtils.saveToSharedPreferences(context, Editor.IS_ANIMATION_REPEAT_COUNT_ENABLED, Boolean.valueOf(isAnimationRepeatCountEnabled));
    }

    /**
     * Always false before Android 5.0, whatever the stored value. Otherwise it defaults to false.
     */
    public static Boolean isExportAsMp4Enabled(Context context) {

        if (!FbbApplication.isAndroidLollipop5_0OrGreater)
            return false;
        return FbbUtils.getBooleanFromSharedPreferences(context, Editor.IS_EXPORT_AS_MP4_ENABLED, false);
    }

    public static void setIsExportAsMp4Enabled(Context context, boolean isMemeImagesDisabled) {
        FbbUtils.saveToSharedPreferences(context, Editor.IS_EXPORT_AS_MP4_ENABLED, Boolean.valueOf(isMemeImagesDisabled));
    }

    /**
     * The cache bitmap is copied before the cache is disabled, because disabling the cache
     * releases the bitmap it holds.
     */
    private Bitmap exportAsBitmapUsingDrawingCache() {

        layerContainer.setDrawingCacheEnabled(true);

        Bitmap bitmap = Bitmap.createBitmap(layerContainer.getDrawingCache());

        layerContainer.setDrawingCacheEnabled(false);

        log("exportAsBitmapUsingDrawingCache using drawing cache : " + bitmap + " || " + bitmap.getByteCount());

        return bitmap;
    }


    /**
     * Draws the container into a bitmap scaled by scalingFactor; a 400x600 container at 0.5 gives
     * 200x300. The canvas scale lets the view draw at its own size while filling a bitmap of a
     * different size.
     */
    public Bitmap exportAsBitmapForTemporaryUse(float scalingFactor) {

        int initialWidth = layerContainer.getWidth();
        int initialHeight = layerContainer.getHeight();

        Bitmap b = Bitmap.createBitmap((int) (initialWidth * scalingFactor), (int) (initialHeight * scalingFactor), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);

        layerContainer.layout(0, 0, initialWidth, initialHeight);

        c.scale(scalingFactor, scalingFactor);

        layerContainer.draw(c);

        return b;
    }

    /**
     * Full-size export. Any Exception or Error, such as running out of memory for the ARGB_8888
     * bitmap, triggers a garbage collection request and a retry through the drawing cache.
     */
    public Bitmap exportAsBitmap() {

        Bitmap bitmap;

        try {

            bitmap = Bitmap.createBitmap(

                    layerContainer.getWidth(),

                    layerContainer.getHeight(),

                    Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(bitmap);

            layerContainer.layout(0, 0, layerContainer.getWidth(), layerContainer.getHeight());

            layerContainer.draw(c);

        } catch (Exception e) {
            FbbUtils.triggerGarbageCollector();
            e.printStackTrace();
            bitmap = exportAsBitmapUsingDrawingCache();
        } catch (Error e) {
            FbbUtils.triggerGarbageCollector();
            e.printStackTrace();
            bitmap = exportAsBitmapUsingDrawingCache();
        }

        return bitmap;
    }

    /**
     * Padding is set equally on all sides in initialize, so the left value stands for all four.
     */
    public int getLayerContainerPaddingInPx() {
        return layerContainer.getPaddingLeft();
    }

    public Size getExpectedImageSize() {
        Size originalSize = Size.from(layerContainer);
        return originalSize;
    }

    /**
     * Multiplies the container size by getRequiredScalingFactor. A 600x600 container gets a factor
     * of 2.5, which gives 1500x1500.
     */
    public Size getExpectedHighDefinitionImageSize() {
        Size originalSize = Size.from(layerContainer);

        return Size.multiplyBy(originalSize, getRequiredScalingFactor(originalSize));
    }

    public static void setRequiredScalingFactor(Context context, float newScalingFactor) {


        FbbUtils.saveToSharedPreferences(context, Editor.EDITOR_CANVAS_SCALING_TO_USE, newScalingFactor);
    }

    /**
     * A stored non-zero preference is used as is. The default 0 picks a factor from the larger
     * side: over 1800 gives 1.25, over 1500 gives 1.5, over 1000 gives 2, over 800 gives 2.25,
     * over 550 gives 2.5, else 3. For 1080x1920 the height exceeds 1800, so the factor is 1.25; a
     * side of exactly 550 still gets 3.
     */
    public float getRequiredScalingFactor(Size originalSize) {

        float scalingFactor = 0;


        scalingFactor = FbbUtils.getFloatFromSharedPreferences(context, Editor.EDITOR_CANVAS_SCALING_TO_USE, scalingFactor);

        if (scalingFactor == 0) {
            if ((originalSize.width > 1800) || (originalSize.height > 1800)) {
                scalingFactor = 1.25f;
            } else if ((originalSize.width > 1500) || (originalSize.height > 1500)) {
                scalingFactor = 1.5f;
            } else if ((originalSize.width > 1000) || (originalSize.height > 1000)) {
                scalingFactor = 2f;
            } else if ((originalSize.width > 800) || (originalSize.height > 800)) {
                scalingFactor = 2.25f;
            } else if ((originalSize.width > 550) || (originalSize.height > 550)) {
                scalingFactor = 2.5f;
            } else {
                scalingFactor = 3f;
            }


            log("Using Scaling Factor : " + scalingFactor + " for - " + originalSize + " to reach : " + Size.multiplyBy(originalSize, scalingFactor));
        }

        return scalingFactor;
    }

    public static void setRequiredScalingFactorForGifCanvas(Context context, float newScalingFactor) {


        FbbUtils.saveToSharedPreferences(context, Editor.EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS, newScalingFactor);
    }

    /**
     * A stored non-zero value wins. Otherwise the factor starts at 1 and only shrinks oversized
     * canvases toward a square box chosen by duration: 1400 px under 5000 ms, 900 px over 15000
     * ms, and 1000 px in between, bounds included. An 8000 ms animation on a 1080x1080 canvas uses
     * the 1000 px box, while a 900x900 canvas keeps a factor of 1.
     */
    public float getScalingFactorForGifCanvas(Size originalSize, long totalAnimationDuration) {

        float scalingFactor = 0;

        scalingFactor = FbbUtils.getFloatFromSharedPreferences(context, Editor.EDITOR_CANVAS_SCALING_TO_USE_FOR_GIF_CANVAS, scalingFactor);

        if (scalingFactor == 0) {

            scalingFactor = 1;

            if (totalAnimationDuration < 5000) {
                if ((originalSize.width > 1400) || (originalSize.height > 1400)) {
                    scalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(originalSize.getWidth(), originalSize.getHeight(), new Size(1400, 1400));
                }
            } else if (totalAnimationDuration > 15000) {
                if ((originalSize.width > 900) || (originalSize.height > 900)) {
                    scalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(originalSize.getWidth(), originalSize.getHeight(), new Size(900, 900));
                }
            } else {
                if ((originalSize.width > 1000) || (originalSize.height > 1000)) {
                    scalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(originalSize.getWidth(), originalSize.getHeight(), new Size(1000, 1000));
                }
            }

            log("Using Scaling Factor : " + scalingFactor + " for - " + originalSize + " to reach : " + Size.multiplyBy(originalSize, scalingFactor));
        }

        return scalingFactor;
    }

    /**
     * Draws the container at the factor getScaleFactorForDesiredSize returns for its own size,
     * falling back to exportAsBitmap if that fails. The result is resized with
     * scaleBitmapToStickerSize and handed to the listener synchronously, on the calling thread.
     */
    public void exportAsBitmapWithScale(final FileIconLoader.OnFileIconLoaderListener listener) {
        Bitmap testBitmap = null;

        try {
            int initialWidth = layerContainer.getWidth();
            int initialHeight = layerContainer.getHeight();

            float scalingFactor = (float) FileIconLoader.getScaleFactorForDesiredSize(initialWidth, initialHeight, new Size(initialWidth, initialHeight));

            Bitmap b = Bitmap.createBitmap((int) (initialWidth * scalingFactor), (int) (initialHeight * scalingFactor), Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(b);

            layerContainer.layout(0, 0, initialWidth, initialHeight);

            c.scale(scalingFactor, scalingFactor);

            layerContainer.draw(c);


            log(" ~~~~~~~~~~\n - scalingFactor : " + scalingFactor);

            log("original Size : " + initialWidth + ", " + initialHeight);

            log("scaled Size : " + (initialWidth * scalingFactor) + ", " + (initialHeight * scalingFactor));

            log(" ~~~~~~~~~~\n\n exportWithScale - done : ");

            testBitmap = b;


        } catch (Error e) {
            log("using backup exportAsBitmap due to Error : " + e);
            e.printStackTrace();
        } catch (Exception e) {
            log("using backup exportAsBitmap due to Exception : " + e);
            e.printStackTrace();
        }

        if (testBitmap == null) {
            testBitmap = exportAsBitmap();
        }

        Bitmap resizedBitmap = FileIconLoader.scaleBitmapToStickerSize(testBitmap);

        log("export and resize : " + Size.from(testBitmap) + " to " + Size.from(resizedBitmap));

        listener.onFileIconLoadingComplete(resizedBitmap);
    }

    private void exportAsBitmapWithScale_Ununsed(boolean asHdImage, final FileIconLoader.OnFileIconLoaderListener listener) {

        if (!asHdImage) {
            log("Scale factor is 1, not using scaling in view");
            listener.onFileIconLoadingComplete(exportAsBitmap());
        } else {
            try {
                int initialWidth = layerContainer.getWidth();
                int initialHeight = layerContainer.getHeight();

                float scalingFactor = getRequiredScalingFactor(new Size(initialWidth, initialHeight));

                Bitmap b = Bitmap.createBitmap((int) (initialWidth * scalingFactor), (int) (initialHeight * scalingFactor), Bitmap.Config.ARGB_8888);

                Canvas c = new Canvas(b);

                layerContainer.layout(0, 0, initialWidth, initialHeight);

                c.scale(scalingFactor, scalingFactor);

                layerContainer.draw(c);


                log(" ~~~~~~~~~~\n - scalingFactor : " + scalingFactor);

                log("original Size : " + initialWidth + ", " + initialHeight);

                log("scaled Size : " + (initialWidth * scalingFactor) + ", " + (initialHeight * scalingFactor));

                log(" ~~~~~~~~~~\n\n exportWithScale - done : ");

                listener.onFileIconLoadingComplete(b);


            } catch (Error e) {
                log("using backup exportAsBitmap due to Error : " + e);
                e.printStackTrace();
                listener.onFileIconLoadingComplete(exportAsBitmap());
            } catch (Exception e) {
                log("using backup exportAsBitmap due to Exception : " + e);
                e.printStackTrace();
                listener.onFileIconLoadingComplete(exportAsBitmap());
            }
        }
    }


    /**
     * Writes the draft into the session folder: JSON passed through AESHelper.doEncryption as
     * config.dat, plus a PNG of the canvas named through changeFileExtensionToEditorAsset. The
     * in-progress flag is cleared before the final write, and the own-templates list is marked for
     * reload. The result is whatever createAndSaveFile reports; any exception shows a toast and
     * returns false.
     */
    public boolean saveAsDraft() throws Exception {
        boolean ret = false;

        log("saveAsDraft : " + isSavingDraftInProgress);

        try {
            isSavingDraftInProgress = true;
            File draftDirectory = getDraftDirectory();

            draftDirectory.mkdirs();

            JSONObject config = toDraftJsonObject();

            Bitmap bitmap = exportAsBitmap();

            FbbUtils.saveBitmapToFile(new File(draftDirectory, FileIconLoader.changeFileExtensionToEditorAsset("editor.png")), bitmap, Bitmap.CompressFormat.PNG, 100);

            File jsonFile = new File(draftDirectory, "config.dat");

            String normalizedContent = config.toString();

            normalizedContent = AESHelper.doEncryption(normalizedContent);

            isSavingDraftInProgress = false;

            SelectOwnDraftsAndTemplatesFragment.reloadOwnTemplatesOnShow = true;

            ret = FbbUtils.createAndSaveFile(jsonFile.getAbsolutePath(), normalizedContent);

        } catch (Exception e) {
            isSavingDraftInProgress = false;
            FbbUtils.showShortToast(parentActivity, "Failed to save as template");
        }

        return ret;
    }

    /**
     * Stores an editable copy of an exported image. sessionId becomes the image id, so
     * getDraftDirectory names that image's folder, and any existing content there is deleted
     * first. uniqueId.dat and the encrypted config.dat are written, but no preview PNG. The return
     * value is the config.dat write result; exceptions return false without a message.
     */
    public boolean saveAsEditableExportedEditorImage(ExportedEditorImage exportedEditorImage) throws Exception {
        boolean ret = false;

        log("saveAsEditableExportedEditorImage : " + isSavingDraftInProgress);

        try {
            isSavingDraftInProgress = true;

            sessionId = exportedEditorImage.getId();

            File editableTemplateDirectory = getDraftDirectory();

            if (editableTemplateDirectory.exists()) {
                FbbFileSystem.deleteRecursive(editableTemplateDirectory, false);
            } else {
                editableTemplateDirectory.mkdirs();
            }

            JSONObject config = toDraftJsonObject();

            log("saveAsEditableExportedEditorImage config : " + config.toString(2));

            File jsonFile = new File(editableTemplateDirectory, "config.dat");

            String normalizedContent = config.toString();

            normalizedContent = AESHelper.doEncryption(normalizedContent);

            isSavingDraftInProgress = false;

            File uniqueIdFile = new File(editableTemplateDirectory, "uniqueId.dat");

            FbbUtils.createAndSaveFile(uniqueIdFile.getAbsolutePath(), exportedEditorImage.getUniqueId());

            ret = FbbUtils.createAndSaveFile(jsonFile.getAbsolutePath(), normalizedContent);

        } catch (Exception e) {
            isSavingDraftInProgress = false;
        }

        return ret;
    }


    /**
     * The draft form adds sessionId and isWorkInProgress to what toJsonObject writes, and
     * serializes layers with toDraftJsonObject. Pencil sketch and default watermark layers are
     * skipped, and layerIndex counts only written layers, so the array has no gaps.
     */
    @CallSuper
    protected JSONObject toDraftJsonObject() throws JSONException {
        JSONObject config = new JSONObject();

        config.put("sessionId", sessionId);
        config.put("isWorkInProgress", isWorkInProgress);

        config.put("maxSize", getMaxSize().toJsonObject());
        config.put("size", getSize().toJsonObject());
        config.put("editorSizeType", editorSizeType.toString());
        config.put("editorLayoutType", editorLayoutType.toString());

        config.put("backgroundColor", backgroundColor);
        config.put("backgroundPattern", backgroundPattern);

        if (selectedEditorAnimationPreset != null) {
            config.put("selectedEditorAnimationPreset", selectedEditorAnimationPreset.toJsonObject());
        }

        config.put("selectedEditorAnimationLastFrameDelay", selectedEditorAnimationLastFrameDelay);
        config.put("selectedEditorAnimationRepeatCount", selectedEditorAnimationRepeatCount);

        JSONArray jsonArray = new JSONArray();
        int layerIndex = 0;
        for (Layer layer : getLayers()) {

            if (layer instanceof PencilSketchLayer) {
                continue;
            }

            if (layer instanceof DefaultWatermarkLayer) {
                continue;
            }

            jsonArray.put(layerIndex++, layer.toDraftJsonObject());
        }

        config.put("layers", jsonArray);

        return config;
    }

    /**
     * Returns the folder named by sessionId: under draft works while work is in progress, under
     * exported images otherwise. setWorkInProgress and saveAsEditableExportedEditorImage change
     * which folder this returns.
     */
    public File getDraftDirectory() {
        return isWorkInProgress ? new File(FbbFileSystem.getDraftWorksDirectory(), sessionId + "") : new File(FbbFileSystem.getExportedImagesDirectory(), sessionId + "");
    }

    /**
     * Uses the same naming for an arbitrary id, but chooses the parent folder by
     * isFromDraftTemplate rather than isWorkInProgress.
     */
    public File getDraftDirectoryFor(long customSessionId) {
        return isFromDraftTemplate ? new File(FbbFileSystem.getDraftWorksDirectory(), customSessionId + "") : new File(FbbFileSystem.getExportedImagesDirectory(), customSessionId + "");
    }

    public EditorAnimationPreset getSelectedEditorAnimationPreset() {
        return selectedEditorAnimationPreset;
    }

    /**
     * With no preset yet, the default preset is applied to every layer first, so each layer has an
     * animation. A CustomEditorAnimationPreset then replaces it and keeps those per-layer
     * settings.
     */
    public void setSelectedEditorAnimationPresetToCustom() {
        if (selectedEditorAnimationPreset == null) {
            selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
            selectedEditorAnimationPreset.setAnimationToAllLayers(true);
        }

        selectedEditorAnimationPreset = new CustomEditorAnimationPreset(this);
    }

    /**
     * Narrows the seek bar by 48 dp and flanks it with two 24 dp buttons. Plus is inserted at
     * index + 1 before minus is inserted at index. That pushes the seek bar and plus one place
     * right, ending as minus, seek bar, plus. Layout params exist after addView because the parent
     * supplies defaults.
     */
    protected void addPlusAndMinusButtonsToSeekBar(SeekBar seekBar, View.OnClickListener onMinusButtonClicked, View.OnClickListener onPlusButtonClicked) {
        ViewGroup parent = (ViewGroup) seekBar.getParent();
        int indexOfSeekBar = parent.indexOfChild(seekBar);

        ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
        layoutParams.width -= FbbUtils.convertDpToPixels(context, 48);
        seekBar.setLayoutParams(layoutParams);

        View plusButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_plus_button, null, false);
        plusButton.setOnClickListener(onPlusButtonClicked);
        parent.addView(plusButton, indexOfSeekBar + 1);

        ViewGroup.LayoutParams plusButtonLayoutParams = plusButton.getLayoutParams();
        plusButtonLayoutParams.width = FbbUtils.convertDpToPixels(context, 24);
        plusButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        plusButton.setLayoutParams(plusButtonLayoutParams);

        View minusButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_minus_button, null, false);
        minusButton.setOnClickListener(onMinusButtonClicked);
        parent.addView(minusButton, indexOfSeekBar);

        ViewGroup.LayoutParams minusButtonLayoutParams = minusButton.getLayoutParams();
        minusButtonLayoutParams.width = FbbUtils.convertDpToPixels(context, 24);
        minusButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        minusButton.setLayoutParams(minusButtonLayoutParams);
    }

    public boolean isTransparentBackground() {
        return backgroundColor == Color.TRANSPARENT && backgroundPattern == null;
    }

    public void log(String data) {
        FbbUtils.log(getClass().getSimpleName(), data);
    }

    public void logError(String data) {
        FbbUtils.logError(getClass().getSimpleName(), data);
    }

    public void logWarning(String data) {
        FbbUtils.logWarning(getClass().getSimpleName(), data);
    }

    View llAnimationOrderContainer;
    FbbRecyclerView rvAnimationOrder;
    View llSetAnimationOrderDoneButton;
    View llSetAnimationOrderCancelButton;
    ItemTouchHelper rvAnimationOrderItemTouchHelper;
    EditorAnimationPreset selectedEditorAnimationPreset;
    Spinner spEditorAnimationLastFrameDelay;
    ArrayList<Integer> allEditorAnimationDelays;
    Spinner spEditorAnimationRepeatCount;
    ArrayList<Layer> layersToShowInAnimationOrderRecyclerView;
    AnimationOrderRecyclerAdapter animationOrderRecyclerAdapter;
    ArrayList<EditorAnimationPreset> allEditorAnimationPresets;

    /**
     * Last-frame hold for GIF export, in milliseconds. It stays 2000 unless a template, saved
     * state or the spinner changes it.
     */
    int selectedEditorAnimationLastFrameDelay = 2000;

    View flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations;

    /**
     * Returns true when the editor consumed the back press. That happens when a selection is
     * cleared, when a touch-blocking preview is running, or when the animation order popup is
     * visible (in which case nothing changes here). Only when none of these hold does the activity
     * get the back press.
     */
    public boolean handleBackPressed() {

        boolean handledBackPressInEditor = true;

        if (getSelectedLayer() != null) {
            clearSelectedLayer();
        } else if (isTouchBlockedForAnimationPreview()) {
            //Back press is handled, by blocking all touches and permitting only back press on Animation preview.
            log("isTouchBlockedForAnimationPreview is true");
        } else if (!isAnimationOrderPopupVisible()) {
            handledBackPressInEditor = false;
        }

        return handledBackPressInEditor;
    }


    /**
     * Restores from a saved or draft configuration. The source flags come from the configuration,
     * and a scale ratio fitting the saved size into maxSize is computed before the canvas is
     * resized or any layer is built. Layers are then created by className, and animation settings
     * are applied only when present.
     */
    public void initializeFromSavedInstanceStateConfiguration() throws JSONException {

        if (savedInstanceStateConfiguration.optBoolean("isFromDraftTemplate", false)) {
            baseDraftTemplateId = savedInstanceStateConfiguration.getLong("sessionId");
            isFromDraftTemplate = true;
            isFromExporedEditorImageTemplate = false;
        } else if (savedInstanceStateConfiguration.optBoolean("isFromExportedEditorImageTemplate", false)) {
            baseDraftTemplateId = savedInstanceStateConfiguration.getLong("sessionId");
            isFromExporedEditorImageTemplate = true;
            isFromDraftTemplate = false;
        }


        // doInit must run first, because it stores the ratio in static fields that
        // convertSizeUsingRatio and the other convert methods read. A saved 1000x1500 canvas with
        // a 1080x1920 maximum gives min(1.08, 1.28) = 1.08, so the canvas becomes 1080x1620.
        DraftTemplateHelper.doInit(this, Size.from(savedInstanceStateConfiguration.getJSONObject("size")));
        updateRootViewSize(DraftTemplateHelper.convertSizeUsingRatio(Size.from(savedInstanceStateConfiguration.getJSONObject("size"))));

        try {
            updateBackgroundTypeHint();
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONArray layersArr = savedInstanceStateConfiguration.getJSONArray("layers");

        Layer.SimpleLayerCallbacks simpleLayerCallbacks = (Layer.SimpleLayerCallbacks) parentActivity;

        for (int i = 0; i < layersArr.length(); i++) {
            Layer layerToAdd = null;

            JSONObject layerConfiguration = layersArr.getJSONObject(i);

            log("layerConfiguration : " + layerConfiguration);

            // Entries without className, or with a name not listed, are skipped without error. The
            // array order becomes the order of insertion below the watermark.
            if (layerConfiguration.has("className")) {
                switch (layerConfiguration.getString("className")) {
                    case "TextLayer":
                        layerToAdd = new TextLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;
                    case "CharacterLayer":
                        layerToAdd = new CharacterLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;
                    case "ClipArtLayer":
                        layerToAdd = new ClipArtLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;
                    case "BackgroundFrameLayer":
                        layerToAdd = new BackgroundFrameLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;
                    case "ImageLayer":
                        layerToAdd = new ImageLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;
                    case "TaggedImageLayer":
                        layerToAdd = new TaggedImageLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;
                    case "WatermarkLayer":
                        layerToAdd = new WatermarkLayer(this, null, layerConfiguration, simpleLayerCallbacks);
                        break;

                }

                log("Added layer " + layerToAdd);
                if (layerToAdd != null) {
                    addLayer(layerToAdd);
                }
            }
        }

        // Read after the layers are added, so a non-custom preset pushes its order onto the
        // restored layers.
        if (savedInstanceStateConfiguration.has("selectedEditorAnimationPreset")) {
            selectedEditorAnimationPreset = EditorAnimationPreset.from(this, savedInstanceStateConfiguration.getJSONObject("selectedEditorAnimationPreset"));

            if (!(selectedEditorAnimationPreset instanceof CustomEditorAnimationPreset)) {
                selectedEditorAnimationPreset.setAnimationOrderToAllLayers();
            }
        }

        if (savedInstanceStateConfiguration.has("selectedEditorAnimationLastFrameDelay")) {
            setSelectedEditorAnimationLastFrameDelay(savedInstanceStateConfiguration.optInt("selectedEditorAnimationLastFrameDelay", 2000));
        }

        if (savedInstanceStateConfiguration.has("selectedEditorAnimationRepeatCount")) {
            setSelectedEditorAnimationRepeatCount(savedInstanceStateConfiguration.optInt("selectedEditorAnimationRepeatCount", 0));
        }
    }

    /**
     * Saves the template-form JSON string under editorConfiguration. A JSON error leaves the
     * bundle without that key.
     */
    public void onSaveInstanceState(Bundle outState) {
        try {
            final JSONObject editorConfiguration = toJsonObject();

            outState.putString("editorConfiguration", editorConfiguration.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented on the hosting side. Button callbacks come from click listeners on the UI
     * thread. onExportAsGifImageDone and onExportAsGifImageFailed are called from the background
     * thread started in stopCachingBitmaps_Gif, so view work in them must be moved to the UI
     * thread.
     */
    public interface EditorCallbacks {
        void onAddItemButtonClicked();

        void onAddLayerButtonClicked_Image();

        void onAddLayerButtonClicked_Text();

        void onAddLayerButtonClicked_Sticker();

        void onAddLayerButtonClicked_Character();

        void onAddLayerButtonClicked_TaggedImage();

        void onAddLayerButtonClicked_ClipArt();

        void onExportToDiskButtonClicked();

        void onExportAsTemplateButtonClicked();

        void onRemoveDefaultWatermarkClicked();

        void onExportToDiskHDButtonClicked();

        void onExportAsGifImageButtonClicked();

        void onExportAsMp4VideoButtonClicked();

        void onExportAsGifImageFailed(String errorMessage);

        void onExportAsGifImageDone(File destination, Bitmap lastFrameBitmap, Size exportedImageSize);

        void onExportAsMp4VideoDone(File destination, Size exportedImageSize);

        void onExportAsDraftButtonClicked();
    }

    /**
     * A static ratio shared by everything that converts saved coordinates. After doInit,
     * widthRatio and heightRatio are equal; before the first doInit they are both 1.
     */
    public static class DraftTemplateHelper {
        static double widthRatio = 1, heightRatio = 1;

        private static void doInit(Editor editor, Size originalSize) {
            widthRatio = editor.getMaxSize().getWidth() * 1.0 / originalSize.getWidth();
            heightRatio = editor.getMaxSize().getHeight() * 1.0 / originalSize.getHeight();
            widthRatio = Math.min(widthRatio, heightRatio);
            heightRatio = widthRatio;
        }

        /**
         * Truncates toward zero. At a ratio of 1.08, 333 becomes 359.64, which is stored as 359.
         */
        public static int convertWidthUsingRatio(int width) {
            int newWidth = 0;

            newWidth = (int) (width * widthRatio);

            return newWidth;
        }

        public static int convertHeightUsingRatio(int height) {
            int newHeight = 0;

            newHeight = (int) (height * heightRatio);

            return newHeight;
        }

        public static Size convertSizeUsingRatio(Size size) {
            int newWidth = convertWidthUsingRatio(size.getWidth());
            int newHeight = convertHeightUsingRatio(size.getHeight());

            return new Size(newWidth, newHeight);
        }
    }

    /**
     * Template export and saved-instance state both use the same JSON as toJsonObject.
     */
    public JSONObject toTemplate() throws JSONException {
        return toJsonObject();
    }

    /**
     * Template form: maximum and current sizes, size and layout type names, background, animation
     * settings, and layers via toTemplateJsonObject. Default watermark and pencil sketch layers
     * are left out, with no gaps in the array.
     */
    @CallSuper
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject config = new JSONObject();

        config.put("maxSize", getMaxSize().toJsonObject());
        config.put("size", getSize().toJsonObject());
        config.put("editorSizeType", editorSizeType.toString());
        config.put("editorLayoutType", editorLayoutType.toString());

        config.put("backgroundColor", backgroundColor);
        config.put("backgroundPattern", backgroundPattern);

        if (selectedEditorAnimationPreset != null) {
            config.put("selectedEditorAnimationPreset", selectedEditorAnimationPreset.toJsonObject());
        }

        config.put("selectedEditorAnimationLastFrameDelay", selectedEditorAnimationLastFrameDelay);
        config.put("selectedEditorAnimationRepeatCount", selectedEditorAnimationRepeatCount);

        JSONArray jsonArray = new JSONArray();
        int layerIndex = 0;
        for (Layer layer : getLayers()) {

            if (layer instanceof DefaultWatermarkLayer) {
                continue;
            }

            if (layer instanceof PencilSketchLayer) {
                continue;
            }

            jsonArray.put(layerIndex++, layer.toTemplateJsonObject());
        }

        config.put("layers", jsonArray);

        return config;
    }

    //Animation Order
    public void initAnimationOrderPopup() {
        // Built once, on the first showAnimationOrderPopup. It looks up the popup in the activity,
        // wires done and cancel, fills and preselects the delay and repeat spinners, and attaches
        // a recycler whose rows move only by an explicit drag.
        llAnimationOrderContainer = getParentActivity().findViewById(R.id.llAnimationOrderContainer);
        llAnimationOrderContainer.setVisibility(View.GONE);

        llSetAnimationOrderDoneButton = llAnimationOrderContainer.findViewById(R.id.llSetAnimationOrderDoneButton);
        llSetAnimationOrderDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimationOrderPopup(true);
            }
        });

        llSetAnimationOrderCancelButton = llAnimationOrderContainer.findViewById(R.id.llSetAnimationOrderCancelButton);
        llSetAnimationOrderCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimationOrderPopup(false);
            }
        });

        allEditorAnimationPresets = EditorAnimationPreset.getAllAvailableEditorAnimationPresets(this);


        spEditorAnimationLastFrameDelay = (Spinner) llAnimationOrderContainer.findViewById(R.id.spEditorAnimationLastFrameDelay);
        allEditorAnimationDelays = EditorAnimationPreset.getAllAvailableEditorAnimationLastFrameDelays();

        spEditorAnimationLastFrameDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position indexes the delay list, so after a user pick the stored
                // delay is always one of the offered values.
                setSelectedEditorAnimationLastFrameDelay(allEditorAnimationDelays.get(i));
                log("selectedEditorAnimationLastFrameDelay set : " + selectedEditorAnimationLastFrameDelay);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spEditorAnimationLastFrameDelay.setAdapter(new ArrayAdapter<Integer>(getParentActivity(), R.layout.simple_spinner_dropdown_item, allEditorAnimationDelays) {
            @Override
            public View getDropDownView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
                // Labels are whole seconds by integer division, so a 2500 ms entry would read 2s.
                final View view = super.getDropDownView(position, convertView, parent);

                ((TextView) view).setText((allEditorAnimationDelays.get(position) / 1000) + "s");
                return view;
            }

            @Override
            @NonNull
            public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);

                ((TextView) view).setText((allEditorAnimationDelays.get(position) / 1000) + "s");

                // setPadding takes pixels, so this is 6 px on each side.
                int paddingInDp = 6;

                view.setPadding(paddingInDp, paddingInDp, paddingInDp, paddingInDp);
                return view;
            }
        });


        spEditorAnimationRepeatCount = (Spinner) llAnimationOrderContainer.findViewById(R.id.spEditorAnimationRepeatCount);
        spEditorAnimationRepeatCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is the repeat count itself: Forever is 0, followed by 1, 2 and 3.
                setSelectedEditorAnimationRepeatCount(i);

                log("selectedEditorAnimationRepeatCount set : " + selectedEditorAnimationRepeatCount);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spEditorAnimationRepeatCount.setAdapter(new ArrayAdapter<String>(getParentActivity(), R.layout.simple_spinner_dropdown_item, new String[]{"Forever", "1", "2", "3"}) {
            @Override
            public View getDropDownView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
                final View view = super.getDropDownView(position, convertView, parent);

                ((TextView) view).setText(getItem(position));
                return view;
            }

            @Override
            @NonNull
            public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);

                ((TextView) view).setText(getItem(position));

                int paddingInDp = 6;

                view.setPadding(paddingInDp, paddingInDp, paddingInDp, paddingInDp);
                return view;
            }
        });

        log("selectedEditorAnimationLastFrameDelay is not null during init of order popup : " + selectedEditorAnimationLastFrameDelay);

        // Looks for the stored delay in the list. Each Integer is unboxed for ==, so values
        // compare numerically. If none matches, no selection is set here.
        int index = -1;
        for (Integer delay : allEditorAnimationDelays) {
            index++;
            log("delay compare exist index : " + delay + " : " + selectedEditorAnimationLastFrameDelay + " = " + (delay == selectedEditorAnimationLastFrameDelay));
            if (delay == selectedEditorAnimationLastFrameDelay) {
                log("delay Already exist index : " + index);
                spEditorAnimationLastFrameDelay.setSelection(index);
                break;
            }
        }

        // The repeat count doubles as the spinner position, which is valid for 0 to 3.
        spEditorAnimationRepeatCount.setSelection(selectedEditorAnimationRepeatCount);


        // The label and the spinner's parent row are hidden together unless the repeat-count
        // preference is on.
        if (isAnimationRepeatCountEnabled(getParentActivity())) {
            llAnimationOrderContainer.findViewById(R.id.tvEditorAnimationRepeatCountLabel).setVisibility(View.VISIBLE);
            ((View) spEditorAnimationRepeatCount.getParent()).setVisibility(View.VISIBLE);
        } else {
            llAnimationOrderContainer.findViewById(R.id.tvEditorAnimationRepeatCountLabel).setVisibility(View.GONE);
            ((View) spEditorAnimationRepeatCount.getParent()).setVisibility(View.GONE);
        }

        // This list is handed to the adapter, so it is changed in place and never replaced.
        layersToShowInAnimationOrderRecyclerView = new ArrayList<>();

        rvAnimationOrder = (FbbRecyclerView) llAnimationOrderContainer.findViewById(R.id.rvAnimationOrder);

        rvAnimationOrder.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getParentActivity());
        rvAnimationOrder.setLayoutManager(linearLayoutManager);

        // The adapter starts drags through doStartDrag. That is the only way rows move, because
        // long-press drag and swipe are switched off below.
        animationOrderRecyclerAdapter = new AnimationOrderRecyclerAdapter(getParentActivity(), layersToShowInAnimationOrderRecyclerView, rvAnimationOrder, 100, new AnimationOrderRecyclerAdapter.AnimationOrderRecyclerAdapterListener() {
            @Override
            public void onLayerSelected(Layer layer) {
                log("onLayerSelected : " + layer);
            }

            @Override
            public void doStartDrag(Layer layer, RecyclerView.ViewHolder viewHolder) {
                log("doStartDrag : " + layer);
                rvAnimationOrderItemTouchHelper.startDrag(viewHolder);
            }
        });

        rvAnimationOrder.setAdapter(animationOrderRecyclerAdapter);

        rvAnimationOrderItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                final int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            // Swaps the two rows in the shared list as the dragged row passes each position, so
            // the list order matches the screen throughout the drag.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                log("onMove");

                Collections.swap(layersToShowInAnimationOrderRecyclerView, source.getAdapterPosition(), target.getAdapterPosition());
                animationOrderRecyclerAdapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            // After a drag, the preset switches to the last entry of allEditorAnimationPresets.
            // When that entry is a CustomEditorAnimationPreset, onSpEditorAnimationPresetChanged
            // leaves the dragged order alone.
            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
                                RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                log("Moved");
                onSpEditorAnimationPresetChanged(allEditorAnimationPresets.get(allEditorAnimationPresets.size() - 1));
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                log("Swiped");
            }
        });


        rvAnimationOrderItemTouchHelper.attachToRecyclerView(rvAnimationOrder);


        // Starts from the first available preset when none is chosen; otherwise it reapplies the
        // current one. For a non-custom preset, that resets layer order and reloads the list.
        if (selectedEditorAnimationPreset == null) {
            onSpEditorAnimationPresetChanged(allEditorAnimationPresets.get(0));
        } else {
            onSpEditorAnimationPresetChanged(selectedEditorAnimationPreset);
        }

    }


    /**
     * Returns false before the popup has been built.
     */
    public boolean isAnimationOrderPopupVisible() {
        return llAnimationOrderContainer != null && llAnimationOrderContainer.getVisibility() != View.GONE;
    }

    /**
     * Done writes the displayed order into the layers as animation indices 0, 10, 20 and so on,
     * keeping each layer's timing mode. Cancel discards the dragged order. Returns true only if
     * the popup was visible.
     */
    public boolean hideAnimationOrderPopup(boolean isOrderSelected) {

        boolean retValue = false;

        log("hideAnimationOrderPopup : " + isOrderSelected);

        if (llAnimationOrderContainer != null && llAnimationOrderContainer.getVisibility() != View.GONE) {

            if (isOrderSelected) {
                int index = -1;
                for (Layer layer : layersToShowInAnimationOrderRecyclerView) {
                    index++;
                    layer.setAnimationIndexAndMode((index * 10), layer.getAnimationTimingMode());
                }
            }
            llAnimationOrderContainer.setVisibility(View.GONE);
            retValue = true;
        }

        return retValue;
    }

    /**
     * Each show rebuilds the rows from getAnimatableLayers, so the list reflects the current layer
     * indices and any earlier cancelled drag is gone.
     */
    public void showAnimationOrderPopup() {
        if (llAnimationOrderContainer == null) {
            initAnimationOrderPopup();
        }

        llAnimationOrderContainer.setVisibility(View.VISIBLE);

        reloadAnimationOrderRecyclerView();
    }

    public void reloadAnimationOrderRecyclerView() {
        layersToShowInAnimationOrderRecyclerView.clear();
        layersToShowInAnimationOrderRecyclerView.addAll(getAnimatableLayers());
        animationOrderRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * A non-custom preset rewrites order and animation on every layer and refreshes the rows. A
     * custom preset is stored without touching the layers.
     */
    private void onSpEditorAnimationPresetChanged(EditorAnimationPreset newValue) {
        selectedEditorAnimationPreset = newValue;

        log("onSpEditorAnimationPresetChanged : " + selectedEditorAnimationPreset.getFriendlyName());

        if (!(selectedEditorAnimationPreset instanceof CustomEditorAnimationPreset)) {
            selectedEditorAnimationPreset.setAnimationOrderToAllLayers();
            selectedEditorAnimationPreset.setAnimationToAllLayers(true);
            reloadAnimationOrderRecyclerView();
        }
    }

    boolean isAnimationPreviewRunning = false;

    long totalAnimationDuration;

    /**
     * Returns false until the first preview has looked up the overlay.
     */
    public boolean isTouchBlockedForAnimationPreview() {
        return flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations != null && flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.getVisibility() != View.GONE;
    }

    /**
     * Plays the selected preset once while a full-screen overlay blocks touches. The root view
     * alpha goes from 0.999 to 1 with translation already 0, a change too small to see, so the
     * view animator works as a timer of totalAnimationDuration. When it ends, it hides the overlay
     * and stops text preset animations; if cancelled, it stops all layer animations.
     */
    public void showAnimationPreview() {

        log("showAnimationPreview");

        if (flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations == null) {
            flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations = getParentActivity().findViewById(R.id.flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations);
        }


        // Falls back to the default preset so that a preview always has one.
        if (selectedEditorAnimationPreset == null) {
            selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
        }

        isAnimationPreviewRunning = true;

        if (!isSetAnimationIndexDoneAtLeaseOnce) {
            selectedEditorAnimationPreset.setOrderType(EditorAnimationPreset.EditorAnimationOrderType.CUSTOM);
        }

        flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.VISIBLE);


        selectedEditorAnimationPreset.beginLayerAnimations(true);


        totalAnimationDuration = selectedEditorAnimationPreset.calculateTotalAnimationDuration();


        log("totalAnimationDuration : " + totalAnimationDuration);


        rootView.setAlpha(0.999f);
        rootView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1).translationX(0).setDuration(totalAnimationDuration).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                log("onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                log("onAnimationEnd");
                flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.GONE);
                selectedEditorAnimationPreset.stopLayerTextPresetAnimations();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                log("onAnimationCancel");
                flViewForBlockingAllTouchesInEditorAndButtonsWhenShowingAnimations.setVisibility(View.GONE);
                selectedEditorAnimationPreset.stopLayerAnimations();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                log("onAnimationRepeat");
            }
        });
    }

    /**
     * Preference keys used only inside this class, for GIF frame timing and the limit on frames
     * kept in memory.
     */
    private static class Constants {
        static final String NORMAL_GIF_FRAME_DELAY = "NORMAL_GIF_FRAME_DELAY";
        static final String LAST_GIF_FRAME_DELAY = "LAST_GIF_FRAME_DELAY";
        final static String THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY = "THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY";

    }

    /**
     * Render state shared between the UI thread, the capture thread and the frame worker threads.
     */
    boolean isRendingForGif = false;
    boolean continueBitmapRecording = false;
    boolean isStopCachingDone = false;
    ArrayList<BitmapForGif> bitmapsForGifs;
    Bitmap lastGifFrameBitmap = null;
    /**
     * maxNumberOfThreads counts frames scheduled by the capture loop; currentThreadIndex counts
     * frames the UI thread has actually started.
     */
    int maxNumberOfThreads = 0, currentThreadIndex = 0;

    /**
     * Passed to bitmap.compress and also built into the output file names.
     */
    int compressionQuality = 100;

    /**
     * Starts an export render. It shows a touch-blocking overlay that a tap dismisses, starts the
     * layer animations and shows a progress dialog. It then runs the same near-invisible alpha
     * animation as a timer. The timer's start launches the capture loop on a new thread. Its end
     * stops recording and schedules stopCachingBitmaps after the preset's wait, unless stopping
     * has already happened.
     */
    public void doRenderAnimation(boolean isRendingForGif) {

        log("doRenderAnimation starting (" + isRendingForGif + ") " + "\n\n\n\n --- ");

        this.isRendingForGif = isRendingForGif;

        if (selectedEditorAnimationPreset == null) {
            selectedEditorAnimationPreset = EditorAnimationPreset.getDefault(this);
        }

        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations = getParentActivity().findViewById(R.id.flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations);
        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.GONE);
            }
        });

        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.VISIBLE);

        isAnimationPreviewRunning = true;

        if (!isSetAnimationIndexDoneAtLeaseOnce) {
            selectedEditorAnimationPreset.setOrderType(EditorAnimationPreset.EditorAnimationOrderType.CUSTOM);
        }

        final FbbAppCompatActivity activity = getParentActivity();

        selectedEditorAnimationPreset.beginLayerAnimations(false);


        totalAnimationDuration = selectedEditorAnimationPreset.calculateTotalAnimationDuration();

        // A zero duration would end the timer at once, so 3000 ms is used and about three seconds
        // of frames are captured.
        if (totalAnimationDuration == 0) {
            log("totalAnimationDuration is 0  || Need to use a temp holder ");
            totalAnimationDuration = 3000;
        }

        // Time estimate for the message: 10 seconds plus twice the whole seconds of animation.
        // 4500 ms gives 10 + 4 * 2 = 18, and anything over 60, such as 70 for 30000 ms, shows the
        // one-minute text instead.
        int maxSeconds = (int) (10 + (totalAnimationDuration / 1000) * 2);

        if (maxSeconds > 60) {
            activity.showIncrementableProgressDialog("Rendering Animation", "It may take up to 1 minute. Please do not press back/home button");
        } else {

            activity.showIncrementableProgressDialog("Rendering Animation", "It may take up to " + maxSeconds + " seconds. Please do not press back/home button");
        }


        log("totalAnimationDuration : " + totalAnimationDuration);
        log("maxSeconds : " + maxSeconds);


        rootView.setAlpha(0.999f);
        rootView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1).translationX(0).setDuration(totalAnimationDuration).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                // The capture loop sleeps between frames, so it runs on its own thread and posts
                // the drawing back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startCachingBitmapsSync();
                    }
                }).start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the flag ends the capture loop after its current sleep. The delayed
                // stop covers the case where no worker triggers the stop itself.
                continueBitmapRecording = false;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStopCachingDone) {
                            stopCachingBitmaps(bitmapsForGifs);
                        }
                    }
                }, selectedEditorAnimationPreset.getDelayToWaitOnAnimationEndForStopCachingBitmaps());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                log("onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                log("onAnimationRepeat");
            }
        });
    }

    /**
     * Runs on the UI thread, called from both the delayed end handler and the last worker;
     * isStopCachingDone lets only the first call encode. Frames are copied under the list lock,
     * keeping only filled slots, so a worker still writing its frame is left out rather than seen
     * half-set. The overlay is hidden two seconds later.
     */
    private void stopCachingBitmaps(final ArrayList<BitmapForGif> bitmapsForGifs) {

        if (isStopCachingDone) {
            log("isStopCachingDone is true. So skipping");
            return;
        }

        selectedEditorAnimationPreset.stopLayerTextPresetAnimations();

        isStopCachingDone = true;

        final ArrayList<BitmapForGif> capturedFrames = new ArrayList<BitmapForGif>();
        synchronized (bitmapsForGifs) {
            for (BitmapForGif frame : bitmapsForGifs) {
                if (frame != null) {
                    capturedFrames.add(frame);
                }
            }
        }

        if (isRendingForGif) {
            stopCachingBitmaps_Gif(capturedFrames);
        } else {
            stopCachingBitmaps_Mp4(capturedFrames);
        }

        try {
            flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {
                        flViewForBlockingAllTouchesInEditorAndButtonsWhenRenderingAnimations.setVisibility(View.GONE);
                    } catch (Exception e) {

                    }

                }
            }, 2000);
        } catch (Exception e) {

        }
    }

    /**
     * Encodes on a new thread. The first frame fixes the video size, and every frame is added in
     * capture order, with the last one flagged and given a different count argument. The done
     * callback comes from the Mp4Maker listener's onFinished.
     */
    private void stopCachingBitmaps_Mp4(final ArrayList<BitmapForGif> bitmapsForGifs) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                final String filenameWithoutExtension = FbbUtils.replaceIllegalCharsInFileName("editor_" + compressionQuality + "_") + "_" + FbbUtils.getCurrentTimestamp();

                final File mp4VideoFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()), filenameWithoutExtension + ".mp4");

                log("Mp4 File save path : " + mp4VideoFile.getAbsolutePath());


                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getParentActivity().updateProgressDialogContent("Saving Mp4 File", "Almost done", 75);
                    }
                });

                // Frames saved to disk hold no bitmap until loaded, so the first one is loaded
                // here to read its size.
                bitmapsForGifs.get(0).loadBitmapFromFileIfNecessary();

                final Size sizeOfImage = Size.from(bitmapsForGifs.get(0).bitmap);


                Mp4Maker mp4Maker = new Mp4Maker();

                mp4Maker.Init(sizeOfImage.width, sizeOfImage.height, mp4VideoFile.getAbsolutePath(), new Mp4Maker.Mp4MakerListener() {
                    @Override
                    public void onStarted() {
                        log("mp4 Video onStarted");
                    }

                    @Override
                    public void onFinished() {
                        log("mp4 Video onFinished");

                        parentListener.onExportAsMp4VideoDone(mp4VideoFile, sizeOfImage);
                    }
                });


                int index = -1;
                for (BitmapForGif bitmapForGif : bitmapsForGifs) {
                    index++;
                    bitmapForGif.loadBitmapFromFileIfNecessary();

                    if (index == bitmapsForGifs.size() - 1) {
                        mp4Maker.AddFrame(bitmapForGif.bitmap, 50, true);
                    } else {
                        mp4Maker.AddFrame(bitmapForGif.bitmap, 1, false);
                    }
                }


                log("Added all frames");

                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getParentActivity().updateProgressDialogContent("Saving Mp4 File", "Almost done", 85);
                    }
                });

                mp4Maker.CreateVideo();

            }
        }).start();
    }

    /**
     * Encodes the GIF on a new thread, showing progress at 75 percent, then applies the repeat
     * count to the finished file. It reports either the file with the last frame bitmap or a
     * failure. Exception and Error are both caught, and the Error path also dismisses the progress
     * dialog.
     */
    private void stopCachingBitmaps_Gif(final ArrayList<BitmapForGif> bitmapsForGifs) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                GifEncoder gifEncoder = new GifEncoder();

                try {
                    getParentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 75);
                        }
                    });

                    bitmapsForGifs.get(0).loadBitmapFromFileIfNecessary();

                    Size sizeOfImage = Size.from(bitmapsForGifs.get(0).bitmap);

                    File imageFile = saveGifToTempFolder(bitmapsForGifs, sizeOfImage, gifEncoder, selectedEditorAnimationPreset);

                    if (imageFile == null) {
                        parentListener.onExportAsGifImageFailed("Failed to generate gif : " + "File not generated");
                    } else {
                        tryChangeLoopCountOfGifFile(imageFile);
                        parentListener.onExportAsGifImageDone(imageFile, lastGifFrameBitmap, sizeOfImage);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionManager.processCaughtException(context, e, "Gif Export Failed");
                    parentListener.onExportAsGifImageFailed("Failed to generate gif : " + e.toString());
                } catch (Error e) {
                    e.printStackTrace();
                    getParentActivity().dismissProgressDialog();
                    ExceptionManager.processCaughtException(context, e, "Gif Export Failed");
                    parentListener.onExportAsGifImageFailed("Failed to generate gif : " + e.toString());
                }
            }
        }).start();
    }

    /**
     * A repeat count of 0, the Forever entry, keeps the file as encoded.
     * RandomAccessFile.write(int) stores only the low eight bits, so counts 1 to 3 become single
     * bytes 1 to 3. Any error is printed, and the file stays as written.
     */
    private void tryChangeLoopCountOfGifFile(File baseFile) {
        log("baseFile ( " + selectedEditorAnimationRepeatCount + ") : " + baseFile.getName());

        if (selectedEditorAnimationRepeatCount == 0) {
            log("selectedEditorAnimationRepeatCount is already zero. No need to edit file");
            return;
        }

        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(baseFile, "rw");

            // Writes the repeat count at a fixed byte offset of the encoded gif
            long bytePosToEdit = 797;
            randomAccessFile.seek(bytePosToEdit);

            randomAccessFile.write(selectedEditorAnimationRepeatCount);
            randomAccessFile.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Capture loop, running on a background thread until continueBitmapRecording is cleared. Each
     * pass sleeps for the preset's timeout and counts one scheduled frame. The UI-thread part then
     * creates a bitmap at the scaled even size, reserves the next list slot, draws the container
     * into it and hands it to a worker thread. The slot at currentThreadIndex - 1 is where that
     * frame's worker writes.
     */
    private void startCachingBitmapsSync() {

        log(" startCachingBitmapsSync  ");

        this.continueBitmapRecording = true;
        this.isStopCachingDone = false;

        this.maxNumberOfThreads = 0;
        this.currentThreadIndex = 0;

        this.bitmapsForGifs = new ArrayList<BitmapForGif>();

        layerContainer.setDrawingCacheEnabled(true);
        layerContainer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        layerContainer.buildDrawingCache();

        final Size sizeOfLayerContainer = Size.from(layerContainer);
        final int width = sizeOfLayerContainer.width, height = sizeOfLayerContainer.height;

        // A 1500x1500 canvas with a 4000 ms animation gets the factor for the 1400 px box. The
        // scaled sizes below are truncated to whole pixels.
        final float scalingFactorForGifCanvas = getScalingFactorForGifCanvas(new Size(width, height), totalAnimationDuration);


        int scaledWidth = (int) (width * scalingFactorForGifCanvas);
        int scaledHeight = (int) (height * scalingFactorForGifCanvas);

        final int scaledWidthToUse, scaledHeightToUse;// rounded up to even dimensions

        if ((scaledWidth % 2) == 0) {
            scaledWidthToUse = scaledWidth;
        } else {
            scaledWidthToUse = scaledWidth + 1;
        }

        if ((scaledHeight % 2) == 0) {
            scaledHeightToUse = scaledHeight;
        } else {
            scaledHeightToUse = scaledHeight + 1;
        }

        // This limit decides which frames stay in memory and which go to cache files in the worker
        // below.
        int threadIndexLimitForCachingBitmapInMemory = getThreadIndexLimitForCachingBitmapInMemory();


        log(" startCachingBitmapsSync : " + scalingFactorForGifCanvas);
        log(" threadIndexLimitForCachingBitmapInMemory : " + threadIndexLimitForCachingBitmapInMemory);

        log(" scaledWidthToUse : " + scaledWidthToUse);
        log(" scaledHeightToUse : " + scaledHeightToUse);


        final String animationFilePrefix = "anim_" + FbbUtils.getCurrentTimestamp();

        int mainThreadSleepTimeout = selectedEditorAnimationPreset.getSleepTimeoutForMainWhileLoop(getParentActivity(), isRendingForGif);

        while (continueBitmapRecording) {

            try {
                Thread.sleep(mainThreadSleepTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            int currentThreadIndexForThis = this.maxNumberOfThreads;

            // Counted on the capture thread. The last worker compares its own index against this
            // count to recognise the final frame.
            this.maxNumberOfThreads++;

            this.log(" creating bitmap  : " + this.maxNumberOfThreads);


            final int bitmapWidth, bitmapHeight, threadIndexLimitForCachingBitmapInMemoryFinal;

            bitmapWidth = scaledWidthToUse;
            bitmapHeight = scaledHeightToUse;
            threadIndexLimitForCachingBitmapInMemoryFinal = threadIndexLimitForCachingBitmapInMemory;

            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);


                    if (bitmap == null) {
                        log("Bitmap is null . skipping main while loop");
                        return;
                    }


                    // The slot is reserved here, on the UI thread, before the worker starts. So
                    // setFrameAt always finds its index in range, and frame order follows capture
                    // order even when workers finish out of order.
                    currentThreadIndex++;

                    synchronized (bitmapsForGifs) {
                        bitmapsForGifs.add(null);
                    }

                    final int currentThreadIndexForThis = currentThreadIndex;

                    final Canvas bitmapCanvas = new Canvas(bitmap);

                    // The container is laid out at its unscaled size and drawn through a scaled
                    // canvas, so the bitmap holds the container at the scaled width and height.
                    layerContainer.layout(0, 0, width, height);
                    bitmapCanvas.scale(scalingFactorForGifCanvas, scalingFactorForGifCanvas);
                    layerContainer.draw(bitmapCanvas);

                    log(" starting thread : " + currentThreadIndexForThis + " / " + maxNumberOfThreads);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            final int currentThreadIndexForInnerThread = currentThreadIndexForThis;

                            // Frames whose index exceeds the limit are written to cache files and
                            // recycled to save memory. The limit defaults to 0, so by default
                            // every frame goes to disk. Each frame fills the slot reserved for its
                            // capture index, so the list keeps capture order.
                            if (currentThreadIndexForInnerThread > threadIndexLimitForCachingBitmapInMemoryFinal) {
                                setFrameAt(currentThreadIndexForInnerThread - 1, new BitmapForGif(saveGifPartToTempFolder(bitmap, "editor_" + currentThreadIndexForInnerThread + "_" + FbbUtils.getRandomNumber(10, 50000)), FbbUtils.getCurrentTimestamp()));
                                bitmap.recycle();

                            } else {
                                setFrameAt(currentThreadIndexForInnerThread - 1, new BitmapForGif(bitmap, FbbUtils.getCurrentTimestamp()));
                            }

                            log(" done thread using canvas draw : " + currentThreadIndexForInnerThread + " / " + maxNumberOfThreads);


                            // Only the worker for the last scheduled frame can trigger the stop,
                            // and only after recording has ended. It waits one animation step
                            // first, then posts stopCachingBitmaps to the UI thread, where
                            // isStopCachingDone discards any second call.
                            if (currentThreadIndexForInnerThread == maxNumberOfThreads) {
                                if (!continueBitmapRecording) {//max threads have reached

                                    try {
                                        Thread.sleep(selectedEditorAnimationPreset.getAnimationStepToIncreaseInMilliSeconds());
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    getParentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopCachingBitmaps(bitmapsForGifs);
                                        }
                                    });
                                }
                            }
                        }
                    }).start();

                    // Progress is bumped at fixed frame counts: 20 frames show 20 percent, 50 show
                    // 50, and 80 show 65. Later percentages come from the encoders.
                    if (currentThreadIndex == 20) {
                        getParentActivity().updateProgressDialogContent(null, null, 20);
                    }

                    if (currentThreadIndex == 50) {
                        getParentActivity().updateProgressDialogContent(null, null, 50);
                    }

                    if (currentThreadIndex == 80) {
                        getParentActivity().updateProgressDialogContent(null, null, 65);
                    }
                }
            });
        }

    }

    /**
     * Writes under the same lock that stopCachingBitmaps takes for its snapshot.
     */
    private void setFrameAt(int index, BitmapForGif frame) {
        synchronized (bitmapsForGifs) {
            bitmapsForGifs.set(index, frame);
        }
    }

    /**
     * Writes the bitmap into the cache directory, with a name built from displayText and a
     * timestamp. If the file cannot be opened the result is null; a close failure is only printed.
     */
    public File saveGifPartToTempFolder(Bitmap bitmap, String displayText) {
        String filenameWithoutExtension = FbbUtils.replaceIllegalCharsInFileName(displayText) + "_" + FbbUtils.getCurrentTimestamp();

        File imageFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()), filenameWithoutExtension + ".jpg");

        FileOutputStream os;
        try {
            os = new FileOutputStream(imageFile.getAbsolutePath());

            log("Saving bitmap to temp cache : " + imageFile.getName());

            bitmap.compress(Bitmap.CompressFormat.PNG, compressionQuality, os);

            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            imageFile = null;
            e.printStackTrace();
        }

        return imageFile;
    }

    /**
     * Encodes frames in list order with the preference frame delay, skipping empty slots and
     * frames whose bitmap fails to load. It then repeats the last frame to hold it for the
     * last-frame delay. Every encoded bitmap except the last is recycled, because the last is
     * encoded again and handed back as lastGifFrameBitmap. Any exception is reported and returns
     * null.
     */
    public File saveGifToTempFolder(ArrayList<BitmapForGif> bitmapsForGifs, Size sizeOfImage, GifEncoder gifEncoder, EditorAnimationPreset editorAnimationPreset) {
        File imageFile = null;

        try {

            String filenameWithoutExtension = FbbUtils.replaceIllegalCharsInFileName("editor_" + compressionQuality + "_") + "_" + FbbUtils.getCurrentTimestamp();

            imageFile = new File(FbbFileSystem.getCacheDirectoryForFiles(getParentActivity()), filenameWithoutExtension + ".gif");

            log("Gif File save path : " + imageFile.getAbsolutePath());

            gifEncoder.init(sizeOfImage.getWidth(), sizeOfImage.getHeight(), imageFile.getAbsolutePath(), GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);

            int total = bitmapsForGifs.size();
            int index = 0;

            // Delay for each normal frame, from preferences; 40 ms unless changed.
            int normalGifFrameDelay = getNormalGifFrameDelay();

            for (BitmapForGif bitmapForGif : bitmapsForGifs) {

                if (bitmapForGif == null) {
                    index++;
                    continue;
                }

                bitmapForGif.loadBitmapFromFileIfNecessary();

                if (bitmapForGif.bitmap == null) {
                    index++;
                    continue;
                }

                gifEncoder.encodeFrame(bitmapForGif.bitmap, normalGifFrameDelay);


                // The index is compared with size / 2 (integer division) and size / 1.5 (a
                // double). With 30 frames these fire at 15 and 20; with 31 frames the second value
                // is 20.67, which no index equals.
                if (index == (bitmapsForGifs.size() / 2)) {
                    getParentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 85);
                        }
                    });
                } else if (index == (bitmapsForGifs.size() / 1.5)) {
                    getParentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getParentActivity().updateProgressDialogContent("Saving Gif File", "Almost done", 95);
                        }
                    });
                }

                index++;

                // After the increment, index equals size only for the last frame, and that is the
                // one left unrecycled.
                if (index != bitmapsForGifs.size()) {
                    bitmapForGif.bitmap.recycle();
                }
            }


            int lastGifFrameDelay = getSelectedEditorAnimationLastFrameDelay();


            // The hold is built from 400 ms frames. A 2000 ms delay adds 5 frames, and 2500 ms
            // adds 6 (2400 ms) by integer division. A delay under 400 adds none.
            for (int i = 0; i < lastGifFrameDelay / 400; i++) {
                log("Encoding last frame : " + i);
                gifEncoder.encodeFrame(bitmapsForGifs.get(bitmapsForGifs.size() - 1).bitmap, 400);
            }


            lastGifFrameBitmap = bitmapsForGifs.get(bitmapsForGifs.size() - 1).bitmap;

            gifEncoder.close();


            log("created gif : " + imageFile.getAbsolutePath());
        } catch (Exception e) {
            ExceptionManager.processCaughtException(context, e, "Gif Export Failed During Encode");
            imageFile = null;
        }

        return imageFile;
    }

    /**
     * Reads the per-frame GIF delay, defaulting to 40 ms.
     */
    public int getNormalGifFrameDelay() {
        return FbbUtils.getIntFromSharedPreferences(getParentActivity(), Constants.NORMAL_GIF_FRAME_DELAY, 40);
    }

    public static void setNormalGifFrameDelay(Context context, int delayInMs) {
        FbbUtils.saveToSharedPreferences(context, Constants.NORMAL_GIF_FRAME_DELAY, delayInMs);
    }

    public int getThreadIndexLimitForCachingBitmapInMemory() {

        int threadIndexLimitForCachingBitmapInMemory = FbbUtils.getIntFromSharedPreferences(getParentActivity(), Constants.THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY, 0);

        if (threadIndexLimitForCachingBitmapInMemory == 0) {
            threadIndexLimitForCachingBitmapInMemory = 0;
        }

        return threadIndexLimitForCachingBitmapInMemory;
    }

    public static void setThreadIndexLimitForCachingBitmapInMemory(Context context, int threadIndexLimitForCachingBitmapInMemory) {
        FbbUtils.saveToSharedPreferences(context, Constants.THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY, threadIndexLimitForCachingBitmapInMemory);
    }


    public int getSelectedEditorAnimationRepeatCount() {
        return selectedEditorAnimationRepeatCount;
    }

    public void setSelectedEditorAnimationRepeatCount(int selectedEditorAnimationRepeatCount) {
        this.selectedEditorAnimationRepeatCount = selectedEditorAnimationRepeatCount;
    }

    public int getSelectedEditorAnimationLastFrameDelay() {
        return selectedEditorAnimationLastFrameDelay;
    }

    public void setSelectedEditorAnimationLastFrameDelay(int selectedEditorAnimationLastFrameDelay) {
        this.selectedEditorAnimationLastFrameDelay = selectedEditorAnimationLastFrameDelay;
    }

    public static void setLastGifFrameDelay(Context context, int lastFrameDelayInMs) {
        FbbUtils.saveToSharedPreferences(context, Constants.LAST_GIF_FRAME_DELAY, lastFrameDelayInMs);
    }


    public static Boolean isMemeImagesDisabled(Context context) {
        return FbbUtils.getBooleanFromSharedPreferences(context, Editor.IS_MEME_IMAGES_DISABLED_STR, false);
    }

    public static void setIsMemeImagesDisabled(Context context, boolean isMemeImagesDisabled) {
        FbbUtils.saveToSharedPreferences(context, Editor.IS_MEME_IMAGES_DISABLED_STR, Boolean.valueOf(isMemeImagesDisabled));
    }


    public boolean isSavingDraftInProgress = false;

    /**
     * Turning work-in-progress on also clears sharedInstance. Passing an exported image makes its
     * id the sessionId, which changes the folder getDraftDirectory returns.
     */
    public void setWorkInProgress(boolean workInProgress, ExportedEditorImage editorImageToEdit) {
        this.isWorkInProgress = workInProgress;

        if (isWorkInProgress) {
            sharedInstance = null;
        }

        if (editorImageToEdit != null) {
            this.sessionId = editorImageToEdit.getId();
        }

    }

    public boolean isWorkInProgress() {
        return isWorkInProgress;
    }

    /**
     * True only when a restored configuration carried a positive sessionId.
     */
    public boolean hasBaseDraftTemplate() {
        return baseDraftTemplateId > 0;
    }

    /**
     * Always returns 2000 ms; the context is not used.
     */
    public static int getCustomDelayWhenMakingShapeOfLayerFromConfiguration(Context context) {
        return 1000 * 2;
    }

    boolean isSetAnimationIndexDoneAtLeaseOnce = false;


    boolean isResetDefaultValueOfLayerOptionTutorialShown = false;

    /**
     * Shows the toast at most once per editor instance, since initialize resets the flag for each
     * new editor.
     */
    public void showResetDefaultValueOfLayerOptionTutorialIfRequired() {
        if (!isResetDefaultValueOfLayerOptionTutorialShown) {
            isResetDefaultValueOfLayerOptionTutorialShown = true;
            FbbUtils.showLongToast(parentActivity, parentActivity.getResources().getString(R.string.resetDefaultValueOfLayerOptionTutorialTitle));
        }
    }
}
