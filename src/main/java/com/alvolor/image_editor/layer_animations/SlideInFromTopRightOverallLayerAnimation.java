/*
 * Fades a layer's root view in while moving it diagonally into place from 100 pixels above and 100
 * pixels right of its rest position, with an overshooting ease. doPreInitAnimation sets the
 * transparent, offset start state, beginChildrenAnimations calls it and then animates both axes to
 * zero, and stopChildrenAnimations cancels the motion and leaves the view fully visible at rest.
 */
package com.alvolor.image_editor.layer_animations;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.alvolor.image_editor.editor.Layer;

public class SlideInFromTopRightOverallLayerAnimation extends OverallBasedLayerAnimation {

    public SlideInFromTopRightOverallLayerAnimation(Layer layerToControl) {
        super(layerToControl, "Slide From Top Right");
    }

    @Override
    public void doPreInitAnimation() {
        View innerLinearLayout = this.layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0);
        innerLinearLayout.setTranslationX(100);
        // Positive X with negative Y starts the view up and to the right, so it moves down and
        // left.
        innerLinearLayout.setTranslationY(-100);
    }

    @Override
    public void beginChildrenAnimations(int startDelayRequired) {
        doPreInitAnimation();
        View innerLinearLayout = this.layerToAnimate.getRootView();
        // The move lasts one animation step after the delay, and the text pattern animations get
        // the same delay.
        innerLinearLayout.animate().setInterpolator(getInterpolator()).setStartDelay(startDelayRequired).alpha(1).translationX(0).translationY(0).setDuration(getAnimationStepToIncreaseInMilliSeconds());
        beginTextPatternAnimations(startDelayRequired);
    }

    @Override
    public void stopChildrenAnimations() {
        View innerLinearLayout = this.layerToAnimate.getRootView();
        // Both cancels come before the resting values so a running move cannot overwrite them.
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
        // For example, a speed value of 4 with a step factor of 200 gives 800.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator(){
        return new OvershootInterpolator();
    }
}
