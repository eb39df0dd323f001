/*
 * Base for layer animations: it holds the layer, display name, speed, interpolator and step
 * factor, and turns speed and step factor into durations. Subclasses start and stop the view
 * animation and call beginTextPatternAnimations and stopTextPatternAnimations. For a text layer
 * with a selected pattern, these cycle rotated, tiled copies of the pattern bitmap as the text's
 * foreground. A background thread drives the cycling, posts each swap to the view's UI thread and
 * exits once the shared continue flag is cleared. Static helpers list every concrete animation,
 * build the default one, and convert animations and interpolators to and from JSON and names.
 */
package com.alvolor.image_editor.layer_animations;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.widgets.textview.MagicTextView;
import com.alvolor.image_editor.editor.Layer;
import com.alvolor.image_editor.editor.TextLayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LayerAnimation {

    public static final int ANIMATION_TIMING_MODE_AFTER = 0;
    public static final int ANIMATION_TIMING_MODE_TOGETHER = 1;

    /**
     * One tiled drawable per entry in textPattenAnimationSettings, rebuilt on each
     * beginTextPatternAnimations call; the index is the frame currently shown and wraps back to 0
     * after the last one.
     */
    protected BitmapDrawable[] textPatternDrawables;
    protected int currentTextPatternDrawablesIndex;
    protected Handler textPatternAnimationHandler;
    /**
     * Cleared by stopTextPatternAnimations; the worker thread checks it before and after each
     * sleep and ends its loop once it is false.
     */
    protected boolean continueRunningTextPatternAnimation;
    /**
     * Rotation angles, one per pattern frame, handed to FileIconLoader.rotateBitmap; when null,
     * text pattern cycling is skipped.
     */
    protected ArrayList<Integer> textPattenAnimationSettings;

    /**
     * Both are filled lazily by their getters, so the fields may be null until first read.
     */
    private Interpolator interpolatorToUse;
    private LayerAnimationSpeed layerAnimationSpeed;

    /**
     * Multiplied into every duration; 6 matches getDefaultAnimationStepFactorForRendering, while
     * getAllAvailableLayerAnimations sets 1.
     */
    protected int animationStepFactor = 6;
    protected Layer layerToAnimate;
    protected String friendlyName;

    public String getFriendlyName() {
        return friendlyName;
    }

    public LayerAnimation(Layer layerToAnimate, String friendlyName) {
        this.layerToAnimate = layerToAnimate;
        this.friendlyName = friendlyName;
    }

    /**
     * Subclasses put the view into its start state here; beginChildrenAnimations calls it first,
     * so the layer looks right during the start delay.
     */
    public abstract void doPreInitAnimation();

    public abstract void beginChildrenAnimations(int delay);

    public abstract void stopChildrenAnimations();

    public abstract int calculateNumberOfChildren();

    public abstract long calculateTotalAnimationDuration(); // in milliseconds

    public abstract Interpolator getPreferredInterpolator();

    public int getAnimationStepFactor() {
        return animationStepFactor;
    }

    /**
     * Preview uses 1 step and rendering uses 6, so at the same speed a rendered animation lasts
     * six times as long as a preview.
     */
    public int getDefaultAnimationStepFactorForPreview() {
        return 1;
    }

    public int getDefaultAnimationStepFactorForRendering() {
        return 6;
    }


    public void setAnimationStepFactor(int animationStepFactor) {
        this.animationStepFactor = animationStepFactor;
    }

    /**
     * One animation step is the speed value times the step factor, e.g. SLOW (900) times 6 gives
     * 5400 ms.
     */
    public long getAnimationStepToIncreaseInMilliSeconds() {
        return getSpeed().getIntValue() * getAnimationStepFactor();
    }

    public int getFrameDelay() {
        return 30;
    }

    /**
     * Twice one step, e.g. 2 × 600 × 6 = 7200 ms at NORMAL speed with factor 6.
     */
    public long getDelayToWaitOnAnimationEndForStopCachingBitmaps() {
        return getAnimationStepToIncreaseInMilliSeconds() * 2;
    }

    /**
     * Keeps only frames whose timestamp is a multiple of step factor × 50; with factor 6 the
     * period is 300, so 300 and 600 are kept and 330 is skipped.
     */
    public boolean shallSkipFrame(long totalDuration) {
        return (totalDuration % (getAnimationStepFactor() * 10 * 5)) != 0;
    }

    public void setInterpolator(Interpolator interpolatorToUse) {
        this.interpolatorToUse = interpolatorToUse;
    }

    /**
     * On first call this falls back to the subclass's preferred interpolator and caches it, so
     * later reads and toJsonObject see the same instance.
     */
    public Interpolator getInterpolator() {
        if (interpolatorToUse == null) {
            interpolatorToUse = getPreferredInterpolator();
        }

        return interpolatorToUse;
    }

    /**
     * Needs a TextLayer, non-null rotation settings and a non-empty selected pattern; otherwise it
     * returns without changing any state.
     */
    public void beginTextPatternAnimations(final int delay){
        if(!(layerToAnimate instanceof TextLayer)){
            log("beginTextPatternAnimations skipping since not text layer");
            return;
        }

        if(textPattenAnimationSettings == null){
            log("beginTextPatternAnimations skipping since textPattenAnimationSettings is null");
            return;
        }

        final TextLayer textLayer = ((TextLayer) layerToAnimate);

        if(!TextUtils.isEmpty(textLayer.getSelectedTextPattern())){
                Bitmap orignalBitmapToCut = textLayer.getSelectedTextPatternBitmap();

                textPatternDrawables = new BitmapDrawable[textPattenAnimationSettings.size()];
                currentTextPatternDrawablesIndex = 0;
                // The base tick comes from shared preferences and is 50 ms when unset.
                final int sleepTimeoutInternal = FbbUtils.getIntFromSharedPreferences(textLayer.getParentActivity(), EditorAnimationPreset.SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF, 50);

            int additionalFactorTempI = 1;

                // Slower speeds lengthen each tick: FAST doubles it, NORMAL multiplies it by 4 and
                // SLOW by 8.
                switch (getSpeed()){
                    case FAST:
                        additionalFactorTempI = 2;
                        break;
                    case NORMAL:
                        additionalFactorTempI = 4;
                        break;
                    case SLOW:
                        additionalFactorTempI = 8;
                        break;
                }
            final int additionalFactor = additionalFactorTempI;

                // Time between pattern frames, e.g. 50 × 6 × 4 = 1200 ms at NORMAL with factor 6,
                // or 200 ms with factor 1.
                int sleepTimeout = sleepTimeoutInternal * getAnimationStepFactor() * additionalFactor;
                log("beginTextPatternAnimations beginning rotation : " + delay);

                int cIndex = 0;
                // Each rotation gets its own rotated copy of the pattern bitmap, tiled in both
                // directions so it covers the whole text.
                for (Integer rotation : textPattenAnimationSettings) {
                    Bitmap rotatedAnimations = FileIconLoader.rotateBitmap(orignalBitmapToCut, rotation);
                    BitmapDrawable textPatternDrawable = new BitmapDrawable(textLayer.getParentActivity().getResources(), rotatedAnimations);
                    textPatternDrawable.setTileModeX(Shader.TileMode.REPEAT);
                    textPatternDrawable.setTileModeY(Shader.TileMode.REPEAT);
                    log("beginTextPatternAnimations rotating : " + rotation + " | " + textPatternDrawable);
                    textPatternDrawables[cIndex] = textPatternDrawable;

                    cIndex++;
                }


                // A Handler created this way binds to the calling thread's looper, so this method
                // must run on a thread that has one; it only delays the start of the worker thread
                // by the given delay.
                textPatternAnimationHandler = new Handler();

                // Set before posting, so a stop call made during the delay ends the worker loop at
                // its first check.
                continueRunningTextPatternAnimation = true;

            final int finalAdditionalFactor = additionalFactor;

            textPatternAnimationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {


                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            log(" ``` beginTextPatternAnimations inside thread sleepTimeout : ("+sleepTimeout+" : "+finalAdditionalFactor+") : " + continueRunningTextPatternAnimation);

                            // Runs at most 1000 ticks; the flag is checked again after the sleep,
                            // so a stop during the sleep swaps no further frame.
                            for (int i = 0; i < 1000 && continueRunningTextPatternAnimation; i++) {
                                try {
                                    Thread.sleep(sleepTimeout);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                if (!continueRunningTextPatternAnimation) {
                                    break;
                                }

                                log("beginTextPatternAnimations inside thread : " + currentTextPatternDrawablesIndex);
                                // Advances and wraps: starting from 0 with three rotations, the
                                // shown index goes 1, 2, 0, 1.
                                currentTextPatternDrawablesIndex++;

                                if (currentTextPatternDrawablesIndex >= textPattenAnimationSettings.size()) {
                                    currentTextPatternDrawablesIndex = 0;
                                }


                                // Copies the index so the posted Runnable shows this tick's frame
                                // even if the worker advances again before it runs.
                                final int tempCurrentTextPatternDrawablesIndex = currentTextPatternDrawablesIndex;

                                // View changes must happen on the UI thread, so the swap is posted
                                // to the element view; failures are printed, not thrown.
                                textLayer.getElementView().post(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            log("tempCurrentTextPatternDrawablesIndex : " + tempCurrentTextPatternDrawablesIndex + " || " + textPatternDrawables[tempCurrentTextPatternDrawablesIndex]);
                                            ((MagicTextView) textLayer.getElementView()).setForegroundDrawable(textPatternDrawables[tempCurrentTextPatternDrawablesIndex]);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }
                        }
                    }).start();
                }
            }, delay);
            }
    }

    /**
     * Clears the flag before any check, so a worker thread stops for every layer type. For a text
     * layer with a selected pattern, it then resets the index and posts a reload of the selected
     * pattern by its filename.
     */
    public void stopTextPatternAnimations(){
        continueRunningTextPatternAnimation = false;

        log("stopTextPatternAnimations called");


        if(!(layerToAnimate instanceof TextLayer)){
            log("stopTextPatternAnimations skipping since not text layer");
            return;
        }

        if(textPattenAnimationSettings == null){
            log("stopTextPatternAnimations skipping since textPattenAnimationSettings is null");
            return;
        }

        final TextLayer textLayer = ((TextLayer) layerToAnimate);

        if(!TextUtils.isEmpty(textLayer.getSelectedTextPattern())){
            currentTextPatternDrawablesIndex = 0;

            textLayer.getElementView().post(new Runnable() {
                @Override
                public void run() {
                    textLayer.updateTextPatternUsingFilename(textLayer.getSelectedTextPattern());
                }});
        }
    }

    public void setSpeed(LayerAnimationSpeed speed) {
        layerAnimationSpeed = speed;
    }

    public LayerAnimationSpeed getSpeed() {
        // Lazily defaults to NORMAL, so getSpeed never returns null.
        if (layerAnimationSpeed == null) {
            layerAnimationSpeed = LayerAnimationSpeed.getDefault();
        }

        return layerAnimationSpeed;
    }

    public void setTextPattenAnimationSettings(ArrayList<Integer> textPattenAnimationSettings) {
        this.textPattenAnimationSettings = textPattenAnimationSettings;
    }

    public ArrayList<Integer> getTextPattenAnimationSettings() {
        return textPattenAnimationSettings;
    }

    public abstract LayerAnimationTimingType getTimingType();

    public static enum LayerAnimationTimingType {
        LETTER_BASED,
        WORD_BASED,
        OVERALL_BASED,
    }

    public static enum LayerAnimationSpeed {
        SLOW, NORMAL, FAST;

        /**
         * Inverse of getIntValue: 300 gives FAST and 900 gives SLOW; any other value gives NORMAL,
         * including 600 and the 0 that optInt returns for a missing key.
         */
        public static LayerAnimationSpeed fromIntValue(int viaInt) {
            LayerAnimationSpeed layerAnimationSpeed;

            switch (viaInt) {
                case 300:
                    layerAnimationSpeed = FAST;
                    break;
                case 900:
                    layerAnimationSpeed = SLOW;
                    break;
                default:
                    layerAnimationSpeed = NORMAL;
                    break;
            }

            return layerAnimationSpeed;
        }

        /**
         * Speed value in milliseconds per step, the base of every duration.
         */
        public int getIntValue() {
            int speedToReturn;

            switch (this) {
                case FAST:
                    speedToReturn = 300;
                    break;
                case NORMAL:
                    speedToReturn = 600;
                    break;
                case SLOW:
                    speedToReturn = 900;
                    break;
                default:
                    speedToReturn = 300;
                    break;
            }

            return speedToReturn;
        }

        public static LayerAnimationSpeed getDefault() {
            return NORMAL;
        }
    }

    // -------------------------- Getting available layer animations

    public static ArrayList<LayerAnimation> getAllAvailableLayerAnimations(Layer layerToAnimate) {
        // Builds one instance of each concrete animation for the given layer, in this fixed order,
        // each with step factor 1.
        ArrayList<LayerAnimation> toReturn = new ArrayList<>();


        toReturn.add(new NoneOverallLayerAnimation(layerToAnimate));
        toReturn.add(new FadeInAndScaleInOverallLayerAnimation(layerToAnimate));
        toReturn.add(new FadeInAndScaleOutOverallLayerAnimation(layerToAnimate));
        toReturn.add(new FadeInOverallLayerAnimation(layerToAnimate));
        toReturn.add(new SlideInFromLeftOverallLayerAnimation(layerToAnimate));
        toReturn.add(new SlideInFromRightOverallLayerAnimation(layerToAnimate));
        toReturn.add(new SlideInFromTopOverallLayerAnimation(layerToAnimate));
        toReturn.add(new SlideInFromBottomOverallLayerAnimation(layerToAnimate));
        toReturn.add(new SlideInFromTopLeftOverallLayerAnimation(layerToAnimate));
        toReturn.add(new SlideInFromTopRightOverallLayerAnimation(layerToAnimate));
        toReturn.add(new SlideInFromBottomLeftOverallLayerAnimation(layerToAnimate));
        toReturn.add(new SlideInFromBottomRightOverallLayerAnimation(layerToAnimate));

        for(LayerAnimation animation : toReturn){
            animation.setAnimationStepFactor(1);
        }

        return toReturn;
    }


    public static LayerAnimation createDefault(Layer for_layer) {
        FbbUtils.log("createDefault animation for : "+for_layer.getClass().getSimpleName());
        LayerAnimation defaultLayerAnimation;

        // The default is a fade-in with speed and interpolator left to their lazy defaults.
        defaultLayerAnimation = new FadeInOverallLayerAnimation(for_layer);

        return defaultLayerAnimation;
    }

    // -------------------------- Creating and saving layer animations


    public static LayerAnimation from(Layer layer, JSONObject jsonObject) throws JSONException {
        // Rebuilds an animation from toJsonObject output. className picks the concrete type.
        // interpolatorName is required, since getString throws JSONException when it is absent,
        // and it sets the interpolator only when recognised; otherwise the type's preferred
        // interpolator is used lazily. speed is read with optInt.
        LayerAnimation toReturn = null;

        String className = jsonObject.getString("className");

        switch (className) {
            case "NoneOverallLayerAnimation":
                toReturn = new NoneOverallLayerAnimation(layer);
                break;
            case "FadeInAndScaleInOverallLayerAnimation":
                toReturn = new FadeInAndScaleInOverallLayerAnimation(layer);
                break;
            case "FadeInAndScaleOutOverallLayerAnimation":
                toReturn = new FadeInAndScaleOutOverallLayerAnimation(layer);
                break;
            case "FadeInOverallLayerAnimation":
                toReturn = new FadeInOverallLayerAnimation(layer);
                break;
            case "SlideInFromLeftOverallLayerAnimation":
                toReturn = new SlideInFromLeftOverallLayerAnimation(layer);
                break;
            case "SlideInFromRightOverallLayerAnimation":
                toReturn = new SlideInFromRightOverallLayerAnimation(layer);
                break;
            case "SlideInFromTopOverallLayerAnimation":
                toReturn = new SlideInFromTopOverallLayerAnimation(layer);
                break;
            case "SlideInFromBottomOverallLayerAnimation":
                toReturn = new SlideInFromBottomOverallLayerAnimation(layer);
                break;
            case "SlideInFromTopLeftOverallLayerAnimation":
                toReturn = new SlideInFromTopLeftOverallLayerAnimation(layer);
                break;
            case "SlideInFromTopRightOverallLayerAnimation":
                toReturn = new SlideInFromTopRightOverallLayerAnimation(layer);
                break;
            case "SlideInFromBottomLeftOverallLayerAnimation":
                toReturn = new SlideInFromBottomLeftOverallLayerAnimation(layer);
                break;
            case "SlideInFromBottomRightOverallLayerAnimation":
                toReturn = new SlideInFromBottomRightOverallLayerAnimation(layer);
                break;
        }

        final Interpolator interpolatorToUse = getInterpolatorForName(jsonObject.getString("interpolatorName"));

        if (interpolatorToUse != null) {
            toReturn.setInterpolator(interpolatorToUse);
        }

        toReturn.setSpeed(LayerAnimation.LayerAnimationSpeed.fromIntValue(jsonObject.optInt("speed")));

        return toReturn;
    }

    /**
     * Writes the keys that from reads back, plus friendlyName, which from ignores; reading the
     * interpolator here fixes its lazy default, so it is saved by class name.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject toReturn = new JSONObject();

        toReturn.put("className", getClass().getSimpleName());
        toReturn.put("friendlyName", getFriendlyName());
        toReturn.put("speed", getSpeed().getIntValue());
        toReturn.put("interpolatorName", getInterpolator().getClass().getSimpleName());

        return toReturn;
    }

    /**
     * Gives a short label for the four interpolators named here; AnticipateOvershootInterpolator
     * and any other class give null.
     */
    public static String getFriendlyNameForInterpolator(Interpolator interpolator) {
        String nameToReturn = null;

        switch (interpolator.getClass().getSimpleName()) {
            case "AccelerateDecelerateInterpolator":
                nameToReturn = "Accelerate";
                break;
            case "DecelerateInterpolator":
                nameToReturn = "Decelerate";
                break;
            case "BounceInterpolator":
                nameToReturn = "Bounce";
                break;
            case "OvershootInterpolator":
                nameToReturn = "Overshoot";
                break;
            case "AnticipateOvershootInterpolator":
                nameToReturn = null;
                break;
        }

        return nameToReturn;
    }

    /**
     * Accepts both class simple names and the short labels from getFriendlyNameForInterpolator; an
     * empty or null name gives AccelerateDecelerateInterpolator, and an unknown name gives null.
     */
    public static Interpolator getInterpolatorForName(String toFetchName) {
        Interpolator interpolatorToReturn = null;

        if (TextUtils.isEmpty(toFetchName)) {
            interpolatorToReturn = new AccelerateDecelerateInterpolator();
        } else {
            switch (toFetchName) {
                case "AccelerateDecelerateInterpolator":
                case "Accelerate":
                    interpolatorToReturn = new AccelerateDecelerateInterpolator();
                    break;
                case "DecelerateInterpolator":
                case "Decelerate":
                    interpolatorToReturn = new DecelerateInterpolator();
                    break;
                case "BounceInterpolator":
                case "Bounce":
                    interpolatorToReturn = new BounceInterpolator();
                    break;
                case "OvershootInterpolator":
                case "Overshoot":
                    interpolatorToReturn = new OvershootInterpolator();
                    break;
                case "AnticipateOvershootInterpolator":
                    interpolatorToReturn = new AnticipateOvershootInterpolator();
                    break;
                case "LinearInterpolator":
                    interpolatorToReturn = new LinearInterpolator();
                    break;
                case "LinearOutSlowInInterpolator":
                    interpolatorToReturn = new LinearOutSlowInInterpolator();
                    break;
                case "FastOutLinearInInterpolator":
                    interpolatorToReturn = new FastOutLinearInInterpolator();
                    break;
                case "FastOutSlowInInterpolator":
                    interpolatorToReturn = new FastOutSlowInInterpolator();
                    break;
            }
        }

        return interpolatorToReturn;
    }

    @Override
    public String toString() {
        // Reads the speed field directly, so it shows null until getSpeed has been called, while
        // getInterpolator fills in its own default.
        return friendlyName + " -  : " + layerAnimationSpeed + " : " + getInterpolator() + " | " + textPattenAnimationSettings;
    }

    /**
     * Tags each log line with the concrete subclass name.
     */
    public void log(String message) {
        FbbUtils.log(this.getClass().getSimpleName(), message);
    }
}
