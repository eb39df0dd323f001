/*
 * Fades a layer's root view in while sliding it down into place from 100 pixels above its rest
 * position, as one unit with an overshooting ease. doPreInitAnimation sets the hidden start state,
 * beginChildrenAnimations applies it before animating back to full opacity and zero vertical
 * offset, and stopChildrenAnimations cancels the motion and restores the view to that end state.
 */
package com.alvolor.image_editor.layer_animations;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.alvolor.image_editor.editor.Layer;

public class SlideInFromTopOverallLayerAnimation extends OverallBasedLayerAnimation {

    public SlideInFromTopOverallLayerAnimation(Layer layerToControl) {
        super(layerToControl, "Slide From Top");
    }

    @Override
    public void doPreInitAnimation() {
        View innerLinearLayout = this.layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0);
        // A negative Y translation starts the view above its place, so it slides downward.
        innerLinearLayout.setTranslationY(-100);
    }

    @Override
    public void beginChildrenAnimations(int startDelayRequired) {
        // Resetting here restarts the slide from above even if the view was left at rest.
        doPreInitAnimation();
        View innerLinearLayout = this.layerToAnimate.getRootView();
        innerLinearLayout.animate().setInterpolator(getInterpolator()).setStartDelay(startDelayRequired).alpha(1).translationY(0).setDuration(getAnimationStepToIncreaseInMilliSeconds());
        beginTextPatternAnimations(startDelayRequired);
    }

    @Override
    public void stopChildrenAnimations() {
        View innerLinearLayout = this.layerToAnimate.getRootView();
        // The view animation and the property animator are both cancelled, then the view is made
        // fully visible with no vertical offset.
        innerLinearLayout.clearAnimation();
        innerLinearLayout.animate().cancel();
        innerLinearLayout.setAlpha(1);
        innerLinearLayout.setTranslationY(0);
        stopTextPatternAnimations();
    }


    @Override
    public int calculateNumberOfChildren() {
        return 1;
    }

    @Override
    public long calculateTotalAnimationDuration() {
        // For example, a speed value of 2 with a step factor of 300 gives 600.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator(){
        return new OvershootInterpolator();
    }
}
