/*
 * Stand-in for the Appnext SDK's loaded listener (an ad service, not rebuilt here).
 */
package com.appnext.appnextsdk;

public interface AdLoadedListener {
    void onAdLoaded();
}
