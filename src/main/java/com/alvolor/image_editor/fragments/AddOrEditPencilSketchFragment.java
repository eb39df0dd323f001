/*
 * Hosts a 240dp square drawing canvas where the user sketches a new pencil layer or draws over an
 * existing PencilSketchLayer's bitmap. The host calls setMode with INSERT or UPDATE, a layer and a
 * listener, and resetUi then shows the matching button, resets stroke color and size, and clears
 * the canvas. The color dialog, the size text field and the size seek bar all write into the
 * shared dvCanvasConfig. Insert, update and cancel each report to the listener, then call its
 * Always callback and return mode to NONE, after which handleBackPressed no longer consumes back
 * presses.
 */
package com.alvolor.image_editor.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.editor.PencilSketchLayer;
import com.alvolor.image_editor.widgets.colorpicker.AmbilWarnaDialogV2;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import me.panavtec.drawableview.DrawableView;
import me.panavtec.drawableview.DrawableViewConfig;

import yuku.ambilwarna.AmbilWarnaDialogV1;

public class AddOrEditPencilSketchFragment extends FbbFragment {
    /*
        Constants
     */
    public static final int DEFAULT_STROKE_COLOR = Color.BLACK;
    /**
     * 20 is even and lies within 10..100, so setSelectedStrokeSize keeps it unchanged.
     */
    public static final float DEFAULT_STROKE_SIZE = 20f;
    /*
        Mode
     */
    public enum Mode {
        INSERT, UPDATE, NONE
    }

    /**
     * Stays NONE until setMode is called, and goes back to NONE after each insert, update or
     * cancel.
     */
    Mode mode;
    /**
     * Assigned only in setMode, and every button handler dereferences it, so setMode must run
     * before any button can be pressed.
     */
    AddOrEditPencilSketchFragmentListener parentListener;

    /*
        Parent Listener
     */
    public interface AddOrEditPencilSketchFragmentListener {
        void onAddOrEditPencilSketchFragmentInserted(Bitmap pencilSketchBitmap);
        /**
         * Receives the layer that was being edited along with the bitmap taken from the canvas.
         */
        void onAddOrEditPencilSketchFragmentUpdated(PencilSketchLayer pencilSketchLayer, Bitmap pencilSketchBitmap);
        void onAddOrEditPencilSketchFragmentCancelled();
        /**
         * Called right after the insert, update or cancel callback, whichever one fired.
         */
        void onAddOrEditPencilSketchFragmentAlways();
    }

    /*
        UI Variables
     */
    TextView tvHeaderDisplayName;
    DrawableView dvCanvas;
    DrawableViewConfig dvCanvasConfig;
    ImageView imgStrokeColorPreview;
    private View imgBackButton;
    EditText etStrokeSize;
    /**
     * True only while afterTextChanged is inside setSelectedStrokeSize, so the field is not
     * rewritten under the user's typing.
     */
    private boolean strokeSizeFromText;
    /**
     * Both initial values are replaced during initialization by setDefaultStrokeColor and
     * setDefaultStrokeSize.
     */
    int selectedStrokeColor = Color.TRANSPARENT;
    float selectedStrokeSize = 8;
    SeekBar sbStrokeSize;
    private View llInsertButton;
    private View llUpdateButton;
    private View llUndoButton;
    /**
     * Null in insert mode; doUpdate dereferences it, so it must be set through UPDATE mode.
     */
    PencilSketchLayer selectedPencilSketchLayer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initialize reads rootView through findViewById, so the field must be assigned before
        // that call.
        rootView = inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_add_or_edit_pencil_sketch, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        mode = Mode.NONE;

        initializeTextViews();
        // The canvas area must come first because the color and size setters write into
        // dvCanvasConfig, which is created here.
        initializeDrawableViewArea();
        initializeStrokeColorArea();
        initializeStrokeSizeArea();
        initializeButtons();
    }

    @Override
    protected void initializeTextViews() {
        tvHeaderDisplayName = (TextView)rootView.findViewById(R.id.tvHeaderDisplayName);
    }

    protected void initializeDrawableViewArea(){
        dvCanvas = (DrawableView)rootView.findViewById(R.id.dvCanvas);

        dvCanvasConfig = new DrawableViewConfig();
        dvCanvasConfig.setStrokeColor(DEFAULT_STROKE_COLOR);
        dvCanvasConfig.setShowCanvasBounds(true);
        dvCanvasConfig.setStrokeWidth(DEFAULT_STROKE_SIZE);
        dvCanvasConfig.setMinZoom(1.0f);
        dvCanvasConfig.setMaxZoom(3.0f);
        // Width and height are both 240dp converted to pixels, which makes the canvas square.
        dvCanvasConfig.setCanvasHeight(FbbUtils.convertDpToPixels(getActivity(), 240));
        dvCanvasConfig.setCanvasWidth(FbbUtils.convertDpToPixels(getActivity(), 240));

        // The same config object stays in dvCanvasConfig and is changed later by the color and
        // size setters.
        dvCanvas.setConfig(dvCanvasConfig);
    }

    private void doUndoOnCanvas() {
        dvCanvas.undo();
    }

    protected void initializeStrokeColorArea(){
        imgStrokeColorPreview = (ImageView)rootView.findViewById(R.id.imgStrokeColorPreview);
        imgStrokeColorPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStrokeColorChooserDialog();
            }
        });

        setDefaultStrokeColor();
    }

    private void showStrokeColorChooserDialog() {
        // The dialog opens on the current color. Only onOk changes it; cancelling keeps the
        // previous color.
        AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(Editor.getSharedInstance(), selectedStrokeColor, false, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                setSelectedStrokeColor(color);
            }

            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {
                // Do Nothing
            }
        });
        dialog.show();
    }

    private void setDefaultStrokeColor() {
        setSelectedStrokeColor(DEFAULT_STROKE_COLOR);
    }

    private void setSelectedStrokeColor(int strokeColor) {
        this.selectedStrokeColor = strokeColor;
        log("setSelectedStrokeColor : " + strokeColor);

        imgStrokeColorPreview.setBackgroundColor(strokeColor);

        dvCanvasConfig.setStrokeColor(strokeColor);
    }

    protected void initializeStrokeSizeArea(){
        etStrokeSize = (EditText)rootView.findViewById(R.id.etStrokeSize);
        etStrokeSize.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or non-numeric text throws and is ignored, leaving the previous size.
                    // Typing "15" becomes 16 after even rounding, and "5" is clamped to 10.
                    float newStrokeSize = Float.parseFloat(etStrokeSize.getText().toString());
                    strokeSizeFromText = true;
                    setSelectedStrokeSize(newStrokeSize);
                    strokeSizeFromText = false;
                } catch (Exception e){

                }
            }
        });
        sbStrokeSize = (SeekBar)rootView.findViewById(R.id.sbStrokeSize);
        sbStrokeSize.setMax(100);
        // Sets the progress step used by key adjustments. Dragging can still produce odd values,
        // which setSelectedStrokeSize rounds up.
        sbStrokeSize.incrementProgressBy(2);
        sbStrokeSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from setSelectedStrokeSize arrive with fromUser
                // false, so they do not feed back into the setter.
                if (fromUser) {
                    setSelectedStrokeSize(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setDefaultStrokeSize();
    }

    private void setDefaultStrokeSize() {
        setSelectedStrokeSize(DEFAULT_STROKE_SIZE);
    }

    private void setSelectedStrokeSize(float strokeSize) {
        // Only whole odd values are bumped. For example, 15 becomes 16, while 15.5 (remainder 1.5)
        // and -3 (remainder -1) are left as they are before clamping.
        if (strokeSize%2 == 1){
            strokeSize = strokeSize + 1;
        }

        // Clamps to 10..100. For example, 7 becomes 8 and then 10, and 99 becomes 100.
        if (strokeSize < 10) {
            strokeSize = 10;
        } else if (strokeSize > 100) {
            strokeSize = 100;
        }
        selectedStrokeSize = strokeSize;

        // The float size is compared with the integer progress, and the cast truncates, so 15.5
        // sets progress 15.
        if (sbStrokeSize.getProgress() != strokeSize) {
            sbStrokeSize.setProgress((int) strokeSize);
        }
        // The text is compared against the float form of the size, for example "20.0". Text the
        // user is typing is left as typed, so the field is rewritten only when the size is changed
        // from elsewhere.
        if (!strokeSizeFromText && !etStrokeSize.getText().toString().equals("" + strokeSize)) {
            etStrokeSize.setText("" + strokeSize);
        }

        dvCanvasConfig.setStrokeWidth(selectedStrokeSize);
    }

    @Override
    protected void initializeButtons() {
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });

        llInsertButton = rootView.findViewById(R.id.llInsertButton);
        llInsertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInsert();
            }
        });
        llUpdateButton = rootView.findViewById(R.id.llUpdateButton);
        llUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdate();
            }
        });
        llUndoButton = rootView.findViewById(R.id.llUndoButton);
        llUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUndoOnCanvas();
            }
        });
    }

    @Override
    public boolean handleBackPressed() {
        // While an insert or update is open, back acts like the back button and is consumed. In
        // NONE it is left to the caller.
        if (mode != Mode.NONE){
            doCancel();
            return true;
        } else {
            return false;
        }
    }

    /*
        Button Clicks
     */
    private void doCancel(){
        log("doCancel");
        parentListener.onAddOrEditPencilSketchFragmentCancelled();
        parentListener.onAddOrEditPencilSketchFragmentAlways();
        mode = Mode.NONE;
    }

    private void doInsert(){
        log("doInsert : ");
        // Sends whatever is drawn on the canvas as a new bitmap for insertion.
        parentListener.onAddOrEditPencilSketchFragmentInserted(dvCanvas.obtainBitmap());
        parentListener.onAddOrEditPencilSketchFragmentAlways();
        mode = Mode.NONE;
    }

    private void doUpdate(){
        log("doUpdate");
        // Works only after UPDATE mode has set selectedPencilSketchLayer; after insert mode it is
        // null.
        parentListener.onAddOrEditPencilSketchFragmentUpdated(selectedPencilSketchLayer, dvCanvas.obtainBitmap(selectedPencilSketchLayer.getBitmap()));
        parentListener.onAddOrEditPencilSketchFragmentAlways();
        mode = Mode.NONE;
    }

    /*
        Mode
     */
    public void setMode(Mode mode, PencilSketchLayer pencilSketchLayer, AddOrEditPencilSketchFragmentListener parentListener){
        this.mode = mode;
        this.parentListener = parentListener;
        // resetUi touches views created in onCreateView, so setMode must be called after the view
        // exists.
        resetUi(pencilSketchLayer);
    }

    private void resetUi(PencilSketchLayer pencilSketchLayer) {
        // Both buttons are hidden first, and the switch shows one again. NONE leaves both hidden
        // and the rest of the UI untouched.
        llInsertButton.setVisibility(View.GONE);
        llUpdateButton.setVisibility(View.GONE);

        switch (mode) {
            case INSERT:
                setToInsertMode();
                break;
            case UPDATE:
                setToUpdateMode(pencilSketchLayer);
                break;
        }
    }

    private void setToInsertMode() {
        // Clear Selected Pencil Sketch Layer
        selectedPencilSketchLayer = null;
        // Update Header
        tvHeaderDisplayName.setText("Add Pencil Sketch");
        // Show Insert Button
        llInsertButton.setVisibility(View.VISIBLE);
        // Set to Default Stroke Color
        setDefaultStrokeColor();
        // Set to Default Stroke Size
        setDefaultStrokeSize();
        // Clear Canvas
        dvCanvas.clear();
        // Removes any layer bitmap left as background by a previous update session.
        dvCanvas.setBackground(null);
    }

    /**
     * The layer must be non-null because its bitmap becomes the canvas background, and the new
     * strokes are drawn over it.
     */
    private void setToUpdateMode(PencilSketchLayer pencilSketchLayer) {
        // Set Selected Pencil Sketch Layer
        selectedPencilSketchLayer = pencilSketchLayer;
        // Update Header
        tvHeaderDisplayName.setText("Update Pencil Sketch");
        // Show Update Button
        llUpdateButton.setVisibility(View.VISIBLE);
        // Set to Default Stroke Color
        setDefaultStrokeColor();
        // Set to Default Stroke Size
        setDefaultStrokeSize();
        // Clear Canvas
        dvCanvas.clear();
        // Set Background of Canvas to this Pencil Sketch Layer's Bitmap
        dvCanvas.setBackground(new BitmapDrawable(getActivity().getResources(), pencilSketchLayer.getBitmap()));
    }

    /*
        Factory
     */
    public static AddOrEditPencilSketchFragment newInstance(){
        // Takes no arguments; all per-session state arrives later through setMode.
        AddOrEditPencilSketchFragment addOrEditPencilSketchFragment = new AddOrEditPencilSketchFragment();
        return addOrEditPencilSketchFragment;
    }
}
