/*
 * Animates a whole layer's root view from invisible at quarter size up to full opacity and full
 * size, using an anticipate-overshoot curve unless another interpolator was set.
 * beginChildrenAnimations first applies the start state through doPreInitAnimation, then queues a
 * ViewPropertyAnimator run lasting one animation step, and starts the shared text pattern cycling
 * with the same delay. stopChildrenAnimations cancels the run and puts the view back in its rest
 * state.
 */
package com.alvolor.image_editor.layer_animations;

import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;

import com.alvolor.image_editor.editor.Layer;

public class FadeInAndScaleOutOverallLayerAnimation extends OverallBasedLayerAnimation {


    public FadeInAndScaleOutOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate, "Scale Out");
    }

    /**
     * Applied right before the animator is queued, so the layer stays hidden and small during the
     * start delay.
     */
    public void doPreInitAnimation() {
        final View view = layerToAnimate.getRootView();

        view.setAlpha(0);
        view.setScaleX(0.25f);
        view.setScaleY(0.25f);
    }

    @Override
    public void beginChildrenAnimations(int delay) {

        doPreInitAnimation();
        View view = layerToAnimate.getRootView();
        // The duration is speed value times step factor, e.g. NORMAL (600) with the default factor
        // 6 gives 3600 ms, or 600 ms with factor 1.
        view
                .animate()
                .setInterpolator(getInterpolator()).setStartDelay(delay)
                .alpha(1)
                .scaleX(1)
                .scaleY(1)
                .setDuration(getAnimationStepToIncreaseInMilliSeconds());

        beginTextPatternAnimations(delay);
    }

    @Override
    public void stopChildrenAnimations() {
        // Clears the running animation and puts alpha, scale and translation back to their rest values,
        // then stops any text pattern cycling.
        View view = layerToAnimate.getRootView();
        view.clearAnimation();
        view.animate().cancel();

        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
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
        return new AnticipateOvershootInterpolator();
    }
}
