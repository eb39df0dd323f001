/*
 * Leaves the layer's view unanimated and only runs the shared text pattern cycling, so starting
 * and stopping touch no view properties.
 */
package com.alvolor.image_editor.layer_animations;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.alvolor.image_editor.editor.Layer;

public class NoneOverallLayerAnimation extends OverallBasedLayerAnimation {

    public NoneOverallLayerAnimation(Layer layerToAnimate) {
        super(layerToAnimate, "None");
    }

    /**
     * Empty because there is no start state to apply; the layer stays visible during the delay.
     */
    public void doPreInitAnimation() {

    }

    @Override
    public void beginChildrenAnimations(int delay) {
        beginTextPatternAnimations(delay);
    }

    @Override
    public void stopChildrenAnimations() {
        stopTextPatternAnimations();
    }

    @Override
    public int calculateNumberOfChildren() {
        return 1;
    }

    @Override
    public long calculateTotalAnimationDuration() {
        // Still reports one step, e.g. 600 ms at NORMAL with factor 1, even though nothing moves.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }
}
