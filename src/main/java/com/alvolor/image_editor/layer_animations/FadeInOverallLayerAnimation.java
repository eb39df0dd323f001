/*
 * Fades a whole layer's root view in from fully transparent to opaque over one animation step,
 * using an accelerate-decelerate curve by default. Starting sets alpha to 0 before the animator
 * runs, so the layer is hidden during the start delay. Stopping cancels the run, restores full
 * opacity and zero translation, and stops text pattern cycling.
 */
package com.alvolor.image_editor.layer_animations;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.alvolor.image_editor.editor.Layer;

public class FadeInOverallLayerAnimation extends OverallBasedLayerAnimation {

    public FadeInOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate, "Fade In");
    }


    public void doPreInitAnimation() {
        layerToAnimate.getRootView().setAlpha(0);
    }

    @Override
    public void beginChildrenAnimations(int delay) {
        doPreInitAnimation();

        final View view = layerToAnimate.getRootView();

            view
                    .animate()
                    .setInterpolator(getInterpolator()).setStartDelay(delay)
                    .alpha(1)
                    .setDuration(getAnimationStepToIncreaseInMilliSeconds());

        beginTextPatternAnimations(delay);
    }

    @Override
    public void stopChildrenAnimations() {
        View view = layerToAnimate.getRootView();
        view.clearAnimation();
        // Both calls are needed: clearAnimation removes a view Animation, while animate().cancel()
        // stops the ViewPropertyAnimator started in beginChildrenAnimations.
        view.animate().cancel();

        view.setAlpha(1f);
        view.setTranslationX(0);
        view.setTranslationY(0);


        stopTextPatternAnimations();
    }

    @Override
    public int calculateNumberOfChildren() {
        return 1;
    }

    @Override
    public long calculateTotalAnimationDuration() {
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }
}
