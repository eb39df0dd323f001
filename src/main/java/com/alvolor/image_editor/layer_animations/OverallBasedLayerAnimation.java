/*
 * Base for animations that move the whole layer as one unit; it fixes the timing type and uses a
 * shorter frame-skip period.
 */
package com.alvolor.image_editor.layer_animations;

import com.alvolor.image_editor.editor.Layer;

public abstract class OverallBasedLayerAnimation extends LayerAnimation {

    public OverallBasedLayerAnimation(Layer layerToAnimate, String friendlyName) {
        super(layerToAnimate, friendlyName);
    }

    @Override
    public LayerAnimationTimingType getTimingType() {
        return LayerAnimationTimingType.OVERALL_BASED;
    }

    /**
     * Keeps frames at multiples of step factor × 30, e.g. 180 with factor 6, instead of the base
     * class's 50 × factor.
     */
    @Override
    public boolean shallSkipFrame(long totalDuration) {
        return (totalDuration % (getAnimationStepFactor() * 10 * 3)) != 0;
    }
}
