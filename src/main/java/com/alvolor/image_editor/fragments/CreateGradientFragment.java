/*
 * Runs a full-screen dialog where the user builds a linear or radial gradient of two to five
 * colors, watches a live preview and hands the result to a listener. The working state is held in
 * the selectedGradient fields. Every control (direction buttons, radius seek bar, color-count
 * radio group, color swatches, gradient tiles) writes those fields and then calls
 * updateGradientPreview(), which builds a new GradientDrawableV2 into latestGradientDrawableV2 and
 * paints it on the preview frame. A null orientation stands for radial mode. Saved gradients live
 * as a JSON array in shared preferences and are shown newest first, ahead of the sample gradients.
 */
package com.alvolor.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.editor.Layer;
import com.alvolor.image_editor.utils.GradientDrawableV2;
import com.alvolor.image_editor.widgets.colorpicker.AmbilWarnaDialogV2;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import yuku.ambilwarna.AmbilWarnaDialogV1;

/**
 * Dialog fragment that edits one gradient; it must be created through newInstance so that the
 * listener and layer used during view creation and on close are set.
 */
public class CreateGradientFragment extends FbbDialogFragment {

    /**
     * Shared-preferences key for a replacement sample list written by setSampleGradients; when the
     * key is absent, getSampleGradients parses SAMPLE_GRADIENTS_JSON instead.
     */
    private static final String SAMPLE_GRADIENTS_JSON_SHARED_PREFS = "SAMPLE_GRADIENTS_JSON_SHARED_PREFS";
    /**
     * Shared-preferences key for the user's saved gradients, a JSON array with the newest entry
     * appended at the end.
     */
    private static final String SAVED_GRADIENTS_JSON_SHARED_PREFS = "SAVED_GRADIENTS_JSON_SHARED_PREFS";

    /**
     * Receives exactly one of done or cancelled each time the dialog is closed through its buttons
     * or the back key.
     */
    CreateGradientFragmentListener parentListener;

    FrameLayout flGradientPreview;
    TableLayout tlGradientDirectionButtons;
    SeekBar sbGradientAngle;
    /**
     * Layer whose current background gradient seeds the editor in initializeControls.
     */
    Layer selectedLayer;

    RadioGroup rgGradientNumberOfColors;
    LinearLayout llSampleGradients;
    View vGradientColor1, vGradientColor2, vGradientColor3, vGradientColor4, vGradientColor5;
    /**
     * The five swatches in order, so updateSelectedNumberOfColorsUi can show the first count of
     * them by index.
     */
    View[] vGradientColors;

    /**
     * Gradient returned on OK and stored on Save; until a control changes something it is the
     * layer's own gradient object, and afterwards a fresh object built by updateGradientPreview().
     */
    GradientDrawableV2 latestGradientDrawableV2;

    /**
     * The five colors always exist; only the first selectedGradientNumberOfColors of them are
     * shown as swatches.
     */
    int selectedGradientColor_1 = Color.BLUE;
    int selectedGradientColor_2 = Color.RED;
    int selectedGradientColor_3 = Color.WHITE;
    int selectedGradientColor_4 = Color.WHITE;
    int selectedGradientColor_5 = Color.WHITE;
    /**
     * Valid range is 2 to 5: it indexes the radio group as count minus 2 and the swatch array up
     * to count.
     */
    int selectedGradientNumberOfColors = 2;

    /**
     * Null means radial mode; any other value is a linear direction matching a button's tag.
     */
    GradientDrawable.Orientation selectedGradientOrientation = GradientDrawable.Orientation.LEFT_RIGHT;

    /**
     * Radius, set from the seek bar as progress times 10, so the default 250 corresponds to
     * progress 25.
     */
    int selectedGradientRadius = 250;

    /**
     * Assigns the listener and layer straight to fields; both must be non-null because initialize
     * and the close paths dereference them.
     */
    public static CreateGradientFragment newInstance(Layer layer, CreateGradientFragmentListener listener) {
        CreateGradientFragment fragment = new CreateGradientFragment();
        fragment.parentListener = listener;
        fragment.selectedLayer = layer;
        return fragment;
    }

    @Override
    public void onStart() {
        // Stretches the window to full width and height after the dialog has started; getDialog()
        // is null when the fragment is not being shown as a dialog, hence the check.
        super.onStart();
        // Make this dialog fill the whole screen
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The anonymous subclass routes the hardware back key to handleBackPressed so the listener
        // hears about the cancel; the no-title feature is requested before the dialog gets any
        // content, which Window requires.
        Dialog dialog = new Dialog(getActivity(), getTheme()){


            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };

        // remove title bar
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // make transparent window background
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView must run first, because initialize and its helpers look up every view
        // through the rootView field it sets.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false; the fragment framework attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.fragment_create_gradient, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Controls are set up last, since they read the layer's gradient and need the sample strip
        // in place to choose a fallback.
        initializeVariables();
        initializeButtons();
        initializeControls(selectedLayer.getSelectedBackgroundGradient());
    }


    @Override
    protected void initializeButtons() {
        // Back arrow, Cancel and the back key all end in handleBackPressed, so each reports
        // cancellation before dismissing.
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
        rootView.findViewById(R.id.llCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
        rootView.findViewById(R.id.llOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current gradient before dismissing; if nothing was edited this is the
                // same object the layer already held.
                parentListener.onCreateGradientDone(latestGradientDrawableV2);
                dismiss();
            }
        });
        rootView.findViewById(R.id.llSaveToSampleGradients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the gradient currently in the preview, not any tile that was tapped
                // earlier and then changed.
                addToSavedGradients(latestGradientDrawableV2);
            }
        });

        // The share-as-JSON action is made visible and wired only for template admins; for
        // everyone else the view keeps its layout visibility.
        if(UserRegistrationManager.getInstance(getActivity()).isTemplateAdmin()){
            rootView.findViewById(R.id.tvShareJsonOfGradient).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tvShareJsonOfGradient).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(latestGradientDrawableV2 != null){
                        try {
                            // Shares the gradient as JSON indented by two spaces; any failure is
                            // printed and otherwise ignored.
                            FbbUtils.showNativeShareMenuForSharingText(getActivity(), latestGradientDrawableV2.toJsonObject().toString(2), "Share Json", true, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Common cancel path: tells the listener first, then closes the dialog.
     */
    private void handleBackPressed() {
        parentListener.onCreateGradientCancelled();
        dismiss();
    }

    @Override
    protected void initializeVariables() {
        // nothing to do
    }

    /**
     * Control setup must come before the final updateUi call, which touches the seek bar, radio
     * group and swatches. The gradient to edit is the layer's, or else the first tile from
     * initializeSampleGradients; its fields are copied into the working state and it is painted on
     * the preview.
     */
    private void initializeControls(GradientDrawableV2 selectedBackgroundGradient) {
        flGradientPreview = (FrameLayout) rootView.findViewById(R.id.flGradientPreview);
        initializeGradientDirectionTable();
        initializeGradientAngleSeekBar();
        initializeGradientColorPickers();
        GradientDrawableV2 defaultValueToSelect = initializeSampleGradients();
        if(selectedBackgroundGradient != null){
            latestGradientDrawableV2 = selectedBackgroundGradient;
        }
        else{
            latestGradientDrawableV2 = defaultValueToSelect;
        }
        selectedGradientColor_1 = latestGradientDrawableV2.color1;
        selectedGradientColor_2 = latestGradientDrawableV2.color2;
        selectedGradientColor_3 = latestGradientDrawableV2.color3;
        selectedGradientColor_4 = latestGradientDrawableV2.color4;
        selectedGradientColor_5 = latestGradientDrawableV2.color5;
        selectedGradientOrientation = latestGradientDrawableV2.orientation;
        selectedGradientRadius = latestGradientDrawableV2.radius;
        selectedGradientNumberOfColors = latestGradientDrawableV2.numberOfColors;
        // Paints the starting gradient as it is, without rebuilding it from the copied fields.
        latestGradientDrawableV2.onBackgroundOf(flGradientPreview);
        updateUiControlsBasedOnCurrentSelectedConfiguration();
    }

    /**
     * Pushes the working fields into the widgets. The radio child index is count minus 2, so four
     * colors checks child 2. Checking a radio button or moving the seek bar can fire their
     * listeners, which read these same fields.
     */
    private void updateUiControlsBasedOnCurrentSelectedConfiguration() {
        vGradientColor1.setBackgroundColor(selectedGradientColor_1);
        vGradientColor2.setBackgroundColor(selectedGradientColor_2);
        // A white third, fourth or fifth color leaves that swatch's existing background as it is;
        // colors 1 and 2 are always painted.
        if(selectedGradientColor_3 != Color.WHITE)
            vGradientColor3.setBackgroundColor(selectedGradientColor_3);
        if(selectedGradientColor_4 != Color.WHITE)
            vGradientColor4.setBackgroundColor(selectedGradientColor_4);
        if(selectedGradientColor_5 != Color.WHITE)
            vGradientColor5.setBackgroundColor(selectedGradientColor_5);
        ((RadioButton)rgGradientNumberOfColors.getChildAt(selectedGradientNumberOfColors - 2)).setChecked(true);
        // The seek bar holds radius divided by 10 using integer division, so a radius of 617 shows
        // as progress 61 and 250 shows as 25.
        sbGradientAngle.setProgress(selectedGradientRadius/10);
        updateSelectedGradientDirectionUi(selectedGradientOrientation);
        updateSelectedNumberOfColorsUi(selectedGradientNumberOfColors);
    }

    /**
     * Every linear direction button shares one listener that reads its orientation from the view
     * tag; the radial button has its own listener that passes null.
     */
    private void initializeGradientDirectionTable() {
        tlGradientDirectionButtons = (TableLayout)rootView.findViewById(R.id.tlGradientDirectionButtons);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag must equal the name of a GradientDrawable.Orientation constant, or
                // valueOf throws IllegalArgumentException.
                GradientDrawable.Orientation orientation = GradientDrawable.Orientation.valueOf(v.getTag().toString());
                updateGradientPreview_Direction(orientation);
                updateSelectedGradientDirectionUi(orientation);
            }
        };
        View.OnClickListener listenerForRadial = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateGradientPreview_Direction(null);
                updateSelectedGradientDirectionUi(null);
            }
        };
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_BR_TL).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_BOTTOM_TOP).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_BL_TR).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_RIGHT_LEFT).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_RADIAL).setOnClickListener(listenerForRadial);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_LEFT_RIGHT).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_TR_BL).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_TOP_BOTTOM).setOnClickListener(listener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_TL_BR).setOnClickListener(listener);

    }

    /**
     * Dims and shrinks every button in the table to 0.4 alpha and 0.75 scale, then restores the
     * one whose tag matches to full size. It assumes every child of the table is a TableRow.
     */
    private void updateSelectedGradientDirectionUi(final GradientDrawable.Orientation selectedGradientOrientation) {
        for(int i = 0; i < tlGradientDirectionButtons.getChildCount(); i++){
            TableRow tableRow = (TableRow)tlGradientDirectionButtons.getChildAt(i);
            for(int j = 0; j < tableRow.getChildCount(); j++){
                View innerButton = tableRow.getChildAt(j);
                innerButton.setAlpha(0.4f);
                innerButton.setScaleX(0.75f);
                innerButton.setScaleY(0.75f);
                // Concatenating with an empty string turns a missing tag into the text null
                // instead of throwing, so untagged buttons simply never match.
                if(selectedGradientOrientation != null && selectedGradientOrientation.name().equals(""+innerButton.getTag())){
                    innerButton.setAlpha(1);
                    innerButton.setScaleX(1);
                    innerButton.setScaleY(1);
                }
            }
        }

        // Radial mode has no orientation name to match, so the radial button is looked up by id
        // and highlighted here.
        if(selectedGradientOrientation == null){
            View innerButton = tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_RADIAL);
            innerButton.setAlpha(1);
            innerButton.setScaleX(1);
            innerButton.setScaleY(1);
        }

        // The row holding the radius seek bar is shown only in radial mode and hidden for every
        // linear direction.
        if(selectedGradientOrientation == null)
            ((View)sbGradientAngle.getParent()).setVisibility(View.VISIBLE);
        else
            ((View)sbGradientAngle.getParent()).setVisibility(View.GONE);

    }

    /**
     * Only progress changes matter; the start and stop tracking callbacks just log.
     */
    private void initializeGradientAngleSeekBar() {
        sbGradientAngle = (SeekBar)rootView.findViewById(R.id.sbGradientAngle);
        sbGradientAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                log("onProgressChanged sbGradientAngle : "+ progress);
                // Maps progress to radius in steps of 10, e.g. progress 61 gives radius 610.
                updateGradientPreview_Angle(progress * 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                log("onStartTrackingTouch sbGradientAngle");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                log("onStopTrackingTouch sbGradientAngle");
            }
        });
    }

    /**
     * Wires the color-count radio group and the five swatches; each swatch opens the color chooser
     * seeded with its current color.
     */
    private void initializeGradientColorPickers() {
        rgGradientNumberOfColors = (RadioGroup)rootView.findViewById(R.id.rgGradientNumberOfColors);
        rgGradientNumberOfColors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id outside the four known buttons leaves the previous count unchanged, but
                // the swatches and preview are still refreshed.
                switch (checkedId){
                    case R.id.rbGradientNumberOfColors_2:
                        selectedGradientNumberOfColors = 2;
                        break;
                    case R.id.rbGradientNumberOfColors_3:
                        selectedGradientNumberOfColors = 3;
                        break;
                    case R.id.rbGradientNumberOfColors_4:
                        selectedGradientNumberOfColors = 4;
                        break;
                    case R.id.rbGradientNumberOfColors_5:
                        selectedGradientNumberOfColors = 5;
                        break;
                }
                updateSelectedNumberOfColorsUi(selectedGradientNumberOfColors);
                updateGradientPreview();
            }
        });

        vGradientColor1 = rootView.findViewById(R.id.vGradientColor1);
        vGradientColor2 = rootView.findViewById(R.id.vGradientColor2);
        vGradientColor3 = rootView.findViewById(R.id.vGradientColor3);
        vGradientColor4 = rootView.findViewById(R.id.vGradientColor4);
        vGradientColor5 = rootView.findViewById(R.id.vGradientColor5);
        vGradientColors = new View[]{vGradientColor1, vGradientColor2, vGradientColor3, vGradientColor4, vGradientColor5};
        vGradientColor1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a chosen color the preview is rebuilt first, updating the working field, and
                // then the swatch is repainted.
                showSolidColorChooserDialog(selectedGradientColor_1, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int color) {
                        updateGradientPreview_Color1(color);
                        vGradientColor1.setBackgroundColor(color);
                    }
                });
            }
        });
        vGradientColor2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSolidColorChooserDialog(selectedGradientColor_2, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int color) {
                        updateGradientPreview_Color2(color);
                        vGradientColor2.setBackgroundColor(color);
                    }
                });
            }
        });
        vGradientColor3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSolidColorChooserDialog(selectedGradientColor_3, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int color) {
                        updateGradientPreview_Color3(color);
                        vGradientColor3.setBackgroundColor(color);
                    }
                });
            }
        });
        vGradientColor4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSolidColorChooserDialog(selectedGradientColor_4, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int color) {
                        updateGradientPreview_Color4(color);
                        vGradientColor4.setBackgroundColor(color);
                    }
                });
            }
        });
        vGradientColor5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSolidColorChooserDialog(selectedGradientColor_5, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int color) {
                        updateGradientPreview_Color5(color);
                        vGradientColor5.setBackgroundColor(color);
                    }
                });
            }
        });
    }

    /**
     * Hides all swatches and then shows the first count, e.g. 3 shows swatches 1 to 3; count must
     * not exceed 5 or indexing runs past the array.
     */
    private void updateSelectedNumberOfColorsUi(int count) {
        for(int i = 0; i < vGradientColors.length; i++)
            vGradientColors[i].setVisibility(View.GONE);
        for(int i = 0; i < count; i++)
            vGradientColors[i].setVisibility(View.VISIBLE);
    }

    /**
     * Callback that receives a color only after the chooser is confirmed with an accepted value.
     */
    private interface OnColorChosenListener{
        void onColorChosen(int color);
    }

    /**
     * Opens the color chooser on Editor's shared instance, not on this fragment's activity.
     * Cancelling changes nothing, so the swatch and preview keep their colors.
     */
    public void showSolidColorChooserDialog(final int backgroundColorToPass, OnColorChosenListener listener) {

        // Copied into a final local so the anonymous listener below can reach it.
        final OnColorChosenListener originalListener = listener;

        AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(Editor.getSharedInstance(), backgroundColorToPass, true,
                new AmbilWarnaDialogV1.OnAmbilWarnaListener() {

                    @Override
                    public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                        // this special color value is not applied as a gradient color
                        if (color != -13724488) {
                            // Records the color in the chooser's recent list before applying it; a
                            // color equal to the excluded value is neither recorded nor applied.
                            AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
                            originalListener.onColorChosen(color);
                        }
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialogV1 dialog) {

                    }
                });

        dialog.show();
    }

    /**
     * Rebuilds the tile strip from scratch, so calling it again after a save does not duplicate
     * tiles. Saved tiles come first and can be removed with a long press; sample tiles follow and
     * can only be tapped.
     */
    private GradientDrawableV2 initializeSampleGradients() {
        llSampleGradients = (LinearLayout)rootView.findViewById(R.id.llSampleGradients);
        // Clearing first keeps the strip's child indexes aligned with the saved list's order,
        // which the long-press removal depends on.
        llSampleGradients.removeAllViews();
        ArrayList<GradientDrawableV2> savedGradients = getSavedGradients(getActivity());
        for(final GradientDrawableV2 savedGradient: savedGradients){
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_sample_gradient, llSampleGradients, false);
            llSampleGradients.addView(view);
            FbbUtils.log("Saved gradient : "+ savedGradient);
            savedGradient.onBackgroundOf(view);
            // The tile carries its gradient in the tag, and the click handlers read it back from
            // there.
            view.setTag(savedGradient);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GradientDrawableV2 clickedGradient = (GradientDrawableV2)v.getTag();
                    if(clickedGradient != null){
                        // Loads every field of the tile's gradient into the working state and
                        // rebuilds the preview from those fields.
                        updateGradientPreview(clickedGradient);
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    GradientDrawableV2 clickedGradient = (GradientDrawableV2)v.getTag();
                    if(clickedGradient != null){
                        // long press removes this saved gradient
                        int indexOfMyView = llSampleGradients.indexOfChild(v);
                        removeFromSavedGradients(clickedGradient, indexOfMyView);
                    }
                    return true;
                }
            });
        }
        ArrayList<GradientDrawableV2> sampleGradients = getSampleGradients(getActivity());
        for(final GradientDrawableV2 sampleGradient: sampleGradients){
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_sample_gradient, llSampleGradients, false);
            llSampleGradients.addView(view);
            FbbUtils.log("Sample gradient : "+ sampleGradient);
            sampleGradient.onBackgroundOf(view);
            view.setTag(sampleGradient);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GradientDrawableV2 clickedGradient = (GradientDrawableV2)v.getTag();
                    if(clickedGradient != null){
                        updateGradientPreview(clickedGradient);
                    }
                }
            });
        }
        // The newest saved gradient wins over the first sample; at least one of the two lists must
        // be non-empty, or get(0) throws.
        return savedGradients.size() > 0 ? savedGradients.get(0) : sampleGradients.get(0);
    }

    // Default sample gradients, used when none are stored in shared preferences
    private static final String SAMPLE_GRADIENTS_JSON = "[\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 3,\n" +
            "\t  \"color1\": -2557775,\n" +
            "\t  \"color2\": -14650,\n" +
            "\t  \"color3\": -5051149,\n" +
            "\t  \"color4\": -4342339,\n" +
            "\t  \"color5\": -749647,\n" +
            "\t  \"radius\": 50,\n" +
            "\t  \"orientation\": \"BOTTOM_TOP\"\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 3,\n" +
            "\t  \"color1\": -15257790,\n" +
            "\t  \"color2\": -15317140,\n" +
            "\t  \"color3\": -14398358,\n" +
            "\t  \"color4\": -4342339,\n" +
            "\t  \"color5\": -749647,\n" +
            "\t  \"radius\": 1000,\n" +
            "\t  \"orientation\": \"TL_BR\"\n" +
            "\t},\t\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 5,\n" +
            "\t  \"color1\": -65536,\n" +
            "\t  \"color2\": -5308161,\n" +
            "\t  \"color3\": -16766209,\n" +
            "\t  \"color4\": -14156032,\n" +
            "\t  \"color5\": -7680,\n" +
            "\t  \"radius\": 617,\n" +
            "\t  \"orientation\": \"LEFT_RIGHT\"\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 2,\n" +
            "\t  \"color1\": -14702892,\n" +
            "\t  \"color2\": -1955189,\n" +
            "\t  \"color3\": -1,\n" +
            "\t  \"color4\": -1,\n" +
            "\t  \"color5\": -1,\n" +
            "\t  \"radius\": 50,\n" +
            "\t  \"orientation\": \"LEFT_RIGHT\"\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 4,\n" +
            "\t  \"color1\": -14895465,\n" +
            "\t  \"color2\": -15471882,\n" +
            "\t  \"color3\": -14307462,\n" +
            "\t  \"color4\": -16597527,\n" +
            "\t  \"color5\": -1,\n" +
            "\t  \"radius\": 1000,\n" +
            "\t  \"orientation\": \"BR_TL\"\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 3,\n" +
            "\t  \"color1\": -3171184,\n" +
            "\t  \"color2\": -762880,\n" +
            "\t  \"color3\": -16777216,\n" +
            "\t  \"color4\": -1,\n" +
            "\t  \"color5\": -1,\n" +
            "\t  \"radius\": 50,\n" +
            "\t  \"orientation\": \"TOP_BOTTOM\"\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 3,\n" +
            "\t  \"color1\": -13141263,\n" +
            "\t  \"color2\": -14199643,\n" +
            "\t  \"color3\": -8939049,\n" +
            "\t  \"color4\": -4342339,\n" +
            "\t  \"color5\": -749647,\n" +
            "\t  \"radius\": 50,\n" +
            "\t  \"orientation\": \"TL_BR\"\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 2,\n" +
            "\t  \"color1\": -15257790,\n" +
            "\t  \"color2\": -15909275,\n" +
            "\t  \"color3\": -879457,\n" +
            "\t  \"color4\": -4342339,\n" +
            "\t  \"color5\": -749647,\n" +
            "\t  \"radius\": 750\n" +
            "\t},\n" +
            "\t{\n" +
            "\t  \"numberOfColors\": 2,\n" +
            "\t  \"color1\": -2736293,\n" +
            "\t  \"color2\": -3989442,\n" +
            "\t  \"color3\": -756340,\n" +
            "\t  \"color4\": -4342339,\n" +
            "\t  \"color5\": -749647,\n" +
            "\t  \"radius\": 480\n" +
            "\t}\n" +
            "]";

    /**
     * Overwrites the stored sample list; it is read the next time the tile strip is built.
     */
    public static void setSampleGradients(Context context, JSONArray jsonArray){
        FbbUtils.saveToSharedPreferences(context, SAMPLE_GRADIENTS_JSON_SHARED_PREFS, jsonArray.toString());
    }

    /**
     * The stored entry is removed before the tile, so if reading or writing preferences throws,
     * the tile stays and the error is only printed.
     */
    public void removeFromSavedGradients(GradientDrawableV2 gradientDrawableV2, int index) {
        try {
            JSONArray jsonArray = new JSONArray(FbbUtils.getStringFromSharedPreferences(getActivity(), SAVED_GRADIENTS_JSON_SHARED_PREFS, "[]"));
            // saved gradients are shown newest first, so the view index counts from the end of the stored array
            jsonArray.remove(jsonArray.length() - 1 - index);
            // Writes back the whole array without the removed entry.
            FbbUtils.saveToSharedPreferences(getActivity(), SAVED_GRADIENTS_JSON_SHARED_PREFS, jsonArray.toString());
            llSampleGradients.removeViewAt(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the gradient as the newest stored entry and then rebuilds the strip so it shows up
     * first. The fallback gradient returned by the rebuild is ignored, so the current selection is
     * kept; the rebuild also runs when JSON fails.
     */
    public void addToSavedGradients(GradientDrawableV2 gradientDrawableV2){
        try {
            JSONArray jsonArray = new JSONArray(FbbUtils.getStringFromSharedPreferences(getActivity(), SAVED_GRADIENTS_JSON_SHARED_PREFS, "[]"));
            jsonArray.put(gradientDrawableV2.toJsonObject());
            FbbUtils.saveToSharedPreferences(getActivity(), SAVED_GRADIENTS_JSON_SHARED_PREFS, jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initializeSampleGradients();
    }

    /**
     * Parses the stored sample list, or SAMPLE_GRADIENTS_JSON when none is stored. An exception on
     * any entry stops parsing and returns the gradients read before it.
     */
    private static ArrayList<GradientDrawableV2> getSampleGradients(Context context) {
        ArrayList<GradientDrawableV2> sampleGradients = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(FbbUtils.getStringFromSharedPreferences(context, SAMPLE_GRADIENTS_JSON_SHARED_PREFS, SAMPLE_GRADIENTS_JSON));
            for(int i = 0; i < jsonArray.length(); i++){
                sampleGradients.add(GradientDrawableV2.from(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sampleGradients;
    }

    /**
     * Reads saved gradients newest first; like the sample loader, it stops at the first entry that
     * fails and keeps what it already has.
     */
    private static ArrayList<GradientDrawableV2> getSavedGradients(Context context) {
        ArrayList<GradientDrawableV2> sampleGradients = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(FbbUtils.getStringFromSharedPreferences(context, SAVED_GRADIENTS_JSON_SHARED_PREFS, "[]"));
            // Only the newest 16 stored entries are read, so view index i is stored entry
            // length - 1 - i, as removeFromSavedGradients expects.
            for(int i = Math.max(0, jsonArray.length() - 16); i < jsonArray.length(); i++){
                // Inserting at the front reverses the order: with 20 stored entries the loop reads
                // indexes 4 to 19, and entry 19 ends up at position 0.
                sampleGradients.add(0, GradientDrawableV2.from(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sampleGradients;
    }

    /**
     * This and the next six helpers each replace one value and pass the current working values for
     * the rest; the color count is left as it is.
     */
    private void updateGradientPreview_Color1(int color){
        updateGradientPreview(selectedGradientOrientation, selectedGradientRadius, color, selectedGradientColor_2, selectedGradientColor_3, selectedGradientColor_4, selectedGradientColor_5);
    }

    private void updateGradientPreview_Color2(int color){
        updateGradientPreview(selectedGradientOrientation, selectedGradientRadius, selectedGradientColor_1, color, selectedGradientColor_3, selectedGradientColor_4, selectedGradientColor_5);
    }

    private void updateGradientPreview_Color3(int color){
        updateGradientPreview(selectedGradientOrientation, selectedGradientRadius, selectedGradientColor_1, selectedGradientColor_2, color, selectedGradientColor_4, selectedGradientColor_5);
    }

    private void updateGradientPreview_Color4(int color){
        updateGradientPreview(selectedGradientOrientation, selectedGradientRadius, selectedGradientColor_1, selectedGradientColor_2, selectedGradientColor_3, color, selectedGradientColor_5);
    }

    private void updateGradientPreview_Color5(int color){
        updateGradientPreview(selectedGradientOrientation, selectedGradientRadius, selectedGradientColor_1, selectedGradientColor_2, selectedGradientColor_3, selectedGradientColor_4, color);
    }

    /**
     * Null selects radial mode.
     */
    private void updateGradientPreview_Direction(GradientDrawable.Orientation newOrientation){
        updateGradientPreview(newOrientation, selectedGradientRadius, selectedGradientColor_1, selectedGradientColor_2, selectedGradientColor_3, selectedGradientColor_4, selectedGradientColor_5);
    }

    /**
     * The value arrives as the seek bar progress times 10 and is stored as the radius.
     */
    private void updateGradientPreview_Angle(int newAngle){
        updateGradientPreview(selectedGradientOrientation, newAngle, selectedGradientColor_1, selectedGradientColor_2, selectedGradientColor_3, selectedGradientColor_4, selectedGradientColor_5);
    }

    /**
     * Copies every field of a tile's gradient, including its color count, and then syncs the
     * widgets. The fields are assigned before the widget update because listeners fired by that
     * update read them.
     */
    private void updateGradientPreview(GradientDrawableV2 sampleGradient) {
        selectedGradientOrientation = sampleGradient.orientation;
        selectedGradientRadius = sampleGradient.radius;
        selectedGradientColor_1 = sampleGradient.color1;
        selectedGradientColor_2 = sampleGradient.color2;
        selectedGradientColor_3 = sampleGradient.color3;
        selectedGradientColor_4 = sampleGradient.color4;
        selectedGradientColor_5 = sampleGradient.color5;
        selectedGradientNumberOfColors = sampleGradient.numberOfColors;
        updateUiControlsBasedOnCurrentSelectedConfiguration();
        updateGradientPreview();
    }

    /**
     * Stores all seven values as the new working state and rebuilds the preview from them.
     */
    private void updateGradientPreview(GradientDrawable.Orientation newOrientation, int newRadius, int newColor1, int newColor2, int newColor3, int newColor4, int newColor5) {
        selectedGradientOrientation = newOrientation;
        selectedGradientRadius = newRadius;
        selectedGradientColor_1 = newColor1;
        selectedGradientColor_2 = newColor2;
        selectedGradientColor_3 = newColor3;
        selectedGradientColor_4 = newColor4;
        selectedGradientColor_5 = newColor5;
        log("updateGradientPreview : "+ selectedGradientOrientation + " , "+ selectedGradientRadius);
        log("updateGradientPreview colors : "+ selectedGradientColor_1 + " , "+ selectedGradientColor_2);
        log("updateGradientPreview colors : "+ selectedGradientColor_3 + " , "+ selectedGradientColor_4 + " , " + selectedGradientColor_5);
        updateGradientPreview();
    }

    private void updateGradientPreview() {
        log("selectedGradientNumberOfColors : "+ selectedGradientNumberOfColors);
        // Builds a new object each time, so a tile's gradient or the layer's original gradient is
        // never changed by later edits.
        latestGradientDrawableV2 = new GradientDrawableV2(selectedGradientOrientation, selectedGradientNumberOfColors, selectedGradientColor_1, selectedGradientColor_2, selectedGradientColor_3, selectedGradientColor_4, selectedGradientColor_5, selectedGradientRadius);
        // The preview frame's background always shows the gradient that OK would return.
        latestGradientDrawableV2.onBackgroundOf(flGradientPreview);
    }

    /**
     * Callbacks fired when the dialog closes: cancelled for back, cancel or the back key, done
     * with the chosen gradient for OK.
     */
    public interface CreateGradientFragmentListener {
        void onCreateGradientCancelled();
        void onCreateGradientDone(GradientDrawableV2 gradientDrawableV2);
    }
}
