/*
 * Stand-in for com.facebook.ads.InterstitialAdListener (Facebook Audience Network, not rebuilt): the
 * listener the app implements (the real one takes the last four methods from its AdListener).
 */
package com.facebook.ads;

public interface InterstitialAdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
