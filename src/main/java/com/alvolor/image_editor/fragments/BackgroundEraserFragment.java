/*
 * Runs a full-screen dialog in which the user erases the background of a bitmap with a
 * DrawingView, then returns the edited bitmap to a listener. newInstance stores the bitmap and
 * listener. onCreateView inflates the layout and calls initialize, which binds the views and
 * starts importImageFromUri. A worker thread pads the image with a transparent border of 42dp on
 * each side and fits it to the screen area; when its progress dialog closes, the views are built
 * and auto mode is selected. The static orgBitWidth and orgBitHeight, set by the worker, let the
 * save path crop the border off again. When the "needForTut" preference is set, actionCompleted
 * unlocks the mode buttons one step at a time.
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

import com.alvolor.background_eraser.DrawingView;
import com.alvolor.background_eraser.ImageUtils;
import com.alvolor.background_eraser.MultiTouchListener;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.util.Date;

/**
 * Every clickable view registers this fragment as its listener, so all button handling goes
 * through the single onClick switch.
 */
public class BackgroundEraserFragment extends FbbDialogFragment implements View.OnClickListener {

    /**
     * Name of the private SharedPreferences file; only its "needForTut" key is read, to decide
     * whether the tutorial flow runs.
     */
    private static final String MyPREFERENCES = "MyPrefs";
    /**
     * Holds the last saved result. It is static, so it is shared across instances; onDestroy sets
     * it back to null.
     */
    public static Bitmap bitmap = null;
    /**
     * Reset to 1 each time initializeEraserArea runs.
     */
    public static int curBgType = 1;
    /**
     * Set to null in importImageFromUri and not read anywhere in this class.
     */
    public static Uri selectedImageUri;
    /**
     * Width of the fitted image before the 42dp border is added, written by the worker thread.
     * getGreenLayerBitmap and the save path use it to place or remove the border.
     */
    public static int orgBitWidth;
    public static int orgBitHeight;
    private ImageButton save_btn, redo_btn, undo_btn, btn_bg;
    private DrawingView drawingView;
    private ImageButton erase_btn;
    private View erase_btn_rel;
    private ImageButton restore_btn;
    private View restore_btn_rel;
    private ImageButton lasso_btn;
    private View lasso_btn_rel;
    private RelativeLayout main_rel;
    private RelativeLayout rel_color, rel_desc, rel_bw, rel_lasso, rel_zoom, rel_auto;
    private LinearLayout lay_offset_seek, lay_threshold_seek, lay_lasso_cut;
    private RelativeLayout inside_cut_lay, outside_cut_lay;
    private TextView txt_desc;
    /**
     * The five mode containers in the order auto, erase, restore, lasso, zoom; setSelected walks
     * this array to highlight one of them.
     */
    private View[] btnArr;
    private ImageButton back_btn;
    private Animation animSlideUp, animSlideDown;
    private ImageButton zoom_btn;
    private View zoom_btn_rel;
    /**
     * Set to true by the import worker when loading fails; the progress dialog's dismiss listener
     * reads it to choose between the error path and building the editor.
     */
    private boolean showDialog;
    /**
     * Tutorial flag read from preferences; it changes which action listener the DrawingView gets
     * and which buttons start disabled.
     */
    private boolean isTutOpen;
    private ImageButton auto_btn;
    private View auto_btn_rel;
    private RelativeLayout rel_down, rel_down_btns, offset_seekbar_lay, rel_seek_container;
    private SeekBar offset_seekbar1, offset_seekbar2, offset_seekbar;
    private SeekBar radius_seekbar;
    private SeekBar threshold_seekbar;
    private Animation scale_anim;
    private RelativeLayout rel_arrow_up, rel_instr1, rel_instr2;
    private LinearLayout rel_instr;
    private ImageView dv1;
    /**
     * Mutable copy of the fitted image taken before the border is added; used to draw the green
     * overlay and as the first input to bitmapmasking on save.
     */
    private Bitmap originalBitmap;
    private ImageView tbg_img;
    private TextView txt_undo, txt_redo, headerDescription, headertext;
    /**
     * Starts as the caller's bitmap; the worker replaces it with the bordered, screen-fitted
     * version that the DrawingView draws.
     */
    private Bitmap bitmapToWorkOn;
    SharedPreferences sharedpreferences;
    /**
     * Screen height minus 120dp, the vertical space the image is fitted into; width is the full
     * screen width.
     */
    private int height;
    private int width;
    /**
     * Assigned only in newInstance. It receives either onBackgroundEraserFragmentCancelled or
     * onImageErased.
     */
    BackgroundEraserFragmentListener parentListener;

    /**
     * Stores the bitmap and listener directly in fields rather than in an arguments Bundle.
     */
    public static BackgroundEraserFragment newInstance(Bitmap bitmap, BackgroundEraserFragmentListener listener) {
        BackgroundEraserFragment fragment = new BackgroundEraserFragment();
        fragment.parentListener = listener;
        fragment.bitmapToWorkOn = bitmap;
        return fragment;
    }

    /**
     * Stretches the dialog window to fill the screen on every start, since a default dialog window
     * wraps its content.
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
     * Overrides the dialog's back handling so the hardware back key opens the exit confirmation
     * instead of closing the dialog at once.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // Must run before the dialog gets its content view, which DialogFragment sets later;
        // otherwise requestFeature throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;

    }

    /**
     * Inflates the layout into the inherited rootView, then runs initialize, which both binds
     * views and starts the image import.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();

        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_erase_image, container, false);
        return rootView;
    }

    /**
     * Order matters: initializeEraserArea binds the views and loads the preferences that
     * importImageFromUri and its worker depend on. The variable and button hooks are empty here.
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
     * btnArr must be allocated before initUI fills it. width and height define the box the image
     * is fitted into. For example, on a 1080x1920 screen at 3 pixels per dp, 120dp becomes 360px
     * and height becomes 1560.
     */
    protected void initializeEraserArea() {
        btnArr = new View[5];
        showDialog = false;
        isTutOpen = false;
        animSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        animSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        scale_anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_anim);
        initUI();
        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);
        isTutOpen = sharedpreferences.getBoolean("needForTut", false);
        DisplayMetrics displaymetrics = FbbApplication.getDeviceScreenInfo();
        int mainLayAnimHeight = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
        height = mainLayAnimHeight - ImageUtils.dpToPx(getActivity(), 120);
        curBgType = 1;
        // The tiled background is set one second later, after main_rel has been laid out.
        main_rel.postDelayed(new SetBackgroundDrawableOfMainLayoutRunnable(), 1000);

        // During the tutorial every mode button and back/save start disabled. Auto mode is still
        // entered, because the import's dismiss listener calls onClick(auto_btn) directly, which
        // bypasses the disabled state. actionCompleted then enables the buttons one after another.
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
     * Binds every view from rootView and wires click and seek listeners. Undo and redo start
     * disabled until the DrawingView's UndoRedoListener reports that changes are available.
     */
    private void initUI() {
        rel_arrow_up = rootView.findViewById(R.id.rel_arrow_up);
        rel_auto = rootView.findViewById(R.id.rel_auto);
        rel_color = rootView.findViewById(R.id.rel_color);
        rel_bw = rootView.findViewById(R.id.rel_bw);
        rel_lasso = rootView.findViewById(R.id.rel_lasso);
        rel_zoom = rootView.findViewById(R.id.rel_zoom);
        rel_desc = rootView.findViewById(R.id.rel_desc);
        rel_instr = rootView.findViewById(R.id.rel_instr);
        rel_instr1 = rootView.findViewById(R.id.rel_instr1);
        rel_instr2 = rootView.findViewById(R.id.rel_instr2);
        offset_seekbar_lay = rootView.findViewById(R.id.offset_seekbar_lay);
        rel_seek_container = rootView.findViewById(R.id.rel_seek_container);
        auto_btn_rel = rootView.findViewById(R.id.auto_btn_rel);
        erase_btn_rel = rootView.findViewById(R.id.erase_btn_rel);
        restore_btn_rel = rootView.findViewById(R.id.restore_btn_rel);
        lasso_btn_rel = rootView.findViewById(R.id.lasso_btn_rel);
        zoom_btn_rel = rootView.findViewById(R.id.zoom_btn_rel);
        headertext = rootView.findViewById(R.id.headertext);
        headerDescription = rootView.findViewById(R.id.headerDescription);
        txt_desc = rootView.findViewById(R.id.txt_desc);
        main_rel = rootView.findViewById(R.id.main_rel);
        lay_threshold_seek = rootView.findViewById(R.id.lay_threshold_seek);
        lay_offset_seek = rootView.findViewById(R.id.lay_offset_seek);
        lay_lasso_cut = rootView.findViewById(R.id.lay_lasso_cut);
        inside_cut_lay = rootView.findViewById(R.id.inside_cut_lay);
        outside_cut_lay = rootView.findViewById(R.id.outside_cut_lay);
        undo_btn = rootView.findViewById(R.id.btn_undo);
        redo_btn = rootView.findViewById(R.id.btn_redo);
        rel_down_btns = rootView.findViewById(R.id.rel_down_btns);
        rel_down = rootView.findViewById(R.id.rel_down);
        auto_btn = rootView.findViewById(R.id.auto_btn);
        erase_btn = rootView.findViewById(R.id.erase_btn);
        restore_btn = rootView.findViewById(R.id.restore_btn);
        lasso_btn = rootView.findViewById(R.id.lasso_btn);
        zoom_btn = rootView.findViewById(R.id.zoom_btn);
        back_btn = rootView.findViewById(R.id.btn_back);
        save_btn = rootView.findViewById(R.id.save_image_btn);
        btn_bg = rootView.findViewById(R.id.btn_bg);
        tbg_img = rootView.findViewById(R.id.tbg_img);
        txt_undo = rootView.findViewById(R.id.txt_undo);
        txt_redo = rootView.findViewById(R.id.txt_redo);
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
        ((View) auto_btn.getParent().getParent()).setOnClickListener(this);
        ((View) lasso_btn.getParent().getParent()).setOnClickListener(this);
        ((View) restore_btn.getParent().getParent()).setOnClickListener(this);
        ((View) zoom_btn.getParent().getParent()).setOnClickListener(this);
        inside_cut_lay.setOnClickListener(this);
        outside_cut_lay.setOnClickListener(this);
        // Filled in the same order setSelected relies on: auto, erase, restore, lasso, zoom.
        btnArr[0] = rootView.findViewById(R.id.auto_btn_lay);
        btnArr[1] = rootView.findViewById(R.id.erase_btn_lay);
        btnArr[2] = rootView.findViewById(R.id.restore_btn_lay);
        btnArr[3] = rootView.findViewById(R.id.lasso_btn_lay);
        btnArr[4] = rootView.findViewById(R.id.zoom_btn_lay);
        offset_seekbar = rootView.findViewById(R.id.offset_seekbar);
        offset_seekbar1 = rootView.findViewById(R.id.offset_seekbar1);
        offset_seekbar2 = rootView.findViewById(R.id.offset_seekbar2);
        // One listener instance serves all three offset seekbars, since each maps its progress to
        // the same DrawingView offset.
        SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBarChangeListenerForOffset();
        offset_seekbar.setOnSeekBarChangeListener(seekbarListener);
        offset_seekbar1.setOnSeekBarChangeListener(seekbarListener);
        offset_seekbar2.setOnSeekBarChangeListener(seekbarListener);
        radius_seekbar = rootView.findViewById(R.id.radius_seekbar);
        radius_seekbar.setOnSeekBarChangeListener(new SeekBarChangeListenerForRadius());
        threshold_seekbar = rootView.findViewById(R.id.threshold_seekbar);
        threshold_seekbar.setOnSeekBarChangeListener(new SeekBarChangeListenerForThreshold());
    }


    /**
     * Until setImageBitmap has created drawingView, every view except back only shows a warning
     * toast. This prevents null dereferences in the mode cases.
     */
    @Override
    public void onClick(View v) {
        if (drawingView == null && v.getId() != R.id.btn_back) {
            FbbUtils.showShortToast(getActivity(), getActivity().getResources().getString(R.string.import_img_warning));
            return;
        }
        switch (v.getId()) {
            case R.id.btn_back:
                handleBackPressed();
                break;
            // Reverses the import padding. With t = 42dp (126px at 3 pixels per dp) and an
            // original of 600x800, the result is resized to 852x1052 and cropped from (126,126) to
            // 600x800. It is then scaled to exactly 600x800 in case resizing rounded, and finally
            // combined with originalBitmap.
            case R.id.save_image_btn:
                bitmap = drawingView.getFinalBitmap();
                if (bitmap != null) {
                    try {
                        int t = ImageUtils.dpToPx(getActivity(), 42);
                        bitmap = ImageUtils.resizeBitmap(bitmap, orgBitWidth + t + t, orgBitHeight + t + t);
                        bitmap = Bitmap.createBitmap(bitmap, t, t, bitmap.getWidth() - (t + t),
                                bitmap.getHeight() - (t + t));
                        bitmap = Bitmap.createScaledBitmap(bitmap, orgBitWidth, orgBitHeight, true);
                        bitmap = ImageUtils.bitmapmasking(originalBitmap, bitmap);

                        File cacheDirectory = FbbFileSystem.getRootDirectory();
                        cacheDirectory.mkdirs();
                        new File(cacheDirectory, "test_" + new Date().getTime() + ".png");
                        // The listener gets the result before dismiss, so it runs while this
                        // fragment is still attached.
                        parentListener.onImageErased(bitmap);
                        dismiss();


                    } catch (Exception e) {
                        e.printStackTrace();
                        FbbUtils.showShortToast(getActivity(), "Exception : " + e.toString());
                    } catch (Error error) {
                        error.printStackTrace();
                        FbbUtils.showShortToast(getActivity(), "Error : " + error.toString());
                    }
                }
                break;
            // Chooses which side of the lasso path is cut: false for outside, true for inside. It
            // also stops the blinking started by tutorial step 5.
            case R.id.outside_cut_lay:
                offset_seekbar_lay.setVisibility(View.VISIBLE);
                drawingView.enableInsideCut(false);
                inside_cut_lay.clearAnimation();
                outside_cut_lay.clearAnimation();
                break;
            case R.id.inside_cut_lay:
                offset_seekbar_lay.setVisibility(View.VISIBLE);
                drawingView.enableInsideCut(true);
                inside_cut_lay.clearAnimation();
                outside_cut_lay.clearAnimation();
                break;
            // The dialog cannot be cancelled. The worker posts undoChange to the UI thread, waits
            // 500ms, then dismisses the dialog.
            case R.id.btn_undo:
                final ProgressDialog ringProgressDialog1 = ProgressDialog.show(getActivity(), "", getString(R.string.undoing) + "...", true);
                ringProgressDialog1.setCancelable(false);
                new Thread(new UndoChangeRunnable(ringProgressDialog1)).start();
                break;
            case R.id.btn_bg:
                changeBG();
                break;
            // Every mode case follows the same pattern: highlight, enable or disable touch
            // clearing, remove or install the zoom touch listener on main_rel, set the mode,
            // redraw. Mode numbers are 0 zoom, 1 erase, 2 auto, 3 lasso, 4 restore.
            case R.id.auto_btn_lay:
            case R.id.auto_btn_rel:
            case R.id.auto_btn:
                setSelected(R.id.auto_btn_lay);
                drawingView.enableTouchClear(true);
                main_rel.setOnTouchListener(null);
                drawingView.setMODE(2);
                drawingView.invalidate();
                // Tutorial step: hide this mode's hint and show its instruction text in rel_desc
                // with the pulse animation.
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
            case R.id.lasso_btn_lay:
            case R.id.lasso_btn_rel:
            case R.id.lasso_btn:
                // Lasso shows the offset layout so the inside/outside cut choice is reachable;
                // completing mode 5 hides it again.
                offset_seekbar_lay.setVisibility(View.VISIBLE);
                setSelected(R.id.lasso_btn_lay);
                drawingView.enableTouchClear(true);
                main_rel.setOnTouchListener(null);
                drawingView.setMODE(3);
                drawingView.invalidate();
                if (isTutOpen) {
                    rel_lasso.setVisibility(View.GONE);
                    rel_lasso.clearAnimation();
                    txt_desc.setText(getResources().getString(R.string.draw_lasso));
                    rel_desc.setVisibility(View.VISIBLE);
                    rel_desc.startAnimation(scale_anim);
                    lasso_btn_rel.clearAnimation();
                }
                break;
            case R.id.erase_btn_lay:
            case R.id.erase_btn_rel:
            case R.id.erase_btn:
                setSelected(R.id.erase_btn_lay);
                drawingView.enableTouchClear(true);
                main_rel.setOnTouchListener(null);
                drawingView.setMODE(1);
                drawingView.invalidate();
                if (isTutOpen) {
                    rel_color.setVisibility(View.GONE);
                    rel_color.clearAnimation();
                    txt_desc.setText(getResources().getString(R.string.drag_color));
                    rel_desc.setVisibility(View.VISIBLE);
                    rel_desc.startAnimation(scale_anim);
                    erase_btn_rel.clearAnimation();
                }
                break;
            case R.id.restore_btn_lay:
            case R.id.restore_btn_rel:
            case R.id.restore_btn:
                setSelected(R.id.restore_btn_lay);
                drawingView.enableTouchClear(true);
                main_rel.setOnTouchListener(null);
                drawingView.setMODE(4);
                drawingView.invalidate();
                if (isTutOpen) {
                    rel_bw.setVisibility(View.GONE);
                    rel_bw.clearAnimation();
                    txt_desc.setText(getResources().getString(R.string.drag_bw));
                    rel_desc.setVisibility(View.VISIBLE);
                    rel_desc.startAnimation(scale_anim);
                    restore_btn_rel.clearAnimation();
                }
                break;
            // Zoom turns off touch clearing so gestures move main_rel through MultiTouchListener
            // instead of editing. In the tutorial this is the last step, so back and save are
            // re-enabled here.
            case R.id.zoom_btn_lay:
            case R.id.zoom_btn_rel:
            case R.id.zoom_btn:
                drawingView.enableTouchClear(false);
                MultiTouchListener touchListener = new MultiTouchListener();
                main_rel.setOnTouchListener(touchListener);
                setSelected(R.id.zoom_btn_lay);
                drawingView.setMODE(0);
                drawingView.invalidate();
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
            case R.id.btn_redo:
                final ProgressDialog ringProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.redoing) + "...", true);
                ringProgressDialog.setCancelable(false);
                new Thread(new RedoChangeRunnable(ringProgressDialog)).start();
                break;
            // Routed to showButtonsLayout, which has an empty body.
            case R.id.rel_down:
                showButtonsLayout(false);
                break;
        }
    }

    /**
     * The confirmation's button roles are reversed from their labels: the negative button,
     * labelled "yes", cancels the editor and notifies the listener; the positive button, labelled
     * "no", only closes the alert.
     */
    private void handleBackPressed() {

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)
                .setTitle(getResources().getString(R.string.alert))
                .setMessage(getResources().getString(R.string.exit_cut_page))
                .setNegativeButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                parentListener.onBackgroundEraserFragmentCancelled();
                                dismiss();

                            }
                        }).setPositiveButton(getResources().getString(R.string.no),
                        new BackPressedRunnable()).create();
        // The window animation must be set before show for it to apply.
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        alertDialog.show();
    }

    private void changeBG() {
    }

    private void showButtonsLayout(boolean flag) {

    }

    // Prepares the incoming bitmap on a background thread while a progress dialog is shown
    private void importImageFromUri() {
        selectedImageUri = null;
        showDialog = false;

        ProgressDialog ringProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.importing_image), true);
        ringProgressDialog.setCancelable(false);
        new Thread(new InitAndLoadIncomingBitmapRunnable(ringProgressDialog)).start();

        // Closing the progress dialog is the import's completion signal. On success the editor
        // views are built, then onClick(auto_btn) is posted to the UI thread so auto mode is
        // active at start.
        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (showDialog) {
                    FbbUtils.showShortToast(getActivity(), getResources().getString(R.string.import_error));
                    parentListener.onBackgroundEraserFragmentCancelled();
                } else {
                    setImageBitmap();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onClick(auto_btn);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the editing stack inside main_rel: dv1 shows the green overlay, drawn underneath, and
     * drawingView sits on top holding the bordered bitmap. It then sets the starting tool values
     * and hooks the undo/redo and action callbacks.
     */
    private void setImageBitmap() {
        drawingView = new DrawingView(getActivity());
        dv1 = new ImageView(getActivity());//creates an ImageView
        drawingView.setImageBitmap(bitmapToWorkOn);
        dv1.setImageBitmap(getGreenLayerBitmap(bitmapToWorkOn));
        drawingView.enableTouchClear(false);
        drawingView.setMODE(0);
        drawingView.invalidate();
        // Now that drawingView exists, these calls fire the listeners when the value changes:
        // offset 225 gives 225-150 = 75 and radius 18 gives 18+2 = 20. The threshold listener
        // reacts only on stop tracking, so threshold 20 is not pushed to the view here.
        offset_seekbar.setProgress(225);
        radius_seekbar.setProgress(18);
        threshold_seekbar.setProgress(20);
        // Setting the unchanged layout params back requests a new layout pass for the parent.
        RelativeLayout rlp = rootView.findViewById(R.id.main_rel_parent);
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) rlp.getLayoutParams();
        // Clearing children and resetting scale drops any earlier view and zoom. Adding dv1 before
        // drawingView keeps the drawing on top.
        main_rel.removeAllViews();
        main_rel.setScaleX(1);
        main_rel.setScaleY(1);
        main_rel.addView(dv1);
        main_rel.addView(drawingView);
        rlp.setLayoutParams(rl);
        drawingView.invalidate();
        // The green overlay is hidden by default; setSelected shows it only in restore mode.
        dv1.setVisibility(View.GONE);
        // Both branches make the same call. setBGDrawable posts to the UI thread, so DrawingView
        // may report counts from any thread.
        drawingView.setUndoRedoListener(new DrawingView.UndoRedoListener() {
            @Override
            public void enableUndo(boolean undoEnable, final int undoCount) {
                if (undoEnable) {
                    setBGDrawable(txt_undo, undoCount, undo_btn, R.drawable.ic_undo, undoEnable);
                } else {
                    setBGDrawable(txt_undo, undoCount, undo_btn, R.drawable.ic_undo, undoEnable);
                }
            }

            @Override
            public void enableRedo(boolean redoEnable, final int redoCount) {
                if (redoEnable) {
                    setBGDrawable(txt_redo, redoCount, redo_btn, R.drawable.ic_redo, redoEnable);
                } else {
                    setBGDrawable(txt_redo, redoCount, redo_btn, R.drawable.ic_redo, redoEnable);
                }
            }
        });
        // In the tutorial each finished action advances the step chain through actionCompleted.
        // Otherwise only mode 5 matters, and it hides the offset layout. For onAction, 0 hides the
        // seekbar container and 1 shows it.
        if (isTutOpen) {
            drawingView.setActionListener(new DrawingView.ActionListener() {
                @Override
                public void onActionCompleted(int mode) {
                    actionCompleted(mode);
                }

                @Override
                public void onAction(final int action) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (action == 0)
                                rel_seek_container.setVisibility(View.GONE);
                            if (action == 1)
                                rel_seek_container.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        } else {
            drawingView.setActionListener(new DrawingView.ActionListener() {
                @Override
                public void onActionCompleted(final int mode) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mode == 5)
                                offset_seekbar_lay.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onAction(final int action) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (action == 0)
                                rel_seek_container.setVisibility(View.GONE);
                            if (action == 1)
                                rel_seek_container.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
    }

    /**
     * Tutorial step chain, keyed by the mode DrawingView reports: auto (2) unlocks lasso; lasso
     * path (5) shows the inside/outside choice; cut (3) unlocks erase; erase (1) unlocks restore;
     * restore (4) unlocks zoom. Each step enables the next button and disables the finished one.
     */
    private void actionCompleted(final int mode) {
        getActivity().runOnUiThread(new Runnable() {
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
        });
    }

    /**
     * Wraps the UI update in a runnable so callers on background threads can use it.
     */
    public void setBGDrawable(final TextView textView, final int num, final ImageView imageView, final int drawable, final boolean enable) {
        getActivity().runOnUiThread(new SetBackgroundDrawableOfButtonRunnable(imageView, drawable, enable, textView, num));
    }

    /**
     * Builds a canvas the same size as the bordered image, draws originalBitmap at (t,t), and
     * covers only the image area with green at alpha 80, leaving the border clear. It then fits
     * the result to width x height like bitmapToWorkOn so both layers line up. sourceBitmap only
     * supplies the pixel config; the content comes from originalBitmap.
     */
    public Bitmap getGreenLayerBitmap(Bitmap sourceBitmap) {
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAlpha(80);
        Bitmap bmOverlay = null;
        int t = ImageUtils.dpToPx(getActivity(), 42);
        bmOverlay = Bitmap.createBitmap(orgBitWidth + t + t, orgBitHeight + t + t, sourceBitmap.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(originalBitmap, t, t, null);
        canvas.drawRect(t, t, orgBitWidth + t,
                orgBitHeight + t, paint);

        return ImageUtils.resizeBitmap(bmOverlay, width, height);
    }

    /**
     * Highlights the chosen container and shows the matching seek panel and header text. Offset
     * seekbars are set to offset + 150, the inverse of the listener's -150, so offset 75 shows as
     * 225.
     */
    public void setSelected(int id) {
        for (int i = 0; i < btnArr.length; i++) {
            if (btnArr[i].getId() == id)
                btnArr[i].setBackgroundColor(FbbUtils.getColorValueFromOfTheme(getActivity(), R.attr.primary_darkest));
            else
                btnArr[i].setBackgroundColor(Color.TRANSPARENT);
        }
        if (id == R.id.erase_btn_lay) {
            offset_seekbar.setProgress(drawingView.getOffset() + 150);
            lay_offset_seek.setVisibility(View.VISIBLE);
            lay_threshold_seek.setVisibility(View.GONE);
            lay_lasso_cut.setVisibility(View.GONE);
            headertext.setText(getResources().getString(R.string.erase));
            headerDescription.setText(getResources().getString(R.string.eraseDescription));
        }
        if (id == R.id.auto_btn_lay) {
            offset_seekbar1.setProgress(drawingView.getOffset() + 150);
            lay_offset_seek.setVisibility(View.GONE);
            lay_threshold_seek.setVisibility(View.VISIBLE);
            lay_lasso_cut.setVisibility(View.GONE);
            headertext.setText(getResources().getString(R.string.auto));
            headerDescription.setText(getResources().getString(R.string.autoDescription));
        }
        if (id == R.id.lasso_btn_lay) {
            offset_seekbar2.setProgress(drawingView.getOffset() + 150);
            lay_offset_seek.setVisibility(View.GONE);
            lay_threshold_seek.setVisibility(View.GONE);
            lay_lasso_cut.setVisibility(View.VISIBLE);
            headertext.setText(getResources().getString(R.string.lasso));
            headerDescription.setText(getResources().getString(R.string.lassoDescription));
        }

        if (id == R.id.restore_btn_lay) {
            offset_seekbar.setProgress(drawingView.getOffset() + 150);
            lay_offset_seek.setVisibility(View.VISIBLE);
            lay_threshold_seek.setVisibility(View.GONE);
            lay_lasso_cut.setVisibility(View.GONE);
            headertext.setText(getResources().getString(R.string.restore));
            headerDescription.setText(getResources().getString(R.string.restoreDescription));
        }

        if (id == R.id.zoom_btn_lay) {
            lay_offset_seek.setVisibility(View.GONE);
            lay_threshold_seek.setVisibility(View.GONE);
            lay_lasso_cut.setVisibility(View.GONE);
            headertext.setText(getResources().getString(R.string.zoom));
            headerDescription.setText(getResources().getString(R.string.zoomDescription));
        }
        // The green overlay is visible only while restoring, to show which areas were removed.
        if (id == R.id.restore_btn_lay)
            dv1.setVisibility(View.VISIBLE);
        else
            dv1.setVisibility(View.GONE);
        // Outside zoom mode the DrawingView is told the current main_rel scale, so brush sizes
        // match the zoom level.
        if (id != R.id.zoom_btn_lay)
            drawingView.updateOnScale(main_rel.getScaleX());
    }

    /**
     * Drops bitmap references and closes the DrawingView's progress dialog if it is still showing
     * while the activity is alive. Any exception, including one from super.onDestroy, is printed
     * and swallowed.
     */
    @Override
    public void onDestroy() {

        try {
            if (bitmapToWorkOn != null)
                bitmapToWorkOn = null;
            if (bitmap != null)
                bitmap = null;
            if (!isActivityFinished() && drawingView != null && drawingView.pd != null && drawingView.pd.isShowing()) {
                drawingView.pd.dismiss();
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback to the host: one method for leaving without a result, one for delivering the edited
     * bitmap.
     */
    public interface BackgroundEraserFragmentListener {
        void onBackgroundEraserFragmentCancelled();

        void onImageErased(Bitmap bitmap);
    }

    /**
     * Runs on a worker thread. The redo itself is posted to the UI thread, and the 500ms sleep
     * keeps the progress dialog up before it is dismissed. An interruption is printed, and the
     * dismiss still happens.
     */
    class RedoChangeRunnable implements Runnable {
        final ProgressDialog progressDialog;

        RedoChangeRunnable(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawingView.redoChange();
                    }
                });
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog.dismiss();

        }
    }

    /**
     * Same sequence as RedoChangeRunnable, but it calls undoChange.
     */
    class UndoChangeRunnable implements Runnable {
        final ProgressDialog progressDialog;

        UndoChangeRunnable(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawingView.undoChange();
                    }
                });
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Applies an undo/redo state: button icon, enabled flag, and the remaining count shown as
     * text.
     */
    class SetBackgroundDrawableOfButtonRunnable implements Runnable {
        final ImageView imageView;
        final int drawable;
        final boolean enable;
        final TextView textView;
        final int num;

        SetBackgroundDrawableOfButtonRunnable(ImageView imageView, int drawable, boolean enable, TextView textView, int num) {
            this.imageView = imageView;
            this.drawable = drawable;
            this.enable = enable;
            this.textView = textView;
            this.num = num;
        }

        @Override
        public void run() {
            imageView.setBackgroundResource(drawable);
            imageView.setEnabled(enable);
            textView.setText(String.valueOf(num));
        }
    }

    /**
     * Fills tbg_img with the tbg drawable tiled to width x height; both tutorial branches produce
     * the same image.
     */
    class SetBackgroundDrawableOfMainLayoutRunnable implements Runnable {
        @Override
        public void run() {
            if (isTutOpen)
                tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(getActivity(), R.drawable.tbg, width, height));
            else
                tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(getActivity(), R.drawable.tbg, width, height));
        }
    }

    /**
     * Handler for the positive ("no") button; cancelling only closes the alert and leaves the
     * editor open.
     */
    class BackPressedRunnable implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Worker that prepares the image. Outside the tutorial it first fits the raw bitmap when it is
     * larger than the box in either dimension, or smaller in both. For example, with a 1080x1560
     * box, a 1000x1500 image is resized but a 1080x900 image is not.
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
                    Log.i("texting", bitmapToWorkOn.getWidth() + " " + width + " " + "Resizing Image " +
                            (bitmapToWorkOn.getWidth() > width || bitmapToWorkOn.getHeight() > height)
                            + " " + bitmapToWorkOn.getHeight() + " " + height);
                    if (bitmapToWorkOn.getWidth() > width || bitmapToWorkOn.getHeight() > height ||
                            (bitmapToWorkOn.getWidth() < width && bitmapToWorkOn.getHeight() < height)) {
                        bitmapToWorkOn = ImageUtils.resizeBitmap(bitmapToWorkOn, width, height);
                    }
                }
                // A null bitmap at this point, possible in the tutorial path where the first
                // resize is skipped, is reported through showDialog. Outside the tutorial a null
                // bitmap fails earlier in the log call and reaches the Exception handler.
                if (bitmapToWorkOn == null)
                    showDialog = true;
                else {
                    // The copy and sizes are taken before the border is added, so the save path
                    // can crop back to exactly this size.
                    originalBitmap = bitmapToWorkOn.copy(bitmapToWorkOn.getConfig(), true);
                    int t = ImageUtils.dpToPx(getActivity(), 42);
                    orgBitWidth = bitmapToWorkOn.getWidth();
                    orgBitHeight = bitmapToWorkOn.getHeight();
                    // Adds a transparent margin of t on every side, for example 600x800 becomes
                    // 852x1052 when t is 126. The bordered bitmap is then fitted to the box again
                    // using the same rule as above.
                    Bitmap bmpWithBorder = Bitmap.createBitmap(bitmapToWorkOn.getWidth() + t + t, bitmapToWorkOn.getHeight() + t + t, bitmapToWorkOn.getConfig());
                    Canvas canvas = new Canvas(bmpWithBorder);
                    canvas.drawColor(Color.TRANSPARENT);
                    canvas.drawBitmap(bitmapToWorkOn, t, t, null);
                    bitmapToWorkOn = bmpWithBorder;
                    if (bitmapToWorkOn.getWidth() > width || bitmapToWorkOn.getHeight() > height ||
                            (bitmapToWorkOn.getWidth() < width && bitmapToWorkOn.getHeight() < height)) {
                        bitmapToWorkOn = ImageUtils.resizeBitmap(bitmapToWorkOn, width, height);
                    }
                }
                // Keeps the progress dialog up for at least a second before the dismiss that
                // triggers view building.
                Thread.sleep(1000);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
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
     * Applies the threshold only when the user releases the bar. It adds 10, so progress 20
     * becomes 30 and the smallest value is 10.
     */
    class SeekBarChangeListenerForThreshold implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (drawingView != null) {
                drawingView.setThreshold(seekBar.getProgress() + 10);
                drawingView.updateThreshHold();
            }
        }
    }

    /**
     * Applied live while dragging. The +2 keeps the radius at 2 or more, so progress 18 becomes
     * 20.
     */
    class SeekBarChangeListenerForRadius implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (drawingView != null) {
                drawingView.setRadius(progress + 2);
                drawingView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Shared by all three offset bars. Subtracting 150 makes the value signed: progress 0 gives
     * -150 and 225 gives 75.
     */
    class SeekBarChangeListenerForOffset implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (drawingView != null) {
                drawingView.setOffset(progress - 150);
                drawingView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
