/*
 * Fades a layer's root view in while sliding it right into place from 100 pixels left of its rest
 * position, as one unit with an overshooting ease. beginChildrenAnimations calls
 * doPreInitAnimation to set the hidden start state, then runs a property animation to full opacity
 * and zero horizontal offset, and stopChildrenAnimations cancels it and leaves the view visible
 * with both offsets at zero.
 */
package com.alvolor.image_editor.layer_animations;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.alvolor.image_editor.editor.Layer;

public class SlideInFromLeftOverallLayerAnimation extends OverallBasedLayerAnimation {

    public SlideInFromLeftOverallLayerAnimation(Layer layerToControl) {
        super(layerToControl, "Slide From Left");
    }

    @Override
    public  void doPreInitAnimation() {
        View innerLinearLayout = this.layerToAnimate.getRootView() ;
        innerLinearLayout.setAlpha(0);
        // A negative X translation places the view to the left, so it slides rightwards.
        innerLinearLayout.setTranslationX(-100);
    }

    @Override
    public void beginChildrenAnimations(int startDelayRequired) {
        // The start state is set before each run so the slide is visible even if the view is
        // already at rest.
        doPreInitAnimation();

        View innerLinearLayout = this.layerToAnimate.getRootView();
        innerLinearLayout.animate().setInterpolator(getInterpolator()).setStartDelay(startDelayRequired).alpha(1).translationX(0).setDuration(getAnimationStepToIncreaseInMilliSeconds());
        beginTextPatternAnimations(startDelayRequired);
    }

    @Override
    public void stopChildrenAnimations() {
        View innerLinearLayout = this.layerToAnimate.getRootView();
        // The view animation and the property animator are both cancelled before the resting
        // values are set.
        innerLinearLayout.clearAnimation();
        innerLinearLayout.animate().cancel();
        innerLinearLayout.setAlpha(1);
        innerLinearLayout.setTranslationX(0);
        innerLinearLayout.setTranslationY(0);
        stopTextPatternAnimations();
    }

    @Override
    public int calculateNumberOfChildren() {
        return 1;
    }

    @Override
    public long calculateTotalAnimationDuration() {
        // For example, a speed value of 4 with a step factor of 150 gives 600.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator(){
        return new OvershootInterpolator();
    }
}
