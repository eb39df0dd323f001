/*
 * Replaces every animatable layer's animation with a new fade-in and plays them in sequence, by
 * default sorted top to bottom by vertical position. beginLayerAnimations assigns the animations
 * and step factors, hides the layers through the base pre-init pass, then starts each layer after
 * a running delay; calculateTotalAnimationDuration adds up the same durations.
 */
package com.alvolor.image_editor.layer_animations;

import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.editor.Layer;

import java.util.ArrayList;

public class FadeInAllLayersEditorAnimationPreset extends EditorAnimationPreset
{


    public FadeInAllLayersEditorAnimationPreset(Editor editorToUse)
    {
        super(editorToUse, "Fade In");
    }

    @Override
    public long calculateTotalAnimationDuration() {
        int totalAnimationTime = 0;
        ArrayList<Layer> layerList = getOrderType().getAnimatableLayersInOrder(editor);
        for(Layer currLayer : layerList)
        {

            LayerAnimation layerAnimation = currLayer.getSelectedAnimation();
            // Timing mode 1 plays together with the previous layer, so it adds no time
            if(layerAnimation!=null && currLayer.getAnimationTimingMode() != 1)
            {
                totalAnimationTime += layerAnimation.calculateTotalAnimationDuration();
            }

        }
        return totalAnimationTime;
    }

    @Override
    public void setAnimationToAllLayers(boolean animationsAreForPreview) {
        ArrayList<Layer> layerList = getOrderType().getAnimatableLayersInOrder(editor);
        for(Layer currLayer : layerList)
        {

            // A new animation is made on every call, so any animation chosen for a layer is
            // overwritten when this preset plays.
            LayerAnimation layerAnimation = new FadeInOverallLayerAnimation(currLayer);
            currLayer.setSelectedAnimation(layerAnimation );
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

    @Override
    protected EditorAnimationOrderType getDefaultOrderTypeToSet() {
        return EditorAnimationOrderType.TOP_TO_BOTTOM;
    }

    @Override
    public void beginLayerAnimations(boolean animationsAreForPreview) {
        log("beginLayerAnimations : "+animationsAreForPreview);

        setAnimationToAllLayers(animationsAreForPreview);

        setOpacityZeroToAllAnimatableLayers();
        ArrayList<Layer> layerList = getOrderType().getAnimatableLayersInOrder(editor);
        int delayRequired = 0;
        int index = -1;
        for (Layer currLayer : layerList) {
            index++;
            Layer nextLayer = null;
            // The next layer is just the following entry. Example: three layers of 400 ms each,
            // all in mode 0, start at 0, 400 and 800.
            if(index+1 < layerList.size())
            {
                nextLayer  = layerList.get(index+1);
            }



            // Needs no null check, since setAnimationToAllLayers has just given every layer in
            // this list an animation.
            currLayer.getSelectedAnimation().beginChildrenAnimations(delayRequired);

            if(nextLayer!=null) {

                // A next layer in mode 1 gets the same delay as the current one and so starts
                // together with it.
                if(nextLayer.getAnimationTimingMode() != 1) {
                    delayRequired += currLayer.getSelectedAnimation().calculateTotalAnimationDuration();
                }

            }
            log("animation (" + index + ") : " + delayRequired);
        }
    }

    @Override
    public void stopLayerAnimations()
    {
        stopLayerTextPresetAnimations();
    }
}
