/*
 * Lets the user edit a supplied bitmap inside a full-screen dialog and hands the result back
 * through BackgroundBlurFragmentListener. newInstance must supply the bitmap and listener before
 * the fragment is shown. onCreateView inflates the layout and calls initialize, which computes the
 * usable screen area and then starts a background loader. The loader fits the image to that area,
 * surrounds it with a transparent border and records its unpadded size in static fields. When the
 * loader's progress dialog is dismissed, the image is installed in a BlurringView and tool
 * buttons, seek bars and undo/redo drive that view. Saving strips the border and scales back to
 * the recorded size; an optional tutorial, read from shared preferences, enables the tools one
 * step at a time.
 */
package com.alvolor.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.background_blur.BlurringView;
import com.alvolor.background_eraser.ImageUtils;
import com.alvolor.background_eraser.MultiTouchListener;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

/**
 * Holds the working bitmaps, the BlurringView that edits them and every tool widget. blurringView
 * stays null until the import finishes, and onClick refuses every button except back until then.
 */
public class BackgroundBlurFragment extends FbbDialogFragment implements View.OnClickListener {

    /**
     * Assigned only in newInstance; receives either the finished bitmap or a cancellation.
     */
    BackgroundBlurFragmentListener parentListener;

    /**
     * Created in setImageBitmap after a successful import; every tool, seek bar and undo/redo
     * action goes through it.
     */
    private BlurringView blurringView;
    /**
     * Shows the translucent green preview layer beneath blurringView; setSelected makes it visible
     * only in restore mode.
     */
    private ImageView dv1;
    /**
     * Mutable copy of the image after the loader's first fit but before padding;
     * getGreenLayerBitmap draws from it.
     */
    private Bitmap originalBitmap;
    private Animation scale_anim;
    private RelativeLayout outside_cut_lay, inside_cut_lay;
    /**
     * Starts as the caller's bitmap; the loader replaces it with the padded, screen-fitted version
     * that BlurringView receives.
     */
    private Bitmap bitmapToWorkOn;
    /**
     * Holds the result while save builds it, and is handed to the listener; onDestroy clears it.
     */
    public static Bitmap bitmap = null;
    /**
     * Name of the private preferences file holding the "needForTut" flag.
     */
    private static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    /**
     * Reset to null at import time; no other code here reads it.
     */
    public static Uri selectedImageUri;
    /**
     * Set to 1 whenever the editing area is initialized.
     */
    public static int curBgType = 1;
    private RelativeLayout rel_zoom, rel_bw, rel_color, rel_auto, rel_lasso,
            rel_desc, rel_down, rel_arrow_up, offset_seekbar_lay,
            rel_seek_container;
    private View auto_btn_rel, erase_btn_rel, restore_btn_rel, lasso_btn_rel, zoom_btn_rel;
    private TextView headertext, txt_desc, headerDescription, txt_undo, txt_redo;
    private RelativeLayout rel_instr1, rel_instr2, main_rel, rel_down_btns;
    private LinearLayout lay_threshold_seek, lay_offset_seek;
    private LinearLayout rel_instr, lay_lasso_cut;
    private ImageButton undo_btn, redo_btn, btn_bg, restore_btn,
            erase_btn, auto_btn, lasso_btn, save_btn, back_btn, zoom_btn;
    private SeekBar offset_seekbar, offset_seekbar1, offset_seekbar2, radius_seekbar, threshold_seekbar;
    protected SeekBar blur_radius_seekbar;
    private Animation animSlideUp, animSlideDown;
    /**
     * showDialog marks an import failure; the loader thread sets it and the progress dialog's
     * dismiss listener reads it. isTutOpen switches on the guided tutorial.
     */
    private boolean showDialog, isTutOpen;
    /**
     * The five tool button layouts in the order auto, erase, restore, lasso, zoom; setSelected
     * highlights the one matching a given id.
     */
    private View []btnArr;
    private ImageView tbg_img;
    /**
     * Area available to the image: full screen width, and screen height less 120 dp. Both loader
     * resizes fit to it, as does the green layer.
     */
    private int height, width;
    /**
     * Size of the image after its first fit but before padding. Save scales the result back to
     * exactly this size, and the green layer sizes its overlay rectangle from it.
     */
    public static int orgBitWidth, orgBitHeight;

    /**
     * Sets the fields directly instead of using an arguments bundle, so the bitmap and listener
     * exist only on this instance.
     */
    public static BackgroundBlurFragment newInstance(Bitmap bitmapToWorkOn, BackgroundBlurFragmentListener listener) {
        BackgroundBlurFragment fragment = new BackgroundBlurFragment();
        fragment.parentListener = listener;
        fragment.bitmapToWorkOn = bitmapToWorkOn;
        return fragment;
    }

    /**
     * Stretches the dialog window to the whole screen once it exists. Without this the dialog
     * keeps its default size.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Sends the system back key to handleBackPressed, so leaving always asks for confirmation
     * first. The title feature is requested before any content is set, as Window requires.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    /**
     * Inflates first because initialize looks up every view through rootView.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflateRootView(inflater,container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_blur_image, container, false);
        return rootView;
    }

    /**
     * Order matters. initializeEraserArea looks up the views and computes width and height;
     * importImageFromUri's thread and dismiss listener then use both.
     */
    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
        initializeEraserArea();
        importImageFromUri();
    }

    @Override
    protected void initializeVariables() {

    }

    @Override
    protected void initializeButtons() {

    }

    /**
     * btnArr must be allocated before initUI, which fills it. The animations must be loaded before
     * the tutorial block below starts scale_anim.
     */
    protected void initializeEraserArea() {
        btnArr = new View[5];
        showDialog = false;
        isTutOpen = false;
        animSlideUp = AnimationUtils
                .loadAnimation(getActivity(), R.anim.slide_up);
        animSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);

        scale_anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_anim);

        initUI();

        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Tutorial mode is on only when the "needForTut" preference was stored as true; a missing
        // key means off.
        isTutOpen = sharedpreferences.getBoolean("needForTut", false);
        final DisplayMetrics displaymetrics = FbbApplication.getDeviceScreenInfo();
        int height_dev = displaymetrics.heightPixels;

        width = displaymetrics.widthPixels;
        // For example, a 1920 px tall screen where dpToPx turns 120 dp into 360 px leaves a height
        // of 1560 px.
        height = height_dev - ImageUtils.dpToPx(getActivity(), 120);
        curBgType = 1;

        // Fills the checkered background after a one-second delay on the UI thread, using the
        // width and height computed above. Both branches of that runnable draw the same tile.
        main_rel.postDelayed(new SetBackgroundDrawableOfMainLayoutRunnable(), 1000);

        // The tutorial starts with every tool, back and save disabled; SetCurrentModeRunnable and
        // the zoom case of onClick re-enable them one at a time.
        if (isTutOpen) {
            rel_down_btns.setVisibility(View.VISIBLE);
            rel_arrow_up.setVisibility(View.VISIBLE);
            rel_arrow_up.startAnimation(scale_anim);
            auto_btn.setEnabled(false);
            erase_btn.setEnabled(false);
            restore_btn.setEnabled(false);
            lasso_btn.setEnabled(false);
            zoom_btn.setEnabled(false);
            back_btn.setEnabled(false);
            save_btn.setEnabled(false);
        }
    }

    /**
     * Binds every view and wires this fragment as the click listener. Undo and redo start
     * disabled; the view's UndoRedoListener enables them later through setBGDrawable.
     */
    private void initUI() {
        rel_arrow_up = rootView.findViewById(R.id.rel_arrow_up);

        rel_auto =  rootView.findViewById(R.id.rel_auto);
        rel_color =  rootView.findViewById(R.id.rel_color);
        rel_bw =  rootView.findViewById(R.id.rel_bw);
        rel_lasso =  rootView.findViewById(R.id.rel_lasso);
        rel_zoom =  rootView.findViewById(R.id.rel_zoom);
        rel_desc =  rootView.findViewById(R.id.rel_desc);
        rel_instr =  rootView.findViewById(R.id.rel_instr);
        rel_instr1 =  rootView.findViewById(R.id.rel_instr1);
        rel_instr2 =  rootView.findViewById(R.id.rel_instr2);

        offset_seekbar_lay =  rootView.findViewById(R.id.offset_seekbar_lay);
        rel_seek_container =  rootView.findViewById(R.id.rel_seek_container);

        auto_btn_rel =  rootView.findViewById(R.id.auto_btn_rel);
        erase_btn_rel =  rootView.findViewById(R.id.erase_btn_rel);
        restore_btn_rel =  rootView.findViewById(R.id.restore_btn_rel);
        lasso_btn_rel =  rootView.findViewById(R.id.lasso_btn_rel);
        zoom_btn_rel =  rootView.findViewById(R.id.zoom_btn_rel);

        headertext =  rootView.findViewById(R.id.headertext);
        headerDescription =  rootView.findViewById(R.id.headerDescription);
        txt_desc =  rootView.findViewById(R.id.txt_desc);

        main_rel =  rootView.findViewById(R.id.main_rel);

        lay_threshold_seek =  rootView.findViewById(R.id.lay_threshold_seek);
        lay_offset_seek =  rootView.findViewById(R.id.lay_offset_seek);
        lay_lasso_cut =  rootView.findViewById(R.id.lay_lasso_cut);

        inside_cut_lay =  rootView.findViewById(R.id.inside_cut_lay);
        outside_cut_lay =  rootView.findViewById(R.id.outside_cut_lay);

        undo_btn =  rootView.findViewById(R.id.btn_undo);
        redo_btn =  rootView.findViewById(R.id.btn_redo);

        rel_down_btns =  rootView.findViewById(R.id.rel_down_btns);

        rel_down =  rootView.findViewById(R.id.rel_down);

        auto_btn =  rootView.findViewById(R.id.auto_btn);
        erase_btn =  rootView.findViewById(R.id.erase_btn);
        restore_btn =  rootView.findViewById(R.id.restore_btn);
        lasso_btn =  rootView.findViewById(R.id.lasso_btn);
        zoom_btn =  rootView.findViewById(R.id.zoom_btn);

        back_btn =  rootView.findViewById(R.id.btn_back);
        save_btn =  rootView.findViewById(R.id.save_image_btn);
        btn_bg =  rootView.findViewById(R.id.btn_bg);
        tbg_img =  rootView.findViewById(R.id.tbg_img);

        txt_undo =  rootView.findViewById(R.id.txt_undo);
        txt_redo =  rootView.findViewById(R.id.txt_redo);

        rel_down.setOnClickListener(this);

        back_btn.setOnClickListener(this);
        undo_btn.setOnClickListener(this);
        redo_btn.setOnClickListener(this);
        undo_btn.setEnabled(false);
        redo_btn.setEnabled(false);
        save_btn.setOnClickListener(this);
        btn_bg.setOnClickListener(this);

        erase_btn.setOnClickListener(this);
        auto_btn.setOnClickListener(this);
        lasso_btn.setOnClickListener(this);
        restore_btn.setOnClickListener(this);
        zoom_btn.setOnClickListener(this);

        ((View) erase_btn.getParent().getParent()).setOnClickListener(this);
        ((View) zoom_btn.getParent().getParent()).setOnClickListener(this);

        inside_cut_lay.setOnClickListener(this);
        outside_cut_lay.setOnClickListener(this);

        // The order here fixes the order in which setSelected walks the buttons; only the ids
        // matter for matching.
        btnArr[0] = rootView.findViewById(R.id.auto_btn_lay);
        btnArr[1] = rootView.findViewById(R.id.erase_btn_lay);
        btnArr[2] = rootView.findViewById(R.id.restore_btn_lay);
        btnArr[3] = rootView.findViewById(R.id.lasso_btn_lay);
        btnArr[4] = rootView.findViewById(R.id.zoom_btn_lay);

        offset_seekbar =  rootView.findViewById(R.id.offset_seekbar);
        offset_seekbar1 =  rootView.findViewById(R.id.offset_seekbar1);
        offset_seekbar2 =  rootView.findViewById(R.id.offset_seekbar2);

        // One listener instance serves all three offset bars, since each simply maps its progress
        // to blurringView.setOffset(progress - 150).
        SeekBar.OnSeekBarChangeListener listener = new SeekBarChangeListenerForOffset();
        offset_seekbar.setOnSeekBarChangeListener(listener);
        offset_seekbar1.setOnSeekBarChangeListener(listener);
        offset_seekbar2.setOnSeekBarChangeListener(listener);

        radius_seekbar =  rootView.findViewById(R.id.radius_seekbar);
        radius_seekbar.setOnSeekBarChangeListener(new SeekBarChangeListenerForRadius());

        blur_radius_seekbar =  rootView.findViewById(R.id.blur_radius_seekbar);
        blur_radius_seekbar.setOnSeekBarChangeListener(new SeekBarChangeListenerForBlurRadius());

        // Gets no change listener; its progress is only set to 20 in setImageBitmap.
        threshold_seekbar =  rootView.findViewById(R.id.threshold_seekbar);
    }

    /**
     * Dispatches by view id. The first check stops any tool from touching blurringView before the
     * import has created it.
     */
    @Override
    public void onClick(View v) {
        if (blurringView == null && (v.getId() != R.id.btn_back)) {
            FbbUtils.showShortToast(getActivity(),getActivity().getResources().getString(R.string.import_img_warning));
            return;
        }
        switch (v.getId()) {
            case R.id.btn_back:
                handleBackPressed();
                break;
            case R.id.save_image_btn:
                // Reverses the padding added by the loader. For example, with pd = 126 and an
                // original 1000 x 800, the result is resized to 1252 x 1052. Cropping 126 from
                // each edge leaves about 1000 x 800, and a final exact scale to 1000 x 800 absorbs
                // any rounding from the resize.
                bitmap = blurringView.getFinalBitmap();
                if (bitmap != null) {
                    try {
                        final int pd = ImageUtils.dpToPx(getActivity(), 42);
                        bitmap = ImageUtils.resizeBitmap(bitmap, orgBitWidth + (pd + pd), orgBitHeight + (pd + pd));
                        bitmap = Bitmap.createBitmap(bitmap, pd, pd, bitmap.getWidth() - (pd + pd), bitmap.getHeight() - (pd + pd));
                        bitmap = Bitmap.createScaledBitmap(bitmap, orgBitWidth, orgBitHeight, true);
                        if (blurringView != null) {
                            blurringView.recycleTempBitmapsIndx();
                        }
                        parentListener.onImageBlurred(bitmap);
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FbbUtils.showShortToast(getActivity(), "Exception : " + e.toString());
                    } catch (Error e) {
                        e.printStackTrace();
                        FbbUtils.showShortToast(getActivity(), "Error : " + e.toString());
                    }
                }
                break;

            // Both cut choices show the offset bar and tell the view which side of the lasso to
            // cut, inside or outside. They also stop the tutorial's pulsing on both choices.
            case R.id.outside_cut_lay:
            case R.id.inside_cut_lay:
                offset_seekbar_lay.setVisibility(View.VISIBLE);
                blurringView.enableInsideCut(v.getId() == R.id.inside_cut_lay);
                inside_cut_lay.clearAnimation();
                outside_cut_lay.clearAnimation();
                break;

            // Shows a modal, non-cancelable spinner; UndoChangeRunnable runs the undo on the UI
            // thread and dismisses the spinner afterwards.
            case R.id.btn_undo:
                final ProgressDialog undo = ProgressDialog.show(getActivity(), "", getString(R.string.undoing) + "...", true);
                undo.setCancelable(false);
                new Thread(new UndoChangeRunnable(undo)).start();
                break;

            case R.id.btn_bg:
                changeBG();
                break;

            case R.id.rel_down:
                showButtonsLayout(false);
                break;

            // Auto tool, view mode 2. The touch listener is removed from main_rel so touches reach
            // blurringView again after zoom mode.
            case R.id.auto_btn_rel:
            case R.id.auto_btn:

                setSelected(R.id.auto_btn_lay);
                blurringView.enableTouchClear(true);
                main_rel.setOnTouchListener(null);
                blurringView.setMODE(2);
                blurringView.invalidate();

                // In the tutorial, hides the auto hint and shows the drag instruction.
                // SetCurrentModeRunnable advances the tutorial when the view reports that mode 2
                // is complete.
                if (isTutOpen) {
                    rel_auto.setVisibility(View.GONE);
                    rel_auto.clearAnimation();
                    txt_desc.setText(getResources().getString(R.string.targate_drag));
                    rel_desc.setVisibility(View.VISIBLE);
                    rel_desc.startAnimation(scale_anim);
                    rel_instr.setVisibility(View.GONE);
                    auto_btn_rel.clearAnimation();
                }
                break;

            // Lasso tool, view mode 3. The offset bar is made visible here; the non-tutorial
            // listener hides it again when the view reports mode 5.
            case R.id.lasso_btn_rel:
            case R.id.lasso_btn:

                offset_seekbar_lay.setVisibility(View.VISIBLE);

                setSelected(R.id.lasso_btn_lay);
                blurringView.enableTouchClear(true);
                main_rel.setOnTouchListener(null);
                blurringView.setMODE(3);
                blurringView.invalidate();

                if (isTutOpen) {
                    rel_lasso.setVisibility(View.GONE);
                    rel_lasso.clearAnimation();
                    txt_desc.setText(getResources().getString(R.string.draw_lasso));
                    rel_desc.setVisibility(View.VISIBLE);
                    rel_desc.startAnimation(scale_anim);
                    lasso_btn_rel.clearAnimation();
                }
                break;

            // Erase tool, view mode 1. Three ids map here, covering the button, its wrapper and
            // its grandparent layout.
            case R.id.erase_btn_lay:
            case R.id.erase_btn_rel:
            case R.id.erase_btn:
                setSelected(R.id.erase_btn_lay);
                blurringView.enableTouchClear(true);
                main_rel.setOnTouchListener(null);
                blurringView.setMODE(1);
                blurringView.invalidate();

                if (isTutOpen) {
                    rel_color.setVisibility(View.GONE);
                    rel_color.clearAnimation();
                    txt_desc.setText(getResources().getString(R.string.drag_color));
                    rel_desc.setVisibility(View.VISIBLE);
                    rel_desc.startAnimation(scale_anim);
                    erase_btn_rel.clearAnimation();

                }
                break;

            // Restore tool, view mode 4. setSelected also shows the green layer dv1 beneath the
            // view.
            case R.id.restore_btn_rel:
            case R.id.restore_btn:
                setSelected(R.id.restore_btn_lay);
                blurringView.enableTouchClear(true);
                main_rel.setOnTouchListener(null);
                blurringView.setMODE(4);
                blurringView.invalidate();
                if (isTutOpen) {
                    rel_bw.setVisibility(View.GONE);
                    rel_bw.clearAnimation();
                    txt_desc.setText(getResources().getString(R.string.drag_bw));
                    rel_desc.setVisibility(View.VISIBLE);
                    rel_desc.startAnimation(scale_anim);
                    restore_btn_rel.clearAnimation();

                }

                break;

            // Zoom mode, view mode 0. Touch editing is turned off and a new MultiTouchListener on
            // main_rel handles touches to move and scale the whole image container.
            case R.id.zoom_btn_lay:
            case R.id.zoom_btn_rel:
            case R.id.zoom_btn:

                blurringView.enableTouchClear(false);

                final MultiTouchListener multiTouchListener = new MultiTouchListener();

                main_rel.setOnTouchListener(multiTouchListener);

                setSelected(R.id.zoom_btn_lay);
                blurringView.setMODE(0);
                blurringView.invalidate();

                // Zoom is the last tutorial step, so back and save are re-enabled here.
                if (isTutOpen) {
                    rel_zoom.setVisibility(View.GONE);
                    rel_zoom.clearAnimation();
                    txt_desc.setText(getResources().getString(R.string.zoom_pinch));
                    rel_desc.setVisibility(View.VISIBLE);
                    rel_desc.startAnimation(scale_anim);
                    zoom_btn_rel.clearAnimation();
                    back_btn.setEnabled(true);
                    save_btn.setEnabled(true);
                }

                break;

            // Mirrors undo, running blurringView.redoChange through RedoChangeRunnable.
            case R.id.btn_redo:
                final ProgressDialog redo = ProgressDialog.show(getActivity(), "", getString(R.string.redoing) + "...", true);
                redo.setCancelable(false);
                new Thread(new RedoChangeRunnable(redo)).start();
                break;
        }

    }

    /**
     * Asks for confirmation before leaving. The negative button carries the "yes" label: it
     * recycles the view's temporary bitmaps, reports cancellation and closes the dialog. The
     * positive "no" button only closes the alert.
     */
    private void handleBackPressed() {
        AlertDialog alertDialogOnBackPress = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)
                .setTitle(getResources().getString(R.string.alert))
                .setMessage(getResources().getString(R.string.exit_cut_page))
                .setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (blurringView != null) {
                            blurringView.recycleTempBitmapsIndx();
                        }
                        parentListener.onBackgroundBlurFragmentCancelled();
                        dismiss();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.no), new BackPressedRunnable())
                .create();
        // The window animation is set on the created dialog before show so it applies when the
        // dialog appears.
        alertDialogOnBackPress.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        alertDialogOnBackPress.show();
    }

    private void changeBG() {
    }

    private void showButtonsLayout(boolean isShow) {

    }

    /**
     * Starts the loader thread behind a non-cancelable spinner. The outcome is read only when the
     * spinner is dismissed: on failure the listener gets a cancellation; otherwise the bitmap is
     * installed and the erase tool is selected.
     */
    private void importImageFromUri() {
        selectedImageUri = null;
        showDialog = false;
        final ProgressDialog ringProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.importing_image), true);
        ringProgressDialog.setCancelable(false);
        new Thread(new InitAndLoadIncomingBitmapRunnable(ringProgressDialog)).start();

        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (showDialog) {
                    FbbUtils.showShortToast(getActivity(),getResources().getString(R.string.import_error));
                    if (blurringView != null) {
                        blurringView.recycleTempBitmapsIndx();
                    }
                    parentListener.onBackgroundBlurFragmentCancelled();
                } else {
                    setImageBitmap();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Progress 36 gives a brush radius of 38 through the radius listener's
                            // +2. Calling onClick directly ignores the button's enabled state, so
                            // erase is selected even while the tutorial has it disabled.
                            radius_seekbar.setProgress(36);
                            onClick(erase_btn);
                        }
                    });

                }
            }
        });

    }

    /**
     * blurringView is assigned before the seek bars are set below, so their listeners, which skip
     * work while it is null, apply the starting values at once.
     */
    private void setImageBitmap() {


        blurringView = new BlurringView(getActivity());
        dv1 = new ImageView(getActivity());

        blurringView.setImageBitmap(bitmapToWorkOn);
        // dv1 receives the green preview layer, built from originalBitmap at the same
        // padded-and-fitted size as the working bitmap.
        dv1.setImageBitmap(getGreenLayerBitmap(bitmapToWorkOn));
        blurringView.enableTouchClear(false);
        blurringView.setMODE(0);
        blurringView.invalidate();
        // Starting values through the listeners: offset 225 - 150 = 75, radius 18 + 2 = 20,
        // threshold 20.
        offset_seekbar.setProgress(225);
        radius_seekbar.setProgress(18);
        threshold_seekbar.setProgress(20);
        final RelativeLayout rlp = (RelativeLayout) rootView.findViewById(R.id.main_rel_parent);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlp.getLayoutParams();
        // Clears any earlier views and zoom scale before stacking dv1 first, so it sits beneath
        // blurringView.
        main_rel.removeAllViews();
        main_rel.setScaleX(1.0f);
        main_rel.setScaleY(1.0f);
        main_rel.addView(dv1);
        main_rel.addView(blurringView);
        rlp.setLayoutParams(layoutParams);
        blurringView.invalidate();

        dv1.setVisibility(View.GONE);

        // Both branches pass the flag straight through. setBGDrawable posts the update to the UI
        // thread, so these callbacks can arrive from any thread.
        blurringView.setUndoRedoListener(new BlurringView.UndoRedoListener() {
            @Override
            public void enableUndo(final boolean isEnable, final int indx) {
                if (isEnable) {
                    setBGDrawable(txt_undo, indx, undo_btn, R.drawable.ic_undo, isEnable);
                } else {
                    setBGDrawable(txt_undo, indx, undo_btn, R.drawable.ic_undo, isEnable);
                }
            }

            @Override
            public void enableRedo(final boolean isEnable, final int indx) {
                if (isEnable) {
                    setBGDrawable(txt_redo, indx, redo_btn, R.drawable.ic_redo, isEnable);
                } else {
                    setBGDrawable(txt_redo, indx, redo_btn, R.drawable.ic_redo, isEnable);
                }
            }
        });

        // In the tutorial, completed modes feed actionCompleted to advance the step sequence.
        // Action 0 hides the seek container and action 1 shows it.
        if (isTutOpen) {

            blurringView.setActionListener(new BlurringView.ActionListener() {
                @Override
                public void onActionCompleted(int mode) {
                    actionCompleted(mode);
                }

                @Override
                public void onAction(int action) {

                    getActivity().runOnUiThread(new ActionRunnable(action));
                }

                class ActionRunnable implements Runnable {

                    final int action;

                    ActionRunnable(int action) {
                        this.action = action;
                    }

                    @Override
                    public void run() {
                        if (action == 0) {
                            rel_seek_container.setVisibility(View.GONE);
                        }
                        if (action == 1) {
                            rel_seek_container.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else {
            // Outside the tutorial, the only completed mode acted on is 5, which hides the offset
            // bar; the action handling matches the tutorial branch.
            blurringView.setActionListener(new BlurringView.ActionListener() {
                @Override
                public void onActionCompleted(int mode) {
                    getActivity().runOnUiThread(new ModeRunnable(mode));
                }

                @Override
                public void onAction(int action) {

                    getActivity().runOnUiThread(new ActionRunnable(action));
                }

                class ActionRunnable implements Runnable {

                    final int action;

                    ActionRunnable(int action) {
                        this.action = action;
                    }

                    @Override
                    public void run() {
                        if (action == 0) {
                            rel_seek_container.setVisibility(View.GONE);
                        }
                        if (action == 1) {
                            rel_seek_container.setVisibility(View.VISIBLE);
                        }
                    }
                }

                class ModeRunnable implements Runnable {

                    final int mode;

                    ModeRunnable(int mode) {
                        this.mode = mode;
                    }

                    @Override
                    public void run() {
                        if (mode == 5) {
                            offset_seekbar_lay.setVisibility(View.GONE);
                        }

                    }
                }
            });
        }
    }

    /**
     * Posts the step change to the UI thread, because the view's callback thread is not known
     * here.
     */
    private void actionCompleted(int action) {
        getActivity().runOnUiThread(new SetCurrentModeRunnable(action));
    }

    /**
     * Swaps the undo or redo icon, sets its enabled state and shows indx as text, all on the UI
     * thread.
     */
    public void setBGDrawable(final TextView txt_view, final int indx, final ImageView view, final int id, final boolean enabled) {
        getActivity().runOnUiThread(new SetBackgroundDrawableOfButtonRunnable(view, id, enabled, txt_view, indx));
    }

    /**
     * Only the config of inputBitmap is used; the pixels come from originalBitmap. It builds the
     * same padded canvas as the loader, draws the image at (pd, pd) and covers it with green at
     * alpha 80 of 255. It then fits the result to width x height so it lines up with the working
     * bitmap.
     */
    public Bitmap getGreenLayerBitmap(Bitmap inputBitmap) {
        final Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAlpha(80);
        final int pd = ImageUtils.dpToPx(getActivity(), 42);
        final Bitmap bitmap = Bitmap.createBitmap(orgBitWidth + (pd + pd), orgBitHeight + (pd + pd), inputBitmap.getConfig());
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(originalBitmap, pd, pd, null);
        canvas.drawRect(pd, pd, (orgBitWidth + pd), (orgBitHeight + pd), paint);
        return ImageUtils.resizeBitmap(bitmap, width, height);
    }

    /**
     * Highlights the button whose id equals value and clears the others. It then shows the seek
     * bar group for that tool and updates the header texts.
     */
    public void setSelected(int value) {
        for (int i = 0; i < btnArr.length; i++) {
            if (btnArr[i].getId() == value) {
                btnArr[i].setBackgroundColor(FbbUtils.getColorValueFromOfTheme(getActivity(),R.attr.primary_darkest));
            } else {
                btnArr[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }

        if (value == R.id.erase_btn_lay) {
            // Adding 150 inverts the offset listener's -150, so a view offset of 75 moves the bar
            // to 225.
            offset_seekbar.setProgress(blurringView.getOffset() + 150);
            lay_offset_seek.setVisibility(View.VISIBLE);
            lay_threshold_seek.setVisibility(View.GONE);
            lay_lasso_cut.setVisibility(View.GONE);
            headertext.setText(getResources().getString(R.string.erase));
            headerDescription.setText(getResources().getString(R.string.eraseDescription));
        }
        if (value == R.id.auto_btn_lay) {
            offset_seekbar1.setProgress(blurringView.getOffset() + 150);
            lay_offset_seek.setVisibility(View.GONE);
            lay_threshold_seek.setVisibility(View.VISIBLE);
            lay_lasso_cut.setVisibility(View.GONE);
            headertext.setText(getResources().getString(R.string.auto));
            headerDescription.setText(getResources().getString(R.string.autoDescription));
        }

        if (value == R.id.lasso_btn_lay) {
            offset_seekbar2.setProgress(blurringView.getOffset() + 150);
            lay_offset_seek.setVisibility(View.GONE);
            lay_threshold_seek.setVisibility(View.GONE);
            lay_lasso_cut.setVisibility(View.VISIBLE);
            headertext.setText(getResources().getString(R.string.lasso));
            headerDescription.setText(getResources().getString(R.string.lassoDescription));
        }

        if (value == R.id.restore_btn_lay) {
            offset_seekbar.setProgress(blurringView.getOffset() + 150);
            lay_offset_seek.setVisibility(View.VISIBLE);
            lay_threshold_seek.setVisibility(View.GONE);
            lay_lasso_cut.setVisibility(View.GONE);
            headertext.setText(getResources().getString(R.string.restore));
            headerDescription.setText(getResources().getString(R.string.restoreDescription));
        }

        if (value == R.id.zoom_btn_lay) {
            lay_offset_seek.setVisibility(View.GONE);
            lay_threshold_seek.setVisibility(View.GONE);
            lay_lasso_cut.setVisibility(View.GONE);
            headertext.setText(getResources().getString(R.string.zoom));
            headerDescription.setText(getResources().getString(R.string.zoomDescription));
        }

        // The green preview layer is visible only while restoring.
        if (value == R.id.restore_btn_lay) {
            dv1.setVisibility(View.VISIBLE);
        } else {
            dv1.setVisibility(View.GONE);
        }

        // Every tool except zoom passes the current container scale to the view, so touch editing
        // matches the zoom level left by zoom mode.
        if (value != R.id.zoom_btn_lay) {
            blurringView.updateOnScale(main_rel.getScaleX());
        }
    }

    /**
     * Drops the bitmap references and closes the view's progress dialog if it is still showing
     * while the activity is alive. Any exception, including one from super.onDestroy, is only
     * printed.
     */
    @Override
    public void onDestroy() {
        try {
            if (bitmapToWorkOn != null) {
                bitmapToWorkOn = null;
            }
            if (bitmap != null) {
                bitmap = null;
            }
            if (!isActivityFinished() && blurringView != null) {
                if (blurringView.pd != null) {
                    if (blurringView.pd.isShowing()) {
                        blurringView.pd.dismiss();
                    }
                }
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback to the host: onImageBlurred gets the saved bitmap at its original size, and
     * onBackgroundBlurFragmentCancelled is called on back confirmation or import failure.
     */
    public interface BackgroundBlurFragmentListener {
        void onImageBlurred(Bitmap bitmap);
        void onBackgroundBlurFragmentCancelled();
    }

    /**
     * Maps progress to a signed offset centered on 150: progress 225 gives +75, and 0 gives -150.
     */
    class SeekBarChangeListenerForOffset implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
            if (blurringView != null) {
                blurringView.setOffset(progress - 150);
                blurringView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(@NonNull SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(@NonNull SeekBar seekBar) {

        }
    }

    /**
     * Adds 2 so the brush radius is never below 2, even at progress 0.
     */
    class SeekBarChangeListenerForRadius implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
            if (blurringView != null) {
                final int radius = progress + 2;
                blurringView.setRadius(radius);
                blurringView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(@NonNull SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(@NonNull SeekBar seekBar) {

        }
    }

    /**
     * Adds 1 so the blur radius is at least 1; unlike the other listeners it does not invalidate
     * the view.
     */
    class SeekBarChangeListenerForBlurRadius implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
            if (blurringView != null) {
                blurringView.setBlurRadius(progress + 1);
            }
        }

        @Override
        public void onStartTrackingTouch(@NonNull SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(@NonNull SeekBar seekBar) {

        }
    }

    /**
     * Runs on the UI thread to advance the tutorial after the view reports a finished mode. Mode 2
     * (auto) unlocks lasso, 3 (lasso) unlocks erase, 1 (erase) unlocks restore and 4 (restore)
     * unlocks zoom; each disables the tool just finished.
     */
    class SetCurrentModeRunnable implements Runnable {

        final int mode;

        SetCurrentModeRunnable(int mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            if (mode == 2) {
                rel_desc.setVisibility(View.GONE);
                rel_desc.clearAnimation();
                rel_lasso.setVisibility(View.VISIBLE);
                rel_lasso.startAnimation(scale_anim);
                lasso_btn_rel.startAnimation(scale_anim);
                lasso_btn.setEnabled(true);
                auto_btn.setEnabled(false);
            }
            if (mode == 1) {
                rel_desc.setVisibility(View.GONE);
                rel_desc.clearAnimation();
                rel_bw.setVisibility(View.VISIBLE);
                rel_bw.startAnimation(scale_anim);
                restore_btn_rel.startAnimation(scale_anim);
                restore_btn.setEnabled(true);
                erase_btn.setEnabled(false);
            }
            if (mode == 4) {
                rel_desc.setVisibility(View.GONE);
                rel_desc.clearAnimation();
                rel_zoom.setVisibility(View.VISIBLE);
                rel_zoom.startAnimation(scale_anim);
                zoom_btn_rel.startAnimation(scale_anim);
                zoom_btn.setEnabled(true);
                restore_btn.setEnabled(false);
            }
            if (mode == 3) {
                rel_instr.setVisibility(View.GONE);
                rel_instr1.clearAnimation();
                rel_instr2.clearAnimation();
                outside_cut_lay.clearAnimation();
                inside_cut_lay.clearAnimation();
                rel_color.setVisibility(View.VISIBLE);
                rel_color.startAnimation(scale_anim);
                erase_btn_rel.startAnimation(scale_anim);
                erase_btn.setEnabled(true);
                lasso_btn.setEnabled(false);
            }
            // Mode 5 shows the inside/outside cut instructions, pulses both cut choices and hides
            // the offset bar until a choice is made.
            if (mode == 5) {
                rel_desc.setVisibility(View.GONE);
                rel_desc.clearAnimation();
                rel_instr.setVisibility(View.VISIBLE);
                rel_instr1.startAnimation(scale_anim);
                rel_instr2.startAnimation(scale_anim);
                outside_cut_lay.startAnimation(scale_anim);
                inside_cut_lay.startAnimation(scale_anim);
                offset_seekbar_lay.setVisibility(View.GONE);
                rel_zoom.setVisibility(View.GONE);
                zoom_btn.clearAnimation();
            }

        }
    }

    /**
     * Carries the arguments of setBGDrawable so the update can be posted to the UI thread.
     */
    class SetBackgroundDrawableOfButtonRunnable implements Runnable {

        final ImageView imageView;
        final int id;
        final boolean enabled;
        final TextView textView;
        final int indx;


        SetBackgroundDrawableOfButtonRunnable(ImageView imageView, int id, boolean enabled, TextView textView, int indx) {
            this.imageView = imageView;
            this.id = id;
            this.enabled = enabled;
            this.textView = textView;
            this.indx = indx;
        }

        @Override
        public void run() {
            imageView.setBackgroundResource(id);
            imageView.setEnabled(enabled);
            textView.setText(String.valueOf(indx));
        }
    }

    /**
     * Runs off the UI thread. The spinner is dismissed at the end whether or not loading
     * succeeded, and showDialog tells the dismiss listener which way it went.
     */
    class InitAndLoadIncomingBitmapRunnable implements Runnable {

        final ProgressDialog progressDialog;

        InitAndLoadIncomingBitmapRunnable(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {

            try {

                if (!isTutOpen) {
                    Log.i("texting", bitmapToWorkOn.getWidth() + " " + width + " Resizing Image "
                            + (bitmapToWorkOn.getWidth() > width || bitmapToWorkOn.getHeight() > height) + " " + bitmapToWorkOn.getHeight() + " " + height);
                    // Resizes when either side exceeds the area, or when both sides are smaller.
                    // With a 1080 x 1560 area, 2000 x 1000 and 500 x 500 are both resized, but
                    // 1080 x 800 is left as is. This first fit is skipped in tutorial mode.
                    if (bitmapToWorkOn.getWidth() > width || bitmapToWorkOn.getHeight() > height
                            || (bitmapToWorkOn.getWidth() < width && bitmapToWorkOn.getHeight() < height)) {
                        bitmapToWorkOn = ImageUtils.resizeBitmap(bitmapToWorkOn, width, height);
                    }
                }
                // A null bitmap here is treated as a failed import. A null bitmap passed in
                // outside the tutorial fails earlier, at getWidth, and is caught below.
                if (bitmapToWorkOn == null) {
                    showDialog = true;
                } else {

                    // Copied before padding so getGreenLayerBitmap can redraw the bare image
                    // later.
                    originalBitmap = bitmapToWorkOn.copy(bitmapToWorkOn.getConfig(), true);

                    // Border width in pixels. The same 42 dp value is used in save and in
                    // getGreenLayerBitmap, so all three must stay equal for the crop to line up.
                    final int pd = ImageUtils.dpToPx(getActivity(), 42);

                    // Captured after the first fit and before padding; save restores exactly this
                    // size.
                    orgBitWidth = bitmapToWorkOn.getWidth();
                    orgBitHeight = bitmapToWorkOn.getHeight();
                    // Surround the image with a transparent border of pd pixels on every side
                    final Bitmap bitmap = Bitmap.createBitmap(bitmapToWorkOn.getWidth() + (pd + pd), bitmapToWorkOn.getHeight() + (pd + pd), bitmapToWorkOn.getConfig());
                    final Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.TRANSPARENT);
                    canvas.drawBitmap(bitmapToWorkOn, pd, pd, null);
                    bitmapToWorkOn = bitmap;

                    // The padded bitmap is fitted again by the same rule, so the border is
                    // included in what fits on screen.
                    if (bitmapToWorkOn.getWidth() > width || bitmapToWorkOn.getHeight() > height
                            || (bitmapToWorkOn.getWidth() < width && bitmapToWorkOn.getHeight() < height)) {
                        bitmapToWorkOn = ImageUtils.resizeBitmap(bitmapToWorkOn, width, height);
                    }
                }
                // Keeps the spinner up for at least a second before dismissing.
                Thread.sleep(1000);
            } catch (OutOfMemoryError e) {
                // Out-of-memory and other failures both mark the import as failed; the dismiss
                // call after the try also runs.
                e.printStackTrace();
                showDialog = true;
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                showDialog = true;
                progressDialog.dismiss();
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Draws the tiled background into tbg_img at the computed area size; both branches do the
     * same.
     */
    class SetBackgroundDrawableOfMainLayoutRunnable implements Runnable {

        @Override
        public void run() {
            if (isTutOpen) {

                tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(getActivity(), R.drawable.tbg, width, height));
            } else {
                tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(getActivity(), R.drawable.tbg, width, height));
            }
        }
    }

    /**
     * Closes only the confirmation alert, leaving the editor open.
     */
    class BackPressedRunnable implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Posts the undo to the UI thread, waits 500 ms and then dismisses the spinner, even if an
     * exception occurred.
     */
    class UndoChangeRunnable implements Runnable {

        final ProgressDialog progressDialog;

        UndoChangeRunnable(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            try {

                getActivity().runOnUiThread(new UndoActionRunnable());
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog.dismiss();
        }

        /**
         * Runs on the UI thread because it changes blurringView.
         */
        class UndoActionRunnable implements Runnable {

            @Override
            public void run() {
                blurringView.undoChange();
            }
        }
    }

    /**
     * Mirrors UndoChangeRunnable for redo, with the same 500 ms wait before dismissing.
     */
    class RedoChangeRunnable implements Runnable {

        final ProgressDialog progressDialog;

        RedoChangeRunnable(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            try {
                getActivity().runOnUiThread(new RedoActionRunnable());
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog.dismiss();
        }

        /**
         * Runs on the UI thread because it changes blurringView.
         */
        class RedoActionRunnable implements Runnable {

            @Override
            public void run() {
                blurringView.redoChange();
            }
        }
    }
}
