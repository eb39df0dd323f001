package com.yalantis.ucrop;

/**
 * Callback of {@link UCropFragmentV2}: uCrop's fragment callback plus a cancel event.
 */
public interface UCropFragmentCallbackV2 {

    void loadingProgress(boolean showLoader);

    void onCropFinish(UCropFragmentV2.UCropResult result);

    /**
     * Called both for the Cancel button and when the dialog itself is cancelled.
     */
    void onCroppingCancelled();
}
