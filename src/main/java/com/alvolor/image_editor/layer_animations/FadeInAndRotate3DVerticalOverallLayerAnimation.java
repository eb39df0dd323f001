/*
 * Fades a layer's whole root view in while tipping it about the horizontal axis from -70 degrees
 * back to flat, after a given start delay. doPreInitAnimation sets the hidden, tipped start state
 * and widens the camera distance; beginChildrenAnimations reapplies that state and runs a property
 * animation whose listener restores the saved camera distance on end or cancel.
 * stopChildrenAnimations does the same restore and forces the visible, flat end state.
 */
package com.alvolor.image_editor.layer_animations;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;

import com.alvolor.image_editor.editor.Layer;

public class FadeInAndRotate3DVerticalOverallLayerAnimation extends OverallBasedLayerAnimation
{
    public FadeInAndRotate3DVerticalOverallLayerAnimation(Layer layerToUse)
    {
        super(layerToUse, "Rotate 3D Vertical");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void doPreInitAnimation()
    {
        View innerLinearLayout = layerToAnimate.getRootView();
        innerLinearLayout.setAlpha(0);
        innerLinearLayout.setRotationX(-70);

        // Saved so end, cancel and stop can put it back; the new distance is scaled by screen
        // density so the tip's perspective looks alike on different screens.
        previousCameraDistanceOfView = innerLinearLayout.getCameraDistance();
        log("previousCameraDistanceOfView : "+previousCameraDistanceOfView);
        float scale = innerLinearLayout.getContext().getResources().getDisplayMetrics().density;
        innerLinearLayout.setCameraDistance(600 * scale);
        log("newCameraDistanceOfView : "+innerLinearLayout.getCameraDistance());


    }

    /**
     * -1 marks that pre-init has not run, so stopChildrenAnimations skips the camera distance
     * restore.
     */
    float previousCameraDistanceOfView = -1;
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void beginChildrenAnimations(int startDelayRequired)
    {
        doPreInitAnimation();

        final View innerLinearLayout = layerToAnimate.getRootView();
        // z() on the view animator needs API 21, hence the Lollipop target.
        innerLinearLayout.animate().setInterpolator(getInterpolator()).setStartDelay(startDelayRequired).alpha(1)
                .z(1).rotationX(0).setDuration(getAnimationStepToIncreaseInMilliSeconds()).setListener(new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                innerLinearLayout.setCameraDistance(previousCameraDistanceOfView);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

                innerLinearLayout.setCameraDistance(previousCameraDistanceOfView);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public void stopChildrenAnimations() {
        View innerLinearLayout = layerToAnimate.getRootView();
        // The legacy view animation and the property animation are both cleared before the view is
        // forced to its visible, flat state.
        innerLinearLayout.clearAnimation();
        innerLinearLayout.animate().cancel();
        innerLinearLayout.setAlpha(1);
        innerLinearLayout.setTranslationX(0);
        innerLinearLayout.setTranslationY(0);
        innerLinearLayout.setRotationX(0);

        if(previousCameraDistanceOfView!=-1) {
            innerLinearLayout.setCameraDistance(previousCameraDistanceOfView);
        }

    }

    @Override
    public int calculateNumberOfChildren() {
        return 1;
    }

    @Override
    public long calculateTotalAnimationDuration()
    {
        // Example: speed value 50 with step factor 6 gives 300, the delay a preset adds before the
        // next layer.
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    @Override
    public Interpolator getPreferredInterpolator() {
        // The interpolator pulls back first and overshoots the target before settling.
        return new AnticipateOvershootInterpolator();
    }
}
