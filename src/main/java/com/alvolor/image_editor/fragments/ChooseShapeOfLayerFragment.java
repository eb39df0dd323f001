/*
 * Shows a full-screen dialog where the user picks a shape mask for one editor layer and tunes that
 * shape's parameters, previewing the result live on the layer itself. On creation it records the
 * layer's current shape type, shape view and that view's JSON configuration, then moves the
 * layer's root view out of its editor parent into a preview container. Choosing a grid item builds
 * a configuration from the parameter fields and applies it to the layer. The per-shape option
 * panels write to those same fields and push each change straight to the layer's current shape
 * view. Done puts the view back and reports selection; back puts it back, restores the recorded
 * shape and reports cancellation.
 */
package com.alvolor.image_editor.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.editor.Layer;
import com.alvolor.image_editor.models.ShapeOfLayerType;
import com.alvolor.image_editor.widgets.colorpicker.AmbilWarnaDialogV2;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.github.florent37.shapeofview.ShapeOfViewV2;
import com.github.florent37.shapeofview.shapes.ArcViewV2;
import com.github.florent37.shapeofview.shapes.CircleViewV2;
import com.github.florent37.shapeofview.shapes.DiagonalViewV2;
import com.github.florent37.shapeofview.shapes.PolygonViewV2;
import com.github.florent37.shapeofview.shapes.StarViewV2;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialogV1;

public class ChooseShapeOfLayerFragment extends FbbDialogFragment {

    /**
     * Both Done and back call this without a null check, so newInstance must be given a listener;
     * the grid click handler does nothing while it is null.
     */
    ChooseShapeLayerFragmentListener parentListener;
    FrameLayout flShapeOfLayerViewContainer;

    GridView gvShapeOfLayerTypes;
    List<ShapeOfLayerType> shapeOfLayerTypes;
    ShapeOfLayerTypeAdapter shapeOfLayerTypeAdapter;
    /**
     * Null stands for the "none" choice; every preview updater below returns early while it is
     * null.
     */
    ShapeOfLayerType selectedShapeOfLayerType;
    Layer selectedLayer;

    /**
     * Snapshot filled by initializeVariables and read only by handleBackPressed to undo the user's
     * changes.
     */
    ShapeOfLayerType previousShapeOfLayerType;
    ShapeOfViewV2 previousShapeOfView;
    /**
     * Kept apart from the view reference because the same view instance may be edited in place
     * during the dialog, so only this JSON preserves the original values.
     */
    JSONObject previousShapeOfViewConfiguration;

    LinearLayout llShapeOptionsContainer;

    LinearLayout llCircleOptions;
    /**
     * Each selected* field below holds the current value for one shape parameter. It is read when
     * a shape is chosen from the grid and written by its panel control. For a shape the layer
     * already has, setControlsValuesFromLayer overwrites it.
     */
    SeekBar sbCircleBorderWidth = null;
    View llBorderColor;
    int selectedBorderWidth = 1;
    int selectedBorderColor = Color.BLACK;

    LinearLayout llArcOptions;
    SeekBar sbArcHeight = null;
    /**
     * Stored in arc-height units, which are seek bar progress plus 25, not raw progress.
     */
    int selectedArcHeight = 10;

    LinearLayout llPolygonOptions;
    LinearLayout llPolygonNumberOfSideOptionItems;
    /**
     * Polygon and star counts come from the numeric string tags of the option item views.
     */
    int selectedPolygonNumberOfSides = 4;

    LinearLayout llStarOptions;
    LinearLayout llStarNumberOfPointOptionItems = null;
    int selectedStarNumberOfPoints = 5;

    LinearLayout llDiagonalOptions;
    SeekBar sbDiagonalAngle = null;
    int selectedDiagonalAngle = 10;
    SegmentedGroup sgDiagonalPosition;
    /**
     * Diagonal position and direction are the integer tags of the checked radio buttons in their
     * segmented groups.
     */
    int selectedDiagonalPosition = 1;
    SegmentedGroup sgDiagonalDirection;
    int selectedDiagonalDirection = 1;

    /**
     * These three are captured before the layer view is detached so appendLayerViewBackToEditor
     * can reinsert it at the same index with the same layout params.
     */
    int layerPreviousIndex = -1;
    ViewGroup previousParentView = null;
    FrameLayout.LayoutParams previousLayoutParams = null;
    /**
     * Instantiates a new Choose shape of layer fragment.
     */
    public ChooseShapeOfLayerFragment() {
    }

    /**
     * Create a new instance of the 'Choose Shape Of Layer' dialog
     */
    public static ChooseShapeOfLayerFragment newInstance(Layer layer, ChooseShapeLayerFragmentListener listener) {
        // The listener and layer are assigned directly to fields, and every initialize step reads
        // selectedLayer, so the fragment must be built through this factory.
        ChooseShapeOfLayerFragment fragment = new ChooseShapeOfLayerFragment();
        fragment.parentListener = listener;
        fragment.selectedLayer = layer;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        //safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to full screen each time the fragment starts, after the
            // window has been created.
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new dialog with the desired theme
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // requestFeature has to run before any content is set on the window, which is why it
        // happens here, before the fragment supplies its view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for the dialog
        inflateRootView(inflater, container);
        // initialize must follow inflation because every lookup in it goes through rootView.
        initialize();

        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        // Inflate the layout for the dialog
        rootView = inflater.inflate(R.layout.fragment_choose_shape_of_layer, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Order matters: the snapshot is taken before the layer view moves, and the option panels
        // exist before setControlsValuesFromLayer writes to their seek bars and items.
        initializeVariables();
        initializeLayerArea();
        initializeButtons();
        initializeShapeOfLayerTypesGridView();
        initializeBackgroundOptionsArea();
        initializeControlsArea();
        setControlsValuesFromLayer();
    }

    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
        // Reattaches the layer view before notifying the listener, so the listener sees the layer
        // back in the editor with the newly chosen shape left in place.
        rootView.findViewById(R.id.imgDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //append selectedLayer view back
                appendLayerViewBackToEditor();

                //Done
                parentListener.onShapeOfLayerSelected();
                // Dismiss the dialog fragment
                dismiss();
            }
        });
    }

    /**
     * The view goes back first, then the old type and view instance are restored. Reapplying the
     * saved JSON undoes edits made to that same instance. When the layer had no shape, both saved
     * values are null and the layer is reset to none.
     */
    private void handleBackPressed() {
        //append selectedLayer view back
        appendLayerViewBackToEditor();

        //restore the previous shape
        selectedLayer.setSelectedShapeOfLayer(previousShapeOfLayerType, previousShapeOfView);
        // If toJsonObject failed in initializeVariables the configuration is null, and the view is
        // restored without its original values.
        if(previousShapeOfView!=null && previousShapeOfViewConfiguration!=null)
            previousShapeOfView.parseConfiguration(previousShapeOfViewConfiguration);
        parentListener.onShapeOfLayerCancelled();
        // Dismiss the dialog fragment
        dismiss();
    }

    @Override
    protected void initializeVariables() {
        //remember the previous shape for undo purposes
        previousShapeOfLayerType = null;
        previousShapeOfView = null;
        previousShapeOfViewConfiguration = null;
        if(selectedLayer.getSelectedShapeOfLayerType()!=null){
            // The type is rebuilt from its string form through ShapeOfLayerType.from instead of
            // keeping the reference returned by the layer.
            previousShapeOfLayerType = ShapeOfLayerType.from(selectedLayer.getSelectedShapeOfLayerType().toString());
            previousShapeOfView = selectedLayer.getShapeOfViewInstance();
            // On JSONException the stack trace is printed and the configuration stays null.
            try {
                previousShapeOfViewConfiguration = previousShapeOfView.toJsonObject();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For null, the panels are hidden and the layer's shape is cleared. Otherwise a configuration
     * is built from the current parameter fields. Values set earlier therefore carry over when the
     * user switches shapes and comes back. Example: choosing CIRCLE with the defaults gives
     * {"circleBorderWidth":1,"circleBorderColor":-16777216}, the int value of Color.BLACK.
     */
    private void setSelectedShapeOfLayerType(ShapeOfLayerType selectedShapeOfLayerType) {
        this.selectedShapeOfLayerType = selectedShapeOfLayerType;
        //if none is selected
        if(selectedShapeOfLayerType==null){
            //then first hide all
            showHideRelevantControls();
            //set none
            selectedLayer.setSelectedShapeOfLayer(selectedShapeOfLayerType);
        } else{
            //create configuration json object
            JSONObject configuration = new JSONObject();
            try {
                //fill in the configuration for the chosen shape
                switch (selectedShapeOfLayerType){
                    case CIRCLE :
                        configuration.put("circleBorderWidth",selectedBorderWidth);
                        configuration.put("circleBorderColor",selectedBorderColor);
                        break;
                    case ARC :
                        configuration.put("arcHeight",selectedArcHeight);
                        break;
                    case POLYGON:
                        configuration.put("polygonNumberOfSides",selectedPolygonNumberOfSides);
                        break;
                    case STAR:
                        configuration.put("starNumberOfPoints",selectedStarNumberOfPoints);
                        break;
                    case DIAGONAL:
                        configuration.put("diagonalAngle",selectedDiagonalAngle);
                        configuration.put("diagonalDirection",selectedDiagonalDirection);
                        configuration.put("diagonalPosition",selectedDiagonalPosition);
                        break;
                }
            } catch (Exception e) {
                log("Error creating configuration Json Object : "+e);
                e.printStackTrace();
            }
            // The shape is applied first, and then only the matching option panel is made visible.
            selectedLayer.setSelectedShapeOfLayerWithConfiguration(this.selectedShapeOfLayerType,configuration);
            showHideRelevantControls();

        }
    }

    /**
     * This function initializes the background color and pattern options
     */
    protected void initializeBackgroundOptionsArea() {
        // Both background options hand the work to the layer; this dialog keeps no background
        // state of its own.
        View llBackgroundOptions = rootView.findViewById(R.id.llBackgroundOptions);
        llBackgroundOptions.findViewById(R.id.llBackgroundOptions_Color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedLayer.showBackgroundColorChooserDialog();
            }
        });
        llBackgroundOptions.findViewById(R.id.llBackgroundOptions_Pattern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Layer.showBackgroundPatternChooserDialog(selectedLayer);
            }
        });
    }

    protected void initializeControlsArea() {
        llShapeOptionsContainer = rootView.findViewById(R.id.llShapeOptionsContainer);
        initializeCircleArea();
        initializeArcArea();
        initializePolygonArea();
        initializeStarArea();
        initializeDiagonalArea();
    }

    /**
     * The panel starts hidden until a circle is selected.
     */
    protected void initializeCircleArea() {
        llCircleOptions = llShapeOptionsContainer.findViewById(R.id.llCircleOptions);
        llCircleOptions.setVisibility(View.GONE);
        final TextView tvDisplayNameAndValueLabel = llCircleOptions.findViewById(R.id.tvDisplayNameAndValueLabel);
        if(tvDisplayNameAndValueLabel!=null){
            //initialize the tag with its text
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbCircleBorderWidth = (SeekBar) llCircleOptions.findViewById(R.id.sbCircleBorderWidth);
        sbCircleBorderWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes (fromUser false), such as those from
                // setControlsValuesFromLayer, refresh only the label. Only a drag changes the
                // field and the preview.
                tvDisplayNameAndValueLabel.setText(tvDisplayNameAndValueLabel.getTag()+" - "+progress);
                if(fromUser)
                    setSelectedBorderWidth(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Progress 0 to 100 is used directly as the border width in pixels through
        // setBorderWidthPx.
        sbCircleBorderWidth.setMax(100);
        // incrementProgressBy adds to the current progress, moving it from 0 to 1, and fires the
        // listener with fromUser false, so only the label changes to "label - 1".
        sbCircleBorderWidth.incrementProgressBy(1);

        llBorderColor = llCircleOptions.findViewById(R.id.llBorderColor);
        llBorderColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAmbiWarnaForBorderColor();
            }
        });
    }

    protected void setSelectedBorderWidth(int borderWidth) {
        this.selectedBorderWidth = borderWidth;
        updateBorderOfCircleShapeOfLayerPreview();
    }

    protected void showAmbiWarnaForBorderColor() {
        // The picker opens on the current border color and uses the editor's shared instance as
        // its context; cancel changes nothing.
        int backgroundColorToPass = this.selectedBorderColor;
        AmbilWarnaDialogV2 mTestDialogV2 = new AmbilWarnaDialogV2(
                Editor.getSharedInstance(),
                backgroundColorToPass,
                true, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {
                return;
            }

            @Override
            public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                // On OK the field and live preview update first, then the color swatch in the
                // panel.
                setSelectedBorderColor(color);
                llBorderColor.setBackgroundColor(color);
            }
        });
        mTestDialogV2.show();
    }

    protected void setSelectedBorderColor(int borderColor) {
        this.selectedBorderColor = borderColor;
        updateBorderOfCircleShapeOfLayerPreview();
    }

    /**
     * The cast assumes the layer's current shape is a circle, which holds because the circle panel
     * is visible only while CIRCLE is selected.
     */
    private void updateBorderOfCircleShapeOfLayerPreview(){
        if(selectedShapeOfLayerType != null && selectedLayer!=null){
            CircleViewV2 circleView = (CircleViewV2) selectedLayer.getShapeOfViewInstance();
            if(circleView!=null){
                circleView.setBorderColor(this.selectedBorderColor);
                circleView.setBorderWidthPx(this.selectedBorderWidth);
            }
        }
    }

    protected void initializeArcArea() {
        llArcOptions = llShapeOptionsContainer.findViewById(R.id.llArcOptions);
        llArcOptions.setVisibility(View.GONE);
        final TextView tvDisplayNameAndValueLabel = llArcOptions.findViewById(R.id.tvDisplayNameAndValueLabel);
        if(tvDisplayNameAndValueLabel!=null){
            //initialize the tag with its text
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbArcHeight = (SeekBar) llArcOptions.findViewById(R.id.sbArcHeight);
        sbArcHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is shifted by 25, so the range 0 to 100 maps to an arc height of 25 to
                // 125; progress 30 shows and sets 55.
                tvDisplayNameAndValueLabel.setText(tvDisplayNameAndValueLabel.getTag()+" - "+(progress+25));
                if(fromUser)
                    setSelectedArcHeight(progress+25);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbArcHeight.setMax(100);
        // This adds 4 to the progress, taking it from 0 to 4, so the label first reads "label -
        // 29" without touching the field.
        sbArcHeight.incrementProgressBy(4);
    }

    protected void setSelectedArcHeight(int arcHeight) {
        this.selectedArcHeight = arcHeight;
        updateArcHeightOfArcShapeOfLayerPreview();
    }

    private void updateArcHeightOfArcShapeOfLayerPreview(){
        if(selectedShapeOfLayerType != null && selectedLayer!=null){
            ArcViewV2 arcView = (ArcViewV2) selectedLayer.getShapeOfViewInstance();
            if(arcView!=null){
                arcView.setArcHeight(this.selectedArcHeight);
            }
        }
    }

    protected void initializePolygonArea() {
        llPolygonOptions = llShapeOptionsContainer.findViewById(R.id.llPolygonOptions);
        llPolygonOptions.setVisibility(View.GONE);

        llPolygonNumberOfSideOptionItems = (LinearLayout) llPolygonOptions.findViewById(R.id.llPolygonNumberOfSideOptionItems);
        // Each child must carry a numeric string tag; the click handler parses that tag into the
        // side count.
        for (int i = 0; i < llPolygonNumberOfSideOptionItems.getChildCount(); i++) {
            llPolygonNumberOfSideOptionItems.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //first set selection
                    setSelectedPolygonNumberOfSides(Integer.parseInt(v.getTag().toString()));
                    //make size bigger
                    v.setScaleX(1.2f);
                    v.setScaleY(1.2f);
                }
            });
        }
    }

    /**
     * Resets the highlight on every item; the click handler then enlarges the chosen one.
     */
    protected void setSelectedPolygonNumberOfSides(int polygonNumberOfSides) {
        this.selectedPolygonNumberOfSides = polygonNumberOfSides;
        log("Setting new setSelectedPolygonNumberOfSides ("+polygonNumberOfSides+")");
        updatePolygonNumberOfSidesOfPolygonShapeOfLayerPreview();
        for (int i = 0; i < llPolygonNumberOfSideOptionItems.getChildCount(); i++) {
            llPolygonNumberOfSideOptionItems.getChildAt(i).setScaleX(1);
            llPolygonNumberOfSideOptionItems.getChildAt(i).setScaleY(1);
        }
    }

    private void updatePolygonNumberOfSidesOfPolygonShapeOfLayerPreview(){
        if(selectedShapeOfLayerType != null && selectedLayer!=null){
            // Cast relies on the polygon panel being visible only while POLYGON is the layer's
            // shape.
            PolygonViewV2 polygonView = (PolygonViewV2) selectedLayer.getShapeOfViewInstance();
            if(polygonView!=null){
                polygonView.setNoOfSides(this.selectedPolygonNumberOfSides);
            }
        }
    }

    protected void initializeStarArea() {
        llStarOptions = llShapeOptionsContainer.findViewById(R.id.llStarOptions);
        llStarOptions.setVisibility(View.GONE);

        llStarNumberOfPointOptionItems = (LinearLayout) llStarOptions.findViewById(R.id.llStarNumberOfPointOptionItems);
        // Same scheme as the polygon items: each child's tag is the point count as a string,
        // parsed on click.
        for (int i = 0; i < llStarNumberOfPointOptionItems.getChildCount(); i++) {
            llStarNumberOfPointOptionItems.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //first set selection
                    setSelectedStarNumberOfPoints(Integer.parseInt(v.getTag().toString()));
                    //make size bigger
                    v.setScaleX(1.2f);
                    v.setScaleY(1.2f);
                }
            });
        }
    }

    /**
     * Clears the scale on all star items; the caller highlights the chosen one afterward.
     */
    protected void setSelectedStarNumberOfPoints(int starNumberOfPoints) {
        this.selectedStarNumberOfPoints = starNumberOfPoints;
        log("Setting new setSelectedStarNumberOfPoints ("+starNumberOfPoints+")");
        updateStarNumberOfPointsOfStarShapeOfLayerPreview();
        for (int i = 0; i < llStarNumberOfPointOptionItems.getChildCount(); i++) {
            llStarNumberOfPointOptionItems.getChildAt(i).setScaleX(1);
            llStarNumberOfPointOptionItems.getChildAt(i).setScaleY(1);
        }
    }

    private void updateStarNumberOfPointsOfStarShapeOfLayerPreview(){
        if(selectedShapeOfLayerType != null && selectedLayer!=null){
            // Cast relies on the star panel being visible only while STAR is selected.
            StarViewV2 starView = (StarViewV2) selectedLayer.getShapeOfViewInstance();
            if(starView!=null){
                starView.setNoOfPoints(this.selectedStarNumberOfPoints);
            }
        }
    }

    protected void initializeDiagonalArea() {
        llDiagonalOptions = llShapeOptionsContainer.findViewById(R.id.llDiagonalOptions);
        llDiagonalOptions.setVisibility(View.GONE);

        // The angle, position and direction controls are all wired here, while the whole panel
        // starts hidden.
        initializeDiagonalArea_Angle();
        initializeDiagonalArea_Position();
        initializeDiagonalArea_Direction();
    }

    protected void initializeDiagonalArea_Angle() {
        // The label is looked up inside the angle row so it does not pick up another row's label
        // with the same id.
        final TextView tvDisplayNameAndValueLabel = llDiagonalOptions.findViewById(R.id.llDiagonalAngle).findViewById(R.id.tvDisplayNameAndValueLabel);
        if(tvDisplayNameAndValueLabel!=null){
            //initialize the tag with its text
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }
        sbDiagonalAngle = (SeekBar) llDiagonalOptions.findViewById(R.id.sbDiagonalAngle);
        sbDiagonalAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvDisplayNameAndValueLabel.setText(tvDisplayNameAndValueLabel.getTag()+" - "+progress);
                if(fromUser)
                    setSelectedDiagonalAngle(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Progress 0 to 100 is used directly as the diagonal angle.
        sbDiagonalAngle.setMax(100);
        sbDiagonalAngle.incrementProgressBy(4);
    }

    protected void setSelectedDiagonalAngle(int diagonalAngle) {
        this.selectedDiagonalAngle = diagonalAngle;
        updateDiagonalAngleOfDiagonalShapeOfLayerPreview();
    }

    protected void initializeDiagonalArea_Position() {
        sgDiagonalPosition = (SegmentedGroup) llDiagonalOptions.findViewById(R.id.sgDiagonalPosition);
        sgDiagonalPosition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // RadioGroup reports -1 when the group is cleared, as clearCheck does in
                // setControlsValuesFromLayer; that state is skipped.
                if(checkedId>-1){
                    RadioButton rb = (RadioButton) group.findViewById(checkedId);
                    if(rb!=null)
                        setSelectedDiagonalPosition(Integer.parseInt(rb.getTag().toString()));
                }
            }
        });
    }

    protected void setSelectedDiagonalPosition(int position) {
        this.selectedDiagonalPosition = position;
        // Position changes reuse the angle updater, which pushes all three diagonal values
        // together.
        updateDiagonalAngleOfDiagonalShapeOfLayerPreview();
    }

    protected void initializeDiagonalArea_Direction() {
        sgDiagonalDirection = (SegmentedGroup) llDiagonalOptions.findViewById(R.id.sgDiagonalDirection);
        sgDiagonalDirection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId>-1){
                    RadioButton rb = (RadioButton) group.findViewById(checkedId);
                    if(rb!=null)
                        setSelectedDiagonalDirection(Integer.parseInt(rb.getTag().toString()));
                }
            }
        });
    }

    protected void setSelectedDiagonalDirection(int direction) {
        this.selectedDiagonalDirection = direction;
        updateDiagonalAngleOfDiagonalShapeOfLayerPreview();
    }

    @SuppressLint("WrongConstant")
    private void updateDiagonalAngleOfDiagonalShapeOfLayerPreview(){
        // Sends angle, position and direction in one pass so the preview always reflects all three
        // current fields. The cast assumes DIAGONAL is the layer's shape.
        if(selectedShapeOfLayerType != null && selectedLayer!=null){
            DiagonalViewV2 diagonalView = (DiagonalViewV2) selectedLayer.getShapeOfViewInstance();
            if(diagonalView!=null){
                diagonalView.setDiagonalAngle(this.selectedDiagonalAngle);
                diagonalView.setDiagonalPosition(this.selectedDiagonalPosition);
                diagonalView.setDiagonalDirection(this.selectedDiagonalDirection);
            }
        }
    }

    private void showHideRelevantControls() {
        //first hide all
        for (int i = 0; i < llShapeOptionsContainer.getChildCount(); i++) {
            // Every child of the container is hidden, not only the five known panels, before at
            // most one is shown again.
            llShapeOptionsContainer.getChildAt(i).setVisibility(View.GONE);
        }
        // With no shape selected, every panel stays hidden.
        if(selectedShapeOfLayerType!=null){
            //check what kind of controls to hide or show
            switch (selectedShapeOfLayerType){
                case CIRCLE :
                    llCircleOptions.setVisibility(View.VISIBLE);
                    break;
                case ARC :
                    llArcOptions.setVisibility(View.VISIBLE);
                    break;
                case POLYGON:
                    llPolygonOptions.setVisibility(View.VISIBLE);
                    break;
                case STAR:
                    llStarOptions.setVisibility(View.VISIBLE);
                    break;
                case DIAGONAL:
                    llDiagonalOptions.setVisibility(View.VISIBLE);
                    break;
            }

        }
    }

    /**
     * Reads the layer's existing shape parameters back into the fields and controls so the dialog
     * opens showing them. Setting progress here fires the seek bar listeners with fromUser false,
     * so only the labels update.
     */
    private void setControlsValuesFromLayer() {
        if(selectedLayer.getSelectedShapeOfLayerType()==null){
            selectedShapeOfLayerType = null;
        } else{
            log("setControlsValuesFromLayer : " + previousShapeOfViewConfiguration);
            selectedShapeOfLayerType = selectedLayer.getSelectedShapeOfLayerType();
            showHideRelevantControls();
            //now set values
            switch (selectedShapeOfLayerType){
                case CIRCLE :
                    // The border width is cast to int and taken back from the seek bar, so it is
                    // clamped to 0 to 100. A width of 150 becomes progress 100 and a field value
                    // of 100.
                    sbCircleBorderWidth.setProgress((int) ((CircleViewV2) selectedLayer.getShapeOfViewInstance()).getBorderWidth());
                    selectedBorderWidth = sbCircleBorderWidth.getProgress();
                    llBorderColor.setBackgroundColor(((CircleViewV2) selectedLayer.getShapeOfViewInstance()).getBorderColor());
                    selectedBorderColor = ((CircleViewV2) selectedLayer.getShapeOfViewInstance()).getBorderColor();
                    break;
                case ARC :
                    selectedArcHeight = ((ArcViewV2) selectedLayer.getShapeOfViewInstance()).getArcHeight();
                    // Reverses the +25 offset: a stored arc height of 55 becomes progress 30.
                    sbArcHeight.setProgress(selectedArcHeight-25);
                    break;
                case POLYGON:
                    selectedPolygonNumberOfSides = Integer.parseInt( ""+ ((PolygonViewV2) selectedLayer.getShapeOfViewInstance()).getNoOfSides());
                    // An item whose tag equals the side count must exist; findViewWithTag returns
                    // null otherwise, and the next line dereferences the result.
                    View polyItemView = llPolygonNumberOfSideOptionItems.findViewWithTag(""+selectedPolygonNumberOfSides);
                    polyItemView.setScaleX(1.2f);
                    polyItemView.setScaleY(1.2f);
                    break;
                case STAR:
                    selectedStarNumberOfPoints = Integer.parseInt( ""+ ((StarViewV2) selectedLayer.getShapeOfViewInstance()).getNoOfPoints());
                    // Same lookup for the star: an item tagged with the point count must exist.
                    View starItemView = llStarNumberOfPointOptionItems.findViewWithTag(""+selectedStarNumberOfPoints);
                    starItemView.setScaleX(1.2f);
                    starItemView.setScaleY(1.2f);
                    break;
                case DIAGONAL:
                    sbDiagonalAngle.setProgress(((DiagonalViewV2) selectedLayer.getShapeOfViewInstance()).getDiagonalAngle());
                    // Reading the value back from the seek bar clamps it to 0 to 100.
                    selectedDiagonalAngle = sbDiagonalAngle.getProgress();
                    selectedDiagonalPosition = ((DiagonalViewV2) selectedLayer.getShapeOfViewInstance()).getDiagonalPosition();
                    selectedDiagonalDirection = ((DiagonalViewV2) selectedLayer.getShapeOfViewInstance()).getDiagonalDirection();
                    try{
                        // Clearing first fires the listener with -1, which is ignored. setChecked
                        // then fires it with the matching button and reapplies the values just
                        // read.
                        sgDiagonalDirection.clearCheck();
                        RadioButton rbDirection = (RadioButton) sgDiagonalDirection.findViewWithTag(""+selectedDiagonalDirection);
                        rbDirection.setChecked(true);
                        sgDiagonalPosition.clearCheck();
                        RadioButton rbPosition = (RadioButton) sgDiagonalPosition.findViewWithTag(""+selectedDiagonalPosition);
                        rbPosition.setChecked(true);
                    }catch (Exception e){
                        // A failed lookup or cast is shown to the user as a short toast, and
                        // loading continues.
                        FbbUtils.showShortToast(getActivity(),"Exp caught : "+e.toString());
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }

    /**
     * Initializes the shape of layer types grid view.
     */
    private void initializeShapeOfLayerTypesGridView() {
        //The list area
        gvShapeOfLayerTypes = (GridView) rootView.findViewById(R.id.gvShapeOfLayerTypes);
        //set the shape types
        shapeOfLayerTypes = Arrays.asList(ShapeOfLayerType.values());
        // Create an adapter to bind the items with the view
        shapeOfLayerTypeAdapter = new ShapeOfLayerTypeAdapter(getActivity(), shapeOfLayerTypes);
        // The adapter prepends a "none" entry, so n shape types give n+1 items. One column per
        // item keeps the grid to a single row.
        gvShapeOfLayerTypes.setNumColumns(shapeOfLayerTypeAdapter.getCount());
        gvShapeOfLayerTypes.setAdapter(shapeOfLayerTypeAdapter);
        // The dialog ignores selections while no listener is set, even though the listener is not
        // called here.
        gvShapeOfLayerTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Inform the parent listener about the change
                if (parentListener != null) {
                    //getting the selected shape type
                    Object item = adapterView.getItemAtPosition(position);
                    // The "none" entry yields null, which setSelectedShapeOfLayerType treats as
                    // clearing the shape.
                    ShapeOfLayerType shapeOfLayerType = null;
                    if (item != null) {
                        shapeOfLayerType = (ShapeOfLayerType) item;
                    }
                    log("shapeOfLayerType : selected : " + shapeOfLayerType);
                    setSelectedShapeOfLayerType(shapeOfLayerType);
                }
            }

        });
        // Set the width of the GridView dynamically based on the number of list items
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) gvShapeOfLayerTypes.getLayoutParams();
        // The width is 80dp per item, so for example 6 items need 480dp converted to pixels; it
        // matches the 80dp column width set below.
        linearParams.width = FbbUtils.convertDpToPixels(getActivity(), 80) * gvShapeOfLayerTypes.getCount();
        gvShapeOfLayerTypes.setLayoutParams(linearParams);
        gvShapeOfLayerTypes.setColumnWidth(FbbUtils.convertDpToPixels(getActivity(), 80));
    }


    /**
     * Both accessors read selectedLayer at call time, so they require the layer set by
     * newInstance.
     */
    protected Layer getCurrentLayer() {
        return selectedLayer;
    }

    protected FrameLayout getLayerRootView() {
        return getCurrentLayer().getRootView();
    }

    protected void initializeLayerArea() {
        // The index, parent and layout params are captured before removal, since after removeView
        // the view has no parent and its position is lost.
        layerPreviousIndex = getCurrentLayer().getIndex();
        //The selectedLayer preview area
        flShapeOfLayerViewContainer = (FrameLayout) rootView.findViewById(R.id.flShapeOfLayerViewContainer);
        //move the layer's view from its parent into the preview area
        previousParentView = (ViewGroup) getLayerRootView().getParent();
        previousLayoutParams = (FrameLayout.LayoutParams) getLayerRootView().getLayoutParams();
        previousParentView.removeView(getLayerRootView());
        // While in the preview, the layer shows no selection background and cannot be selected.
        getCurrentLayer().setRootViewBackgroundForSelection(false);
        getCurrentLayer().setIsSelectable(false);
        // Centered wrap-content params make the layer sit in the middle of the preview container.
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        getLayerRootView().setLayoutParams(newParams);
        flShapeOfLayerViewContainer.addView(getLayerRootView());
    }

    /**
     * Reverses initializeLayerArea and is called on both Done and back, before the listener. It
     * reinserts at the saved index, so the parent's children must not have changed meanwhile.
     */
    private void appendLayerViewBackToEditor() {
        flShapeOfLayerViewContainer.removeView(getLayerRootView());
        previousParentView.addView(getLayerRootView(), layerPreviousIndex);
        // The original params are restored after adding, replacing the centered wrap-content ones
        // used in the preview.
        getLayerRootView().setLayoutParams(previousLayoutParams);
        getCurrentLayer().setRootViewBackgroundForSelection(true);
        getCurrentLayer().setIsSelectable(true);
    }

    /**
     * The interface Choose shape layer fragment listener.
     */
    public interface ChooseShapeLayerFragmentListener {
        /**
         * On shape of layer selected.
         */
        public void onShapeOfLayerSelected();

        /**
         * On shape of layer canceled.
         */
        public void onShapeOfLayerCancelled();
    }

    /**
     * The type Shape of layer type adapter.
     */
    static class ShapeOfLayerTypeAdapter extends BaseAdapter {

        /**
         * The Layout inflater.
         */
        LayoutInflater layoutInflater;
        /**
         * The Context.
         */
        Context context;
        /**
         * The Items.
         */
        ArrayList<ShapeOfLayerType> items;
        /**
         * The Views cache.
         */
        HashMap<String, View> viewsCache;

        /**
         * Instantiates a new Shape of layer type adapter.
         *
         * @param context         the context
         * @param shapeOfLayerTypes the shape of layer types
         */
        public ShapeOfLayerTypeAdapter(Context context, List<ShapeOfLayerType>  shapeOfLayerTypes) {
            // Position 0 holds null for "none", so enum item i sits at position i+1.
            this.context = context;
            this.layoutInflater = LayoutInflater.from(context);
            this.viewsCache = new HashMap<>();
            items = new ArrayList<>();
            items.add(null);// none
            items.addAll(shapeOfLayerTypes);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0, so the click handler identifies the selection by position
            // through getItemAtPosition.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Views are cached by the type's string name and returned in place of the recycled
            // view argument. The "none" item is never cached and is inflated again on every call.
            ShapeOfLayerType ofLayerType = null;
            View viewToReturn;
            Object item = getItem(position);

            if (item != null) {
                ofLayerType = (ShapeOfLayerType) item;
            }

            // Inflation happens for "none" or for a type not yet in the cache; otherwise the
            // stored view is reused.
            if (ofLayerType == null || !viewsCache.containsKey(ofLayerType.toString())) {
                // inflate the view to return
                viewToReturn = layoutInflater.inflate(R.layout.item_shape_image_type, null);
                ImageView icon = (ImageView) viewToReturn.findViewById(R.id.imageView);

                // The "none" entry shows a fixed drawable instead of a thumbnail from a type.
                if (ofLayerType == null) {
                    ((ImageView) viewToReturn.findViewById(R.id.imageView)).setImageResource(R.drawable.ic_shape_of_layer_none);
                } else {
                    icon.setImageResource(ofLayerType.getThumbnailResource());
                    // Only typed items enter the cache, keyed by their toString value.
                    viewsCache.put(ofLayerType.toString(), viewToReturn);
                }
            } else {
                // A type seen before gets back the exact view instance created on its first
                // request.
                viewToReturn = viewsCache.get(ofLayerType.toString());
            }
            return viewToReturn;
        }
    }

}
