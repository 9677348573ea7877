/*
 * Stand-in for Google Mobile Ads' AdListener (the ad service is not rebuilt here): a() is told
 * when an interstitial is closed.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }
}
