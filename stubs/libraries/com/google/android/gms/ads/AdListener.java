/*
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads, not rebuilt): the callback
 * class the app subclasses. With the stand-in ads only onAdFailedToLoad is ever called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
