/*
 * Stand-in for the ad services' listener (not served as a jar here; ads are not rebuilt).
 * The stand-in AdView never calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
