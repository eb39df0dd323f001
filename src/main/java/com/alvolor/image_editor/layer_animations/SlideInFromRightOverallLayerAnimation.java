/*
 * Fades a layer's root view in while sliding it left into place from 100 pixels right of its rest
 * position, with an overshooting ease. doPreInitAnimation sets zero opacity and the offset,
 * beginChildrenAnimations applies it and then animates the view to full opacity and zero offset
 * after the requested delay, and stopChildrenAnimations cancels the animation and leaves the view
 * fully visible at rest.
 */
package com.alvolor.image_editor.layer_animations;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.alvolor.image_editor.editor.Layer;

public class SlideInFromRightOverallLayerAnimation extends OverallBasedLayerAnimation {

    public SlideInFromRightOverallLayerAnimation(Layer layerToControl) {
        super(layerToControl, "Slide From Right");
    }

    @Override
    public void doPreInitAnimation() {
        View innerLinearLayout = this.layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0);
        // A positive X translation starts the view on the right, so the slide runs leftwards.
        innerLinearLayout.setTranslationX(100);
    }

    @Override
    public void beginChildrenAnimations(int startDelayRequired) {
        doPreInitAnimation();
        View innerLinearLayout = this.layerToAnimate.getRootView();
        // The text pattern animations are started with the same delay, so they begin together with
        // the slide.
        innerLinearLayout.animate().setInterpolator(getInterpolator()).setStartDelay(startDelayRequired).alpha(1).translationX(0).setDuration(getAnimationStepToIncreaseInMilliSeconds());
        beginTextPatternAnimations(startDelayRequired);
    }

    @Override
    public void stopChildrenAnimations() {
        View innerLinearLayout = this.layerToAnimate.getRootView();
        innerLinearLayout.clearAnimation();
        // After both cancels, setting alpha 1 and zero offsets shows the layer at rest rather than
        // mid-move.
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
        // For example, a speed value of 5 with a step factor of 100 gives 500.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator(){
        return new OvershootInterpolator();
    }
}
