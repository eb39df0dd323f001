/*
 * Fades a layer's root view in while shrinking it from 1.2 times to normal size after a given
 * start delay, and calls beginTextPatternAnimations with the same delay. doPreInitAnimation sets
 * the hidden, enlarged start state; stopChildrenAnimations cancels the animations and forces the
 * visible, normal-size end state.
 */
package com.alvolor.image_editor.layer_animations;

import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;

import com.alvolor.image_editor.editor.Layer;

public class FadeInAndScaleInOverallLayerAnimation extends OverallBasedLayerAnimation
{
    public FadeInAndScaleInOverallLayerAnimation(Layer layerToUse)
    {
        super(layerToUse, "Scale In");
    }

    @Override
    public void doPreInitAnimation()
    {
        View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0);
        innerLinearLayout.setScaleX(1.2f);
        innerLinearLayout.setScaleY(1.2f);
    }

    @Override
    public void beginChildrenAnimations(int startDelayRequired)
    {
        // Reapplying the start state lets this method run without a prior pre-init pass.
        doPreInitAnimation();

       View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.animate().setInterpolator(getInterpolator()).setStartDelay(startDelayRequired).alpha(1)
                .scaleX(1).scaleY(1).setDuration(getAnimationStepToIncreaseInMilliSeconds());

        beginTextPatternAnimations(startDelayRequired);
    }

    @Override
    public void stopChildrenAnimations() {
        View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.clearAnimation();
        innerLinearLayout.animate().cancel();
        innerLinearLayout.setAlpha(1);
        innerLinearLayout.setTranslationX(0);
        innerLinearLayout.setTranslationY(0);
        innerLinearLayout.setScaleX(1);
        innerLinearLayout.setScaleY(1);

       stopTextPatternAnimations();

    }

    @Override
    public int calculateNumberOfChildren() {
        return 1;
    }

    @Override
    public long calculateTotalAnimationDuration()
    {
        // Example: speed value 100 and step factor 6 give 600, the delay a preset adds before the
        // next layer.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        return new AnticipateOvershootInterpolator();
    }
}
