/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads, not rebuilt): an empty
 * request made through its Builder.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /** The error code the stand-ins report: there is no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        /**
         * Ignored here; the SDK registers the test device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
