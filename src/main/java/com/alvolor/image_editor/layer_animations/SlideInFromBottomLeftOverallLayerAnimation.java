/*
 * Slides a layer's root view in from 100 pixels left and 100 pixels down while fading it in,
 * ending at zero translation and full opacity over one animation step, with an overshoot curve by
 * default. The start state is applied just before the animator is queued. Stopping cancels the
 * animator, returns the view to its rest state and stops text pattern cycling.
 */
package com.alvolor.image_editor.layer_animations;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.alvolor.image_editor.editor.Layer;

public class SlideInFromBottomLeftOverallLayerAnimation extends OverallBasedLayerAnimation {

    public SlideInFromBottomLeftOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate,  "Slide From Bottom Left");
    }


    public void doPreInitAnimation() {
        final View view = layerToAnimate.getRootView();

        view.setAlpha(0);
        view.setTranslationX(-100f);
        view.setTranslationY(100f);
    }

    @Override
    public void beginChildrenAnimations(int delay) {


        doPreInitAnimation();

        View view = layerToAnimate.getRootView();
        // The same start delay applies to the view animator and to the text pattern cycling, so
        // both begin together.
        view
                .animate()
                .setInterpolator(getInterpolator()).setStartDelay(delay)
                .alpha(1)
                .translationX(0)
                .translationY(0)
                .setDuration(getAnimationStepToIncreaseInMilliSeconds());

        beginTextPatternAnimations(delay);
    }

    @Override
    public void stopChildrenAnimations() {
        View view = layerToAnimate.getRootView();
        view.clearAnimation();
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
        return new OvershootInterpolator();
    }
}
