/*
 * Fades a layer's root view in while it slides up 100 pixels from below its rest position, moving
 * the whole view as one unit with an overshooting ease. beginChildrenAnimations first puts the
 * view in its hidden start state via doPreInitAnimation, then animates it back to full opacity and
 * zero offset, while stopChildrenAnimations cancels that motion and snaps the view to the finished
 * state.
 */
package com.alvolor.image_editor.layer_animations;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.alvolor.image_editor.editor.Layer;

public class SlideInFromBottomOverallLayerAnimation extends OverallBasedLayerAnimation {

    public SlideInFromBottomOverallLayerAnimation(Layer layerToControl) {
        super(layerToControl, "Slide From Bottom");
    }

    @Override
    public void doPreInitAnimation() {
        View innerLinearLayout = this.layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0);
        innerLinearLayout.setTranslationY(100);
    }

    @Override
    public void beginChildrenAnimations(int startDelayRequired) {
        // Resetting first makes a replay start from the hidden, offset position even if the view
        // was left at rest.
        doPreInitAnimation();
        View innerLinearLayout = this.layerToAnimate.getRootView();
        // The view moves for one animation step, and the text pattern animations below start after
        // the same delay.
        innerLinearLayout.animate().setInterpolator(getInterpolator()).setStartDelay(startDelayRequired).alpha(1).translationY(0).setDuration(getAnimationStepToIncreaseInMilliSeconds());
        beginTextPatternAnimations(startDelayRequired);
    }

    @Override
    public void stopChildrenAnimations() {
        View innerLinearLayout = this.layerToAnimate.getRootView();
        // Both the view animation and the property animator are cancelled, so neither can move the
        // view after it is set to full opacity at rest.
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
        // For example, a speed value of 3 with a step factor of 200 gives 600.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator(){
        return new OvershootInterpolator();
    }
}
