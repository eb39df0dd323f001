/*
 * Plays each layer's own chosen animation one after another in the editor's own layer order,
 * skipping layers that have none. beginLayerAnimations sets step factors through
 * setAnimationToAllLayers, hides the layers through the base pre-init pass, then starts each
 * animation after a running delay. calculateTotalAnimationDuration sums the same durations, so
 * callers know how long the whole sequence lasts. Stopping goes through the base class to each
 * layer's animation.
 */
package com.alvolor.image_editor.layer_animations;

import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.editor.Layer;

import java.util.ArrayList;

public class CustomEditorAnimationPreset extends EditorAnimationPreset
{

    public CustomEditorAnimationPreset(Editor editorToUse)
    {
        super(editorToUse, "Custom");
    }

    /**
     * Example: durations of 500, 300 and 200 with the last layer in mode 1 give a total of 800.
     */
    @Override
    public long calculateTotalAnimationDuration()
    {
        int totalAnimationTime = 0;
        ArrayList<Layer> layerList = getOrderType().getAnimatableLayersInOrder(editor);
        for(Layer currLayer : layerList)
        {

            LayerAnimation layerAnimation = currLayer.getSelectedAnimation();
            // Timing mode 1 plays together with the previous layer, so it adds no time
            if(layerAnimation!=null && currLayer.getAnimationTimingMode() != 1)
            {
                log("Animation calc : ("+totalAnimationTime+") : "+layerAnimation.calculateTotalAnimationDuration());
                totalAnimationTime += layerAnimation.calculateTotalAnimationDuration();
            }

        }
        return totalAnimationTime;
    }

    /**
     * Keeps each layer's selected animation and only sets its step factor to the preview or
     * rendering default; layers without an animation are left untouched.
     */
    @Override
    public void setAnimationToAllLayers(boolean animationsAreForPreview)
    {
        ArrayList<Layer> layerList = getOrderType().getAnimatableLayersInOrder(editor);
        for(Layer currLayer : layerList)
        {

            LayerAnimation layerAnimation = currLayer.getSelectedAnimation();

            if(layerAnimation!=null) {
                if(animationsAreForPreview)
                {
                    layerAnimation.setAnimationStepFactor(layerAnimation .getDefaultAnimationStepFactorForPreview());
                }
                else
                {
                    layerAnimation.setAnimationStepFactor(layerAnimation.getDefaultAnimationStepFactorForRendering());
                }

            }


        }

    }

    /**
     * CUSTOM keeps the editor's list unsorted, and setAnimationOrderToAllLayers leaves layer
     * indexes alone for this type.
     */
    @Override
    protected EditorAnimationOrderType getDefaultOrderTypeToSet() {
        return EditorAnimationOrderType.CUSTOM;
    }

    @Override
    public void beginLayerAnimations(boolean animationsAreForPreview) {
        log("beginLayerAnimations : "+animationsAreForPreview);

        setAnimationToAllLayers(animationsAreForPreview);

        setOpacityZeroToAllAnimatableLayers();
        ArrayList<Layer> layerList = getOrderType().getAnimatableLayersInOrder(editor);
        // Start delay in milliseconds for the current layer: the sum of the durations of earlier
        // animated layers whose next animated layer is not in mode 1. Example: A of 500, B of 300
        // in mode 0 and C of 200 in mode 1 start at 0, 500 and 500.
        int delayRequired = 0;
        int index = -1;
        for (Layer currLayer : layerList) {
            index++;
            Layer nextLayer = null;
            for(int i = index+1; i < layerList.size() && nextLayer==null; i++)
            {
                if(layerList.get(i).getSelectedAnimation()!=null)
                {
                    nextLayer  = layerList.get(i);
                }
            }

            if(currLayer.getSelectedAnimation()!=null) {
                currLayer.getSelectedAnimation().beginChildrenAnimations(delayRequired);


                // The delay grows only when a later layer also has an animation; a gap layer
                // without one is skipped, so it neither adds time nor receives a start.
                if(nextLayer!=null && nextLayer.getSelectedAnimation()!=null) {

                    if(nextLayer.getAnimationTimingMode() != 1) {
                        delayRequired += currLayer.getSelectedAnimation().calculateTotalAnimationDuration();
                    }

                }
                log("animation (" + index + ") : " + delayRequired);
            }

        }
    }

    @Override
    public void stopLayerAnimations()
    {
        stopLayerTextPresetAnimations();
    }
}
