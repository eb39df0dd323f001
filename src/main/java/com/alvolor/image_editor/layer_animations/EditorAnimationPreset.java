package com.alvolor.image_editor.layer_animations;

import android.content.Context;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.editor.Layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class representing a set of {@link LayerAnimation} for all the layers.
 * Each subclass, should indicate the various setting for how the various animations should effect in sequence.
 */
public abstract class EditorAnimationPreset
{


    /**
     * Indicates the order in which the animatable layers are animated.
     */
    public static enum EditorAnimationOrderType
    {
        /**
         * Layers are kept in the order returned by {@link Editor#getAnimatableLayers()}.
         */
        CUSTOM,
        /**
         * Layers are sorted by their vertical position, the topmost layer first.
         */
        TOP_TO_BOTTOM;

        /**
         *
         * @param editor {@link Editor} to use to pick the layers.
         * @return A sorted {@link ArrayList} of {@link Layer}
         */
        public ArrayList<Layer> getAnimatableLayersInOrder(Editor editor)
        {
            // Each branch fetches a fresh list from the editor; TOP_TO_BOTTOM sorts that list in
            // place.
            ArrayList<Layer> result;

            if(this == CUSTOM)
            {
                result = editor.getAnimatableLayers();
            }
            else if(this == TOP_TO_BOTTOM)
            {
                result = editor.getAnimatableLayers();
                Collections.sort(result, new Comparator<Layer>() {
                    @Override
                    public int compare(Layer lhs, Layer rhs) {

                                log("Diff compare : "+rhs.getLayerType().name()+" | "+lhs.getLayerType().name()+" || "+(rhs.getPosition().y - lhs.getPosition().y));
                                // Ascending y, so a smaller y (higher on screen) comes first.
                                // Equal y compares as 0 and keeps the editor order, because the
                                // sort is stable.
                                return lhs.getPosition().y - rhs.getPosition().y;


                    }
                });
            }
            else
            {
                result = editor.getAnimatableLayers();
            }


            return result;
        }

        public static EditorAnimationOrderType getDefault()
        {
            return TOP_TO_BOTTOM;
        }

        public static void log(String message)
        {
            FbbUtils.log(EditorAnimationOrderType.class.getSimpleName(),message);
        }

    }



    protected String friendlyName;
    Editor editor;

    /**
     * Default step factor 6 gives 6 * 10 * 60 = 3600 ms per animation step.
     */
    protected int animationStepFactor = 6;
    protected EditorAnimationOrderType orderType;

    /**
     * Use this to return the friendly name of the preset
     * @return Friendly name as a {@link String}
     */
    public String getFriendlyName()
    {
        return friendlyName;
    }

    /**
     * Constructor method for a {@link EditorAnimationPreset}
     * @param editorToUse {@link Editor} to use for animating the layers
     * @param friendlyName . A friendly name for this preset.
     */
    public EditorAnimationPreset(Editor editorToUse, String friendlyName)
    {
        log("EditorAnimationPreset : "+editorToUse);
        this.editor = editorToUse;
        this.friendlyName = friendlyName;
    }

    /**
     * Get the sequence value when all the animations are playing in a sequence. A lower value indicates that the animations will be much faster than a higher value.
     * @return An integer which indicates the step jump for the animations.
     */
    public int getAnimationStepFactor() {
        return animationStepFactor;
    }

    /**
     * Set the speed of the animations. A lower value indicates that the animations will be much faster than a higher value.
     *
     * @param animationStepFactor Integer value indicates the step jump between the frames of animations.
     */
    public void setAnimationStepFactor(int animationStepFactor) {
        this.animationStepFactor = animationStepFactor;
    }

    /**
     * Returns the duration of one animation step.
     * @return long value representing milliseconds
     */
    public long getAnimationStepToIncreaseInMilliSeconds()
    {
        // Example: factor 6 gives 3600 ms; factor 1 gives 600 ms.
        return getAnimationStepFactor() * 10 * 60;
    }

    /**
     * Returns the frame delay used for rendering.
     * @return the frame delay as an int
     */
    public int getFrameDelay()
    {
        return 30;
    }

    /**
     * Returns twice the value of {@link #getAnimationStepToIncreaseInMilliSeconds()}.
     * @return Timeout in milliseconds greater than the {@link #getAnimationStepToIncreaseInMilliSeconds()} return value.
     */
    public long getDelayToWaitOnAnimationEndForStopCachingBitmaps()
    {
        // With the default factor 6 this waits 7200 ms.
        return 2 * this.getAnimationStepToIncreaseInMilliSeconds();
    }


    public static String SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF = "SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF";
    public static String SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4 = "SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4";

    /**
     * The stored value is a base timeout; the getter multiplies it by the step factor.
     */
    public static void setSleepTimeoutForMainWhileLoop_Gif(Context context,int newTimeout)
    {

        FbbUtils.saveToSharedPreferences(context,SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF,newTimeout);
    }

    public static void setSleepTimeoutForMainWhileLoop_Mp4(Context context,int newTimeout)
    {

        FbbUtils.saveToSharedPreferences(context,SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4,newTimeout);
    }

    /**
     * Returns the sleep timeout of the main rendering loop, scaled by the animation step factor.
     * @param context Context
     * @param animationsAreBeingRenderedInFormatGif If true, method returns the timeout used by the GIF format else it returns the timeout for other MP4 based files.
     * @return the stored timeout multiplied by {@link #getAnimationStepFactor()}
     */
    public int getSleepTimeoutForMainWhileLoop(Context context,boolean animationsAreBeingRenderedInFormatGif) {

        if(animationsAreBeingRenderedInFormatGif)
        {
            // Defaults to 50 for GIF, so with factor 6 the loop sleeps 300.
            int sleepTimeoutForMainWhileLoop = FbbUtils.getIntFromSharedPreferences(context, SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF, 50);
            return sleepTimeoutForMainWhileLoop * getAnimationStepFactor();
        }
        else
        {
            // Defaults to 40 for MP4, so with factor 6 the loop sleeps 240.
            int sleepTimeoutForMainWhileLoop = FbbUtils.getIntFromSharedPreferences(context, SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4, 40);
            return sleepTimeoutForMainWhileLoop * getAnimationStepFactor();
        }

    }

    /**
     * Indicated if a frame is to be skipped when it is being created.
     *
     * @param currentTimeOfAnimationToRenderInMs Time of animation when the frame is to be rendered.
     * @param animationsAreBeingRenderedInFormatGif If true, then the dropping of frame is for GIF rendering, or else for MP4 rendering.
     * @return If true, the frame will be skipped in the final rendering.
     */
    public boolean shallSkipFrame(long currentTimeOfAnimationToRenderInMs,boolean animationsAreBeingRenderedInFormatGif)
    {
        // A frame is kept only when the time is an exact multiple of factor * 50 for GIF (300 ms
        // at factor 6) or factor * 40 for MP4 (240 ms); every other time is skipped.
        return animationsAreBeingRenderedInFormatGif ? ( currentTimeOfAnimationToRenderInMs % ((getAnimationStepFactor() * 10) * 5) == 0 ? false : true )   : ( currentTimeOfAnimationToRenderInMs % ((getAnimationStepFactor() * 8) * 5) == 0 ? false : true );
    }

    /**
     * Goes through all the animatable layers and sets their animation index based upon their positions in the sorted {@link EditorAnimationOrderType}, keeping their timing mode.
     */
    public void setAnimationOrderToAllLayers()
    {
        // The CUSTOM order keeps the indices the user set; other orders overwrite them.
        if(getOrderType() != EditorAnimationOrderType.CUSTOM)
        {
            ArrayList<Layer> layerList = getOrderType().getAnimatableLayersInOrder(editor);
            int index = -1;
            for(Layer currLayer:layerList)
            {
                index ++;
                // Indices are spaced by ten (0, 10, 20, ...), and each layer keeps its current
                // timing mode.
                currLayer.setAnimationIndexAndMode(index*10,currLayer.getAnimationTimingMode());
            }
        }

    }

    public void stopLayerTextPresetAnimations()
    {

        ArrayList<Layer> layerList = getOrderType().getAnimatableLayersInOrder(editor);
        // The index counter is not used for stopping; every layer with a selected animation is
        // stopped.
        int index = -1;
        for (Layer currLayer : layerList) {
            index++;

            if(currLayer.getSelectedAnimation()!=null) {
                currLayer.getSelectedAnimation().stopChildrenAnimations();

            }

        }

    }

    public void setOrderType(EditorAnimationOrderType orderType) {
        this.orderType = orderType;
    }

    /**
     * Gets the order type to be used for the animations which are to be animated after calling the {@link #beginLayerAnimations(boolean)} method.
     * @return {@link EditorAnimationOrderType}
     */
    public EditorAnimationOrderType getOrderType()
    {
        // A null order type falls back to the subclass default, so callers never get null here.
        return this.orderType == null ? getDefaultOrderTypeToSet() : orderType;
    }

    /**
     * Calls {@link LayerAnimation#doPreInitAnimation()} on every animatable layer which has a selected animation.
     */
    public void setOpacityZeroToAllAnimatableLayers()
    {
        ArrayList<Layer> layerList = getOrderType().getAnimatableLayersInOrder(editor);
        for(Layer currLayer:layerList)
        {

            if(currLayer.getSelectedAnimation()!=null)
            {
                currLayer.getSelectedAnimation().doPreInitAnimation();
            }


        }

    }

    /**
     * Returns the available delays for the last frame of the animations.
     * @return and ArrayList of integers containing the delay values in milliseconds.
     */
    public static ArrayList<Integer> getAllAvailableEditorAnimationLastFrameDelays()
    {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(0);
        list.add(1000);
        list.add(2000);
        list.add(3000);
        return list;
    }


    public static ArrayList<EditorAnimationPreset> getAllAvailableEditorAnimationPresets(Editor editor)
    {
        ArrayList<EditorAnimationPreset> list = new ArrayList<>();
        list.add(new FadeInAllLayersEditorAnimationPreset(editor));
         list.add(new CustomEditorAnimationPreset(editor));
        return list;
    }

    /**
     * Creates the required {@link EditorAnimationPreset} based upon the JSON generated form the {@link #toJsonObject()} method.
     * @return the preset, or null if the class name is unknown
     * @throws JSONException
     */
    public static EditorAnimationPreset from(Editor editor,JSONObject jsonObject) throws JSONException
    {
        EditorAnimationPreset layerToReturn = null;
        // getString throws JSONException when className is missing; an unknown name yields null.
        String className = jsonObject.getString("className");

        switch(className)
        {
            case "FadeInAllLayersEditorAnimationPreset":
                layerToReturn = new FadeInAllLayersEditorAnimationPreset(editor);
                break;
            case "CustomEditorAnimationPreset":
                layerToReturn = new CustomEditorAnimationPreset(editor);
                break;
        }

        return layerToReturn;
    }

    /**
     * Converts the {@link EditorAnimationPreset} into a {@link JSONObject} holding its class name and friendly name, which {@link #from(Editor, JSONObject)} can read back.
     * @return The JSON describing this preset.
     * @throws JSONException
     */
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        // The simple class name written here must match a case in from(), or the preset reads back
        // as null.
        jsonObject.put("className",getClass().getSimpleName());
        jsonObject.put("friendlyName",getFriendlyName());
        return jsonObject;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public void log(String message)
    {

        FbbUtils.log(getClass().getSimpleName(),message);
    }

    public static EditorAnimationPreset getDefault(Editor editor)
    {
        return new FadeInAllLayersEditorAnimationPreset(editor);
    }

    /**
     * Returns the order type used when none has been set.
     * @return {@link EditorAnimationOrderType}
     */
    protected abstract EditorAnimationOrderType  getDefaultOrderTypeToSet();

    public abstract long calculateTotalAnimationDuration();

    public abstract void setAnimationToAllLayers(boolean animationsAreForPreview);
    public abstract void beginLayerAnimations(boolean animationsAreForPreview);
    public abstract void stopLayerAnimations();
}
