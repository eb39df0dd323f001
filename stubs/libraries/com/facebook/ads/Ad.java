/*
 * Stand-in for com.facebook.ads.Ad (Facebook Audience Network, not rebuilt): the ad type handed to listeners.
 */
package com.facebook.ads;

public interface Ad {
}
