/*
 * Fades a layer's root view in while moving it diagonally into place from 100 pixels right of and
 * 100 pixels below its rest position, with an overshooting ease. doPreInitAnimation sets the
 * transparent, offset start state, beginChildrenAnimations calls it before animating both axes to
 * zero, and stopChildrenAnimations cancels the motion and restores full opacity with no offset.
 */
package com.alvolor.image_editor.layer_animations;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.alvolor.image_editor.editor.Layer;

public class SlideInFromBottomRightOverallLayerAnimation extends OverallBasedLayerAnimation {

    public SlideInFromBottomRightOverallLayerAnimation(Layer layerToControl) {
        super(layerToControl, "Slide From Bottom Right");
    }

    @Override
    public void doPreInitAnimation() {
        View innerLinearLayout = this.layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0);
        innerLinearLayout.setTranslationX(100);
        // Positive translation moves the view right and down, so it starts below and to the right.
        innerLinearLayout.setTranslationY(100);
    }

    @Override
    public void beginChildrenAnimations(int startDelayRequired) {
        doPreInitAnimation();
        View innerLinearLayout = this.layerToAnimate.getRootView();
        // Both axes share one animator, so the diagonal move ends on X and Y together after one
        // animation step.
        innerLinearLayout.animate().setInterpolator(getInterpolator()).setStartDelay(startDelayRequired).alpha(1).translationX(0).translationY(0).setDuration(getAnimationStepToIncreaseInMilliSeconds());
        beginTextPatternAnimations(startDelayRequired);
    }

    @Override
    public void stopChildrenAnimations() {
        View innerLinearLayout = this.layerToAnimate.getRootView();
        // Cancelling both animation mechanisms before writing the final values stops a running
        // move from overwriting them.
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
        // For example, a speed value of 2 with a step factor of 250 gives 500.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator(){
        return new OvershootInterpolator();
    }
}
