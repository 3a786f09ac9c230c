/*
 * Stand-in for Google Mobile Ads' AdListener (no ad network here): the callbacks InterstitialAd tells.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
