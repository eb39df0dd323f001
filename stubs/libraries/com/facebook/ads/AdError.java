/*
 * Stand-in for com.facebook.ads.AdError (Facebook Audience Network, not rebuilt): a load error.
 */
package com.facebook.ads;

public class AdError {

    private final String errorMessage;

    /**
     * Message only; the SDK's AdError also carries an error code.
     */
    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
