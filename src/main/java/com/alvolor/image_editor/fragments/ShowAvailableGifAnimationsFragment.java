/*
 * Shows a full-screen dialog where the user picks an animation for one editor layer and watches it
 * play as a live preview. On creation it takes the layer's root view out of its editor parent,
 * saving the parent, the child index and the layout params, and centers the view in its own frame.
 * Done, cancel and back each put the view back in that saved spot, pass the chosen animation (or
 * null) to the listener and then dismiss. Picking a tab, or changing the easing, the speed or the
 * text pattern rotations, goes through setCurrentAnimation, which applies the settings and replays
 * the preview. The text pattern controls are built only for text layers that have a selected
 * pattern. The layer and listener are set only by newInstance, and initialize must run its steps
 * in the order shown.
 */
package com.alvolor.image_editor.fragments;

import android.animation.Animator;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.editor.Layer;
import com.alvolor.image_editor.editor.TextLayer;
import com.alvolor.image_editor.layer_animations.LayerAnimation;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShowAvailableGifAnimationsFragment extends FbbDialogFragment {


    /**
     * Both values are stored straight into fields rather than an arguments bundle, so every other
     * method assumes they were set here before the dialog is shown.
     */
    public static ShowAvailableGifAnimationsFragment newInstance(Layer layer, ShowAvailableGifAnimationsFragmentListener parentListener) {

        ShowAvailableGifAnimationsFragment fragment = new ShowAvailableGifAnimationsFragment();
        fragment.currentLayer = layer;
        fragment.parentListener = parentListener;

        return fragment;
    }

    ShowAvailableGifAnimationsFragmentListener parentListener;

    View llChooseAnimationForLayerDoneButton;
    View llChooseAnimationForLayerCancelButton;

    ArrayList<LayerAnimation> availableAnimations;
    /**
     * Stays -1 unless initializeVariables finds a candidate matching the layer's current animation
     * by name and timing type.
     */
    int currentAnimationIndexToSet = -1; // Tab to preselect for the layer's current animation

    /**
     * These three fields record where the layer's root view sat in the editor, so
     * appendLayerViewBackToEditor can put it back at the same child index with the same params.
     */
    int layerPreviousIndex = -1;
    ViewGroup previousParentView = null;
    FrameLayout.LayoutParams previousLayoutParams = null;


    // To make sure updates do not happen twice
    private boolean isReturnCalled = false;

    Layer currentLayer = null;

    /**
     * Null until a tab is selected, and reset to null by reloadTabLayout; the done button will not
     * return while it is null.
     */
    LayerAnimation currentLayerAnimation;
    FrameLayout flLayerContainerForAnimation;
    TabLayout tlAvailableLayerAnimations;

    Spinner spAnimationEasingFunction, spAnimationSpeed;
    List<String> interpolatorsList;

    View llTextPatternAnimationArea;
    TextView tvCurrentTextAnimationSettings;
    CheckBox chkTextPatternAnimation;
    View imgTextPatternAnimationSettings;
    /**
     * A separate list filled from the text layer's rotations, so editing it here does not change
     * the layer's own list; a new list replaces it whenever the popup's done button is pressed.
     */
    ArrayList<Integer> currentSelectedTextAnimationSettings;

    /**
     * Set by the preview animator's listener, so setCurrentAnimation knows to stop the previous
     * preview's child animations before starting a new one.
     */
    boolean isCurrentAnimationRunning = false;


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Wrapping in onBackPressed override to get a return result
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                ShowAvailableGifAnimationsFragment.this.handleBackPressed();
            }
        };

        // A window feature has to be requested before any content is set, which is why it happens
        // while the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view must exist before initialize, because every initialize step looks up its
        // views in it.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_show_available_gif_animations, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Runs in onStart, once the dialog and its window exist, to stretch the window to the
            // full screen in both directions.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }


    @Override
    protected void initialize() {
        // The order matters: the layer area must exist before the tabs, and the spinners must
        // exist before any tab selection, because onTabSelected reads both spinners to start the
        // preview.
        initializeVariables();
        initializeLayerArea();
        initializeAnimationsArea();
        initializeSpinners();
        initializeButtons();
        showTextPatternAreaIfNecessary();

        // Selecting the tab fires onTabSelected, which starts the preview of the layer's existing
        // animation with the preset spinner values.
        if (currentAnimationIndexToSet != -1) {
            tlAvailableLayerAnimations.getTabAt(currentAnimationIndexToSet).select();
        }

    }

    @Override
    protected void initializeVariables() {

        isReturnCalled = false;

        // A fresh candidate list is built for this layer each time the dialog initializes.
        availableAnimations = LayerAnimation.getAllAvailableLayerAnimations(getCurrentLayer());

        if (getCurrentLayer() instanceof TextLayer) {

            // Only text layers get a working copy of their pattern rotation settings here; other
            // layers leave the list null.
            currentSelectedTextAnimationSettings = new ArrayList<>();
            currentSelectedTextAnimationSettings.addAll(((TextLayer) getCurrentLayer()).getTextPatternAnimationSettings());
        }

        // Only runs when the layer already has an animation; otherwise nothing is preselected and
        // the spinners keep their defaults.
        if (getCurrentLayer().getSelectedAnimation() != null) {

            int loopIndex = -1;
            int currentAnimationIndex = -1;

            for (LayerAnimation availableAnimation : availableAnimations) {
                loopIndex++;

                // Each candidate up to and including the match gets the current speed and easing.
                // The loop breaks at the match, so with a match at index 2, candidates 0 to 2 are
                // updated and the later ones are not.
                availableAnimation.setSpeed(getCurrentLayer().getSelectedAnimation().getSpeed());
                availableAnimation.setInterpolator(getCurrentLayer().getSelectedAnimation().getInterpolator());

                // A match needs the same friendly name, ignoring case, and the same timing type.
                // With no match the index stays -1 and no tab is preselected.
                if (availableAnimation.getFriendlyName().equalsIgnoreCase(getCurrentLayer().getSelectedAnimation().getFriendlyName())
                        && availableAnimation.getTimingType() ==  getCurrentLayer().getSelectedAnimation().getTimingType()) {
                    currentAnimationIndex = loopIndex;
                    break;
                }

            }

            currentAnimationIndexToSet = currentAnimationIndex;

            log("currentAnimationIndex : " + currentAnimationIndex + " || " + getCurrentLayer().getSelectedAnimation());

        }
    }


    @Override
    protected void initializeSpinners() {

        // Easing function
        spAnimationEasingFunction = (Spinner) rootView.findViewById(R.id.spAnimationEasingFunction);

        // The entry names of the easing spinner, used to turn an interpolator back into a spinner
        // position.
        interpolatorsList = Arrays.asList(getResources().getStringArray(R.array.arrAnimationEasingFunctions));

        if (getCurrentLayer().getSelectedAnimation() != null) {
            // The spinner is preset only when the layer already has an animation; otherwise it
            // keeps its first entry.
            setSelectedInterpolatorToSpinner(getCurrentLayer().getSelectedAnimation().getInterpolator());
        }

        spAnimationEasingFunction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Update current animation with selected interpolator
                if (currentLayerAnimation != null) {
                    // If no tab is selected yet, the new choice simply stays in the spinner and is
                    // read when a tab is picked.
                    setCurrentAnimation(currentLayerAnimation, getSelectedInterpolatorFromSpinner(), getSelectedSpeedFromSpinner());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Speed: Normal, Slow, Fast
        spAnimationSpeed = (Spinner) rootView.findViewById(R.id.spAnimationSpeed);

        if (getCurrentLayer().getSelectedAnimation() != null) {
            setSelectedSpeedToSpinner(getCurrentLayer().getSelectedAnimation().getSpeed());
        }

        spAnimationSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                       @Override
                                                       public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                                           // Update current animation with selected speed
                                                           if (currentLayerAnimation != null) {
                                                               setCurrentAnimation(currentLayerAnimation, getSelectedInterpolatorFromSpinner(), getSelectedSpeedFromSpinner());
                                                           }

                                                       }

                                                       @Override
                                                       public void onNothingSelected(AdapterView<?> parent) {
                                                       }
                                                   }
        );


    }

    private Interpolator getSelectedInterpolatorFromSpinner() {

        // The selected entry's display name is turned into an interpolator through LayerAnimation.
        return LayerAnimation.getInterpolatorForName( spAnimationEasingFunction.getSelectedItem().toString() );
    }


    private LayerAnimation.LayerAnimationSpeed getSelectedSpeedFromSpinner() {

        // Maps spinner positions to speeds: 1 gives SLOW, 2 gives FAST, and 0 or any other
        // position gives NORMAL. These positions must match the order of the spinner's entries.
        LayerAnimation.LayerAnimationSpeed speed = LayerAnimation.LayerAnimationSpeed.NORMAL;
        switch (spAnimationSpeed.getSelectedItemPosition()) {
            case 1:
                speed = LayerAnimation.LayerAnimationSpeed.SLOW;
                break;
            case 2:
                speed = LayerAnimation.LayerAnimationSpeed.FAST;
                break;
        }

        return speed;
    }

    private void setSelectedSpeedToSpinner(LayerAnimation.LayerAnimationSpeed newValue) {

        // The inverse of getSelectedSpeedFromSpinner: SLOW selects position 1, FAST selects 2, and
        // NORMAL or any other value selects 0.
        int posToSet = 0;
        switch (newValue) {
            case SLOW:
                posToSet = 1;
                break;
            case FAST:
                posToSet = 2;
                break;
        }

        log("setSelectedSpeedToSpinner : " + newValue + " - " + posToSet);
        spAnimationSpeed.setSelection(posToSet);
    }

    private void setSelectedInterpolatorToSpinner(Interpolator newValue) {

        // The interpolator's friendly name is looked up in the easing names to find the position
        // to select.
        int index = interpolatorsList.indexOf( LayerAnimation.getFriendlyNameForInterpolator(newValue) );

        log("setSelectedInterpolatorToSpinner : " + newValue + " - " + index + " | " + LayerAnimation.getFriendlyNameForInterpolator(newValue));
        spAnimationEasingFunction.setSelection(index);
    }



    @Override
    protected void initializeButtons() {

        llChooseAnimationForLayerDoneButton = rootView.findViewById(R.id.llChooseAnimationForLayerDoneButton);
        llChooseAnimationForLayerDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no animation chosen, a toast is shown and the dialog stays open.
                if (currentLayerAnimation == null) {
                    FbbUtils.showShortToast(getActivity(), "Please choose an animation");
                    return;
                }

                returnSelectedItemToCaller(currentLayerAnimation);
            }
        });

        llChooseAnimationForLayerCancelButton = rootView.findViewById(R.id.llChooseAnimationForLayerCancelButton);
        llChooseAnimationForLayerCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through the same return path with null, so the layer view is still
                // restored and the listener still called.
                returnSelectedItemToCaller(null);
            }
        });

    }


    protected Layer getCurrentLayer() {
        return currentLayer;
    }

    /**
     * The layer's root view is what moves between the editor and this dialog's preview frame.
     */
    protected FrameLayout getLayerRootView() {
        return getCurrentLayer().getRootView();
    }

    protected void initializeLayerArea() {

        // The child index is saved before the view is removed, so re-adding restores its place and
        // stacking order among its siblings.
        layerPreviousIndex = getCurrentLayer().getIndex();
        flLayerContainerForAnimation = (FrameLayout) rootView.findViewById(R.id.flLayerContainerForAnimation);

        previousParentView = (ViewGroup) getLayerRootView().getParent();
        // The params are kept for restoring later. The view is then removed from its parent before
        // being added below, because a view can have only one parent.
        previousLayoutParams = (FrameLayout.LayoutParams) getLayerRootView().getLayoutParams();

        // Move layer into this frame
        previousParentView.removeView(getLayerRootView());

        // The selection background and selectability are switched off during the preview;
        // appendLayerViewBackToEditor switches both back on.
        getCurrentLayer().setRootViewBackgroundForSelection(false);
        getCurrentLayer().setIsSelectable(false);

        // The view is centered in the preview frame at its natural size.
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        getLayerRootView().setLayoutParams(newParams);
        flLayerContainerForAnimation.addView(getLayerRootView());
    }

    protected void initializeAnimationsArea() {

        tlAvailableLayerAnimations = (TabLayout) rootView.findViewById(R.id.tlAvailableLayerAnimations);

        // Each tab's tag holds its index in availableAnimations, which the selection callbacks use
        // to look up the animation.
        tlAvailableLayerAnimations.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {

                log("onTabSelected : " + availableAnimations.get((Integer) tab.getTag()));
                setCurrentAnimation(availableAnimations.get((Integer) tab.getTag()), getSelectedInterpolatorFromSpinner(), getSelectedSpeedFromSpinner());
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
                log("onTabReselected : " + tab.getTag());
                // Tapping the current tab again replays its preview with the current spinner
                // values.
                setCurrentAnimation(availableAnimations.get((Integer) tab.getTag()), getSelectedInterpolatorFromSpinner(), getSelectedSpeedFromSpinner());
            }
        });

        // Builds the tabs with none selected; initialize then selects one only if a match was
        // found.
        reloadTabLayout(LayerAnimation.LayerAnimationTimingType.WORD_BASED);
    }

    private void reloadTabLayout(LayerAnimation.LayerAnimationTimingType timingType) {

        // Clearing the tabs also clears the current animation, so the done button needs a new
        // pick.
        tlAvailableLayerAnimations.removeAllTabs();
        currentLayerAnimation = null;

        int index = 0;
        for (LayerAnimation availableAnimation : availableAnimations) {
            TabLayout.Tab tab = tlAvailableLayerAnimations.newTab().setText(availableAnimation.getFriendlyName());
            tab.setTag(index);
            // The tab is added with false so that it is not selected and no listener fires while
            // the tabs are built.
            tlAvailableLayerAnimations.addTab(tab, false);
            index++;
        }

    }

    /**
     * The single path for previewing an animation: it stops any running preview, adopts the new
     * animation, applies the pattern settings, easing and speed, then starts the child animations
     * and an animator on the container that tracks how long the preview runs.
     */
    private void setCurrentAnimation(LayerAnimation layerAnimation, Interpolator interpolatorToUse, LayerAnimation.LayerAnimationSpeed speedToUse) {

        // Only a preview that is still running is stopped, and only its child animations.
        if (isCurrentAnimationRunning && currentLayerAnimation != null) {
            currentLayerAnimation.stopChildrenAnimations();
            isCurrentAnimationRunning = false;
        }

        currentLayerAnimation = layerAnimation;

        // Pattern rotations are attached only while the checkbox is on; otherwise null is set, so
        // a turned-off pattern stops taking effect on the next preview.
        if (isTextPatternAnimationEnabled()) {
            currentLayerAnimation.setTextPattenAnimationSettings(currentSelectedTextAnimationSettings);
        } else {
            currentLayerAnimation.setTextPattenAnimationSettings(null);
        }

        // A null interpolator or speed leaves the animation's own value in place.
        if (interpolatorToUse != null) {
            currentLayerAnimation.setInterpolator(interpolatorToUse);
        }

        if (speedToUse != null) {
            currentLayerAnimation.setSpeed(speedToUse);
        }

        // The duration is read after the settings above are applied, so it is taken with the
        // chosen speed and easing already set.
        long totalAnimationDuration = currentLayerAnimation.calculateTotalAnimationDuration();
        currentLayerAnimation.beginChildrenAnimations(0);

        // The container goes from alpha 0.99 to 1 over the total duration, so the animator has a
        // change to run. It serves as a timer whose listener marks the start and end of the
        // preview.
        flLayerContainerForAnimation.setAlpha(0.99f);

        flLayerContainerForAnimation.animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(1f)
                .translationX(0f)
                .setDuration(totalAnimationDuration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        log("onAnimationStart");
                        isCurrentAnimationRunning = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        log("onAnimationEnd");
                        // Reads the field when the preview ends, so it stops the pattern
                        // animations of whatever animation is current at that moment.
                        currentLayerAnimation.stopTextPatternAnimations();
                        isCurrentAnimationRunning = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }


    /**
     * Called only for text layers with a selected pattern, so the TextLayer casts below hold.
     */
    protected void initializeTextPatternArea() {

        llTextPatternAnimationArea = rootView.findViewById(R.id.llTextPatternAnimationArea);
        tvCurrentTextAnimationSettings = (TextView) llTextPatternAnimationArea.findViewById(R.id.tvCurrentTextAnimationSettings);
        chkTextPatternAnimation = (CheckBox) llTextPatternAnimationArea.findViewById(R.id.chkTextPatternAnimation);
        chkTextPatternAnimation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                log("onCheckedChanged text anim settings : " + isChecked);
                // Checking shows the settings button, creates the rotation list from the layer if
                // it is missing, and replays any current preview with it. Unchecking only hides
                // the button; the next setCurrentAnimation drops the settings.
                if (isChecked) {
                    imgTextPatternAnimationSettings.setVisibility(View.VISIBLE);
                    if (currentSelectedTextAnimationSettings == null) {

                        currentSelectedTextAnimationSettings = new ArrayList<>();
                        currentSelectedTextAnimationSettings.addAll(((TextLayer) getCurrentLayer()).getTextPatternAnimationSettings());
                    }

                    if (currentLayerAnimation != null) {
                        onNewTextPatternAnimationSettingsSelected(currentSelectedTextAnimationSettings);
                    }
                } else {
                    imgTextPatternAnimationSettings.setVisibility(View.GONE);
                }
            }
        });
        imgTextPatternAnimationSettings = llTextPatternAnimationArea.findViewById(R.id.imgTextPatternAnimationSettings);
        imgTextPatternAnimationSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Turned off until the popup is shown, so quick repeated taps open only one popup.
                imgTextPatternAnimationSettings.setClickable(false);
                showTextPatternAnimationSettingsPopup(currentSelectedTextAnimationSettings);
            }
        });

        tvCurrentTextAnimationSettings.setText(TextUtils.join(", ", ((TextLayer) getCurrentLayer()).getTextPatternAnimationSettings()));
        // Called last, so if this changes the state, the listener runs only after the settings
        // button has been found.
        chkTextPatternAnimation.setChecked(((TextLayer) getCurrentLayer()).isTextPatternAnimationEnabled());
    }

    /**
     * Builds a four-slider popup with one rotation per slider, where each slider step is 10
     * degrees. rotationsToSet must have at least four entries, because entries 0 to 3 are read.
     */
    protected void showTextPatternAnimationSettingsPopup(ArrayList<Integer> rotationsToSet) {

        // Each seek bar step is 10 degrees of rotation
        final int[] seekbarIds = new int[]{R.id.sbTextPatternRotation_1, R.id.sbTextPatternRotation_2, R.id.sbTextPatternRotation_3, R.id.sbTextPatternRotation_4};

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_ll_text_pattern_animation_settings);

        int cIndex = 0;
        for (int seekbarId : seekbarIds) {
            SeekBar seekBar = (SeekBar) dialog.findViewById(seekbarId);
            // Degrees become steps by integer division, so 45 becomes progress 4 while the label
            // still shows 45.
            seekBar.setProgress(rotationsToSet.get(cIndex) / 10);

            // The label is the first child of the first child of the slider's parent, so this
            // depends on how the popup layout is nested.
            TextView tvProgress = (TextView) ((ViewGroup) ((ViewGroup) seekBar.getParent()).getChildAt(0)).getChildAt(0);
            tvProgress.setText("" + String.valueOf(rotationsToSet.get(cIndex)));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (fromUser) {
                        // Update progress label
                        TextView tvProgress = (TextView) ((ViewGroup) ((ViewGroup) seekBar.getParent()).getChildAt(0)).getChildAt(0);
                        // The label shows degrees, so progress 4 reads as 40.
                        tvProgress.setText("" + (progress * 10));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            cIndex++;
        }

        dialog.findViewById(R.id.llTextPatternAnimationSettingsDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<Integer> rotations = new ArrayList<Integer>();
                for (int seekbarId : seekbarIds) {
                    // Each rotation is progress times 10, so a slider at 4 gives 40, and the list
                    // keeps the slider order.
                    rotations.add(((SeekBar) dialog.findViewById(seekbarId)).getProgress() * 10);
                }

                dialog.dismiss();
                // The popup is dismissed first; the new rotations then update the label and replay
                // the preview.
                onNewTextPatternAnimationSettingsSelected(rotations);


            }
        });

        dialog.findViewById(R.id.llTextPatternAnimationSettingsCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the popup and keeps the previous rotations.
                dialog.dismiss();
            }
        });


        dialog.show();
        // Clicks on the settings button are turned back on once the popup is showing.
        imgTextPatternAnimationSettings.setClickable(true);

    }

    protected boolean isTextPatternAnimationEnabled() {
        // Returns false when the pattern area was never built, meaning a non-text layer or a layer
        // with no pattern.
        return chkTextPatternAnimation == null ? false : chkTextPatternAnimation.isChecked();
    }

    /**
     * Stores the new rotations, shows them joined by commas (for example "0, 90, 180, 270"), and
     * replays the current preview if there is one.
     */
    protected void onNewTextPatternAnimationSettingsSelected(ArrayList<Integer> rotations) {

        log("onNewTextPatternAnimationSettingsSelected : " + TextUtils.join(", ", rotations));
        currentSelectedTextAnimationSettings = rotations;
        tvCurrentTextAnimationSettings.setText(TextUtils.join(", ", rotations));
        tvCurrentTextAnimationSettings.setVisibility(View.VISIBLE);

        if (currentLayerAnimation != null) {
            setCurrentAnimation(currentLayerAnimation, getSelectedInterpolatorFromSpinner(), getSelectedSpeedFromSpinner());
        }
    }


    /**
     * The pattern controls are built and shown only for text layers that have a selected text
     * pattern; otherwise the area stays as inflated.
     */
    protected void showTextPatternAreaIfNecessary() {

        log("showTextPatternAreaIfNecessary: " + getCurrentLayer().getClass().getSimpleName());
        if (getCurrentLayer() instanceof TextLayer) {
            log("getSelectedTextPattern: " + ((TextLayer) getCurrentLayer()).getSelectedTextPattern());
            if (((TextLayer) getCurrentLayer()).getSelectedTextPattern() != null) {

                initializeTextPatternArea();
                llTextPatternAnimationArea.setVisibility(View.VISIBLE);
            }

        }
    }



    /**
     * The parameter shadows the field of the same name. isReturnCalled makes the restore and the
     * listener call happen at most once through this path, for example when done is tapped twice.
     */
    private void returnSelectedItemToCaller(LayerAnimation currentLayerAnimation) {

        if (currentLayerAnimation != null) {
            log("Put easing and speed info here from the spinners");
        }

        if (!isReturnCalled) {
            isReturnCalled = true;

            // The layer view goes back into the editor before the listener is told the result.
            appendLayerViewBackToEditor();

            parentListener.onShowAvailableGifAnimationsFragmentDone(currentLayerAnimation);
            dismiss();
        }
    }

    /**
     * Reverses initializeLayerArea: the view is moved back to its saved index with its saved
     * params, and selection is turned back on.
     */
    private void appendLayerViewBackToEditor() {

        flLayerContainerForAnimation.removeView(getLayerRootView());
        previousParentView.addView(getLayerRootView(), layerPreviousIndex);
        getLayerRootView().setLayoutParams(previousLayoutParams);
        getCurrentLayer().setRootViewBackgroundForSelection(true);
        getCurrentLayer().setIsSelectable(true);
    }


    private void handleBackPressed() {

        // Back has the same result as cancel: the layer view is restored, null is reported, and
        // the dialog is dismissed.
        appendLayerViewBackToEditor();

        parentListener.onShowAvailableGifAnimationsFragmentDone(null);
        dismiss();
    }

    /**
     * Receives the picked animation when done is pressed, or null for cancel or back.
     */
    public interface ShowAvailableGifAnimationsFragmentListener {
        void onShowAvailableGifAnimationsFragmentDone(LayerAnimation pickedLayerAnimation);
    }



}
